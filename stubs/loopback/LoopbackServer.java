/* Stand-in for the tcpcomm server, which runs on the far machine and drives a real serial port.
 * Here the port is wired as a loopback plug: what is written comes back, RTS drives CTS and DTR
 * drives DSR, RI and CD stay false. Settings are stored and answered back.
 * Run: java -cp target/classes loopback.LoopbackServer [port]
 */
package loopback;

import com.fenlavan.tcpcomm.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import javax.comm.SerialPortEvent;
import javax.comm.UnsupportedCommOperationException;

public class LoopbackServer extends Thread implements Constants {
	/** The session's control, stream and event sockets **/
	protected Socket[] sockets;
	/** Event output stream **/
	protected DataOutputStream events;
	/** The port's values, each at the command code that reads it back; NOTIFY_ON_* at their own **/
	protected int[] value = new int[NOTIFY_ON_BREAK_INTERRUPT + 1];

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_TCP_PORT;
		serve(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	/** Accept sockets until the server socket is closed. The first control, stream and event
	 ** socket waiting make a session.
	 **/
	public static void serve(ServerSocket server) {
		LinkedList[] waiting = { new LinkedList(), new LinkedList(), new LinkedList() };
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				int id = new DataInputStream(s.getInputStream()).readInt();
				waiting[id / STREAM_ID].add(s);
				if (!waiting[0].isEmpty() && !waiting[1].isEmpty() && !waiting[2].isEmpty()) {
					new LoopbackServer(new Socket[] { (Socket) waiting[0].removeFirst(),
						(Socket) waiting[1].removeFirst(), (Socket) waiting[2].removeFirst() }).start();
				}
			} catch (IOException ioe) {
				// a socket that sent no id, or the server socket was closed
			}
		}
	}

	LoopbackServer(Socket[] sockets) throws IOException {
		this.sockets = sockets;
		events = new DataOutputStream(sockets[2].getOutputStream());
		value[GET_BAUD_RATE] = 9600;
		value[GET_DATA_BITS] = 8;
		value[GET_STOP_BITS] = 1;
		value[GET_INPUT_BUFFER_SIZE] = 1024;
		value[GET_OUTPUT_BUFFER_SIZE] = 1024;
		setDaemon(true);
	}

	/** Serve the control socket, and the stream socket in a thread of its own **/
	public void run() {
		new Thread() {
			public void run() {
				echo();
			}
		}.start();
		try {
			DataInputStream in = new DataInputStream(sockets[0].getInputStream());
			DataOutputStream out = new DataOutputStream(sockets[0].getOutputStream());
			int cmd;
			do {
				cmd = in.readInt();
				int[] p = new int[cmd == SET_SERIAL_PORT_PARAMS ? 4 : takesOne(cmd) ? 1 : 0];
				for (int i = 0; i < p.length; i++) {
					p[i] = in.readInt();
				}
				try {
					int ret = command(cmd, p);
					out.writeInt(OK);
					out.writeInt(ret);
				} catch (UnsupportedCommOperationException ucoe) {
					out.writeInt(UNSUPPORTED_COMM_OPERATION_EXCEPTION);
					out.writeUTF(ucoe.getMessage());
				}
			} while (cmd != CLOSE);
		} catch (IOException ioe) {
			// the client has gone
		}
		close();
	}

	/** @return true for the commands sent with one parameter **/
	static boolean takesOne(int cmd) {
		switch (cmd) {
			case ENABLE_RECEIVE_THRESHOLD: case ENABLE_RECEIVE_TIMEOUT: case ENABLE_RECEIVE_FRAMING:
			case SET_INPUT_BUFFER_SIZE: case SET_OUTPUT_BUFFER_SIZE: case SEND_BREAK:
			case SET_FLOW_CONTROL_MODE: case SET_DTR: case SET_RTS:
				return true;
			default:
				return cmd >= NOTIFY_ON_DATA_AVAILABLE;
		}
	}

	/** Carry out one command; parameters stand in the order they came in
	 ** @return the value to answer
	 **/
	protected synchronized int command(int cmd, int[] p) throws IOException, UnsupportedCommOperationException {
		switch (cmd) {
			case KEEP_ALIVE: case CLOSE: case GET_INPUT_STREAM: case GET_OUTPUT_STREAM:
				return 0;
			case SET_SERIAL_PORT_PARAMS:
				check(p[3] > 0, "baud rate", p[3]);
				check(p[2] >= 5 && p[2] <= 8, "data bits", p[2]);
				check(p[1] >= 1 && p[1] <= 3, "stop bits", p[1]);
				check(p[0] >= 0 && p[0] <= 4, "parity", p[0]);
				value[GET_PARITY] = p[0];
				value[GET_STOP_BITS] = p[1];
				value[GET_DATA_BITS] = p[2];
				value[GET_BAUD_RATE] = p[3];
				return 0;
			case ENABLE_RECEIVE_THRESHOLD: case ENABLE_RECEIVE_TIMEOUT: case ENABLE_RECEIVE_FRAMING:
				check(p[0] >= 0 && (cmd != ENABLE_RECEIVE_FRAMING || p[0] <= 255), "receive setting", p[0]);
				value[cmd + 2] = TRUE;	// IS_*_ENABLED
				value[cmd + 3] = p[0];	// GET_*
				return 0;
			case DISABLE_RECEIVE_THRESHOLD: case DISABLE_RECEIVE_TIMEOUT: case DISABLE_RECEIVE_FRAMING:
				value[cmd + 1] = FALSE;
				return 0;
			case SET_INPUT_BUFFER_SIZE: case SET_OUTPUT_BUFFER_SIZE:
				check(p[0] >= 0, "buffer size", p[0]);
				value[cmd + 1] = p[0];
				return 0;
			case SET_FLOW_CONTROL_MODE:
				check(p[0] >= 0 && p[0] <= 15, "flow control mode", p[0]);
				value[GET_FLOW_CONTROL_MODE] = p[0];
				return 0;
			case SET_RTS:
				value[IS_RTS] = p[0];
				plug(IS_CTS, NOTIFY_ON_CTS, SerialPortEvent.CTS, p[0]);
				return 0;
			case SET_DTR:
				value[IS_DTR] = p[0];
				plug(IS_DSR, NOTIFY_ON_DSR, SerialPortEvent.DSR, p[0]);
				return 0;
			case SEND_BREAK:
				notifyEvent(NOTIFY_ON_BREAK_INTERRUPT, SerialPortEvent.BI, 1);
				return 0;
			default:
				if (cmd >= NOTIFY_ON_DATA_AVAILABLE) {
					value[cmd] = p[0];
					return 0;
				}
				return value[cmd];
		}
	}

	/** Refuse a value the serial line can't take **/
	static void check(boolean ok, String what, int v) throws UnsupportedCommOperationException {
		if (!ok) {
			throw new UnsupportedCommOperationException(what + " " + v + " not supported");
		}
	}

	/** The loopback plug: an output line drives an input line, and a change is an event **/
	protected void plug(int line, int notifyOn, int type, int v) throws IOException {
		int old = value[line];
		value[line] = v;
		if (old != v) {
			notifyEvent(notifyOn, type, old << 1 | v);
		}
	}

	/** Send the event if the client asked for it **/
	protected void notifyEvent(int notifyOn, int type, int v) throws IOException {
		if (value[notifyOn] == TRUE) {
			event(type, v);
		}
	}

	/** Write an event: the type, then the value **/
	protected void event(int type, int v) throws IOException {
		synchronized (events) {
			events.writeInt(type);
			events.writeInt(v);
		}
	}

	/** Send back each chunk that arrives on the stream socket, and tell the client of it **/
	protected void echo() {
		byte[] buf = new byte[1024];
		try {
			InputStream in = sockets[1].getInputStream();
			OutputStream out = sockets[1].getOutputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				event(SerialPortEvent.DATA_AVAILABLE, n);
				event(DATA_WRITTEN, n);
				synchronized (this) {
					notifyEvent(NOTIFY_ON_OUTPUT_EMPTY, SerialPortEvent.OUTPUT_BUFFER_EMPTY, 1);
				}
			}
		} catch (IOException ioe) {
			// the client has gone
		}
		close();
	}

	/** Close the session's sockets **/
	protected void close() {
		for (int i = 0; i < sockets.length; i++) {
			try {
				sockets[i].close();
			} catch (IOException ioe) {
			}
		}
	}
}
