package com.talbero.stampeweb;

import com.talbero.datasource.JasperDataSourceFactory;
import com.talbero.exception.StampeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JExcelApiExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.w3c.dom.Document;

/**
 * Definisce un oggetto atto alla generazione di una stampa.<br>
 * Il concetto base della classe è rappresentato 
 * dall'<i>engine</i> di <code>Jasperreports</code> per 
 * la generazione al volo di quanto definito nel <i>template</i>
 * compilato (<code>jasper</code>) del report.<br>
 * La stampa che si ottiene può essere destinata ad un file <code>pdf</code>
 * ovvero ad un <code>xls</code>.<br>
 * Il modulo di stampa consente le seguenti personalizzazioni:
 * <ul>
 * <li>definizione di parametri inclusi nel report</li>
 * <li>definizione di una collezione di dati</li>
 * <li>definizione di un documento xml</li>
 * </ul>
 * Lo scopo è quello di stabilire i parametri e le sorgenti dati da utilizzare
 * prima che la stampa possa uscire dalla pagina web di destinazione.
 *
 */
public class CidStampeEx {
	/**
	 * Collezione di parametri del report
	 */
	private Map parameters = new HashMap();
	/**
	 * Nome del file jasper di definizione <i>template</i>
	 * del report
	 */
	private String templateName;
	/**
	 * Connessione di messo al database
	 */
	private java.sql.Connection dbConnection;
	/**
	 * Collezione ovvero lista di bean
	 */
	private Collection dataSourceCollection = null;
	/**
	 * Filtro xPath da applicare al documento
	 * xml definito come <i>datasource</i>
	 */
	private String xPathFilter;
	/**
	 * Documento xml da utilizzare in sorgente stampa
	 */
	private Document dataSourceXml = null;
	/**
	 * Stringa di testo rappresentante un documento
	 * XML da utilizzare in sorgente stampa
	 */
	private String dataSourceXmlText = null;

	/**
	 * Costruttore di default per produzione di stampa <i>pdf</i> ovvero 
	 * <i>xls</i> in ambito web; il template e le sorgenti dati vanno
	 * impostati prima della chiamata di generazione report.
	 */
	public CidStampeEx() {
		dbConnection=null;
	}

	/**
	 * Costruttore puntuale per la creazione di un nuovo oggetto contenitore 
	 * di stampa, che prende come parametro
	 * il nome del file <code>jasper</code> identificante il <i>template</i> 
	 * della struttura di stampa.
	 *  
	 * @param nomeTemplate specifica il nome del file <code>jasper</code> 
	 * della stampa desiderata
	 */
	public CidStampeEx(String nomeTemplate) {
		this();
		this.templateName = nomeTemplate;
	}

	/**
	 * Costruttore puntuale per la creazione di un nuovo oggetto contenitore di stampa, 
	 * che prende come parametro
	 * il nome del file <code>jasper</code> identificante il <i>template</i> della struttura 
	 * di stampa, la collezione
	 * di parametri adatta al report ed infine la sorgente dati sottoforma di
	 * collezione di bean.
	 *   
	 * @param nomeTemplate specifica il nome del file <code>jasper</code> 
	 * della stampa desiderata
	 * @param parametri mappa dei parametri del report
	 * @param collezioneDati collezione di bean da utilizzare come sorgente dati
	 * 
	 */
	public CidStampeEx(String nomeTemplate, Map parametri, Collection collezioneDati) {
		this(nomeTemplate);
		// The caller's map is kept by reference, so addParam and the XLS flag write into it. A
		// null map is replaced by a new one on the first addParam or fill.
		this.parameters = parametri;
		this.dataSourceCollection = collezioneDati;
	}

	/**
	 * Assegna come nome di output della stampa (file .pdf o
	 * .xls generati al momento) il valore passato nel metodo.
	 * Il valore deve essere compatibile con un nome file valido del
	 * filesystem in uso.
	 * 
	 * @param nomeFinePagina il nome del file da associare all'attributo
	 * di nome file della request
	 * @param req request http
	 */
	public void setOutputFileName(String nomeFinePagina, HttpServletRequest req) {
		// The name travels as the request attribute "__outputFileName__". It must be set before
		// displayPDF or displayXlS forwards. A null request is ignored.
		if (req != null)
			req.setAttribute("__outputFileName__", nomeFinePagina);
	}

