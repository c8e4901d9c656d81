/*
 * Exercises CidStampeEx the way a web application does, against a template compiled once from
 * persone.jrxml and served only through a mock servlet context. Each test gets fresh instance
 * fields: the bean list, the context, a request bound to it and a response. Results are read back
 * as text, with PDF text taken from page 1 by PdfTextExtractor, XLS cells found through jxl, and a
 * filled JasperPrint reduced to its text elements joined with '|'. The cases cover stream versus
 * context templates, request attributes and forwarding, data source precedence, XML sources with
 * and without an XPath filter, and the error messages for a missing template.
 */
package com.talbero.stampeweb;

import static com.talbero.example.ExampleServer.TEMPLATE;
import static org.junit.jupiter.api.Assertions.*;

import com.talbero.example.ExampleServer.Persona;
import com.talbero.exception.StampeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import jxl.Sheet;
import jxl.Workbook;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;

/**
 * The jobs of CidStampeEx, called as a web application calls them, on the example's template
 * (titolo, one row of nome a record, "Righe: n" at the end).
 */
class CidStampeExTest {

	/**
	 * Two persona records, so the filter /persone/persona yields two rows whose nome field is read
	 * from each record.
	 */
	private static final String XML = "<persone><persona><nome>Anna</nome></persona><persona><nome>Bruno</nome></persona></persone>";
	private static byte[] jasper;

	private final List<Persona> beans = Arrays.asList(new Persona("Anna"), new Persona("Bruno"));
	/**
	 * Any path other than TEMPLATE returns null, which is how /manca.jasper produces a
	 * template-not-found failure.
	 */
	private final MockServletContext context = new MockServletContext() {
		@Override
		public InputStream getResourceAsStream(String path) {
			return TEMPLATE.equals(path) ? new ByteArrayInputStream(jasper) : null;
		}
	};
	private final MockHttpServletRequest request = new MockHttpServletRequest(context);
	private final MockHttpServletResponse response = new MockHttpServletResponse();

