/*
 * Exercises MMParser end to end. login gives an HTTP client that carries the session.
 * getMilesAndMore takes that client with the account number, outbound and return dates, airports,
 * passengers, cabin and trip type, and returns a ComplexAward holding separate outbound and return
 * lists. The ParserThread test builds a search by hand from the client's proxy, cookies and
 * credentials plus a portal page fetched in advance. Every test logs in afresh, so no session is
 * shared between tests.
 */
package parser.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;

import parser.model.Award;
import parser.model.Flight;
import parser.utils.ComplexAward;
import parser.utils.Utils;
import stubs.StandIn;

/** The Miles & More login and award search, through the stand-in site and proxy. */
public class MMParserTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void roundTripFillsBothLists() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        DefaultHttpClient client = MMParser.login("992003000000001", "mmpassword");
        // TYPE_RT asks for both directions, so the 04/21 return date fills the return list as well
        // as the outbound one.
        ComplexAward result = new MMParser().getMilesAndMore(client, "992003000000001", sdf.parse("04/14/2016"),
                sdf.parse("04/21/2016"), "FRA", "JFK", 1, "E", MMParser.TYPE_RT);
        assertEquals(2, result.getOnewayList().size());
        Award connecting = result.getOnewayList().get(1);
        assertEquals("14:05", connecting.getTotalDuration());
        assertEquals("MUC", connecting.getFlights().get(1).getDepartPlace());
        assertEquals("A346", connecting.getFlights().get(1).getAircraft());
        assertEquals("30000", connecting.getEconomy().getMileage());

        assertEquals(1, result.getReturnAward().size());
        Award back = result.getReturnAward().get(0);
        // The return award's direction is 1.
        assertEquals(1, back.getDirection());
        assertEquals("10:10", back.getTotalDuration());
        Flight first = back.getFlights().get(0);
        assertEquals("JFK", first.getDepartPlace());
        // Dates here are year:month:day with colons, not the dashes of the Etihad results. The
        // first return leg leaves on 04/21 and lands on 04/22 at 07:35, so the second leg departs
        // on the later day.
        assertEquals("2016:04:21", first.getDepartDate());
        assertEquals("2016:04:22", first.getArriveDate());
        assertEquals("07:35", first.getArriveTime());
        Flight second = back.getFlights().get(1);
        assertEquals("2016:04:22", second.getDepartDate());
        assertEquals("FRA", second.getArrivePlace());
        assertEquals("30000", back.getEconomy().getMileage());
    }

    @Test
    public void emptyOutboundKeepsTheReturnFlights() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        DefaultHttpClient client = MMParser.login("992003000000001", "mmpassword");
        ComplexAward result = new MMParser().getMilesAndMore(client, "992003000000001", sdf.parse("04/15/2016"),
                sdf.parse("04/21/2016"), "FRA", "JFK", 1, "E", MMParser.TYPE_RT);
        // An outbound date with no awards leaves the outbound list empty but must not stop the
        // return search from filling its own list.
        assertTrue(result.getOnewayList().isEmpty());
        assertEquals(1, result.getReturnAward().size());
    }

    @Test
    public void aSecondAttemptSearchesFromTheSamePortalPage() throws Exception {
        // Fetches the spend portal page once with the logged-in client, so both parse calls below
        // start from the same HTML without reloading it.
        DefaultHttpClient client = MMParser.login("992003000000001", "mmpassword");
        String portal = Utils.responseToString(client.execute(
                new HttpGet("https://www.miles-and-more.com/online/myportal/mam/de/spend?l=en&cid=18002")).getEntity().getContent());
        MMParser parser = new MMParser();
        // ParserThread is an inner class, so it needs the parser as its outer instance and also
        // takes it as an argument. The cabin is given twice, both times as E, and the trip type is
        // one way.
        MMParser.ParserThread search = parser.new ParserThread((HttpHost) client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY),
                client.getCookieStore().getCookies(), portal, "992003000000001", "04/14/2016", "04/21/2016", "FRA", "JFK", "E", "E", 1,
                parser, client.getCredentialsProvider(), MMParser.TYPE_OW);
        // The first parse must succeed, and its list is thrown away. The second parse, on the same
        // object and portal page, must still find both outbound awards, so one parse leaves that
        // page usable for another.
        assertTrue(search.parse(new LinkedList<Award>()));
        List<Award> again = new LinkedList<Award>();
        assertTrue(search.parse(again));
        assertEquals(2, again.size());
    }

    @Test
    public void wrongPasswordGivesNoClient() throws Exception {
        // A rejected password gives null rather than an exception, so a caller must check the
        // client before using it.
        assertNull(MMParser.login("992003000000001", "wrong"));
    }
}
