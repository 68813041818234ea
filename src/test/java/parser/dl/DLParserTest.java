/*
 * Runs DLParser.getDelta for three dates. On the first date it checks two itineraries with their
 * cabins and leg details, and on the next two dates it checks that one award and then no awards
 * come back.
 */
package parser.dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import parser.model.Award;
import parser.model.Flight;
import stubs.StandIn;

/** The Delta award search, through the stand-in site. */
public class DLParserTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void searchReadsFlightsAndCabins() throws Exception {
        List<Award> awards = new DLParser().getDelta("LAX", "LHR", "04/14/2016", 2);
        assertEquals(2, awards.size());
        Award direct = awards.get(0);
        assertEquals("10:35", direct.getTotalDuration());
        assertEquals("60000", direct.getEconomy().getMileage());
        assertEquals("5.60 USD", direct.getEconomy().getTax());
        // A fare cell without miles gives an Info with na set, while the cabin checked next has no
        // cell at all and so stays null.
        assertTrue(direct.getPremiumEconomy().isNa());
        assertNull(direct.getFirst());

        Award connecting = awards.get(1);
        assertEquals("16:30", connecting.getTotalDuration());
        Flight second = connecting.getFlights().get(1);
        assertEquals("DL1", second.getFlight());
        assertEquals("JFK", second.getDepartPlace());
        assertEquals("2016-04-15", second.getArriveDate());
        // Leg duration also goes through getTotalTime and comes out as hh:mm.
        assertEquals("07:15", second.getTravelTime());
        assertTrue(connecting.getBusiness().isNa());

        assertEquals(1, new DLParser().getDelta("LAX", "LHR", "04/15/2016", 1).size());
        // A date with no result rows gives an empty list, not an exception.
        assertEquals(0, new DLParser().getDelta("LAX", "LHR", "04/16/2016", 1).size());
    }
}
