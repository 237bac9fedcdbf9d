package de.elrolio.clickPrint;

/** ESC/POS commands that take a value. */
public class PrinterCommand {

	/** ESC J n: print the buffer and feed the paper by n dots. */
	public static byte[] POS_Set_PrtAndFeedPaper(int feed) {
		return new byte[] { 27, 74, (byte) feed };
	}

	/** GS V m: cut the paper (m 0: full cut, 1: partial cut). */
	public static byte[] POS_Set_Cut(int cut) {
		return new byte[] { 29, 86, (byte) cut };
	}

	/** ESC @: initialise the printer. */
	public static byte[] POS_Set_PrtInit() {
		return Command.ESC_Init;
	}
}
