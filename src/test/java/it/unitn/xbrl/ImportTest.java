/*
 * Checks the import path: XBRL instance to QDim, then QDim to workbook, for one taxonomy date.
 * INSTANCE is a hand-written instance whose contexts are out of order, with an instant-only
 * previous period, an older period and a concept that the mapping lacks. transform() loads the
 * mapping and this instance into a QDimToXBRLNS. The round-trip test exports a filled workbook,
 * imports it, checks the cells, exports again and compares the two instances. The other tests
 * cover the unknown-concept message, the choice of template, period selection, filling a template
 * in memory and clearing data cells.
 */
package it.unitn.xbrl;

import static it.unitn.xbrl.Fixtures.cell;
import static it.unitn.xbrl.Fixtures.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

import it.galtelio.banx.teni.xbrl.QDimToXBRLNS;

public class ImportTest {
	private static final String DATE = "2015-12-14";
	private static final String ROOT = "XBRL_NI_GENERATOR/" + DATE;

	/** A micro balance sheet of an older taxonomy: the previous period is listed first and has an instant only. */
	private static final String INSTANCE = "<xbrli:xbrl xmlns:xbrli='http://www.xbrl.org/2003/instance' xmlns:link='http://www.xbrl.org/2003/linkbase'"
			+ " xmlns:xlink='http://www.w3.org/1999/xlink' xmlns:itcc-ci='http://www.infocamere.it/itnn/fr/itcc/ci/2011-01-04'>"
			+ "<link:schemaRef xlink:type='simple' xlink:href='itcc-ci-micr-2011-01-04.xsd'/>"
			+ context("prev", "<xbrli:instant>2015-12-31</xbrli:instant>") + context("old", "<xbrli:instant>2014-12-31</xbrli:instant>")
			+ context("cur", "<xbrli:startDate>2016-01-01</xbrli:startDate><xbrli:endDate>2016-12-31</xbrli:endDate>")
			+ context("cur_i", "<xbrli:instant>2016-12-31</xbrli:instant>")
			+ "<xbrli:unit id='u'><xbrli:measure>iso4217:EUR</xbrli:measure></xbrli:unit>"
			+ "<itcc-ci:ImmobilizzazioniMateriali contextRef='prev' unitRef='u' decimals='0'>800</itcc-ci:ImmobilizzazioniMateriali>"
			+ "<itcc-ci:ImmobilizzazioniMateriali contextRef='old' unitRef='u' decimals='0'>600</itcc-ci:ImmobilizzazioniMateriali>"
			+ "<itcc-ci:ImmobilizzazioniMateriali contextRef='cur_i' unitRef='u' decimals='0'>1000</itcc-ci:ImmobilizzazioniMateriali>"
			+ "<itcc-ci:ValoreProduzione contextRef='cur' unitRef='u' decimals='0'>5000</itcc-ci:ValoreProduzione>"
			+ "<itcc-ci:VoceSconosciuta contextRef='cur'>x</itcc-ci:VoceSconosciuta></xbrli:xbrl>";

	/**
	 * Wraps a period body in a context with a fixed entity identifier, so that all contexts differ
	 * only in their periods.
	 */
	private static String context(String id, String period) {
		return "<xbrli:context id='" + id + "'><xbrli:entity><xbrli:identifier scheme='http://www.infocamere.it'>01234567890</xbrli:identifier>"
				+ "</xbrli:entity><xbrli:period>" + period + "</xbrli:period></xbrli:context>";
	}

	/**
	 * Sets the two inputs that transformXBRLInstanceStr reads, mappingMap and XBRLInstanceDoc; the
	 * import does not read reportDoc.
	 */
	private static QDimToXBRLNS transform() throws Exception {
		QDimToXBRLNS q = new QDimToXBRLNS();
		q.setMappingMap(q.readXMLQDimFile(ROOT + "/QDim", "mapping.xml"));
		q.XBRLInstanceDoc = DocumentHelper.parseText(INSTANCE);
		return q;
	}

	@BeforeClass
	public static void services() throws Exception {
		Fixtures.startServices();
	}

