/*
 * Opens a named serial port through RXTX and exposes its streams; connect() must run before the
 * stream getters or close(), since serialPort is set only there.
 */
package nl.norvavex.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port, opened by connect() at 8 data bits, 1 stop bit and no parity, read and written
 * as streams.
 */
public class SerialPortStream {

	private final String port;
	private final int baudrate;
	protected SerialPort serialPort;

	public SerialPortStream(String port, int baudrate) {
		this.port = port;
		this.baudrate = baudrate;
	}

	public void connect() throws Exception {
		// Waits up to 2000 ms if another owner holds the port; the owner name passed is the port
		// path itself.
		serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(port).open(port, 2000);
		serialPort.setSerialPortParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	}

	public InputStream getInputStream() throws IOException {
		return serialPort.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return serialPort.getOutputStream();
	}

	public void close() {
		serialPort.close();
	}
}
