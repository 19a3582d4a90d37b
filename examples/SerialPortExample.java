/* A serial port used over TCP: start a tcpcomm server first (java -cp target/classes
 * loopback.LoopbackServer), then run
 * java -cp target/classes examples/SerialPortExample.java [host] [port] [text]
 */
import com.fenlavan.tcpcomm.Constants;
import com.fenlavan.tcpcomm.client.SerialPortClient;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;

import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class SerialPortExample {
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Constants.DEFAULT_TCP_PORT;
		String text = args.length > 2 ? args[2] : "hello";

		// one socket each for control, stream and events, each telling the server its id first
		int[] ids = { Constants.CONTROL_ID, Constants.STREAM_ID, Constants.EVENT_ID };
		Socket[] sockets = new Socket[3];
		for (int i = 0; i < 3; i++) {
			sockets[i] = new Socket(host, port);
			new DataOutputStream(sockets[i].getOutputStream()).writeInt(ids[i]);
		}
		SerialPort sp = new SerialPortClient(sockets[0], sockets[1], sockets[2]);

		sp.addEventListener(ev -> System.out.println("event " + ev.getEventType()
			+ " old " + ev.getOldValue() + " new " + ev.getNewValue()));
		sp.notifyOnCTS(true);

		sp.setSerialPortParams(19200, 7, 2, 2);
		System.out.println("baud " + sp.getBaudRate() + ", data bits " + sp.getDataBits()
			+ ", stop bits " + sp.getStopBits() + ", parity " + sp.getParity());

		sp.setRTS(true);

		InputStream in = sp.getInputStream();
		sp.getOutputStream().write(text.getBytes());
		byte[] buf = new byte[1024];
		System.out.println("read back: " + new String(buf, 0, in.read(buf)));

		try {
			sp.setSerialPortParams(19200, 9, 2, 2);
		} catch (UnsupportedCommOperationException e) {
			System.out.println(e.getMessage());
		}
		sp.close();
	}
}
