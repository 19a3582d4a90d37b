/*
 * Runs SerialPortClient against LoopbackServer, which is started once on a free loopback port in a
 * daemon thread; it echoes written bytes back, lets RTS drive CTS and DTR drive DSR. Before each
 * test a fresh client is built from three sockets that announce their ids, with a listener that
 * queues events so the test can wait for them with a timeout. Some tests instead build a client
 * over sockets whose far ends the test holds, to read the commands sent and to script replies,
 * errors and lost connections. The last two tests drive LatentInputStream and SyncOutputStream
 * directly, each with its own lock object.
 */
package com.fenlavan.tcpcomm.client;

import static org.junit.Assert.*;

import com.fenlavan.tcpcomm.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.UnsupportedCommOperationException;

import loopback.LoopbackServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SerialPortClientTest implements Constants {
	static ServerSocket server;
	SerialPort sp;
	Socket[] far;
	/**
	 * Events reach the listener from outside the test thread, so a blocking queue lets nextEvent
	 * wait for them.
	 */
	LinkedBlockingQueue<SerialPortEvent> events = new LinkedBlockingQueue<SerialPortEvent>();

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 picks a free port, and binding to the loopback address keeps the server local.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// serve loops until the server socket is closed, which stopServer does after the last
		// test.
		Thread t = new Thread(() -> LoopbackServer.serve(server));
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopServer() throws IOException {
		server.close();
	}

	/** Three sockets to the server, each sending its id first, as a caller joins them **/
	@Before
	public void connect() throws Exception {
		// The server files each socket under the id it sends first and starts a session once one
		// control, one stream and one event socket are waiting.
		int[] ids = { CONTROL_ID, STREAM_ID, EVENT_ID };
		Socket[] s = new Socket[3];
		for (int i = 0; i < 3; i++) {
			s[i] = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			new DataOutputStream(s[i].getOutputStream()).writeInt(ids[i]);
		}
		sp = new SerialPortClient(s[0], s[1], s[2]);
		sp.addEventListener(ev -> events.add(ev));
	}

	@After
	public void close() {
		sp.close();
	}

	SerialPortEvent nextEvent() throws InterruptedException {
		// Gives null after five seconds without an event, so a missing event fails the test rather
		// than hanging it.
		return events.poll(5, TimeUnit.SECONDS);
	}

	/** A client whose control, stream and event sockets end in the test, at far **/
	SerialPortClient farClient() throws IOException {
		// Closing the listening socket leaves the accepted and connected sockets open. Each
		// connect is accepted before the next one is made, so near[i] and far[i] are the two ends
		// of the same connection. No ids are sent, because no server is involved.
		try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Socket[] near = new Socket[3];
			far = new Socket[3];
			for (int i = 0; i < 3; i++) {
				near[i] = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
				far[i] = ss.accept();
			}
			return new SerialPortClient(near[0], near[1], near[2]);
		}
	}

	@Test
	public void connectAnswersWithDefaultsAndKeepsAlive() throws Exception {
		// These values are the server's starting settings, read back over the control socket.
		assertEquals(9600, sp.getBaudRate());
		assertEquals(1024, sp.getInputBufferSize());

		SerialPortClient client = farClient();
		// With no command to send, the client is expected to send KEEP_ALIVE on its own within
		// twice KEEP_ALIVE_TIME; otherwise readInt times out. Closing the event end then shuts the
		// client down, as lostEventSocketClosesTheClient shows.
		far[0].setSoTimeout(KEEP_ALIVE_TIME * 2);
		assertEquals(KEEP_ALIVE, new DataInputStream(far[0].getInputStream()).readInt());
		far[2].close();
	}

	@Test
	public void lineSettingsAreStoredAndRefusedWhole() throws Exception {
		sp.setSerialPortParams(19200, 7, 2, 2);
		sp.setFlowControlMode(3);
		assertEquals(19200, sp.getBaudRate());
		assertEquals(7, sp.getDataBits());
		assertEquals(2, sp.getStopBits());
		assertEquals(2, sp.getParity());
		assertEquals(3, sp.getFlowControlMode());

		// Data bits 9 are outside the server's range of 5 to 8. The server checks every field
		// before storing any, so the baud rate stays 19200. Flow control 16 is likewise outside 0
		// to 15.
		try {
			sp.setSerialPortParams(4800, 9, 1, 0);
			fail();
		} catch (UnsupportedCommOperationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("data bits 9"));
		}
		assertEquals(19200, sp.getBaudRate());
		try {
			sp.setFlowControlMode(16);
			fail();
		} catch (UnsupportedCommOperationException e) {
		}
		assertEquals(3, sp.getFlowControlMode());

		// The server answers a break with a BI event only while break notification is on.
		sp.notifyOnBreakInterrupt(true);
		sp.sendBreak(10);
		assertEquals(SerialPortEvent.BI, nextEvent().getEventType());
	}

	@Test
	public void receiveSettingsAndBuffers() throws Exception {
		sp.enableReceiveThreshold(10);
		sp.enableReceiveTimeout(200);
		sp.enableReceiveFraming(0x7e);
		// Disabling clears only the enabled flag, so the timeout stays enabled until it is
		// disabled itself.
		assertTrue(sp.isReceiveThresholdEnabled());
		assertEquals(10, sp.getReceiveThreshold());
		assertEquals(200, sp.getReceiveTimeout());
		assertEquals(0x7e, sp.getReceiveFramingByte());
		sp.disableReceiveThreshold();
		sp.disableReceiveFraming();
		assertFalse(sp.isReceiveThresholdEnabled());
		assertTrue(sp.isReceiveTimeoutEnabled());
		assertFalse(sp.isReceiveFramingEnabled());
		sp.disableReceiveTimeout();
		assertFalse(sp.isReceiveTimeoutEnabled());

		sp.setInputBufferSize(64);
		sp.setOutputBufferSize(32);
		assertEquals(64, sp.getInputBufferSize());
		assertEquals(32, sp.getOutputBufferSize());
	}

	@Test
	public void hardwareLinesFollowTheLoopbackPlug() {
		// RI and CD are never set by the loopback server, so they stay false.
		assertFalse(sp.isCTS());
		sp.setRTS(true);
		assertTrue(sp.isRTS());
		assertTrue(sp.isCTS());
		assertFalse(sp.isDSR());
		sp.setDTR(true);
		assertTrue(sp.isDTR());
		assertTrue(sp.isDSR());
		assertFalse(sp.isRI());
		assertFalse(sp.isCD());
	}

	@Test
	public void writtenBytesAreReadBack() throws Exception {
		InputStream in = sp.getInputStream();
		sp.getOutputStream().write("hello".getBytes());
		// The server sends its DATA_AVAILABLE count before the DATA_WRITTEN that ends the write,
		// so all five bytes should already be counted here.
		assertEquals(5, in.available());
		byte[] buf = new byte[16];
		assertEquals(5, in.read(buf));
		assertEquals("hello", new String(buf, 0, 5));
	}

	@Test
	public void eventsReachTheListenerUntilRemoved() throws Exception {
		sp.notifyOnCTS(true);
		sp.notifyOnDSR(true);
		sp.setRTS(true);
		// CTS goes from false to true. The event's source is the client the listener was added to.
		SerialPortEvent ev = nextEvent();
		assertEquals(SerialPortEvent.CTS, ev.getEventType());
		assertFalse(ev.getOldValue());
		assertTrue(ev.getNewValue());
		assertSame(sp, ev.getSource());

		sp.notifyOnOutputEmpty(true);
		sp.getOutputStream().write(1);
		assertEquals(SerialPortEvent.OUTPUT_BUFFER_EMPTY, nextEvent().getEventType());

		// the DSR event comes before the write's confirmation
		sp.removeEventListener();
		sp.setDTR(true);
		sp.getOutputStream().write(2);
		assertTrue(events.isEmpty());
	}

	@Test
	public void dataAvailableReachesTheListenerOnlyWhenNotified() throws Exception {
		// The server sends a DATA_AVAILABLE event for every echoed chunk; the client is expected
		// to pass these on only once notifyOnDataAvailable(true) has been called.
		sp.getInputStream();
		sp.getOutputStream().write("ab".getBytes());
		assertTrue(events.isEmpty());
		sp.notifyOnDataAvailable(true);
		sp.getOutputStream().write("c".getBytes());
		assertEquals(SerialPortEvent.DATA_AVAILABLE, nextEvent().getEventType());
	}

	@Test
	public void closeTellsTheServerAndCallsThenAnswerNothing() throws Exception {
		SerialPortClient client = farClient();
		DataOutputStream reply = new DataOutputStream(far[0].getOutputStream());
		// Two replies are scripted in advance, one for getInputStream and one for close, each a
		// status of OK followed by a value.
		for (int i = 0; i < 2; i++) {
			reply.writeInt(OK);
			reply.writeInt(0);
		}
		InputStream in = client.getInputStream();
		client.close();
		DataInputStream commands = new DataInputStream(far[0].getInputStream());
		assertEquals(GET_INPUT_STREAM, commands.readInt());
		assertEquals(CLOSE, commands.readInt());
		// After close the server side of the stream socket reads end of stream, the local input
		// stream returns -1, and getters answer 0 or false instead of failing.
		assertEquals(-1, far[1].getInputStream().read());
		assertEquals(-1, in.read());
		assertEquals(0, client.getBaudRate());
		assertFalse(client.isCTS());
		client.keepAliveThread.join(5000);
		assertFalse(client.keepAliveThread.isAlive());
	}

	@Test
	public void lostEventSocketClosesTheClient() throws Exception {
		SerialPortClient client = farClient();
		// Losing the event socket is expected to end the event thread and close the control
		// socket.
		far[2].close();
		client.eventTalker.join(5000);
		assertTrue(client.controlSocket.isClosed());
		assertEquals(0, client.getBaudRate());
		assertFalse(client.isDTR());
	}

	@Test
	public void remoteErrorCodesBecomeExceptions() throws Exception {
		SerialPortClient client = farClient();
		DataOutputStream out = new DataOutputStream(far[0].getOutputStream());
		// A failure reply is an error code followed by a UTF message. getBaudRate declares no
		// checked exception, so PORT_IN_USE_EXCEPTION must surface as a RuntimeException.
		out.writeInt(IO_EXCEPTION);
		out.writeUTF("port gone");
		out.writeInt(PORT_IN_USE_EXCEPTION);
		out.writeUTF("in use");
		try {
			client.getInputStream();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().endsWith("port gone"));
		}
		try {
			client.getBaudRate();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().endsWith("in use"));
		}
		far[2].close();

		// a refusal where the SerialPort method declares none
		try {
			sp.setInputBufferSize(-1);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("buffer size -1"));
		}
		// The refused size is not stored.
		assertEquals(1024, sp.getInputBufferSize());
	}

	@Test
	public void latentInputStreamWaitsForCountsAfterDraining() throws Exception {
		LatentInputStream in = new LatentInputStream(new ByteArrayInputStream("abc".getBytes()), new Object());
		byte[] buf = new byte[3];
		// Nothing has been counted yet, so a bulk read gives 0 instead of blocking.
		assertEquals(0, in.read(buf, 0, 3));
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			in.incrementAvailable(2);
		}).start();
		long start = System.currentTimeMillis();
		assertEquals('a', in.read());
		// 150 rather than 200 leaves room for timer and sleep imprecision.
		assertTrue(System.currentTimeMillis() - start >= 150);
		// the count restarted from 2, not from -1 + 2
		assertEquals(1, in.available());
		// a bulk read takes no more than was counted
		assertEquals(1, in.read(buf, 0, 3));
		assertEquals('b', buf[0]);
	}

	@Test(timeout = 10000)
	public void syncOutputStreamReturnsOnceConfirmationsCoverTheWrite() throws Exception {
		Object lock = new Object();
		SyncOutputStream out = new SyncOutputStream(new ByteArrayOutputStream(), lock);
		Thread writer = new Thread(() -> {
			try {
				out.write(new byte[10], 0, 10);
			} catch (IOException e) {
			}
		});
		writer.start();
		// Waits until the writer has blocked, so that the confirmations arrive while the write is
		// already waiting.
		while (writer.isAlive() && writer.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		// 4 of the 10 bytes are not enough, so the writer must still be blocked; the 6 that follow
		// bring the total to 10.
		out.dataWritten(4);
		writer.join(200);
		assertTrue(writer.isAlive());
		out.dataWritten(6);
		writer.join(5000);
		assertFalse(writer.isAlive());

		// a write never confirmed ends when another thread closes the stream
		Thread stuck = new Thread(() -> {
			try {
				out.write(1);
			} catch (IOException e) {
			}
		});
		stuck.start();
		while (stuck.isAlive() && stuck.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		out.close();
		stuck.join(5000);
		assertFalse(stuck.isAlive());
	}
}
