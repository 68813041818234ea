/*
 * Checks VSParser.getVirginAtlantic. It takes two leading strings (empty here), a list of dates,
 * the airports, passenger count and cabin, and gives the awards of all the dates in one list. The
 * test does not rely on order across dates, so it finds awards by the flight number of their first
 * leg.
 */
package parser.vs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import parser.model.Award;
import parser.model.Flight;
import stubs.StandIn;

/** The Virgin Atlantic search over dates, through the stand-in site. */
public class VSParserTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    /**
     * Returns the first award whose first leg has the given flight number. It fails the test
     * instead of returning null when none matches.
     */
    private static Award byFlight(List<Award> awards, String flight) {
        for (Award award : awards)
            if (award.getFlights().get(0).getFlight().equals(flight))
                return award;
        throw new AssertionError("no award of " + flight);
    }

    @Test
    public void londonSearchOverTwoDates() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        List<Award> awards = new VSParser().getVirginAtlantic("", "", Arrays.asList(sdf.parse("06/01/2016"), sdf.parse("06/02/2016")),
                "LHR", "JFK", 2, "E");
        // Two dates for two passengers give three awards in all, from both days together.
        assertEquals(3, awards.size());
        Flight boston = new VSParser().getVirginAtlantic("", "", Arrays.asList(sdf.parse("06/04/2016")), "LHR", "BOS", 1, "E")
                .get(0).getFlights().get(0);
        // Place names may carry surrounding spaces, so the test trims before comparing.
        assertEquals("Boston", boston.getArrivePlace().trim());

        Award direct = byFlight(awards, "VS3");
        assertEquals("07:45", direct.getTotalDuration());
        assertEquals("20,000", direct.getEconomy().getMileage());
        assertEquals("150.40 GBP", direct.getEconomy().getTax());
        // A cabin that is not offered is an object flagged as not available, not null.
        assertTrue(direct.getPremiumEconomy().isNa());
        assertFalse(direct.getBusiness().isNa());

        Award connecting = byFlight(awards, "VS103");
        assertEquals("14:15", connecting.getTotalDuration());
        Flight second = connecting.getFlights().get(1);
        assertEquals("DL2020", second.getFlight());
        assertEquals("B712", second.getAircraft());
        // Legs carry airport codes apart from place names. This connecting trip starts at LGW even
        // though the search asked for LHR.
        assertEquals("ATL", second.getDepartAirport());
        assertEquals("JFK", second.getArriveAirport());
        assertEquals("20:40", second.getArriveTime());
        assertEquals("LGW", connecting.getFlights().get(0).getDepartAirport());
        assertTrue(connecting.getBusiness().isNa());

        Flight overnight = byFlight(awards, "VS25").getFlights().get(0);
        // An overnight arrival's date is the relative text "+1 day" rather than a calendar date,
        // while the place is a full airport name.
        assertEquals("+1 day", overnight.getArriveDate());
        assertEquals("London Heathrow", overnight.getDepartPlace());
    }
}
