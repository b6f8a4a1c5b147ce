/*
 * Starts SerialTerm with no arguments and no virtual ports running. It checks the "No Ports"
 * message, clicks OK, and then expects a "SerialTerm" frame whose content pane holds no
 * components.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * SerialTerm started with no serial ports at all.
 */
public class NoPortsTest {
	@Test
	public void startWithoutPorts() throws Exception {
		SerialTerm.main(new String[0]);
		Rig.waitFor(() -> Rig.window("No Ports") != null, "the message");
		Window message = Rig.window("No Ports");
		assertTrue(Rig.texts(message).contains("No serial ports available"));
		Rig.click(message, "OK");
		Rig.waitFor(() -> Rig.window("SerialTerm") != null, "the empty window");
		assertEquals(0, ((JFrame)Rig.window("SerialTerm")).getContentPane().getComponentCount());
	}
}
