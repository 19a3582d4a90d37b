package com.fenlavan.tcpcomm.client;

import com.fenlavan.tcpcomm.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * The client side of the tcpcomm protocol to javax.comm.
 * Port control calls are sent to the remote tcpcomm server over the control
 * socket, data travels over the stream socket and events arrive over the
 * event socket, so that users can treat this as a SerialPort object.
 * @see SerialPort
 */
public class SerialPortClient extends SerialPort
    implements Constants {
	/** Enable debug messages? */
	private static final boolean DEBUG = false;

	/** Control input stream */
	protected DataInputStream cis;
	/** Control output stream */
	protected DataOutputStream cos;
	/** Control socket */
	protected Socket controlSocket;
	/** Stream socket */
	protected Socket streamSocket;
	/** Event socket transceiver (listening thread) */
	protected SerialPortEventTalker eventTalker;
	/** Keep alive thread */
	protected Thread keepAliveThread;
	/** Input stream */
	protected LatentInputStream streamInputStream;
	/** Output stream */
	protected SyncOutputStream streamOutputStream;
	/** Synchronization lock */
	protected Object lock = new Object();


	/** Construct a SerialPortClient object (the client side of a serial port
	 *  tunneled over TCP/IP).
	 ** @param controlSocket the control socket
	 ** @param streamSocket the data streams (IN and OUT) socket 
	 ** @param eventSocket the event socket 
	 ** @throws IOException
	 **/
	public SerialPortClient(Socket controlSocket, Socket streamSocket,
		Socket eventSocket) throws IOException {
		this.controlSocket = controlSocket;
		this.streamSocket = streamSocket;

		// The talker thread starts reading events here with no listener until addEventListener
		// sets one.
		eventTalker = new SerialPortEventTalker(this, eventSocket, null);
		cis = new DataInputStream(controlSocket.getInputStream());
		cos = new DataOutputStream(controlSocket.getOutputStream());
		/* start a keep alive thread */
		keepAliveThread = new Thread() {
			public void run() {
				while (!interrupted()) {
					try {
						sleep(KEEP_ALIVE_TIME);
					} catch (InterruptedException ie) {
						break;
					}
					keepAlive();
				}												
			}
			public void start() {
				// set daemon so this thread won't keep the vm going
				setDaemon(true);
				super.start();
			}
		};
		keepAliveThread.start();

	}

    /** 
	 * Set the listener that the eventTalker delivers events to.
	 */
    public void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException {
		// Only one listener is kept. A second call replaces the first and never throws
		// TooManyListenersException.
		eventTalker.setSerialPortEventListener(lsnr);
	}

	/////////////////////////////////////////////////////////////
	// control socket communication methods

	/** Our one generic call with both exceptions caught **/
	private static int call(DataInputStream cis, DataOutputStream cos, int cnt, int cmd, int p1, int p2, int p3, int p4) {

		// On IOException both control streams are closed and 0 is returned. After that, getters
		// report 0 and the is* methods false. A remote UnsupportedCommOperationException becomes
		// unchecked because these SerialPort methods declare none.
		int ret = 0;

		try {
			ret = call_IOE_UCOE(cis, cos, cnt, cmd, p1, p2, p3, p4);
		} catch (IOException ioe) {
			// socket has gone lame
			try {
				cis.close();
			} catch (IOException ioe2) {
				// Do nothing
			}
			try {
				cos.close();
			} catch (IOException ioe2) {
				// Do nothing
			}
		} catch (UnsupportedCommOperationException ucoe) {
			throw new RuntimeException(ucoe.getMessage());
		}
		return ret;
	}

	/** Our one generic call with UnsupportedCommOperationException caught **/
	private static int call_IOE(DataInputStream cis, DataOutputStream cos, int cnt, int cmd, int p1, int p2, int p3, int p4)
	  throws IOException {
		  // Used where the SerialPort method declares IOException but not
		  // UnsupportedCommOperationException.
		  int ret = 0;

		  try {
			  ret = call_IOE_UCOE(cis, cos, cnt, cmd, p1, p2, p3, p4);
		  } catch (UnsupportedCommOperationException ucoe) {
			  throw new RuntimeException(ucoe.getMessage());
		  }
		  return ret;
	  }

	/** Our one generic call: sends the command and its first <tt>cnt</tt>
	 *  parameters (written from last to first), then reads the result code.
	 *  @return the value returned by the server
	 */
	private static int call_IOE_UCOE(DataInputStream cis, DataOutputStream cos, int cnt, int cmd, int p1, int p2, int p3, int p4)
	  throws IOException, UnsupportedCommOperationException {
		  // Example: setSerialPortParams(9600, 8, 1, 0) writes 107, 0, 1, 8, 9600, then reads a
		  // status int and a value int.
		  int ret = 0;
		  int exceptionID = OK;

		  // The request and its reply both happen under this lock, so keep-alive and caller
		  // threads never interleave and each one reads its own answer.
		  synchronized (cos) {
			  cos.writeInt(cmd);

			  // The fallthrough is intentional. cnt 0, or any value above 4, sends only cmd.
			  switch (cnt) {
				  case 4: cos.writeInt(p4);
				  case 3: cos.writeInt(p3);
				  case 2: cos.writeInt(p2);
				  case 1: cos.writeInt(p1);
				  default:
			  }

			  exceptionID = cis.readInt();
			  if (exceptionID == OK) {
				  ret = cis.readInt();
			  } else {
				  if (exceptionID == IO_EXCEPTION) {
					  throw new IOException("tcpcomm: Remote IOException: " + cis.readUTF());
				  } else if (exceptionID == UNSUPPORTED_COMM_OPERATION_EXCEPTION) {
					  throw new UnsupportedCommOperationException("tcpcomm: Remote UnsupportedCommOperationException: " + cis.readUTF());
				  } else { 
					  // didn't anticipate that
					  throw new RuntimeException("tcpcomm: Unexpected remote exception: " + cis.readUTF());
			      }
				}
			}
			return ret;
		}

	/** Our one generic call with IOException caught **/
	private static int call_UCOE(DataInputStream cis, DataOutputStream cos, int cnt, int cmd, int p1, int p2, int p3, int p4)
	  throws UnsupportedCommOperationException {
		  int ret = 0;

		  try {
			  ret = call_IOE_UCOE(cis, cos, cnt, cmd, p1, p2, p3, p4);
		  } catch (IOException ioe) { 
			  // socket has gone lame
			  try {
				  cis.close();
			  } catch (IOException ioe2) {
				  // Do nothing
			  }
			  try {
				  cos.close();
			  } catch (IOException ioe2) {
				  // Do nothing
			  }
		  }
		  return ret;
	  }

	/////////////////////////////////////////////////////////////
	// javax.comm.SerialPort generic methods

	public void close() {
		// The server is told first. If the control link is already dead, the call is swallowed and
		// local cleanup still runs.
		call(cis, cos, 0, CLOSE, 0, 0, 0, 0);
		closeLocal();
	}

	/** Close local to this object and any Threads/Objects it created **/
	public void closeLocal() {
		// Also called from the event thread when the event socket fails. Each step catches its own
		// exception, so one failure never skips the rest.
		if (controlSocket != null) {
			try {
				controlSocket.close();
			} catch (IOException e) {
				/* Do nothing */
			}
		}
		if (streamSocket != null) {
			try {
				streamSocket.close();
			} catch (IOException e) {
				/* Do nothing */
			}
		}
		if (streamOutputStream != null) {
			try {
				streamOutputStream.close();
			} catch (IOException e) {
				/* Do nothing */
			}
		}
		if (streamInputStream != null) {
			try {
				streamInputStream.close();
			} catch (IOException e) {
				/* Do nothing */
			}
		}
		// Closing the event socket makes the talker's read fail, and the talker then calls
		// closeLocal again. Every step here must tolerate being repeated.
		if (eventTalker != null) {
			eventTalker.close();
		}
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
		}
		// and call the super class in case there's anything else to clean up
		super.close();
	}

	/////////////////////////////////////////////////////////////
	// javax.comm.SerialPort receive methods

    public void disableReceiveFraming() {
		call(cis, cos, 0, DISABLE_RECEIVE_FRAMING, 0, 0, 0, 0);
	}

    public void disableReceiveThreshold() {
		call(cis, cos, 0, DISABLE_RECEIVE_THRESHOLD, 0, 0, 0, 0);
	}

    public void disableReceiveTimeout() {
		call(cis, cos, 0, DISABLE_RECEIVE_TIMEOUT, 0, 0, 0, 0);
	}

    public void enableReceiveFraming(int framingByte) throws UnsupportedCommOperationException {
		call_UCOE(cis, cos, 1, ENABLE_RECEIVE_FRAMING, framingByte, 0, 0, 0);
	}

    public void enableReceiveThreshold(int numBytes) throws UnsupportedCommOperationException {
		call_UCOE(cis, cos, 1, ENABLE_RECEIVE_THRESHOLD, numBytes, 0, 0, 0);
	}

    public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
		call_UCOE(cis, cos, 1, ENABLE_RECEIVE_TIMEOUT, timeout, 0, 0, 0);
	}

    public int getBaudRate() {
		return call(cis, cos, 0, GET_BAUD_RATE, 0, 0, 0, 0);
	}

	public int getDataBits() {
		return call(cis, cos, 0, GET_DATA_BITS, 0, 0, 0, 0);
	}

	public int getFlowControlMode() {
		return call(cis, cos, 0, GET_FLOW_CONTROL_MODE, 0, 0, 0, 0);
	}

    public int getInputBufferSize() {
		return call(cis, cos, 0, GET_INPUT_BUFFER_SIZE, 0, 0, 0, 0);
	}

    public InputStream getInputStream() throws IOException {
		// create the local stream once, then tell the server
		if (streamInputStream == null) {
			// Built before the server is asked, because the talker drops DATA_AVAILABLE counts
			// while streamInputStream is null.
			streamInputStream = new LatentInputStream(streamSocket.getInputStream(), lock);
		}
		call_IOE(cis, cos, 0, GET_INPUT_STREAM, 0, 0, 0, 0);
		return streamInputStream;
	}

    public int getOutputBufferSize() {
		return call(cis, cos, 0, GET_OUTPUT_BUFFER_SIZE, 0, 0, 0, 0);
	}

    public OutputStream getOutputStream() throws IOException {
		// create the local stream once, then tell the server
		if (streamOutputStream == null) {
			// Built before the server is asked, because the talker ignores DATA_WRITTEN
			// confirmations while streamOutputStream is null.
			streamOutputStream = new SyncOutputStream(streamSocket.getOutputStream(), lock);
		}
		call_IOE(cis, cos, 0, GET_OUTPUT_STREAM, 0, 0, 0, 0);
		return streamOutputStream;
	}

    public int getParity() {
		return call(cis, cos, 0, GET_PARITY, 0, 0, 0, 0);
	}	

    public int getReceiveFramingByte() {
		return call(cis, cos, 0, GET_RECEIVE_FRAMING_BYTE, 0, 0, 0, 0);
	}

    public int getReceiveThreshold() {
		return call(cis, cos, 0, GET_RECEIVE_THRESHOLD, 0, 0, 0, 0);
	}

    public int getReceiveTimeout() {
		return call(cis, cos, 0, GET_RECEIVE_TIMEOUT, 0, 0, 0, 0);
	}

    public int getStopBits() {
		return call(cis, cos, 0, GET_STOP_BITS, 0, 0, 0, 0);
	}

    public boolean isCD() {
		// A dead link returns 0, which reads as false.
		return call(cis, cos, 0, IS_CD, 0, 0, 0, 0) == TRUE;
	}

    public boolean isCTS() {
		return call(cis, cos, 0, IS_CTS, 0, 0, 0, 0) == TRUE;
	}

    public boolean isDSR() {
		return call(cis, cos, 0, IS_DSR, 0, 0, 0, 0) == TRUE;
	}

    public boolean isDTR() {
		return call(cis, cos, 0, IS_DTR, 0, 0, 0, 0) == TRUE;
	}

    public boolean isRI() {
		return call(cis, cos, 0, IS_RI, 0, 0, 0, 0) == TRUE;
	}

    public boolean isRTS() {
		return call(cis, cos, 0, IS_RTS, 0, 0, 0, 0) == TRUE;
	}

    public boolean isReceiveFramingEnabled() {
		return call(cis, cos, 0, IS_RECEIVE_FRAMING_ENABLED, 0, 0, 0, 0) == TRUE;
	}

    public boolean isReceiveThresholdEnabled() {
		return call(cis, cos, 0, IS_RECEIVE_THRESHOLD_ENABLED, 0, 0, 0, 0) == TRUE;
	}

    public boolean isReceiveTimeoutEnabled() {
		return call(cis, cos, 0, IS_RECEIVE_TIMEOUT_ENABLED, 0, 0, 0, 0) == TRUE;
	}

    /** Let the server know we're still here **/
	final void keepAlive() {
		// Goes through call, so a failure closes the control streams without any report.
		call(cis, cos, 0, KEEP_ALIVE, 0, 0, 0, 0);
	}

    public void notifyOnBreakInterrupt(boolean enable) {
		call(cis, cos, 1, NOTIFY_ON_BREAK_INTERRUPT, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void notifyOnCTS(boolean enable) {
		call(cis, cos, 1, NOTIFY_ON_CTS, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void notifyOnCarrierDetect(boolean enable) {
		call(cis, cos, 1, NOTIFY_ON_CARRIER_DETECT, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void notifyOnDSR(boolean enable) {
		call(cis, cos, 1, NOTIFY_ON_DSR, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void notifyOnDataAvailable(boolean enable) {
		// The talker flag is set before the server is told, so events that arrive right after are
		// forwarded. Byte counts reach the input stream whatever this flag says.
		eventTalker.notifyOnDataAvailable(enable);
		call(cis, cos, 1, NOTIFY_ON_DATA_AVAILABLE, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void notifyOnFramingError(boolean enable) {
		call(cis, cos, 1, NOTIFY_ON_FRAMING_ERROR, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void notifyOnOutputEmpty(boolean enable) {
		call(cis, cos, 1, NOTIFY_ON_OUTPUT_EMPTY, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void notifyOnOverrunError(boolean enable) {
		call(cis, cos, 1, NOTIFY_ON_OVERRUN_ERROR, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void notifyOnParityError(boolean enable) {
		call(cis, cos, 1, NOTIFY_ON_PARITY_ERROR, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void notifyOnRingIndicator(boolean enable) {
		call(cis, cos, 1, NOTIFY_ON_RING_INDICATOR, (enable ? TRUE : FALSE), 0, 0, 0);
	}

    public void removeEventListener() {
		eventTalker.setSerialPortEventListener(null);
	}

    public void sendBreak(int millis) {
		call(cis, cos, 1, SEND_BREAK, millis, 0, 0, 0);
	}

	/////////////////////////////////////////////////////////////
	// javax.comm.SerialPort mixed methods

    public void setDTR(boolean dtr) {
		call(cis, cos, 1, SET_DTR, (dtr ? TRUE : FALSE), 0, 0, 0);
	}

    public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
		call_UCOE(cis, cos, 1, SET_FLOW_CONTROL_MODE, flowcontrol, 0, 0, 0);
	}

    public void setInputBufferSize(int size) {
		call(cis, cos, 1, SET_INPUT_BUFFER_SIZE, size, 0, 0, 0);
	}

    public void setOutputBufferSize(int size) {
		call(cis, cos, 1, SET_OUTPUT_BUFFER_SIZE, size, 0, 0, 0);
	}

    public void setRTS(boolean rts) {
		call(cis, cos, 1, SET_RTS, (rts ? TRUE : FALSE), 0, 0, 0);
    }

	// not supported remotely; ignored
    public void setRcvFifoTrigger(int trigger) {
	}

    public void setSerialPortParams(int b, int d, int s, int p)
		throws UnsupportedCommOperationException {
		// The four parameters go out in reverse order: parity, stop bits, data bits, baud.
		call_UCOE(cis, cos, 4, SET_SERIAL_PORT_PARAMS, b, d, s, p);
	}

}
