package de.elrolio.clickPrint;

/** ESC/POS commands that are sent to the printer as they are. */
public class Command {
	public static final byte[] ESC_Init = new byte[] { 27, 64 };	// ESC @: initialise the printer
	public static final byte[] LF = new byte[] { 10 };				// print the buffer and feed one line
}
