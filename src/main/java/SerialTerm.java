/*
 * Runs a Swing serial terminal: main checks the leading options, then either prints the port list
 * or builds a SerialTerm. The SerialTerm constructor shows a control frame and opens a first
 * terminal window from the same arguments. Each terminal window is built on the event thread by
 * createAndShowGUI and registered through addWindow, so this object receives its close events. The
 * process exits when the control frame closes, or when the last registered terminal window closes.
 */
import com.evvemex.AboutBox;
import com.evvemex.platformappadapter.PlatformAdapterFrame;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jssc.SerialNativeInterface;

public class SerialTerm implements WindowListener {
	private AppFrame masterFrame;
	private Vector<Window> windowlist;
	
	/**
	 * Points to the most recently constructed instance; the static createAndShowGUI registers
	 * every new window through it.
	 */
	static SerialTerm app = null;
	static final String AppName = "SerialTerm";
	static final String VERSION = "2.2";
	static final String Copyright_str = "Copyright \u00A9 2011-2020 Acme Widgets Inc.\n" + 
			"Copyright \u00A9 2006-2011 Sample Devices Inc.";
	static final String prgname="SerialTerm";

	
	public SerialTerm(String[] args) {
		// Must be set before newPanel runs, because the queued createAndShowGUI calls
		// app.addWindow.
		SerialTerm.app = this;

		masterFrame = new AppFrame("SerialTerm Control", this);
		windowlist = new Vector<Window>();
		
		masterFrame.setVisible(true);
		
		// The panel content is built here on the calling thread; only the window that shows it is
		// deferred to the event thread.
		newPanel(args);
	}
	
	public void start() {
        EventQueue.invokeLater(
                new Runnable() {
                    public void run() {
                        masterFrame.setVisible(true);
                    }
                }
        );
	}
	
	/**
	 * Closing the control frame exits at once. For a terminal window, remove returns false if the
	 * window was never registered, so only registered windows count. Example: with two terminals
	 * open, closing one leaves a size of 1, and closing the second leaves 0 and exits.
	 */
	public void windowClosed(WindowEvent e) {
		Window window = e.getWindow();
		
		if(window.equals(masterFrame)) {
            System.out.println("..will exit..");
			System.exit(0);
		} else {
			if(windowlist.remove(window)) {
				if(windowlist.size() == 0)
					System.exit(0);
			}
		}
	}
	
	/**
	 * Fires before DISPOSE_ON_CLOSE disposes the window, so the port is closed before windowClosed
	 * can end the process. The control frame's content is not a SerialTermPanel, so it is skipped
	 * here.
	 */
	public void windowClosing(WindowEvent e) {
		Window window = e.getWindow();
		if(window instanceof JFrame) {
			Container content = ((JFrame)window).getContentPane();
			if(content instanceof SerialTermPanel) {
				((SerialTermPanel)content).closePort(-1);
			}
		}
	}
    public void windowOpened(WindowEvent e) { /* ignored */ }
    public void windowActivated(WindowEvent e) { /* ignored */ }
    public void windowDeactivated(WindowEvent e) { /* ignored */ }
    public void windowIconified(WindowEvent e) { /* ignored */ }
    public void windowDeiconified(WindowEvent e) { /* ignored */ }

	/**
	 * Adding this object as the listener is what routes windowClosing and windowClosed here for
	 * the window.
	 */
	public void addWindow(Window window) {
		windowlist.add(window);
		window.addWindowListener(this);
	}

	void newPanel() { newPanel(null); }
	
