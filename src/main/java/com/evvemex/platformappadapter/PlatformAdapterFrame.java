package com.evvemex.platformappadapter;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * This is the base frame that adds Quit, Preferences and About menu items everywhere except macOS,
 * where they are hooked to the application menu instead. Subclasses override the do* methods and
 * handleClose.
 */
public class PlatformAdapterFrame extends JFrame implements ActionListener {
    /**
     * These properties are read at toolkit startup, so this must run before the first frame is
     * created.
     */
    public static void prepPlatform(String prgname) {
    	String osname = System.getProperty("os.name").toLowerCase();
    	
    	if (osname.startsWith("mac os x")) {
	        System.setProperty("com.apple.mrj.application.apple.menu.about.name", prgname);
	        System.setProperty("apple.awt.showGrowBox", "true");
	        System.setProperty("apple.laf.useScreenMenuBar", "true");
	    }
    }
    
	/**
	 * With constant initializers these are compile-time constants, which lets the switch
	 * statements use them as case labels.
	 */
	public final int PlatformOther = 0;
	public final int PlatformMacOSX = 1;
	public final int PlatformWindows = 2;
	
	public int PlatformAdapted;
	
	/**
	 * This is Ctrl on Windows and Linux and Command on macOS.
	 */
	protected static final int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	protected JMenu helpMenu = null;
	private JMenuItem aboutMI = null;
	protected Action aboutAction = null;

	protected JMenu editMenu = null;
	private JMenuItem preferencesMI = null;
	protected Action preferencesAction = null;

    protected JMenu fileMenu = null;
    private JMenuItem quitMI = null;
	protected Action quitAction = null;
	
	protected String helpLabel = null;
	protected String editLabel = null;
	protected String fileLabel = null;
	protected String quitLabel = null;
	
	protected String quitPrompt;
	protected String quitTitle;

	private static final long serialVersionUID = 1286511258001L;
	
	
    public PlatformAdapterFrame(String title) {
    	super(title);
		
    	String osname = System.getProperty("os.name").toLowerCase();
    	   	    
		if (osname.startsWith("mac os x")) {
			PlatformAdapted = PlatformMacOSX;
		} else if (osname.startsWith("windows")) {
			PlatformAdapted = PlatformWindows;
		} else {
			PlatformAdapted = PlatformOther;
		}
		
		helpLabel = "Help";
		editLabel = "Edit";
		fileLabel = "File";
		quitLabel = "Quit";
		
		quitPrompt = "Are you sure you want to quit?";
		quitTitle = "Quit?";
	}
	
	/**
	 * Call this after the subclass has set fileMenu, aboutAction and preferencesAction, because
	 * they decide which menus are created. SerialTerm sets fileMenu and aboutAction, so Quit goes
	 * under File after a separator, About gets a new Help menu, and no Edit menu is made.
	 */
	public void registerWithAdapter(JMenuBar menubar) {
		if (PlatformMacOSX != PlatformAdapted) {
			// Setup the normal menu items. Mac OS X has its own equivalents, setup elsewhere
    		if (null == quitAction) {
    			quitMI = new JMenuItem(quitLabel);
    			quitMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, shortcutKeyMask));
    			// An item built from plain text has no Action, so quitAction stays null here.
    			quitAction = quitMI.getAction();
    		} else {
    			quitMI = new JMenuItem(quitAction);
    		}
	        if (null == fileMenu) {
	            fileMenu = new JMenu(fileLabel);
	            menubar.add(fileMenu);
	        } else {
	        	fileMenu.addSeparator();
	        }
	        fileMenu.add(quitMI);
	        // A platformAction already routes the click to actionPerformed.
	        if (!(quitAction instanceof platformAction))
				quitMI.addActionListener(this);

