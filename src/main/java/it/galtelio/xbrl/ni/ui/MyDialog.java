/*
 * Shows a message in a modal dialog, inside a read-only, word-wrapped text area of 20 rows by 70
 * columns that scrolls only vertically.
 */
package it.galtelio.xbrl.ni.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MyDialog extends JOptionPane {
	private static final long serialVersionUID = 1L;

	public MyDialog(String message, int message_type) {
		 JTextArea areaDiTesto= new JTextArea(message);
		 areaDiTesto.setEditable(false);
		 areaDiTesto.setBackground(new Color(198, 226, 255));
		 areaDiTesto.setFont(new Font("SansSerif", Font.PLAIN, 12));
		 areaDiTesto.setRows(20);
		 areaDiTesto.setColumns(70);
		 areaDiTesto.setWrapStyleWord(true);
		 areaDiTesto.setLineWrap(true);
		 JScrollPane scrollPane = new JScrollPane(areaDiTesto);
		 scrollPane.setHorizontalScrollBarPolicy(
				    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		 // The dialog is displayed during construction with no parent. The constructor returns
		 // only after the user closes it, and the MyDialog object itself is never shown.
		 JOptionPane.showMessageDialog(null, scrollPane,
	    		"XBRL Generator",
	    		message_type);
			   
	 }
}
