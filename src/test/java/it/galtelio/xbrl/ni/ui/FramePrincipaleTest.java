/*
 * Drives the Swing main window through its launcher and through direct construction, and checks
 * the title that each taxonomy date selects and which buttons start enabled. The first test points
 * user.home at a temporary folder before calling UIlauncher.main, polls until the frame shows,
 * then checks that the launcher's lock file is still held. The second test clicks the abbreviated
 * new-balance button on the event thread, compares the copied workbook with its template byte for
 * byte, then uses XBRLGenerator to check that a later ordinary start overwrites that copy. Both
 * tests share the frame field, which the event-thread lambdas assign.
 */
package it.galtelio.xbrl.ni.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.swing.SwingUtilities;

import org.junit.Test;

import it.unitn.xbrl.XBRLGenerator;

public class FramePrincipaleTest {
	/**
	 * Assigned inside invokeAndWait lambdas so that each window is built on the event thread; it
	 * is a field because a lambda cannot assign a local variable.
	 */
	private FramePrincipale frame;

	/**
	 * Polls every open Frame up to 100 times, 100 ms apart, which gives the launcher about ten
	 * seconds to show its window. Matching the title as well as the type keeps a window of another
	 * taxonomy date from being taken.
	 */
	private FramePrincipale waitForFrame(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof FramePrincipale && f.isShowing() && f.getTitle().equals(title)) {
					return (FramePrincipale) f;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no main window titled " + title);
	}

	/**
	 * The state of a window with no workbook loaded: only new balance is enabled, while generate,
	 * view XBRL and view PDF are off.
	 */
	private void assertOutputButtonsDisabled(FramePrincipale frame) {
		assertFalse(frame.bottone___genera_xbrl.isEnabled());
		assertFalse(frame.bottone___visualizza_xbrl.isEnabled());
		assertFalse(frame.bottone___visualizza_pdf.isEnabled());
		assertTrue(frame.bottone___nuovo_bilancio.isEnabled());
	}

	@Test
	public void startOpensTheMainWindowForEachTaxonomyDate() throws Exception {
		// the launcher keeps its lock file under the user's home: a folder of the test's own
		Path home = Files.createTempDirectory("home");
		System.setProperty("user.home", home.toString());
		// The arguments are the log4j configuration file and the taxonomy date; the expected title
		// shows that date with its dashes removed.
		UIlauncher.main(new String[] { "log4j.properties", "2016-11-14" });
		FramePrincipale started = waitForFrame("XBRL_NI_GENERATOR ver. TAX 20161114 - release 20-01-2017");
		assertOutputButtonsDisabled(started);
		started.dispose();
		// the lock, which keeps a second start out, outlives a garbage collection
		System.gc();
		Thread.sleep(1000);
		// tryLock returns null when another process holds the file, and throws
		// OverlappingFileLockException when this same JVM holds it. Either outcome shows the lock
		// is still held, so the exception is swallowed.
		try (FileChannel lock = FileChannel.open(home.resolve("XBRL_tool_NI/lock"), StandardOpenOption.WRITE)) {
			assertNull(lock.tryLock());
		} catch (OverlappingFileLockException held) {
		}

		// Built directly, without the launcher, so no lock is taken; each taxonomy date carries
		// its own release label in the title.
		SwingUtilities.invokeAndWait(() -> frame = new FramePrincipale("2014-11-17"));
		assertEquals("XBRL_NI_GENERATOR ver. TAX 20141117 - release 10-12-2015", frame.getTitle());
		assertOutputButtonsDisabled(frame);
		frame.dispose();
		SwingUtilities.invokeAndWait(() -> frame = new FramePrincipale("2015-12-14"));
		assertEquals("XBRL_NI_GENERATOR ver. TAX 20151214 - release 16-12-2015", frame.getTitle());
		assertOutputButtonsDisabled(frame);
		frame.dispose();
	}

	@Test
	public void nuovoBilancioCopiesItsTemplateAndSwitchesToTheOutputButtons() throws Exception {
		// Deleting the earlier copy first means the byte comparison below cannot pass on a file
		// left by a previous run.
		Files.deleteIfExists(Paths.get("XBRL_NI_GENERATOR/2015-12-14/tmp/excel/istanza.xls"));
		SwingUtilities.invokeAndWait(() -> {
			frame = new FramePrincipale("2015-12-14");
			// doClick runs the listener synchronously on the event thread, so the copy is finished
			// when invokeAndWait returns.
			frame.bottone___nuovo_bilancio_abb.doClick();
		});
		assertArrayEquals(Files.readAllBytes(Paths.get("XBRL_NI_GENERATOR/2015-12-14/template/workbookabb.xls")),
				Files.readAllBytes(Paths.get("XBRL_NI_GENERATOR/2015-12-14/tmp/excel/istanza.xls")));
		// Once a workbook exists, generate and PDF are enabled, while new balance and import are
		// turned off.
		assertTrue(frame.bottone___genera_xbrl.isEnabled());
		assertTrue(frame.bottone___visualizza_pdf.isEnabled());
		assertFalse(frame.bottone___nuovo_bilancio.isEnabled());
		assertFalse(frame.bottone___import_xbrl.isEnabled());
		frame.dispose();

		// an ordinary balance sheet started after another kind copies its own template
		XBRLGenerator generator = new XBRLGenerator("2015-12-14");
		// Starting micr first leaves its template in istanza.xls, so the comparison with the ese
		// template shows that the second call replaces the earlier copy.
		assertTrue(generator.getNewXBRLInstance("micr"));
		assertTrue(generator.getNewXBRLInstance("ese"));
		assertArrayEquals(Files.readAllBytes(Paths.get("XBRL_NI_GENERATOR/2015-12-14/template/workbookese.xls")),
				Files.readAllBytes(Paths.get("XBRL_NI_GENERATOR/2015-12-14/tmp/excel/istanza.xls")));
	}
}
