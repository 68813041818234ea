/*
 * Checks the signed-in award search. login returns a client that holds the session, and getANA
 * reads awards through that client. The cases are two itineraries with next-day legs, an unknown
 * destination and a wrong password. Each search needs a client from login first.
 */
package parser.ana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;

import parser.model.Award;
import parser.model.Flight;
import stubs.StandIn;

/** The ANA award search with its flight-status look-up, through the stand-in sites. */
public class ANAParserTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once before any test in this class, and every test depends on it.
        StandIn.start();
    }

    @Test
    public void signedInSearchReadsCabinsLegsAndDates() throws Exception {
        DefaultHttpClient client = ANAParser.login("YOUR_MEMBER_NUMBER", "YOUR_PASSWORD");
        List<Award> awards = new ANAParser().getANA(client, "2016:03:23", "SYD", "BKK", 2);
        assertEquals(2, awards.size());

        Award overnight = awards.get(0);
        assertNotNull(overnight.getEconomy());
        // Economy is set while Business stays null, so a cabin without a fare is expected as null
        // here.
        assertNull(overnight.getBusiness());
        assertEquals("22:40", overnight.getTotalDuration());
        Flight first = overnight.getFlights().get(0);
        assertEquals("NH880", first.getFlight());
        assertEquals("SYD", first.getDepartAirport());
        assertEquals("HND", first.getArriveAirport());
        assertEquals("Tokyo(Haneda)", first.getArrivePlace());
        // The arrival and the next leg's departure fall on the day after the search date, so dates
        // are read for each leg rather than copied from the request.
        assertEquals("2016:03:24", first.getArriveDate());
        assertEquals("05:25", first.getArriveTime());
        assertEquals("2016:03:24", overnight.getFlights().get(1).getDepartDate());

        Award dateChange = awards.get(1);
        assertNull(dateChange.getBusiness());
        // A total of 33:00 shows that hours above 24 stay in the hour field.
        assertEquals("33:00", dateChange.getTotalDuration());
        Flight second = dateChange.getFlights().get(1);
        assertEquals("NRT", second.getDepartAirport());
        assertEquals("2016:03:24", second.getDepartDate());
        assertEquals("10:55", second.getDepartTime());
        assertEquals("BKK", second.getArriveAirport());
    }

    @Test
    public void searchAnsweredWithAPageFindsNoAwards() throws Exception {
        DefaultHttpClient client = ANAParser.login("YOUR_MEMBER_NUMBER", "YOUR_PASSWORD");
        // The unknown destination gets a page back instead of results, and getANA must return an
        // empty list rather than throw.
        assertTrue(new ANAParser().getANA(client, "2016:03:23", "SYD", "XXX", 2).isEmpty());
    }

    /**
     * The 20000 ms timeout fails the test if a search without a session hangs instead of failing.
     */
    @Test(timeout = 20000)
    public void searchWithoutASignedInSessionFails() throws Exception {
        DefaultHttpClient client = ANAParser.login("YOUR_MEMBER_NUMBER", "wrong");
        try {
            // This call must throw IOException; reaching fail means a session that is not signed
            // in produced results.
            new ANAParser().getANA(client, "2016:03:23", "SYD", "BKK", 2);
            fail("a session that is not signed in gave results");
        } catch (IOException expected) {
        }
    }
}
