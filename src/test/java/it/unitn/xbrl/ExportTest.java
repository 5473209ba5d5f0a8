/*
 * Checks the export path end to end. A workbook filled by Fixtures is loaded and exported through
 * XBRLGenerator, with modal dialogs answered automatically, and the written XBRL instance is read
 * back and queried with XPath. The first test covers the header comment, schemaRef, the duration
 * and instant contexts, units, each fact type, tuples and the footnote link built by QDimToXBRLNS.
 * The other tests cover the messages for differing duplicates and unmapped cells, and, without the
 * UI, QDimData's handling of text dates, yes/no text and a missing row.
 */
package it.unitn.xbrl;

import static it.unitn.xbrl.Fixtures.cell;
import static it.unitn.xbrl.Fixtures.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;

import it.galtelio.banx.teni.xbrl.QDimToXBRLNS;

public class ExportTest {
	private static final String ROOT = "XBRL_NI_GENERATOR/2014-11-17";

	@BeforeClass
	public static void services() throws Exception {
		// The generator posts to validate and transform URLs read from system properties;
		// startServices sets them to a local server once per JVM.
		Fixtures.startServices();
	}

	@Test
	public void generaXbrlWritesTheValidatedInstance() throws Exception {
		// createTempFile reserves a unique name, and deleting the file leaves only the path, so
		// the file read afterwards is one the export wrote.
		File out = new File(File.createTempFile("istanza", ".xbrl").getPath());
		out.delete();
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			Fixtures.export(new XBRLGenerator("2014-11-17"), dialogs, Fixtures.save(Fixtures.filled("2014-11-17", "ese")), out);
			// The success message must be the only dialog shown, so any warning would make this
			// equality fail.
			assertEquals("Istanza XBRL generata correttamente in " + out.getAbsolutePath(), dialogs.all());
		}
		Document xbrl = new SAXReader().read(out);
		assertTrue(xbrl.asXML().contains("<!--XBRLCOMPILER;COMPNAME=EXAMPLECORP;COMPCODE=00000000000;TOOL=XBRL_NI_GENERATOR;VER=TAX 20141117 - release 10-12-2015;-->"));
		assertEquals("itcc-ci-ese-2014-11-17.xsd", xpath(xbrl, "/xbrli:xbrl/link:schemaRef/@xlink:href"));
		// Four contexts, because each of the two QDim periods gives one duration context and one
		// instant context.
		assertEquals("4", xpath(xbrl, "count(//xbrli:context[xbrli:entity/xbrli:identifier = '01234567890'])"));
		assertEquals("2016-01-01 2016-12-31", xpath(xbrl, "concat(//xbrli:context[@id='c_this_d']//xbrli:startDate, ' ', //xbrli:context[@id='c_this_d']//xbrli:endDate)"));
		assertEquals("2015-12-31", xpath(xbrl, "//xbrli:context[@id='c_prev_i']//xbrli:instant"));
		assertEquals("iso4217:EUR xbrli:pure xbrli:shares", xpath(xbrl, "concat(//xbrli:unit[@id='eur']/xbrli:measure, ' ', //xbrli:unit[@id='pure']/xbrli:measure, ' ', //xbrli:unit[@id='shares']/xbrli:measure)"));