	@Test
	public void importXbrlGivesBackTheWorkbookOfTheGeneratedInstance() throws Exception {
		// the workbooks are meant for an Italian spreadsheet program: percentages are read with a decimal comma
		Locale locale = Locale.getDefault();
		// Set before either export and restored in finally, so other tests keep the default
		// locale.
		Locale.setDefault(Locale.ITALY);
		File first = File.createTempFile("prima", ".xbrl");
		File second = File.createTempFile("seconda", ".xbrl");
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			HSSFWorkbook filled = Fixtures.filled(DATE, "abb");
			// A fractional amount checks that the decimal point survives the round trip under a
			// decimal-comma locale.
			cell(filled, "T0001", 5, 3).setCellValue(4000.5);
			Fixtures.export(new XBRLGenerator(DATE), dialogs, Fixtures.save(filled), first);
			XBRLGenerator generator = new XBRLGenerator(DATE);
			dialogs.choose(first);
			// The import reads the chosen file and writes tmp/excel/istanza.xls, which is read
			// below.
			assertTrue(generator.getImportXBRLInstance());

			HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(ROOT + "/tmp/excel/istanza.xls"));
			// The date returns as day/month/year text and true returns as si, the same forms the
			// workbook was filled with.
			assertEquals("28/04/2017", cell(wb, "T0000", 6, 2).getStringCellValue());
			assertEquals("si", cell(wb, "T0000", 7, 2).getStringCellValue());
			assertEquals(800, cell(wb, "T0001", 4, 3).getNumericCellValue(), 0);
			// amounts have a decimal point in the instance, whatever the locale
			assertEquals(4000.5, cell(wb, "T0001", 5, 3).getNumericCellValue(), 0);
			assertEquals(0.25, cell(wb, "T0001", 8, 2).getNumericCellValue(), 0);
			assertEquals("Criteri\nseconda riga", cell(wb, "T0001", 9, 2).getStringCellValue());
			// the tuples are numbered in document order, so the empty column between them is gone
			assertEquals("Gamma S.p.A.", cell(wb, "T0010", 5, 3).getStringCellValue());
			assertEquals(Cell.CELL_TYPE_BLANK, cell(wb, "T0010", 5, 4).getCellType());
			assertEquals(Fixtures.date(2016, 12, 31), cell(wb, "Istanza", 0, 1).getDateCellValue());

