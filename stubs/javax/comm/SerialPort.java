/* Stand-in for javax.comm.SerialPort of the Java Communications API, which Maven Central serves
 * no jar for: only the members that the tcpcomm client, the server stand-in and the example use.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * Extends nothing here, unlike the Java Communications API, where SerialPort extends CommPort and
 * inherits close, the stream, buffer and receive-setting methods from it.
 */
public abstract class SerialPort {

	/** Close the port; here there is nothing to release **/
	public void close() {
	}

	public abstract void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException;
	public abstract void removeEventListener();

	public abstract void disableReceiveFraming();
	public abstract void disableReceiveThreshold();
	public abstract void disableReceiveTimeout();
	public abstract void enableReceiveFraming(int framingByte) throws UnsupportedCommOperationException;
	public abstract void enableReceiveThreshold(int numBytes) throws UnsupportedCommOperationException;
	public abstract void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException;
	public abstract boolean isReceiveFramingEnabled();
	public abstract boolean isReceiveThresholdEnabled();
	public abstract boolean isReceiveTimeoutEnabled();
	public abstract int getReceiveFramingByte();
	public abstract int getReceiveThreshold();
	public abstract int getReceiveTimeout();

	public abstract void setInputBufferSize(int size);
	public abstract int getInputBufferSize();
	public abstract void setOutputBufferSize(int size);
	public abstract int getOutputBufferSize();
	public abstract InputStream getInputStream() throws IOException;
	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void setSerialPortParams(int b, int d, int s, int p) throws UnsupportedCommOperationException;
	public abstract int getBaudRate();
	public abstract int getDataBits();
	public abstract int getStopBits();
	public abstract int getParity();
	public abstract void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException;
	public abstract int getFlowControlMode();
	public abstract void setRcvFifoTrigger(int trigger);
	public abstract void sendBreak(int millis);

	public abstract void setDTR(boolean dtr);
	public abstract boolean isDTR();
	public abstract void setRTS(boolean rts);
	public abstract boolean isRTS();
	public abstract boolean isCTS();
	public abstract boolean isDSR();
	public abstract boolean isRI();
	public abstract boolean isCD();

	public abstract void notifyOnDataAvailable(boolean enable);
	public abstract void notifyOnOutputEmpty(boolean enable);
	public abstract void notifyOnCTS(boolean enable);
	public abstract void notifyOnDSR(boolean enable);
	public abstract void notifyOnRingIndicator(boolean enable);
	public abstract void notifyOnCarrierDetect(boolean enable);
	public abstract void notifyOnOverrunError(boolean enable);
	public abstract void notifyOnParityError(boolean enable);
	public abstract void notifyOnFramingError(boolean enable);
	public abstract void notifyOnBreakInterrupt(boolean enable);
}
