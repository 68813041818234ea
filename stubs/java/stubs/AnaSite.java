/*
 * Stand-in for the ANA sites (www.ana.co.jp, aswbe-i.ana.co.jp) as ANAParser.login and getANA walk
 * them: home page, login with its confirmation form, award pages, the round-trip search forms, the
 * search post with its redirect, the Agreement page and the result page.
 */
package stubs;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.Data.Fare;
import stubs.Data.Leg;
import stubs.Data.Trip;

class AnaSite implements StandIn.Site {
    private static final String WWW = "https://www.ana.co.jp";
    private static final String BE = "https://aswbe-i.ana.co.jp";
    private static final String PAGES = "/international_asw/pages/award/search/roundtrip/";
    private static final DateTimeFormatter CHANGE = DateTimeFormatter.ofPattern("MMM dd (EEE)", Locale.US);
    /** session cookie -> "guest", "confirm" or "member" */
    private final Map<String, String> sessions = new HashMap<>();
    /** session cookie -> the view state it was last given */
    private final Map<String, String> views = new HashMap<>();
    /** result id -> the search's parameters */
    private final Map<String, Map<String, String>> searches = new HashMap<>();

    public synchronized void handle(StandIn.Exchange x) throws IOException {
        String session = x.cookies.get("ANASESSION");
        if (session == null || !sessions.containsKey(session)) {
            session = UUID.randomUUID().toString();
            sessions.put(session, "guest");
            x.ex.getResponseHeaders().add("Set-Cookie", "ANASESSION=" + session + "; Domain=.ana.co.jp; Path=/");
        }
        String state = sessions.get(session);
        String path = x.path;
        if (path.equals("/asw/index.jsp")) {
            x.send(200, "<html><head><script>var randQueryString = \"?rand=" + session.substring(0, 8) + "\";</script></head><body>"
                    + "<div id=\"function-area\"><ul class=\"function-list\"><li><a href=\"asw/wws/us/e/\">Flight Status</a></li>"
                    + "<li><a href=\"wws/japan/e/local/amc/reference/tukau/award.html\">Award Reservation</a></li></ul></div></body></html>");
        } else if (path.equals("/asw/include/amclogin_action.jsp")) {
            if (!StandIn.DATA.member("NH", x.param("custno"), x.param("password"))) {
                x.send(200, "<html><body>Your ANA number or password is incorrect.</body></html>");
                return;
            }
            sessions.put(session, "confirm");
            x.redirect(WWW + "/asw/include/amclogin_confirm.jsp");
        } else if (path.equals("/asw/include/amclogin_confirm.jsp") && state.equals("confirm")) {
            x.send(200, "<html><body><form action=\"" + WWW + "/asw/include/amclogin_confirm_action.jsp\" method=\"post\">"
                    + "<input type=\"hidden\" name=\"isNotConfirmLogin\" value=\"true\"/><input type=\"checkbox\" name=\"keepLogin\"/>"
                    + "<input type=\"submit\" value=\"Continue\"/></form></body></html>");
        } else if (path.equals("/asw/include/amclogin_confirm_action.jsp") && state.equals("confirm")
                && "true".equals(x.param("isNotConfirmLogin")) && "1".equals(x.param("keepLogin"))) {
            sessions.put(session, "member");
            x.send(200, "<html><body>Welcome</body></html>");
        } else if (x.host.equals("www.ana.co.jp") && path.startsWith("/wws/japan/e/local/amc/reference/tukau/")) {
            x.send(200, "<html><body>Award Reservation</body></html>");
        } else if (path.equals(PAGES + "award_search_roundtrip_input.xhtml") && x.method.equals("GET")) {
            x.send(200, "<html><body><form id=\"conditionInput\" action=\"" + BE + PAGES + "award_search_roundtrip_input.xhtml\">"
                    + "<input type=\"hidden\" class=\"hidden\" name=\"itineraryButtonCheck\" value=\"oneWay\"/>"
                    + "<input type=\"hidden\" class=\"hidden\" name=\"CONNECTION_KIND\" value=\"JPN\"/>"
                    + view(session) + "</form></body></html>");
        } else if (path.equals(PAGES + "award_search_roundtrip_input.xhtml") && checkView(session, x)
                && "roundTrip".equals(x.param("itineraryButtonCheck"))) {
            x.send(200, "<html><body><form id=\"j_idt203\" action=\"" + BE + PAGES + "award_search_roundtrip_input.xhtml\">"
                    + "<input type=\"hidden\" class=\"hidden\" name=\"CONNECTION_KIND\" value=\"JPN\"/>"
                    + "<input type=\"submit\" class=\"btnBase btnSearch\" name=\"j_idt203:search\" value=\"Search\"/>"
                    + view(session) + "</form></body></html>");
        } else if (path.equals(PAGES + "award_search_roundtrip_input.xhtml") && checkView(session, x)
                && "Search".equals(x.param("j_idt203:search"))) {
            if (!state.equals("member")) {
                x.redirect(BE + "/international_asw/pages/login_standard.xhtml");
                return;
            }
            if (!StandIn.DATA.airports.containsKey(x.param("requestedSegment:0:departureAirportCode:field"))
                    || !StandIn.DATA.airports.containsKey(x.param("requestedSegment:0:arrivalAirportCode:field"))) {
                x.send(200, "<html><body>Please enter a valid airport.</body></html>");
                return;
            }
            String id = "r" + searches.size();
            searches.put(id, x.params);
            x.redirect(BE + PAGES + "award_search_roundtrip_result.xhtml?id=" + id);
        } else if (path.equals(PAGES + "award_search_roundtrip_result.xhtml") && x.method.equals("GET") && searches.containsKey(x.param("id"))) {
            x.send(200, "<html><body><h1>Agreement</h1><form action=\"" + PAGES + "award_search_roundtrip_result.xhtml\">"
                    + "<input type=\"hidden\" name=\"resultId\" value=\"" + x.param("id") + "\"/>"
                    + "<input type=\"checkbox\" name=\"agreement\"/></form></body></html>");
        } else if (path.equals(PAGES + "award_search_roundtrip_result.xhtml") && "1".equals(x.param("agreement"))
                && searches.containsKey(x.param("resultId"))) {
            result(x, searches.get(x.param("resultId")));
        } else {
            x.send(400, "unexpected request");
        }
    }

