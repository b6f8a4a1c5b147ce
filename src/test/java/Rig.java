/*
 * Helpers shared by the SerialTerm tests. startPorts runs a shell script and waits for its device
 * ends to exist. stopPorts ends the script and its children, then waits for the tty ends to
 * vanish. trapExit installs a security manager that records each exit status in exits and throws
 * instead of exiting. Swing is queried and driven through edt, which runs a task on the event
 * thread and waits for its result, so the test thread sees components as the event thread left
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.evvemex.AboutBox;

import jssc.SerialPort;

/**
 * Test rig: the virtual serial ports of stubs/virtual-ports.sh and their device ends, a trap for
 * System.exit, and Swing driven on the event thread the way a user drives it.
 */
class Rig {
	/**
	 * Set by startPorts and read by stopPorts; each startPorts overwrites it.
	 */
	static Process ports;
	/**
	 * A Vector, because statuses are added on whichever thread calls System.exit while the tests
	 * read them from their own.
	 */
	static final List<Integer> exits = new Vector<Integer>();

	static void startPorts() throws Exception {
		ports = new ProcessBuilder("sh", "stubs/virtual-ports.sh").inheritIO().start();
		// The device ends appearing is taken as the sign that the ports are ready.
		waitFor(() -> Files.exists(Paths.get("/dev/device.serial1")) && Files.exists(Paths.get("/dev/device.serial2")),
				"the virtual serial ports");
	}

	static void stopPorts() throws Exception {
		// Children are destroyed first, because destroying the shell alone does not end the
		// processes it started.
		ports.descendants().forEach(ProcessHandle::destroy);
		ports.destroy();
		waitFor(() -> !Files.exists(Paths.get("/dev/tty.serial1")) && !Files.exists(Paths.get("/dev/tty.serial2")),
				"the virtual serial ports to go");
	}

	/** The device end of /dev/tty.serialN. */
	static SerialPort device(int n) throws Exception {
		SerialPort device = new SerialPort("/dev/device.serial" + n);
		device.openPort();
		return device;
	}

	static String stty(String port) throws Exception {
		// Only standard output is read; it holds the full "stty -a" report of the port's settings.
		Process p = new ProcessBuilder("stty", "-F", port, "-a").start();
		return new String(p.getInputStream().readAllBytes());
	}

	static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			// Allows every other check, so exit is the only thing intercepted.
			public void checkPermission(Permission perm) { }
			public void checkExit(int status) {
				exits.add(status);
				// Throwing is what stops the exit; the code that called System.exit sees a
				// SecurityException.
				throw new SecurityException("exit " + status);
			}
		});
	}

	static void releaseExit() {
		System.setSecurityManager(null);
	}

	static <T> T edt(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		// Uses invokeLater with a bounded get rather than invokeAndWait, so a blocked event thread
		// gives a TimeoutException after ten seconds instead of hanging.
		SwingUtilities.invokeLater(future);
		return future.get(10, TimeUnit.SECONDS);
	}

	/** Polls the condition on the event thread until it holds, for at most ten seconds. */
	static void waitFor(Callable<Boolean> condition, String what) throws Exception {
		// 200 tries with 50 ms sleeps give about ten seconds, plus the time each check takes.
		for (int i = 0; i < 200; i++) {
			if (edt(condition))
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	static List<SerialTermPanel> panels() {
		List<SerialTermPanel> panels = new Vector<SerialTermPanel>();
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && ((JFrame)frame).getContentPane() instanceof SerialTermPanel)
				panels.add((SerialTermPanel)((JFrame)frame).getContentPane());
		return panels;
	}

	static Window window(String title) {
		for (Window window : Window.getWindows())
			if (window.isShowing() && (window instanceof Frame && title.equals(((Frame)window).getTitle())
					|| window instanceof Dialog && title.equals(((Dialog)window).getTitle())))
				return window;
		return null;
	}

	static void click(Container container, String text) throws Exception {
		AbstractButton button = find(container, text);
		assertNotNull(text, button);
		// The button is found off the event thread, but the click runs on it and is waited for.
		edt(() -> { button.doClick(); return null; });
	}

	static AbstractButton find(Container container, String text) {
		for (Component c : container.getComponents()) {
			// Depth first: a matching button anywhere under the container is found, and the first
			// in component order wins.
			if (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))
				return (AbstractButton)c;
			AbstractButton inner = c instanceof Container ? find((Container)c, text) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	/** The frame's menus as "File: New, Quit; Help: About". */
	static String menus(JFrame frame) {
		String text = "";
		JMenuBar bar = frame.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++) {
			// Each menu adds "Name:". Its first item follows a space and later items follow a
			// comma, so File with New and Quit gives "File: New, Quit".
			text += (m > 0 ? "; " : "") + bar.getMenu(m).getText() + ":";
			for (Component c : bar.getMenu(m).getMenuComponents())
				if (c instanceof JMenuItem)
					text += (text.endsWith(":") ? " " : ", ") + ((JMenuItem)c).getText();
		}
		return text;
	}

	static Window about() {
		for (Window window : Window.getWindows())
			if (window instanceof AboutBox && window.isShowing())
				return window;
		return null;
	}

	/** Clicks the menu item without waiting on it, since it may open a modal dialog. */
	static void clickMenu(JFrame frame, String menu, String item) {
		JMenuBar bar = frame.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++)
			if (menu.equals(bar.getMenu(m).getText())) {
				AbstractButton button = find(bar.getMenu(m).getPopupMenu(), item);
				assertNotNull(item, button);
				// Posted and not awaited, because a modal dialog opened by the click would hold
				// edt until it closed. Each menu with that name gets the click.
				SwingUtilities.invokeLater(() -> button.doClick());
			}
	}

	/** Types the keys into the component; '\n' is the Enter key. */
	static void type(Component c, String keys) throws Exception {
		edt(() -> {
			for (char ch : keys.toCharArray()) {
				// Enter gets a KEY_PRESSED with VK_ENTER before its KEY_TYPED; every other
				// character gets only a KEY_TYPED.
				if ('\n' == ch)
					c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, ch));
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
			}
			return null;
		});
	}

	static void press(Component c, int keyCode) throws Exception {
		edt(() -> { c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED)); return null; });
	}

	/** Waits until the panel's display shows exactly that text. */
	static void waitShown(SerialTermPanel panel, String text) throws Exception {
		// Polls for about ten seconds, then asserts once more so that a mismatch reports the text
		// actually shown.
		for (int i = 0; i < 200 && !text.equals(edt(() -> panel.displayArea.getText())); i++)
			Thread.sleep(50);
		assertEquals(text, edt(() -> panel.displayArea.getText()));
	}

	/** The text of every label and text area inside the container, a line each. */
	static String texts(Container container) {
		String text = "";
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel)
				text += ((JLabel)c).getText() + "\n";
			if (c instanceof JTextArea)
				text += ((JTextArea)c).getText() + "\n";
			// Labels and text areas are Containers too, so every component is searched and nested
			// labels are collected in component order.
			if (c instanceof Container)
				text += texts((Container)c);
		}
		return text;
	}

	/** Closes the panel's window with its close box. */
	static void close(SerialTermPanel panel) throws Exception {
		Window window = SwingUtilities.getWindowAncestor(panel);
		// Sends the close-box event rather than disposing, so the window's own closing handling
		// runs.
		edt(() -> { window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)); return null; });
	}
}
