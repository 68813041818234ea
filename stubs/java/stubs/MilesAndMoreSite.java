/*
 * Stand-in for the Miles & More site (www.miles-and-more.com) as MMParser.login and getMilesAndMore
 * walk it, through the stand-in proxy: start and home pages, language choice, login, the spend and
 * award pages, the search post, the toetravel form and the result page.
 */
package stubs;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.Data.Fare;
import stubs.Data.Leg;
import stubs.Data.Trip;

/**
 * Keeps each visitor's state in an in-memory map keyed by the MAMSESSION cookie. A session starts
 * as guest, becomes "en" once English is posted, and becomes member after a login that Data.member
 * accepts for LH. Every page past the login answers 403 to a session that is not a member. A
 * search post stores its parameters under a new id, and the toetravel post carrying that id builds
 * the result tables from them.
 */
class MilesAndMoreSite implements StandIn.Site {
    private static final String SITE = "https://www.miles-and-more.com";
    private static final String AWARD = "/online/myportal/mam/de/spend/flight_award";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    /** session cookie -> "guest", "en" (language chosen) or "member" */
    private final Map<String, String> sessions = new HashMap<>();
    /** search id -> the search's parameters */
    private final Map<String, Map<String, String>> searches = new HashMap<>();

    public synchronized void handle(StandIn.Exchange x) throws IOException {
        String session = x.cookies.get("MAMSESSION");
        // A cookie the map does not hold, such as one kept from before a restart, is replaced by a
        // new guest session, so the language and login steps must run again.
        if (session == null || !sessions.containsKey(session)) {
            session = UUID.randomUUID().toString();
            sessions.put(session, "guest");
            x.cookie("MAMSESSION", session);
        }
        String state = sessions.get(session);
        String path = x.path;
        if (path.equals("/") || path.equals("")) {
            x.send(200, "<html><body>Miles &amp; More</body></html>");
        } else if (path.equals("/online/portal/mam_com/de/homepage")) {
            x.send(200, "<html><head><script>DCSext.ShownPage=\"http://www.miles-and-more.com/online/portal/mam_com/de/prehomepage?cid=1000\";</script></head></html>");
        } else if (path.equals("/online/portal/mam_com/de/prehomepage") && x.method.equals("GET")) {
            x.send(200, "<html><body><form id=\"mam-pre-hp-form\" method=\"post\" action=\"/online/portal/mam_com/de/prehomepage?action=language\">"
                    + "<select name=\"selectedLanguage\"><option>en</option></select></form></body></html>");
        } else if (path.equals("/online/portal/mam_com/de/prehomepage") && "en".equals(x.param("selectedLanguage"))) {
            sessions.put(session, "en");
            x.send(200, "<html><body>Settings saved</body></html>");
        } else if (path.equals("/online/portal/mam/de/homepage") && !state.equals("guest")) {
            x.send(200, "<html><body><a class=\"btn btn-primary btn-block\" href=\"" + SITE + "/online/portal/mam/de/prelogin\">Log in</a></body></html>");
        } else if (path.equals("/online/portal/mam/de/prelogin")) {
            x.send(200, "<html><body><form method=\"post\" action=\"" + SITE + "/online/portal/mam/de/profilelogin\">"
                    + "<input name=\"userid\"/><input type=\"password\" name=\"password\"/><input type=\"hidden\" name=\"loginType\" value=\"mam\"/></form></body></html>");
        } else if (path.equals("/online/portal/mam/de/profilelogin") && "mam".equals(x.param("loginType"))) {
            if (!StandIn.DATA.member("LH", x.param("userid"), x.param("password"))) {
                x.send(200, "<html><body>Your login details are incorrect. Please try again.</body></html>");
                return;
            }
            sessions.put(session, "member");
            x.send(200, "<html><body>Welcome</body></html>");
        } else if (!state.equals("member")) {
            x.send(403, "not logged in");
        } else if (path.equals("/online/myportal/mam/de/spend")) {
            x.send(200, "<html><body><a href=\"" + AWARD + "?l=en\">Flight award</a></body></html>");
        } else if (path.equals(AWARD)) {
            StringBuilder form = new StringBuilder("<html><body><form id=\"mam-app-ab-form\" method=\"post\" action=\"" + SITE + AWARD + "/search\">");
            for (String name : new String[] {"triptype", "command", "dateFormat", "originName[0]", "originCode[0]", "originCode[1]",
                    "outboundDate", "destinationName[0]", "destinationCode[0]", "returnDate", "bookingClass", "traveller"})
                form.append("<input name=\"").append(name).append("\"/>");
            x.send(200, form.append("</form></body></html>").toString());
        } else if (path.equals(AWARD + "/search") && "searchBooking".equals(x.param("command"))) {
            String id = "s" + searches.size();
            searches.put(id, x.params);
            x.send(200, "<html><body><form id=\"toetravelForm\" method=\"post\" action=\"" + SITE + AWARD + "/toetravel\">"
                    + "<input type=\"hidden\" name=\"searchId\" value=\"" + id + "\"/></form></body></html>");
        } else if (path.equals(AWARD + "/toetravel") && searches.containsKey(x.param("searchId"))) {
            result(x, searches.get(x.param("searchId")));
        } else {
            x.send(400, "unexpected request");
        }
    }

