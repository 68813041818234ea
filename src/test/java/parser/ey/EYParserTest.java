/*
 * Checks that EYParser.getEtihad turns one economy search into awards, each with its legs, total
 * duration and a separate mileage and tax per fare column, and that other dates and cabins give
 * other results. StandIn.start runs once for the class before any search is made.
 */
package parser.ey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import parser.model.Award;
import parser.model.Flight;
import stubs.StandIn;

/** The Etihad award search, through the stand-in site. */
public class EYParserTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void economySearchPricesEveryFareColumn() throws Exception {
        // The arguments are the date as MM/dd/yyyy (01/10/2016 is 10 January, as the 2016-01-11
        // arrival shows), origin, destination, passenger count and cabin code. This search must
        // give the direct award first and the connecting one second.
        List<Award> awards = new EYParser().getEtihad("01/10/2016", "LAX", "AUH", 1, "E");
        assertEquals(2, awards.size());

        Award direct = awards.get(0);
        assertEquals("16:05", direct.getTotalDuration());
        assertEquals(1, direct.getFlights().size());
        Flight flight = direct.getFlights().get(0);
        assertEquals("EY 170", flight.getFlight());
        assertEquals("LAX", flight.getDepartPlace());
        assertEquals("2016-01-11", flight.getArriveDate());
        assertEquals("21:55", flight.getArriveTime());
        assertEquals("16:05", flight.getTravelTime());
        // Each fare column has its own getter. Here economy, saver and standard carry prices,
        // while full economy has no fare and so is null rather than an empty object.
        assertEquals("70000", direct.getEconomy().getMileage());
        assertEquals("45000", direct.getSaverEconomy().getMileage());
        assertEquals("65.50 USD", direct.getStandartEconomy().getTax());
        assertNull(direct.getFullEconomy());

        Award connecting = awards.get(1);
        assertEquals("24:50", connecting.getTotalDuration());
        assertEquals(2, connecting.getFlights().size());
        assertEquals("JFK", connecting.getFlights().get(1).getDepartPlace());
        // The connecting award has the opposite pattern: no saver fare, but a full economy fare of
        // 90000.
        assertNull(connecting.getSaverEconomy());
        assertEquals("90000", connecting.getFullEconomy().getMileage());
    }

    @Test
    public void otherSearchesGiveTheirOwnAwards() throws Exception {
        // The next date gives one award and the one after gives none. The PE cabin on the first
        // date gives an empty list, not null.
        assertEquals(1, new EYParser().getEtihad("01/11/2016", "LAX", "AUH", 1, "E").size());
        assertEquals(0, new EYParser().getEtihad("01/12/2016", "LAX", "AUH", 1, "E").size());
        assertTrue(new EYParser().getEtihad("01/10/2016", "LAX", "AUH", 1, "PE").isEmpty());
    }
}
