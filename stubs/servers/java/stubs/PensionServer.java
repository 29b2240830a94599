/**
 * Replacement of the pension calculation service (CalcoliService, SOAP 1.1 over https) at
 * /ServiziIrsa/services/Calcoli. It is a plain stand-in for the calculation service, not an
 * actuarial engine: every answer is computed from the request with the simple formulas below.
 * Each input arrives as one datiInput element "KEY=v1;v2"; each output goes back as one
 * OPERATIONReturn element "KEY=v1;v2", amounts in Italian format ("1.234,56"); an input it cannot
 * use gives the single output "ERRORE=message". Input amounts are read as the app's page 4 reads
 * them: with a comma, dots group thousands; without one, a dot is the decimal point.
 *
 * calcolaPubblica (ETA, DATANASC dd-MM-yyyy, NUMEROFONDO, ULTIMOREDDITO, ANNIDICONTRIBUZIONE):
 * four retirement options, at the ages A = max(67, ETA + 1) .. A + 3, as parallel lists:
 *   SVILANNPEN   "MM/yyyy": birth month, birth year + A
 *   SVILETAPEN   A
 *   SVILREDPEN   income then R = ULTIMOREDDITO * 1.01^(A - ETA)
 *   SVILIMPPEN   public pension P = R * min(40, ANNIDICONTRIBUZIONE + A - ETA) * k, with k = 1,75%
 *                a year for employees (NUMEROFONDO 1, 13, 24, 47, 48) and 1,25% for the others
 *   SVILSCOVAPEN gap in euro R - P;  SVILSCOPEN gap in % (R - P) / R * 100
 *   ERRORE when the income is not a positive amount, or ETA - ANNIDICONTRIBUZIONE < 15 (more
 *   years of contribution than a working life allows).
 *
 * calcolaAxaMps (DATANASC, ETAPENS, SESSO, RETRIBUZIONE, VERSDIPFIP, VERSTFRFIP, VERSDATFIP, LINEAFIP):
 *   VERSTFRVAFIP     TFR share in euro: RETRIBUZIONE * 6,91% * VERSTFRFIP / 100
 *   CONTRIBUZIONEFIP yearly contribution C = 12 * VERSDIPFIP + VERSTFRVAFIP + VERSDATFIP
 *   RISPARMIOFIP     min(12 * VERSDIPFIP + VERSDATFIP, 5.164,57) * marginal tax rate of RETRIBUZIONE
 *                    (23% up to 15.000, 27% up to 28.000, 38% up to 50.000, 43% above)
 *   RENDITAFIP       capital K = C * ((1 + r)^n - 1) / r over n = ETAPENS - age years, r by LINEAFIP
 *                    (1: 2%, 5: 2,25%, 2: 3%, 3: 3,75%, 4: 4,5%), paid over (85 - ETAPENS) years
 *                    for SESSO M, (88 - ETAPENS) for F, at least 10: RENDITAFIP = K / years
 *   ERRORE for an amount that is not a number, a TFR share over 100%, an unknown line, or ETAPENS
 *   not after the present age.
 *
 * stampaAxaMps: PDF = base64 of a one-page PDF (stubs.Pdf) stating the name and the figures sent;
 *   ERRORE when NOME or COGNOME is missing.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

final class PensionServer {

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NAMESPACE = "http://irsaservizi";
	private static final Set<String> EMPLOYEES = Set.of("1", "13", "24", "47", "48");
	private static final Map<String, Double> LINE_RATE = Map.of("1", 0.02, "5", 0.0225, "2", 0.03, "3", 0.0375, "4", 0.045);
	private static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("dd-MM-yyyy");

	private PensionServer() {
	}

	static void register(HttpsServer server) {
		server.createContext("/ServiziIrsa/services/Calcoli", PensionServer::handle);
	}

	private static void handle(HttpExchange ex) throws java.io.IOException {
		String operation;
		Map<String, String> in = new LinkedHashMap<>();
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new IllegalArgumentException("POST expected");
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element root = f.newDocumentBuilder()
					.parse(new ByteArrayInputStream(StubServers.readBody(ex).getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement();
			Element call = firstChild(firstChild(root, SOAP_ENV, "Body"), NAMESPACE, null);
			operation = call.getLocalName();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "datiInput".equals(n.getLocalName())) {
					String s = n.getTextContent();
					int eq = s.indexOf('=');
					if (eq > 0)
						in.put(s.substring(0, eq), s.substring(eq + 1).trim());
				}
			}
		} catch (Exception e) {
			fault(ex, "Richiesta non valida: " + e.getMessage());
			return;
		}
		Map<String, String> out;
		try {
			switch (operation) {
			case "calcolaPubblica":
				out = calcolaPubblica(in);
				break;
			case "calcolaAxaMps":
				out = calcolaAxaMps(in);
				break;
			case "stampaAxaMps":
				out = stampaAxaMps(in);
				break;
			default:
				fault(ex, "Operazione sconosciuta: " + operation);
				return;
			}
		} catch (IllegalArgumentException e) {
			out = Map.of("ERRORE", e.getMessage());
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"")
				.append(SOAP_ENV).append("\"><soapenv:Body><").append(operation).append("Response xmlns=\"")
				.append(NAMESPACE).append("\">");
		for (Map.Entry<String, String> e : out.entrySet())
			sb.append('<').append(operation).append("Return>").append(escape(e.getKey() + "=" + e.getValue()))
					.append("</").append(operation).append("Return>");
		sb.append("</").append(operation).append("Response></soapenv:Body></soapenv:Envelope>");
		StubServers.sendText(ex, 200, "text/xml", sb.toString());
	}

	private static Map<String, String> calcolaPubblica(Map<String, String> in) {
		int eta = integer(in, "ETA", "Età");
		int anni = integer(in, "ANNIDICONTRIBUZIONE", "Anni di contribuzione");
		double reddito = amount(in, "ULTIMOREDDITO", "Reddito");
		if (reddito <= 0)
			throw new IllegalArgumentException("Il reddito deve essere maggiore di zero");
		if (eta - anni < 15)
			throw new IllegalArgumentException("Gli anni di contribuzione superano gli anni lavorativi possibili");
		LocalDate birth = birth(in);
		double k = EMPLOYEES.contains(in.getOrDefault("NUMEROFONDO", "")) ? 0.0175 : 0.0125;
		List<String> anno = new ArrayList<>(), etaPen = new ArrayList<>(), imp = new ArrayList<>(), red = new ArrayList<>(),
				scoVa = new ArrayList<>(), sco = new ArrayList<>();
		for (int a = Math.max(67, eta + 1), last = a + 3; a <= last; a++) {
			double r = reddito * Math.pow(1.01, a - eta);
			double p = r * Math.min(40, anni + a - eta) * k;
			anno.add(String.format("%02d/%d", birth.getMonthValue(), birth.getYear() + a));
			etaPen.add(String.valueOf(a));
			red.add(euro(r));
			imp.add(euro(p));
			scoVa.add(euro(r - p));
			sco.add(euro((r - p) / r * 100));
		}
		Map<String, String> out = new LinkedHashMap<>();
		out.put("SVILANNPEN", String.join(";", anno));
		out.put("SVILETAPEN", String.join(";", etaPen));
		out.put("SVILIMPPEN", String.join(";", imp));
		out.put("SVILREDPEN", String.join(";", red));
		out.put("SVILSCOVAPEN", String.join(";", scoVa));
		out.put("SVILSCOPEN", String.join(";", sco));
		return out;
	}

	private static Map<String, String> calcolaAxaMps(Map<String, String> in) {
		int etaPens = integer(in, "ETAPENS", "Età di pensionamento");
		int years = etaPens - Period.between(birth(in), LocalDate.now()).getYears();
		if (years <= 0)
			throw new IllegalArgumentException("L'età di pensionamento deve essere successiva all'età attuale");
		double retribuzione = amount(in, "RETRIBUZIONE", "Retribuzione");
		double mensile = amount(in, "VERSDIPFIP", "Versamento mensile");
		double tfrPerc = amount(in, "VERSTFRFIP", "Quota TFR");
		double datore = amount(in, "VERSDATFIP", "Contributo del datore");
		if (tfrPerc > 100)
			throw new IllegalArgumentException("La quota del TFR non può superare il 100%");
		Double rate = LINE_RATE.get(in.getOrDefault("LINEAFIP", ""));
		if (rate == null)
			throw new IllegalArgumentException("Linea di investimento sconosciuta");
		double tfr = retribuzione * 0.0691 * tfrPerc / 100;
		double contribuzione = 12 * mensile + tfr + datore;
		double aliquota = retribuzione <= 15000 ? 0.23 : retribuzione <= 28000 ? 0.27 : retribuzione <= 50000 ? 0.38 : 0.43;
		double capitale = contribuzione * (Math.pow(1 + rate, years) - 1) / rate;
		int rataAnni = Math.max(10, ("F".equals(in.get("SESSO")) ? 88 : 85) - etaPens);
		Map<String, String> out = new LinkedHashMap<>();
		out.put("RENDITAFIP", euro(capitale / rataAnni));
		out.put("RISPARMIOFIP", euro(Math.min(12 * mensile + datore, 5164.57) * aliquota));
		out.put("CONTRIBUZIONEFIP", euro(contribuzione));
		out.put("VERSTFRVAFIP", euro(tfr));
		return out;
	}

	private static Map<String, String> stampaAxaMps(Map<String, String> in) {
		String nome = in.getOrDefault("NOME", ""), cognome = in.getOrDefault("COGNOME", "");
		if (nome.isEmpty() || cognome.isEmpty())
			throw new IllegalArgumentException("Nome e cognome sono obbligatori");
		List<String> lines = new ArrayList<>();
		lines.add("Prospetto della pensione complementare");
		lines.add("Nome: " + nome + " " + cognome + " - nato/a il " + in.get("DATANASC") + " - sesso " + in.get("SESSO"));
		lines.add("Pensione a " + in.get("ETAPENS") + " anni, nel " + in.get("ANNOPENS"));
		lines.add("Reddito annuo al pensionamento: " + in.get("REDDITOPENSIONE") + " euro");
		lines.add("Pensione pubblica annua: " + in.get("PENSIONE") + " euro - scopertura " + in.get("SCOPENSEL") + " %");
		lines.add("Versamento mensile: " + in.get("VERSDIPFIP") + " euro - quota TFR " + in.get("VERSTFRFIP")
				+ " % - contributo del datore " + in.get("VERSDATFIP") + " euro - linea " + in.get("LINEAFIP"));
		lines.add("Rendita annua dal fondo: " + in.get("RENDITAFIP") + " euro - risparmio fiscale annuo " + in.get("RISPARMIOFIP") + " euro");
		if ("S".equals(in.get("FLAGPRIVACY"))) {
			lines.add("Codice fiscale: " + in.get("CODICEFISCALE") + " - nato/a a " + in.get("COMUNENASCITA"));
			lines.add("Residenza: " + in.get("Indirizzo") + " " + in.get("N_Civico") + ", " + in.get("CAP") + " "
					+ in.get("Comune_Res") + " (" + in.get("Provincia_Res") + ")");
			lines.add("Contatti: " + in.get("MODCONTATTOTEL") + " " + in.get("MODCONTATTOMAIL"));
		}
		lines.add("Compilato il " + in.get("DATACOMPILAZIONE"));
		return Map.of("PDF", Base64.getEncoder().encodeToString(Pdf.page(lines)));
	}

	private static LocalDate birth(Map<String, String> in) {
		try {
			return LocalDate.parse(in.getOrDefault("DATANASC", ""), BIRTH);
		} catch (Exception e) {
			throw new IllegalArgumentException("Data di nascita non valida");
		}
	}

	private static int integer(Map<String, String> in, String key, String name) {
		try {
			return Integer.parseInt(in.getOrDefault(key, ""));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(name + " non valido: " + in.get(key));
		}
	}

	private static double amount(Map<String, String> in, String key, String name) {
		String s = in.getOrDefault(key, "");
		if (s.indexOf(',') >= 0)
			s = s.replace(".", "");
		try {
			return Double.parseDouble(s.replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(name + " non valido: " + in.get(key));
		}
	}

	/** Italian format: "1.234,56". */
	private static String euro(double v) {
		return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ITALY)).format(v);
	}

	private static Element firstChild(Element parent, String ns, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && (name == null || name.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("manca l'elemento " + (name == null ? "dell'operazione" : name));
	}

	private static void fault(HttpExchange ex, String message) throws java.io.IOException {
		StubServers.sendText(ex, 500, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\""
				+ SOAP_ENV + "\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
				+ escape(message) + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
