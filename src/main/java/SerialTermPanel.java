/*
 * Provides a Swing serial terminal that can drive two ports, A and B, through jssc. Typed lines go
 * to port A as ASCII with a chosen end-of-line suffix, or as hex digits packed into bytes. In
 * Terminal mode each key is sent as it is typed. Received bytes arrive in serialEvent on the
 * port's thread and are queued to the Swing thread. There, showInfo renders them as ASCII, as hex,
 * with backspace handling, or as a Forward-mode dump, with an optional time stamp. Every combo box
 * change goes through actionPerformed to initializeInterface, which closes and reopens the slot's
 * port; in Forward mode, bytes from each port are also written to the other.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class SerialTermPanel extends JPanel implements KeyListener
													, ActionListener
													, SerialPortEventListener
{
	static final String   newline    = "\n";
	/**
	 * Uppercase hex digit table, indexed by a nibble value from 0 to 15; showInfo uses it to turn
	 * each received byte into two chars when hex input is on.
	 */
	final static byte[] hexChars    = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
	
	// Regex for getPortNames: (COM|tty\.).*
	static final String portNamePattern = "(COM|tty\\.).*";

	/**
	 * A combo box of strings, used for every drop-down on the panel; it is built either from a
	 * fixed array or from the port name vector.
	 */
	class StrComboBox extends JComboBox<String>
	{
		public StrComboBox( String[] str )
		{
			super( str );
		}
		
		public StrComboBox( Vector<String> list )
		{
			super( list );
		}
	}

	JFrame       frame     = null;
	/**
	 * Each of these three arrays is indexed by slot: 0 is port A on the top row, and 1 is port B,
	 * whose row is shown only in Forward mode.
	 */
	StrComboBox[] m_ComPort  = null;
	StrComboBox[] m_ComSpeed = null;
	StrComboBox[] m_ComConfig= null;
   StrComboBox  m_ComDataMode = null;
	StrComboBox  m_EOLMode   = null;
	JCheckBox    c_PrefixStamp = null;
	JButton      b_clear   = null;
	JLabel       l_status  = null;
	JLabel       l_version = null;
	JTextArea    typingArea;
	JTextPane    displayArea;

	final String[] speedList = { "2400", "4800", "9600", "19200", "38400", "57600", "115200" };
	final String[] configList = { "8N1", "8N2", "8O1", "8O2", "8E1", "8E2" };
	/**
	 * The order matters. actionPerformed treats the last entry as Forward and the one before it as
	 * Terminal. For the first four entries, an odd index means hex output and an index above 1
	 * means hex input.
	 */
	final String[] modeList = { "ASCII > ASCII", "Hex > ASCII", "ASCII > Hex", "Hex > Hex", "Terminal", "Forward" };
	final String[] eolList = { "CR", "NL", "CR+NL", "NL+CR" };
	/**
	 * Parallel to eolList by index; eolMode picks the bytes appended after each sent line, or sent
	 * for Enter in Terminal mode.
	 */
	final String[] eolData = { "\r", "\n", "\r\n", "\n\r" };

	JPanel      p_Fwd = null; // Show and hide
	boolean     FwdMode = false;
	boolean     TermMode = false;
	boolean     StmpMode = false;
	/**
	 * Indexed by slot, so port A text shows in black and port B text in blue.
	 */
	SimpleAttributeSet [] dataTextAttr = { null, null };
	SimpleAttributeSet    stampTextAttr;
	boolean hexModeOut = false;
	boolean hexModeIn = false;
	/**
	 * True when the last displayed text ended in CR or LF; the next stamp is then written without
	 * first breaking the line.
	 */
	boolean previousNewline = true;
	int       eolMode = 0;
	/**
	 * Per-slot settings, kept so that a change to any one of port, speed or config can reopen the
	 * port with the other two unchanged; config holds an index into configList.
	 */
	int      [] serialPortSpeed = { 0, 0 };
	int      [] serialPortConfig = { 0, 0 };  // indexes into configList the COM config.
	String   [] serialPortName = { null, null };
	SerialPort [] serialPort = { null, null };
	String[] history;
	/**
	 * A value of -1 means the typing area holds a fresh line. Values 0 to MAX_HIST-1 point at the
	 * entry shown, with the newest at 0. MAX_HIST means the user has moved up past the oldest
	 * entry.
	 */
	int historyIndex;
	final int MAX_HIST = 4;

	private static final long serialVersionUID = 1286511258001L;

	public SerialTermPanel( Vector<String> ports )
	{
		super(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();

		history = new String[MAX_HIST];
		for (int i=0; i < MAX_HIST; i++)
			history[i] = "";
		historyIndex = -1;   // Initialize the history mechanism.

      dataTextAttr[0] = new SimpleAttributeSet();
      StyleConstants.setForeground( dataTextAttr[0], Color.black );

      dataTextAttr[1] = new SimpleAttributeSet();
      StyleConstants.setForeground( dataTextAttr[1], Color.blue );

      stampTextAttr = new SimpleAttributeSet();
      StyleConstants.setBold( stampTextAttr, true );
      StyleConstants.setItalic( stampTextAttr, true );
      StyleConstants.setForeground( stampTextAttr, new Color(80,128, 255) );
		

		m_ComPort = new StrComboBox[2];
		m_ComSpeed = new StrComboBox[2];
		m_ComConfig = new StrComboBox[2];

		// Serial Port Combo Box.
		JPanel p_tab0 = new JPanel();
		p_tab0.add( new JLabel("Port A:") );
		// Index 0 of each port list is the "Reset" entry, so real names start at index 1. This
		// call inserts "Reset" into the vector the caller passed in.
		ports.add( 0, "Reset" );
		m_ComPort[0] = new StrComboBox(ports);
		m_ComPort[0].addActionListener( this );
		p_tab0.add(m_ComPort[0]);

		// Speed Combo Box
		m_ComSpeed[0] = new StrComboBox(speedList);
		m_ComSpeed[0].addActionListener(this);
		m_ComSpeed[0].setEditable(true);
		p_tab0.add(m_ComSpeed[0]);
		
		m_ComConfig[0] = new StrComboBox(configList);
		m_ComConfig[0].addActionListener(this);
		p_tab0.add(m_ComConfig[0]);
		
		m_ComDataMode = new StrComboBox( modeList );
		m_ComDataMode.addActionListener(this);
		p_tab0.add(m_ComDataMode);

		p_tab0.add( new JLabel(" EOL:" ) );
		m_EOLMode = new StrComboBox( eolList );
		m_EOLMode.addActionListener(this);
		p_tab0.add(m_EOLMode);
		
		
		p_Fwd = new JPanel();
		JLabel fwd_label = new JLabel("Port B:");
		fwd_label.setForeground( Color.blue );
		p_Fwd.add( fwd_label );
		m_ComPort[1] = new StrComboBox(ports);
		m_ComPort[1].addActionListener( this );
		
		p_Fwd.add(m_ComPort[1]);
		// Port B's controls stay hidden until Forward mode is chosen.
		p_Fwd.setVisible(false);
		m_ComSpeed[1] = new StrComboBox(speedList);
		m_ComSpeed[1].addActionListener(this);
		m_ComSpeed[1].setEditable(true);
		p_Fwd.add(m_ComSpeed[1]);
		m_ComConfig[1] = new StrComboBox(configList);
		m_ComConfig[1].addActionListener(this);
		p_Fwd.add(m_ComConfig[1]);


		
		JPanel  p_bottom = new JPanel();
		l_version = new JLabel("v" + SerialTerm.VERSION);
		p_bottom.add( l_version );
		c_PrefixStamp = new JCheckBox( "Stamp" );
		c_PrefixStamp.addActionListener( this );
		p_bottom.add( c_PrefixStamp );
		b_clear = new JButton("Clear");
		b_clear.addActionListener(this);
		p_bottom.add( b_clear );
		l_status = new JLabel("Starting");
		l_status.setForeground( Color.red );
		p_bottom.add( l_status );
	

		//
		// Create the text panels: a TextArea for typed input and
		//   a TextPane for the display of all traffic.

		typingArea = new JTextArea("",4,60);
		typingArea.addKeyListener(this);
		typingArea.setLineWrap(true);

		displayArea = new JTextPane();
		displayArea.setEditable(false);
		// In Terminal mode keys are read from the read-only display, so its caret is made visible
		// on focus to show where output lands.
		displayArea.addFocusListener(new FocusListener()
			{
				public void focusGained(FocusEvent e) 
				{
					if (TermMode)
					{
						displayArea.getCaret().setVisible(true);
						displayArea.getCaret().setSelectionVisible(true);
					}
				}
				public void focusLost(FocusEvent e) {};
			});
		displayArea.setFont(new Font("Monospaced", Font.PLAIN, 14));
		JScrollPane areaScrollPane = new JScrollPane(displayArea);
		areaScrollPane.setPreferredSize(new Dimension(375, 125));


		int row=0;

		c.gridwidth = GridBagConstraints.REMAINDER; //last
		c.gridx = 0;   c.gridy = row++; c.anchor=GridBagConstraints.LINE_START; add(p_tab0,       c);
		c.gridx = 0;   c.gridy = row++;                                         add(p_Fwd,        c);
		c.anchor = GridBagConstraints.CENTER;
		// The typing area gets a small vertical weight and the display a full one, so extra height
		// goes mostly to the traffic display; the bottom bar keeps its natural size.
		c.gridx = 0;   c.gridy = row++; c.weightx = 1.0; c.weighty = 0.1; c.fill = GridBagConstraints.BOTH; add(typingArea, c);
		c.gridx = 0;   c.gridy = row++; c.weightx = 1.0; c.weighty = 1.0; c.fill = GridBagConstraints.BOTH; add(areaScrollPane,c);
		c.gridx = 0;   c.gridy = row++; c.weightx = 0.0; c.weighty = 0.0; c.fill = GridBagConstraints.NONE; add(p_bottom, c);
	}


	/*
	*
	* Open a serial port and set the baud rate.
	* A null portName reuses the current port and refreshes the port list.
	*
	*/
	public boolean initializeInterface( int port, String portName, int SerBaud, int SerCfg )
	{
		// Any open port in this slot is closed first. A failed open therefore leaves the slot with
		// no port, and the status shows "COM Error".
		closePort( port );
		// A null name comes from the "Reset" entry. The stored name is reused, and the list is
		// rebuilt from a fresh scan with "Reset" back at index 0.
		if (null == portName)
		{
			portName = serialPortName[port];

			m_ComPort[port].removeAllItems();
			String [] ports = SerialTermPanel.getPorts();
			m_ComPort[port].addItem("Reset");
			for (int i=0; i < ports.length; i++)
				m_ComPort[port].addItem( ports[i] );
		}
		serialPortName[port] = null;
		serialPort[port] = null;
		// The name, speed and config are stored before the open is tried. They survive a failure,
		// so a later change of speed or config retries the same port.
		serialPortName[port] = portName;
		serialPortSpeed[port] = SerBaud;
		// The search below starts at index 1 to skip "Reset"; a name not in the list leaves the
		// box's selection as it was.
		serialPortConfig[port] = SerCfg;

		// Find index in comboboxes
		for (int i=1; i < m_ComPort[port].getItemCount(); i++)
			if (m_ComPort[port].getItemAt(i).equals( portName ) )
				{ m_ComPort[port].removeActionListener(this); m_ComPort[port].setSelectedIndex(i);  m_ComPort[port].addActionListener(this); break; }

		String speedStr = ""+SerBaud;
		// Each selection made here is done with this panel's listener removed, because a
		// programmatic change would fire actionPerformed, which calls this method again. The speed
		// box is editable, so a rate not in speedList still shows as given.
		m_ComSpeed[port].removeActionListener(this); m_ComSpeed[port].setSelectedItem( speedStr ); m_ComSpeed[port].addActionListener(this);
		
		m_ComConfig[port].removeActionListener(this); m_ComConfig[port].setSelectedIndex( SerCfg ); m_ComConfig[port].addActionListener(this);

		SerialPort cManager=null;
		try
		{
			try { cManager = new SerialPort(portName); cManager.openPort(); } 
			catch (Exception E) { System.out.println( String.format( "Unable to find/open port: %s [%s]",portName, E.getMessage() ) ); showStatus(false); return false; }

			int nBaudrate = SerBaud;
			int nParity = 0;
			// configList entries come in pairs per parity. The quotient picks none, odd or even
			// parity, and the remainder picks one or two stop bits. For example, 3 ("8O2") gives
			// 3/2 = 1 for odd parity and 3%2 = 1 for two stop bits.
			switch (SerCfg/2)  // Parity
			{
				case 1: nParity = SerialPort.PARITY_ODD;  break;
				case 2: nParity = SerialPort.PARITY_EVEN; break;
				default: nParity = SerialPort.PARITY_NONE;
			}
			int nStopBits = 0;
			switch (SerCfg%2) // Stop Bits
			{
				case 1: nStopBits = SerialPort.STOPBITS_2; break;
				default: 
				case 0: nStopBits = SerialPort.STOPBITS_1; break;
			}
			int nDataBits = 8;
			System.out.println( "Called with: "+portName + ", "+ nBaudrate + ", " + nParity + ", " + nStopBits );

			// Data bits are always 8 here, matching every configList entry. If a setting is
			// rejected, the port opened above is closed before returning false.
			try   { cManager.setParams(nBaudrate, nDataBits, nStopBits, nParity); }
			catch (SerialPortException ex) { System.out.println("Probably an unsupported Speed/Parity/Stop (" + nBaudrate + "/" + nParity + "/" + (nStopBits+1) + ")"); cManager.closePort(); showStatus(false); return false; }

			// From here on, the port's events are delivered to this panel's serialEvent.
			try   { cManager.addEventListener( this ); }
			catch (SerialPortException ex) { System.out.println("couldn't add listener" ); cManager.closePort();  showStatus(false); return false; }
		}
		catch ( Exception e )	{ System.out.println( "Port in Use" ); e.printStackTrace(); showStatus(false); return false; }

		// The slot gets the port only after open, setParams and addEventListener all succeed, so
		// serialEvent and the write paths see null for a failed slot.
		serialPort[port] = cManager;

		System.out.println( "Using port: "+portName );
		System.out.println( "Using baud: "+SerBaud );
		System.out.println( "Using config: "+configList[SerCfg] );
		showStatus(true);
		return true;
	}


	/**
	 * Closes slot 0 or 1, or both for any negative value. The event listener is removed before the
	 * port is closed and the slot is cleared; a SerialPortException is ignored.
	 */
	public void closePort( int port )
	{
		if (port < 0)
			{ closePort(0); closePort(1); }
		else
		{
			if ( serialPort[port] != null )
			try
			{
				serialPort[port].removeEventListener();
				serialPort[port].closePort();
				serialPort[port]=null;
			}
			catch (SerialPortException ex) {}	
		}
	}


	/**
	 * This section manages keyboard / window events
	 */
	public void keyTyped(KeyEvent e)
	{
		if (e.getID() == KeyEvent.KEY_TYPED)
		{
			// In Terminal mode each typed char goes straight to port A. Enter arrives as '\n' and
			// is replaced by the chosen EOL bytes, so "CR+NL" sends "\r\n". A write error only
			// sets the status.
			if (TermMode)
			{
				char[] cs = {e.getKeyChar()};
				byte[] bs = {};
				
				if ( '\n' == cs[0] )
					bs = eolData[eolMode].getBytes();
				else
					bs = new String(cs).getBytes();
					
				if (null != serialPort[0])
				try { serialPort[0].writeBytes(bs); } 
				catch (SerialPortException ex) { showStatus(false); }
			}
			else if ( '\n' == e.getKeyChar() )
			{
				// Outside Terminal mode only Enter acts: the whole typing area goes out through
				// sendInfo, and history browsing restarts at the blank entry.
				sendInfo( typingArea.getText() );
				typingArea.setText("");
				historyIndex = -1;
			}
		}
	}

	public void keyPressed(KeyEvent e)
	{
		if (e.getID() != KeyEvent.KEY_TYPED)
		{
			int code=e.getKeyCode();

			// Arrow keys do nothing in Terminal mode; history applies only to the typing area.
			if (TermMode)
			{
			}
			else if ( KeyEvent.VK_UP == code || KeyEvent.VK_KP_UP == code )
			{
				// Key UP - Previous history
				historyIndex++;
				// Up moves to an older entry. Past the oldest, the index stops at MAX_HIST and the
				// text stays on history[MAX_HIST-1].
				if (historyIndex < MAX_HIST)
					typingArea.setText( history[ historyIndex ] );
				else
					historyIndex = MAX_HIST;
			}
			else if ( KeyEvent.VK_DOWN == code || KeyEvent.VK_KP_DOWN == code )
			{
				// Key DOWN - Next entry (maybe blank)
				historyIndex -= (MAX_HIST == historyIndex)?2:1;
				// Down steps back by 2 from MAX_HIST, because the entry shown there is MAX_HIST-1;
				// with MAX_HIST 4, index 4 goes to 2. From 0 it reaches -1 and clears the text.
				// From -1 it reaches -2 and is reset to -1 without touching the text.
				if (historyIndex >= 0)
					typingArea.setText( history[ historyIndex ] );
				else
				{
					if ( -1 == historyIndex ) // blank entry.
						typingArea.setText("");
					historyIndex = -1;
				}

			}
		}
	}

	public void keyReleased(KeyEvent e) { }	

	public void actionPerformed(ActionEvent e) 
	{
		
		// Clear empties both the display and the typing area, then returns focus to typing.
		if (e.getSource() == b_clear ) 	{ clearInfo(); typingArea.setText(""); typingArea.requestFocusInWindow(); }
		else if (e.getSource() == m_ComPort[0] || e.getSource() == m_ComPort[1] )
		{
			int port = (e.getSource() == m_ComPort[0])?0:1;
			String newPort = null;
			// Index 0 is "Reset", which passes a null name so initializeInterface reopens the
			// current port and rescans the list.
			if (m_ComPort[port].getSelectedIndex()!=0)
				newPort = m_ComPort[port].getSelectedItem().toString();
			initializeInterface( port, newPort, serialPortSpeed[port], serialPortConfig[port] );
		}
		else if (e.getSource() == m_ComSpeed[0] || e.getSource() == m_ComSpeed[1])
		{
			int port = (e.getSource() == m_ComSpeed[0])?0:1;
			// The speed box is editable, so the typed text is parsed as a decimal baud rate; text
			// that is no number keeps the current speed.
			int nSpeed = serialPortSpeed[port];
			try { nSpeed = Integer.parseInt( m_ComSpeed[port].getSelectedItem().toString(), 10 ); }
			catch (NumberFormatException ex) { }
			initializeInterface( port, serialPortName[port], nSpeed, serialPortConfig[port] );
		}
		else if (e.getSource() == m_ComConfig[0] || e.getSource() == m_ComConfig[1])
		{
			int port = (e.getSource() == m_ComConfig[0])?0:1;
			int cfg  = m_ComConfig[port].getSelectedIndex();
			initializeInterface( port, serialPortName[port], serialPortSpeed[port], cfg );
		}
		else if (e.getSource() == m_ComDataMode)
		{
			int mode = m_ComDataMode.getSelectedIndex();
			// Leaving Terminal mode moves the key listener back to the typing area and restores
			// the stamp setting from its check box.
			if (mode == modeList.length-1)  // "Forward"
			{
				if (TermMode)
				{
					displayArea.removeKeyListener( this );
					typingArea.addKeyListener( this );
					c_PrefixStamp.setEnabled( true );
					StmpMode = c_PrefixStamp.isSelected();
				}
				TermMode=false;

				// Forward mode takes no typed input and sends no EOL; serialEvent echoes each
				// port's bytes to the other.
				typingArea.setVisible( false );
				// If port B has no name, each listed port from index 1 is tried with port A's
				// speed and config until one opens. getItemAt returns null past the end, which
				// stops the loop. Otherwise the port B that other modes closed is reopened.
				if (null == serialPortName[1])
				{
					int i=1;
					String port = null;
					int spd = serialPortSpeed[0];
					int cfg = serialPortConfig[0];
					while (null != (port=m_ComPort[1].getItemAt(i++)) )
						if (initializeInterface( 1, port, spd, cfg ))
							break;
				}
				else
					initializeInterface( 1, serialPortName[1], serialPortSpeed[1], serialPortConfig[1] );
				m_EOLMode.setEnabled(false);
				p_Fwd.setVisible(true);
				FwdMode=true;
			}
			else if (mode == modeList.length-2)  // "Terminal"
			{
				// Terminal mode closes port B and turns off stamps and hex. The leading newline
				// starts the session on a fresh line, and keys are then read from the display
				// instead of the typing area.
				FwdMode=false; closePort( 1 ); p_Fwd.setVisible( false );
				typingArea.setVisible( false );
				hexModeOut=false; hexModeIn=false; 
				c_PrefixStamp.setEnabled( false );
				m_EOLMode.setEnabled(true);
				StmpMode=false;

				showInfo( 0, "\n" );
				typingArea.removeKeyListener( this );
				TermMode=true;
				displayArea.addKeyListener( this );
			}
			else
			{
				FwdMode=false; 
				if (TermMode)
				{
					displayArea.removeKeyListener( this );
					typingArea.addKeyListener( this );
					c_PrefixStamp.setEnabled( true );
					StmpMode = c_PrefixStamp.isSelected();
				}
				TermMode=false; closePort( 1 ); p_Fwd.setVisible( false );
				typingArea.setVisible( true );
				// For modes 0 to 3, mode 2 ("ASCII > Hex") gives hexModeOut false and hexModeIn
				// true. EOL is disabled with hex output because sendInfo adds no EOL in that case.
				hexModeOut = (1==mode%2);
				hexModeIn = (1<mode);
				m_EOLMode.setEnabled( !hexModeOut );

				showInfo( 0, "\n" );
			}
		}
		else if (e.getSource() == m_EOLMode)
			eolMode = m_EOLMode.getSelectedIndex();
		else if (e.getSource() == c_PrefixStamp)
			StmpMode = c_PrefixStamp.isSelected();
	}

	
	///  Detected serial event
	public void serialEvent(SerialPortEvent e) 
	{
		// Only receive events are handled. The event's port name is matched to a slot, and events
		// for any other name are dropped.
		if (e.isRXCHAR())
		{
			int port_index = -1;
			String portName = e.getPortName();
			if (portName.equals( serialPortName[0] ))
				port_index = 0;
			else if (portName.equals( serialPortName[1] ))
				port_index = 1;
			if (port_index >= 0)
			{
				try
				{
					int BytesReady = e.getEventValue();
					if (BytesReady > 0)
					{
						// The bytes are read on the jssc event thread, and the display update is
						// queued for Swing with the buffer captured. In Forward mode the same
						// bytes are written at once to the other slot, if it is open. Read and
						// write errors are ignored.
						final byte[] buffer = serialPort[port_index].readBytes(BytesReady);
						final int slot = port_index;
						// The display is updated on the event thread, like all other Swing changes.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() { showInfo( slot, buffer, BytesReady ); }
						});
						if (FwdMode)
						{
							int port2 = (0==port_index)?1:0;
							if (null != serialPort[port2])
								serialPort[port2].writeBytes(buffer);
						}
					}
				} catch (SerialPortException ex) { }
			}
		}
	}


	/**
	 * Removes the last display char for a received backspace, but never a newline, so a backspace
	 * cannot join two lines; an empty display is left alone.
	 */
	protected void deleteLastDisplayChar()
	{
		Document doc = displayArea.getDocument();
		int len = doc.getLength()-1;
		if (len >= 0)
		{
			try 
			{ 
				String last_ch = doc.getText( len,1 );
				if (!last_ch.equals("\n"))
					doc.remove(len,1);
			} 
			catch (BadLocationException e) {}
		}
	}
	
	protected void sendInfo(String what)
	{
		byte[] dataBytes = what.getBytes();

		int start = 0;
		int len = dataBytes.length - 1;  // the last byte is the newline of the Enter key
		byte[] sendBytes = dataBytes;
		int sendLen = len;
		// In hex mode, hex digits are paired into bytes and every other char is skipped. For
		// example, "1a f" plus newline gives len 4: '1' and 'a' make 0x1A, the space is skipped,
		// and the lone 'f' becomes "0F". The bytes 0x1A 0x0F are sent and "1A0F" is echoed.
		if (hexModeOut)
		{
			// Scan the input, discarding non-Hex, putting in Caps.
			byte[] hexText = new byte[ len + (len%2) ];
			// hexText holds len rounded up to an even count, and hexBytes holds half of that, the
			// most pairs the input can make.
			byte[] hexBytes = new byte[ hexText.length/2 ];
			byte hex=0;  // Value of the first Hex char
			byte hex_ch=0;  // The first Hex char
			int hexTextLen=0;
			int hexBytesLen=0;
			int Hexs=0;   // Number of Hex chars
			int idx;
			byte ch;
			byte h;
			
			for (int i=0; i < hexText.length; i++)
			{
				idx = i+start;
				// Clearing bit 0x20 turns 'a'..'f' into 'A'..'F'. Digits are taken from the
				// original byte because clearing that bit would change them.
				ch = (byte)(dataBytes[idx] & ~0x20); // Capitalize the char
				if (( '0' <= dataBytes[idx] ) && ( dataBytes[idx] <= '9' ))
				{
					ch = dataBytes[idx];
					h = (byte)(ch - '0');
				}
				else if (( 'A' <= ch ) && ( ch <= 'F'))
				{
					h = (byte)(ch + 10 - 'A');
				}
				else
					h = (byte)0x63;
				
				// An h of 16 or more marks a char that is not hex; it is dropped without breaking
				// a pending pair.
				if (h < 16)
				{
					if (0 == Hexs)
					{
						hex_ch = ch;
						hex = h;
						Hexs++;
					}
					else
					{
						// The first digit of a pair becomes the high nibble, so '1' then 'A' gives
						// 0x1A.
						h = (byte) ( 0xff & ((hex << 4) | h)  );
						hexText[hexTextLen++] = hex_ch;
						hexText[hexTextLen++] = ch;
						hexBytes[hexBytesLen++] = h;
						Hexs=0;
					}
				}
			}
			// A lone last digit becomes the low nibble of a final byte and is echoed with a
			// leading '0'.
			if (0 != Hexs)
			{
				hexText[ hexTextLen++ ] = '0';
				hexText[ hexTextLen++ ] = hex_ch;
				hexBytes[ hexBytesLen++ ] = hex;
			}
			// Write raw data
			len = hexTextLen;
			dataBytes = hexText;
			sendBytes = hexBytes;
			sendLen = hexBytesLen;
			start = 0;
		}
			
		// Writes go only to port A. Outside hex mode, the text minus its last byte is sent,
		// followed by the EOL bytes; hex mode sends only the parsed bytes. The echo and history
		// are kept even if port A is closed or a write fails.
		if (null != serialPort[0])
		try
		{
			for (int i=0; i < sendLen; i++)
				serialPort[0].writeByte( sendBytes[i + start] );
			
			if (!hexModeOut)
			{
				byte[] eolBytes = eolData[eolMode].getBytes();
				for (int i=0; i < eolBytes.length; i++)
					serialPort[0].writeByte( eolBytes[i] );
			}
		} catch (SerialPortException ex) { showStatus(false); }


		// The echo is saved to history and shown in port A's color with a trailing newline.
		String entry = new String( dataBytes, start, len );
		saveHistory(entry);  // keep the history buffer.

		showInfo(0, entry+"\n");
	}

	/**
	 * Renders received bytes by mode. Forward takes precedence, then Terminal, then hex input,
	 * then plain ASCII, and each path hands its text to the String overload.
	 */
	protected void showInfo( int port, byte[] data, int length )
	{
		String str = null;
		int i;
		String  ascii;
		String  dump = "";
		if (FwdMode)
		{
			// Forward mode shows 16 bytes per row, each as " %02X", followed by four spaces and
			// the bytes as text with '.' for unprintable ones. The 18 spaces indent continuation
			// rows under a stamp, which is 18 chars wide ("YYYY.DDD.HH:MM:SS ").
			String spaces = StmpMode ? "                  " : "";
			dump = "";
			// A length of 0 means the whole array.
			if ( 0 == length )
				length = data.length;
			ascii = "";
			int chBytes = 0;
			int chPos = 0;
			for (i=0; i < length; i++)
			{
				byte ch = data[i];
				if (16 == chPos)
				{
					if (chBytes > 0)
					{
						dump += "    " + ascii;
						ascii = "";
						chBytes = 0;
					}
					dump += "\n" + spaces;
					chPos = 0;
				}
				dump += String.format(" %02X", ch&0xFF); 
				chPos++;
				if (' ' <= ch && ch <= '~')
					ascii += new String( data, i, 1 );
				else
					ascii += ".";
				chBytes++;
			}
			if (chPos > 0)
			{
				if (chBytes > 0)
				{
					// A short last row is padded with three spaces per missing byte so its text
					// column lines up. For example, 20 bytes give one full row and a row of 4
					// bytes padded with 36 spaces.
					for (; chPos < 16; chPos++)
						dump += "   ";
					dump += "    " + ascii;
					ascii = "";
					chBytes = 0;
				}
				dump += "\n";
			}
			str = dump;
		}
		else if (TermMode)
		{
			// Terminal mode splits the data at each backspace (0x08): the text before it is shown,
			// one display char is removed, and the backspace itself is not shown. For example,
			// "ab", 0x08, "c" shows "ab", removes 'b', then shows "c".
			int start = 0;
			for (i=0; i < length; i++)
			{	
				// Detect any BackSpaces.
				if (data[i] == 0x08)
				{
					if (i > start) 
					{
						showInfo(port, new String( data, start, (i-start) ));
					}
					deleteLastDisplayChar();
					// Dont show the backspace char
					start=i+1;
				}
			}
			if (start < length)
			{
				showInfo(port, new String( data, start, (length-start) )  );
			}
			str = null;
		}
		else if (hexModeIn)
		{
			// Each byte becomes two uppercase hex chars, high nibble first, so 0x3A becomes "3A";
			// the block ends with a newline.
			byte[] bytes = new byte[ length * 2 ];
			int plus = 0;
			for (i=0; i < length; i++)
			{
				bytes[ plus++ ] = hexChars[(  data[i] >>> 4   ) & 0x0F];
				bytes[ plus++ ] = hexChars[ data[i] & 0x0F   ];
			}
			str = new String( bytes )+"\n";
		}
		else
		{
			// In plain mode, a block whose last byte is LF or CR gets an extra newline appended.
			str = new String( data );
			if ((10 == data[ length-1 ]) || (13 == data[ length-1 ]))
				str += "\n";
		}
		if (null != str)
			showInfo(port, str);
	}


	/**
	 * Appends text in the slot's color and keeps the view at the end by moving the caret there.
	 * With stamps on, each call is prefixed by "YYYY.DDD.HH:MM:SS " (year, day of year, time),
	 * with a newline first if earlier output did not end a line.
	 */
	protected void showInfo(int port, String str)
	{
		String pre = null;
		if (StmpMode)
		{
			pre = (previousNewline)?"":"\n";
			Calendar now = new GregorianCalendar();
			pre += fixNum( now.get(Calendar.YEAR), 4 );
			pre += "." + fixNum( now.get(Calendar.DAY_OF_YEAR), 3 );
			pre += "." + fixNum( now.get(Calendar.HOUR_OF_DAY), 2 );
			pre += ":" + fixNum( now.get(Calendar.MINUTE), 2 );
			pre += ":" + fixNum( now.get(Calendar.SECOND), 2 );
			pre += " ";
		}

		char lastCh = str.charAt(str.length()-1);
		// The line-end state comes from this text's last char and decides the stamp layout on the
		// next call.
		previousNewline = (lastCh == '\n') || (lastCh == '\r');

		Document doc = displayArea.getDocument();
		if (null != pre)
		{
			try { doc.insertString(doc.getLength(), pre, stampTextAttr); } 
			catch (BadLocationException e) { e.printStackTrace(); }
		}
		try { doc.insertString(doc.getLength(), str, dataTextAttr[port]); } 
		catch (BadLocationException e) { e.printStackTrace(); }
		displayArea.setCaretPosition(doc.getLength());
	}

	protected void clearInfo()
	{
		displayArea.setText("");
		displayArea.setCaretPosition( displayArea.getDocument().getLength() );
	}
	
	// Prepend zeros in front of the string provided.  
	// E.g. fixNum( 2, 3 ) == "002"
	private String fixNum( int value, int digits )
	{
		String str = "" + value;
		// A value already as long as digits, or longer, is returned unchanged.
		while (str.length() < digits)
			str = "0" + str;
		return str;
	}

	protected void showStatus(boolean ok)
	{
		// An empty label clears an earlier "COM Error".
		if (!ok)
			l_status.setText( "COM Error" );
		else
			l_status.setText( "" );
	}


	/**
	 * Shifts every entry one place older and drops the oldest. With MAX_HIST 4, the entries A, B,
	 * C, D become new, A, B, C.
	 */
	protected void saveHistory( String str )
	{
		for (int h = MAX_HIST-1; h > 0; h--)
			history[h] = history[h-1];
		history[0] = str;
	}

	// Close all serial ports
	@Override
	protected void finalize()
	{
		// Closes both port slots.
		closePort( -1 );  
	}

	/**
	 * Closing the window closes both ports the same way.
	 */
	void thisWindowClosing(WindowEvent e) {
		finalize();
	}

	
	public static String[] getPorts()
	{
		// Lists serial port names that match portNamePattern.
		return SerialPortList.getPortNames( Pattern.compile( portNamePattern ) );
	}


	/**
	 * Builds a panel from the port scan and command-line options and opens port A at the given
	 * speed with config 8N1. Returns null when no ports are found.
	 */
	public static SerialTermPanel createNewPanel( String [] args  )
	{
		String port = "COM1";
		int baud = 19200;
		int i = 0;
		int terminalMode=0;
		String[] paramports = getPorts();
		Vector<String> ports = new Vector<String>();
			
		// The default port is the last name found by the scan.
		for (String s : paramports)  { ports.add(s); port=s; }

		while ((args != null) && (i < args.length))
		{
			String arg = args[i];
			// Options are read up to the first argument not starting with '-'. -b and -p take
			// their value either joined or as the next argument, as in "-b9600" or "-b 9600"; -t
			// starts in Terminal mode.
			if (!arg.startsWith("-")) break;
			if (arg.startsWith("-b"))
			{
				if (arg.length() > 2)
					baud = Integer.parseInt(arg.substring(2));
				else
					baud = Integer.parseInt(args[++i]);
			}
			else if (arg.startsWith("-p"))
			{
				if (arg.length() > 2)
					port = arg.substring(2);
				else
					port = args[++i];
			}
			else if (arg.startsWith("-t"))
			{
				terminalMode = 1;
			}
			i++;
		}

		SerialTermPanel panel = null;
		if ( paramports.length > 0 )
		{
			// The panel gets a copy of the list because its constructor inserts "Reset" into the
			// vector it receives; the local list keeps only port names for the retry loop.
			panel = new SerialTermPanel( new Vector<String>(ports) );

			// Get the user-specified port to open
			while (!panel.initializeInterface( 0, port, baud, 0 ) )
			{
				// On each failure the failed name is removed, if listed, and the last remaining
				// name is tried. With ports COM1, COM3 and -pCOM5, COM5 is not listed, so COM3 is
				// tried next, then COM1. The loop stops once the list is empty, leaving the panel
				// with no open port.
				for (i=0; i < ports.size(); i++)
					if (ports.elementAt(i).equals(port))
					{
						ports.remove( i );
						break;
					} 
				if (ports.size() < 1)
					break;
				port = ports.elementAt(ports.size()-1);	
			}	
				
			// selectTermMode changes the mode box, and the resulting action event makes the switch
			// in actionPerformed.
			if (terminalMode != 0)  // Start in terminal mode
				panel.selectTermMode();
		}

		return panel;
	}

	public void selectTermMode()
	{
		// Selecting the index fires the mode box's action event, and actionPerformed does the
		// actual switch to Terminal mode.
		m_ComDataMode.setSelectedIndex(modeList.length-2);
	}


}