	/**
	 * The New menu passes null args, so that path uses no command-line options. createNewPanel may
	 * yield null, and createAndShowGUI handles that case.
	 */
	void newPanel(String[] args) {
		final SerialTermPanel newContent = SerialTermPanel.createNewPanel(args);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI(newContent);
			}
		});
	}
	
	
	/**
	 * The control frame holds a File menu with New, and registerWithAdapter adds the platform's
	 * Quit and About entries to it.
	 */
	public class AppFrame extends PlatformAdapterFrame {
		SerialTerm application;
		AboutBox aboutBox;
		private static final long serialVersionUID = 1286511258001L;

		public AppFrame(String title, SerialTerm application) {
			super(title);
			
			this.application = application;

			registerCloseListener();

			JMenuBar mb = new JMenuBar();
			JMenu fmi = null;

			String library = null;
			try {
				library = String.format(" jSSC library, version %s", SerialNativeInterface.getNativeLibraryVersion());
			} catch(Exception e) {
				library = " jSSC library";
			}
			if(null != library)
				library += "\n    LGPL 3.0";

			aboutBox = new AboutBox(SerialTerm.AppName, SerialTerm.VERSION,
					SerialTerm.Copyright_str, library);
			// Must be set before registerWithAdapter, which adds a Help > About item only when
			// aboutAction is non-null. Clicks reach doAbout through actionPerformed.
			aboutAction = makeAction("About");

			// create menu toolbar
			fmi = new JMenu("File");
			fmi.setMnemonic(KeyEvent.VK_F);
			mb.add(fmi);
			// With fileMenu already set, registerWithAdapter appends Quit after a separator here
			// instead of building a second File menu.
			fileMenu = fmi;

			JMenuItem mi;
			mi = new JMenuItem("New");
			mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, 
					InputEvent.META_MASK));
			mi.addActionListener(new New_menuListener(application));
			fmi.add(mi);

			setJMenuBar(mb);

			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			addWindowListener(application);
			
			// Must run after the menus and aboutAction are in place, since it reads them to decide
			// what to add.
			registerWithAdapter(mb);
			pack();
		}

		/**
		 * Returning true marks the platform About event as handled.
		 */
		public boolean doAbout(Object e) {
			aboutBox.setResizable(false);
			aboutBox.setVisible(true);
			return true;
		}

		/**
		 * A confirmed Quit disposes this frame, and its windowClosed ends the process.
		 */
		public void handleClose() {
			// Disposing fires windowClosed, and windowClosed exits because this frame is
			// masterFrame.
			dispose();
		}
	}

	private class New_menuListener implements java.awt.event.ActionListener {

		SerialTerm application;

		public New_menuListener(SerialTerm application) {
			this.application = application;
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			application.newPanel();
		}
	}

	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event-dispatching thread.
	 * @param serialTermPanel the content to show, or null when no port is available
	 */
	private static void createAndShowGUI(JComponent serialTermPanel) {
		//Make sure we have nice window decorations.
		JFrame.setDefaultLookAndFeelDecorated(true);

		//Create and set up the window.
		JFrame frame = new JFrame(prgname);
		// DISPOSE_ON_CLOSE makes windowClosed fire, which drives the last-window exit count.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		//Add content to the window.
		if (null != serialTermPanel) {
			serialTermPanel.setOpaque(true); //content panes must be opaque
			frame.setContentPane(serialTermPanel);
		} else {
			// Even with no ports, the empty frame is still shown and registered, so closing it
			// counts toward exit.
			JOptionPane.showMessageDialog(frame, "No serial ports available", "No Ports", JOptionPane.ERROR_MESSAGE);
		}

		//Display the window.
		frame.pack();
		frame.setVisible(true);

		app.addWindow(frame);
	}

	private static void usage(String msg) {
		if(null != msg) System.err.println("ERR>> "+msg);
		System.err.println("Usage: "+prgname+" [-p portName [-b speed]]");
		System.err.println("   OR: "+prgname+" -l");
		System.err.println("  -p portName  name of serial port (COM1, FTDMPI2, etc)");
		System.err.println("  -b speed     desired baud-rate");
		System.err.println("  -t           start first UI in Terminal mode");
		System.err.println("  -l           list current serial ports, then exit");
	}

	/**
	 * The loop only validates the options; the full args array goes on to the constructor.
	 * Scanning stops at the first argument that does not start with a dash. For example, with "-p
	 * COM1 -b 9600", "-p" has length 2, so i skips "COM1". A joined form such as "-pCOM1" keeps
	 * its value and skips nothing.
	 */
	public static void main(final String[] args) {
		boolean listPorts = false;

		for(int i = 0; i < args.length; i++) {
			String arg = args[i];

			if(arg.startsWith("-")) {
				if(arg.startsWith("-l")) {
					listPorts = true;
				} else if(arg.startsWith("-?")) {
					usage(null);
					System.exit(0);
				} else if(arg.startsWith("-p")) {
					if(arg.length() < 3) i++;
				} else if(arg.startsWith("-b")) {
					if(arg.length() < 3) i++;
				} else if(arg.startsWith("-t")) {
				} else {
					usage("Unknown arg: " + arg);
					// Any unrecognised dash option ends the process with status -1 after printing
					// usage.
					System.exit(-1);
				}
			} else {
				break;
			}
		}

		if(listPorts) {
			String[] list = SerialTermPanel.getPorts();
			if(null == list || list.length < 1) {
				System.out.println("No ports found or recognized");
			} else {
				System.out.println("List of recognized ports:");
				for(String port : list)
					System.out.println("  "+port);
			}
		} else {
			// Runs before any frame exists, so the Mac menu-bar properties it sets can take
			// effect.
			PlatformAdapterFrame.prepPlatform(prgname);
			SerialTerm app = new SerialTerm(args);	
			app.start(); 
		}
	}

}
