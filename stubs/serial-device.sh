#!/bin/sh
# Stand-in for the serial device: a virtual USB serial device, a socat pseudo-terminal pair.
# Program's end: /dev/ttyUSB0, /dev/tty.usbserial and a /dev/serial/by-id entry; device's end:
# /tmp/serial-device. Usage, as root: stubs/serial-device.sh COMMAND... (exits with its status)
id=/dev/serial/by-id/usb-Virtual_Serial_Device-if00-port0
mkdir -p /dev/serial/by-id /var/lock
socat pty,raw,echo=0,link=/dev/ttyUSB0 pty,raw,echo=0,link=/tmp/serial-device & pid=$!
until [ -e /dev/ttyUSB0 ] && [ -e /tmp/serial-device ]; do sleep 0.1; done
ln -sf ttyUSB0 /dev/tty.usbserial
ln -sf ../../ttyUSB0 $id
"$@"; rc=$?
kill $pid; wait $pid
rm -f /dev/tty.usbserial $id
exit $rc