    private static final String HEAD = "<tr class=\"head\"><th>Date</th><th>Departure</th><th>Arrival</th><th>Flight</th><th>Duration</th></tr>";

    private void result(StandIn.Exchange x, Map<String, String> search) throws IOException {
        String cabin = search.get("bookingClass");
        // The stored search must carry adults; without it parseInt throws, and dispatch answers
        // 500.
        int seats = Integer.parseInt(search.get("adults"));
        LocalDate date = LocalDate.parse(search.get("outboundDate"), DATE);
        StringBuilder page = new StringBuilder("<html><head><script>var url = '" + AWARD + ";jsessionid=" + x.cookies.get("MAMSESSION")
                + "';\nvar site = \"SITE=LH\";</script></head><body><table id=\"holderTable\"><tbody><tr><th>Your flights</th></tr><tr><th>"
                + DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.US).format(date) + " - " + Data.cabinName(cabin) + "</th></tr><tr>");
        page.append(tables("lefttable", StandIn.DATA.search("LH", search.get("originCode[0]"), search.get("destinationCode[0]"), date), cabin, seats, date));
        if (search.get("triptype").equals("RT")) {
            LocalDate back = LocalDate.parse(search.get("returnDate"), DATE);
            page.append(tables("righttable", StandIn.DATA.search("LH", search.get("originCode[1]"), search.get("destinationCode[1]"), back), cabin, seats, back));
        }
        x.send(200, page.append("</tr></tbody></table></body></html>").toString());
    }

    /**
     * One table per itinerary with seats in the cabin: a head row, then one row per leg. With no
     * such itinerary the column holds one table of just the head row.
     */
    private static String tables(String tableClass, List<Trip> trips, String cabin, int seats, LocalDate date) {
        StringBuilder td = new StringBuilder("<td class=\"" + tableClass + "\">");
        for (Trip trip : trips) {
            Fare fare = trip.fare(cabin, null);
            // A trip with no fare in the cabin, or with fewer seats than requested, is left out;
            // for example, 2 adults hide a trip with 1 seat left.
            if (fare == null || fare.seats < seats)
                continue;
            td.append("<table><tbody>").append(HEAD);
            for (Leg leg : trip.legs) {
                // Days count from the search date, so a leg that lands the next day shows "+1"
                // after its arrival time.
                long days = ChronoUnit.DAYS.between(date, leg.arriveDate);
                td.append("<tr class=\"\"><td></td><td><var>Dep <b>").append(leg.departTime).append("</b></var></td><td><var>Arr <b>")
                        .append(leg.arriveTime).append(days > 0 ? " +" + days : "").append("</b></var></td><td><a href=\"javascript:popFLIF('")
                        .append(leg.flight).append("','").append(leg.from).append("','").append(leg.to).append("','")
                        .append(leg.departDate).append("','").append(cabin).append("','").append(leg.aircraft).append("');\">")
                        .append(leg.flight).append("</a></td><td>")
                        .append(leg == trip.first() ? trip.minutes() / 60 + "h " + trip.minutes() % 60 + "min" : "").append("</td></tr>");
            }
            td.append("</tbody></table>");
        }
        if (!td.toString().contains("<table>"))
            td.append("<table><tbody>").append(HEAD).append("</tbody></table>");
        return td.append("</td>").toString();
    }
}
