package com.talbero.example;

import com.talbero.exception.StampeException;
import com.talbero.stampeweb.CidStampeEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example web application: an embedded Jetty on localhost (port from the setting example.port,
 * 8080 by default) plays the web container's part.
 * GET /stampa?nome=Anna&amp;nome=Bruno&amp;formato=pdf (or formato=xls) prints one row a name
 * through CidStampeEx, which forwards to /contenuto; that page writes the report back.
 */
public class ExampleServer {

	public static final String TEMPLATE = "/persone.jasper";

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("example.port", "8080"));
		// The template is compiled at start-up into the context's resource base, where
		// CidStampeEx finds it by name.
		Path base = Files.createTempDirectory("stampeweb");
		try (InputStream jrxml = ExampleServer.class.getResourceAsStream("/persone.jrxml");
				OutputStream jasper = Files.newOutputStream(base.resolve(TEMPLATE.substring(1)))) {
			JasperCompileManager.compileReportToStream(jrxml, jasper);
		}
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(base.toString());
		context.addServlet(StampaServlet.class, "/stampa");
		context.addServlet(ContenutoServlet.class, "/contenuto");
		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		System.out.println("Example on http://localhost:" + port + "/stampa?nome=Anna&nome=Bruno&formato=pdf");
		server.join();
	}

	/** The bean of each row: its property nome fills the field nome. */
	public static class Persona {
		private final String nome;

		public Persona(String nome) {
			this.nome = nome;
		}

		public String getNome() {
			return nome;
		}
	}

	/** Builds the report from the request and displays it through /contenuto. */
	public static class StampaServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			List<Persona> persone = new ArrayList<Persona>();
			String[] nomi = req.getParameterValues("nome");
			for (int i = 0; nomi != null && i < nomi.length; i++) {
				persone.add(new Persona(nomi[i]));
			}
			CidStampeEx stampa = new CidStampeEx(TEMPLATE, new HashMap(), persone);
			stampa.addParam("titolo", "Elenco persone");
			boolean xls = "xls".equals(req.getParameter("formato"));
			stampa.setOutputFileName(xls ? "persone.xls" : "persone.pdf", req);
			try {
				if (xls) {
					stampa.displayXlS(getServletContext(), req, resp, "/contenuto");
				} else {
					stampa.displayPDF(getServletContext(), req, resp, "/contenuto");
				}
			} catch (StampeException e) {
				throw new ServletException(e.getMessage());
			}
		}
	}

	/** The destination page: writes cidStampeContent as the type cidStampeType says. */
	public static class ContenutoServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			byte[] contenuto = (byte[]) req.getAttribute("cidStampeContent");
			int tipo = ((Integer) req.getAttribute("cidStampeType")).intValue();
			resp.setContentType(tipo == 2 ? "application/vnd.ms-excel" : "application/pdf");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + req.getAttribute("__outputFileName__") + "\"");
			resp.setContentLength(contenuto.length);
			resp.getOutputStream().write(contenuto);
		}
	}
}