		// Tangible assets are an instant concept of monetary type, so addFact gives contextRef
		// c_this_i, unitRef eur and decimals 0.
		assertEquals("1000 eur 0", xpath(xbrl, "concat(/*/itcc-ci:ImmobilizzazioniMateriali[@contextRef='c_this_i'], ' ', /*/itcc-ci:ImmobilizzazioniMateriali[@contextRef='c_this_i']/@unitRef, ' ', /*/itcc-ci:ImmobilizzazioniMateriali[@contextRef='c_this_i']/@decimals)"));
		assertEquals("800", xpath(xbrl, "/*/itcc-ci:ImmobilizzazioniMateriali[@contextRef='c_prev_i']"));
		// T0002 also holds 1000 for this concept and period; firstFacts in addFact writes only the
		// first fact, and an equal value is not reported.
		assertEquals("1", xpath(xbrl, "count(/*/itcc-ci:ImmobilizzazioniMateriali[@contextRef='c_this_i'])"));
		assertEquals("4000", xpath(xbrl, "/*/itcc-ci:ValoreProduzione[@contextRef='c_prev_d']"));
		// Shares get the shares unit, and the percentage gets pure with INF decimals, following
		// the xbrl:type branches in addFact.
		assertEquals("100000 shares", xpath(xbrl, "concat(//itcc-ci:NumeroAzioni, ' ', //itcc-ci:NumeroAzioni/@unitRef)"));
		assertEquals("0.25 pure INF", xpath(xbrl, "concat(//itcc-ci:IncidenzaRisultatoValoreProduzione, ' ', //itcc-ci:IncidenzaRisultatoValoreProduzione/@unitRef, ' ', //itcc-ci:IncidenzaRisultatoValoreProduzione/@decimals)"));
		// The cell's line break arrives as the characters <br/> inside the text; if it were an
		// element, its tag would not appear in the XPath string value.
		assertEquals("Criteri<br/>seconda riga", xpath(xbrl, "//itcc-ci:CriteriValutazione"));
		// The date cell comes out in ISO form, and the yes text comes out as true.
		assertEquals("2017-04-28 true", xpath(xbrl, "concat(//itcc-ci:DataApprovazioneBilancio, ' ', //itcc-ci:DatiAnagraficiSocietaInLiquidazione)"));
		// Text concepts get no unitRef; a missing attribute reads as the empty string.
		assertEquals("", xpath(xbrl, "//itcc-ci:DatiAnagraficiDenominazione/@unitRef"));

		// Two tuples come from the three columns of T0010, because the empty middle column gives
		// none.
		assertEquals("2", xpath(xbrl, "count(/*/itcc-ci:ElencoPartecipazioni)"));
		assertEquals("Gamma S.p.A. 7000", xpath(xbrl, "concat(/*/itcc-ci:ElencoPartecipazioni[2]/itcc-ci:ElencoPartecipazioniDenominazione, ' ', /*/itcc-ci:ElencoPartecipazioni[2]/itcc-ci:ElencoPartecipazioniValore)"));

		// Follows the footnote from the fact: the fact's id is the loc's href target, the loc's
		// label is the arc's from, and the arc's to is the footnote's label.
		String factId = xpath(xbrl, "/*/itcc-ci:ImmobilizzazioniMateriali[@contextRef='c_this_i']/@id");
		String noteLabel = xpath(xbrl, "//link:footnoteArc[@xlink:from = //link:loc[@xlink:href = concat('#', '" + factId + "')]/@xlink:label]/@xlink:to");
		assertEquals("Nota sulle immobilizzazioni", xpath(xbrl, "//link:footnote[@xlink:label = '" + noteLabel + "']"));

