/**
 * Keeps two cipher streams made with Rc4Cipher, each saved as a state array plus two positions.
 * The first is seeded from seedA and seedM in the constructor and advanced by encryptAndReset; the
 * second uses seedB and seedM and is advanced by encrypt. Each call builds a new Rc4Cipher from
 * the saved state and positions and writes the updated ones back, so successive calls continue one
 * stream. decrypt runs on whatever cipher state holds, which initDefault or encryptAndReset sets.
 */
public class StreamCipher {
    public final static int[] tableA = new int[] {0x00, 0x00, 0x00, 0x00};
    public final static int[] tableB = new int[256];
    public final static int[] tableC = new int[] {0x00, 0x00, 0x00, 0x00};
    private Rc4Cipher state;




    /**
     * First stream: seed, state array and two positions.
     */
    private long seedA;
    private int[] keyStream;
    private int indexI;
    private int indexJ;

    /**
     * Second stream and its positions; seedM is shared by both streams.
     */
    private long seedB;
    private int[] keyStream2;
    private int counterA;
    private int counterB;
    private long seedM;

    public long getSeedA() {
        return seedA;
    }

    public int[] getKeyStream() {
        return keyStream;
    }

    public int getIndexI() {
        return indexI;
    }

    public int getIndexJ() {
        return indexJ;
    }

    public long getCounterA() {
        return counterA;
    }

    public long getCounterB() {
        return counterB;
    }

    public long getSeedM() {
        return seedM;
    }

    public long getSeedB() {
        return seedB;
    }

    /**
     * When no second-stream state exists yet, takes it from a cipher built by initDefault from the
     * static tables; this also replaces state.
     */
    public int[] getKeyStream2() {
        if (keyStream2 == null) {
            initDefault();
            keyStream2 = state.getState();
        }
        return keyStream2;
    }



    public void initStream() {
        indexI = 0;
        indexJ = 0;
        Rc4Cipher cipher = new Rc4Cipher(seedA, seedM, new int[256], indexI, indexJ);
        cipher.initState();
        keyStream = cipher.getState();
    }

    public void initStream2() {
        counterA = 0;
        counterB = 0;
        Rc4Cipher cipher = new Rc4Cipher(seedB, seedM, new int[256], indexI, indexJ);
        cipher.initState();
        keyStream2 = cipher.getState();
    }

    public void initDefault() {
        state = new Rc4Cipher(tableA, tableC, tableB, 0, 0);
        state.initState();
    }

    public void setKeyStream(int[] keyStream) {
        this.keyStream = keyStream;
    }

    public void setIndexI(int indexI) {
        this.indexI = indexI;
    }

    public void setIndexJ(int indexJ) {
        this.indexJ = indexJ;
    }

    public void setCounterA(int counterA) {
        this.counterA = counterA;
    }

    public void setCounterB(int counterB) {
        this.counterB = counterB;
    }

    public void setSeedB(long seedB) {
        this.seedB = seedB;
    }

    public void setKeyStream2(int[] keyStream2) {
        this.keyStream2 = keyStream2;
    }

    public StreamCipher(long seedA, long seedM) {
        this.seedA = seedA;
        this.seedM = seedM;
        initStream();
    }

    public byte[] encrypt(byte[] text) {
        Rc4Cipher encry = new Rc4Cipher(getSeedB(), getSeedM(), getKeyStream2(), (int)getCounterA(), (int)getCounterB());
        byte[] buffer = encry.encrypt(text);
        setKeyStream2(encry.getState());
        setCounterA(encry.getStreamIndex());
        setCounterB(encry.getStreamOffset());
        return buffer;
    }

    public byte[] decrypt(byte[] text) {
        return state.decrypt(text);
    }

    /**
     * Leaves state as the first-stream cipher, so decrypt calls afterwards continue from where
     * this one ended.
     */
    public byte[] encryptAndReset(byte[] text) {
        state = new Rc4Cipher(getSeedA(), getSeedM(), getKeyStream(), getIndexI(), getIndexJ());
        byte[] buffer = state.decrypt(text);
        setKeyStream(state.getState());
        setIndexI(state.getStreamIndex());
        setIndexJ(state.getStreamOffset());
        return buffer;
    }

    /**
     * Counts 8192-millisecond slots by shifting off 13 bits; for example, 20000 ms gives 2.
     */
    public static long currentTimeSlot() {
        return System.currentTimeMillis() >> 13;
    }

    public static long getPrime() {
        return 104729L;
    }
}
