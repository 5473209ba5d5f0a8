/*
 * Starts the desktop application: configures log4j from the first argument, keeps the second as
 * the tax date, makes sure the home folder and an empty user config file exist, and applies the
 * system look and feel. Then, on the Swing event thread, it tries to lock a file in the home
 * folder. If another process already holds that lock, it shows a warning and exits; otherwise it
 * opens the main frame with the tax date.
 */
package it.galtelio.xbrl.ni.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class UIlauncher {
	private static Logger log = Logger.getLogger(UIlauncher.class);
	
	private static File homeApplication = new File(System.getProperty("user.home") + System.getProperty("file.separator") +
			"XBRL_tool_NI");
	private static File userConfig = new File(
			homeApplication.getPath() + System.getProperty("file.separator") + "userConfig.properties");
	private static File controlFile = new File(
			homeApplication.getPath() + System.getProperty("file.separator") + "lock");
	private static String taxDate;
	// A static field, so the garbage collector cannot close the file and release the lock.
	private static RandomAccessFile outsideLock;
	
	/**
	 * Creation failures are only logged, so startup continues even when the folder or the config
	 * file could not be made.
	 */
	private static void loadHomeApplication() {
		if (log.isDebugEnabled()) log.debug("homeApplication: "+homeApplication.getAbsolutePath());
		if (!homeApplication.exists()) {
			if (log.isDebugEnabled()) log.debug("homeApplication non esiste, la creo!");
			homeApplication.mkdir();
		}
		
		if (log.isDebugEnabled()) log.debug("userConfig: "+userConfig.getAbsolutePath());
		if (!userConfig.exists()) {
			try {
				if (log.isDebugEnabled()) log.debug("userConfig non esiste, lo creo!");
				userConfig.createNewFile();
			} catch (IOException e) {
				log.error("Impossibile creare il file userConfig.properties!");
			}
		}
		
		if (log.isDebugEnabled()) log.debug("controlFile: "+controlFile.getAbsolutePath());
	}
	
	/**
	 * Returns true only when tryLock gives null, meaning another process holds the lock; an open
	 * or lock error returns false, so the application still starts. A lock that is obtained is
	 * never released here and lasts as long as the process.
	 */
	private static boolean lockControlFile() {
		boolean applicationIsAlreadyRunning = false;
		try {
			if (log.isDebugEnabled()) log.debug("controlFile: "+controlFile.getAbsolutePath());
			outsideLock = new RandomAccessFile(controlFile, "rw");
			FileLock fileLock;
	        try {
	        	if (log.isDebugEnabled()) log.debug("creating fileLock...");
	            // creo il lock sulla risorsa
	            fileLock = outsideLock.getChannel().tryLock();
	            if (fileLock == null) {
	            	if (log.isDebugEnabled()) log.debug("application is still running");
        			applicationIsAlreadyRunning = true;
	            }
	        } catch (IOException e) {
	            log.error(e);
	        }
		} catch (FileNotFoundException e) {
			log.error("Attenzione! Il file di lock non esiste! Impossibile bloccare la risorsa.");
		}
        
        return applicationIsAlreadyRunning;
	}
	
	private static String getTaxDate() {
		return taxDate;
	}

	/**
	 * Expects a log4j properties path and the tax date; with fewer than two arguments the array
	 * access throws before anything else runs.
	 */
	public static void main(String[] args) {
		PropertyConfigurator.configure(args[0]);
		taxDate = args[1];
		loadHomeApplication();
		try {
			// On any failure the error is logged and the default look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			log.error(e);
		} catch (InstantiationException e) {
			log.error(e);
		} catch (IllegalAccessException e) {
			log.error(e);
		} catch (UnsupportedLookAndFeelException e) {
			log.error(e);
		}
		
		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	if (!lockControlFile()) {
            		new FramePrincipale(getTaxDate());
            	}
            	else {
            		JOptionPane.showMessageDialog(
            				new JFrame(), "Esiste gi\u00e0 un'altra istanza dell'applicazione aperta!", "Attenzione", JOptionPane.WARNING_MESSAGE);
            		// Exits with status 0 even though startup was refused.
            		System.exit(0);
            	}
            }
        });
	}

}