		// the QDim instance numbers the tuple columns, the empty second one included
		Document qDim = new SAXReader().read(new File(ROOT + "/tmp/xml/instance_out.xml"));
		// The export leaves the QDim instance in tmp/xml; its tuples are numbered by column, so
		// the empty second column leaves a gap between N1 and N3.
		assertEquals("T0010R000_N1 T0010R000_N3", xpath(qDim, "concat(/instance/tuple[1]/@code, ' ', /instance/tuple[2]/@code)"));
	}

	@Test
	public void differentValuesOfOneConceptAndUnmappedCellsAreReported() throws Exception {
		HSSFWorkbook wb = Fixtures.filled("2014-11-17", "ese");
		// 900 lands on the same concept and context as T0001's 1000 but differs from it, so
		// addFact keeps the first value and records this one in dupliErrorMap, which the message
		// reports by sheet and label.
		cell(wb, "T0002", 5, 3).setCellValue(900);
		// A value placed in the tuple sheet's header row has no cell to map to, and is reported.
		cell(wb, "T0010", 4, 2).setCellValue("valore nella riga della tupla");
		File out = new File(ROOT + "/tmp/xml/instance_out.xbrl");
		try (Fixtures.Dialogs dialogs = new Fixtures.Dialogs()) {
			dialogs.choose(Fixtures.save(wb));
			XBRLGenerator generator = new XBRLGenerator("2014-11-17");
			generator.getPreCompXBRLInstance();
			// Deleted between loading and viewing, so the file read below is the one viewInstance
			// writes.
			out.delete();
			generator.viewInstance();
			assertTrue(dialogs.all(), dialogs.all().startsWith("Anomalie riscontrate in fase di generazione dell'istanza XBRL:"));
			assertTrue(dialogs.all().contains("- Foglio T0002: il valore '900' dell'elemento 'Immobilizzazioni materiali, Valore di bilancio' non coincide con il valore '1000' dell'elemento 'Immobilizzazioni materiali' nel foglio T0001"));
			assertTrue(dialogs.all().contains("- Foglio T0010: non è possibile inserire un valore nella cella 'Partecipazioni, Elemento'"));
		}
		Document xbrl = new SAXReader().read(out);
		// The value that is kept is T0001's, the fact reached first in the QDim document.
		assertEquals("1000", xpath(xbrl, "/*/itcc-ci:ImmobilizzazioniMateriali[@contextRef='c_this_i']"));
		assertEquals("1", xpath(xbrl, "count(/*/itcc-ci:ImmobilizzazioniMateriali[@contextRef='c_this_i'])"));
	}

	@Test
	public void datesAndYesNoTypedAsTextAreConverted() throws Exception {
		HSSFWorkbook wb = Fixtures.filled("2014-11-17", "ese");
		// Text in the date and yes/no rows: a day/month/year string becomes ISO form and no
		// becomes false.
		cell(wb, "T0000", 6, 2).setCellValue("28/04/2017");
		cell(wb, "T0000", 7, 2).setCellValue("no");
		QDimToXBRLNS q = new QDimToXBRLNS();
		q.setMappingMap(q.readXMLQDimFile(ROOT + "/QDim", "mapping.xml"));
		Document qDim = q.readXmlDocStr(new QDimData().getXMLInstance(Fixtures.save(wb).getPath(), q.mappingMap));
		assertEquals("2017-04-28", xpath(qDim, "//fact[@cell_code='T0000R030']"));
		assertEquals("false", xpath(qDim, "//fact[@cell_code='T0000R040']"));

		// Text that is not a date passes through unchanged, and 1 reads as true.
		cell(wb, "T0000", 6, 2).setCellValue("fine aprile");
		cell(wb, "T0000", 7, 2).setCellValue("1");
		qDim = q.readXmlDocStr(new QDimData().getXMLInstance(Fixtures.save(wb).getPath(), q.mappingMap));
		assertEquals("fine aprile", xpath(qDim, "//fact[@cell_code='T0000R030']"));
		assertEquals("true", xpath(qDim, "//fact[@cell_code='T0000R040']"));
	}

	@Test
	public void aRowMissingFromATableLeavesTheRestOfTheTable() throws Exception {
		HSSFWorkbook wb = Fixtures.filled("2014-11-17", "ese");
		// Removes row 7 of T0001, one of the rows Fixtures fills; the check shows that an earlier
		// row of the same table is still read.
		wb.getSheet("T0001").removeRow(wb.getSheet("T0001").getRow(7));
		QDimToXBRLNS q = new QDimToXBRLNS();
		q.setMappingMap(q.readXMLQDimFile(ROOT + "/QDim", "mapping.xml"));
		Document qDim = q.readXmlDocStr(new QDimData().getXMLInstance(Fixtures.save(wb).getPath(), q.mappingMap));
		assertEquals("1000", xpath(qDim, "//fact[@cell_code='T0001R010' and @context_code='c_this']"));
	}
}
