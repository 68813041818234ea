/*
 * Stand-in for the flight-status site (www.flightstats.com) that InfoParser.getFlightInfo reads: the
 * airport codes of one flight on one date, from the legs in the data.
 */
package stubs;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import stubs.Data.Leg;

class FlightStatusSite implements StandIn.Site {

    public void handle(StandIn.Exchange x) throws IOException {
        String[] parts = x.path.split("/");
        Leg leg = null;
        if (x.path.startsWith("/v2/flight-tracker/") && parts.length == 5 && x.param("date") != null)
            leg = StandIn.DATA.leg(parts[3] + parts[4], LocalDate.parse(x.param("date"), DateTimeFormatter.ofPattern("yyyy/M/d")));
        if (leg == null) {
            x.send(404, "<html><body>Flight not found</body></html>");
            return;
        }
        x.send(200, "<html><body><h1>" + leg.flight + "</h1><div class=\"departure\"><span class=\"airport-code\">" + leg.from
                + "</span></div><div class=\"arrival\"><span class=\"airport-code\">" + leg.to + "</span></div></body></html>");
    }
}
