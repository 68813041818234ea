/*
 * Stand-in for the Virgin Atlantic site (www.virgin-atlantic.com) as VSParser.getVirginAtlantic
 * walks it: home page, booking page with the flightSearch form, the search post with its nextStep
 * link, and the results page. LON stands for the London airports.
 */
package stubs;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.Data.Fare;
import stubs.Data.Leg;
import stubs.Data.Trip;

class VirginAtlanticSite implements StandIn.Site {
    private static final String BOOK = "/us/en/book-your-travel";
    /** search id -> the search's parameters */
    private final Map<String, Map<String, String>> searches = new HashMap<>();

    public synchronized void handle(StandIn.Exchange x) throws IOException {
        if (x.path.equals("/") || x.path.isEmpty()) {
            x.cookie("VSSESSION", UUID.randomUUID().toString());
            x.send(200, "<html><body>Virgin Atlantic</body></html>");
        } else if (!x.cookies.containsKey("VSSESSION")) {
            x.send(403, "no session");
        } else if (x.path.equals(BOOK + ".html")) {
            x.send(200, "<html><body><form id=\"flightSearch\" method=\"post\" action=\"" + BOOK + "/search.html\"></form></body></html>");
        } else if (x.path.equals(BOOK + "/search.html") && "redeemMiles".equals(x.param("search_type"))) {
            String id = "q" + searches.size();
            searches.put(id, x.params);
            x.send(200, "<html><body><a id=\"nextStep\" href=\"" + BOOK + "/results.html?searchId=" + id + "\">Continue</a></body></html>");
        } else if (x.path.equals(BOOK + "/results.html") && searches.containsKey(x.param("searchId"))) {
            results(x, searches.get(x.param("searchId")));
        } else {
            x.send(400, "unexpected request");
        }
    }

    private static List<String> airports(String code) {
        // LON expands only to Heathrow, Gatwick and City here, while the IATA city code LON also
        // covers Stansted, Luton and Southend, so flights from or to those three airports never
        // appear in a LON search.
        return code.equals("LON") ? Arrays.asList("LHR", "LGW", "LCY") : Arrays.asList(code);
    }

    private void results(StandIn.Exchange x, Map<String, String> search) throws IOException {
        LocalDate date = LocalDate.parse(search.get("departureDate"), DateTimeFormatter.ofPattern("dd/MM/yy"));
        int seats = Integer.parseInt(search.get("adult"));
        List<Trip> trips = new ArrayList<>();
        for (String from : airports(search.get("departure")))
            for (String to : airports(search.get("arrival")))
                trips.addAll(StandIn.DATA.search("VS", from, to, date));
        DateTimeFormatter day = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.US);
        StringBuilder page = new StringBuilder("<html><body><table><tbody class=\"flightStatusTbody\">");
        for (Trip trip : trips) {
            page.append("<tr><th><div class=\"flightSearchDetails\"><div class=\"segment\"><div class=\"duration\"><p>")
                    .append(trip.minutes() / 60).append("h ").append(trip.minutes() % 60).append("m</p></div></div></div>")
                    .append("<div class=\"flightDetailsPopup\"><table><tbody>");
            for (Leg leg : trip.legs) {
                page.append(leg == trip.first() ? "<tr>" : "<tr class=\"divider\">")
                        .append("<td class=\"flightDetails\"><p class=\"flightFromTo\"><strong>").append(StandIn.DATA.airports.get(leg.from))
                        .append("</strong> (").append(leg.from).append(") <strong>to ").append(StandIn.DATA.airports.get(leg.to))
                        .append("</strong> (").append(leg.to).append(")</p><p class=\"fullDate\">Departing ").append(day.format(leg.departDate))
                        .append("</p></td></tr><tr><td class=\"departs\"><span>").append(leg.departTime)
                        .append("</span></td><td class=\"arrives\"><span class=\"flightArrives\">").append(leg.arriveTime)
                        .append("</span><span class=\"extraDays\">");
                long days = ChronoUnit.DAYS.between(leg.departDate, leg.arriveDate);
                page.append(days > 0 ? "+" + days + " day" : "").append("</span></td><td class=\"duration\"><span class=\"flightDuration\">")
                        .append(leg.minutes / 60).append("h ").append(leg.minutes % 60).append("m</span></td><td class=\"number\"><p class=\"flightNumber\">")
                        .append(leg.flight).append("<br />").append(leg.aircraft).append("</p></td></tr>");
            }
            page.append("</tbody></table></div></th>");
            for (String cabin : new String[] {"E", "PE", "B"}) {
                Fare fare = trip.fare(cabin, null);
                if (fare == null || fare.seats < seats)
                    page.append("<td><span class=\"tableCellMessage\">Not available</span></td>");
                else
                    page.append("<td><p class=\"price\">").append(String.format(Locale.US, "%,d", Integer.parseInt(fare.miles)))
                            .append("<span class=\"miles\">+").append(fare.tax).append(" ").append(fare.currency).append("</span></p></td>");
            }
            page.append("</tr><tr class=\"footnote\"><td colspan=\"4\">Operated by ").append(trip.first().carrier()).append("</td></tr>");
        }
        x.send(200, page.append("</tbody></table></body></html>").toString());
    }
}