			// Drops the first round's messages, so the equality below sees only the second
			// export's.
			dialogs.messages.clear();
			dialogs.choose(second);
			generator.exportXBRLInstance();
			assertEquals("Istanza XBRL generata correttamente in " + second.getAbsolutePath(), dialogs.all());
		} finally {
			Locale.setDefault(locale);
		}
		// The two files must match once facts() strips the footnote parts, so the import loses
		// nothing else.
		assertEquals(facts(first), facts(second));
	}

	/** The instance without its footnotes, which the import leaves out. */
	private static String facts(File instance) throws Exception {
		// The id attribute is present only on the fact a footnote points at; removing it together
		// with the footnote link leaves equal text for both files.
		return new String(Files.readAllBytes(instance.toPath()), StandardCharsets.UTF_8).replace(" id=\"T0001R010_c_this\"", "")
				.replaceAll("(?s)\\s*<link:footnoteLink.*</link:footnoteLink>", "");
	}

	@Test
	public void conceptsThatTheMappingLacksAreReportedAndTheRestIsImported() throws Exception {
		// Written to a file because the generator takes the instance through its file chooser.
		File instance = File.createTempFile("estera", ".xbrl");
		Files.write(instance.toPath(), INSTANCE.getBytes(StandardCharsets.UTF_8));
		XBRLGenerator generator = new XBRLGenerator(DATE);
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			dialogs.choose(instance);
			assertTrue(generator.getImportXBRLInstance());
			// unknownConcept adds one line per qualified name, and VoceSconosciuta is absent from
			// the mapping.
			assertTrue(dialogs.all(), dialogs.all().contains("I seguenti elementi sono presenti nell'istanza importata, ma non sono presenti "
					+ "nella tassonomia, pertanto verranno ignorati:\n\n- itcc-ci:VoceSconosciuta\n"));
		}
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(ROOT + "/tmp/excel/istanza.xls"));
		// The instant tangible-assets fact and the duration production-value fact both belong to
		// the latest period, so both land in the current-period column.
		assertEquals(1000, cell(wb, "T0001", 4, 2).getNumericCellValue(), 0);
		assertEquals(5000, cell(wb, "T0001", 5, 2).getNumericCellValue(), 0);
		// the micro template: its balance type is the one of the imported instance
		assertTrue(cell(wb, "Istanza", 20, 1).getCellFormula().contains("balance_type='micr'"));

		// an ordinary balance sheet imported next takes the ordinary template, not the micro one
		Files.write(instance.toPath(), INSTANCE.replace("-micr-", "-ese-").getBytes(StandardCharsets.UTF_8));
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			dialogs.choose(instance);
			assertTrue(generator.getImportXBRLInstance());
		}
		wb = new HSSFWorkbook(new FileInputStream(ROOT + "/tmp/excel/istanza.xls"));
		assertTrue(cell(wb, "Istanza", 20, 1).getCellFormula().contains("balance_type='ese'"));
	}

	@Test
	public void theLatestPeriodIsTheCurrentOneAndOlderPeriodsAreLeftOut() throws Exception {
		// The reversed TreeMap orders the end dates latest first. cur and cur_i share one end
		// date, which becomes c_this with cur's start date. prev has only an instant, so it
		// becomes c_prev with a start date one year back plus one day, the first day of the same
		// year. old comes third and gets no code, so addQDimFacts drops its 600.
		Document qDim = DocumentHelper.parseText(transform().transformXBRLInstanceStr());
		assertEquals("2", xpath(qDim, "count(/instance/context)"));
		assertEquals("c_this c_prev 2016-01-01 2016-12-31", xpath(qDim, "concat(/instance/context[1]/@id, ' ', /instance/context[1]/@id_prev, ' ', "
				+ "/instance/context[1]/period/startDate, ' ', /instance/context[1]/period/endDate)"));
		assertEquals("c_prev 2015-01-01 2015-12-31", xpath(qDim, "concat(/instance/context[2]/@id, ' ', "
				+ "/instance/context[2]/period/startDate, ' ', /instance/context[2]/period/endDate)"));
		assertEquals("800", xpath(qDim, "/instance/fact[@cell_code='T0001R010' and @context_code='c_prev']"));
		// The concept maps to cells in more than one sheet, so the 1000 of cur_i also appears
		// under the T0002 cell code.
		assertEquals("1000", xpath(qDim, "/instance/fact[@cell_code='T0002R020_C020' and @context_code='c_this']/text()"));
		assertEquals("0", xpath(qDim, "count(/instance/fact[. = '600'])"));
	}

	@Test
	public void importIntoBytesFillsTheTemplate() throws Exception {
		QDimToXBRLNS q = transform();
		Document qDim = DocumentHelper.parseText(q.transformXBRLInstanceStr());
		// importXMLInstance fills the ese template read from the stream and returns the workbook
		// as bytes, without writing any file.
		byte[] bytes = new QDimData().importXMLInstance(new FileInputStream(ROOT + "/template/workbookese.xls"), qDim, q.mappingMap);
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(bytes));
		assertEquals(1000, cell(wb, "T0002", 5, 3).getNumericCellValue(), 0);
		assertEquals(800, cell(wb, "T0001", 4, 3).getNumericCellValue(), 0);
		// Row 13 of the Istanza sheet receives the code of the previous context.
		assertEquals("c_prev", cell(wb, "Istanza", 13, 1).getStringCellValue());
	}

	@Test
	public void clearSheetsEmptiesTheDataCellsOfTheTables() throws Exception {
		File workbook = Fixtures.save(Fixtures.filled(DATE, "ese"));
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			dialogs.choose(workbook);
			// clearSheets takes the workbook from the file chooser and writes the cleared workbook
			// back to the same file, which is read below.
			new XBRLGenerator(DATE).clearSheets();
		}
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(workbook));
		assertEquals(Cell.CELL_TYPE_BLANK, cell(wb, "T0000", 4, 2).getCellType());
		assertEquals(Cell.CELL_TYPE_BLANK, cell(wb, "T0001", 4, 3).getCellType());
		assertEquals(Cell.CELL_TYPE_BLANK, cell(wb, "T0010", 6, 4).getCellType());
		// Row labels in column 1 and the Istanza date are left as they were.
		assertEquals("Immobilizzazioni materiali", cell(wb, "T0001", 4, 1).getStringCellValue());
		assertEquals(Fixtures.date(2016, 12, 31), cell(wb, "Istanza", 0, 1).getDateCellValue());
	}
}
