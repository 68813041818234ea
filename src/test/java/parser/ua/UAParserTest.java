/*
 * Runs the two United parsers on the same LAX to NRT search. UAParser reads the results page and
 * UANParser the JSON results; both must give two awards, direct then connecting, with the same
 * durations. Their formats differ in detail, so each test pins its own: mileage with or without
 * thousands separators, how a missing fare shows, and how dates and places are written.
 */
package parser.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import parser.model.Award;
import parser.model.Flight;
import stubs.StandIn;

/** The United searches on the results page and on the JSON results, through the stand-in site. */
public class UAParserTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void resultsPagePairsPricesWithSegments() throws Exception {
        List<Award> awards = new UAParser().getUnited("05/20/2016", "LAX", "NRT", 1, "E");
        assertEquals(2, awards.size());
        Award direct = awards.get(0);
        assertEquals("11:35", direct.getTotalDuration());
        assertEquals("35,000", direct.getSaverEconomy().getMileage());
        assertEquals("5.60 USD", direct.getSaverEconomy().getTax());
        assertEquals("60,000", direct.getStandartEconomy().getMileage());
        // On the results page a fare that is not offered is an object flagged as not available,
        // not null.
        assertTrue(direct.getSaverBusiness().isNa());
        assertEquals("105,000", direct.getStandartBusiness().getMileage());

        Award connecting = awards.get(1);
        assertEquals("15:25", connecting.getTotalDuration());
        // A leg without meal service gives an empty string, not null.
        assertEquals("", connecting.getFlights().get(0).getMeal());
        Flight second = connecting.getFlights().get(1);
        assertEquals("UA837", second.getFlight());
        assertEquals("B77W", second.getAircraft());
        assertEquals("Meals", second.getMeal());
        assertEquals("SFO", second.getDepartPlace());
        assertEquals("NRT", second.getArrivePlace());
        assertEquals("Sat., May. 21, 2016", second.getArriveDate());
        // A fare that spans cabins is flagged mixed and lists the cabins in leg order. The page's
        // names keep a trailing space.
        assertTrue(connecting.getSaverBusiness().isMixed());
        assertEquals(Arrays.asList("Economy ", "Business "), connecting.getSaverBusiness().getMixedCabins());
        assertEquals("Connection in SFO", connecting.getConnections().get(0));
    }

    @Test
    public void jsonResultsGiveSegmentsAndProducts() throws Exception {
        List<Award> awards = new UANParser().getUnited("05/20/2016", "LAX", "NRT", 1, "E");
        assertEquals(2, awards.size());
        Award direct = awards.get(0);
        assertEquals("11:35", direct.getTotalDuration());
        assertEquals("UA32", direct.getFlights().get(0).getFlight());
        // The JSON results give date and time together as one MM/dd/yyyy HH:mm string, and places
        // as city and country with the airport code in brackets.
        assertEquals("05/21/2016 15:05", direct.getFlights().get(0).getArriveDate());
        // JSON mileage has no thousands separator, and the currency is a field of its own rather
        // than part of the tax text.
        assertEquals("35000", direct.getSaverEconomy().getMileage());
        assertEquals("USD", direct.getSaverEconomy().getCurrency());
        // Here a missing fare is null, unlike the not-available flag from the page parser.
        assertNull(direct.getSaverBusiness());

        Award connecting = awards.get(1);
        assertEquals("15:25", connecting.getTotalDuration());
        assertEquals("05/20/2016 11:05", connecting.getFlights().get(1).getDepartDate());
        assertEquals("Tokyo, JP (NRT)", connecting.getFlights().get(1).getArrivePlace());
        assertEquals(Arrays.asList("Economy", "First"), connecting.getStandartFirst().getMixedCabins());
        // A date with no JSON results gives an empty list.
        assertEquals(0, new UANParser().getUnited("05/21/2016", "LAX", "NRT", 1, "E").size());
    }
}
