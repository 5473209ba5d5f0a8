/*
 * These tests drive XBRLGenerator against the validation and transformation services that Fixtures
 * starts once for the whole class. Each test builds a filled workbook through Fixtures, runs an
 * export or a view, and collects every dialog text in a Fixtures.Dialogs. It then checks the exact
 * messages and whether the instance, HTML or PDF file was written. The last test points both
 * service URLs at a dead port and restores them afterwards, so the services stay reachable for
 * other tests.
 */
package it.unitn.xbrl;

import static it.unitn.xbrl.Fixtures.cell;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServicesTest {
	private static final String DATE = "2016-11-14";
	/**
	 * This is a relative path, resolved against the working directory; the view test expects its
	 * HTML and PDF output here.
	 */
	private static final String XML_DIR = "XBRL_NI_GENERATOR/" + DATE + "/tmp/xml/";

	@BeforeClass
	public static void services() throws Exception {
		Fixtures.startServices();
	}

	@Test
	public void textInAnAmountCellShowsTheServiceErrorAndCopiesNothing() throws Exception {
		HSSFWorkbook wb = Fixtures.filled(DATE, "cons");
		cell(wb, "T0001", 5, 2).setCellValue("cinquemila");
		// The file sits in a fresh directory and is never created beforehand, so the exists()
		// check at the end shows the export wrote nothing.
		File out = new File(Files.createTempDirectory("ko").toFile(), "istanza.xbrl");
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			Fixtures.export(new XBRLGenerator(DATE), dialogs, Fixtures.save(wb), out);
			assertTrue(dialogs.all(), dialogs.all().startsWith("Istanza XBRL non valida: 1 errori."));
			assertTrue(dialogs.all().contains("Errore E005: Il fatto itcc-ci:ValoreProduzione ha un valore non numerico: 'cinquemila'."));
			assertTrue(dialogs.all().contains("Suggerimenti:\n- Inserire un valore numerico nella cella corrispondente."));
		}
		assertFalse(out.exists());
	}

	@Test
	public void contextsThatNoFactUsesGiveTheWcWarning() throws Exception {
		HSSFWorkbook wb = Fixtures.filled(DATE, "ese");
		// The test expects that blanking this cell leaves context c_prev_d without any fact, which
		// the WC warning then names.
		cell(wb, "T0001", 5, 3).setCellType(Cell.CELL_TYPE_BLANK);
		// createTempFile already creates the file, so the final content check, not exists(), is
		// what proves the export wrote it.
		File out = File.createTempFile("avvisi", ".xbrl");
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			Fixtures.export(new XBRLGenerator(DATE), dialogs, Fixtures.save(wb), out);
			assertTrue(dialogs.all(), dialogs.all().contains("Errore WC: Contesti non utilizzati da alcun fatto.\n\nDettagli:\n- c_prev_d\n"));
			assertTrue(dialogs.all().endsWith("Istanza XBRL generata correttamente in " + out.getAbsolutePath()));
		}
		// A WC warning does not block the export: the unused context is still written to the
		// instance.
		assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("c_prev_d"));
	}

	@Test
	public void viewsWriteTheHtmlPageAndThePdfBesideTheInstance() throws Exception {
		File html = new File(XML_DIR + "instance_out.xbrl.html");
		File pdf = new File(XML_DIR + "instance_out.xbrl.pdf");
		// Stale output is removed first so the checks below can only pass on files written in this
		// run; delete() just returns false when a file is absent.
		html.delete();
		pdf.delete();
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			dialogs.choose(Fixtures.save(Fixtures.filled(DATE, "ese")));
			XBRLGenerator generator = new XBRLGenerator(DATE);
			generator.getPreCompXBRLInstance();
			generator.viewInstance();
			generator.viewPDF();
			// A successful build and two views must raise no dialog at all.
			assertTrue(dialogs.all(), dialogs.messages.isEmpty());

			// a file that is no workbook gives no instance to view, and the user is told
			File broken = File.createTempFile("rotto", ".xls");
			dialogs.choose(broken);
			generator.getPreCompXBRLInstance();
			generator.viewPDF();
			// No dialog was shown before the broken file was chosen, so startsWith tests the first
			// message that file caused.
			assertTrue(dialogs.all(), dialogs.all().startsWith("Impossibile creare l'istanza XBRL dal file Excel."));
		}
		assertTrue(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8)
				.contains("<tr><td>itcc-ci:ValoreProduzione</td><td>2016-01-01 - 2016-12-31</td><td>5000</td></tr>"));
		try (PDDocument document = Loader.loadPDF(pdf)) {
			assertTrue(new PDFTextStripper().getText(document).contains("itcc-ci:ValoreProduzione | 2016-01-01 - 2016-12-31 | 5000"));
		}
	}

	@Test
	public void withTheServicesDownEachJobShowsTheConnectionDialog() throws Exception {
		String validate = System.getProperty("xbrl.validate.url");
		String transform = System.getProperty("xbrl.transform.url");
		// Nothing normally listens on port 1, so every request fails to connect.
		System.setProperty("xbrl.validate.url", "http://localhost:1/teniWeb/TebeServiceValidateRequest");
		System.setProperty("xbrl.transform.url", "http://localhost:1/teniWeb/TebeServiceTransformRequest");
		File out = new File(Files.createTempDirectory("down").toFile(), "istanza.xbrl");
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			XBRLGenerator generator = new XBRLGenerator(DATE);
			Fixtures.export(generator, dialogs, Fixtures.save(Fixtures.filled(DATE, "ese")), out);
			generator.viewInstance();
			generator.viewPDF();
			String connection = "Errore di connessione.\n Verificare il proprio collegamento a internet e riprovare più tardi.";
			// equals, rather than contains, demands exactly one connection dialog from each of the
			// three jobs and nothing else.
			assertTrue(dialogs.all(), dialogs.all().equals(connection + "\n" + connection + "\n" + connection));
		} finally {
			// The saved URLs are restored even when an assertion fails, because the other tests
			// read the same properties.
			System.setProperty("xbrl.validate.url", validate);
			System.setProperty("xbrl.transform.url", transform);
		}
		assertFalse(out.exists());
	}
}
