/*
 * Builds the application's fixed-size main window and sends every button click to one
 * XBRLGenerator, created from the tax date passed to the constructor. The same tax date picks the
 * version text shown in the title. Six loading buttons start the work. Once the generator reports
 * success for one of them, those six are disabled and the three output buttons are enabled, so a
 * window handles one load. The three output actions run in SwingWorker threads and share one
 * progress bar, which each background task shows at its start and hides in done().
 */
package it.galtelio.xbrl.ni.ui;

import it.unitn.xbrl.XBRLGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Listens to its own nine buttons; actionPerformed tells them apart by comparing the event source
 * by reference.
 */
public class FramePrincipale extends JFrame implements ActionListener {
	private static Logger log = Logger.getLogger(FramePrincipale.class);
	/**
	 * Assigned only in the constructor and used by every handler, so working with a different tax
	 * date needs a new frame.
	 */
	private XBRLGenerator xbrlGenerator; 
	
	/**
	 * Package-private buttons whose labels match, in order, the menu lines built in the
	 * constructor.
	 */
	JButton bottone___nuovo_bilancio = new JButton("Nuovo Bilancio ordinario");
	JButton bottone___nuovo_bilancio_abb = new JButton("Nuovo Bilancio abbreviato");
	JButton bottone___nuovo_bilancio_micr = new JButton("Nuovo Bilancio micro");
	JButton bottone___nuovo_bilancio_cons = new JButton("Nuovo Bilancio consolidato");
	JButton bottone___import_xbrl = new JButton("Import xbrl");
	JButton bottone___load_excel = new JButton("Carica excel");
	JButton bottone___genera_xbrl = new JButton("Genera xbrl");
	JButton bottone___visualizza_xbrl = new JButton("Visualizza Html");
	JButton bottone___visualizza_pdf=new JButton("Visualizza PDF");
	/**
	 * One bar shared by all three background actions; it stays indeterminate, so it signals
	 * activity, not an amount done.
	 */
	final JProgressBar aJProgressBar = new JProgressBar( JProgressBar.HORIZONTAL );
	
	/**
	 * Accepted tax dates, compared case-insensitively in getVersionByTaxDate; each maps to one
	 * version string in Constants.
	 */
	private static final String TAX_DATE_2014 = "2014-11-17";
	private static final String TAX_DATE_2015 = "2015-12-14";
	private static final String TAX_DATE_2016 = "2016-11-14";
	
	private static final long serialVersionUID = 1L;

	/**
	 * Static because the constructor calls it inside the super(...) argument, before the instance
	 * exists. taxDate must be non-null, since equalsIgnoreCase is called on it. A date matching
	 * none of the three gives an empty string, so the title ends in "ver. ".
	 */
	private static String getVersionByTaxDate (String taxDate) {
		log.debug("taxDate: " + taxDate);
		if (taxDate.equalsIgnoreCase(TAX_DATE_2014)) {
			return Constants.APP_VERSIONE_TAX_2014;
		} else if (taxDate.equalsIgnoreCase(TAX_DATE_2015)) {
			return Constants.APP_VERSIONE_TAX_2015;
		} else if (taxDate.equalsIgnoreCase(TAX_DATE_2016)) {
			return Constants.APP_VERSIONE_TAX_2016;
		}
		return "";
	}
	
