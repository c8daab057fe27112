/*
 * Opens serial connections for a named device, using either a given port path or one found by
 * searching the /dev/serial/by-id listing for a match string. The port is then wrapped in a
 * SerialPort, which reports incoming data to a listener, or in a SerialPortStream, and connected.
 * Log entries for each setup carry a marker named after the device. When no port can be found, or
 * the port doesn't exist (NoSuchPortException), the setup methods return null, so callers must
 * check for it. listPorts enumerates the gnu.io port identifiers by name prefix, and main calls
 * it.
 */
package nl.norvavex.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class SerialUtil {

	private static final Logger log = LoggerFactory.getLogger(SerialUtil.class);

	/**
	 * A null or empty port triggers autodiscovery. A NoSuchPortException from construction or
	 * connect() is logged and gives null, while any other exception reaches the caller.
	 */
	public static SerialPort setupSerialPort(String name, String port, String matchString, Integer baudrate,
			SerialPortMessageListener listener) throws Exception {

		Marker marker = MarkerFactory.getMarker(name);
		log.info(marker, "Setting up " + name);

		if (port == null || port.length() == 0) {
			port = autodiscoverPort(name, matchString);
			log.info(marker, "Autodiscovery returned " + port);
		}
		if (port != null) {
			try {

				SerialPort serialPort = new SerialPort(port, baudrate, listener);
				serialPort.connect();
				log.info(marker, "Done");
				return serialPort;
			} catch (NoSuchPortException e) {
				log.error(marker, "Failed to connect port", e);
			}
		} else {
			log.warn("Failed to determine port");
		}
		return null;
	}

	/**
	 * Follows the same steps as setupSerialPort but builds a stream wrapper with no listener, and
	 * baudrate is a primitive int.
	 */
	public static SerialPortStream setupSerialStream(String name, String port, String matchString, int baudrate) throws Exception {

		Marker marker = MarkerFactory.getMarker(name);
		log.info(marker, "Setting up " + name);

		if (port == null || port.length() == 0) {
			port = autodiscoverPort(name, matchString);
			log.info(marker, "Autodiscovery returned " + port);
		}
		if (port != null) {
			try {

				SerialPortStream serialPort = new SerialPortStream(port, baudrate);
				serialPort.connect();
				log.info(marker, "Done");
				return serialPort;
			} catch (NoSuchPortException e) {
				log.error(marker,"Failed to connect port", e);
			}
		} else {
			log.warn(marker,"Failed to determine port");
		}
		return null;
	}

	private static String autodiscoverPort(String modemName, String matchString) {
		Marker marker = MarkerFactory.getMarker(modemName);
		log.info(marker, "Trying to autodiscover port for " + modemName);
		try {
			// The match string is passed as a positional shell argument so it is never parsed as shell code
			String[] cmd = { "/bin/sh", "-c", "ls -l /dev/serial/by-id | grep -- \"$1\"", "sh", String.valueOf(matchString) };
			// waitFor() blocks until the shell command ends, and only then is its output read.
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
			p.destroy();
			String output = sb.toString();
			log.info(output);
			// Device names are tested from ttyUSB0 upward and the first one found wins. For
			// example, output holding a link to ../../ttyUSB2 returns "/dev/ttyUSB2". Only ttyUSB0
			// to ttyUSB5 are recognised, and any other output gives null.
			if (output == null) {
				return null;
			} else if (output.contains("ttyUSB0")) {
				return "/dev/ttyUSB0";
			} else if (output.contains("ttyUSB1")) {
				return "/dev/ttyUSB1";
			} else if (output.contains("ttyUSB2")) {
				return "/dev/ttyUSB2";
			} else if (output.contains("ttyUSB3")) {
				return "/dev/ttyUSB3";
			} else if (output.contains("ttyUSB4")) {
				return "/dev/ttyUSB4";
			} else if (output.contains("ttyUSB5")) {
				return "/dev/ttyUSB5";
			}
		} catch (Exception e) {
			// A failure while running or reading the command is logged and treated as no port
			// found.
			log.error(marker, "Failed to autodiscover", e);
		}
		return null;
	}

	/**
	 * Every identifier's name is logged, but only names beginning with prefix are returned, in
	 * enumeration order. The list is empty when none match.
	 */
	public static List<String> listPorts(String prefix) {
		List<String> ports = new ArrayList<String>();
		Enumeration e = CommPortIdentifier.getPortIdentifiers();
		while (e.hasMoreElements()) {

			CommPortIdentifier port = (CommPortIdentifier) e.nextElement();
			log.info("Port {}", port.getName());
			if (port.getName().startsWith(prefix)) {
				ports.add(port.getName());
			}
		}
		return ports;
	}

	public static void main(String[] args) {

		// Lists the ports whose names begin with /dev/tty.usb, takes the first and discards it.
		listPorts("/dev/tty.usb").get(0);

	}
}
