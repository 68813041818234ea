/*
 * Stand-in for the British Airways site (www.britishairways.com) as BAParser and BAMParser walk it:
 * home page with the login box, login, redemption search, loader page, results page, price post.
 */
package stubs;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.Data.Fare;
import stubs.Data.Leg;
import stubs.Data.Trip;

class BritishAirwaysSite implements StandIn.Site {
    private static final String SEARCH = "/travel/redeem/execclub/_gf/en_uz";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM", Locale.US);
    /** session cookie -> redemption form eId */
    private final Map<String, String> sessions = new HashMap<>();
    /** loader eventId -> the search's parameters */
    private final Map<String, Map<String, String>> events = new HashMap<>();
    /** results eId -> price input value -> fare */
    private final Map<String, Map<String, Fare>> results = new HashMap<>();

    public synchronized void handle(StandIn.Exchange x) throws IOException {
        String session = x.cookies.get("BASESSION");
        if (x.path.equals("/") && x.method.equals("GET")) {
            x.send(200, "<html><body><div id=\"loginBox\"><form name=\"toploginform\" method=\"post\" "
                    + "action=\"https://www.britishairways.com/travel/loginr/public/en_gb\">"
                    + "<input type=\"hidden\" name=\"Directional_Login\" value=\"\"/>"
                    + "<input type=\"hidden\" name=\"eId\" value=\"109001\"/></form></div></body></html>");
        } else if (x.path.equals("/travel/loginr/public/en_gb")) {
            if (!"109001".equals(x.param("eId")) || !StandIn.DATA.member("BA", x.param("membershipNumber"), x.param("password"))) {
                x.send(200, "<html><body><p>We are not able to recognise the username or password you entered.</p></body></html>");
                return;
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, "1110" + sessions.size());
            x.cookie("BASESSION", id);
            x.send(200, "<html><body><div id=\"redemption\"><form id=\"plan_redeem_trip\" action=\"" + SEARCH + "\">"
                    + "<input type=\"hidden\" name=\"eId\" value=\"" + sessions.get(id) + "\"/></form></div></body></html>");
        } else if (session == null || !sessions.containsKey(session)) {
            x.send(403, "not signed in");
        } else if (x.path.equals(SEARCH) && x.param("departurePoint") != null) {
            if (!sessions.get(session).equals(x.param("eId"))) {
                x.send(400, "unknown eId");
                return;
            }
            String eventId = "ev" + events.size();
            events.put(eventId, x.params);
            x.send(200, "<html><head><script>var eventId = '" + eventId + "';</script></head><body>Loading</body></html>");
        } else if (x.path.equals(SEARCH) && events.containsKey(x.param("eId"))) {
            results(x, events.remove(x.param("eId")));
        } else if (x.path.equals("/travel/redeem/") && results.containsKey(x.param("eId"))) {
            Fare fare = results.get(x.param("eId")).get(x.param("0"));
            if (fare == null) {
                x.send(400, "unknown selection");
                return;
            }
            x.send(200, "<html><body><div id=\"t-main-fragment\"><div name=\"totalPriceAvios\"><span class=\"totalPriceAviosTxt\">"
                    + String.format(Locale.US, "%,d", Integer.parseInt(fare.miles)) + " + " + fare.tax
                    + "</span></div></div></body></html>");
        } else {
            x.send(400, "unexpected request");
        }
    }

    private void results(StandIn.Exchange x, Map<String, String> search) throws IOException {
        LocalDate date = LocalDate.parse(search.get("departInputDate"), DateTimeFormatter.ofPattern("dd/MM/yy"));
        int seats = Integer.parseInt(search.get("NumberOfAdults"));
        // The first cabin column is economy for an economy search, first otherwise.
        String[] cabins = {search.get("CabinCode").equals("M") ? "E" : "F", "PE", "B"};
        List<Trip> trips = StandIn.DATA.search("BA", search.get("departurePoint"), search.get("destinationPoint"), date);
        String eIdSB = "SB" + results.size();
        Map<String, Fare> prices = new HashMap<>();
        results.put(eIdSB, prices);
        StringBuilder direct = new StringBuilder(), indirect = new StringBuilder();
        for (Trip trip : trips) {
            StringBuilder cells = new StringBuilder();
            for (String cabin : cabins) {
                Fare fare = trip.fare(cabin, null);
                cells.append("<td class=\"flightCabin\">");
                if (fare != null && fare.seats >= seats) {
                    String value = "sel" + prices.size();
                    prices.put(value, fare);
                    cells.append("<input type=\"radio\" name=\"0\" value=\"").append(value).append("\"/>");
                } else {
                    cells.append("Not available");
                }
                cells.append("</td>");
            }
            String journey = "<tr><td><span class=\"journeyTime\">" + trip.minutes() / 60 + "h " + trip.minutes() % 60 + "m</span></td></tr>";
            if (trip.legs.size() == 1) {
                direct.append("<tr class=\"compact\"><td id=\"flightJourneyRow").append(direct.length()).append("\"><table><tbody><tr>")
                        .append(places(trip.first())).append("<td class=\"operator\"><div><div><div class=\"flightOperatorDetails\"><span>British Airways</span><span>")
                        .append(trip.first().flight).append("</span></div></div></div></td></tr>").append(journey)
                        .append("</tbody></table></td>").append(cells).append("</tr>");
            } else {
                indirect.append("<tr class=\"expand\"><td id=\"flightJourneyRow").append(indirect.length()).append("\"><table><tbody>");
                for (Leg leg : trip.legs)
                    indirect.append("<tr id=\"dtl").append(trip.legs.indexOf(leg)).append("\">").append(places(leg))
                            .append("<td class=\"operator\"><div class=\"hidden\">").append(leg.flight).append("</div></td>").append(cells).append("</tr>");
                indirect.append(journey).append("</tbody></table></td></tr>");
            }
        }
        x.send(200, "<html><body><input type=\"hidden\" id=\"hdnEIdSB\" value=\"" + eIdSB + "\"/>"
                + "<div id=\"directFlightContainer\"><table id=\"directflightList\"><tbody>" + direct + "</tbody></table></div>"
                + "<div id=\"indirectFlightContainer\"><table id=\"indirectflightList\"><tbody>" + indirect + "</tbody></table></div></body></html>");
    }

    private static String places(Leg leg) {
        return "<td class=\"departure\"><span class=\"departtime\">" + leg.departTime + "</span><span class=\"departdate\">"
                + DAY.format(leg.departDate) + "</span><span class=\"airportCode\">" + leg.from + "</span></td>"
                + "<td class=\"arrival\"><span class=\"arrivaltime\">" + leg.arriveTime + "</span><span class=\"arrivaldate\">"
                + DAY.format(leg.arriveDate) + "</span><span class=\"airportCode\">" + leg.to + "</span></td>";
    }
}