	@BeforeAll
	static void compileTemplate() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JasperCompileManager.compileReportToStream(CidStampeExTest.class.getResourceAsStream("/persone.jrxml"), out);
		jasper = out.toByteArray();
	}

	/**
	 * A null template is used by tests that pass the template as a stream and never go through the
	 * context.
	 */
	private CidStampeEx stampa(String template) {
		CidStampeEx stampa = new CidStampeEx(template, new HashMap(), beans);
		stampa.addParam("titolo", "Elenco persone");
		return stampa;
	}

	private static String pdfText(byte[] pdf) throws Exception {
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
	}

	/**
	 * A '|' follows every text element, so two rows give "...|Anna|Bruno|Righe: 2|", and a title
	 * that is the first text element makes the result start with "Secondo|".
	 */
	private static String printText(JasperPrint jp) {
		StringBuilder text = new StringBuilder();
		for (Object page : jp.getPages()) {
			for (Object element : ((JRPrintPage) page).getElements()) {
				if (element instanceof JRPrintText) {
					text.append(((JRPrintText) element).getFullText()).append('|');
				}
			}
		}
		return text.toString();
	}

	/**
	 * Fills from a new stream over the compiled bytes, so the data source is the only variable.
	 */
	private String fill(CidStampeEx stampa) throws Exception {
		return printText(stampa.fillReport(new ByteArrayInputStream(jasper)));
	}

	@Test
	void pdfFromTemplateStreamShowsParameterAndRowsAndClosesStreamOnRequest() throws Exception {
		// An AtomicBoolean lets the anonymous stream record close() from inside its own body.
		final AtomicBoolean closed = new AtomicBoolean();
		InputStream template = new ByteArrayInputStream(jasper) {
			@Override
			public void close() {
				closed.set(true);
			}
		};
		String text = pdfText(stampa(null).generatePDF(template, false));
		assertTrue(text.contains("Elenco persone") && text.contains("Anna") && text.contains("Bruno") && text.contains("Righe: 2"), text);
		// With false as the second argument, generatePDF leaves the caller's stream open.
		assertFalse(closed.get());

		// reset() rewinds the ByteArrayInputStream to its start, so the same template bytes are
		// read a second time.
		template.reset();
		CidStampeEx daSetter = new CidStampeEx();
		daSetter.setDataSourceCollection(beans);
		// The one-argument form closes the stream, which the next assertion checks.
		assertTrue(pdfText(daSetter.generatePDF(template)).contains("Bruno"));
		assertTrue(closed.get());
	}

	@Test
	void pdfFromWebApplicationTemplate() throws Exception {
		String text = pdfText(stampa(TEMPLATE).generatePDF(context));
		assertTrue(text.contains("Elenco persone") && text.contains("Anna") && text.contains("Bruno"), text);
	}

	@Test
	void displayPdfSetsAttributesAndForwards() throws Exception {
		stampa(TEMPLATE).displayPDF(context, request, response, "/contenuto");
		assertEquals("/contenuto", response.getForwardedUrl());
		assertEquals(1, request.getAttribute("cidStampeType"));
		assertTrue(pdfText((byte[]) request.getAttribute("cidStampeContent")).contains("Bruno"));

		MockHttpServletRequest senzaPagina = new MockHttpServletRequest(context);
		MockHttpServletResponse risposta = new MockHttpServletResponse();
		// With a null page the attributes are still set, but nothing is forwarded.
		stampa(TEMPLATE).displayPDF(context, senzaPagina, risposta, null);
		assertEquals(1, senzaPagina.getAttribute("cidStampeType"));
		assertNotNull(senzaPagina.getAttribute("cidStampeContent"));
		assertNull(risposta.getForwardedUrl());
	}

	@Test
	void displayXlsExportsOneSheetAndForwards() throws Exception {
		CidStampeEx stampa = stampa(TEMPLATE);
		stampa.displayXlS(context, request, response, "/contenuto");
		assertEquals("/contenuto", response.getForwardedUrl());
		assertEquals(2, request.getAttribute("cidStampeType"));
		// displayXlS stores Boolean.TRUE under isStampaXls in the same parameter map that
		// getReportParameters returns.
		assertEquals(Boolean.TRUE, stampa.getReportParameters().get("isStampaXls"));
		Workbook xls = Workbook.getWorkbook(new ByteArrayInputStream((byte[]) request.getAttribute("cidStampeContent")));
		assertEquals(1, xls.getNumberOfSheets());
		Sheet sheet = xls.getSheet(0);
		assertNotNull(sheet.findCell("Anna"));
		assertNotNull(sheet.findCell("Bruno"));
	}

	@Test
	void outputFileNameGoesToTheRequestAndNullRequestIsIgnored() {
		CidStampeEx stampa = new CidStampeEx(TEMPLATE);
		stampa.setOutputFileName("persone.pdf", request);
		assertEquals("persone.pdf", request.getAttribute("__outputFileName__"));
		// With a null request the only requirement is that no exception is thrown.
		stampa.setOutputFileName("persone.pdf", null);
	}

	@Test
	void addParamOnNullMapAndLiveParameters() throws Exception {
		// addParam works even when the map passed in is null, and getReportParameters returns the
		// map the fill uses, so the later put of "Secondo" replaces "Primo".
		CidStampeEx stampa = new CidStampeEx(TEMPLATE, null, beans);
		stampa.addParam("titolo", "Primo");
		stampa.getReportParameters().put("titolo", "Secondo");
		assertTrue(fill(stampa).startsWith("Secondo|"));
	}

	@Test
	void xmlDocumentWithAndWithoutFilter() throws Exception {
		CidStampeEx stampa = new CidStampeEx();
		stampa.setDataSourceXml(parse(XML));
		stampa.setXPathFilter("/persone/persona");
		assertTrue(fill(stampa).contains("|Anna|Bruno|Righe: 2|"));

		// Without a filter, the single root element becomes the one record, giving "Righe: 1".
		stampa.setDataSourceXml(parse("<nome>Solo</nome>"));
		stampa.setXPathFilter(null);
		assertTrue(fill(stampa).contains("|Solo|Righe: 1|"));
	}

	@Test
	void xmlTextWithFilter() throws Exception {
		CidStampeEx stampa = new CidStampeEx();
		// The accented name checks that non-ASCII text survives the XML text source.
		stampa.setDataSourceXmlText(XML.replace("Bruno", "Bruno Città"));
		stampa.setXPathFilter("/persone/persona");
		assertTrue(fill(stampa).contains("|Anna|Bruno Città|Righe: 2|"));
	}

	@Test
	void noSourceGivesOneEmptyRecord() throws Exception {
		// With no source at all the fill still yields one record.
		assertTrue(fill(new CidStampeEx()).contains("Righe: 1"));
	}

	@Test
	void connectionWinsOverCollectionThenDocumentThenText() throws Exception {
		// stampa(null) sets the bean collection, which wins over both the document (Carla) and the
		// text (Elena).
		CidStampeEx stampa = stampa(null);
		stampa.setXPathFilter("/persone/persona");
		stampa.setDataSourceXml(parse(XML.replace("Anna", "Carla")));
		stampa.setDataSourceXmlText(XML.replace("Anna", "Elena"));
		assertTrue(fill(stampa).contains("|Anna|Bruno|Righe: 2|"));
		// Once the collection is null, the document is used; the text source with Elena is never
		// reached.
		stampa.setDataSourceCollection(null);
		assertTrue(fill(stampa).contains("|Carla|Bruno|Righe: 2|"));
		stampa.setDataSourceCollection(beans);

		// An in-memory H2 database; once the connection is set it wins over the restored
		// collection and gives the single row Dario.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:stampe")) {
			con.createStatement().execute("CREATE TABLE persone (nome VARCHAR(50))");
			PreparedStatement insert = con.prepareStatement("INSERT INTO persone (nome) VALUES (?)");
			insert.setString(1, "Dario");
			insert.execute();
			stampa.setDbConnection(con);
			assertTrue(fill(stampa).contains("|Dario|Righe: 1|"));
		}
	}

	@Test
	void missingTemplateGivesStampeException() throws Exception {
		String pdf = "Errore nella generazione del file PDF - ";
		StampeException e = assertThrows(StampeException.class, () -> stampa("/manca.jasper").generatePDF(context));
		assertTrue(e.getMessage().startsWith(pdf));
		// displayPDF wraps the failure message of generatePDF inside its own, so the PDF prefix
		// appears twice.
		e = assertThrows(StampeException.class, () -> stampa("/manca.jasper").displayPDF(context, request, response, "/contenuto"));
		assertTrue(e.getMessage().startsWith(pdf + pdf));
		e = assertThrows(StampeException.class, () -> stampa("/manca.jasper").displayXlS(context, request, response, "/contenuto"));
		assertTrue(e.getMessage().startsWith("Errore nella generazione del file XLS - "));
		// A failed display never forwards.
		assertNull(response.getForwardedUrl());
	}

	private static Document parse(String xml) throws Exception {
		// The XML is encoded as UTF-8 bytes, so the parser reads the accented text exactly as
		// written.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
}
