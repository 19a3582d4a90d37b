package com.fenlavan.tcpcomm.client;

import com.fenlavan.tcpcomm.Constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/** 
 * The SerialPortEventTalker listens for events from the server, and dispatches
 * them to the local listener.  All client methods that communicate with the 
 * server are in the SerialPortClient object.
 **/
class SerialPortEventTalker extends Thread implements Constants {
	/** Enable debug messages? */
	private static final boolean DEBUG = false;

	/** Our input stream */
	protected DataInputStream is;
	/** Our socket */
	protected Socket eventSocket;
	/** The SerialPortClient we're serving */
	protected SerialPortClient spc;
	/** Serial port event listener */
	protected SerialPortEventListener lsnr;
	/**
	 * Gates only forwarding DATA_AVAILABLE to the listener. Byte counts always go to the input
	 * stream.
	 */
	protected boolean dataAvailableNotificationEnabled;

	/** Construct a SerialPortEventTalker object 
	 ** @param spc the SerialPortClient that's using us
	 ** @param eventSocket the Socket we're listening to
	 ** @param lsnr the SerialPortEventListener we want notifications posted to
	 ** @throws IOException
	 **/
	SerialPortEventTalker(SerialPortClient spc, Socket eventSocket, SerialPortEventListener lsnr) throws IOException {
		this.spc = spc;
		this.eventSocket = eventSocket;
		is = new DataInputStream(eventSocket.getInputStream());

		this.lsnr = lsnr;

		// Daemon, so it won't hold the VM open. It reads as soon as it starts, before the client
		// has built its streams, which is why dispatchEvent null-checks them.
		setDaemon(true);
		start();
	}

	/** Close our data streams if they're open **/
	public synchronized void close() {
		// The listener is cleared first so no event is delivered after close. Closing the socket
		// then makes run() fail and call closeLocal.
		lsnr = null;
		try {
			eventSocket.close();
		} catch (IOException ioe) {
		}
	}

	/** Dispatch the event to the local listener 
	 * @param type  the event type id
	 * @param newVal the new value
	 **/
	protected void dispatchEvent(int type, int newVal) {
		// check if it's a javax.comm event
		switch (type) {
			// newVal is the number of bytes the far end confirmed. This event never reaches the
			// listener.
			case DATA_WRITTEN: 
				{
					if (spc.streamOutputStream == null) {
						break;
					}
					spc.streamOutputStream.dataWritten(newVal);
					break;
				}
			// newVal is a byte count, e.g. 12 gives incrementAvailable(12). With notification
			// enabled the event also falls through to the listener.
			case SerialPortEvent.DATA_AVAILABLE: 
				{
					if (spc.streamInputStream != null) {
						spc.streamInputStream.incrementAvailable(newVal);
					}
					if (!dataAvailableNotificationEnabled) {
						break;
					} 
				}
				// fallthrough is intentional
			default:
				{
					// this is a status event
					synchronized (this) {
						if (lsnr != null) {
							// SerialPortEvent takes old then new value, so bit 1 is the old value
							// and bit 0 the new: 1 means old false, new true.
							lsnr.serialEvent(new SerialPortEvent(spc, type, (newVal & 2) != 0, (newVal & 1) != 0));
						}
					}
				}
		}
	}

	/** Let them watch us 
	 * @param dataAvailableNotificationEnabled true if you wish, false if you don't
	 **/
    public void notifyOnDataAvailable(boolean dataAvailableNotificationEnabled) {
		this.dataAvailableNotificationEnabled = dataAvailableNotificationEnabled;
	}

	/** Main Thread loop.  Listens for event messages from the server 
	 *  and dispatches them to the local listener.
	 **/
	public void run() {
		int type;
		int newVal;
		try {
			while (true) {
				// Each message is two ints: the event type, then its value.
				type = is.readInt();
				newVal = is.readInt();
				dispatchEvent(type, newVal);
			}
		} catch (IOException ioe) {
			// the connection broke or we closed it; close the client down
			spc.closeLocal();
		}
	}

	/** Set the listener object to deliver notifications to 
	 ** @param lsnr the SerialPortEventListener we want notifications posted to
	 **/
	public synchronized void setSerialPortEventListener(SerialPortEventListener lsnr) {
		this.lsnr = lsnr;
	}

}
