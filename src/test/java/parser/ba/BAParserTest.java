/*
 * Checks BAParser and BAMParser in four cases. The first is a one-way search with a direct row and
 * a connecting row. The second adds inbound dates. The third repeats one ParserThread's parse on a
 * page from a login made by hand, and the fourth refuses a wrong password. byLegs picks awards by
 * leg count, so the assertions do not depend on result order.
 */
package parser.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import parser.exceptions.IncorrectCredentials;
import parser.model.Award;
import parser.model.Flight;
import parser.utils.Utils;
import stubs.StandIn;

/** The British Airways searches over dates, through the stand-in site. */
public class BAParserTest {
    /**
     * An instance field is safe to share here, because JUnit creates a new test object for each
     * test method.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once before the tests in this class.
        StandIn.start();
    }

    /**
     * Returns the first award with exactly legs flights; for example, 2 picks the connecting
     * award. If none matches, it throws AssertionError with a message instead of returning null.
     */
    private static Award byLegs(List<Award> awards, int legs) {
        for (Award award : awards)
            if (award.getFlights().size() == legs)
                return award;
        throw new AssertionError("no award with " + legs + " legs");
    }

    @Test
    public void oneWaySearchReadsDirectAndConnectingRows() throws Exception {
        List<Award> awards = new BAParser().getBritishAirways("12345678", "secret",
                Collections.singletonList(sdf.parse("03/10/2016")), "LHR", "JFK", "E", 1);
        assertEquals(2, awards.size());
        Award direct = byLegs(awards, 1);
        Flight flight = direct.getFlights().get(0);
        assertEquals("BA117", flight.getFlight());
        assertEquals("10 Mar 2016", flight.getDepartDate());
        assertEquals("JFK", flight.getArriveAirport());
        assertEquals("07:45", direct.getTotalDuration());
        // Miles and tax are compared as site text, with thousands commas kept.
        assertEquals("13,000", direct.getEconomy().getMileage());
        assertEquals("187.20", direct.getEconomy().getTax());
        // PremiumEconomy is null because no fare was read for that cabin.
        assertNull(direct.getPremiumEconomy());
        assertEquals("50,000", direct.getBusiness().getMileage());

        Award connecting = byLegs(awards, 2);
        assertEquals("BA4826", connecting.getFlights().get(1).getFlight());
        assertEquals("BOS", connecting.getFlights().get(1).getDepartAirport());
        assertEquals("10:40", connecting.getTotalDuration());
        assertEquals("17,500", connecting.getEconomy().getMileage());
    }

    @Test
    public void returnSearchAddsTheOtherDirection() throws Exception {
        List<Award> awards = new BAMParser().getBritishAirways("12345678", "secret", Collections.singletonList(sdf.parse("03/10/2016")),
                Collections.singletonList(sdf.parse("03/17/2016")), "LHR", "JFK", "E", 2);
        // Outbound and return awards come back in one list, so the return is found by flight
        // number rather than by position.
        assertEquals(3, awards.size());
        Award back = null;
        // The loop keeps the last match. If nothing matches, back stays null and the next
        // assertion throws NullPointerException.
        for (Award award : awards)
            if (award.getFlights().get(0).getFlight().equals("BA112"))
                back = award;
        assertEquals("18 Mar 2016", back.getFlights().get(0).getArriveDate());
        assertEquals("215.30", back.getEconomy().getTax());
        assertNull(back.getBusiness());
    }

    @Test
    public void aSecondAttemptPostsTheLoggedInPagesEIds() throws Exception {
        // A plain client with its default cookie store gathers the cookies that the login sets.
        DefaultHttpClient client = new DefaultHttpClient();
        Element form = Jsoup.parse(Utils.responseToString(client.execute(new HttpGet("https://www.britishairways.com")).getEntity().getContent()))
                .select("form[name=toploginform]").first();
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        // Every hidden input of the login form is copied, name and value, so the post carries the
        // form's own values alongside the credentials.
        for (Element input : form.select("input[type=hidden]"))
            fields.add(new BasicNameValuePair(input.attr("name"), input.attr("value")));
        fields.add(new BasicNameValuePair("membershipNumber", "12345678"));
        fields.add(new BasicNameValuePair("password", "secret"));
        HttpPost login = new HttpPost(form.attr("action"));
        login.setEntity(new UrlEncodedFormEntity(fields));
        Document page = Jsoup.parse(Utils.responseToString(client.execute(login).getEntity().getContent()));
        // The cookies are read after the login post, so the thread receives the signed-in session.
        List<Cookie> cookies = client.getCookieStore().getCookies();

        BAParser parser = new BAParser();
        // parser.new creates the inner class bound to that parser; the same instance is also
        // passed in as an argument.
        BAParser.ParserThread search = parser.new ParserThread(cookies, sdf.parse("03/10/2016"), "LHR", "JFK", "E", 1, parser, page);
        // The list from the first parse is discarded, because this call only has to return true.
        assertTrue(search.parse(new LinkedList<Award>()));
        List<Award> again = new LinkedList<Award>();
        // A second parse on the same thread, with a fresh list, must succeed and yield two awards,
        // so parse can be repeated with the same page and cookies.
        assertTrue(search.parse(again));
        assertEquals(2, again.size());

        BAMParser mParser = new BAMParser();
        // The same check on BAMParser's thread reuses the cookies and page from the single login.
        BAMParser.ParserThread mSearch = mParser.new ParserThread(cookies, sdf.parse("03/10/2016"), "LHR", "JFK", "E", 1, mParser, page);
        assertTrue(mSearch.parse(new LinkedList<Award>()));
        again = new LinkedList<Award>();
        assertTrue(mSearch.parse(again));
        assertEquals(2, again.size());
    }

    /**
     * The test passes only if IncorrectCredentials escapes getBritishAirways.
     */
    @Test(expected = IncorrectCredentials.class)
    public void wrongPasswordIsRefused() throws Exception {
        new BAParser().getBritishAirways("12345678", "wrong", Collections.singletonList(sdf.parse("03/10/2016")), "LHR", "JFK", "E", 1);
    }
}