	/**
	 * Innesca la visualizzazione di una stampa (metodo richiamato finale)
	 * di tipo <i>pdf</i> nella pagina jsp di destinazione.
	 * 
	 * @param appContext contesto della applicazione web risiedente nel motore
	 * @param request request http
	 * @param response response http
	 * @param resultPageName nome della pagina di ritorno
	 * @throws com.talbero.exception.StampeException
	 * 
	 */
	public void displayPDF(final ServletContext appContext, final HttpServletRequest request, final HttpServletResponse response, final String resultPageName)
	throws StampeException {
		try {
			// generatePDF already wraps failures in StampeException. Caught again below, the
			// message carries the prefix twice, e.g. "Errore nella generazione del file PDF -
			// Errore nella generazione del file PDF - <cause>".
			final byte[] reportBytes = this.generatePDF(appContext);
			// Code 1 marks PDF and 2 marks XLS in the "cidStampeType" attribute. This code is how
			// the destination page can tell the two formats apart.
			final int contentTypePDF = 1;
			this.forwardDisplay(appContext, request, response, reportBytes, contentTypePDF, resultPageName);
			System.out.println( ">> Fine di displayPDF <<" );
		} catch (Exception e) {
			Logger.getLogger("global").log(Level.SEVERE, null, e);	
			e.printStackTrace();
			throw new StampeException("Errore nella generazione del file PDF - "+e.getMessage());
		} catch (Error e) {
			Logger.getLogger("global").log(Level.SEVERE, null, e);
			e.printStackTrace();
			throw new StampeException("Errore nella generazione del file PDF - "+e.getMessage());		
		}

	}

	/**
	 * Aggiunge al gruppo di parametri lo specifico nome-valore.
	 * Come nome parametro va passato il nome identificativo
	 * del parametro definito nella stampa.
	 * 
	 * @param key nome del parametro da utilizzare
	 * @param value valore del parametro
	 * 
	 */
	public void addParam(Object key, Object value) {
		// This covers a null map passed to the three-argument constructor.
		if (this.parameters==null) {
			this.parameters = new HashMap();
		}
		this.parameters.put(key, value);
	}