	public FramePrincipale(String taxDate) {
		super(Constants.APP_NAME + " ver. " + getVersionByTaxDate(taxDate));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Built from the same taxDate as the title, so the version shown and the generator's
		// settings come from one value.
		xbrlGenerator = new XBRLGenerator(taxDate);

		
		BufferedImage image = null;
		try {
			// The leading "/" makes getResource look up the logo at the classpath root rather than
			// in this class's package. On IOException the error is only logged and image stays
			// null when it is passed to setIconImage.
			image = ImageIO.read(getClass().getResource("/"+Constants.LOGO_IMG_NAME));
		} catch (IOException e) {
			log.error(e);
		}
		setIconImage(image);
		
		//setup main frame size and behavior
		int frame_dimension_width=550; 
		int frame_dimension_heigth=350;
		
		// Equal minimum, preferred and maximum sizes, plus setResizable(false), pin the window at
		// 550 by 350 pixels.
		setBounds(200,  200, frame_dimension_width, frame_dimension_heigth);
		setMinimumSize(new Dimension(frame_dimension_width, frame_dimension_heigth));
		setPreferredSize(new Dimension(frame_dimension_width, frame_dimension_heigth));
		setMaximumSize(new Dimension(frame_dimension_width, frame_dimension_heigth));
		setResizable(false);

		//setup text menu
		 StringBuffer menuStrBuffer = new StringBuffer();
		 // The menu text lists the buttons in the same order as their rows in column 1; keep the
		 // two in step when a button is added or renamed.
		 menuStrBuffer.append("Scegliere tra le seguenti quattro opzioni:");
		 menuStrBuffer.append("\n1) Nuovo Bilancio ordinario");
		 menuStrBuffer.append("\n2) Nuovo Bilancio abbreviato");
		 menuStrBuffer.append("\n3) Nuovo Bilancio micro");
		 menuStrBuffer.append("\n4) Nuovo Bilancio consolidato");
		 menuStrBuffer.append("\n5) Import xbrl");
		 menuStrBuffer.append("\n6) Carica excel");
		 menuStrBuffer.append("\n");
		 menuStrBuffer.append("\nAl termine salvare il file Excel e scegliere tra:");
		 menuStrBuffer.append("\n- \"Genera xbrl\"");
		 menuStrBuffer.append("\n- \"Visualizza Html\"");
		 menuStrBuffer.append("\n- \"Visualizza PDF\"");
		 
		//setup message area
		JTextArea areaDiTesto= new JTextArea(menuStrBuffer.toString());
		areaDiTesto.setEditable(false);
		areaDiTesto.setBackground(new Color(198, 226, 255));
		areaDiTesto.setFont(new Font("SansSerif", Font.PLAIN, 13));
		// A fixed 320 by 300 text area that sits in column 0 beside the button column.
		int menu_size_width=320; 
		int menu_size_heigth=300;
		areaDiTesto.setMinimumSize(new Dimension(menu_size_width, menu_size_heigth));
		areaDiTesto.setPreferredSize(new Dimension(menu_size_width, menu_size_heigth));
		areaDiTesto.setMaximumSize(new Dimension(menu_size_width, menu_size_heigth));

		//setup buttons (width, heigth)
		int button_minimum_size_width=220; 
		// Every one of the nine buttons and the progress bar gets the same 220 by 30 size and a
		// white background.
		int button_minimum_size_heigth=30;
		bottone___nuovo_bilancio.setBackground(new Color(255, 255, 255));
		bottone___nuovo_bilancio.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio_abb.setBackground(new Color(255, 255, 255));
		bottone___nuovo_bilancio_abb.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio_abb.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio_abb.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio_micr.setBackground(new Color(255, 255, 255));
		bottone___nuovo_bilancio_micr.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio_micr.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio_micr.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio_cons.setBackground(new Color(255, 255, 255));
		bottone___nuovo_bilancio_cons.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio_cons.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___nuovo_bilancio_cons.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___import_xbrl.setBackground(new Color(255, 255, 255));
		bottone___import_xbrl.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___import_xbrl.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___import_xbrl.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___load_excel.setBackground(new Color(255, 255, 255));
		bottone___load_excel.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___load_excel.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___load_excel.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___genera_xbrl.setBackground(new Color(255, 255, 255));
		bottone___genera_xbrl.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___genera_xbrl.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___genera_xbrl.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___visualizza_xbrl.setBackground(new Color(255, 255, 255));
		bottone___visualizza_xbrl.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___visualizza_xbrl.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___visualizza_xbrl.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___visualizza_pdf.setBackground(new Color(255, 255, 255));
		bottone___visualizza_pdf.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___visualizza_pdf.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		bottone___visualizza_pdf.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		
		// progress bar
		aJProgressBar.setBackground(new Color(255, 255, 255));
		aJProgressBar.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		aJProgressBar.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		aJProgressBar.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));
		

		//setup manager objects
		GridBagLayout grigliaAvanzata = new GridBagLayout();
		// One GridBagConstraints object is reused for every component.
		// GridBagLayout.setConstraints stores a copy, so changing limite afterwards does not move
		// components already placed.
		GridBagConstraints limite = new GridBagConstraints();

		//setup main panel
		JPanel pannello = new JPanel();
		// The panel becomes the content pane, and grigliaAvanzata does all of its placement.
		pannello.setBackground(new Color(21, 68, 172));
		pannello.setMinimumSize(new Dimension(340, 180));
		pannello.setPreferredSize(new Dimension(340, 180));
		pannello.setMaximumSize(new Dimension(340, 180));
		pannello.setLayout(grigliaAvanzata);
		
		
		//add menu text
		impostaLimite(limite, 0, 0, 1, 10, 0, 0);
		limite.fill = GridBagConstraints.NONE;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(areaDiTesto, limite);
		pannello.add(areaDiTesto);
		
		//add buttons
		impostaLimite(limite, 1, 0, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___nuovo_bilancio, limite);
		pannello.add(bottone___nuovo_bilancio);
		impostaLimite(limite, 1, 1, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___nuovo_bilancio_abb, limite);
		pannello.add(bottone___nuovo_bilancio_abb);
		impostaLimite(limite, 1, 2, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___nuovo_bilancio_micr, limite);
		pannello.add(bottone___nuovo_bilancio_micr);
		impostaLimite(limite, 1, 3, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___nuovo_bilancio_cons, limite);
		pannello.add(bottone___nuovo_bilancio_cons);
		impostaLimite(limite, 1, 4, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___import_xbrl, limite);
		pannello.add(bottone___import_xbrl);
		impostaLimite(limite, 1, 5, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___load_excel, limite);
		pannello.add(bottone___load_excel);
		impostaLimite(limite, 1, 6, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___genera_xbrl, limite);
		// The three output buttons start disabled, and only a successful load in actionPerformed
		// enables them.
		bottone___genera_xbrl.setEnabled(false);
		pannello.add(bottone___genera_xbrl);
		impostaLimite(limite, 1, 7, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___visualizza_xbrl, limite);
		bottone___visualizza_xbrl.setEnabled(false);
		pannello.add(bottone___visualizza_xbrl);
		impostaLimite(limite, 1, 8, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___visualizza_pdf, limite);
		bottone___visualizza_pdf.setEnabled(false);
		pannello.add(bottone___visualizza_pdf);
		
		//register event handler 
		bottone___nuovo_bilancio.addActionListener(this);
		bottone___nuovo_bilancio_abb.addActionListener(this);
		bottone___nuovo_bilancio_micr.addActionListener(this);
		bottone___nuovo_bilancio_cons.addActionListener(this);
		bottone___import_xbrl.addActionListener(this);
		bottone___load_excel.addActionListener(this);
		bottone___genera_xbrl.addActionListener(this);
		bottone___visualizza_xbrl.addActionListener(this);
		bottone___visualizza_pdf.addActionListener(this);
		
		//set main frame layout
		setContentPane(pannello);
		// The frame is shown before the progress bar is added. The bar is added hidden in row 9
		// and appears only while a background task runs.
		setVisible(true);
	
		
		// progress bar
		 aJProgressBar.setIndeterminate( true );
		 impostaLimite(limite, 1, 9, 1, 1, 0, 0);
		 limite.fill = GridBagConstraints.HORIZONTAL;
		 limite.anchor = GridBagConstraints.NORTH;
		 grigliaAvanzata.setConstraints(aJProgressBar, limite);
		 aJProgressBar.setVisible(false);
		 pannello.add(aJProgressBar);
	}

	/**
	 * Copies position, span and weights into gbc and leaves every other field, such as fill,
	 * anchor and insets, as the last caller set it. The int weights are widened to double; every
	 * call here passes 0, so no row or column takes extra space.
	 */
	void impostaLimite(GridBagConstraints gbc, int gx, int gy, int gw, int gh, int wx, int wy) {
		gbc.gridx = gx;
		gbc.gridy = gy;
		gbc.gridwidth = gw;
		gbc.gridheight = gh;
		gbc.weightx = wx;
		gbc.weighty = wy;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Branches compare the source with == against the button fields, so only these nine
		// buttons are handled; any other source falls through and nothing happens.
		Object src = e.getSource();
		
		if (src == bottone___nuovo_bilancio) {
			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: NUOVO BILANCIO");
			}			
			// The six loading branches share one pattern. On true they enable the three output
			// buttons and disable all six loading ones; on false nothing changes, so the user can
			// try again. These calls run directly on the event dispatch thread, so the window does
			// not respond until they return.
			boolean retVal = xbrlGenerator.getNewXBRLInstance("ese");
			if (retVal) {
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___nuovo_bilancio_micr.setEnabled(false);
				bottone___nuovo_bilancio_cons.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		} else if (src == bottone___nuovo_bilancio_abb) {
			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: NUOVO BILANCIO ABB");
			}
			boolean retVal = xbrlGenerator.getNewXBRLInstance("abb");	
			if (retVal) {
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___nuovo_bilancio_micr.setEnabled(false);
				bottone___nuovo_bilancio_cons.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		} else if (src == bottone___nuovo_bilancio_micr) {
			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: NUOVO BILANCIO MICR");
			}
			boolean retVal = xbrlGenerator.getNewXBRLInstance("micr");
			if (retVal) {
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___nuovo_bilancio_micr.setEnabled(false);
				bottone___nuovo_bilancio_cons.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		} else if (src == bottone___nuovo_bilancio_cons) {
			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: NUOVO BILANCIO CONS");
			}
			boolean retVal = xbrlGenerator.getNewXBRLInstance("cons");
			if (retVal) {
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___nuovo_bilancio_micr.setEnabled(false);
				bottone___nuovo_bilancio_cons.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		} else if (src == bottone___import_xbrl) {
			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: IMPORT XBRL");
			}
			// Import and Excel loading call separate generator methods but enable and disable the
			// same buttons as the new-balance branches.
			boolean retVal =  xbrlGenerator.getImportXBRLInstance();
			if (retVal) {
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___nuovo_bilancio_micr.setEnabled(false);
				bottone___nuovo_bilancio_cons.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		} else if (src == bottone___load_excel) {
			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: LOAD EXCEL");
			}
			boolean retVal = xbrlGenerator.getPreCompXBRLInstance();
			if (retVal) {
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___nuovo_bilancio_micr.setEnabled(false);
				bottone___nuovo_bilancio_cons.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		} else if (src == bottone___genera_xbrl) {
			if (log.isDebugEnabled()) {
				log.debug("actionPerformed: GENERA XBRL");
			}	
			// A local class is declared in each branch. Each click builds and executes a fresh
			// worker, and the output buttons stay enabled, so repeated clicks start several tasks
			// that share the one progress bar.
			class MyWorker extends SwingWorker<String, Object> {
				@Override
				protected String doInBackground() {
					// doInBackground runs on a SwingWorker thread, not on the event dispatch
					// thread.
					aJProgressBar.setVisible(true);
				     aJProgressBar.setIndeterminate( true );
				     // The returned file name is used only in the log message.
				     String fileXLS = xbrlGenerator.exportXBRLInstance();
						if (log.isDebugEnabled()) {
							log.info("xbrl generato dal file " + fileXLS);
						}
	                 // "Done." becomes the worker's result, which only get() would return; nothing
	                 // here calls get(). An exception thrown by the generator therefore stays
	                 // inside the worker, and done() still runs to hide the bar.
	                 return "Done.";
	             }
	             @Override
	             protected void done() {
	                 aJProgressBar.setVisible(false);
	             }
			}
	        new MyWorker().execute();
		} else if (src == bottone___visualizza_xbrl) {
			// Same worker shape as the export branch, but it calls viewInstance, and this branch
			// logs its debug message from the worker thread.
			class MyWorker extends SwingWorker<String, Object> {
				@Override
				protected String doInBackground() {
					aJProgressBar.setVisible(true);
				     aJProgressBar.setIndeterminate( true );
					if (log.isDebugEnabled()) {
						log.debug("actionPerformed: VISUALIZZA XBRL");
					}	
					xbrlGenerator.viewInstance();
					 return "Done.";
	             }
	             @Override
	             protected void done() {
	                 aJProgressBar.setVisible(false);
	             }
			}
	        new MyWorker().execute();
		} else if (src == bottone___visualizza_pdf) {
			// Same shape again, but it calls viewPDF; the bar is hidden in done() whether viewPDF
			// returns or throws.
			class MyWorker extends SwingWorker<String, Object> {
				@Override
				protected String doInBackground() {
					aJProgressBar.setVisible(true);
				     aJProgressBar.setIndeterminate( true );
					if (log.isDebugEnabled()) {
						log.debug("actionPerformed: VISUALIZZA PDF");
					}	
					xbrlGenerator.viewPDF();
					 return "Done.";
	             }
	             @Override
	             protected void done() {
	                 aJProgressBar.setVisible(false);
	             }
			}
	        new MyWorker().execute();
		}
	}
}
