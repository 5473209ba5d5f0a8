/*
 * Converts data between an .xls workbook template and an XML instance document, in both
 * directions. Export (getXMLInstance) scans every sheet whose name starts with "T0" and turns each
 * non-blank data cell into text. It fills placeholder templates kept in the named ranges "fact"
 * and "foot", and puts the facts between the texts of the "instance_start" and "instance_end"
 * ranges. Import first writes the instance's context ids and dates into named cells, then groups
 * its facts by report_code and writes each group into the sheet of the same name, finding row and
 * column through code maps read from that sheet. Both directions take each table's layout from a
 * key row and a value row at the top of the sheet (getSheetMap). Cell codes that could not be
 * exported or imported build up in the public cellErr and cellErrImport sets, which nothing here
 * clears.
 */
package it.unitn.xbrl;

import it.galtelio.banx.teni.xbrl.QDimToXBRLNS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.AreaReference;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

/**
 * An instance carries state between calls: wbLang from the last export and the two error sets,
 * which keep growing over every call made on the same object.
 */
public class QDimData {
	/**
	 * Length of the fact arrays built by factNodeToArray; slot cDataMatNameCol is never filled
	 * there, so it stays null.
	 */
	private static final int cDataMatArrLength = 5;
	// main import
	private static final int cDataMatNameCol = 0;
	/**
	 * Slot positions inside a fact array: the full cell code, the context code, the element text
	 * and the code of the enclosing tuple, which is empty for facts outside a tuple.
	 */
	private static final int cDataCellCodeCol = 1;
	private static final int cDataCtxtCodeCol = 2;
	private static final int cDataValueCol = 3;
	private static final int cDataTupleCodeCol = 4;
	// end import
	private String c_this;

	/**
	 * Composed cell codes whose facts were left out of an export because mappingMap had no element
	 * for them (see getFactElemString).
	 */
	public HashSet<String> cellErr = new HashSet<String>();

	/**
	 * Cell codes whose text-block value was not written on import because it was null or too long
	 * for an Excel cell (see formatCell).
	 */
	public HashSet<String> cellErrImport =  new HashSet<String>();
	
	/**
	 * Set by getXMLInstance from the named range "lang"; empty when the workbook has no such
	 * range.
	 */
	public String wbLang;

	private Logger log = Logger.getLogger(this.getClass());

	public QDimData() {

	}

	/**
	 * Searches the whole report document for the first report element whose code attribute
	 * matches, and returns its name attribute. If nothing matches, selectSingleNode yields null
	 * and the attributeValue call throws a NullPointerException.
	 */
	public String reportNameFromCode(QDimToXBRLNS Q, String code) {
		// the code is bound as an XPath variable, not concatenated into the expression
		XPath reportXPath = DocumentHelper.createXPath("//report[@code=$code]");
		SimpleVariableContext vars = new SimpleVariableContext();
		vars.setVariableValue("code", code);
		reportXPath.setVariableContext(vars);
		Element rep = (Element) reportXPath.selectSingleNode(Q.reportDoc.getRootElement());
		return rep.attributeValue("name");
	}

	/**
	 * Splits the code on underscores, looks up each part in Q.dimensionMap and joins the results
	 * with ", ". For a code "A_B" the result is "nameOfA, nameOfB". A part with no map entry
	 * contributes the text "null", because string concatenation prints a null reference that way.
	 */
	public String cellNameFromCode(QDimToXBRLNS Q, String code) {
		StringBuilder list = new StringBuilder();
		String[] arr = code.split("_");
		List<String> l = Arrays.asList(arr);
		Iterator<String> iter = l.listIterator();
		String item;
		while (iter.hasNext()) {
			item = iter.next();
			list.append(Q.dimensionMap.get(item) + ", ");
		}

		String result = list.toString();

		// Removes the final ", " separator. The guard keeps substring from failing when nothing
		// was appended, as with a code made only of underscores, which split turns into no parts
		// at all.
		if (result.length() > 2) {
			result = result.substring(0, result.length() - 2);
		}

		return result;
	}

	/**
	 * Uses the same five-character prefix rule that getFactElemString applies to row codes for its
	 * [rep] placeholder: "ABCDEFG" gives "ABCDE", and codes of five characters or fewer come back
	 * unchanged.
	 */
	public String worksheetNameFromCode(String code) {
		if (code.length() > 5)
			return code.substring(0, 5);
		else
			return code;
	}

	/*
	 * Funzione che si occupa della generazione dell'istanza XBRL
	 * 
	 * @param path: percorso completo del file xls
	 * 
	 * @return String: stringa istanza XBRL
	 */
	public String getXMLInstance(String path,HashMap<String,Element> mappingMap) throws IOException {
		InputStream inp = new FileInputStream(path);
		// HSSFWorkbook reads only the binary .xls format, so any path passed here must point to
		// such a file.
		Workbook wb = new HSSFWorkbook(inp);
		// getWBLang catches the failure for a missing "lang" range, but the "instance_start",
		// "fact" and "instance_end" lookups below do not, so those names must exist in the
		// template.
		wbLang = getWBLang(wb);
		StringBuilder sb = new StringBuilder();

		// CREO STRINGA INIZIO ISTANZA
		String instance_start = "instance_start";
		if (log.isDebugEnabled())
			log.debug("Inizio la generazione dell'istanza");
		sb.append(getSingleCellRangeValue(wb, instance_start));

		// CREO STRINGA PARTE CENTRALE ISTANZA
		if (log.isDebugEnabled())
			log.debug("Parte centrale dell'istanza");

		// A failure inside one sheet is logged and that sheet's facts are dropped, so the instance
		// can be missing whole tables without this method throwing.
		String facts_str = getFactsString(wb,mappingMap);
		sb.append(facts_str);

		// CREO STRINGA FINE ISTANZA
		String instance_end = "instance_end";
		if (log.isDebugEnabled())
			log.debug("Completo la generazione dell'istanza");
		sb.append(getSingleCellRangeValue(wb, instance_end));
		return sb.toString();
		
	}

