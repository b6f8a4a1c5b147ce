import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;

/**
 * SerialTerm as on macOS: About and Quit come from the application menu, here the stand-in of
 * com.apple.eawt in stubs/.
 */
public class MacMenuTest {
	@Test
	public void applicationMenu() throws Exception {
		Rig.startPorts();
		try {
			// jSSC and Swing read os.name as they load, so they load first.
			SerialTermPanel.getPorts();
			UIManager.getLookAndFeel();
			String os = System.getProperty("os.name");
			System.setProperty("os.name", "Mac OS X");
			try {
				SerialTerm.main(new String[] { "-p", "/dev/tty.serial1" });
			} finally {
				System.setProperty("os.name", os);
			}

			// The application menu's events arrive on the event thread.
			ApplicationEvent about = new ApplicationEvent();
			SwingUtilities.invokeLater(() -> Application.listeners.forEach(listener -> listener.handleAbout(about)));
			Rig.waitFor(() -> Rig.about() != null, "the About box");
			assertTrue(about.isHandled());

			Rig.trapExit();
			ApplicationEvent quit = new ApplicationEvent();
			SwingUtilities.invokeLater(() -> Application.listeners.forEach(listener -> listener.handleQuit(quit)));
			Rig.waitFor(() -> Rig.window("Quit?") != null, "the question");
			Rig.click(Rig.window("Quit?"), "Yes");
			Rig.waitFor(() -> !Rig.exits.isEmpty(), "the exit");
			assertEquals(Arrays.asList(0), Rig.exits);
			assertTrue(quit.isHandled());
		} finally {
			Rig.releaseExit();
			Rig.stopPorts();
		}
	}
}
