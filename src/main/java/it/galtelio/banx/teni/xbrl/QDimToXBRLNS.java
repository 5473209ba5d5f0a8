package it.galtelio.banx.teni.xbrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Turns a QDim instance (the XML that QDimData builds from a workbook) into an XBRL 2.1 instance,
 * and an XBRL instance back into a QDim instance. mapping.xml ties each cell code to its concept,
 * period type and xbrl:type; report.xml declares the taxonomy namespace (prefix itcc-ci), whose
 * last path segment is the taxonomy date.
 */
public class QDimToXBRLNS {
	/** Context codes of the current and the previous period (c1_code and c2_code in the templates). */
	private static final String THIS_CONTEXT = "c_this";
	private static final String PREV_CONTEXT = "c_prev";

	private static final String XBRLI = "http://www.xbrl.org/2003/instance";
	private static final String LINK = "http://www.xbrl.org/2003/linkbase";
	private static final String XLINK = "http://www.w3.org/1999/xlink";
	private static final String ISO4217 = "http://www.xbrl.org/2003/iso4217";
	private static final String ENTITY_SCHEME = "http://www.infocamere.it";

	public Document mappingDoc;
	public Document reportDoc;
	public Document dimensionDoc;
	public Document qDimDataDoc;
	public Document XBRLInstanceDoc;

	/** Cell code to its mapping element. */
	public HashMap<String, Element> mappingMap = new HashMap<String, Element>();
	/** Row or column code to its name. */
	public HashMap<String, String> dimensionMap = new HashMap<String, String>();
	/** {code, value} of a kept fact to the {code, value} of the facts with the same concept and context that were dropped. */
	public LinkedHashMap<String[], List<String[]>> dupliErrorMap = new LinkedHashMap<String[], List<String[]>>();
	/** One line for each concept of the imported instance that the mapping lacks. */
	public String transformErrors = "";

	public Document readXMLQDimFile(String dir, String name) throws DocumentException {
		return SAXReader.createDefault().read(new File(dir, name));
	}

	public Document readXmlDocStr(String xml) throws DocumentException {
		return DocumentHelper.parseText(xml);
	}

	public void setMappingMap(Document mapping) {
		for (Element el : mapping.getRootElement().elements()) {
			mappingMap.put(el.attributeValue("code"), el);
		}
	}

	public void setDimensionMap(Document dimension) {
		for (Element el : dimension.getRootElement().elements()) {
			dimensionMap.put(el.attributeValue("code"), el.attributeValue("name"));
		}
	}

	/**
	 * Writes the XBRL instance of qDimDataDoc to path. Each QDim context gives a duration context
	 * (its id + "_d") and an instant context at its end date (its id + "_i"). Of the facts that
	 * reach one concept and context, the first is written and those with another value go into
	 * dupliErrorMap.
	 */
	public void transformXMLQDimData(String path, String versionComment) throws IOException {
		Element qRoot = qDimDataDoc.getRootElement();
		Namespace taxonomy = reportDoc.getRootElement().getNamespaceForPrefix("itcc-ci");
		String taxoDate = taxonomy.getURI().substring(taxonomy.getURI().lastIndexOf('/') + 1);

		Document xbrl = DocumentHelper.createDocument();
		xbrl.addComment(versionComment);
		Element root = xbrl.addElement(QName.get("xbrl", "xbrli", XBRLI));
		root.addNamespace("link", LINK);
		root.addNamespace("xlink", XLINK);
		root.addNamespace("iso4217", ISO4217);
		root.add(taxonomy);

		Element schemaRef = root.addElement(QName.get("schemaRef", "link", LINK));
		xlink(schemaRef, "type", "simple");
		xlink(schemaRef, "href", "itcc-ci-" + qRoot.attributeValue("balance_type") + "-" + taxoDate + ".xsd");

		for (Element qContext : qRoot.elements("context")) {
			String id = qContext.attributeValue("id");
			String entity = qContext.elementText("entity");
			Element duration = addContextPeriod(root, id + "_d", entity);
			duration.addElement("xbrli:startDate").setText(qContext.valueOf("period/startDate"));
			duration.addElement("xbrli:endDate").setText(qContext.valueOf("period/endDate"));
			addContextPeriod(root, id + "_i", entity).addElement("xbrli:instant").setText(qContext.valueOf("period/endDate"));
		}
		addUnit(root, "eur", "iso4217:EUR");
		addUnit(root, "pure", "xbrli:pure");
		addUnit(root, "shares", "xbrli:shares");

		Map<String, String[]> firstFacts = new HashMap<String, String[]>();
		for (Element node : qRoot.elements()) {
			if (node.getName().equals("fact")) {
				addFact(root, node, firstFacts);
			} else if (node.getName().equals("tuple")) {
				Element tupleMap = mappingMap.get(node.attributeValue("code").split("_")[0]);
				Element tuple = root.addElement(conceptName(tupleMap));
				for (Element fact : node.elements("fact")) {
					addFact(tuple, fact, null);
				}
			}
		}

		List<Element> footnotes = qRoot.elements("footnote");
		if (!footnotes.isEmpty()) {
			Element link = root.addElement("link:footnoteLink");
			xlink(link, "type", "extended");
			xlink(link, "role", "http://www.xbrl.org/2003/role/link");
			for (Element footnote : footnotes) {
				String factId = footnote.attributeValue("href");
				Element loc = link.addElement("link:loc");
				xlink(loc, "type", "locator");
				xlink(loc, "href", "#" + factId);
				xlink(loc, "label", "fact_" + factId);
				Element note = link.addElement("link:footnote");
				xlink(note, "type", "resource");
				xlink(note, "label", "note_" + factId);
				xlink(note, "role", "http://www.xbrl.org/2003/role/footnote");
				note.addAttribute(QName.get("lang", Namespace.XML_NAMESPACE), "it");
				note.setText(footnote.getText());
				Element arc = link.addElement("link:footnoteArc");
				xlink(arc, "type", "arc");
				xlink(arc, "arcrole", "http://www.xbrl.org/2003/arcrole/fact-footnote");
				xlink(arc, "from", "fact_" + factId);
				xlink(arc, "to", "note_" + factId);
			}
		}

		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		XMLWriter writer = new XMLWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")), format);
		writer.write(xbrl);
		writer.close();
	}

