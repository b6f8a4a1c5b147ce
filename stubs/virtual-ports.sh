#!/bin/sh
# Stand-in for the serial device: pairs of virtual serial ports made by socat (needs root, for /dev).
# For each name given (default: 1 2) the program's end is /dev/tty.serialN, which SerialTerm lists,
# and the device end is /dev/device.serialN, which it does not. Runs until interrupted.
for n in ${*:-1 2}; do
	socat pty,raw,echo=0,link=/dev/tty.serial$n pty,raw,echo=0,link=/dev/device.serial$n &
done
wait
