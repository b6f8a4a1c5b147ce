/*
 * Checks the command-line options that make SerialTerm finish without opening a window, each in a
 * JVM of its own started with the running java binary and class path. run merges standard error
 * into the output, waits up to twenty seconds, checks the exit status and returns the output for
 * the tests to inspect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The options that end SerialTerm without a window, run in a JVM of their own.
 */
public class CommandLineTest {
	static String run(int status, String... args) throws Exception {
		List<String> command = new Vector<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "SerialTerm"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		assertTrue("SerialTerm ended", process.waitFor(20, TimeUnit.SECONDS));
		String output = new String(process.getInputStream().readAllBytes());
		// The output is the assertion message, so a wrong status shows what SerialTerm printed.
		assertEquals(output, status, process.exitValue());
		return output;
	}

	@Test
	public void listPorts() throws Exception {
		Rig.startPorts();
		try {
			String output = run(0, "-l");
			assertTrue(output, output.contains("List of recognized ports:\n  /dev/tty.serial1\n  /dev/tty.serial2\n"));
		} finally {
			Rig.stopPorts();
		}
		// stopPorts has removed the virtual ports, so the same option now reports that none were
		// found.
		String output = run(0, "-l");
		assertTrue(output, output.contains("No ports found or recognized\n"));
	}

	@Test
	public void usageAndUnknownOption() throws Exception {
		String usage = run(0, "-?");
		assertTrue(usage, usage.startsWith("Usage: SerialTerm [-p portName [-b speed]]\n"));
		// An unknown option prints one error line, then the same usage text, and exits with status
		// 255.
		assertEquals("ERR>> Unknown arg: -x\n" + usage, run(255, "-x"));
	}
}
