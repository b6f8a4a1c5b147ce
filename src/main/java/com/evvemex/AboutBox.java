package com.evvemex;

import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AboutBox extends JFrame implements ActionListener {
    protected JLabel titleLabel;
    protected JLabel aboutLabel[];
    /**
     * Each instance has its own counts; the constructor adds to labelCount[1].
     */
    protected int labelCount[] = { 4, 4 };
    /**
     * These are applied after pack, so the window always gets this fixed position and size.
     */
    protected static int aboutWidth = 280;
    protected static int aboutHeight = 230;
    protected static int aboutTop = 200;
    protected static int aboutLeft = 350;
    protected Font titleFont;
    protected Font bodyFont;
    protected ResourceBundle resbundle;
	private static final long serialVersionUID = 1286511258001L;
    
    public AboutBox(String appName, String appVersion, String appCopyright, String reference) {
        super("");

        setResizable(false);
        addWindowListener(new SymWindow());
        titleFont = new Font("Lucida Grande", Font.BOLD, 14);
        if (titleFont == null) {
            titleFont = new Font("SansSerif", Font.BOLD, 14);
        }
        bodyFont = new Font("Lucida Grande", Font.PLAIN, 10);
        if (bodyFont == null) {
            bodyFont = new Font("SansSerif", Font.PLAIN, 10);
        }
		Container contentPane = this.getContentPane();
        BoxLayout boxlayout = new BoxLayout(contentPane, BoxLayout.PAGE_AXIS);
		contentPane.setLayout(boxlayout);
		
		JScrollPane scrollPane = null;
		// A null reference means no text area, and the two panels sit directly together.
		if(null != reference) {
			JTextArea refs = new JTextArea(5, 20);
			refs.setFont(new Font("Times", Font.PLAIN, 12));
			refs.append(reference);
			scrollPane = new JScrollPane(refs);
		}

		String lines[] = appCopyright.split("\n");
		if (lines.length > 1) {
			labelCount[1] += lines.length-1;
		}
		int lc = labelCount[0] + labelCount[1];
        int x = 0;
        aboutLabel = new JLabel[lc];
        
        aboutLabel[x++] = new JLabel("");

        aboutLabel[x] = new JLabel(appName);
        aboutLabel[x++].setFont(titleFont);

        aboutLabel[x++] = new JLabel(appVersion);
        aboutLabel[x++] = new JLabel("");
        aboutLabel[x++] = new JLabel("");

        aboutLabel[x] = new JLabel("JDK " + System.getProperty("java.version"));
        aboutLabel[x++].setFont(bodyFont);

        for(int i = 0; i < lines.length; i++) {
        	aboutLabel[x] = new JLabel(lines[i]);
        	aboutLabel[x++].setFont(bodyFont);
        }
        aboutLabel[x] = new JLabel("All Rights Reserved.");
        aboutLabel[x++].setFont(bodyFont);

        x = 0;
        Panel panel;
		// x continues across both panels, so the second panel takes the labels right after the
		// first labelCount[0] entries.
		for(int p = 0; p < 2; p++) {
			panel = new Panel(new GridLayout(labelCount[p], 1));
			for(int n = 0; n < labelCount[p]; n++) {
				aboutLabel[x].setHorizontalAlignment(JLabel.CENTER);
				panel.add(aboutLabel[x++]);
			}
	
			contentPane.add(panel);
			// The scroll pane is added only after the first panel, placing it between the two
			// groups.
			if(0 == p && null != scrollPane) {
				contentPane.add(scrollPane);
			}
		}
		pack();
		this.setLocation(aboutLeft, aboutTop);
		this.setSize(aboutWidth, aboutHeight);
    }

    class SymWindow extends java.awt.event.WindowAdapter {
        public void windowClosing(java.awt.event.WindowEvent we) {
            setVisible(false);
        }
    }

    public void actionPerformed(ActionEvent e) {
        setVisible(false);
    }
}
