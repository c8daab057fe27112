/*
 * Callback interface through which data received over a serial port is delivered as a String.
 */
package nl.norvavex.serial;

public  interface SerialPortMessageListener {

	void serialReceived(String data);
}
