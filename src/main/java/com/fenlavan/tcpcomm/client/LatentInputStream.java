package com.fenlavan.tcpcomm.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * An InputStream that synchronizes reading with notifications that data is
 * ready to be read.  Reads block until a notification has reported available
 * data; only as many bytes as were reported are counted as available.
 */
public class LatentInputStream extends FilterInputStream {
	/** Enable debug messages? */
	private static final boolean DEBUG = false;

	/**
	 * Bytes reported by DATA_AVAILABLE events and not yet read. It starts at 0, so the first read
	 * on an empty stream returns at once and sets it to -1. While it is -1, reads block until
	 * incrementAvailable runs.
	 */
	protected int bytesAvailable;
	protected boolean closed;
	protected Object lock = null;
	protected Thread waiter;

	/** Construct a LatentInputStream object.
	 ** @param in the underlying InputStream
	 ** @param lock synchronization lock for use w/other streams 
	 **/
	public LatentInputStream(InputStream in, Object lock) {
		super(in);
		this.lock = lock;
	}

	/** 
	 ** @return the number of bytes available to be read 
	 **/
	public synchronized int available() {
		// The -1 "already drained" marker is reported to callers as 0.
		return bytesAvailable == -1? 0 : bytesAvailable;
	}

	/** Close the underlying InputStream.
	 * @throws IOException
	 **/
	public synchronized void close() throws IOException {
		in.close();
		// Wakes a reader blocked in waitForInput so it ends with InterruptedIOException.
		if (waiter != null) {
			waiter.interrupt();
		}
		closed = true;
	}

	/** Increment the available bytes and notify waiters.
	 ** @param extra the number of extra bytes available
	 ** @return the total number of available bytes
	 **/
	protected synchronized int incrementAvailable(int extra) {
		// From -1 the count restarts at extra: -1 followed by +5 gives 5, not 4.
		if (bytesAvailable == -1) {
			bytesAvailable = extra;
		} else {
			bytesAvailable += extra;
		}
		notifyAll();
		return bytesAvailable;
	}

	/** Read a single byte.
	 ** @return the single byte read or -1 if no more data available
	 ** @throws IOException
	 **/
	public synchronized int read() throws IOException {
		if (closed) {
			return -1;
		}
		waitForInput();
		int b = -1;
		if (bytesAvailable > 0) {
			b = in.read();
			--bytesAvailable;
		} else {
			// end of stream
			bytesAvailable = -1;
		}
		return b;
	}

	/** Read a set of bytes.  If there is no more data available, then block.
	 ** @param buf the structure we read into
	 ** @param ofs the offset from which to start adding data
	 ** @param len the maximum number of bytes we need to read
	 ** @return the number of bytes we read
	 **/
	public synchronized int read(byte[] buf, int ofs, int len) throws IOException {
		if (closed) {
			return -1;
		}
		int b;
		waitForInput();
		if (bytesAvailable > 0) {
			b = in.read(buf, ofs, Math.min(len, bytesAvailable));
			// in.read may return fewer than len, so only the bytes actually read are subtracted.
			bytesAvailable -= b;
		} else {
			// end of stream
			b = 0;
			bytesAvailable = -1;
		}
		return b;
	}

	/** Block, waiting for available bytes **/
	protected synchronized void waitForInput() throws InterruptedIOException {
		synchronized (lock) {
			try {
				waiter = Thread.currentThread();
				// wait() releases this object's monitor, which lets incrementAvailable run and
				// notify.
				while (bytesAvailable < 0) {
					try {
						wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException(e.getMessage());
					}
				}
			} finally {
				waiter = null;
			}
		}
	}
}