	/**
	 * Innesca la visualizzazione del file <code>xls</code>
	 * risultato in generazione.
	 *  
	 * @param appContext contesto della applicazione web risiedente nel motore
	 * @param request request http
	 * @param response response http
	 * @param resultPageName nome della pagina di ritorno
	 * @throws com.talbero.exception.StampeException
	 * 
	 */
	public void displayXlS(final ServletContext appContext, final HttpServletRequest request, final HttpServletResponse response, final String resultPageName)
   	throws StampeException {
		InputStream is = null;
		// The isStampaXls flag stays in the parameter map after this call. A later PDF run on the
		// same object still passes it as true.
		try {

			//Creo il jasper Print
			this.addParam("isStampaXls", Boolean.TRUE);
			is = this.loadTemplateStream(appContext, this.templateName);
			JasperPrint jp = this.fillReport(is);

			//Esporto in xls
			JExcelApiExporter exporter = new JExcelApiExporter();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			exporter.setParameter(JExcelApiExporterParameter.JASPER_PRINT, jp);
			exporter.setParameter( JExcelApiExporterParameter.OUTPUT_STREAM, baos );
			
			// All pages go into a single sheet. Numbers and dates keep their cell types instead of
			// becoming text, and empty space between rows is dropped.
			exporter.setParameter(JExcelApiExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
			exporter.setParameter(JExcelApiExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
			exporter.setParameter(JExcelApiExporterParameter.IS_FONT_SIZE_FIX_ENABLED, Boolean.TRUE);
			exporter.setParameter(JExcelApiExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
			exporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
			
			exporter.exportReport();

			// The code scheme is the same as in displayPDF: 2 means XLS.
			final int contentTypeXLS = 2;
			this.forwardDisplay(appContext, request, response, baos.toByteArray(), contentTypeXLS, resultPageName);
		} catch (Exception e) {
			Logger.getLogger("global").log(Level.SEVERE, null, e);
			throw new StampeException("Errore nella generazione del file XLS - "+e.getMessage());
		} finally {
			// Close failures are only logged, so they cannot replace the exception thrown from the
			// try block.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				Logger.getLogger("global").log(Level.SEVERE, null, e);
			}
		}
	}

	/**
	 * Innesca la visualizzazione del file risultato di
	 * generato mediante uno stream di byte memorizzato.
	 * Contenuto e tipo di file sono passati alla pagina di
	 * destinazione come attributi della request.
	 * 
	 * @param appContext contesto della applicazione web risiedente nel motore
	 * @param request request http
	 * @param response response http
	 * @param contenuto byte stream di prodotto dal calcolo stampa
	 * @param typeFile tipo di file (<i>pdf</i>, <i>xls</i>)
	 * @param resultPageName nome della pagina di ritorno
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */
	protected void forwardDisplay(final ServletContext appContext, final HttpServletRequest request, final HttpServletResponse response, final byte[] contenuto, 
			final int typeFile, final String resultPageName) 
	throws ServletException, IOException {

		//Imposto per la pagina che mostra la jsp i 2 parametri del contenuto e del tipo di file
		request.setAttribute ("cidStampeContent", contenuto);
		// The attributes are visible to the destination page only because they are set before the
		// forward. With a null page name they are set but nothing is forwarded, and the response
		// is left to the caller.
		request.setAttribute ("cidStampeType", new Integer(typeFile));

		//Inoltro alla pagina di destinazione
		if (resultPageName!= null) {
			final RequestDispatcher view = request.getRequestDispatcher(resultPageName);
			view.forward(request, response);      
		}
	}

	/**
	 * Carica il <i>template</i> della stampa.
	 * 
	 * @param appContext contesto della applicazione web risiedente nel motore
	 * @param nomeTemplate nome del template della stampa
	 * @return torna l'oggetto <code>InputStream</code> 
	 * associato al file <code>jasper</code>
	 * @throws com.talbero.exception.StampeException
	 * 
	 */
	protected InputStream loadTemplateStream(final ServletContext appContext, final String nomeTemplate) 
	throws StampeException {
		// The name is a path inside the web application and starts with '/'. A missing resource
		// gives null, which is handed on to fillReport as is.
		return appContext.getResourceAsStream(nomeTemplate);
	}

	/**
	 * Procedura cardine in grado di forgiare
	 * una <i>stampa</i> <i>pdf</i> ovvero <i>xls</i>
	 * utilizzando lo stream del template ed il <i>datasource</i>
	 * impostato (connessione db, collezione di bean, xml o vuoto).
	 * 
	 * @param template e' lo stream del file di tipo <code>jasper</code>
	 * @return il <code>JasperPrint</code> contenente le pagine di stampa
	 * @throws com.talbero.exception.StampeException
	 * @throws net.sf.jasperreports.engine.JRException
	 */
	protected JasperPrint fillReport(InputStream template) 
	throws StampeException, JRException, Exception {

		JRDataSource ds = null;
		JasperPrint jp = null;
		InputStream is = null;
		try {
			//DISTINGUO IL TIPO DI DATASOURCE PREVISTO

			//a) BEAN LIST DATASOURCE
			if (this.getDataSourceCollection()!=null) {
				// Only one data source is used, in this order: bean collection, DOM Document, XML
				// text, empty. A collection set alongside XML hides the XML.
				ds = JasperDataSourceFactory.getBeanCollectionDataSource(
						this.getDataSourceCollection());
			} else if (this.getDataSourceXml()!=null) { 
				//b) XML DATASOURCE
				if (this.getXPathFilter()==null) {
					ds = JasperDataSourceFactory.getXmlDataSource(this.getDataSourceXml());
				} else {
					ds = JasperDataSourceFactory.getXmlDataSource(this.getDataSourceXml(), this.getXPathFilter());
				}
			} else if (this.getDataSourceXmlText()!=null) {
				//b) XML DATASOURCE TRASMESSO SOTTOFORMA DI TEXT STAMPA
				is = new ByteArrayInputStream(this.getDataSourceXmlText().getBytes("UTF-8"));
				// The text was encoded as UTF-8 just above, so it should declare UTF-8 or no
				// encoding. The same optional XPath filter applies as for the Document.
				if (this.getXPathFilter()==null) {
					ds = JasperDataSourceFactory.getXmlDataSource(is);
				} else {
					ds = JasperDataSourceFactory.getXmlDataSource(is, this.getXPathFilter());
				}
			} else { 
				//c) EMPTY DATASOURCE
				ds = JasperDataSourceFactory.getEmptyDataSource();
			}
			//ASSEGNO I PARAMETRI
			if (this.parameters==null) {
				//Se mi hanno inizializzato il template senza parametri inventiamosene uno
				this.parameters = new HashMap();
			}
			//RUNNO L'ENGINE DI JASPERREPORTS CON I PARAMETRI CONTENUTI
			//E LA CONNESSIONE DB OPPURE IL DATASOURCE
			if (this.getDbConnection()!=null) {
				// A connection, once set, wins over every other source. The report is filled from
				// the connection, and the data source chosen above is built but not used.
				jp = JasperFillManager.fillReport(template, this.parameters, this.getDbConnection());
			} else {
				jp = JasperFillManager.fillReport(template, this.parameters, ds);
			}
		} catch (JRException jrEx) {
			throw jrEx;
		} catch (Exception ex) {
			throw ex;
		} finally {
			//Chiudiamo lo stream trasmesso
			try {
				// The text stream is closed only after fillReport has returned, so the data source
				// can read it for the whole fill. The template stream is left to whoever passed it
				// in.
				if (is!=null) {
					is.close();
				}
			} catch (Exception e1) {
				//Non rilancio eventuali eccezioni di chiusura
			}
		}

		return jp;
	}

	/**
	 * Genera un array di byte che
	 * rappresenta un pdf risultato dall'applicazione
	 * del <i>template</i> in ingresso 
	 * 
	 * @param appContext contesto della applicazione web risiedente nel motore
	 * @return un array di byte
	 * @throws com.talbero.exception.StampeException
	 */
	public byte[] generatePDF(final ServletContext appContext) 
	throws StampeException {
		byte[] pdfData = null;
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {
			System.out.println ( ">> Inizio di generatePDF <<" );
			
			
			//CREO LO STREAM DI INPUT DEL TEMPLATE E LO STREAM DI OUTPUT SUL BYTES
			is = this.loadTemplateStream(appContext, this.templateName);
			// The report is filled while the JASPER_PRINT parameter is set. A failed fill stops
			// before any export, and no bytes are returned.
			bos = new ByteArrayOutputStream();
			
			//APPLICO L' EXPORTER rispetto ai settaggi
			final JRPdfExporter exporter = new JRPdfExporter();

			//IMPOSTA IL PARAMETRO RELATIVO ALL'ENCODING
			exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "ISO-8859-1");

			//IMPOSTA PARAMETRI RIFERITI A STREAM ED ENGINE JASPER 
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, bos);

			// SETTO LA JASPERPRINT CON L'ENGINE GENERATOR
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, this.fillReport(is));

			//RUNNO 
			exporter.exportReport();
			System.out.println ( "Creato un file pdf di: "+bos.size()+" bytes !" );

			System.out.println ( ">> Fine di generatePDF <<" );
			
			pdfData = bos.toByteArray();
		} catch (Exception e) {
			Logger.getLogger("global").log(Level.SEVERE, null, e);
			e.printStackTrace();
			throw new StampeException("Errore nella generazione del file PDF - "+e.getMessage());
		} catch (Error e) {
			Logger.getLogger("global").log(Level.SEVERE, null, e);
			e.printStackTrace();
			throw new StampeException("Errore nella generazione del file PDF - "+e.getMessage());		
		} finally {
			// Closing a ByteArrayOutputStream has no effect. The bytes were already copied out by
			// toByteArray.
			if (bos!= null) try {bos.close(); } catch (Exception e) {e.printStackTrace();}
			try { if (is != null) { is.close();}} catch (Exception e) {Logger.getLogger("global").log(Level.SEVERE, null, e);}
		}

