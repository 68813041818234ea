/*
 * Stand-in for the United site (www.united.com, and the nexus.ensighten.com script) as
 * UAParser.getUnited and UANParser.getUnited walk it: the warm-up requests with the 1stSID cookie,
 * the default.aspx search with its award results page, and the book-a-flight search with its CartId
 * and the getflightresults JSON.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Data.Fare;
import stubs.Data.Leg;
import stubs.Data.Trip;

class UnitedSite implements StandIn.Site {
    private static final String BOOKING = "ctl00$ContentInfo$Booking1$";
    private static final String[] CABINS = {"E", "B", "F"};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    /** 1stSID -> the default.aspx search, then "ow" once searchOW.aspx was asked for */
    private final Map<String, Map<String, String>> searches = new HashMap<>();
    /** CartId -> 1stSID */
    private final Map<String, String> carts = new HashMap<>();

    public synchronized void handle(StandIn.Exchange x) throws IOException {
        String sid = x.cookies.get("1stSID");
        if (x.host.equals("nexus.ensighten.com")) {
            // Every request to this host gets the same placeholder comment as its script, whatever
            // the path or session, unlike the real nexus.ensighten.com, which serves the site's
            // tag-management JavaScript.
            x.send(200, "/* ensighten */");
        } else if (sid == null) {
            if (x.path.equals("/") || x.path.equals("/web/en-US/default.aspx")) {
                x.cookie("1stSID", UUID.randomUUID().toString().replace("-", ""));
                x.send(200, "<html><body>United</body></html>");
            } else {
                x.send(403, "no session");
            }
        } else if (x.path.equals("/web/en-US/default.aspx") && x.param(BOOKING + "btnSearchFlight") != null) {
            if (!sid.equals(x.param("hdnSID"))) {
                x.send(400, "unknown session");
                return;
            }
            searches.put(sid, x.params);
            x.send(200, "<html><body>Searching</body></html>");
        } else if (x.path.equals("/web/en-US/apps/booking/flight/searchOW.aspx") && searches.containsKey(sid)) {
            searches.get(sid).put("ow", "true");
            x.send(200, "<html><body>Searching</body></html>");
        } else if (x.path.equals("/web/en-US/apps/booking/flight/searchResultAward1.aspx") && searches.containsKey(sid)
                && searches.get(sid).containsKey("ow")) {
            Map<String, String> search = searches.remove(sid);
            results(x, StandIn.DATA.search("UA", search.get(BOOKING + "Origin$txtOrigin"), search.get(BOOKING + "Destination$txtDestination"),
                    LocalDate.parse(search.get(BOOKING + "DepDateTime$Depdate$txtDptDate"), DATE)),
                    Integer.parseInt(search.get(BOOKING + "Adult$cboAdult")));
        } else if (x.path.equals("/ual/en/us/flight-search/book-a-flight") && "true".equals(x.param("AwardTravel"))) {
            String cart = UUID.randomUUID().toString();
            carts.put(cart, sid);
            x.send(200, "<html><head><script>var search = {\"CartId\": \"" + cart + "\", \"Origin\": \"" + x.param("Origin") + "\"};</script></head></html>");
        } else if (x.path.equals("/ual/en/us/default/home/clientdata") || x.path.equals("/ual/en/us/common/rulesengine/_rulesengineasync")) {
            x.send(200, "{}");
        } else if (x.path.equals("/ual/en/us/flight-search/book-a-flight/flightshopping/getflightresults/awd")) {
            String cart = field(x.body, "CartId");
            if (cart == null || !sid.equals(carts.get(cart))) {
                x.send(200, "<html><body>Your session has expired.</body></html>");
                return;
            }
            LocalDate date = LocalDate.parse(field(x.body, "DepartDate"), DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US));
            int seats = Integer.parseInt(field(x.body, "numOfAdults"));
            x.ex.getResponseHeaders().add("Content-Type", "application/json");
            x.send(200, json(StandIn.DATA.search("UA", field(x.body, "Origin"), field(x.body, "Destination"), date), seats));
        } else if (x.path.startsWith("/web/") || x.path.startsWith("/CMS/") || x.path.equals("/")) {
            x.send(200, "");
        } else {
            x.send(400, "unexpected request");
        }
    }

    /** The first value of a field in the posted JSON, quoted or not. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(\"([^\"]*)\"|([^,}]*))").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(3);
    }

    private static String place(Leg leg, boolean from) {
        String code = from ? leg.from : leg.to;
        return StandIn.DATA.airports.get(code) + " (" + code + ")";
    }

    /** The rewardResults table: per itinerary a row of saver and standard cells per cabin, then its segment block. */
    private void results(StandIn.Exchange x, List<Trip> trips, int seats) throws IOException {
        DateTimeFormatter day = DateTimeFormatter.ofPattern("EEE., MMM. dd, yyyy", Locale.US);
        StringBuilder page = new StringBuilder("<html><body><table class=\"rewardResults\">"
                + "<tbody id=\"ctl00_ContentInfo_resultsReward_showSegmentsReward1_tbodyHeading1\"><tr>");
        for (String cabin : CABINS)
            page.append("<th class=\"cabin\">").append(Data.cabinName(cabin)).append("</th>");
        page.append("</tr></tbody><tbody>");
        for (Trip trip : trips) {
            page.append("<tr>");
            for (String cabin : CABINS)
                for (String type : new String[] {"Saver", "Standard"}) {
                    Fare fare = trip.fare(cabin, type);
                    page.append("<td class=\"tdRewardPrice\">");
                    if (fare == null || fare.seats < seats) {
                        page.append("<div class=\"divNA\">Not available</div>");
                    } else {
                        page.append("<div class=\"divMileage\">").append(String.format(Locale.US, "%,d", Integer.parseInt(fare.miles)))
                                .append("</div><div class=\"divTaxBreakdownB\">").append(fare.tax).append(" ").append(fare.currency).append("</div>");
                        if (fare.mixed != null) {
                            StringBuilder title = new StringBuilder();
                            for (int i = 0; i < trip.legs.size(); i++)
                                title.append(i == 0 ? "" : "|").append(trip.legs.get(i).flight).append(" ").append(trip.legs.get(i).from)
                                        .append("-").append(trip.legs.get(i).to).append("---").append(fare.mixed[i]).append(" (").append(type).append(")");
                            page.append("<div class=\"divMixedCabin\" title=\"").append(title).append("\">Mixed cabin</div>");
                        }
                    }
                    page.append("</td>");
                }
            page.append("</tr><tr><td class=\"tdSegmentBlock\"><table><tbody>");
            // The travel time of a segment counts from the itinerary's first departure.
            for (Leg leg : trip.legs) {
                int elapsed = trip.minutes(trip.legs.indexOf(leg) + 1);
                page.append("<tr><td class=\"tdDepart\"><div><span class=\"timeDepart\">").append(leg.departTime).append("</span><b>")
                        .append(day.format(leg.departDate)).append("</b></div><div>").append(place(leg, true)).append("</div></td>")
                        .append("<td class=\"tdArrive\"><div><span class=\"timeArrive\">").append(leg.arriveTime).append("</span><b>")
                        .append(day.format(leg.arriveDate)).append("</b></div><div>").append(place(leg, false)).append("</div></td>")
                        .append("<td class=\"tdSegmentDtl\"><div>Flight: <b>").append(leg.flight).append("</b></div><div>Aircraft: <b>")
                        .append(leg.aircraft).append("</b></div>").append(leg.minutes < 180 ? "" : "<div>Meal: <b>Meals</b></div>")
                        .append("</td><td class=\"tdTrvlTime\"><span>Travel Time: ").append(elapsed / 60).append(" hr ")
                        .append(elapsed % 60).append(" mn</span></td><td class=\"tdStopMsg\">")
                        .append(leg == trip.last() ? "Arrival" : "Connection in " + leg.to).append("</td></tr>");
            }
            page.append("</tbody></table></td></tr>");
        }
        x.send(200, page.append("</tbody></table></body></html>").toString());
    }

    /** The getflightresults answer: a Flight per itinerary, its first leg with the rest as Connections. */
    private static String json(List<Trip> trips, int seats) {
        StringBuilder json = new StringBuilder("{\"data\":{\"Trips\":[{\"Flights\":[");
        for (Trip trip : trips) {
            StringBuilder segments = new StringBuilder("[");
            StringBuilder connections = new StringBuilder("[");
            for (Leg leg : trip.legs) {
                segments.append(leg == trip.first() ? "" : ",").append("{\\\"Origin\\\":\\\"").append(leg.from)
                        .append("\\\",\\\"OriginDescription\\\":\\\"").append(place(leg, true))
                        .append("\\\",\\\"Destination\\\":\\\"").append(leg.to)
                        .append("\\\",\\\"DestinationDescription\\\":\\\"").append(place(leg, false))
                        .append("\\\",\\\"FlightDate\\\":\\\"").append(DATE.format(leg.departDate))
                        .append("\\\",\\\"CarrierCode\\\":\\\"").append(leg.carrier()).append("\\\",\\\"FlightNumber\\\":\\\"").append(leg.number())
                        .append("\\\",\\\"OperatingCarrierCode\\\":\\\"").append(leg.carrier())
                        .append("\\\",\\\"EquipmentDescription\\\":\\\"").append(leg.aircraft).append("\\\"}");
                if (leg != trip.first())
                    connections.append(connections.length() > 1 ? "," : "").append("{").append(times(leg)).append("}");
            }
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"FlightSegmentJson\":\"").append(segments)
                    .append("]\",\"TravelMinutesTotal\":").append(trip.minutes()).append(",").append(times(trip.first()))
                    .append(",\"Connections\":").append(trip.legs.size() > 1 ? connections + "]" : "null").append(",\"Products\":[");
            boolean first = true;
            for (int c = 0; c < CABINS.length; c++)
                for (String type : new String[] {"Saver", "Standard"}) {
                    Fare fare = trip.fare(CABINS[c], type);
                    if (fare == null)
                        continue;
                    json.append(first ? "" : ",").append("{\"ProductTypeDescription\":\"").append(Data.cabinName(CABINS[c]))
                            .append("\",\"AwardType\":\"").append(type).append("\",\"IsMixedCabin\":").append(fare.mixed != null)
                            .append(",\"FlightDetails\":[");
                    for (int i = 0; i < trip.legs.size(); i++)
                        json.append(i == 0 ? "" : ",").append("{\"ClassDescription\":\"").append(fare.mixed != null ? fare.mixed[i] : Data.cabinName(CABINS[c])).append("\"}");
                    json.append("],\"Prices\":[").append(fare.seats >= seats ? "{\"Amount\":" + fare.miles + "}" : "")
                            .append("],\"TaxAndFees\":{\"Amount\":").append(fare.tax).append(",\"Currency\":\"").append(fare.currency).append("\"}}");
                    first = false;
                }
            json.append("]}");
        }
        return json.append("]}]}}").toString();
    }

    private static String times(Leg leg) {
        return "\"DepartDateTime\":\"" + DATE.format(leg.departDate) + " " + leg.departTime + "\",\"DestinationDateTime\":\""
                + DATE.format(leg.arriveDate) + " " + leg.arriveTime + "\"";
    }
}
