/* Stand-in for javax.comm.SerialPortEventListener of the Java Communications API, which Maven
 * Central serves no jar for.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	public void serialEvent(SerialPortEvent ev);
}
