/*
 * Searches the airline's booking site for award seats paid in miles on one route, with one search
 * per date, and turns each result row into an Award. getVirginAtlantic normalises the airport
 * codes and opens a session to collect cookies and the booking page HTML. It then builds one
 * ParserThread per date, and each one shares that HTML and the session cookies. ParserThread.call
 * runs parse, which replays the search form in a fresh HTTP client seeded with the cookies,
 * follows the result link, and scrapes fares and flight segments from the results table. The
 * awards from all dates are joined into one list.
 */
package parser.vs;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import parser.Parser;
import parser.exceptions.IncorrectCredentials;
import parser.model.Award;
import parser.model.Flight;
import parser.model.Info;
import parser.utils.Utils;

public class VSParser implements Parser {

	/**
	 * Returns the awards from every date's search joined together, and an empty dates list gives
	 * an empty list. seats is sent as the adult count, and cabin is handed to each ParserThread.
	 */
	public List<Award> getVirginAtlantic(String user, String password, List<Date> dates, String origin,
			String destination, int seats, String cabin) throws IOException, InterruptedException,
			IncorrectCredentials, ParseException, ExecutionException, Exception {
			List<Award> awardList = new LinkedList<>();
			//Cambio de LHR por LON, si se encuentra
			if(origin.contains("LHR") || origin.contains("LGW") || origin.contains("LCY")) {origin = "LON";}
			if(destination.contains("LHR") || destination.contains("LGW") || destination.contains("LCY")) {destination = "LON";}
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
			httpclient.setCookieStore(new BasicCookieStore());
			httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
					"Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
			HttpResponse response = null;
			HttpEntity entity = null;
			HttpPost httpPost = new HttpPost("http://www.virgin-atlantic.com");
			// This POST to the home page is made only for the cookies it sets in the store, and
			// its response is closed unread.
			httpclient.execute(httpPost).close();
			List<Cookie> cookies = new ArrayList<>();

			//Carátula de Virgin
			HttpGet httGet = new HttpGet("http://www.virgin-atlantic.com/us/en/book-your-travel.html");
			response = httpclient.execute(httGet);
			entity = response.getEntity();
			// The booking page HTML is kept as a string, and each ParserThread parses it again to
			// find the search form's action URL.
			String book = Utils.responseToString(entity.getContent());
			
			Executors.newCachedThreadPool();
			// The callables sit in a HashSet, so they run in hash order rather than date order,
			// and the joined list follows that order. ParserThread does not override equals, so no
			// callable is dropped.
			Set<Callable<List<Award>>> callables = new HashSet<Callable<List<Award>>>();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
			for(Date dateItem : dates) {
				// The cookie store is read again for each date, but no request runs in between, so
				// every thread gets the same cookies.
				cookies = httpclient.getCookieStore().getCookies();
				callables.add(new ParserThread(cookies,book,sdf.format(dateItem),origin,destination,cabin,seats,this));
			}

			// The callables run one after another on the calling thread. call never throws and
			// returns whatever awards it gathered.
			for(Callable<List<Award>> item : callables){
				awardList.addAll(item.call());
			}
			httpclient.getConnectionManager().shutdown();

			return awardList;
	}
	
	/**
	 * Runs one search for one date. It holds the booking page HTML, the session cookies and the
	 * search parameters, and parse creates a new HTTP client for each attempt.
	 */
	public class ParserThread implements Callable<List<Award>>{
		private String book;
		private String date;
		private String origin;
		private String destination;
		private Integer seats;
		private List<Cookie> cookies;
		private String cabin;
		private VSParser vsParser;
		
		public ParserThread(List<Cookie> cookies,String book, String date, String origin, String destination, String cabin,
				Integer seats, VSParser vsParser) {
			
			this.book = book;
			this.date = date;
			this.origin = origin;
			this.destination = destination;
			this.seats = seats;
			this.cookies = cookies;
			this.cabin = cabin;
			this.vsParser = vsParser;
		}



