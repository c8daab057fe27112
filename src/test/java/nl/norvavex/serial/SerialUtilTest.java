/*
 * Exercises SerialUtil and both port classes end to end, with the helpers acting as the far end by
 * writing to and reading from the DEVICE file. Each test closes its port in finally, and the
 * 20-second timeout rule bounds every blocking read.
 */
package nl.norvavex.serial;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Runs against the device stand-in of stubs/serial-device.sh, playing the device at its far end. */
public class SerialUtilTest {

	private static final String DEVICE = "/tmp/serial-device";

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * Opens and closes the device on every call, so each call is a separate write.
	 */
	private static void send(String data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(DEVICE)) {
			out.write(data.getBytes());
		}
	}

	/**
	 * readFully blocks until exactly length bytes arrive and throws if the stream ends first.
	 */
	private static String read(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		new DataInputStream(in).readFully(data);
		return new String(data);
	}

	@Test
	public void streamCarriesBytesBothWays() throws Exception {
		SerialPortStream stream = SerialUtil.setupSerialStream("test", "/dev/ttyUSB0", null, 9600);
		try (FileInputStream device = new FileInputStream(DEVICE)) {
			send("ping");
			assertEquals("ping", read(stream.getInputStream(), 4));
			stream.getOutputStream().write("pong".getBytes());
			assertEquals("pong", read(device, 4));
		} finally {
			stream.close();
		}
	}

	@Test
	public void portIsFoundByDeviceId() throws Exception {
		SerialUtil.setupSerialStream("test", null, "Virtual_Serial", 9600).close();
		// An empty port name with an unknown device id must give null rather than an exception.
		assertNull(SerialUtil.setupSerialStream("test", "", "No_Such_Device", 9600));
	}

	@Test
	public void missingPortGivesNull() throws Exception {
		assertNull(SerialUtil.setupSerialStream("test", "/dev/ttyUSB9", null, 9600));
		assertNull(SerialUtil.setupSerialPort("test", "/dev/ttyUSB9", null, 9600, data -> { }));
	}

	@Test
	public void portsAreListedByPrefix() {
		assertEquals(Arrays.asList("/dev/ttyUSB0"), SerialUtil.listPorts("/dev/ttyUSB"));
		assertEquals(Collections.emptyList(), SerialUtil.listPorts("/dev/none"));
	}

	@Test
	public void mainFindsTheUsbSerialPort() {
		// Nothing is asserted, so the test passes if main returns without throwing; the property
		// is cleared afterwards so other tests see the default port list.
		System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/tty.usbserial");
		try {
			SerialUtil.main(new String[0]);
		} finally {
			System.clearProperty("gnu.io.rxtx.SerialPorts");
		}
	}

	@Test
	public void listenerReceivesLinesInOrder() throws Exception {
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		SerialPort port = SerialUtil.setupSerialPort("test", "/dev/ttyUSB0", null, 9600, lines::add);
		try {
			// Puts a CR in the first line and splits the second across two writes, to check both
			// CR removal and buffering between events.
			send("one\r\ntw");
			send("o\n");
			assertEquals("one", lines.poll(5, TimeUnit.SECONDS));
			assertEquals("two", lines.poll(5, TimeUnit.SECONDS));
		} finally {
			port.close();
		}
	}
}
