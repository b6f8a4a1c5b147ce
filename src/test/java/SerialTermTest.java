/*
 * Runs one SerialTerm on the second virtual port at 9600 baud and checks it through the control
 * window's menus and the panel's combo boxes, buttons and keys, reading and writing the device
 * ends of the ports. Methods run in name order and share one panel, so each test starts from the
 * state the previous one left. mode picks a data mode and clears the display before the exact-text
 * checks. job15 and job08 restore the mode and the port in finally blocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretListener;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.evvemex.AboutBox;
import com.evvemex.platformappadapter.PlatformAdapterFrame;

import jssc.SerialPort;

/**
 * One SerialTerm started as "SerialTerm -p /dev/tty.serial2 -b 9600", driven through its menus and
 * its panel; port A's device end is /dev/device.serial2, the other port's is /dev/device.serial1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SerialTermTest {
	/**
	 * Device end of the panel's port, /dev/tty.serial2.
	 */
	static SerialPort deviceA;
	/**
	 * Device end of /dev/tty.serial1, reached when the panel switches port or forwards.
	 */
	static SerialPort deviceB;
	static JFrame control;
	static SerialTermPanel panel;

	@BeforeClass
	public static void start() throws Exception {
		Rig.startPorts();
		deviceA = Rig.device(2);
		deviceB = Rig.device(1);
		SerialTerm.main(new String[] { "-p", "/dev/tty.serial2", "-b", "9600" });
		Rig.waitFor(() -> Rig.panels().size() == 1, "the panel window");
		control = (JFrame)Rig.window("SerialTerm Control");
		panel = Rig.panels().get(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		deviceA.closePort();
		deviceB.closePort();
		Rig.stopPorts();
	}

	static void choose(JComboBox<String> box, String item) throws Exception {
		// Selecting on the event thread fires the box's listeners there, as a user's choice would.
		Rig.edt(() -> { box.setSelectedItem(item); return null; });
	}

	static void mode(String mode) throws Exception {
		choose(panel.m_ComDataMode, mode);
		// Clears after every mode change, so the display starts empty for the exact comparisons.
		Rig.click(panel, "Clear");
	}

	@Test
	public void job03_start() throws Exception {
		assertEquals("File: New, Quit; Help: About", Rig.edt(() -> Rig.menus(control)));
		assertEquals("/dev/tty.serial2", panel.m_ComPort[0].getSelectedItem());
		String stty = Rig.stty("/dev/tty.serial2");
		// Beyond the speed, the pattern requires no parity, eight data bits and one stop bit.
		assertTrue(stty, stty.startsWith("speed 9600 baud;") && stty.matches("(?s).*\n-parenb .* cs8 .* -cstopb .*"));
		deviceA.writeString("up\n");
		Rig.waitShown(panel, "up\n\n");
	}

	@Test
	public void job03_unopenedPortFallsBackToLastListed() throws Exception {
		// An unopenable name leaves the box on the last listed port, with an empty status.
		SerialTermPanel other = Rig.edt(() -> SerialTermPanel.createNewPanel(new String[] { "-p", "/dev/tty.absent" }));
		other.closePort(-1);
		assertEquals("/dev/tty.serial2", other.m_ComPort[0].getSelectedItem());
		assertEquals("", other.l_status.getText());
	}

	@Test
	public void job04_newPanel() throws Exception {
		Rig.clickMenu(control, "File", "New");
		Rig.waitFor(() -> Rig.panels().size() == 2, "a second panel window");
		// The second panel is taken to be at index 1, after the original one.
		SerialTermPanel second = Rig.panels().get(1);
		Rig.type(second.typingArea, "new\n");
		// The new panel opens the same port, so its line reaches deviceA with Enter sent as a
		// carriage return.
		assertEquals("new\r", deviceA.readString(4, 5000));
		// Closing it leaves only the original panel for the later tests.
		Rig.close(second);
	}

	@Test
	public void job05_about() throws Exception {
		Rig.clickMenu(control, "Help", "About");
		Rig.waitFor(() -> Rig.about() != null, "the About box");
		String text = Rig.texts(Rig.about());
		assertTrue(text, text.contains("SerialTerm\n2.2\n") && text.contains(" jSSC library, version 2.")
				&& text.contains("JDK " + System.getProperty("java.version") + "\nCopyright \u00A9 2011-2020 Acme Widgets Inc.\n"
						+ "Copyright \u00A9 2006-2011 Sample Devices Inc.\nAll Rights Reserved.\n"));
		AboutBox another = Rig.edt(() -> new AboutBox(SerialTerm.AppName, SerialTerm.VERSION, SerialTerm.Copyright_str, null));
		assertTrue(Rig.texts(another).endsWith("Sample Devices Inc.\nAll Rights Reserved.\n"));
		another.dispose();
	}

	@Test
	public void job05_madeActionsRunOnce() throws Exception {
		List<String> calls = new Vector<String>();
		// The initializer builds the three actions and registers them with a fresh menu bar; each
		// handler only records its call.
		PlatformAdapterFrame frame = Rig.edt(() -> new PlatformAdapterFrame("made") {
			{
				aboutAction = makeAction("About");
				preferencesAction = makeAction("Preferences");
				quitAction = makeAction("Quit");
				registerWithAdapter(new JMenuBar());
			}
			public boolean doAbout(Object e) { return calls.add("about"); }
			public boolean doPreferences(Object e) { return calls.add("preferences"); }
			public boolean doQuit(Object e) { return calls.add("quit"); }
		});
		Rig.edt(() -> {
			frame.getAboutMenuItem().doClick();
			frame.getPreferencesMenuItem().doClick();
			frame.getQuitMenuItem().doClick();
			frame.dispose();
			return null;
		});
		// Each click reaches its handler exactly once, in click order.
		assertEquals("[about, preferences, quit]", calls.toString());
	}

	@Test
	public void job08_choosePortAndReset() throws Exception {
		Path link = Paths.get("/dev/tty.serial2");
		Path target = Files.readSymbolicLink(link);
		// Deleting the link makes the port name unopenable while the device end stays open; the
		// finally block recreates the link.
		Files.delete(link);
		try {
			choose(panel.m_ComPort[0], "/dev/tty.serial2");
			// Choosing the unopenable port sets the status to "COM Error", and the next check
			// shows that a line typed then is cleared from the typing area.
			assertEquals("COM Error", panel.l_status.getText());
			Rig.type(panel.typingArea, "lost\n");
			assertEquals("", Rig.edt(() -> panel.typingArea.getText()));
			choose(panel.m_ComPort[0], "/dev/tty.serial1");
			// Reset relists the ports; with the link gone the box holds two items and keeps
			// /dev/tty.serial1 selected.
			choose(panel.m_ComPort[0], "Reset");
			assertEquals(2, panel.m_ComPort[0].getItemCount());
			assertEquals("/dev/tty.serial1", panel.m_ComPort[0].getSelectedItem());
			Rig.type(panel.typingArea, "one\n");
			assertEquals("one\r", deviceB.readString(4, 5000));
		} finally {
			Files.createSymbolicLink(link, target);
		}
		// With the link back, Reset relists again so that /dev/tty.serial2 can be chosen and its
		// status clears.
		choose(panel.m_ComPort[0], "Reset");
		choose(panel.m_ComPort[0], "/dev/tty.serial2");
		assertEquals("", panel.l_status.getText());
	}

	@Test
	public void job09_speedAndFraming() throws Exception {
		choose(panel.m_ComSpeed[0], "1200");
		choose(panel.m_ComConfig[0], "8O2");
		// A pseudo-terminal clears PARENB; PARODD and CSTOPB stay.
		String stty = Rig.stty("/dev/tty.serial2");
		assertTrue(stty, stty.startsWith("speed 1200 baud;") && stty.matches("(?s).*\n-parenb parodd .* cs8 .* cstopb .*"));
	}

	@Test
	public void job10_sendLine() throws Exception {
		mode("ASCII > ASCII");
		// CR+NL ends the line with "\r\n", so "hello" arrives as seven bytes.
		choose(panel.m_EOLMode, "CR+NL");
		List<Boolean> onEventThread = new Vector<Boolean>();
		// Records, for each caret move in the display, whether it happens on the event thread.
		CaretListener caret = e -> onEventThread.add(SwingUtilities.isEventDispatchThread());
		panel.displayArea.addCaretListener(caret);
		Rig.type(panel.typingArea, "hello\n");
		assertEquals("hello\r\n", deviceA.readString(7, 5000));
		deviceA.writeString("world\n");
		Rig.waitShown(panel, "hello\nworld\n\n");
		panel.displayArea.removeCaretListener(caret);
		// The echoed line and the received line must give more than one caret move, and none of
		// them may happen off the event thread.
		assertTrue(onEventThread.toString(), onEventThread.size() > 1 && !onEventThread.contains(false));
	}

	@Test
	public void job11_sendHex() throws Exception {
		mode("Hex > ASCII");
		// Typed hex is sent as bytes, one per pair or single digit: "1a b" gives 0x1A and 0x0B,
		// and "c" gives 0x0C. Each sent line shows in upper-case hex.
		Rig.type(panel.typingArea, "1a b\nc\n");
		assertArrayEquals(new byte[] { 0x1A, 0x0B, 0x0C }, deviceA.readBytes(3, 5000));
		Rig.waitShown(panel, "1A0B\n0C\n");
	}

	@Test
	public void job12_showHex() throws Exception {
		mode("ASCII > Hex");
		deviceA.writeBytes(new byte[] { 'o', 'k', (byte)0xF0, '\r', '\n' });
		// Each received byte shows as two upper-case hex digits with no separator, CR and LF
		// included; 0xF0 shows as F0.
		Rig.waitShown(panel, "6F6BF00D0A\n");
	}

	@Test
	public void job13_history() throws Exception {
		mode("ASCII > ASCII");
		choose(panel.m_EOLMode, "NL");
		Rig.type(panel.typingArea, "1\n2\n3\n4\n5\n");
		assertEquals("1\n2\n3\n4\n5\n", deviceA.readString(10, 5000));
		String recalled = "";
		int up = KeyEvent.VK_UP, down = KeyEvent.VK_DOWN;
		// Up walks back from the newest line; the expected text shows the fifth Up staying on 2
		// and a Down past the newest line leaving the typing area empty.
		for (int key : new int[] { up, up, up, up, up, down, down, down, down }) {
			Rig.press(panel.typingArea, key);
			recalled += Rig.edt(() -> panel.typingArea.getText()) + ",";
		}
		assertEquals("5,4,3,2,2,3,4,5,,", recalled);
	}

	@Test
	public void job15_forward() throws Exception {
		mode("Forward");
		try {
			// Forward uses a second port box, which is preset to the other virtual port.
			assertEquals("/dev/tty.serial1", panel.m_ComPort[1].getSelectedItem());
			deviceA.writeString("ping");
			assertEquals("ping", deviceB.readString(4, 5000));
			// One row per chunk: sixteen three-character hex cells, four spaces, then the text;
			// "ping" fills four cells, so twelve blank cells follow.
			String row = " 70 69 6E 67" + "   ".repeat(12) + "    ping\n";
			Rig.waitShown(panel, row);
			deviceB.writeString("pong");
			assertEquals("pong", deviceA.readString(4, 5000));
			Rig.waitShown(panel, row + row.replace("69", "6F").replace("ping", "pong"));
			assertEquals(Color.blue, StyleConstants.getForeground(
					panel.displayArea.getStyledDocument().getCharacterElement(2 * row.length() - 2).getAttributes()));

			Rig.click(panel, "Clear");
			// Twenty bytes wrap after sixteen, so the last four make a second row; the NUL shows
			// as 00 in hex and as a dot in the text column.
			Rig.edt(() -> { panel.showInfo(0, "0123456789ABCDEF\0XYZ".getBytes(), 20); return null; });
			Rig.waitShown(panel, " 30 31 32 33 34 35 36 37 38 39 41 42 43 44 45 46    0123456789ABCDEF\n"
					+ " 00 58 59 5A" + "   ".repeat(12) + "    .XYZ\n");

			mode("ASCII > ASCII");
			// Leaving Forward and entering it again must still pass data from B to A.
			mode("Forward");
			deviceB.writeString("back");
			assertEquals("back", deviceA.readString(4, 5000));
		} finally {
			mode("ASCII > ASCII");
		}
	}

	@Test
	public void job16_stamp() throws Exception {
		mode("ASCII > ASCII");
		Rig.click(panel, "Stamp");
		deviceA.writeString("hi\n");
		Calendar now = new GregorianCalendar();
		// A stamp is a four-digit year, a dot, a three-digit day of the year, a dot, hh:mm:ss and
		// a space, ahead of the received line.
		String stamp = String.format("%04d\\.%03d\\.\\d\\d:\\d\\d:\\d\\d ", now.get(Calendar.YEAR), now.get(Calendar.DAY_OF_YEAR));
		Rig.waitFor(() -> panel.displayArea.getText().endsWith("hi\n\n"), "the stamped line");
		assertTrue(panel.displayArea.getText(), panel.displayArea.getText().matches(stamp + "hi\n\n"));
		Rig.click(panel, "Stamp");
	}

	@Test
	public void job17_clear() throws Exception {
		// Text typed without Enter stays in the typing area, so Clear must empty it as well as the
		// display.
		Rig.type(panel.typingArea, "abc");
		deviceA.writeString("x\n");
		Rig.waitFor(() -> panel.displayArea.getText().endsWith("x\n\n"), "received text");
		Rig.click(panel, "Clear");
		assertEquals("", Rig.edt(() -> panel.displayArea.getText() + panel.typingArea.getText()));
	}
}