	/**
	 * Opens the workbook, blanks the data area of each sheet whose name starts with "T0", flags
	 * every sheet for recalculation and writes the result back over the same file. File errors are
	 * printed and swallowed, so the caller gets no signal that nothing was saved.
	 */
	public void clearContents(String workbookPath) {
		try {
			InputStream inp = new FileInputStream(workbookPath);
			Workbook wb = new HSSFWorkbook(inp);
			int nr_sheet = wb.getNumberOfSheets();

			HSSFSheet sheet;
			String sheetName;

			for (int i = 0; i < nr_sheet; i++) {
				sheet = (HSSFSheet) wb.getSheetAt(i);
				sheetName = wb.getSheetName(i);
				if (sheetName.startsWith("T0")) {
					clearTableContent(wb, sheetName);
				}
				// Forces Excel to recompute formulas the next time it opens the file, so formulas
				// that read the blanked cells show fresh results.
				sheet.setForceFormulaRecalculation(true);
			}

			FileOutputStream fileOut = new FileOutputStream(workbookPath);
			wb.write(fileOut);
			fileOut.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/*
	 * Funzione che si occupa dell'import del file XML istanza XBRL 
	 * Input: - IN workbookPath: percorso del file Excel - IN doc: documento istanza
	 * XBRL - IN mappingMap: mappa degli elementi xml
	 */
	public void importXMLInstance(String workbookPath, Document doc, HashMap<String,Element> mappingMap) throws Exception {
		// Order matters here. Context ids and dates are written into named cells first. The layout
		// cells that getSheetMap reads later are evaluated as formulas at that time, so any that
		// depend on those named cells see the imported values.
		InputStream inp = new FileInputStream(workbookPath);
		HSSFWorkbook wb = new HSSFWorkbook(inp);

		HashMap<String,String[]> mapContext = importXBRLQDimContextXML(wb,doc);

		// Only sets Excel's recalculate-on-open flag; no formula is evaluated here.
		recalculateAll(wb);

		// Facts are grouped by report_code. Each group is written into the sheet with exactly that
		// name, and a group whose sheet does not exist is skipped inside importQDataTable.
		HashMap<String, List> mapMatData = readQDimDataMatXML(doc);


		// HashSet iteration order is unspecified, but each report code fills its own sheet, so the
		// order in which the sheets are handled does not change the result.
		Set<String> matSet = new HashSet();
		matSet.addAll(mapMatData.keySet());
		Iterator<String> iterMat = matSet.iterator();

		while (iterMat.hasNext()) {
			String curSheetName = iterMat.next();
			importQDataTable(wb, mapMatData.get(curSheetName), curSheetName, mapContext,mappingMap);
		}


		// The updated workbook overwrites the file it was read from.
		FileOutputStream fileOut = new FileOutputStream(workbookPath);
		wb.write(fileOut);
		fileOut.close();
	}
	
	/*
	 * Import dell'XBRL in modalita' API
	 * restituisce un array di bytes
	 */
	public byte[] importXMLInstance(InputStream workbook, Document doc, HashMap<String,Element> mappingMap) throws IOException {
		Workbook wb = new HSSFWorkbook(workbook);

		HashMap<String,String[]> mapContext = importXBRLQDimContextXML(wb,doc);

		recalculateAll(wb);

		HashMap<String, List> mapMatData = readQDimDataMatXML(doc);


		Set<String> matSet = new HashSet();
		matSet.addAll(mapMatData.keySet());
		Iterator<String> iterMat = matSet.iterator();

		while (iterMat.hasNext()) {
			String curSheetName = iterMat.next();
			importQDataTable(wb, mapMatData.get(curSheetName), curSheetName, mapContext,mappingMap);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			wb.write(bos);
			return bos.toByteArray();
		} finally {
			bos.close();
		}
	}
	

	/**
	 * Replaces the last 14 characters of the schemaRef href, which is the length of a
	 * "yyyy-MM-dd.xsd" suffix, with newDate plus ".xsd". The document is changed in place and the
	 * same object is returned. It throws if the root element has no schemaRef or the href is
	 * shorter than 14 characters.
	 */
	public Document changeTaxoDate(Document doc, String newDate) {
		Element XBRLRoot = doc.getRootElement();
		String strSchemaRef = XBRLRoot.element("schemaRef").attributeValue("href");
		strSchemaRef = strSchemaRef.substring(0, strSchemaRef.length() - 14) + newDate + ".xsd";
		XBRLRoot.element("schemaRef").setAttributeValue("href", strSchemaRef);
		return doc;
	}

	/**
	 * @param wb
	 * @param doc
	 */
	private HashMap<String, String[]> importXBRLQDimContextXML(Workbook wb,  Document doc) {

		HashMap<String, String[]> matrixMap = new HashMap<String, String[]>();

		XPath xpath = DocumentHelper.createXPath("instance/context");
		// dom4j sorts the selected nodes by the string value of this expression, so contexts come
		// back in ascending endDate order; with yyyy-MM-dd dates, text order is also date order.
		XPath sortXPath = DocumentHelper.createXPath("period/endDate");
		List<Node> cntxList = xpath.selectNodes(doc, sortXPath);


		Iterator<Node> iter = cntxList.listIterator();
		List<String[]> res = new ArrayList<String[]>();

		while (iter.hasNext()) {
			// Attributes or elements that are absent read as empty strings through valueOf.
			String[] arr = new String[4];
			Node cntx = iter.next();
			arr[0] = cntx.valueOf("@id");
			arr[1] = cntx.valueOf("@id_prev");
			arr[2] = cntx.valueOf("period/endDate");
			arr[3] = cntx.valueOf("period/startDate");

			res.add(arr);
		}

		String[] c_this;
		String[] c_prev;


		// Because of the sort, with two contexts the later end date is treated as the current
		// period and the earlier one as the previous period. With one context only the current
		// period is known. With none, or more than two, both stay empty and the returned map is
		// empty.
		if (res.size() == 2) {
			c_this = res.get(1);
			c_prev = res.get(0);

			matrixMap.put(c_this[0], c_this);
			matrixMap.put(c_prev[0], c_prev);

		} else if (res.size() == 1) {
			c_this = res.get(0);
			c_prev = new String[]{"", "", "", ""};

			matrixMap.put(c_this[0], c_this);

		} else {
			c_this = new String[]{"", "", "", ""};
			c_prev = new String[]{"", "", "", ""};
		}

		setSingleCellRangeValue(wb, "c_this_import", c_this[0]);
		setSingleCellRangeValue(wb, "c_this_prev_import", c_this[1]);
		setSingleCellRangeValue(wb, "c_prev_import", c_prev[0]);
		setSingleCellRangeValue(wb, "c_prev_prev_import", c_prev[1]);

		
		// data di input
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-d");

		try {
			// The Date overload stores an Excel date serial in the cell; how it is shown depends
			// on the cell's format in the template. An empty date string throws ParseException,
			// which skips every assignment after the failing one.
			setSingleCellRangeValue(wb, "c_this_end_import", parser.parse(c_this[2]));
			setSingleCellRangeValue(wb, "c_this_start_import", parser.parse(c_this[3]));

			// The previous period's dates are set only when a previous context exists. If that
			// context has an end date but no start date, parsing the start fails and
			// c_this_end_input below is not set either.
			if (!c_prev[2].equals("")) {
				setSingleCellRangeValue(wb, "c_prev_end_import", parser.parse(c_prev[2]));
				setSingleCellRangeValue(wb, "c_prev_start_import", parser.parse(c_prev[3]));
			}

			// Receives the same end date as c_this_end_import.
			setSingleCellRangeValue(wb, "c_this_end_input", parser.parse(c_this[2]));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return matrixMap;

	}

	/**
	 * Builds two lookups from the sheet layout. Index 0 maps each row code, read from column
	 * row_code_nrcol (default 0), to its row index over first_row..first_row+nr_row-1; for
	 * first_row 5 and nr_row 3 that is rows 5, 6 and 7. Index 1 maps each column code, read from
	 * row col_code_nrrow (default 0), to its column index. When a code repeats, the later row or
	 * column wins.
	 */
	private HashMap[] getCellMap(Sheet sheet, HashMap<String, String> configMap) {

		HashMap<String, Integer>[] map = new HashMap[2];
		map[0] = new HashMap<String, Integer>();
		map[1] = new HashMap<String, Integer>();

		int row_code_nrcol;
		if (configMap.get("row_code_nrcol") != null)
			row_code_nrcol = Integer.parseInt(configMap.get("row_code_nrcol"));
		else
			row_code_nrcol = 0;

		int col_code_nrrow;
		if (configMap.get("col_code_nrrow") != null)
			col_code_nrrow = Integer.parseInt(configMap.get("col_code_nrrow"));
		else
			col_code_nrrow = 0;

		int first_row = Integer.parseInt(configMap.get("first_row"));
		int nr_row = Integer.parseInt(configMap.get("nr_row"));
		int first_col = Integer.parseInt(configMap.get("first_col"));
		int nr_col = Integer.parseInt(configMap.get("nr_col"));

		Row cur_row;
		
		// Every row in this range must exist and hold a string code in the code column, or the
		// lookup throws.
		for (int i = first_row; i < first_row + nr_row; i++) {
			cur_row = sheet.getRow(i);
			String row_code = cur_row.getCell(row_code_nrcol).getStringCellValue();

			map[0].put(row_code, i);
		}

		for (int i = first_col; i < first_col + nr_col; i++) {
			cur_row = sheet.getRow(col_code_nrrow);
			if (cur_row != null && cur_row.getCell(i) != null) {
				String row_code = cur_row.getCell(i).getStringCellValue();
				map[1].put(row_code, i);
			}
		}

		return map;
	}

	private void recalculateAll(Workbook wb) {
		int nr_sheet = wb.getNumberOfSheets();

		HSSFSheet sheet;

		for (int i = 0; i < nr_sheet; i++) {
			sheet = (HSSFSheet) wb.getSheetAt(i);
			sheet.setForceFormulaRecalculation(true);
		}
	}

	/**
	 * Blanks the data block described by the sheet's layout keys. The column bound includes
	 * first_col+nr_cols, so nr_cols+1 columns are cleared: first_col 2 and nr_cols 3 give columns
	 * 2 to 5. This is the same span that getFactsStringTable exports.
	 */
	private void clearTableContent(Workbook wb, String sheetName) {

		Sheet sheet = wb.getSheet(sheetName);
		if (sheet != null) {
			HashMap<String, String> map = getSheetMap(sheet);

			int first_row = Integer.parseInt(map.get("first_row"));
			int nr_rows = Integer.parseInt(map.get("nr_row"));
			int first_col = Integer.parseInt(map.get("first_col"));
			int nr_cols = Integer.parseInt(map.get("nr_col"));

			for (int i = first_row; i < first_row + nr_rows; i++) {
				Row cur_row = sheet.getRow(i);

				// Setting cells to blank clears their values but keeps the cells and their
				// formatting. A missing row has nothing to clear.
				for (int j = first_col; j < first_col + nr_cols + 1; j++) {
					if (cur_row != null && cur_row.getCell(j) != null) {
						Cell cur_cell = cur_row.getCell(j);
						if (cur_cell != null) {
							cur_cell.setCellType(Cell.CELL_TYPE_BLANK);
						}

					}
				}
			}
		}
	}

	/**
	 * Places each fact of one report in the sheet named after it. The row comes from the row part
	 * of the fact's cell code, and the column from its column part, the tuple number, or the
	 * c1_cols/c2_cols layout keys. Values are converted by their mapped type. A fact that fails
	 * for any reason is logged under its cell code and skipped; the remaining facts are still
	 * written.
	 */
	private void importQDataTable(Workbook wb, List dataList, String sheetName,
			HashMap<String, String[]> mapContext, HashMap<String,Element> mappingMap) {

		Sheet sheet = wb.getSheet(sheetName);
		int cur_row, cur_col;
		if (sheet != null) {
			HashMap<String, String> map = getSheetMap(sheet);

			String c1_code = map.get("c1_code");
			String c2_code = map.get("c2_code");
			String c1 = map.get("c1_cols");
			String c2 = map.get("c2_cols");

			String[] c1_arr = null;
			String[] c2_arr = null;

			c1_arr = c1.split(";");

			if (c2 != null)
				c2_arr = c2.split(";");

			int first_row = Integer.parseInt(map.get("first_row"));
			int first_col = Integer.parseInt(map.get("first_col"));
			String tipo_tab = map.get("tipo_tab");

			HashMap<String, Integer>[] cell_map = getCellMap(sheet, map);

			int tupPos=0;
			boolean tuple_fact;

			Iterator iter = dataList.listIterator();
			while (iter.hasNext()) {
				String[] fact = (String[]) iter.next();
				try {
				    
					// Only type-3 tables place facts by tuple number, and only facts read from
					// inside a tuple element carry a tuple code.
					tuple_fact = tipo_tab.equals("3") && !fact[cDataTupleCodeCol].equals("");
				    
                    // On type-1 tables every fact is placed whatever its context; on other tables
                    // only facts in the c1_code context are.
                    if (tipo_tab.equals("1") || fact[cDataCtxtCodeCol].equals(c1_code)) {

                    	if (tuple_fact) {
                    	    // Tuple codes are written on export as "<code>_N<k>", so "ABC_N3"
                    	    // gives 3. Export skips the numbering for a leading
                    	    // "Totale"/"Gesamtbetrag" column, so column = first_col + k with such
                    	    // a column and first_col + k - 1 without one; the decrement restores
                    	    // that. The lookup only works when the tuple's code itself has no
                    	    // underscore.
                    	    tupPos = (Integer.parseInt(fact[cDataTupleCodeCol].split("_")[1].substring(1)));
                    	    if (!sheet.getRow(first_row-1).getCell(first_col).getStringCellValue().equals("Totale") && !sheet.getRow(first_row-1).getCell(first_col).getStringCellValue().equals("Gesamtbetrag")) {
                    	        tupPos--;
                    	    }
						}
					        
					        

						// When the row part is a known row code, the row comes from the map. The
						// column then comes from the tuple number or the column-code map, or, when
						// the code has no column part, from c1_cols or c2_cols chosen by context.
						// Those keys must then hold a single column number; a list such as "5;6"
						// fails to parse and the fact is logged and skipped.
						if (cell_map[0].get(factCoord(fact[cDataCellCodeCol])[0]) != null) {
							cur_row = cell_map[0].get(factCoord(fact[cDataCellCodeCol])[0]);
							if (factCoord(fact[cDataCellCodeCol])[1] != null && !factCoord(fact[cDataCellCodeCol])[1].equals(""))
								if (tuple_fact) cur_col = tupPos + Integer.parseInt(map.get("first_col"));
								else cur_col = cell_map[1].get(factCoord(fact[cDataCellCodeCol])[1]);
							else {
								if (fact[cDataCtxtCodeCol].equals(c1_code))
									cur_col = Integer.parseInt(c1);
								else
									cur_col = Integer.parseInt(c2);
							}
						} else {
							// A code whose first part is not a row code is read as a column code
							// and placed in the first data row. This matches export, which writes
							// codes with an empty row part as just the column code. An unmapped
							// code unboxes a null and the fact is skipped.
							cur_row = Integer.parseInt(map.get("first_row"));
							cur_col = cell_map[1].get(factCoord(fact[cDataCellCodeCol])[0]);
						}
						

						Row row = sheet.getRow(cur_row);
						Cell cell;
	

						// An existing cell is reused so the template's formatting is kept; the
						// cell is created only when the row has none at that column. The row
						// itself must exist.
						if (row.getCell(cur_col) != null) {
							cell = row.getCell(cur_col);
						} else {
							cell = row.createCell(cur_col);
						}
						
						// The type comes from the mapping element's xbrl:type attribute, keyed by
						// the full cell code. An unmapped code gets "", which mySetCellValue
						// stores as plain text.
						Element curEl = mappingMap.get(fact[cDataCellCodeCol]);
				        String type;
				        if(curEl!=null) type = curEl.valueOf("@xbrl:type");
				        else type = "";
				        
						mySetCellValue(cell, fact[cDataValueCol],type,fact[cDataCellCodeCol]);
					}
				} catch (Exception e) {
					log.error("Errore nell'import dell'elemento " + fact[1]);
					log.error(e);
				}
			}
		}

	}
	
	private void formatNumericValue(Cell cell, String str_val) {
		// XBRL numbers have a decimal point, so they are parsed in the US locale, whatever the
		// default one. Text that does not parse is stored as a string, not dropped.
		Scanner scanner = new Scanner(str_val).useLocale(Locale.US);
	    // Only the first whitespace-separated token is read, so "12 abc" stores 12.0. Being a
	    // locale-aware Scanner, it also accepts group separators such as "1,234.5".
	    if (scanner.hasNextDouble()) {
	        double d = scanner.nextDouble();
			cell.setCellValue(d);
	    } else {
	    	cell.setCellValue(str_val);
	    }
	}
	
	/**
	 * Swaps the decimal point for a comma and scans with the JVM's default locale, so whether
	 * "0.25" becomes the number 0.25 depends on that locale using a comma as its decimal
	 * separator. When it does not parse, the comma form is stored as text.
	 */
	private void formatPercentValue(Cell cell, String str_val) {
		Scanner scanner = new Scanner(str_val.replace(".", ","));
	    if (scanner.hasNextDouble()) {
	        double d = scanner.nextDouble();
			cell.setCellValue(d);
	    } else {
	    	cell.setCellValue(str_val.replace(".", ","));
	    }
	}
	
	/**
	 * "true" and "1" become "si" and every other value becomes "no". Export maps "si" or "1" back
	 * to "true", so the value round-trips.
	 */
	private void formatBooleanValue(Cell cell, String str_val) {
		String str;
		if(str_val.equals("true") || str_val.equals("1")) str = "si";
    	else str="no";
		
		cell.setCellValue(str);
	}
	
	/**
	 * The date is stored as dd/MM/yyyy text, not as an Excel date. Text that does not parse as
	 * yyyy-MM-dd is kept unchanged. Export converts dd/MM/yyyy back to yyyy-MM-dd.
	 */
	private void formatDateValue(Cell cell, String value) {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		String str;
		try {
			Date date = sdf.parse(value);
			SimpleDateFormat sdfItalian=new SimpleDateFormat("dd/MM/yyyy");
			str = sdfItalian.format(date);
		} catch (ParseException e) {
			str = value;
		}
		cell.setCellValue(str);
	}
	
	/**
	 * Type names are compared exactly and case-sensitively, unlike the case-insensitive checks
	 * used on export. Any type not listed, including "", falls back to plain text.
	 */
	private void mySetCellValue(Cell cell, String value, String type,String code) {
		if(type.equals("monetary")) formatNumericValue(cell,value);
		else if(type.equals("decimal")) formatNumericValue(cell,value);
		else if(type.equals("shares")) formatNumericValue(cell,value);
    	else if(type.equals("num:percent")) formatPercentValue(cell,value);
    	else if(type.equals("string")) cell.setCellValue(value);
    	else if(type.equals("nonnum:textBlock")) formatCell(cell,value,code);
    	else if(type.equals("boolean")) formatBooleanValue(cell,value);
    	else if(type.equals("date")) formatDateValue(cell,value);
		else cell.setCellValue(value);
	}


	/**
	 * The value slot takes the element's full text. The tuple slot is empty for facts that were
	 * not given a tuple_code attribute.
	 */
	private String[] factNodeToArray(Element fact) {
		String[] result = new String[cDataMatArrLength];

		result[cDataCellCodeCol] = fact.valueOf("@cell_code");
		result[cDataCtxtCodeCol] = fact.valueOf("@context_code");
		result[cDataTupleCodeCol] = fact.valueOf("@tuple_code");

		result[cDataValueCol] = fact.getText();

		return result;
	}

	/**
	 * Splits a cell code at its first underscore into row and column parts: "AB_CD" gives {"AB",
	 * "CD"} and "AB" gives {"AB", ""}. The column part is what remains after searchReplace removes
	 * the row part wherever it occurs, minus one leading underscore.
	 */
	private String[] factCoord(String code) {
		String[] result = new String[2];
		String row = code.split("_")[0];
		String col = searchReplace(code, row, "");

		result[0] = row;

		if (col.startsWith("_"))
			result[1] = col.substring(1, col.length());
		else
			result[1] = col;

		return result;
	}

	/**
	 * Groups the facts of the instance by report_code, keeping document order inside each group:
	 * top-level facts first, then facts nested in tuple elements. Any exception is printed and
	 * null is returned, which the import methods do not check for.
	 */
	private HashMap<String, List> readQDimDataMatXML(Document doc) {
		String report_code;
		try {
			HashMap<String, List> matrixMap = new HashMap<String, List>();

			HashSet<String> matrixSet = new HashSet<String>();
			List<Node> factList = doc.selectNodes("instance/fact");
			Element fact;
			String[] factArr;

			Iterator iter = factList.listIterator();

			while (iter.hasNext()) {
				fact = (Element) iter.next();
				report_code = fact.valueOf("@report_code");
				factArr = factNodeToArray(fact);

				// HashSet.add returns true only the first time a report code is seen, which
				// decides between starting a new list and appending to an existing one.
				if (matrixSet.add(report_code)) {
					List<String[]> l = new ArrayList<String[]>();
					l.add(factArr);
					matrixMap.put(report_code, l);
				} else {
					matrixMap.get(report_code).add(factArr);
				}

			}
			
			List<Node> factTupleList = doc.selectNodes("instance/tuple/fact");

			Iterator tupleIter = factTupleList.listIterator();

			while (tupleIter.hasNext()) {
				fact = (Element) tupleIter.next();
				// Copies the parent tuple's code onto the fact as an attribute so that
				// factNodeToArray can pick it up. This changes the caller's document.
				fact.addAttribute("tuple_code",fact.valueOf("../@code"));                
				report_code = fact.valueOf("@report_code");
				factArr = factNodeToArray(fact);

				if (matrixSet.add(report_code)) {
					List<String[]> l = new ArrayList<String[]>();
					l.add(factArr);
					matrixMap.put(report_code, l);
				} else {
					matrixMap.get(report_code).add(factArr);
				}

			}

			return matrixMap;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sheets are visited in workbook order and only those whose names start with "T0" are
	 * exported.
	 */
	private String getFactsString(Workbook wb,HashMap<String,Element> mappingMap) {

		StringBuilder sb = new StringBuilder();

		int nr_sheet = wb.getNumberOfSheets();

		Sheet sheet;

		for (int i = 0; i < nr_sheet; i++) {
			sheet = wb.getSheetAt(i);
			if (wb.getSheetName(i).startsWith("T0")) {
				try {
					sb.append(getFactsStringTable(wb, sheet,mappingMap));	
				} catch (Exception e) {
					log.error("Errore nel foglio " + wb.getSheetName(i));
					log.error(e);
				}
			}
		}		
		return sb.toString();
	}

	/**
	 * Fills the "foot" template's [rep], [cell], [href], [label] and [val] placeholders. [href] is
	 * row_code + "_" + context code, the same id that getFactsStringTable puts on the matching
	 * fact. [rep] stays empty for row codes of five characters or fewer. A missing "foot" range or
	 * any other error gives "".
	 */
	private String getFootString(Workbook wb, String row_code, String cntx_code, String value, String label) {
		try {
			String foot = getSingleCellRangeValue(wb, "foot");

			if (value == null || value.equals(""))
				return "";

			String rep = "";
			String code;
			String result;

			if (row_code.length() > 5) {
				rep = row_code.substring(0, 5);
			}
			code = row_code;

			result = searchReplace(foot, "[rep]", rep);
			result = searchReplace(result, "[cell]", code);
			result = searchReplace(result, "[href]", code + "_" + cntx_code);
			result = searchReplace(result, "[label]", label);
			result = searchReplace(result, "[val]", value);

			return result;
			
		} catch (Exception e) {
			log.debug("No footnote");
			return "";
		}
	}

	/**
	 * Fills the "fact" template for one cell. The cell code is row_code + "_" + col_code, with the
	 * leading underscore dropped when the row code is empty: "AB" and "CD" give "AB_CD", while ""
	 * and "CD" give "CD". Empty values give "". A code missing from mappingMap is recorded in
	 * cellErr and gives "".
	 */
	private String getFactElemString(Workbook wb, String row_code, String col_code, String cntx_code, String value,HashMap<String,Element> mappingMap) {

		String fact = getSingleCellRangeValue(wb, "fact");

		if (value == null || value.equals(""))
			return "";

		String rep = "";
		String code;
		String result;

		// Short row codes take [rep] from the column code instead. A column code shorter than five
		// characters, or null, throws here; getFactsString catches that and drops the whole sheet.
		if (row_code.length() > 5) {
			rep = row_code.substring(0, 5);
		} else {
			rep = col_code.substring(0, 5);
		}
		code = row_code;

		if (col_code != null && !col_code.equals("")) {
			code = code + "_" + col_code;

			if (code.startsWith("_"))
				code = code.substring(1, code.length());
		}
		result = searchReplace(fact, "[rep]", rep);
		result = searchReplace(result, "[cell]", code);
		result = searchReplace(result, "[cntx]", cntx_code);


        Element curEl = mappingMap.get(code);
        String type;
        if(curEl!=null) type = curEl.valueOf("@xbrl:type");
        else type = null;
        
        // A mapping element with no xbrl:type attribute reads as "", not null, so such codes are
        // exported with their raw value instead of being recorded as errors.
        if(type!=null) {
        
            if (type.equalsIgnoreCase("date")) {
                try {
                    SimpleDateFormat sdfItalian=new SimpleDateFormat("dd/MM/yyyy");
                    Date date = sdfItalian.parse(value);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    result = searchReplace(result, "[val]", sdf.format(date));
                } catch (ParseException e) {
                    result = searchReplace(result, "[val]", value);
                }
            }
            else if (type.equalsIgnoreCase("boolean")) {
            	String str;
    			if(value.equals("si") || value.equals("1")) str = "true";
            	else str="false";
                result = searchReplace(result, "[val]", str);
            }
            else {
            result = searchReplace(result, "[val]", value);
            }
        }
        else {
            // The error is logged only when debug logging is on, but the code is always added to
            // cellErr.
            if (log.isDebugEnabled()) log.error("Errore nella cella " + code);
            cellErr.add(code);
            return "";
        }

		return result;
	}

	/**
	 * Reads the sheet's layout settings: keys from row 0 and values from row 1, over columns 0 to
	 * 19 only. Numeric values go through getStringVal, so 5.0 becomes "5" and Integer.parseInt
	 * accepts it. Formulas are evaluated. Boolean, blank and error values, and evaluations that
	 * yield null, leave the key out, and a later parseInt on a missing key throws.
	 */
	private HashMap<String, String> getSheetMap(Sheet sheet) {
		Row row_0 = sheet.getRow(0);
		Row row_1 = sheet.getRow(1);

		Cell cell;

		HashMap<String, String> map = new HashMap<String, String>();

		String key;
		for (int i = 0; i < 20; i++) {
			if (row_0.getCell(i) != null) {
				key = row_0.getCell(i).getStringCellValue();

				cell = row_1.getCell(i);
				if (cell != null) {

					switch (cell.getCellType()) {
					case Cell.CELL_TYPE_NUMERIC:
						map.put(key, getStringVal(cell.getNumericCellValue()));
						break;
					case Cell.CELL_TYPE_STRING:
						map.put(key, cell.getStringCellValue());
						break;
					case Cell.CELL_TYPE_FORMULA:
						map.put(key, getFormulaValue(sheet.getWorkbook(), cell));
						break;
					}
				}
			}
		}

		return map;
	}

	/**
	 * Exports one table column by column, top to bottom within each column. Row codes come from
	 * column 0 and column codes from sheet row 2. The facts of each column are collected
	 * separately, so on tuple tables a non-empty column can be wrapped as one tuple. Footnotes are
	 * appended after all the facts.
	 */
	private String getFactsStringTable(Workbook wb, Sheet sheet,HashMap<String,Element> mappingMap) {

		StringBuilder sb = new StringBuilder();
		StringBuilder sb_foot = new StringBuilder();
		String tuple_start;
		HashMap<String, String> map = getSheetMap(sheet);

		String c1 = map.get("c1_cols");
		String c2 = map.get("c2_cols");
		String tipo_tab = map.get("tipo_tab");

		boolean is_tuple = tipo_tab.equals("3");
		boolean tuple_element;
		boolean tuple_total = false;

		int prog;

		String[] c1_arr = null;
		String[] c2_arr = null;

		c1_arr = c1.split(";");

		if (c2 != null)
			c2_arr = c2.split(";");

		Row col_code_row = sheet.getRow(2);

		int first_row = Integer.parseInt(map.get("first_row"));
		int nr_rows = Integer.parseInt(map.get("nr_row"));
		int first_col = Integer.parseInt(map.get("first_col"));
		int nr_cols = Integer.parseInt(map.get("nr_col"));

		// tupla
		String tuple_cntx_code = null;
		String tuple_code = null;
		Row tuple_heading_row;

		if (is_tuple) {
			tuple_heading_row = sheet.getRow(first_row - 1);
			// A heading that is not a string cell counts as no total column.
			if (tuple_heading_row.getCell(first_col).getCellType() == Cell.CELL_TYPE_STRING) {
			tuple_total = tuple_heading_row.getCell(first_col).getStringCellValue().equals("Totale")
					|| tuple_heading_row.getCell(first_col).getStringCellValue().equals("Gesamtbetrag");
			}
			// Every fact in a tuple table uses the context of first_col, and the tuple code is the
			// code in column 0 of the first data row.
			tuple_cntx_code = getCellColContext(first_col, c1_arr, c2_arr, map);
			tuple_code = sheet.getRow(first_row).getCell(0).getStringCellValue();
			// Tuple tables scan a fixed 101 columns (first_col to first_col+100), whatever nr_col
			// says.
			nr_cols = 100;

		}

		prog = 0;
		for (int j = first_col; j < first_col + nr_cols + 1; j++) {
			tuple_element = false;
			StringBuilder sb_col = new StringBuilder();

			// prog advances for every scanned column except a leading total column, including
			// empty ones, so a tuple's number reflects its column position. importQDataTable
			// relies on this to find the column again.
			if (is_tuple && !(tuple_total && j == first_col)) {
				tuple_element = true;
				prog++;
			}

			for (int i = first_row; i < first_row + nr_rows; i++) {
				Row cur_row = sheet.getRow(i);

				String row_code;

				if (cur_row != null && cur_row.getCell(0)!=null)
					row_code = cur_row.getCell(0).getStringCellValue();
				else
					row_code = "";

				if (cur_row != null && cur_row.getCell(j) != null) {
					String col_code = null;

					if (col_code_row != null && col_code_row.getCell(j) != null) {
						if (col_code_row.getCell(j).getCellType() == Cell.CELL_TYPE_NUMERIC) {
							col_code = getStringVal(col_code_row.getCell(j).getNumericCellValue());
						} else {
							col_code = col_code_row.getCell(j).getStringCellValue();
						}
					}

					Cell cur_cell;
					cur_cell = cur_row.getCell(j);

					// Blank cells produce nothing. A formula cell that yields an empty string or
					// null gets "" from getFactElemString, so it produces nothing either.
					if (cur_cell != null && cur_cell.getCellType() != Cell.CELL_TYPE_BLANK) {

						String cntx_code;
						// For ordinary tables, a column listed in c1_cols gets c1_code and any
						// other column gets c2_code: with c1_cols "3;4", column 5 gets c2_code.
						if (is_tuple) {
							cntx_code = getCellColContext(first_col, c1_arr, c2_arr, map);
						} else {
							cntx_code = getCellColContext(j, c1_arr, c2_arr, map);
						}

						String value = getCellValue(cur_cell, sheet);
						String FactElemStr = getFactElemString(wb, row_code, col_code, cntx_code, value,mappingMap);

						// FOOTNOTE
						if (!sheet.getSheetName().equals("T0000") && sheet.getSheetName().substring(0, 4).equals("T000")
								&& value != null && !value.equals("") && j == first_col) {

							String footVal;

							Row foot_row = cur_row;
							Cell foot_cell = foot_row.getCell(j + 3);
							if (foot_cell != null && cur_cell.getCellType() != Cell.CELL_TYPE_BLANK) {
								footVal = getCellValue(foot_cell, sheet);

								String FootElemStr = getFootString(wb, row_code, cntx_code, footVal, "1");

								// When a footnote is kept, an id equal to the footnote's [href]
								// value is inserted by text replacement before "context_code=".
								// The fact template must contain that text for the link to appear.
								if (FootElemStr != null && !FootElemStr.equals("") && !footVal.equals("Footnote")) {
									sb_foot.append(FootElemStr);
									FactElemStr = searchReplace(FactElemStr, "context_code=", "id='" + row_code + "_"
											+ cntx_code + "' " + "context_code=");
								}
							}
						}
						sb_col.append(FactElemStr);
					}
				}
			}

			if (tuple_element && sb_col.length() > 0) {

				// Produces the "<code>_N<k>" tuple code that importQDataTable parses back.
				tuple_start = "<tuple code ='" + tuple_code + "_N" + prog + "' context_code='" + tuple_cntx_code
						+ "'>";
				sb.append(tuple_start).append(sb_col).append("</tuple>");
			} else {
				sb.append(sb_col);
			}

		}

		sb.append(sb_foot);
		return sb.toString();

	}

	/**
	 * String cells first get "<br/>" inserted at line breaks by formatString and are then escaped.
	 * The element text therefore holds a literal "<br/>", which formatCell turns back into
	 * newlines on import. Boolean, blank and error cells give "".
	 */
	private String getCellValue(Cell cur_cell, Sheet sheet) {
		String value;
		switch (cur_cell.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC:
			if (HSSFDateUtil.isCellDateFormatted(cur_cell)) {
				value = getStringDateVal(cur_cell.getDateCellValue());
			} else {
				value = getStringVal(cur_cell.getNumericCellValue());
			}
			break;
		case Cell.CELL_TYPE_STRING:
			value = myEscape(formatString(cur_cell.getStringCellValue()));
			break;
		case Cell.CELL_TYPE_FORMULA:
			value = getFormulaValue(sheet.getWorkbook(), cur_cell);
			if (value != null) value = myEscape(value);
			break;
		default:
			value = "";
		}
		return value;
	}

	private String getStringDateVal(Date date) {
		SimpleDateFormat sdfItalian=new SimpleDateFormat("dd/MM/yyyy");
		return sdfItalian.format(date);
		
	}
	
	/**
	 * Membership is an exact string match against Integer.toString of the index, so "5" matches
	 * column 5 but "5.0" or " 5" would not.
	 */
	private String getCellColContext(int col_index, String[] c1, String[] c2, HashMap<String, String> map) {
		if (Arrays.asList(c1).contains(Integer.toString(col_index))) {
			return map.get("c1_code");
		} else {
			return map.get("c2_code");
		}
	}

	/**
	 * Whole numbers are written without a decimal part: 12.0 gives "12" and 12.5 gives "12.5".
	 * Values beyond the long range, such as 1e20, pass the floor test but the cast saturates to
	 * Long.MAX_VALUE. NaN fails the test and gives "NaN".
	 */
	private String getStringVal(double d) {

		if (Math.floor(d) == d) {
			long i = (long) d;
			return Long.toString(i);
		}

		return Double.toString(d);
	}

	private String getFormulaValue(Workbook wb, Cell cell) {
		// A new evaluator is made on each call, so no cached results from earlier calls are reused
		// and every evaluation sees the cells' current values.
		FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();

		// and get the value
		if (cell != null) {

			// evaluate leaves the formula in the cell, so a workbook later written keeps it.
			// Boolean and blank results fall through and return null.
			CellValue result = evaluator.evaluate(cell);
			switch (result.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
				return getStringVal(result.getNumberValue());
			case Cell.CELL_TYPE_STRING:
				return result.getStringValue();
			case Cell.CELL_TYPE_ERROR:
				// Error results print the error code and the row index to standard output, and the
				// caller gets null.
				System.out.println(result.getErrorValue());
				System.out.println(cell.getRowIndex());
				return null;
			}

		}

		return null;
	}

	private String getWBLang(Workbook wb) {
		try {
			return getSingleCellRangeValue(wb,"lang");
		} catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug("Range lang non trovato nel template Excel; lang = ''");
            return "";
        }
	}
	
	/**
	 * Resolves the named range to its top-left cell and returns that cell's value as text; a
	 * formula result may be null. A missing name, or a missing sheet, row or cell, throws an
	 * exception.
	 */
	private String getSingleCellRangeValue(Workbook wb, String range_name_str) {
		int range_name_idx = wb.getNameIndex(range_name_str);
		Name range_name = wb.getNameAt(range_name_idx);
		AreaReference aref = new AreaReference(range_name.getRefersToFormula());

		CellReference inst_start_cell = aref.getFirstCell();

		Sheet s = wb.getSheet(inst_start_cell.getSheetName());
		Row r = s.getRow(inst_start_cell.getRow());
		Cell c;

		c = r.getCell(inst_start_cell.getCol());

		switch (c.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC:
			return getStringVal(c.getNumericCellValue());
		case Cell.CELL_TYPE_STRING:
			return c.getStringCellValue();
		case Cell.CELL_TYPE_FORMULA:
			return getFormulaValue(wb, c);
		default:
			return "";
		}
	}

	/**
	 * Writes into the top-left cell of the named range. That cell must already exist in the
	 * template, since getCell does not create one.
	 */
	private void setSingleCellRangeValue(Workbook wb, String range_name_str, String value) {
		int range_name_idx = wb.getNameIndex(range_name_str);
		Name range_name = wb.getNameAt(range_name_idx);
		AreaReference aref = new AreaReference(range_name.getRefersToFormula());

		CellReference inst_start_cell = aref.getFirstCell();

		Sheet s = wb.getSheet(inst_start_cell.getSheetName());
		Row r = s.getRow(inst_start_cell.getRow());
		Cell c;

		c = r.getCell(inst_start_cell.getCol());
		c.setCellValue(value);

	}
	
	private void setSingleCellRangeValue(Workbook wb, String range_name_str, Date value) {
		int range_name_idx = wb.getNameIndex(range_name_str);
		Name range_name = wb.getNameAt(range_name_idx);
		AreaReference aref = new AreaReference(range_name.getRefersToFormula());

		CellReference inst_start_cell = aref.getFirstCell();

		Sheet s = wb.getSheet(inst_start_cell.getSheetName());
		Row r = s.getRow(inst_start_cell.getRow());
		Cell c;

		c = r.getCell(inst_start_cell.getCol());
		c.setCellValue(value);

	}

	/**
	 * Replaces every occurrence from left to right, recursing on the text after each match, so
	 * inserted text is never rescanned: ("a[x]b[x]", "[x]", "1") gives "a1b1". Each match adds one
	 * level of recursion.
	 */
	public String searchReplace(String inString, String find, String replace) {

		if (inString == null || find == null || replace == null)
			return inString;
		else if (inString.length() == 0)
			return inString;

		int i = inString.indexOf(find);

		if (i == -1)
			return (inString);

		return (inString.substring(0, i) + replace
				+ searchReplace(inString.substring(i + find.length()), find, replace));
	}

	protected static Document parseXML(String xmlFilePath) throws Exception {
		File xmlFile = new File(xmlFilePath);
		SAXReader reader = new SAXReader();
		// no external entities or external DTDs are resolved
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Adjacent text nodes are merged so that getText on a fact element sees a single run of
		// text, and whitespace text is stripped.
		reader.setMergeAdjacentText(true);
		reader.setStripWhitespaceText(true);

		Document document = reader.read(xmlFile);
		return document;
	}

	/**
	 * Turns line breaks into "<br/>". Lines inside an HTML table, from the line containing
	 * "<table" up to the line before "</table>", are joined with no separator. The final five
	 * characters are cut, which for a normal value is the trailing "<br/>": "a\nb" gives
	 * "a<br/>b".
	 */
	private String formatString(String str_cell) {
		StringBuilder s = new StringBuilder();
		Scanner sc = new Scanner(str_cell);
		
		boolean table = false;
		// The loop tests hasNext, which looks for a token, so trailing lines made only of
		// whitespace are not emitted.
		while (sc.hasNext()) {
			String nextInputLine = sc.nextLine();
			if (nextInputLine.toLowerCase().indexOf("<table") != -1) {
				System.out.println("Inizio tabella html");
				table = true;
			}
			if (nextInputLine.toLowerCase().indexOf("</table>") != -1) {
				System.out.println("Fine tabella html");
				table = false;
			}
			if (table) {
				s.append(nextInputLine);
			} else {
				s.append(nextInputLine + "<br/>");
			}
		}
		
		String str =  s.toString();
		
		if (str.length() >= 5) {
			return str.substring(0, str.length() - 5);
		} else {
			return str;
		}

	}

	private void formatCell(Cell cell, String str, String code) {
		// An Excel cell holds at most 32,767 characters. Longer or null values are not written,
		// and the code is recorded in cellErrImport.
		if (str != null && (str.length() < 32767)) {
			cell.setCellValue(searchReplace(str, "<br/>", "\n"));
		} else {
			if (log.isDebugEnabled())
				log.error("Errore nell'importazione del valore nella cella " + code + ". La stringa è troppo lunga.");

			cellErrImport.add(code);
		}

	}
	
	
	/**
	 * Escapes only the three characters that matter in element text: "a<b & c" becomes "a&lt;b
	 * &amp; c". Quotes are copied as they are.
	 */
	private String myEscape(String str) {
		
		StringBuilder s = new StringBuilder(str.length());
		CharacterIterator it1 = new StringCharacterIterator(str);

		for (char ch = it1.first(); ch != CharacterIterator.DONE; ch = it1.next()) {
			switch (ch) {
			case '<':
				s.append("&lt;");
				break;
			case '>':
				s.append("&gt;");
				break;
			case '&':
				s.append("&amp;");
				break;
			default:
				s.append(ch);
			}
		}

		return s.toString();
	}

}
