/*
 * Sends byte packets to an output stream from its own thread. enqueue hands a packet to the queue
 * and blocks until run has written it, which run signals through the synchronized busy flag. A
 * write failure closes the stream and ends the thread; the enqueue waiting on that packet and
 * every later one throw.
 */
import java.io.OutputStream;

public class StreamWriter extends Thread {
	
	private OutputStream output;
	SyncQueue queue;
	boolean busy;
	
	StreamWriter(OutputStream output) {
		this.output = output;
		this.queue = new SyncQueue();
	}
	
	public void enqueue(byte[] data) throws Exception {
		if(output == null) throw new Exception(SnapMIDlet.resources.getString("senderror"));
		this.setBusy(true);
		this.queue.putFront(data);
		waitUntilIdle();
		if(output == null) throw new Exception(SnapMIDlet.resources.getString("senderror"));
	}
	
	public synchronized boolean isBusy() {
		return busy;
	}
	
	public int getPendingCount() {
		return this.queue.size();
	}
	
	public void run() {
		byte[] packet = null;
		while(true) {
			try {
				packet = null;
				Object o = this.queue.take();
				if(!(o instanceof QueueTerminator)) {
					packet = (byte[])o;
					this.output.write(packet);
					this.setBusy(false);
				}
				else break;
			} 
			catch(Throwable e) {
				try {
					this.output.close();
				} 
				catch(Exception ex) {
					// Ignore.
				}
				this.output = null;
				this.setBusy(false);
				break;
			}
		}
	}
	
	public synchronized void setBusy(boolean b) {
		this.busy = b;
		this.notifyAll();
	}
	
	public void reset() {
		this.queue.clear();
		this.queue.addTerminator();
	}
	
	/**
	 * Waits at most one responseTimeout for busy to clear; if it is still busy after that wait,
	 * throws the send error.
	 */
	public synchronized void waitUntilIdle() throws Exception {
		do {
			if(!this.isBusy()) return;
			this.wait((long)ServerConnection.responseTimeout);
		} while(!this.isBusy());
		throw new Exception(SnapMIDlet.resources.getString("senderror"));
	}
}
