/*
 * Turns incoming serial bytes into lines for the listener: connect() opens the port, then
 * registers an event handler that drains every available byte on each data-available notification.
 */
package nl.norvavex.serial;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SerialPortStream that hands each line it receives, without its line end, to its listener.
 */
public class SerialPort extends SerialPortStream {

	private static final Logger log = LoggerFactory.getLogger(SerialPort.class);

	private final SerialPortMessageListener listener;
	/**
	 * Holds the unfinished line between events, so "tw" followed by "o\n" still arrives as one
	 * line.
	 */
	private final StringBuilder line = new StringBuilder();

	public SerialPort(String port, Integer baudrate, SerialPortMessageListener listener) {
		super(port, baudrate);
		this.listener = listener;
	}

	@Override
	public void connect() throws Exception {
		super.connect();
		InputStream in = getInputStream();
		serialPort.addEventListener(event -> {
			try {
				while (in.available() > 0) {
					int c = in.read();
					if (c == '\n') {
						listener.serialReceived(line.toString());
						line.setLength(0);
					} else if (c != '\r') {
						line.append((char) c);
					}
				}
			} catch (IOException e) {
				log.error("Failed to read port", e);
			}
		});
		serialPort.notifyOnDataAvailable(true);
	}
}