	/**
	 * Turns XBRLInstanceDoc into a QDim instance: the contexts are grouped by end date, the latest
	 * becomes the current period and the one before it the previous period; facts of other periods
	 * are left out. Each fact gives a QDim fact for every cell code that its concept maps to, and
	 * each tuple of a concept a QDim tuple numbered from 1 in document order. Concepts that the
	 * mapping lacks are named in transformErrors.
	 */
	public String transformXBRLInstanceStr() {
		Element xbrlRoot = XBRLInstanceDoc.getRootElement();

		Map<String, List<String>> codesByConcept = new HashMap<String, List<String>>();
		for (Map.Entry<String, Element> entry : mappingMap.entrySet()) {
			String concept = entry.getValue().attributeValue("concept").split(":")[1];
			if (!codesByConcept.containsKey(concept)) {
				codesByConcept.put(concept, new ArrayList<String>());
			}
			codesByConcept.get(concept).add(entry.getKey());
		}

		// end date to start date, the latest period first
		TreeMap<String, String> periods = new TreeMap<String, String>(Collections.reverseOrder());
		Map<String, String> contextEnd = new HashMap<String, String>();
		for (Element context : xbrlRoot.elements("context")) {
			Element period = context.element("period");
			String start = period.elementText("startDate");
			String end = start == null ? period.elementText("instant") : period.elementText("endDate");
			contextEnd.put(context.attributeValue("id"), end);
			if (start != null) {
				periods.put(end, start);
			} else if (!periods.containsKey(end)) {
				periods.put(end, LocalDate.parse(end).minusYears(1).plusDays(1).toString());
			}
		}

		Document qDim = DocumentHelper.createDocument();
		Element qRoot = qDim.addElement("instance");
		Map<String, String> codeByEnd = new HashMap<String, String>();
		Iterator<Map.Entry<String, String>> periodIter = periods.entrySet().iterator();
		for (String code : new String[] { THIS_CONTEXT, PREV_CONTEXT }) {
			if (!periodIter.hasNext()) {
				break;
			}
			Map.Entry<String, String> period = periodIter.next();
			codeByEnd.put(period.getKey(), code);
			Element context = qRoot.addElement("context").addAttribute("id", code)
					.addAttribute("id_prev", code.equals(THIS_CONTEXT) ? PREV_CONTEXT : "");
			context.addElement("period").addElement("startDate").setText(period.getValue());
			context.element("period").addElement("endDate").setText(period.getKey());
		}

		// XBRL context id to the QDim context code of its period; contexts of other periods have none
		Map<String, String> contextCodes = new HashMap<String, String>();
		for (Map.Entry<String, String> context : contextEnd.entrySet()) {
			contextCodes.put(context.getKey(), codeByEnd.get(context.getValue()));
		}

		Map<String, Integer> tupleCount = new HashMap<String, Integer>();
		for (Element el : xbrlRoot.elements()) {
			if (XBRLI.equals(el.getNamespaceURI()) || LINK.equals(el.getNamespaceURI())) {
				continue;
			}
			List<String> codes = codesByConcept.get(el.getName());
			if (codes == null) {
				unknownConcept(el);
			} else if (el.attribute("contextRef") != null) {
				addQDimFacts(qRoot, el, codes, contextCodes);
			} else if (!el.elements().isEmpty()) {
				String contextCode = contextCodes.get(el.elements().get(0).attributeValue("contextRef"));
				for (String tupleCode : codes) {
					Integer k = tupleCount.containsKey(tupleCode) ? tupleCount.get(tupleCode) + 1 : 1;
					tupleCount.put(tupleCode, k);
					Element tuple = qRoot.addElement("tuple").addAttribute("code", tupleCode + "_N" + k)
							.addAttribute("context_code", contextCode);
					for (Element fact : el.elements()) {
						List<String> factCodes = codesByConcept.get(fact.getName());
						if (factCodes == null) {
							unknownConcept(fact);
							continue;
						}
						List<String> sheetCodes = new ArrayList<String>();
						for (String factCode : factCodes) {
							if (factCode.startsWith(tupleCode.substring(0, 5))) {
								sheetCodes.add(factCode);
							}
						}
						addQDimFacts(tuple, fact, sheetCodes, contextCodes);
					}
				}
			}
		}
		return qDim.asXML();
	}

