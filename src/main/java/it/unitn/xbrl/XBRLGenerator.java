/*
 * Builds XBRL instances from spreadsheet workbooks and imports existing instances back into
 * workbooks, working in a directory named after the tax date under the current working directory.
 * One of getNewXBRLInstance, getPreCompXBRLInstance, getImportXBRLInstance or clearSheets sets
 * modelPath. The view and export methods then read modelPath through createXBRLInstanceTmp, which
 * writes a temporary .xbrl file from the QDim mapping files. That file goes to a remote transform
 * service for HTML or PDF viewing, or to a remote validation service and then to a user-chosen
 * path. readResponse passes validation results back through the shared fields xbrlValidation and
 * tebeWarnings, which exportXBRLInstance reads right after validating.
 */
package it.unitn.xbrl;

import com.centerkey.utils.BareBonesBrowserLaunch;

import it.galtelio.banx.teni.xbrl.QDimToXBRLNS;
import it.galtelio.xbrl.ni.ui.MyDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang.SystemUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XBRLGenerator {

   /**
    * Per-date working root; every path below is built from it, and it is relative, so it resolves
    * against the process working directory.
    */
   private String rootDir;
   private String templateExcelPath;
   /**
    * Workbook that generation reads and import fills; null until one of the workbook-choosing
    * methods has run.
    */
   private String modelPath;
   private String xbrlImport;
   private String xmlImport;
   private String xbrlOutput;
   private String xmlOutput;
   
	/**
	 * Field initializers run before this body, so log is usable here even though it is declared
	 * below, and taxDate's "" default is overwritten by the assignment.
	 */
	public XBRLGenerator(String taxDate) {
		
		if (log.isDebugEnabled())	log.debug("XBRLGenerator - costruttore");	    

		if (log.isDebugEnabled())	log.debug("creazione dir temporanee");	
		rootDir= "XBRL_NI_GENERATOR/"+taxDate;
		this.taxDate = taxDate;
		templateExcelPath =  rootDir + "/template/workbookese.xls";
		
		if (log.isDebugEnabled())	log.debug("rootDir: "+rootDir);	
	    	
		// Both temporary folders must exist before createXBRLInstanceTmp and getImportXBRLInstance
		// write into them; if either cannot be created the whole JVM exits with status -1.
		File tmpExcelDir = new File(rootDir + File.separator + "tmp" + File.separator+"excel");
	    File tmpXmlDir = new File(rootDir + File.separator + "tmp" + File.separator + "xml");
	    
	    if (!tmpExcelDir.exists())
	    {
	    	if (log.isDebugEnabled())	log.debug("La dir "+tmpExcelDir.getAbsolutePath()+" NON esiste. La creo!");
	    	boolean dirCreated = tmpExcelDir.mkdirs();
	    	if (!dirCreated) 
	    	{
	    		log.error("IMPOSSIBILE CREARE DIR DI LAVORO "+tmpExcelDir.getAbsolutePath());
	    		System.exit(-1);
	    	}
	    }
	    if (!tmpXmlDir.exists())
	    {
	    	if (log.isDebugEnabled())	log.debug("La dir "+tmpXmlDir.getAbsolutePath()+" NON esiste. La creo!");
	    	boolean dirCreated = tmpXmlDir.mkdirs();
	    	if (!dirCreated) 
	    	{
	    		log.error("IMPOSSIBILE CREARE DIR DI LAVORO "+tmpXmlDir.getAbsolutePath());
	    		System.exit(-1);
	    	}
	    }
	}

	/**
	 * Stays "KO" until readResponse copies the service's returnCode into it; exportXBRLInstance
	 * copies the file only when it reads "OK".
	 */
	private String xbrlValidation = "KO";
	/**
	 * Used only if setTaxoDate finds no itcc-ci namespace in report.xml; otherwise replaced by the
	 * date read there.
	 */
	private String taxoDate = "2013-04-02";
	private String tool = "XBRL_NI_GENERATOR";
	private String versionComment = "";
	private String warning = "";
	private String tebeWarnings = "";
	/**
	 * Workbook language copied from Data.wbLang; viewXBRLInstance sends it to the service only
	 * when it is "de".
	 */
	private String lang = "";
	private String taxDate = "";
	private Logger log = Logger.getLogger(getClass());

	/**
	 * Returns the path of the temporary .xbrl file, or null after an error dialog when any
	 * exception escapes. Callers must have set modelPath first.
	 */
	private String createXBRLInstanceTmp() {
		try {
			
			if (log.isDebugEnabled())	log.debug(" entro in createXBRLInstanceTmp s");
			
			QDimToXBRLNS Q;

			String dirPath = rootDir + "/QDim";

			QDimData Data = new QDimData();

			if (log.isDebugEnabled())	log.debug("1 dirPath:  " + dirPath);
			Q = new QDimToXBRLNS();
			if (log.isDebugEnabled())	log.debug("2 dirPath:  " + dirPath);
			// mapping.xml, report.xml and dimension.xml all come from the per-date QDim folder,
			// and the two maps are built from them before any conversion runs.
			Q.mappingDoc = Q.readXMLQDimFile(dirPath, "mapping.xml");
			Q.reportDoc = Q.readXMLQDimFile(dirPath, "report.xml");
			Q.dimensionDoc = Q.readXMLQDimFile(dirPath, "dimension.xml");

			Q.setMappingMap(Q.mappingDoc);
			Q.setDimensionMap(Q.dimensionDoc);
			
			if (log.isDebugEnabled())	log.debug(" inizializzazioni mapping report e dimensioni fatte");
			
			xmlOutput = rootDir + "/tmp/xml/instance_out.xml";

			String tempXbrl = rootDir + "/tmp/xml/instance_out.xbrl";

			// The workbook at modelPath is converted to an XML string with the mapping map; the
			// same string is both saved and parsed below.
			String doc = Data.getXMLInstance(modelPath, Q.mappingMap);

			if (log.isDebugEnabled())	log.debug("saveXMLFile(doc," + xmlOutput + ")");
			// saveXMLFile swallows its own exceptions, so a failed save does not stop generation;
			// the parse on the next step uses the in-memory string, not the saved file.
			saveXMLFile(doc, xmlOutput);

			Q.qDimDataDoc = Q.readXmlDocStr(doc);
			
			// Any taxDate that matches neither of the first two dates gets the third version
			// string. The comparison ignores case.
			if(taxDate.equalsIgnoreCase("2014-11-17"))
				versionComment = "XBRLCOMPILER;COMPNAME=EXAMPLECORP;COMPCODE=00000000000;TOOL=" + tool + ";VER=TAX 20141117 - release 10-12-2015" + ";";
			else if(taxDate.equalsIgnoreCase("2015-12-14"))
				versionComment = "XBRLCOMPILER;COMPNAME=EXAMPLECORP;COMPCODE=00000000000;TOOL=" + tool + ";VER=TAX 20151214 - release 16-12-2015" + ";";
			else
				versionComment = "XBRLCOMPILER;COMPNAME=EXAMPLECORP;COMPCODE=00000000000;TOOL=" + tool + ";VER=TAX 20161114 - release 20-01-2017" + ";";
			
			// The version comment must be chosen before this call because it is passed into the
			// transform that writes instance_out.xbrl.
			Q.transformXMLQDimData(tempXbrl, versionComment);
			
			lang = Data.wbLang;
			if (log.isDebugEnabled())	log.info("Lang = "+lang);
			
			// Stored in the warning field as well as shown here; both checks run after the
			// transform, whose QDimToXBRLNS object they read.
			warning = dupliErrors(Q, Data);
			
			String celErr = cellErrors(Q, Data);
			
			StringBuilder message = new StringBuilder();
			if (warning.length() > 0){
				message.append("\n--------------------------------------------------------------------------\n");
				message.append(warning);
			} 
			if (celErr.length() > 0){
				message.append("\n--------------------------------------------------------------------------\n");
				message.append(celErr);
			} 
			// The dialog appears only if either check found something, and it does not stop the
			// method: the .xbrl path is still returned.
			if (message.length() > 0){
			    String intMessage = "Anomalie riscontrate in fase di generazione dell'istanza XBRL:\n\n";
				new MyDialog(intMessage + message, JOptionPane.WARNING_MESSAGE);
			}

			return tempXbrl;
			
		} catch (IOException e) {
			log.error(e);
			new MyDialog("Impossibile creare l'istanza XBRL dal file Excel.\n Verificare il file e riprovare.", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		catch (Exception e) {
			log.error(e);
			new MyDialog("Impossibile creare l'istanza XBRL dal file Excel.\n Verificare il file e riprovare.", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	/**
	 * Builds one paragraph per code in Data.cellErr, naming the worksheet and cell; returns ""
	 * when the list is empty, so callers test length to decide whether to show anything.
	 */
	private String cellErrors(QDimToXBRLNS Q, QDimData Data) {
		StringBuilder sb = new StringBuilder();
		
		if (Data.cellErr.size() > 0) {
			String code;
			String name;
			String foglio;
			Iterator errIter = Data.cellErr.iterator();
			while (errIter.hasNext()){
				code = (String) errIter.next();
				name = Data.cellNameFromCode(Q, code);
				foglio = Data.worksheetNameFromCode(code);
				sb.append("- Foglio " + foglio + ": non è possibile inserire un valore nella cella '" + name + "'; tale valore sarà ignorato.\n\n");
			}
		}
		String res = sb.toString();
		if (res.length()>0)
			log.error(res);
		return res;
	}
	
	/**
	 * Import counterpart of cellErrors: first lists Q.transformErrors, then one paragraph per
	 * too-long value in Data.cellErrImport. Logged at error level when not empty.
	 */
	private String cellErrorsImport(QDimToXBRLNS Q, QDimData Data) {
		StringBuilder sb = new StringBuilder();
		
		if(Q.transformErrors.length() > 0){
			sb.append("I seguenti elementi sono presenti nell'istanza importata, ma non sono presenti nella tassonomia, pertanto verranno ignorati:\n\n");
			sb.append(Q.transformErrors);
			sb.append("\n");
		}
		
		if (Data.cellErrImport.size() > 0) {
			String code;
			String name;
			String foglio;
			Iterator errIter = Data.cellErrImport.iterator();
			while (errIter.hasNext()){
				code = (String) errIter.next();
				foglio = Data.worksheetNameFromCode(code);
				// Every occurrence of " 1" is removed from the report name, so "Bilancio 1" is
				// shown as "Bilancio".
				name = Data.reportNameFromCode(Q, foglio).replaceAll(" 1", "");
				sb.append("- Foglio " + foglio + " ("+name + "): non è possibile importare il valore perchè troppo lungo; tale valore sarà ignorato.\n\n");
			}
		}
		String res = sb.toString();
		if (res.length()>0)
			log.error(res);
		return res;
	}

	/**
	 * Values of up to 30 characters are returned unchanged; a 45-character value becomes its first
	 * 30 characters plus "...", 33 in all.
	 */
	private String shortVal(String val)
	{
		if (val.length() <=30) return val;
		
		return val.substring(0,30)+"...";
	}
	
	/**
	 * Each key of dupliErrorMap is a pair {cell code, value} for the original cell, mapped to a
	 * list of pairs for cells whose value differs; one message paragraph is written per differing
	 * cell.
	 */
	@SuppressWarnings("unchecked")
	private String dupliErrors(QDimToXBRLNS Q, QDimData Data) {
		StringBuilder sb = new StringBuilder();

		String[] dup;
		String[] dupEntry;
		String dupliName;
		String dupliVal;
		String name;
		String val;
		String foglio;
		String dupliFoglio;
		if (Q.dupliErrorMap.size() > 0) {
			Iterator dupliIter = Q.dupliErrorMap.keySet().iterator();
			while (dupliIter.hasNext()){
				// The key is the same array object taken from keySet, so the get below finds its
				// list even though arrays compare by identity.
				dup = (String[]) dupliIter.next();

				// Recupero i dati originari
				name = Data.cellNameFromCode(Q, dup[0]);
				foglio = Data.worksheetNameFromCode(dup[0]);
				val = shortVal(dup[1]);

				// Ciclo su tutti i duplicati
				Iterator dupEntryIter = Q.dupliErrorMap.get(dup).listIterator();
				while (dupEntryIter.hasNext()){

					dupEntry = (String[]) dupEntryIter.next();
					
					dupliName = Data.cellNameFromCode(Q, dupEntry[0]);
					dupliVal = shortVal(dupEntry[1]);
					dupliFoglio = Data.worksheetNameFromCode(dupEntry[0]);
					
					// The message tells the user that the duplicate's value will be replaced by
					// the original's; both values are shortened by shortVal first.
					sb.append("- Foglio " + dupliFoglio + ": il valore '"+dupliVal+"' dell'elemento '"+ dupliName  + "' non coincide con il valore '"+val+"' dell'elemento '" +  name + "' nel foglio " + foglio + ": il valore  '"+dupliVal+"' sarà sostituito con in valore '"+val+"'.\n\n");
				}
			}
		}
		String res = sb.toString();
		if (res.length()>0)
			log.error(res);
		return res;
	}

	/**
	 * Walks the validation response: esito gives the return code and message, details/errors gives
	 * the error text returned to the caller, and details/warnings fills tebeWarnings as a side
	 * effect. A missing esito, details, errors or warnings element makes element() return null, so
	 * the call throws NullPointerException.
	 */
	private String readResponse(Document doc) {
		Element esito = doc.getRootElement().element("esito");

		StringBuilder message = new StringBuilder();
		StringBuilder sbWarning = new StringBuilder();

		// Saved before anything else so exportXBRLInstance can test it once this method returns.
		xbrlValidation = esito.element("returnCode").getText();

		message.append(esito.elementText("returnMessage") + "\n");

		Element details = doc.getRootElement().element("details");

		Element curError;
		Element curHints;
		// Each error becomes a separated block with code and description; the "Suggerimenti:"
		// header is added only when at least one hint exists.
		List errorList = details.element("errors").elements("error");
		ListIterator errorIter = errorList.listIterator();
		while (errorIter.hasNext()) {
			curError = (Element) errorIter.next();
			message.append("\n--------------------------------------------------------------------------\n");
			message.append("Errore " + curError.elementText("code") + ": " + curError.elementText("description") + "\n\n");
			
			curHints = curError.element("hints");
			if (curHints!=null){
				List hintList = curHints.elements("hint");
				ListIterator hintIter = hintList.listIterator();
				if (hintIter.hasNext()){
					message.append("Suggerimenti:\n");
				}
				while (hintIter.hasNext()){
					Element curHint = (Element) hintIter.next();
					message.append("- "+curHint.getText()+"\n");
				}
			}
		}
		
		Element curWarning;
		List warningList = details.element("warnings").elements("warning");
		ListIterator warningIter = warningList.listIterator();
		while (warningIter.hasNext()) {
			curWarning = (Element) warningIter.next();
			// Only warnings with code "WC" are kept; all others are dropped from tebeWarnings.
			if (curWarning.elementText("code").equals("WC")) {
				sbWarning.append("\n--------------------------------------------------------------------------\n");
				sbWarning.append("Errore " + curWarning.elementText("code") + ": " + curWarning.elementText("description") + "\n\n");
				
				Element curEls = curWarning.element("elements");
				if (curEls!=null){
					List elList = curEls.elements("element");
					ListIterator elIter = elList.listIterator();
					if (elIter.hasNext()){
						sbWarning.append("Dettagli:\n");
					}
					while (elIter.hasNext()){
						Element curEl = (Element) elIter.next();
						sbWarning.append("- "+curEl.getText()+"\n\n");
					}
				}
			}
		}
		// Replaced on every call, so warnings from a previous validation do not carry over once a
		// response has been read.
		tebeWarnings = sbWarning.toString();
		
		return message.toString();
	}

	// Visualizza l'istanza in un altro formato
	// (HTML, PDF)
	public void viewXBRLInstance(String textFileName, String output, String lang) {

		// Uploads the instance to the transform service and opens the returned document. Any
		// non-200 status or I/O failure sets test to false, and the finally block then shows a
		// connection-error dialog.
		CloseableHttpClient client = HttpClients.createDefault();
		boolean test = true;

		File file = new File(textFileName);
		// The system property xbrl.transform.url, when set, replaces the default endpoint.
		HttpPost post = new HttpPost(System.getProperty("xbrl.transform.url", "http://transform.example/teniWeb/TebeServiceTransformRequest"));

		FileBody fileBody = new FileBody(file);
		StringBody serviceBody = new StringBody("view", ContentType.MULTIPART_FORM_DATA);
		StringBody outputBody = new StringBody(output, ContentType.MULTIPART_FORM_DATA);
		StringBody tokenBody = new StringBody("YOUR_SERVICE_TOKEN", ContentType.MULTIPART_FORM_DATA);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.addPart("xbrlInstanceCompletePath", fileBody);
		builder.addPart("serviceRequired", serviceBody);
		builder.addPart("outputTF", outputBody);
		builder.addPart("token", tokenBody);
		// The language part is sent only for "de"; any other value, including "", leaves it to the
		// service default.
		if (lang.equals("de")){
			StringBody langBody = new StringBody(lang, ContentType.MULTIPART_FORM_DATA);
			builder.addPart("tfLanguage", langBody);
		}
		HttpEntity entity = builder.build();

		post.setEntity(entity);

		try {
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			log.info("statusCode="+statusCode);
			
			// On 200 the body is copied byte by byte to the instance path plus the format suffix,
			// for example instance_out.xbrl.html, and that file is opened in the browser.
			if (statusCode == 200) {
				HttpEntity entityRes = response.getEntity();
				
				BufferedInputStream bis = new BufferedInputStream(entityRes.getContent());
				String filePath = textFileName + "." + output;
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
				int inByte;
				while((inByte = bis.read()) != -1) bos.write(inByte);
				bis.close();
				bos.close();
				BareBonesBrowserLaunch.openURL(new File(filePath).getCanonicalPath());	
			}
			else{
				test = false;
			}
		} catch (ClientProtocolException e) {
			log.error("Errore di connessione");
			log.debug(e.getStackTrace());
			test = false;
		} catch (IOException e) {
			log.error("Errore di connessione");
			log.debug(e.getStackTrace());
			test = false;
		}
		finally{
			if (!test){
				new MyDialog ("Errore di connessione.\n Verificare il proprio collegamento a internet e riprovare più tardi.", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	// Valida l'istanza ed eventualmente restituisce messaggi di errore
	public String validateXBRLInstance(String textFileName) {

		// Returns the readable result text from readResponse, or null when the status is not 200,
		// the call fails, or the body cannot be parsed. A null result leaves xbrlValidation
		// unchanged.
		CloseableHttpClient client = HttpClients.createDefault();

		File file = new File(textFileName);
		// The system property xbrl.validate.url, when set, replaces the default endpoint.
		HttpPost post = new HttpPost(System.getProperty("xbrl.validate.url", "http://validate.example/teniWeb/TebeServiceValidateRequest"));

		FileBody fileBody = new FileBody(file);
		StringBody serviceBody = new StringBody("validate", ContentType.MULTIPART_FORM_DATA);
		StringBody warningsBody = new StringBody("true", ContentType.MULTIPART_FORM_DATA);
		StringBody tokenBody = new StringBody("YOUR_SERVICE_TOKEN", ContentType.MULTIPART_FORM_DATA);
		StringBody responseBody = new StringBody("xml", ContentType.MULTIPART_FORM_DATA);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.addPart("xbrlInstanceCompletePath", fileBody);
		builder.addPart("serviceRequired", serviceBody);
		builder.addPart("showWarnings", warningsBody);
		builder.addPart("token", tokenBody);
		builder.addPart("teberesponse", responseBody);

		HttpEntity entity = builder.build();
		post.setEntity(entity);
		try {

			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			log.info("statusCode="+statusCode);
			if(statusCode != 200) return null;
			HttpEntity entityRes = response.getEntity();
			SAXReader reader = new SAXReader();
			try {
				// Nessuna entità esterna nella risposta del servizio
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// External entities and external DTDs are switched off before reading the
				// response; if the parser does not support a feature, setFeature throws
				// SAXException and the method returns null.
				Document document = reader.read(entityRes.getContent());
				return readResponse(document);
			} catch (IllegalStateException e) {
				log.error("Errore di connessione");
				log.debug(e.getStackTrace());
				return null;
			} catch (DocumentException e) {
				log.error("Errore di connessione");
				log.debug(e.getStackTrace());
				return null;
			} catch (SAXException e) {
				log.error("Errore di connessione");
				log.debug(e.getStackTrace());
				return null;
			}
		} catch (ClientProtocolException e) {
			log.error("Errore di connessione");
			log.debug(e.getStackTrace());
		} catch (IOException e) {
			log.error("Errore di connessione");
			log.debug(e.getStackTrace());
		}
		return null;
	}

	// Visualizza l'istanza XBRL dal foglio Excel in formato HTML
	public void viewInstance() {
		// Skips the transform call when generation failed, since createXBRLInstanceTmp has already
		// shown its own error dialog.
		String XBRLInstanceTmp = createXBRLInstanceTmp();
		if (XBRLInstanceTmp != null)
			viewXBRLInstance(XBRLInstanceTmp, "html", lang);
	}

	// Visualizza l'istanza XBRL dal foglio Excel in formato PDF
	public void viewPDF() {
		String XBRLInstanceTmp = createXBRLInstanceTmp();
		if (XBRLInstanceTmp != null)
			viewXBRLInstance(XBRLInstanceTmp, "pdf", lang);
	}

	// Esporta il file in formato XBRL
	public String exportXBRLInstance() {
		// Asks for the destination first, then generates and validates, and copies the file only
		// after a successful validation. Returns modelPath, which this method does not change; a
		// cancelled dialog does nothing else.
		try {
			JFileChooser fc = new JFileChooser();

			int returnVal = fc.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				xbrlOutput = fc.getSelectedFile().getAbsolutePath();

				if (log.isDebugEnabled()) log.debug("xbrlOutput:"+xbrlOutput);

				String XBRLInstanceTmp = createXBRLInstanceTmp();

				if (XBRLInstanceTmp != null) {

					if (log.isDebugEnabled()) log.debug("sto validando l'istanza XBRL");

					String validation = validateXBRLInstance(XBRLInstanceTmp);

					// The null test matters because xbrlValidation may still hold "OK" from an
					// earlier run when this validation never reached readResponse.
					if (xbrlValidation.equals("OK") && validation != null) {

						copyFile(XBRLInstanceTmp, xbrlOutput);
						
						if (!tebeWarnings.equals("")){
							new MyDialog (tebeWarnings, JOptionPane.WARNING_MESSAGE);
						}

						JOptionPane.showMessageDialog(new JFrame(),"Istanza XBRL generata correttamente in " + xbrlOutput,"XBRL Generator",JOptionPane.INFORMATION_MESSAGE);
					}
					else if (validation != null){
						new MyDialog (validation + tebeWarnings, JOptionPane.ERROR_MESSAGE);
					}
					else{
						new MyDialog("Errore di connessione.\n Verificare il proprio collegamento a internet e riprovare più tardi.", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		} catch (IOException e) {
			log.error(e);
		} catch (Exception e) {
			log.error(e);
		}
		return modelPath;
	}

	// Colloca il file template nella cartella di lavoro e
	// lo apre con Excel
	public boolean getNewXBRLInstance(String balanceType) {

		// Returns true only if the copied workbook exists; the spreadsheet program is started
		// without waiting for it.
		boolean retVal = false;

		if (log.isDebugEnabled()) log.debug("getNewXBRLInstance...");

		try {
			// Copio il template nella tmp dir

			modelPath = new File(rootDir + "/tmp/excel/istanza.xls").getCanonicalPath();
			
			// Every type, "ese" too, sets the template path, so an earlier type does not stay.
			templateExcelPath = rootDir + "/template/workbook" + balanceType + ".xls";

			if (log.isDebugEnabled()) log.debug("modelPath: " + modelPath);
			
			if (log.isDebugEnabled()) log.debug("copyFile(" + templateExcelPath + "," + modelPath + ")");
			// The template for the balance type, for example workbookese.xls for "ese", overwrites
			// any earlier istanza.xls.
			copyFile(templateExcelPath, modelPath);

			// Avvio excel con il template da compilare
			String[] commands = new String[] { "cmd", "/c", "start", "\"IstanzaXBRL\"", modelPath };
			// On Windows, start treats the first quoted argument as the window title, so the
			// workbook path is the file it opens.
			if (SystemUtils.IS_OS_LINUX){
				commands = new String[] { "bash", "localc", modelPath };
			}
			Runtime.getRuntime().exec(commands);

			if (new File(modelPath).exists()) {
				retVal = true;
			}
		} catch (IOException e) {
			log.error(e);
		}

		return retVal;
	}

	// Consente all'utente di selezionare un file precompilato
	// e termina lanciando Excel
	public boolean getPreCompXBRLInstance() {

		if (log.isDebugEnabled()) log.debug("getPreCompXBRLInstance...");

		boolean retVal = false;

		try {
			JFileChooser fc = new JFileChooser();

			int returnVal = fc.showOpenDialog(null);

			// in caso di successo apro excel con il file selezionato
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// The user's own file becomes modelPath without being copied, so later generation
				// reads that file directly.
				modelPath = fc.getSelectedFile().getAbsolutePath();
				
				// Avvio excel con il file da compilare
				String[] commands = new String[] {"cmd", "/c", "start", "\"IstanzaXBRL\"", modelPath };
				if (SystemUtils.IS_OS_LINUX)
					commands = new String[] { "bash","localc", modelPath };
				Runtime.getRuntime().exec(commands);

				if (new File(modelPath).exists()) {
					retVal = true;
				}
			}
		} catch (IOException e) {
			log.error(e);
		}

		return retVal;
	}

	// Consente all'utente di selezionare un file XBRL da importare
	// e termina lanciando Excel con la modelPath compilata
	public boolean getImportXBRLInstance() {

		boolean retVal = false;

		if (log.isDebugEnabled()) log.debug("getImportXBRLInstance...");

		try {

			JFileChooser fc = new JFileChooser();

			int returnVal = fc.showOpenDialog(null);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// Import path: mapping and report are loaded, the taxonomy date is read, the
				// instance is parsed and converted to QDim XML, saved as tmp/xml/instance.xml, and
				// its values are written into a fresh copy of the matching template.
				xbrlImport = fc.getSelectedFile().getAbsolutePath();
				xmlImport = rootDir + "/tmp/xml/instance.xml";

				if (log.isDebugEnabled()) log.debug("xbrlImport: " + xbrlImport);

				QDimToXBRLNS Q;
				QDimData Data = new QDimData();

				String dirPath = (rootDir + "/QDim");

				// Inizializzo gli oggetti necessari alla conversione QDim di una
				// istanza preesistente
				Q = new QDimToXBRLNS();
				Q.mappingDoc = Q.readXMLQDimFile(dirPath, "mapping.xml");
				Q.reportDoc = Q.readXMLQDimFile(dirPath, "report.xml");
				Q.setMappingMap(Q.mappingDoc);
				// Must run before changeTaxoDate below, which receives the taxoDate this call
				// sets.
				setTaxoDate(Q.reportDoc);
				
				Q.XBRLInstanceDoc = Data.changeTaxoDate(parseXML(xbrlImport), taxoDate);
				
				String balanceType = getBalanceType(Q.XBRLInstanceDoc);
				
				if (log.isDebugEnabled()) log.debug("Tipo bilancio: "+balanceType);
				
				String xbrlInstanceStr = Q.transformXBRLInstanceStr();
				
				Document doc = DocumentHelper.parseText(xbrlInstanceStr);

				saveXMLFile(xbrlInstanceStr, xmlImport);
				
				
				// The balance type read from schemaRef picks the template, so an "ese" instance is
				// imported into workbookese.xls.
				templateExcelPath = rootDir + "/template/workbook" + balanceType + ".xls";
				
				modelPath = new File(rootDir + "/tmp/excel/istanza.xls").getCanonicalPath();
				
				if (log.isDebugEnabled()) log.debug("modelPath: " + modelPath);
				if (log.isDebugEnabled()) log.debug("copyFile(" + templateExcelPath + "," + modelPath + ")");
				copyFile(templateExcelPath, modelPath);

				// Values go into the fresh copy at modelPath; the anomaly dialog that follows does
				// not stop the spreadsheet from being launched.
				Data.importXMLInstance(modelPath, doc, Q.mappingMap);
				
				String celErrImport = cellErrorsImport(Q, Data);
				StringBuilder message = new StringBuilder();
				
				if (celErrImport.length() > 0){
					message.append("\n--------------------------------------------------------------------------\n");
					message.append(celErrImport);
				} 
				if (message.length() > 0){
					String intMessage = "Anomalie riscontrate in fase di importazione dell'istanza XBRL:\n\n";
					new MyDialog(intMessage + message, JOptionPane.WARNING_MESSAGE);
				}
				
				// Avvio excel con il template da compilare
				String[] commands = new String[] { "cmd", "/c", "start","\"IstanzaXBRL\"", modelPath };
				if (SystemUtils.IS_OS_LINUX){
					commands = new String[] { "bash", "localc", modelPath };
				}
				Runtime.getRuntime().exec(commands);

				// The single & evaluates both checks; success needs both the saved XML and the
				// workbook to exist.
				if (new File(xmlImport).exists() & new File(modelPath).exists())
					retVal = true;
			}

		} catch (IOException e) {
			log.error(e);
		} catch (Exception e) {
			log.error(e);
		}
		
		return retVal;
	}
	
	/**
	 * Takes the schemaRef href, splits it on "-" and returns the third piece:
	 * "itcc-ci-ese-2014-11-17.xsd" gives "ese". An href with fewer than three pieces throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getBalanceType(Document doc)
	{
        Element XBRLRoot = doc.getRootElement();
        return XBRLRoot.element("schemaRef").attributeValue("href").split("-")[2];
	}
	
  /**
   * Looks through the namespaces declared on the report root for the prefix itcc-ci and keeps the
   * text after the last "/" of its URI, so a URI ending in /2016-11-14 yields "2016-11-14".
   * Without such a prefix taxoDate keeps its previous value.
   */
  @SuppressWarnings("unchecked")
	private void setTaxoDate(Document report)
  {

      if (log.isDebugEnabled()) log.debug("Leggo taxoDate dal file QDim");

      Element XBRLRoot = report.getRootElement();

      List nsList = XBRLRoot.declaredNamespaces();
      ListIterator nsIter = nsList.listIterator();

      Namespace curNS;
      while (nsIter.hasNext()) {
          curNS = (Namespace) nsIter.next();
          if (curNS.getPrefix().equals("itcc-ci")) {
              String nsURI = curNS.getURI();
              // With no "/" in the URI, lastIndexOf gives -1, the start becomes 0, and the whole
              // URI is taken.
              taxoDate = nsURI.substring(nsURI.lastIndexOf("/")+1,nsURI.length());
              if (log.isDebugEnabled()) log.debug("Settata taxoDate a "+taxoDate);
          }
      }
  }

	// Svuota tutte le celle che sono state compilate nel file Excel in modo da poter
	// ripartire da zero
	public void clearSheets() {
		
		// The chosen file also becomes modelPath, so later generation uses the cleared workbook;
		// every exception is only logged.
		try{
			JFileChooser fc = new JFileChooser();
	
			int returnVal = fc.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				modelPath = fc.getSelectedFile().getAbsolutePath();
				QDimData Data = new QDimData();
				Data.clearContents(modelPath);
			}
		}
		catch (Exception e) {
			log.error(e);
		}
	}

	// Copia un file dall'indirizzo fromPath all'indirizzo toPath
	private static void copyFile(String fromPath, String toPath) throws IOException {

		// Copies through a 1024-byte buffer and overwrites any existing destination.
		File inputFile = new File(fromPath);
		File outputFile = new File(toPath);

		InputStream in = new FileInputStream(inputFile);
		OutputStream out = new FileOutputStream(outputFile);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	// Crea un tree mirror del documento XML di input
	protected static Document parseXML(String xmlFilePath) throws Exception {

		// Throws on any read or parse failure; getImportXBRLInstance catches it and returns false.
		File xmlFile = new File(xmlFilePath);

		SAXReader reader = new SAXReader();

		// Nessuna entità esterna nel file importato
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Adjacent text nodes are merged and whitespace-only text is dropped, so indentation from
		// the source file does not become text nodes in the tree.
		reader.setMergeAdjacentText(true);
		reader.setStripWhitespaceText(true);

		return reader.read(xmlFile);
	}

	
	// Salva un documento XML su disco
	protected static void saveXMLFile(String strDoc, String path) {
		// Reparses the string and writes it indented. Any failure is only printed, so callers
		// cannot tell whether the file was written.
		try {
			Document document = DocumentHelper.parseText(strDoc);
			OutputFormat format = OutputFormat.createPrettyPrint();
			// The same UTF-8 is used for the declared encoding and for the writer's bytes, so the
			// header matches the content.
			format.setEncoding("UTF-8");
			XMLWriter writer = new XMLWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")), format);
			writer.write(document);
			writer.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
