/**
 * Replacement of the insurer's document site (www.insurer.example) that DownloadFragment downloads
 * from: each of the 11 document paths the app names answers a one-page PDF, made on the fly, whose
 * text names that document and the path it was asked for; any other path answers 404.
 */
package stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class DocumentServer {

	private static final String FONDI = "/pertefamiglia/integrapensione/documents/";

	/** Document path (as the app writes it in its URL) -> fund and document. */
	private static final Map<String, String[]> DOCUMENTS = new LinkedHashMap<>();

	static {
		add(FONDI + "previdenza_per_te/regolamento.pdf", "Previdenza per Te", "Regolamento");
		add(FONDI + "previdenza_per_te/prevperte_notainformativa.pdf", "Previdenza per Te", "Nota Informativa");
		add(FONDI + "previdenza_in_azienda/regolamento.pdf", "Previdenza in Azienda", "Regolamento");
		add(FONDI + "previdenza_in_azienda/previnazienda_notainformativa.pdf", "Previdenza in Azienda", "Nota Informativa");
		add(FONDI + "previdenzapersonale/regolamento.pdf", "Previdenza Personale", "Regolamento");
		add(FONDI + "previdenzapersonale/nota%20informativa.pdf", "Previdenza Personale", "Nota Informativa");
		add(FONDI + "previdenzapersonale/31032012_prevpers_condizionigenerali.pdf", "Previdenza Personale", "Condizioni Generali di Contratto");
		add(FONDI + "previdenzaattiva/regolamento.pdf", "Previdenza Attiva", "Regolamento");
		add(FONDI + "previdenzaattiva/nota%20informativa.pdf", "Previdenza Attiva", "Nota Informativa");
		add(FONDI + "previdenzaattiva/31032012_prevatt_condizionigenerali.pdf", "Previdenza Attiva", "Condizioni Generali di Contratto");
		add("/Servizi/PrevidenzaExample/PerLaPersona/CalcolaPensione/Calcolo/Documents/prospetto_Irsa_nota_17_11.pdf", "Calcola pensione", "Note Metodologiche");
	}

	private DocumentServer() {
	}

	private static void add(String path, String fund, String document) {
		DOCUMENTS.put(path, new String[] { fund, document });
	}

	static void register(HttpServer server) {
		// the shared server holds the other replacements too: only the site's two folders come here,
		// any other path gets the server's own 404
		server.createContext(FONDI, DocumentServer::handle);
		server.createContext("/Servizi/PrevidenzaExample/", DocumentServer::handle);
	}

	private static void handle(HttpExchange ex) throws IOException {
		// the raw path keeps %20 as the app wrote it
		String path = ex.getRequestURI().getRawPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		String[] doc = DOCUMENTS.get(path);
		if (doc == null || !"GET".equals(ex.getRequestMethod()) || host == null || !host.startsWith("www.insurer.example")) {
			StubServers.sendText(ex, 404, "text/plain", "Not found: " + path);
			return;
		}
		byte[] pdf = Pdf.page(Arrays.asList(doc[0] + " - Fondo Pensione", doc[1], path));
		StubServers.send(ex, 200, "application/pdf", pdf);
	}
}
