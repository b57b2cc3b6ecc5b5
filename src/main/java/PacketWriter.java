/*
 * Passes byte chunks to a background StreamWriter queue, can transform each chunk through a
 * StreamCipher and can drop an initial run of bytes. writeChunk counts bytes against blockSize and
 * emits only what lies past it, while writeEncoded emits everything. Each emitted chunk goes
 * through encode and then emit, which queues it. drain waits for the queue to empty and then
 * flushes the stream.
 */
import java.io.OutputStream;

public class PacketWriter {
    private int written;
    private int blockSize;
    private OutputStream out;
    private StreamCipher codec;

    /**
     * 0 passes data through, 1 runs codec.decrypt, and any other value runs codec.encryptAndReset.
     */
    private int mode = 0;


    StreamWriter worker = null;

    public PacketWriter(OutputStream out) {
        this(0, out);
    }

    public PacketWriter(int len, OutputStream out) {
        this.blockSize = len;
        this.out = out;
        written = 0;
        worker = new StreamWriter(out);
        // The worker thread starts here, before any write can queue data.
        worker.start();
    }

    public void stop() {
        if (worker != null) {
            worker.reset();
        }
    }

    private byte[] encode(byte[] value) {

        if (codec == null || mode == 0) {
            return value;
        } else if (mode == 1) {
            return codec.decrypt(value);
        } else {
            return codec.encryptAndReset(value);
        }
    }

    public void drain() throws Exception {
        while (worker.getPendingCount() > 0) {
            worker.waitUntilIdle();
        }
        out.flush();
    }

    /**
     * Leaves the worker and its queue alone. Only stop resets the worker.
     */
    public void reset() {
        this.blockSize = 0;
        this.written = 0;
        this.mode = 0;
        this.codec = null;
    }

    public void setCodec(StreamCipher codec) {
        this.codec = codec;
    }

    public void setMode(int nMode) {
        this.mode = nMode;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public void writeRange(byte[] chunk, int start,
                           int length) throws Exception {
        byte[] temp = new byte[length];
        System.arraycopy(chunk, start, temp, 0, length);
        writeChunk(temp);
        temp = null;
    }

    public void writeChunk(byte[] chunk) throws Exception {

        if (blockSize == 0) {

            emit(encode(chunk));

        } else {
            // Example: with blockSize 10, written 6 and an 8-byte chunk, 14 > 10, so bytes 4 to 7
            // are emitted and blockSize drops to 0, letting later chunks pass whole. A chunk that
            // ends exactly at blockSize is counted but not emitted.
            if ((written + chunk.length) > blockSize) {
                byte[] temp = new
                        byte[chunk.length - (blockSize - written)];
                System.arraycopy(chunk, blockSize - written, temp, 0,
                        chunk.length - (blockSize - written));

                emit(encode(temp));
                temp = null;
                blockSize = 0;
            } else {
                written += chunk.length;
            }
        }
    }


    public void writeEncoded(byte[] chunk) throws Exception {
        emit(encode(chunk));
    }

    private void emit(byte[] chunk) throws Exception {
        worker.enqueue(chunk);
    }
}
