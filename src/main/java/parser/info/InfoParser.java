/*
 * Fetches one flight-status page for a flight and reads the departure and arrival airport codes
 * from it into an FInfo. getFlightInfo is static and keeps no state. Each call creates and shuts
 * down its own client, and only the departure date goes into the request.
 */
package parser.info;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import parser.model.FInfo;
import parser.utils.Utils;

/**
 * Looks a flight up on the flight-status site for its airport codes.
 */
public class InfoParser {

    /**
     * @param flightNumber carrier code and number, for example NH879
     * @param departure local departure date and time
     * @param arrival local arrival date and time
     * @return the departure and arrival airport codes of that flight
     */
    public static FInfo getFlightInfo(String flightNumber, Date departure, Date arrival) throws IOException {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.setCookieStore(new BasicCookieStore());
        httpclient.getParams().setParameter("http.useragent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
        // Whitespace is stripped first, so "NH 879" becomes "NH879" and splits into "NH" and
        // "879". The result needs at least two characters, or substring throws.
        String number = flightNumber.replaceAll("\\s", "");
        // The yyyy/M/d pattern writes month and day without leading zeros. A new formatter is made
        // on each call because SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
        HttpGet httpGet = new HttpGet("https://www.flightstats.com/v2/flight-tracker/" + number.substring(0, 2) + "/"
                + number.substring(2) + "?date=" + sdf.format(departure));
        HttpResponse response = httpclient.execute(httpGet);
        Document doc = Jsoup.parse(Utils.responseToString(response.getEntity().getContent()));
        httpclient.getConnectionManager().shutdown();
        FInfo fInfo = new FInfo();
        // text() joins every match with spaces and gives "" when nothing matches, so a code that
        // is not found comes back as an empty string, not null.
        fInfo.setDepart(doc.select("div.departure span.airport-code").text());
        fInfo.setArrive(doc.select("div.arrival span.airport-code").text());
        return fInfo;
    }
}
