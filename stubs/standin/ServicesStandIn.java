/*
 * Stand-in for the two remote services that XBRLGenerator posts to, served on one port of this
 * machine: /teniWeb/TebeServiceValidateRequest checks an uploaded XBRL instance and answers the
 * XML that XBRLGenerator.readResponse reads; /teniWeb/TebeServiceTransformRequest renders its facts
 * as an HTML page or a PDF. Start: java -cp <jar> standin.ServicesStandIn [port], 8089 by default.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServicesStandIn {
	private static final String XBRLI = "http://www.xbrl.org/2003/instance";
	private static final String LINK = "http://www.xbrl.org/2003/linkbase";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("Servizi in ascolto su http://localhost:" + port + "/teniWeb/");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/teniWeb/TebeServiceValidateRequest", exchange -> handle(exchange, true));
		server.createContext("/teniWeb/TebeServiceTransformRequest", exchange -> handle(exchange, false));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, boolean validate) throws IOException {
		try {
			Map<String, String> fields = new HashMap<String, String>();
			byte[] instance = null;
			FileItemIterator items = new FileUpload().getItemIterator(new ExchangeContext(exchange));
			while (items.hasNext()) {
				FileItemStream item = items.next();
				if (item.isFormField()) {
					fields.put(item.getFieldName(), Streams.asString(item.openStream(), "UTF-8"));
				} else if (item.getFieldName().equals("xbrlInstanceCompletePath")) {
					instance = IOUtils.toByteArray(item.openStream());
				}
			}
			if (instance == null) {
				reply(exchange, 400, "text/plain", "xbrlInstanceCompletePath mancante".getBytes(StandardCharsets.UTF_8));
			} else if (validate) {
				reply(exchange, 200, "application/xml", validate(instance).asXML().getBytes(StandardCharsets.UTF_8));
			} else if ("pdf".equals(fields.get("outputTF"))) {
				reply(exchange, 200, "application/pdf", pdf(facts(instance)));
			} else {
				reply(exchange, 200, "text/html; charset=UTF-8", html(facts(instance), fields.get("tfLanguage")).getBytes(StandardCharsets.UTF_8));
			}
		} catch (FileUploadException | DocumentException e) {
			reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Checks the instance and builds the esito/details answer; WC names the contexts that no fact uses. */
	static Document validate(byte[] instance) {
		Document response = DocumentHelper.createDocument();
		Element root = response.addElement("response");
		Element esito = root.addElement("esito");
		Element details = root.addElement("details");
		Element errors = details.addElement("errors");
		Element warnings = details.addElement("warnings");
		try {
			Element xbrl = SAXReader.createDefault().read(new ByteArrayInputStream(instance)).getRootElement();
			if (!xbrl.getName().equals("xbrl") || !XBRLI.equals(xbrl.getNamespaceURI())) {
				error(errors, "E001", "Il documento non è un'istanza XBRL.", null);
			} else {
				if (xbrl.element("schemaRef") == null) {
					error(errors, "E002", "L'istanza non contiene lo schemaRef.", null);
				}
				Set<String> contexts = ids(xbrl, "context");
				Set<String> unused = new LinkedHashSet<String>(contexts);
				Set<String> units = ids(xbrl, "unit");
				for (Element fact : factList(xbrl)) {
					String contextRef = fact.attributeValue("contextRef");
					String unitRef = fact.attributeValue("unitRef");
					if (!contexts.contains(contextRef)) {
						error(errors, "E003", "Il fatto " + fact.getQualifiedName() + " si riferisce al contesto '" + contextRef + "', che non esiste.", null);
					}
					unused.remove(contextRef);
					if (unitRef != null && !units.contains(unitRef)) {
						error(errors, "E004", "Il fatto " + fact.getQualifiedName() + " si riferisce all'unità '" + unitRef + "', che non esiste.", null);
					}
					if (unitRef != null && !isNumber(fact.getTextTrim())) {
						error(errors, "E005", "Il fatto " + fact.getQualifiedName() + " ha un valore non numerico: '" + fact.getText() + "'.",
								"Inserire un valore numerico nella cella corrispondente.");
					}
				}
				if (!unused.isEmpty()) {
					Element warning = warnings.addElement("warning");
					warning.addElement("code").setText("WC");
					warning.addElement("description").setText("Contesti non utilizzati da alcun fatto.");
					Element elements = warning.addElement("elements");
					for (String id : unused) {
						elements.addElement("element").setText(id);
					}
				}
			}
		} catch (DocumentException e) {
			error(errors, "E001", "Il documento non è un XML valido: " + e.getMessage(), null);
		}
		boolean ok = errors.elements().isEmpty();
		esito.addElement("returnCode").setText(ok ? "OK" : "KO");
		esito.addElement("returnMessage").setText(ok ? "Istanza XBRL valida." : "Istanza XBRL non valida: " + errors.elements().size() + " errori.");
		return response;
	}

	private static boolean isNumber(String value) {
		try {
			new BigDecimal(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static void error(Element errors, String code, String description, String hint) {
		Element error = errors.addElement("error");
		error.addElement("code").setText(code);
		error.addElement("description").setText(description);
		if (hint != null) {
			error.addElement("hints").addElement("hint").setText(hint);
		}
	}

	private static Set<String> ids(Element xbrl, String name) {
		Set<String> ids = new LinkedHashSet<String>();
		for (Element el : xbrl.elements(name)) {
			if (XBRLI.equals(el.getNamespaceURI())) {
				ids.add(el.attributeValue("id"));
			}
		}
		return ids;
	}

	/** The items of the instance, those inside tuples included. */
	private static List<Element> factList(Element parent) {
		List<Element> facts = new ArrayList<Element>();
		for (Element el : parent.elements()) {
			if (XBRLI.equals(el.getNamespaceURI()) || LINK.equals(el.getNamespaceURI())) {
				continue;
			}
			if (el.attribute("contextRef") != null) {
				facts.add(el);
			} else {
				facts.addAll(factList(el));
			}
		}
		return facts;
	}

	/** Rows of concept, period and value, one for each fact. */
	private static List<String[]> facts(byte[] instance) throws DocumentException {
		Element xbrl = SAXReader.createDefault().read(new ByteArrayInputStream(instance)).getRootElement();
		Map<String, String> periods = new HashMap<String, String>();
		for (Element context : xbrl.elements("context")) {
			Element period = context.element("period");
			periods.put(context.attributeValue("id"), period.element("instant") != null ? period.elementText("instant")
					: period.elementText("startDate") + " - " + period.elementText("endDate"));
		}
		List<String[]> rows = new ArrayList<String[]>();
		for (Element fact : factList(xbrl)) {
			rows.add(new String[] { fact.getQualifiedName(), periods.get(fact.attributeValue("contextRef")), fact.getText() });
		}
		return rows;
	}

	private static String html(List<String[]> rows, String lang) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html lang=\"" + (lang == null ? "it" : escape(lang)) + "\">"
				+ "<head><meta charset=\"UTF-8\"><title>Istanza XBRL</title></head><body>\n"
				+ "<table border=\"1\">\n<tr><th>Elemento</th><th>Periodo</th><th>Valore</th></tr>\n");
		for (String[] row : rows) {
			sb.append("<tr><td>").append(escape(row[0])).append("</td><td>").append(escape(row[1])).append("</td><td>")
					.append(escape(row[2])).append("</td></tr>\n");
		}
		return sb.append("</table>\n</body></html>\n").toString();
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] pdf(List<String[]> rows) throws IOException {
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		List<String> lines = new ArrayList<String>();
		lines.add("Elemento | Periodo | Valore");
		for (String[] row : rows) {
			String line = printable(font, row[0] + " | " + row[1] + " | " + row[2]);
			for (int i = 0; i < line.length(); i += 95) {
				lines.add(line.substring(i, Math.min(line.length(), i + 95)));
			}
		}
		PDDocument document = new PDDocument();
		for (int first = 0; first < lines.size(); first += 50) {
			PDPage page = new PDPage();
			document.addPage(page);
			PDPageContentStream content = new PDPageContentStream(document, page);
			content.beginText();
			content.setFont(font, 9);
			content.setLeading(14);
			content.newLineAtOffset(40, 750);
			for (String line : lines.subList(first, Math.min(lines.size(), first + 50))) {
				content.showText(line);
				content.newLine();
			}
			content.endText();
			content.close();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.save(out);
		document.close();
		return out.toByteArray();
	}

	/** Replaces what the font cannot encode, line breaks included, so that showText takes the line. */
	private static String printable(PDType1Font font, String text) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (char ch : String.valueOf(text).toCharArray()) {
			try {
				font.encode(String.valueOf(ch));
				sb.append(Character.isISOControl(ch) ? ' ' : ch);
			} catch (IllegalArgumentException e) {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	/** The request as commons-fileupload reads it. */
	private static class ExchangeContext implements UploadContext {
		private final HttpExchange exchange;

		ExchangeContext(HttpExchange exchange) {
			this.exchange = exchange;
		}

		public String getCharacterEncoding() {
			return "UTF-8";
		}

		public String getContentType() {
			return exchange.getRequestHeaders().getFirst("Content-Type");
		}

		@Deprecated
		public int getContentLength() {
			return (int) contentLength();
		}

		public long contentLength() {
			String length = exchange.getRequestHeaders().getFirst("Content-Length");
			return length == null ? -1 : Long.parseLong(length);
		}

		public InputStream getInputStream() throws IOException {
			return exchange.getRequestBody();
		}
	}
}
