package com.fenlavan.tcpcomm.client;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that synchronizes the writing.  A write does not return
 * until the other end has confirmed that all of the data written has been
 * received.
 */
public class SyncOutputStream extends FilterOutputStream {
	/** Enable debug messages? */
	private static final boolean DEBUG = false;

	/**
	 * Bytes written but not yet confirmed by DATA_WRITTEN. It can drop below 0 if confirmations
	 * exceed the count.
	 */
	protected int bytesRemaining;
	protected boolean closed;
	protected Object lock = null;
	protected volatile Thread waiter;

	/** Construct a SyncOutputStream object 
	 ** @param out the OutputStream we're filtering
	 ** @param lock an external Object to synchronize on with other streams
	 **/
	public SyncOutputStream(OutputStream out, Object lock) {
		super(out);
		this.lock = lock;
	}

	/** Close the underlying OutputStream.
	 ** @throws IOException
	 **/
	public void close() throws IOException {
		out.close();
		if (waiter != null) {
			waiter.interrupt();
		}
		closed = true;
	}

    /** Decrement bytesRemaining and notify waiters
	 * @param numBytes the number of bytes to decrement by 
	 **/
	protected void dataWritten(int numBytes) {
		synchronized (lock) {
			// Runs on the event thread. Example: write of 10, then confirmations of 4 and 6, gives
			// 6 and then 0, and the write returns.
			bytesRemaining -= numBytes;
			lock.notifyAll();
		}
	}

	/** Wait for all the data we've written to be read at the other end
	 ** @param bytesRemaining the number of bytes to wait for
	 **/
	protected synchronized void waitForConfirmation(int bytesRemaining) {
		// write holds lock across out.write and this assignment, so an early confirmation waits in
		// dataWritten and is not lost by this overwrite.
		this.bytesRemaining = bytesRemaining;
		try {
			waiter = Thread.currentThread();
			// lock.wait releases lock so dataWritten can run. The loop ends when the count reaches
			// 0 or below, or when the thread is interrupted.
			while (this.bytesRemaining > 0 && !Thread.interrupted()) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		} finally {
			waiter = null;
		}
	}

	/** Write a single byte 
	 ** @param b the byte to write
	 ** @throws IOException
	 **/
	public synchronized void write(int b) throws IOException {
		// After close, writes are dropped without an exception.
		if (closed) {
			return;
		}
		synchronized (lock) {
			out.write(b);
			waitForConfirmation(1);
		}
	}

	/** Write a set of bytes 
	 ** @param buf the bytes to write
	 ** @param ofs the offset in <tt>buf</tt> to start writing from
	 ** @param len the number of bytes <tt>buf</tt> to write
	 ** @throws IOException
	 **/
	public synchronized void write(byte[] buf, int ofs, int len) throws IOException {
		if (closed) {
			return;
		}
		synchronized (lock) {
			out.write(buf, ofs, len);
			waitForConfirmation(len);
		}
	}
}
