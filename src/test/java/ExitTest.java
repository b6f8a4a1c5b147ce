/*
 * Drives one SerialTerm started in Terminal mode on the first virtual port, with System.exit
 * trapped so that exit statuses are recorded in Rig.exits instead of ending the test JVM. The
 * methods run in name order and share the application. step1 uses the panel opened at start. step2
 * closes both panels to reach an exit. step3 quits from the control window's menu, which is still
 * shown after step2's trapped exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jssc.SerialPort;

/**
 * One SerialTerm started as "SerialTerm -p /dev/tty.serial1 -t": Terminal mode, then the ways it
 * ends, with System.exit trapped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
	static SerialPort device;

	@BeforeClass
	public static void start() throws Exception {
		Rig.startPorts();
		device = Rig.device(1);
		SerialTerm.main(new String[] { "-p", "/dev/tty.serial1", "-t" });
		// From here on, each exit is recorded and refused rather than ending the JVM.
		Rig.trapExit();
		Rig.waitFor(() -> Rig.panels().size() == 1, "the panel window");
	}

	@AfterClass
	public static void stop() throws Exception {
		Rig.releaseExit();
		device.closePort();
		Rig.stopPorts();
	}

	@Test
	public void step1_terminalMode() throws Exception {
		SerialTermPanel panel = Rig.panels().get(0);
		assertEquals("Terminal", panel.m_ComDataMode.getSelectedItem());
		Rig.type(panel.displayArea, "ab\n");
		// Typed keys go to the port, and Enter arrives as a carriage return, so "ab\n" is read as
		// the three characters "ab\r".
		assertEquals("ab\r", device.readString(3, 5000));
		device.writeString("\bxy\bz");
		// The backspace after y erases it in the display, so "xy", backspace, "z" shows as "xz".
		Rig.waitShown(panel, "\nxz");
	}

	@Test
	public void step2_closeWindows() throws Exception {
		Rig.clickMenu((JFrame)Rig.window("SerialTerm Control"), "File", "New");
		Rig.waitFor(() -> Rig.panels().size() == 2, "a second panel window");
		SerialTermPanel first = Rig.panels().get(0);
		// Kept before the close so the port can still be checked once its panel is gone.
		SerialPort port = first.serialPort[0];
		Rig.close(first);
		Rig.waitFor(() -> Rig.panels().size() == 1, "the first panel to close");
		assertFalse(port.isOpened());
		// Closing one of two panels must not exit.
		assertEquals(Collections.emptyList(), Rig.exits);
		Rig.close(Rig.panels().get(0));
		// Closing the last panel exits with status 0.
		Rig.waitFor(() -> !Rig.exits.isEmpty(), "the exit");
		assertEquals(Arrays.asList(0), Rig.exits);
	}

	@Test
	public void step3_quit() throws Exception {
		JFrame control = (JFrame)Rig.window("SerialTerm Control");
		// Drops the exit that step2 recorded, so only this quit counts.
		Rig.exits.clear();
		Rig.clickMenu(control, "File", "Quit");
		Rig.waitFor(() -> Rig.window("Quit?") != null, "the question");
		assertTrue(Rig.texts(Rig.window("Quit?")).contains("Are you sure you want to quit?"));
		// Answering No must leave the application running and the control window shown.
		Rig.click(Rig.window("Quit?"), "No");
		Rig.waitFor(() -> Rig.window("Quit?") == null, "the question to close");
		assertTrue(control.isShowing());
		Rig.clickMenu(control, "File", "Quit");
		Rig.waitFor(() -> Rig.window("Quit?") != null, "the question");
		Rig.click(Rig.window("Quit?"), "Yes");
		Rig.waitFor(() -> !Rig.exits.isEmpty(), "the exit");
		assertEquals(Arrays.asList(0), Rig.exits);
	}
}
