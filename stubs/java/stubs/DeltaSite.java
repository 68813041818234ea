/*
 * Stand-in for the Delta site (www.delta.com) as DLParser.getDelta walks it: the home page with the
 * session cookie, and the award search post answered with the result rows.
 */
package stubs;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import stubs.Data.Fare;
import stubs.Data.Leg;
import stubs.Data.Trip;

class DeltaSite implements StandIn.Site {

    public void handle(StandIn.Exchange x) throws IOException {
        if (x.path.equals("/") && x.method.equals("GET")) {
            x.cookie("DLSESSION", UUID.randomUUID().toString());
            x.send(200, "<html><body><form id=\"findFlightsForm\" action=\"/air-shopping/findFlights.action\"></form></body></html>");
        } else if (!x.cookies.containsKey("DLSESSION")) {
            x.send(403, "no session");
        } else if (x.path.equals("/air-shopping/findFlights.action") && "true".equals(x.param("awardTravel"))) {
            LocalDate date = LocalDate.parse(x.param("departureDate"), DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            int seats = Integer.parseInt(x.param("paxCount"));
            StringBuilder page = new StringBuilder("<html><body><table id=\"awardResults\"><tbody>");
            for (Trip trip : StandIn.DATA.search("DL", x.param("originCity"), x.param("destinationCity"), date)) {
                page.append("<tr class=\"resultRow\"><td class=\"segments\">");
                for (Leg leg : trip.legs)
                    page.append("<div class=\"segment\"><span class=\"flightNumber\">").append(leg.flight)
                            .append("</span><span class=\"aircraft\">").append(leg.aircraft)
                            .append("</span><span class=\"departAirport\">").append(leg.from)
                            .append("</span><span class=\"departDate\">").append(leg.departDate)
                            .append("</span><span class=\"departTime\">").append(leg.departTime)
                            .append("</span><span class=\"arriveAirport\">").append(leg.to)
                            .append("</span><span class=\"arriveDate\">").append(leg.arriveDate)
                            .append("</span><span class=\"arriveTime\">").append(leg.arriveTime)
                            .append("</span><span class=\"duration\">").append(leg.minutes / 60).append("h ").append(leg.minutes % 60)
                            .append("m</span></div>");
                page.append("</td><td class=\"totalDuration\">").append(trip.minutes() / 60).append("h ").append(trip.minutes() % 60).append("m</td>");
                for (String cabin : new String[] {"E", "PE", "B", "F"}) {
                    Fare fare = trip.fare(cabin, null);
                    if (fare == null)
                        continue;
                    page.append("<td class=\"fare\" data-cabin=\"").append(cabin).append("\">");
                    if (fare.seats >= seats)
                        page.append("<span class=\"miles\">").append(fare.miles).append("</span><span class=\"tax\">")
                                .append(fare.tax).append(" ").append(fare.currency).append("</span>");
                    else
                        page.append("Not available");
                    page.append("</td>");
                }
                page.append("</tr>");
            }
            x.send(200, page.append("</tbody></table></body></html>").toString());
        } else {
            x.send(400, "unexpected request");
        }
    }
}
