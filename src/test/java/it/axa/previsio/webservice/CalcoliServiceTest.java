/*
 * Calls the calculation service client directly against the replacement server, with no activity.
 * The handler given to the client only collects reported exceptions, so a test checks both the
 * returned list and what was reported. The last test calls the HTTP and XML helpers on their own.
 */
package it.axa.previsio.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.axa.previsio.exception.CalcolaPensioneException;
import it.axa.previsio.model.DatiInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * CalcoliService's calls as the app makes them: envelope from WSRequest, POST through
 * HttpConnector to the replacement of the service, reply read back into DatiInput.
 */
@RunWith(RobolectricTestRunner.class)
public class CalcoliServiceTest {

	/**
	 * A new instance per test, so the list starts empty each time.
	 */
	private final List<Exception> reported = new ArrayList<Exception>();
	private final CalcoliService service = new CalcoliService(new IWsdl2CodeEvents() {
		public void Wsdl2CodeStartedRequest() {
		}

		public void Wsdl2CodeFinished(int methodId, Object data) {
		}

		public void Wsdl2CodeFinishedWithException(Exception ex) {
			reported.add(ex);
		}

		public void Wsdl2CodeEndedRequest(int mode) {
		}
	});

	@Before
	public void start() throws Exception {
		StubServers.start();
	}

	@Test
	public void theInputsReachTheServiceAndItsOutputsComeBackAsLists() {
		List<DatiInput> out = service.calcolaAxaMps(inputs());
		assertTrue(reported.isEmpty());
		assertEquals(4, out.size());
		// 12 * 100 + 30.000 * 6,91% * 50% + 200
		assertEquals("CONTRIBUZIONEFIP", out.get(2).getKey());
		// 30.000 × 6,91% = 2.073, and half of that is 1.036,50, which VERSTFRVAFIP holds; adding
		// 1.200 and 200 gives 2.436,50.
		assertEquals("2.436,50", out.get(2).getStringValue());
		assertEquals("VERSTFRVAFIP", out.get(3).getKey());
		assertEquals("1.036,50", out.get(3).getStringValue());

		List<DatiInput> in = new ArrayList<DatiInput>();
		in.add(new DatiInput("ETA", "46"));
		in.add(new DatiInput("DATANASC", "15-06-1980"));
		in.add(new DatiInput("NUMEROFONDO", "1"));
		in.add(new DatiInput("ULTIMOREDDITO", "30.000,00"));
		in.add(new DatiInput("ANNIDICONTRIBUZIONE", "20"));
		out = service.calcolaPubblica(in);
		assertEquals("SVILANNPEN", out.get(0).getKey());
		assertEquals(4, out.get(0).getValue().size());
		// Born in June 1980, retirement at 67 falls in June 2047.
		assertEquals("06/2047", out.get(0).getValue().get(0));
	}

	@Test
	public void anErroreReplyReachesTheHandlerWithItsText() {
		List<DatiInput> in = inputs();
		// Index 5 is VERSTFRFIP in inputs(); set replaces that entry, so that order matters.
		in.set(5, new DatiInput("VERSTFRFIP", "120"));
		// An error reply gives null and a CalcolaPensioneException carrying the service's own
		// text.
		assertNull(service.calcolaAxaMps(in));
		assertEquals(1, reported.size());
		assertEquals("La quota del TFR non può superare il 100%", ((CalcolaPensioneException) reported.get(0)).getError());
	}

	@Test
	public void aFaultIsAnIOExceptionAndOnlyTheNamedElementsAreRead() throws Exception {
		try {
			HttpConnector.executeRequest(service.url, "<not-soap/>");
			fail();
		} catch (IOException e) {
			// The server answers 500 to a body that is not SOAP, and executeRequest turns that
			// into an IOException.
			assertTrue(e.getMessage().startsWith("HTTP 500"));
		}
		List<String> found = WSRequest.getResponseListString(
				"<e xmlns:x='http://irsaservizi'><x:aReturn>A=1</x:aReturn><b>B=2</b><aReturn>C=3;4</aReturn></e>", "aReturn");
		// Only elements named aReturn are read, with a prefix or without; b is skipped and the
		// text comes back as is, ";" included.
		assertEquals("[A=1, C=3;4]", found.toString());
	}

	private static List<DatiInput> inputs() {
		List<DatiInput> in = new ArrayList<DatiInput>();
		in.add(new DatiInput("DATANASC", "15-06-1980"));
		in.add(new DatiInput("ETAPENS", "67"));
		in.add(new DatiInput("SESSO", "M"));
		in.add(new DatiInput("RETRIBUZIONE", "30000"));
		in.add(new DatiInput("VERSDIPFIP", "100"));
		in.add(new DatiInput("VERSTFRFIP", "50"));
		in.add(new DatiInput("VERSDATFIP", "200"));
		in.add(new DatiInput("LINEAFIP", "1"));
		return in;
	}
}
