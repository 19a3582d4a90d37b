/* Stand-in for javax.comm.UnsupportedCommOperationException of the Java Communications API,
 * which Maven Central serves no jar for.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