    private String view(String session) {
        views.put(session, UUID.randomUUID().toString());
        return "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\"" + views.get(session) + "\"/>";
    }

    private boolean checkView(String session, StandIn.Exchange x) {
        return x.method.equals("POST") && views.containsKey(session) && views.get(session).equals(x.param("javax.faces.ViewState"));
    }

    private void result(StandIn.Exchange x, Map<String, String> search) throws IOException {
        LocalDate date = LocalDate.parse(search.get("requestedSegment:0:departureDate:field"), DateTimeFormatter.BASIC_ISO_DATE);
        int seats = Integer.parseInt(search.get("adultCount"));
        StringBuilder rows = new StringBuilder();
        int row = 0;
        for (Trip trip : StandIn.DATA.search("NH", search.get("requestedSegment:0:departureAirportCode:field"),
                search.get("requestedSegment:0:arrivalAirportCode:field"), date)) {
            rows.append("<tr class=\"flightSelectParentGroup\"><th class=\"timeSchedule\"><table><tbody>");
            LocalDate current = date;
            for (Leg leg : trip.legs) {
                if (!leg.departDate.equals(current))
                    rows.append("<tr><td class=\"dateChange\">").append(CHANGE.format(leg.departDate)).append("</td></tr>");
                long days = ChronoUnit.DAYS.between(leg.departDate, leg.arriveDate);
                rows.append("<tr><td><table class=\"flightSchedule\"><tbody><tr><td class=\"airportDeparture\">")
                        .append(StandIn.DATA.airports.get(leg.from)).append("</td><td class=\"airportArrival\">")
                        .append(StandIn.DATA.airports.get(leg.to)).append("</td></tr><tr><td class=\"timeDeparture\">")
                        .append(leg.departTime).append("</td><td class=\"timeArrival\">").append(leg.arriveTime)
                        .append(days > 0 ? "+" + days + "day" : "").append("</td></tr><tr><td class=\"flightDetail\"><span>")
                        .append(leg.flight).append("</span><span>").append(leg.aircraft).append("</span></td></tr></tbody></table></td></tr>");
                current = leg.arriveDate;
            }
            rows.append("<tr><td class=\"timeRequired\">Total time ").append(trip.minutes() / 60).append("h")
                    .append(trip.minutes() % 60).append("min</td></tr></tbody></table></th>");
            for (String cabin : new String[] {"E", "B", "F"}) {
                Fare fare = trip.fare(cabin, null);
                rows.append("<td id=\"departureFlight_").append(row).append("_").append(cabin).append("\">")
                        .append(fare != null && fare.seats >= seats ? "available" : "waitlist").append("</td>");
            }
            rows.append("</tr>");
            row++;
        }
        x.send(200, "<html><body><div class=\"availabilityResult\"><div class=\"matrixAvailabilityResult\"><table><tbody>"
                + rows + "</tbody></table></div></div></body></html>");
    }
}
