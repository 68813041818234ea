/*
 * Stand-in for the Etihad sites (www.etihad.com, booking.etihad.com) as EYParser.getEtihad walks
 * them: redemption page, form validation rules, search post with its result page, checkPrice.
 */
package stubs;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.Data.Fare;
import stubs.Data.Leg;
import stubs.Data.Trip;

class EtihadSite implements StandIn.Site {
    private static final String PAGE = "/en/plan-and-book/book-redemption-flights/";
    private static final List<String> TYPES = Arrays.asList("Guest", "Saver", "Value", "Freedom");
    private static final String[] FIELDS = {"Origin", "Destination", "TripType", "OutwardDate", "ReturnDate",
            "FlightClass", "Adults", "Children", "Infants", "PromotionCode"};
    /** execution key -> basket reference -> [trip, fare] */
    private final Map<String, Map<Integer, Object[]>> baskets = new HashMap<>();

    public void handle(StandIn.Exchange x) throws IOException {
        String session = x.cookies.get("EYSESSION");
        if (x.host.equals("booking.etihad.com") && x.path.equals("/SSW2010/EYEY/webqtrip.html")) {
            checkPrice(x);
        } else if (x.path.equals(PAGE) && x.method.equals("GET")) {
            x.cookie("EYSESSION", UUID.randomUUID().toString());
            x.send(200, "<html><body><form id=\"formbookflight\"></form></body></html>");
        } else if (session == null) {
            x.send(403, "no session");
        } else if (x.path.equals("/en/json/ValidationRules/formbookflight")) {
            StringBuilder json = new StringBuilder("while(1);{\"fields\":[");
            for (String field : FIELDS)
                json.append(field.equals("Origin") ? "" : ",").append("{\"name\":\"formbookflight.").append(field).append("\"}");
            x.send(200, json.append("]}").toString());
        } else if (x.path.equals(PAGE)) {
            search(x);
        } else {
            x.send(404, "not found");
        }
    }

    private void search(StandIn.Exchange x) throws IOException {
        String cabin = x.paramLike("FlightClass").substring(0, 1);
        int seats = Integer.parseInt(x.paramLike("Adults"));
        LocalDate date = LocalDate.parse(x.paramLike("OutwardDate"), DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        List<Trip> trips = StandIn.DATA.search("EY", x.paramLike("Origin"), x.paramLike("Destination"), date);
        List<String> types = new ArrayList<>();
        for (String type : TYPES)
            for (Trip trip : trips)
                if (trip.fare(cabin, type) != null && !types.contains(type))
                    types.add(type);

        String execution = "e" + (baskets.size() + 1) + "s1";
        Map<Integer, Object[]> refs = new HashMap<>();
        baskets.put(execution, refs);
        StringBuilder page = new StringBuilder("<html><body><a href=\"https://booking.etihad.com/SSW2010/EYEY/webqtrip.html?execution=")
                .append(execution).append("&cid=1\">continue</a><div class=\"flight-list-section\"><table><thead><tr><th>Flight</th><th>Stops</th><th>Duration</th>");
        for (String type : types)
            page.append("<th class=\"price col\">").append(Data.cabinName(cabin)).append(" ").append(type).append("</th>");
        page.append("</tr></thead><tbody>");
        for (Trip trip : trips) {
            page.append("<tr><th>").append(trip.first().flight).append("</th><th>").append(trip.legs.size() - 1)
                    .append(" stops</th><th>").append(trip.minutes() / 60).append("hr ").append(trip.minutes() % 60).append("min</th>");
            for (String type : types) {
                Fare fare = trip.fare(cabin, type);
                page.append("<td class=\"price\">");
                if (fare != null && fare.seats >= seats) {
                    int ref = refs.size() + 1;
                    refs.put(ref, new Object[] {trip, fare});
                    page.append("<input type=\"radio\" name=\"flight\" id=\"flight_both_").append(ref).append("\"/>").append(fare.miles);
                } else {
                    page.append("Sold out");
                }
                page.append("</td>");
            }
            page.append("</tr>");
        }
        x.send(200, page.append("</tbody></table></div></body></html>").toString());
    }

    private void checkPrice(StandIn.Exchange x) throws IOException {
        Map<Integer, Object[]> refs = baskets.get(x.param("execution"));
        String context = x.param("contextObject");
        if (refs == null || context == null || !context.contains("\"checkPrice\"")) {
            x.send(400, "unknown execution");
            return;
        }
        String ref = context.substring(context.indexOf("selectedBasketRefs\":[") + 21, context.indexOf("]", context.indexOf("selectedBasketRefs")));
        Object[] basket = refs.get(Integer.valueOf(ref.trim()));
        if (basket == null) {
            x.send(400, "unknown basket");
            return;
        }
        Trip trip = (Trip) basket[0];
        Fare fare = (Fare) basket[1];
        StringBuilder json = new StringBuilder("{\"content\":[{\"model\":{\"itineraryParts\":[{\"prices\":{\"priceAlternatives\":[{\"pricesPerCurrency\":{\"FFCURRENCY\":{\"amount\":\"")
                .append(fare.miles).append("\"},\"").append(fare.currency).append("\":{\"amount\":\"").append(fare.tax)
                .append("\"}}}],\"currencyForFirstMoneyElement\":{\"code\":\"").append(fare.currency).append("\"}},\"segments\":[");
        for (Leg leg : trip.legs) {
            json.append(leg == trip.first() ? "" : ",").append("{\"aircraftType\":[\"").append(leg.aircraft)
                    .append("\"],\"departureDate\":\"").append(leg.departDate).append(" ").append(leg.departTime)
                    .append("\",\"departureCode\":\"").append(leg.from).append("\",\"arrivalDate\":\"").append(leg.arriveDate)
                    .append(" ").append(leg.arriveTime).append("\",\"arrivalCode\":\"").append(leg.to)
                    .append("\",\"airlineCodes\":[\"").append(leg.carrier()).append("\"],\"flightNumber\":[")
                    .append(Integer.parseInt(leg.number())).append("],\"allClassOfService\":\"").append(Data.cabinName(fare.cabin))
                    .append("\",\"flightDuration\":").append(leg.minutes * 60000L).append("}");
        }
        x.ex.getResponseHeaders().add("Content-Type", "application/json");
        x.send(200, json.append("]}]}}]}").toString());
    }
}