	private void addQDimFacts(Element parent, Element fact, List<String> codes, Map<String, String> contextCodes) {
		String contextCode = contextCodes.get(fact.attributeValue("contextRef"));
		if (contextCode == null) {
			return;
		}
		for (String code : codes) {
			parent.addElement("fact").addAttribute("report_code", code.substring(0, 5)).addAttribute("cell_code", code)
					.addAttribute("context_code", contextCode).setText(fact.getText());
		}
	}

	private void unknownConcept(Element el) {
		String line = "- " + el.getQualifiedName() + "\n";
		if (!transformErrors.contains(line)) {
			transformErrors += line;
		}
	}

	private void addFact(Element parent, Element qFact, Map<String, String[]> firstFacts) {
		String code = qFact.attributeValue("cell_code");
		String value = qFact.getText();
		Element map = mappingMap.get(code);
		String type = map.valueOf("@xbrl:type");
		String contextRef = qFact.attributeValue("context_code") + ("instant".equals(map.attributeValue("period")) ? "_i" : "_d");

		if (firstFacts != null) {
			String key = map.attributeValue("concept") + " " + contextRef;
			String[] first = firstFacts.get(key);
			if (first != null) {
				if (!first[1].equals(value)) {
					if (!dupliErrorMap.containsKey(first)) {
						dupliErrorMap.put(first, new ArrayList<String[]>());
					}
					dupliErrorMap.get(first).add(new String[] { code, value });
				}
				return;
			}
			firstFacts.put(key, new String[] { code, value });
		}

		Element fact = parent.addElement(conceptName(map));
		fact.addAttribute("contextRef", contextRef);
		if (qFact.attributeValue("id") != null) {
			fact.addAttribute("id", qFact.attributeValue("id"));
		}
		if (type.equals("monetary") || type.equals("shares")) {
			fact.addAttribute("unitRef", type.equals("monetary") ? "eur" : "shares").addAttribute("decimals", "0");
		} else if (type.equals("decimal") || type.equals("num:percent")) {
			fact.addAttribute("unitRef", "pure").addAttribute("decimals", "INF");
		}
		fact.setText(value);
	}

	private QName conceptName(Element map) {
		String[] concept = map.attributeValue("concept").split(":");
		return QName.get(concept[1], reportDoc.getRootElement().getNamespaceForPrefix(concept[0]));
	}

	private Element addContextPeriod(Element root, String id, String entity) {
		Element context = root.addElement("xbrli:context").addAttribute("id", id);
		context.addElement("xbrli:entity").addElement("xbrli:identifier").addAttribute("scheme", ENTITY_SCHEME).setText(entity);
		return context.addElement("xbrli:period");
	}

	private void addUnit(Element root, String id, String measure) {
		root.addElement("xbrli:unit").addAttribute("id", id).addElement("xbrli:measure").setText(measure);
	}

	private void xlink(Element el, String name, String value) {
		el.addAttribute(QName.get(name, "xlink", XLINK), value);
	}
}