		return pdfData;
	}

	/**
	 * Genera un array di byte che
	 * rappresenta un pdf risultato dall'applicazione
	 * del <i>template</i> in ingresso 
	 * 
	 * @param inps stream <i>jasper</i> in formato inputstream
	 * @return un array di byte
	 * @throws com.talbero.exception.StampeException
	 */
	public byte[] generatePDF(final InputStream inps) 
	throws StampeException {
		// This overload always closes the given stream. Use the boolean form to keep it open.
		return generatePDF(inps,true);
	}

	/**
	 * Genera un array di byte che
	 * rappresenta un pdf risultato dall'applicazione
	 * del <i>template</i> in ingresso 
	 * 
	 * @param inps stream <i>jasper</i> in formato inputstream
	 * @param bCloseInputStream flag che indica se chiudere l'input stream o meno
	 * @return un array di byte
	 * @throws com.talbero.exception.StampeException
	 */
	public byte[] generatePDF(final InputStream inps, boolean bCloseInputStream) 
	throws StampeException {
		byte[] pdfData = null;
		ByteArrayOutputStream bos = null;
		try {
			System.out.println ( ">> Inizio di generatePDF <<" );
			
			
			//CREO LO STREAM DI OUTPUT SUL BYTES
			bos = new ByteArrayOutputStream();
			
			//APPLICO L' EXPORTER rispetto ai settaggi
			final JRPdfExporter exporter = new JRPdfExporter();

			//IMPOSTA IL PARAMETRO RELATIVO ALL'ENCODING
			exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "ISO-8859-1");

			//IMPOSTA PARAMETRI RIFERITI A STREAM ED ENGINE JASPER 
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, bos);

			// SETTO LA JASPERPRINT CON L'ENGINE GENERATOR
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, this.fillReport(inps));

			//RUNNO 
			exporter.exportReport();
			System.out.println ( "Creato un file pdf di: "+bos.size()+" bytes !" );

			System.out.println ( ">> Fine di generatePDF <<" );
			
			pdfData = bos.toByteArray();
		} catch (Exception e) {
			Logger.getLogger("global").log(Level.SEVERE, null, e);
			e.printStackTrace();
			throw new StampeException("Errore nella generazione del file PDF - "+e.getMessage());
		} catch (Error e) {
			Logger.getLogger("global").log(Level.SEVERE, null, e);
			e.printStackTrace();
			throw new StampeException("Errore nella generazione del file PDF - "+e.getMessage());		
		} finally {
			if (bos!= null) try {bos.close(); } catch (Exception e) {e.printStackTrace();}
			// With bCloseInputStream false, the caller keeps the stream and must close it.
			try { if (bCloseInputStream && inps != null) { inps.close();}} catch (Exception e) {Logger.getLogger("global").log(Level.SEVERE, null, e);}
		}

		return pdfData;
	}


	/**
	 * Connessione adibita ad uso database
	 * da aprire all'esterno mediante driver
	 * opportuni.
	 * 
	 * @return l'oggetto <code>Connection</code> da utilizzare
	 * per la stampa
	 */
	public java.sql.Connection getDbConnection() {
		return this.dbConnection;
	}

	/**
	 * Assegna la connessione da utilizzare
	 * per l'applicazione dei dati alla stampa.
	 * 
	 * @param dbCon connessione db
	 */

	public void setDbConnection(final java.sql.Connection dbCon) {
		// This class uses the connection but never closes it. Opening and closing stay with the
		// caller.
		this.dbConnection = dbCon;
	}

	/**
	 * A collection takes precedence over both XML forms in fillReport.
	 */
	public Collection getDataSourceCollection() {
		return this.dataSourceCollection;
	}

	public void setDataSourceCollection(Collection collection) {
		this.dataSourceCollection = collection;
	}

	public Document getDataSourceXml() {
		return this.dataSourceXml;
	}

	public void setDataSourceXml(Document xml) {
		this.dataSourceXml = xml;
	}

	public String getDataSourceXmlText() {
		return this.dataSourceXmlText;
	}

	/**
	 * The text is turned into UTF-8 bytes before parsing.
	 */
	public void setDataSourceXmlText(String xml) {
		this.dataSourceXmlText = xml;
	}

	public String getXPathFilter() {
		return this.xPathFilter;
	}

	/**
	 * The filter applies to both the Document and the text form. Null means no filter.
	 */
	public void setXPathFilter(String xPath) {
		this.xPathFilter = xPath;
	}

	/**
	 * Torna l'hashmap dei parametri correnetemente
	 * inseriti nella stampa
	 * 
	 * @return jasperreport parameters
	 * 
	 */
	public Map getReportParameters() {
		// This returns the live map, so changes made through it reach the next fill.
		return this.parameters;
	}


}
