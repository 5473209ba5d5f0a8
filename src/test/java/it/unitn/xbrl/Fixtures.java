/*
 * Shared helpers for the xbrl tests: a filled copy of a balance template, saving it to a temporary
 * file, driving load and export, XPath with the root's prefixes, and a timer that answers the
 * program's modal dialogs. startServices runs the local validate and transform service once per
 * JVM and points the generator at it through system properties. A Dialogs object must exist before
 * any call that opens a dialog, because it answers from a Swing timer while the test thread is
 * blocked; choose sets the file that the next file chooser takes.
 */
package it.unitn.xbrl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.dom4j.Document;
import org.dom4j.Namespace;
import org.dom4j.XPath;

import standin.ServicesStandIn;

/** Filled workbooks, the services' stand-in and an answerer for the program's modal dialogs. */
public class Fixtures {
	/**
	 * Read and set only inside the synchronized startServices, so the server starts once per JVM
	 * however many test classes call it.
	 */
	private static boolean servicesStarted;

	/** Starts the stand-in once on a free port and points the program at it. */
	public static synchronized void startServices() throws IOException {
		if (!servicesStarted) {
			// Binding port 0 lets the system pick a free port; the socket is closed so that the
			// server can bind that port.
			ServerSocket socket = new ServerSocket(0);
			int port = socket.getLocalPort();
			socket.close();
			ServicesStandIn.start(port);
			System.setProperty("xbrl.validate.url", "http://localhost:" + port + "/teniWeb/TebeServiceValidateRequest");
			System.setProperty("xbrl.transform.url", "http://localhost:" + port + "/teniWeb/TebeServiceTransformRequest");
			servicesStarted = true;
		}
	}

	public static Cell cell(Workbook wb, String sheet, int row, int col) {
		return wb.getSheet(sheet).getRow(row).getCell(col);
	}

	/**
	 * Calendar months are zero-based, hence month - 1. clear() zeroes the time fields, so the Date
	 * is midnight and equals a date cell read back.
	 */
	public static java.util.Date date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return c.getTime();
	}

	/** The template of the balance type, filled in every kind of cell, both periods and two tuples of three. */
	public static HSSFWorkbook filled(String taxDate, String type) throws IOException {
		// Cells are addressed by zero-based row and column and must already exist in the template,
		// because cell() does not create rows or cells.
		FileInputStream in = new FileInputStream("XBRL_NI_GENERATOR/" + taxDate + "/template/workbook" + type + ".xls");
		HSSFWorkbook wb = new HSSFWorkbook(in);
		in.close();
		// The end of the current period; the exported contexts take their dates from it.
		cell(wb, "Istanza", 0, 1).setCellValue(date(2016, 12, 31));
		cell(wb, "T0000", 4, 2).setCellValue("ACME S.p.A.");
		cell(wb, "T0000", 5, 2).setCellValue("01234567890");
		cell(wb, "T0000", 6, 2).setCellValue(date(2017, 4, 28));
		cell(wb, "T0000", 7, 2).setCellValue("si");
		cell(wb, "T0001", 4, 2).setCellValue(1000);
		cell(wb, "T0001", 4, 3).setCellValue(800);
		cell(wb, "T0001", 4, 5).setCellValue("Nota sulle immobilizzazioni");
		cell(wb, "T0001", 5, 2).setCellValue(5000);
		cell(wb, "T0001", 5, 3).setCellValue(4000);
		cell(wb, "T0001", 6, 2).setCellValue(100000);
		cell(wb, "T0001", 7, 2).setCellValue(12);
		cell(wb, "T0001", 8, 2).setCellValue(0.25);
		cell(wb, "T0001", 9, 2).setCellValue("Criteri\nseconda riga");
		cell(wb, "T0002", 4, 2).setCellValue(300);
		cell(wb, "T0002", 4, 3).setCellValue(200);
		cell(wb, "T0002", 5, 3).setCellValue(1000);
		cell(wb, "T0010", 5, 2).setCellValue("Alfa S.r.l.");
		cell(wb, "T0010", 6, 2).setCellValue(50000);
		// Columns 2 and 4 of T0010 are filled and column 3 is left empty, which gives the gap the
		// tuple-numbering checks rely on.
		cell(wb, "T0010", 5, 4).setCellValue("Gamma S.p.A.");
		cell(wb, "T0010", 6, 4).setCellValue(7000);
		return wb;
	}

	public static File save(Workbook wb) throws IOException {
		File file = File.createTempFile("bilancio", ".xls");
		// The file is removed when the JVM exits.
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
		return file;
	}

	/** "Carica excel" on the workbook, then "Genera xbrl" to out. */
	public static void export(XBRLGenerator generator, Dialogs dialogs, File workbook, File out) {
		// The choice is set before each call, so the timer hands that file to the chooser the call
		// opens.
		dialogs.choose(workbook);
		generator.getPreCompXBRLInstance();
		dialogs.choose(out);
		generator.exportXBRLInstance();
	}

	/** The string value of expr, with the prefixes that the root element declares. */
	public static String xpath(Document doc, String expr) {
		// Only namespaces declared on the root element are mapped, so a prefix declared further
		// down does not resolve.
		Map<String, String> uris = new HashMap<String, String>();
		for (Namespace ns : doc.getRootElement().declaredNamespaces()) {
			uris.put(ns.getPrefix(), ns.getURI());
		}
		XPath xpath = doc.createXPath(expr);
		xpath.setNamespaceURIs(uris);
		// valueOf returns the XPath string value, so a count() comes back as text such as 4.
		return xpath.valueOf(doc);
	}

	/** Answers modal dialogs: a file chooser takes the chosen file (or is cancelled), a message is kept and closed. */
	public static class Dialogs implements AutoCloseable {
		/**
		 * A copy-on-write list, because the timer adds on the event thread while the test thread
		 * reads.
		 */
		public final List<String> messages = new CopyOnWriteArrayList<String>();
		/**
		 * Volatile because it is written by the test thread and read on the event thread; null
		 * makes the chooser cancel.
		 */
		private volatile File choice;
		/**
		 * A Swing Timer fires on the event thread, which keeps dispatching while a modal dialog
		 * blocks the test's call.
		 */
		private final Timer timer = new Timer(100, e -> answer());

		public Dialogs() {
			timer.start();
		}

		public void choose(File file) {
			choice = file;
		}

		public String all() {
			return String.join("\n", messages);
		}

		private void answer() {
			for (Window window : Window.getWindows()) {
				if (!(window instanceof JDialog) || !window.isShowing()) {
					continue;
				}
				JFileChooser chooser = find((JDialog) window, JFileChooser.class);
				if (chooser != null) {
					if (choice == null) {
						chooser.cancelSelection();
					} else {
						chooser.setSelectedFile(choice);
						chooser.approveSelection();
					}
				} else {
					// A dialog without a chooser is taken to hold a JOptionPane; when its message
					// is a component, the text comes from the JTextArea inside it.
					Object message = find((JDialog) window, JOptionPane.class).getMessage();
					messages.add(message instanceof Component ? find((Container) message, JTextArea.class).getText() : String.valueOf(message));
					window.dispose();
				}
			}
		}

		/**
		 * Depth-first search that checks the container itself first and returns null when nothing
		 * matches.
		 */
		private static <T> T find(Container container, Class<T> type) {
			if (type.isInstance(container)) {
				return type.cast(container);
			}
			for (Component child : container.getComponents()) {
				if (child instanceof Container) {
					T found = find((Container) child, type);
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		}

		/**
		 * Once the timer is stopped, later dialogs stay open unanswered.
		 */
		public void close() {
			timer.stop();
		}
	}
}