		@Override
		public List<Award> call()  {
			List<Award> flights = new LinkedList<>();
			try{
				boolean result = parse(flights);
				int i = 0;
				while(!result && i != 2){
					result = parse(flights);
					i++;
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
			
			return flights;
		}
		
		
		/**
		 * Returns false only for socket errors, timeouts, missing responses and
		 * IllegalStateException, and call retries those. ParseException and IOException are
		 * printed and return true, so they are not retried. Other runtime exceptions propagate to
		 * call, such as a NullPointerException when a page element is missing.
		 */
		public boolean parse(List<Award> flights){
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				
				httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
				httpclient.setCookieStore(new BasicCookieStore());
				// The lax strategy also follows redirects after a POST, and circular redirects are
				// allowed, so the search POST ends on the page the site redirects to.
				httpclient.setRedirectStrategy(new LaxRedirectStrategy());
				httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
			    httpclient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

				// Copies the shared cookies into this client's own store, so the search runs in
				// the session that getVirginAtlantic opened.
				for(Cookie cookieItem : cookies){
					httpclient.getCookieStore().addCookie(cookieItem);
				}
			
				//Reseteo de variables
				HttpResponse response = null;
				HttpEntity entity = null;
				//Extrayendo link de busqueda
				String search_link = Jsoup.parse(book).getElementById("flightSearch").attr("action");
				//Simulando el submit del form
				HttpPost httpPost = new HttpPost("http://www.virgin-atlantic.com" + search_link);
				List<NameValuePair> nameValuePairs = new ArrayList<>();
				String selectedCabin = "6";
				if (cabin.equals("E")) selectedCabin = "6";//Economy
				else if (cabin.equals("B")) selectedCabin = "2";//Business
				else if (cabin.equals("PE")) selectedCabin = "4";//Premium Economy
				else if (cabin.equals("B")) selectedCabin = "2";//Business
				// The fields send a one-way search paid in miles, with no infants or children,
				// seats as the adult count and the date as dd/MM/yy.
				nameValuePairs.add(new BasicNameValuePair("search_type","redeemMiles"));
				nameValuePairs.add(new BasicNameValuePair("infant","0"));
				nameValuePairs.add(new BasicNameValuePair("child","0"));
				nameValuePairs.add(new BasicNameValuePair("adult",seats+""));
				nameValuePairs.add(new BasicNameValuePair("arrival",destination));
				nameValuePairs.add(new BasicNameValuePair("classType","10"));
				nameValuePairs.add(new BasicNameValuePair("departureDate",date));
				nameValuePairs.add(new BasicNameValuePair("departure",origin));
				nameValuePairs.add(new BasicNameValuePair("isreturn","no"));
				nameValuePairs.add(new BasicNameValuePair("jsEnabled","true"));
				nameValuePairs.add(new BasicNameValuePair("bookingPanelLocation","Undefined"));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httpPost);
				entity = response.getEntity();
				String next = Utils.responseToString(entity.getContent());
				//Extrayendo link al resultado
				String result_link = Jsoup.parse(next).getElementById("nextStep").attr("href");
				//Buscando resultados
				HttpGet httGet = new HttpGet("http://www.virgin-atlantic.com" + result_link);
				response = httpclient.execute(httGet);
				entity = response.getEntity();
				String data = Utils.responseToString(entity.getContent());
				// The client is shut down once the results body has been read into a string, and
				// the rest of the work is offline parsing.
				httpclient.getConnectionManager().shutdown();
				Document doc = Jsoup.parse(data);
				// Each flightStatusTbody holds result rows for itineraries, and any direct row
				// whose class contains footnote is skipped.
				Elements tbody = doc.getElementsByClass("flightStatusTbody");
				Award award = null;
					for(Element tbodyItem : tbody){
						for(Element trItem : tbodyItem.select(" > tr")){
							if(trItem.attr("class").contains("footnote"))
									continue;
							award = new Award();
							//Obteniendo tiempo de duracion del vuelo
							
							String totalDuration = trItem.getElementsByTag("th").first()
									.getElementsByClass("flightSearchDetails").first()
									.getElementsByClass("segment").first()
									.getElementsByClass("duration").first()
									.getElementsByTag("p").text();
							
							// A trailing space is appended to the duration text before
							// Utils.getTotalTime converts it.
							award.setTotalDuration(Utils.getTotalTime(totalDuration+" ", vsParser));
							//Precios y taxes
							
							Elements tdList = trItem.select(" > td");
							if(tdList.size() > 0){
								// Info starts with status 0 and na true. A cell that contains a
								// tableCellMessage element keeps those defaults.
								Info fInfo = new Info();
									fInfo.setStatus(0);
									fInfo.setNa(true);
								if(!tdList.get(0).getElementsByClass("tableCellMessage").isEmpty()){
									//Economy
									
								} else{
									// Mileage is the price element's own text without its
									// children's text. Tax is the text of its miles child with
									// every plus sign removed, so "+ 50" becomes " 50".
									String economyPrice = tdList.get(0).getElementsByClass("price").first().ownText();
									String economyTax = tdList.get(0).getElementsByClass("price").first().getElementsByClass("miles").text();
									fInfo.setMileage(economyPrice);
									fInfo.setTax(economyTax.replaceAll("\\+", ""));
									fInfo.setStatus(1);
									fInfo.setNa(false);
								}
								award.setEconomy(fInfo);
							}
							if(tdList.size()>1){
								Info fInfo = new Info();
								fInfo.setStatus(0);
								fInfo.setNa(true);
							
								if(!tdList.get(1).getElementsByClass("tableCellMessage").isEmpty()){
									//Premium
								} else{
									String premiumPrice = tdList.get(1).getElementsByClass("price").first().ownText();
									String premiumTax = tdList.get(1).getElementsByClass("price").first().getElementsByClass("miles").text();
									fInfo.setMileage(premiumPrice);
									fInfo.setTax(premiumTax.replaceAll("\\+", ""));
									fInfo.setStatus(1);
									fInfo.setNa(false);
								}
								award.setPremiumEconomy(fInfo);
							}
							if(tdList.size()>2){
								Info fInfo = new Info();
								fInfo.setStatus(0);
								fInfo.setNa(true);
								if(!tdList.get(2).getElementsByClass("tableCellMessage").isEmpty()){
									//Business
								} else{
									String businessPrice = tdList.get(2).getElementsByClass("price").first().ownText();
									String businessTax = tdList.get(2).getElementsByClass("price").first().getElementsByClass("miles").text();
									fInfo.setMileage(businessPrice);
									fInfo.setTax(businessTax.replaceAll("\\+", ""));
									fInfo.setStatus(1);
									fInfo.setNa(false);
								}
								award.setBusiness(fInfo);
							}
							// Segment details come from the first flightDetailsPopup table inside
							// the row's th cell.
							Element fDetails = trItem.getElementsByTag("th").first()
									.getElementsByClass("flightDetailsPopup").first()
									.getElementsByTag("tbody").first();
							Elements trList = fDetails.select(" > tr");
							Flight flight = null;
							for(int i = 0; i < trList.size(); i++){
								Element flightItem = trList.get(i);
								// Row 0 and every divider row start a new Flight that records
								// airports and place names. The rows after it fill in times,
								// number and aircraft on that Flight and add it to the award.
								if(i == 0|| flightItem.attr("class").contains("divider")){
									flight = new Flight();
									// Airport codes are the first and second text nodes of
									// flightFromTo with parentheses stripped, so "(JFK)" becomes
									// "JFK".
									String departCode = flightItem.getElementsByClass("flightDetails")
											.first().getElementsByClass("flightFromTo").first()
											.textNodes().get(0)
											.text().trim().replaceAll("\\(", "").replaceAll("\\)", "");
									String arriveCode = flightItem.getElementsByClass("flightDetails")
											.first().getElementsByClass("flightFromTo").first()
											.textNodes().get(1)
											.text().trim().replaceAll("\\(", "").replaceAll("\\)", "");
									String departDate = flightItem.getElementsByClass("flightDetails").first()
											.getElementsByClass("fullDate").text().replace("Departing", "");
									String departPlace = flightItem.getElementsByClass("flightDetails").first()
											.getElementsByClass("flightFromTo").first()
											.getElementsByTag("strong").get(0).text();
									String arrivePlace = flightItem.getElementsByClass("flightDetails").first()
											.getElementsByClass("flightFromTo").first()
											.getElementsByTag("strong").get(1).text().replaceAll("^to\\b", "");
									flight.setDepartPlace(departPlace);
									flight.setDepartAirport(departCode);
									flight.setDepartDate(departDate);
									flight.setArrivePlace(arrivePlace);
									flight.setArriveAirport(arriveCode);
									continue;
								}
								if(flightItem.attr("class").contains("divider"))
										continue;
								String depart = flightItem.getElementsByClass("departs").first()
										.getElementsByTag("span").text();
								String arrives = flightItem.getElementsByClass("arrives").first()
										.getElementsByClass("flightArrives").text();
								String extraDays = flightItem.getElementsByClass("arrives").first()
										.getElementsByClass("extraDays").text();
								String duration = flightItem.getElementsByClass("duration").first()
										.getElementsByClass("flightDuration").text();
								// The flightNumber HTML is split on "<br />": the first part is
								// the flight number and the second is the aircraft. With fewer
								// than two parts this throws ArrayIndexOutOfBoundsException, which
								// reaches call.
								String[] number = flightItem.getElementsByClass("number").first()
										.getElementsByClass("flightNumber").first().html().split("<br />");
								String fNumber = number[0];
								String plane = number[1];
								
								flight.setAircraft(plane);
								// The arrive date holds only the extraDays text from the arrives
								// cell.
								flight.setArriveDate(extraDays);
								flight.setArriveTime(arrives);
								flight.setDepartTime(depart);
								flight.setFlight(fNumber);
								
								flight.setMeal("");
								flight.setTravelTime(duration);
								award.getFlights().add(flight);
								
							}
							// The award is added even when no segment rows were found, so its
							// flight list can be empty.
							flights.add(award);
						}
					}
			} catch (SocketException ex){
				// Network failures return false, so call can try the whole search again.
				return false;
			} catch (SocketTimeoutException ex){
				//Timeout
				return false;
			} catch (NoHttpResponseException ex){
				return false;
			} catch (IllegalStateException ex){
				
					return false;
			} catch (ParseException ex){
				// A ParseException is printed, and parse still returns true, so no retry follows.
				ex.printStackTrace();
			} catch (IOException ex){
				ex.printStackTrace();
			}
			return true;
		}
		
	}
}
