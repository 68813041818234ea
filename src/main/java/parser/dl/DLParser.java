/*
 * Runs one one-way award search on the airline site and turns the HTML results table into Award
 * objects. Each getDelta call builds its own client and cookie store and fetches the home page so
 * the store holds a session. It then posts the search form and shuts the client down before any
 * parsing starts. Each result row becomes one Award: its legs come from the row's segment divs,
 * and its cabin fares come from the row's fare cells. Durations go through Utils.getTotalTime with
 * this parser as the pattern key. No state outlives a call.
 */
package parser.dl;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import parser.Parser;
import parser.model.Award;
import parser.model.Flight;
import parser.model.Info;
import parser.utils.Utils;

public class DLParser implements Parser {

	/**
	 * One way award search.
	 *
	 * @param origin airport code, for example LAX
	 * @param destination airport code, for example LHR
	 * @param date format MM/dd/yyyy
	 * @param seats number of adult passengers
	 * @return one Award per result row
	 */
	public List<Award> getDelta(String origin, String destination, String date, int seats) throws IOException, ParseException {
		// An empty results table returns this empty list, never null; rows are added in document
		// order.
		List<Award> awardList = new LinkedList<Award>();

		DefaultHttpClient httpclient = new DefaultHttpClient();
		// The cookie policy, redirect strategy and user agent are set before the first request,
		// since both requests run through this one client.
		httpclient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
		CookieStore cookieStore = new BasicCookieStore();
		httpclient.setCookieStore(cookieStore);
		// LaxRedirectStrategy also follows redirects that answer the POST, so the page read below
		// is the final one.
		httpclient.setRedirectStrategy(new LaxRedirectStrategy());
		httpclient.getParams().setParameter("http.useragent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");

		// The home page sets the session cookie that the search needs.
		HttpGet httpGet = new HttpGet("https://www.delta.com/");
		HttpResponse response = httpclient.execute(httpGet);
		HttpEntity entity = response.getEntity();
		// The text is thrown away; the body is read only to consume it, which frees the connection
		// for the POST that follows.
		Utils.responseToString(entity.getContent());

		HttpPost httpPost = new HttpPost("https://www.delta.com/air-shopping/findFlights.action");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("tripType", "ONE_WAY"));
		nameValuePairs.add(new BasicNameValuePair("originCity", origin));
		nameValuePairs.add(new BasicNameValuePair("destinationCity", destination));
		nameValuePairs.add(new BasicNameValuePair("departureDate", date));
		// seats + "" turns the int into form text, so 2 is sent as "2".
		nameValuePairs.add(new BasicNameValuePair("paxCount", seats + ""));
		nameValuePairs.add(new BasicNameValuePair("awardTravel", "true"));
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		response = httpclient.execute(httpPost);
		entity = response.getEntity();
		String content = Utils.responseToString(entity.getContent());
		// Shutdown comes only after the body has been read in full, because closing earlier would
		// cut off the content stream.
		httpclient.getConnectionManager().shutdown();

		org.jsoup.nodes.Document doc = Jsoup.parse(content);
		// One result row per itinerary: its segments, its total duration and one fare cell per
		// cabin.
		for (Element row : doc.select("table#awardResults > tbody > tr.resultRow")) {
			Award award = new Award();
			// getTotalTime can throw ParseException, which getDelta passes on, ending the whole
			// search. DLParserTest expects "10h 35m" to come out as "10:35".
			award.setTotalDuration(Utils.getTotalTime(row.select("td.totalDuration").text(), this));

			for (Element segment : row.select("td.segments > div.segment")) {
				Flight flight = new Flight();
				flight.setFlight(segment.select("span.flightNumber").text());
				flight.setAircraft(segment.select("span.aircraft").text());
				flight.setDepartPlace(segment.select("span.departAirport").text());
				flight.setDepartDate(segment.select("span.departDate").text());
				flight.setDepartTime(segment.select("span.departTime").text());
				flight.setArrivePlace(segment.select("span.arriveAirport").text());
				flight.setArriveDate(segment.select("span.arriveDate").text());
				flight.setArriveTime(segment.select("span.arriveTime").text());
				// This parser reads no cabin or meal for a leg, so cabin is null and meal is "",
				// and neither is a found value.
				flight.setFlightCabin(null);
				flight.setMeal("");
				flight.setTravelTime(Utils.getTotalTime(segment.select("span.duration").text(), this));
				// getFlights returns the award's own list, so this add lands directly in the
				// award.
				award.getFlights().add(flight);
			}

			// A cabin with no seats shows no miles and is marked na.
			for (Element fare : row.select("td.fare")) {
				Info info = new Info();
				String miles = fare.select("span.miles").text();
				// A fare cell with no miles text gives na true and status 0. Any text, such as
				// "60000", gives na false and status 1.
				info.setNa(miles.isEmpty());
				info.setStatus(miles.isEmpty() ? 0 : 1);
				info.setMileage(miles);
				info.setTax(fare.select("span.tax").text());

				// attr gives "" when data-cabin is absent, so that cell matches no branch and is
				// dropped. A cabin with no cell leaves the award's field null, which differs from
				// an Info marked na. When a code repeats, the later cell overwrites the earlier
				// one.
				String cabin = fare.attr("data-cabin");
				if (cabin.equals("E"))
					award.setEconomy(info);
				else if (cabin.equals("PE"))
					award.setPremiumEconomy(info);
				else if (cabin.equals("B"))
					award.setBusiness(info);
				else if (cabin.equals("F"))
					award.setFirst(info);
			}
			// The award is added even when the row yields no segments or no fares.
			awardList.add(award);
		}
		return awardList;
	}
}