	        if (null != preferencesAction) {
		        if (null == editMenu) {
		            editMenu = new JMenu(editLabel);
		            menubar.add(editMenu);
		        } else {
		        	editMenu.addSeparator();
		        }
		        editMenu.add(preferencesMI = new JMenuItem(preferencesAction));
		        if (!(preferencesAction instanceof platformAction))
					preferencesMI.addActionListener(this);
	        }
	        
	        
	        if (null != aboutAction) {
		        if (null == helpMenu) {
		            helpMenu = new JMenu(helpLabel);
		            menubar.add(helpMenu);
		        } else {
		        	helpMenu.addSeparator();
		        }
		        helpMenu.add(aboutMI = new JMenuItem(aboutAction));
		        if (!(aboutAction instanceof platformAction))
					aboutMI.addActionListener(this);
	        }
		}
		
		// On macOS any registration failure is only logged. Because no menu items were built
		// above, Quit and About then have no menu entry.
		switch(PlatformAdapted) {
    	case PlatformMacOSX:
	    	try {
	    		OSXPlatformAdapter.registerOSXPlatformApplication(this);
		   	} catch(NoClassDefFoundError ex) {
		   		System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled (" + ex + ")");
		   	} catch(ClassNotFoundException ex) {
		   		System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled (" + ex + ")");
		   	} catch(Exception ex) {
		   		System.err.println("Exception while registering OSXPlatformAdapter:\n " + ex.getMessage());
		   		ex.printStackTrace();
		   	}
		   	break;
		   	
    	case PlatformWindows:
	   		// On Windows, closing this frame ends the process.
	   		this.addWindowListener(new java.awt.event.WindowAdapter() {
	   			public void windowClosing(java.awt.event.WindowEvent e) {
	   				System.exit(0);
	   			}
	   		});
	   		break;
	   		
    	default:
    	}
	}

	/**
	 * This sets EXIT_ON_CLOSE as well, so handleClose gets its chance during windowClosing, before
	 * the default close operation ends the process.
	 */
	public void registerCloseListener() {
		// Make sure a close request of this window reaches handleClose()
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			// Something is requesting that this window close
			public void windowClosing(WindowEvent evt) {
				// Pass this on to our subclasses
				handleClose();
			}
		});
	}
	
	/**
	 * The index is chosen by platform: 0 for other, 1 for macOS, 2 for Windows. The result is null
	 * when the array is too short; for example, {"Ctrl", "Cmd"} gives null on Windows.
	 */
	public String selectPlatformString(String[] strings) {
		String select = null;
		
		switch(PlatformAdapted) {
    	case PlatformOther:
    		if (strings.length > 0) {
    			select = strings[0];
    		}
    		break;
    	case PlatformMacOSX:
    		if (strings.length > 1) {
    			select = strings[1];
    		}
    		break;
    	case PlatformWindows:
    		if (strings.length > 2) {
    			select = strings[2];
    		}
    		break;
    	default:
    		break;
		}
		return select;
	}
	
	public JMenuItem getAboutMenuItem() {
		return aboutMI;
	}
	
	public JMenuItem getPreferencesMenuItem() {
		return preferencesMI;
	}
	
	public JMenuItem getQuitMenuItem() {
		return quitMI;
	}

	public boolean hasPreferences() {
		return (null != preferencesAction);
	}
	
	/**
	 * Dispatch compares the event source with the stored items; events from any other source
	 * return false.
	 */
	public boolean platformActionPerformed(ActionEvent e) {
	    if (e.getSource() == quitMI) {
	    	doQuit(e);
        	return true;
	    }
	    if (e.getSource() == preferencesMI) {
	    	doPreferences(e);
        	return true;
	    }
	    if (e.getSource() == aboutMI) {
	    	doAbout(e);
        	return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Routes the action back through the frame's actionPerformed, which picks the handler by event
	 * source.
	 */
	public class platformAction extends AbstractAction {
		PlatformAdapterFrame platform;
		private static final long serialVersionUID = 1286511258001L;
		
		public platformAction(PlatformAdapterFrame app, String name) {
			super(name);
			platform = app;
		}
		
		public platformAction(PlatformAdapterFrame app, String name, KeyStroke accelerator) {
			super(name);
			platform = app;
			
			putValue(AbstractAction.ACCELERATOR_KEY, accelerator);
		}

		public void actionPerformed(ActionEvent e) {
			platform.actionPerformed(e);
			
		}
	}
	
	/**
	 * This is here to provide a uniform way for all subclasses to turn a Swing
	 * Action into a platformAction.
	 * 
	 * @param name
	 *            the name of the action
	 * @return the new Action
	 */
	public Action makeAction(String name) {
		return new platformAction(this, name);
	}
	public Action makeAction(String name, KeyStroke accelerator) {
		return new platformAction(this, name, accelerator);
	}
	
    /**
     * Each route's exceptions are swallowed or printed, so callers only see the boolean.
     */
    public boolean showDocument(URL docURL) {
       	/* Use Java Web Start if available */
       	try {
       		Class<?> bsClass = Class.forName("javax.jnlp.BasicService");
       		if (null != bsClass) {
       			Method bsShowMethod = bsClass.getMethod("showDocument", java.net.URL.class);
       			if (null != bsShowMethod) {
       				// showDocument is an instance method: the service comes from ServiceManager.lookup
       				Object bs = Class.forName("javax.jnlp.ServiceManager").getMethod("lookup", String.class).invoke(null, bsClass.getName());
       				bsShowMethod.invoke(bs, docURL);
       				return true;
       			}
       		}
       	} catch (Exception ex) {
       		// eat this exception and silently move on to plan B
       	}
       	
       	/* If that failed, try to use MRJFileUtils.openURL */
       	try {
       		if (PlatformMacOSX == PlatformAdapted) {
	       		Class<?> futClass = Class.forName("com.apple.mrj.MRJFileUtils");
	       		if (null != futClass) {
	       			Method openMethod = futClass.getDeclaredMethod("openURL", String.class);
	       			if (null != openMethod) {
	       				openMethod.invoke(null, docURL.toString());
	       				return true;
	       			}
	       		}
       		}

       		if (PlatformWindows == PlatformAdapted) {
       			// The empty quoted argument fills start's window-title slot, so the quoted URL is
       			// not taken as the title.
       			String cmd[] = { "cmd.exe", "/c", "start", "\"\"", '"'+docURL.toString()+'"' };
       			/* Start Windows command (cmd.exe) with parameters as above */
       			Process pr = Runtime.getRuntime().exec(cmd);
       			/* Wait for it to finish */
       			pr.waitFor();
		        /* Check termination code */
		        return 0 == pr.exitValue();
       		}
       	} catch (Exception ex) {
       		ex.printStackTrace();
       	}

       	return false;
    }

    /**
     * These defaults return false, which callTarget passes to setHandled as not handled.
     */
    public boolean doAbout(Object e) {
		return false;
	}
    
    public boolean doPreferences(Object e) {
		return false;
	}
    
    public boolean doOpenApplication(Object e) {
		return false;
	}
    
    public boolean doOpenFile(Object e) {
		return false;
	}
    
    public boolean doPrintFile(Object e) {
		return false;
	}
    
    /**
     * The frame is brought to the front so the dialog appears over it. handleClose runs only on
     * Yes; this method itself never exits.
     */
    public boolean doQuit(Object e) {
    	boolean exit = false;
    	
    	this.toFront();

    	if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
    			quitPrompt,
    			quitTitle,
    			JOptionPane.YES_NO_OPTION	)) {
    		exit = true;
    		handleClose();
    	}
        
        return exit;
	}
    
    /**
     * Called when the window is closing or a quit has been confirmed.
     * Subclasses override this to clean up; the default does nothing.
     */
    public void handleClose() {
    }

	/**
	 * Dispatches the menu actions registered with this frame to the
	 * matching platform handlers.
	 * 
	 * @param evt
	 *            the Event we are being notified about
	 */
	public void actionPerformed(ActionEvent evt) {
		platformActionPerformed(evt);
	}
}
