/* Stand-in for javax.comm.SerialPortEvent of the Java Communications API, which Maven Central
 * serves no jar for: only the members that the tcpcomm client, the server stand-in and the
 * example use. The type ids are the API's.
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	public static final int DATA_AVAILABLE      = 1;
	public static final int OUTPUT_BUFFER_EMPTY = 2;
	public static final int CTS                 = 3;
	public static final int DSR                 = 4;
	public static final int BI                  = 10;

	protected int eventType;
	protected boolean oldValue;
	protected boolean newValue;

	public SerialPortEvent(SerialPort srcport, int eventType, boolean oldValue, boolean newValue) {
		super(srcport);
		this.eventType = eventType;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getEventType() {
		return eventType;
	}

	public boolean getOldValue() {
		return oldValue;
	}

	public boolean getNewValue() {
		return newValue;
	}
}
