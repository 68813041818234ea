/*
 * Logs a member into an airline loyalty website through an authenticated proxy and scrapes
 * award-flight search results into Award objects. login returns an Apache HttpClient that holds
 * the session cookies. getMilesAndMore must be given that client: it loads the spend page once and
 * builds one ParserThread per requested cabin, passing each one the cookie list, proxy,
 * credentials provider and page HTML. Each ParserThread replays the search on its own client,
 * follows the site's intermediate forms and checks the result header. Its getAwards then groups
 * result table rows into awards, with mileage from Utils.getPrice, and the awards come back split
 * by direction in a ComplexAward.
 */
package parser.mm;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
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
import parser.utils.ComplexAward;
import parser.utils.ProxyUtils;
import parser.utils.Utils;

public class MMParser implements Parser {
	/**
	 * parse compares the trip type only with TYPE_OW, so any other string, TYPE_RT included,
	 * produces a round-trip form with the return leg filled in.
	 */
	public static final String TYPE_OW = "ow";
	public static final String TYPE_RT = "rt";
	
	/**
	 * 
	 * @param user - username
	 * @param password - password
	 * @return - logged-in client, or null if the login details are rejected
	 */
	public static DefaultHttpClient login(String user, String password) throws IOException, InterruptedException, IncorrectCredentials,
			ParseException, ExecutionException {

		// The caller gets this client back on success, and it keeps the cookies gathered by every
		// request below, so the steps must run in this order.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		BasicCookieStore cookieStorage = new BasicCookieStore();
		httpclient.setCookieStore(cookieStorage);
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				"Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");

		HttpResponse response = null;
		HttpEntity entity = null;

		String proxyInfo = ProxyUtils.getProxy("LH");
		// proxy info is "user:password@host:port"; only the address is printed
		System.out.println(proxyInfo.substring(proxyInfo.indexOf('@') + 1));
		// Splitting at '@' gives the credential part and the host:port part, and each is then
		// split at ':'. Each part must hold exactly one ':' for the indices below to pick the
		// right fields.
		String credent = proxyInfo.split("@")[0];
		String ipport = proxyInfo.split("@")[1];

		HttpHost proxy = new HttpHost(ipport.split(":")[0], Integer.parseInt(ipport.split(":")[1]));
		Credentials credentials = new UsernamePasswordCredentials(credent.split(":")[0], credent.split(":")[1]);

		// AuthScope limits these credentials to the proxy's own host and port.
		AuthScope authScope = new AuthScope(ipport.split(":")[0], Integer.parseInt(ipport.split(":")[1]));
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(authScope, credentials);
		httpclient.setCredentialsProvider(credsProvider);
		httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

		// 1. start page
		HttpGet httGet = new HttpGet("http://www.miles-and-more.com");
		
		// The start page is requested only for the cookies it sets, and the response is closed
		// unread.
		httpclient.execute(httGet).close();
		
		
		// 2. getting cid & data
		httGet = new HttpGet("http://www.miles-and-more.com/online/portal/mam_com/de/homepage");
		response = httpclient.execute(httGet);
		entity = response.getEntity();
		String html = Utils.responseToString(entity.getContent());
		// The page embeds the next URL in a script assignment, and the text between the marker's
		// opening quote and the following `";` is taken as that link.
		int firstIndex = html.indexOf("DCSext.ShownPage=\"") + "DCSext.ShownPage=\"".length();
		int secondIndex = html.indexOf("\";", firstIndex);
		String cidLink = html.substring(firstIndex, secondIndex);

		httGet = new HttpGet(cidLink);
		response = httpclient.execute(httGet);
		entity = response.getEntity();

		String data = Utils.responseToString(entity.getContent());

		Document dataDoc = Jsoup.parse(data);
		// The form with this id supplies the relative action path that the site-preference POST
		// below is sent to.
		String dataLink = dataDoc.getElementById("mam-pre-hp-form").attr("action");
		// 3. sending data
		HttpPost httpPost = new HttpPost("https://www.miles-and-more.com" + dataLink);

		// The fixed values choose English and the German country site and ask the site to remember
		// the choice.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("continue", "continue"));
		nameValuePairs.add(new BasicNameValuePair("rememberSettings", "on"));
		nameValuePairs.add(new BasicNameValuePair("selectedLanguage", "en"));
		nameValuePairs.add(new BasicNameValuePair("selectedCountrySiteCode", "DE"));

		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		httpclient.execute(httpPost).close();

		
		
		// 4. main page
		httGet = new HttpGet("http://www.miles-and-more.com/online/portal/mam/de/homepage?l=en&cid=18002");

		response = httpclient.execute(httGet);
		entity = response.getEntity();

		String login = Utils.responseToString(entity.getContent());

		dataDoc = Jsoup.parse(login);
		
		//login link
		String loginLink = dataDoc.getElementsByAttributeValue("class", "btn btn-primary btn-block").get(0).attr("href");

		httGet = new HttpGet(loginLink);
		response = httpclient.execute(httGet);
		entity = response.getEntity();

		String preloginForm = Utils.responseToString(entity.getContent());

		dataDoc = Jsoup.parse(preloginForm);
		

		// If no form matches below, action stays empty.
		String action = "";
		
		nameValuePairs = new ArrayList<NameValuePair>();
		// Only the first form whose action contains "profilelogin" is filled. Inputs whose names
		// contain "user" or "password" get the caller's values, and every other input, such as
		// hidden fields, is sent with its value from the page.
		for (Element form : dataDoc.getElementsByTag("form")) {
			if (!form.attr("action").contains("profilelogin"))
				continue;

			action = form.attr("action");
			for (Element input : form.getElementsByTag("input")) {
				if (input.attr("name").contains("user")) {
					nameValuePairs.add(new BasicNameValuePair(input.attr("name"), user));
					continue;
				}
				if (input.attr("name").contains("password")) {
					nameValuePairs.add(new BasicNameValuePair(input.attr("name"), password));
					continue;
				}

				nameValuePairs.add(new BasicNameValuePair(input.attr("name"), input.attr("value")));
			}
			break;
		}

		// post members
		httpPost = new HttpPost(action);

		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		
		response = httpclient.execute(httpPost);
		entity = response.getEntity();

		String result = Utils.responseToString(entity.getContent());

		// profilelogin
		if (result.contains("Your login details are incorrect")) {
			httpclient.getConnectionManager().shutdown();
			return null;
		}

		return httpclient;
	}

	/**
	 * @param httpclient - logged-in client
	 * @param user - user
	 * @param date - departure date
	 * @param returnDate  - return date
	 * @param origin - origin code (ex. NYC)
	 * @param destination - destination code (ex. PHX)
	 * @param seats - number of seats
	 * @param cabin - cabin type
	 * @param type - one way or round trip
	 * @return - flights found
	 */
	public ComplexAward getMilesAndMore(DefaultHttpClient httpclient, String user, Date date, Date returnDate, String origin, String destination,
			int seats, String cabin, String type) throws IOException, InterruptedException, IncorrectCredentials,
			ParseException, ExecutionException, Exception {

		
		// ComplexAward keeps separate lists for outbound and return awards, and they are filled at
		// the end from each award's direction.
		ComplexAward result = new ComplexAward();
		// Dates are passed to the workers as month/day/year strings, the same pattern parse
		// declares in the dateFormat field and parses back.
		SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");

		List<Award> awardList = new LinkedList<Award>();

		// The spend page is fetched once with the logged-in client, and every worker searches this
		// same HTML for the award-search link.
		HttpGet httGet = new HttpGet("https://www.miles-and-more.com/online/myportal/mam/de/spend?l=en&cid=18002");
		HttpResponse response = null;
		HttpEntity entity = null;
		response = httpclient.execute(httGet);
		entity = response.getEntity();

		String searchForm = Utils.responseToString(entity.getContent());

		Executors.newCachedThreadPool();
		Set<Callable<List<Award>>> callables = new HashSet<Callable<List<Award>>>();

		// The session cookies, proxy and credentials provider are taken from the login client so
		// that each worker can build its own client on the same session.
		List<Cookie> cookies = httpclient.getCookieStore().getCookies();
		
		HttpHost proxy = (HttpHost) httpclient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
		// One worker is built for each cabin code from Utils.getCabins, except "PE", which is
		// skipped and so never yields awards.
		for(final String cabinItem : Utils.getCabins(cabin)){
			if(cabinItem.equals("PE"))
				continue;
			
			 callables.add(new ParserThread(proxy, cookies, searchForm, user, sdf1.format(date), 
					 sdf1.format(returnDate), origin, destination, getUserCabin(cabinItem), cabinItem, seats, this, 
					 httpclient.getCredentialsProvider(), type));
			
		}

		// Workers run one after another on this thread because call() is invoked directly. The set
		// is a HashSet of objects without their own equality, so the order of cabins in awardList
		// is not fixed.
		for (Callable<List<Award>> futureItem :  callables) {
			
			awardList.addAll(futureItem.call());
			
		}

		
		// Direction 0, set for rows from the left table, goes to the one-way list, and every other
		// direction goes to the return list.
		for (Award award : awardList) {
			if (award.getDirection() == 0) {
				result.getOnewayList().add(award);
			} else {
				result.getReturnAward().add(award);
			}
		}

		return result;
	}

	/**
	 * "E", "B" and "F" map to themselves, and any other code, for example "X", falls through to
	 * the default "E".
	 */
	private String getUserCabin(String cabin) {
		String selectedCabin = "E";
		if (cabin.equals("E")) {
			selectedCabin = "E";
		} else if (cabin.equals("B")) {
			selectedCabin = "B";
		} else if (cabin.equals("F")) {
			selectedCabin = "F";
		}
		return selectedCabin;
	}

	/**
	 * Runs one cabin's search on a fresh client that shares the login session's cookies, proxy and
	 * credentials. The enclosing parser is used only as an argument to Utils.getTotalTime.
	 */
	public class ParserThread implements Callable<List<Award>> {

		private String searchForm = null;
		/**
		 * Both dates are month/day/year strings, and getAwards counts flight days from them.
		 */
		private String date = null;
		private String returnDate = null;
		private String origin = null;
		private String destination = null;
		private Integer seats = null;
		private List<Cookie> cookies = null;
		/**
		 * userCabin is sent as the bookingClass value, while cabin picks the header word checked
		 * and the Info that receives mileage.
		 */
		private String userCabin = null;
		private String user = null;
		private String cabin = null;
		private HttpHost proxy = null;
		private MMParser mmParser;
		CredentialsProvider credsProvider;
		
		private String type = null;

		public ParserThread(HttpHost proxy, List<Cookie> cookies, String searchForm, String user, String date, String returnDate, 
				String origin, String destination, String userCabin, String cabin, Integer seats, 
				MMParser mmParser, CredentialsProvider credsProvider, String type) {
			this.searchForm = searchForm;
			this.date = date;
			this.origin = origin;
			this.destination = destination;
			this.seats = seats;
			this.cookies = cookies;
			this.user = user;
			this.userCabin = userCabin;
			this.cabin = cabin;
			this.proxy = proxy;
			this.mmParser = mmParser;
			this.credsProvider =credsProvider;
			this.returnDate = returnDate;
			this.type = type;
		}
		
		/**
		 * parse runs at most three times: once, then again while it returns false and i has not
		 * reached 2 (i 0 gives the second try, i 1 the third, and i 2 stops). Every attempt adds
		 * to the same flights list. A runtime exception from parse, such as a missing results
		 * table, ends the attempts here, and whatever flights already holds is returned.
		 */
		public List<Award> call() {

			List<Award> flights = new LinkedList<Award>();

			try {
				
				boolean result = parse(flights);
				int i = 0;
				while (!result && i != 2){
					result = parse(flights);
					i++;
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return flights;
		}

		/**
		 * @param flights - results storage
		 * @return - false if the search should be retried
		 */
		public boolean parse(List<Award> flights) {
			try {
				// Each attempt builds a new client, so a retry carries no state from a failed
				// attempt apart from the cookies copied below.
				final DefaultHttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams()
						.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
				BasicCookieStore cookieStorage = new BasicCookieStore();
				httpclient.setCookieStore(cookieStorage);
				// LaxRedirectStrategy also follows redirects after POST requests, so each form
				// submission below returns the final page's HTML.
				httpclient.setRedirectStrategy(new LaxRedirectStrategy());
				httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
				//enabling circular redirects
				httpclient.getParams().setParameter("http.protocol.allow-circular-redirects", true);

				httpclient.setCredentialsProvider(credsProvider);
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				
				// Copying the login client's cookies makes this client act inside the logged-in
				// session.
				for(Cookie cookieItem : cookies)
					httpclient.getCookieStore().addCookie(cookieItem);
					
				HttpResponse response = null;
				HttpEntity entity = null;

				Document searchDoc = Jsoup.parse(searchForm);

				String searchLink = "";
				// The first anchor whose href contains "flight_award" is used. If there is none,
				// searchLink stays empty and the request goes to the bare host.
				for (Element a : searchDoc.getElementsByTag("a")) {
					if (a.attr("href").contains("flight_award")) {
						searchLink = a.attr("href");
						break;
					}
				}

				HttpGet httGet = new HttpGet("https://www.miles-and-more.com" + searchLink);
				response = httpclient.execute(httGet);
				entity = response.getEntity();

				// A local page, so a retry still finds the award link in the page it was given.
				String searchForm = Utils.responseToString(entity.getContent());
				searchDoc = Jsoup.parse(searchForm);

				Element form = null;
				for (Element formItem : searchDoc.getElementsByTag("form")) {
					if (formItem.attr("id").contains("mam-app-ab-form")) {
						form = formItem;
						break;
					}
				}

				// A missing search form is thrown as SocketException, so the catch below returns
				// false and call retries.
				if(form == null)
					throw new SocketException();
					
				String link = form.attr("action");

				String triptype = "";
				String commandParam = "";
				String dateFormatParam = "";
				String originNameParam = "";
				String originCodeParam = "";
				String originCode1Param = "";
				String outboundDateParam = "";
				String destinationNameParam = "";
				String destinationCodeParam = "";
				String returnDateParam = "";
				String bookingClassParam = "";
				String travellerParam = "";

				HttpPost httpPost = new HttpPost(link);

				// Field names are read from the page because they may carry prefixes. Each
				// variable takes the name of the last element whose name contains its key, and it
				// stays empty if nothing matches.
				for (Element item : form.getAllElements()) {
					if (item.hasAttr("name") && item.attr("name").contains("triptype")) {
						triptype = item.attr("name");
					}
					if (item.hasAttr("name") && item.attr("name").contains("command")) {
						commandParam = item.attr("name");
					}
					if (item.hasAttr("name") && item.attr("name").contains("dateFormat")) {
						dateFormatParam = item.attr("name");
					}

					if (item.hasAttr("name") && item.attr("name").contains("originName[0]")) {
						originNameParam = item.attr("name");
					}
					if (item.hasAttr("name") && item.attr("name").contains("originCode[0]")) {
						originCodeParam = item.attr("name");
					}
					if (item.hasAttr("name") && item.attr("name").contains("originCode[1]")) {
						originCode1Param = item.attr("name");
					}

					if (item.hasAttr("name") && item.attr("name").contains("outboundDate")) {
						outboundDateParam = item.attr("name");
					}

					if (item.hasAttr("name") && item.attr("name").contains("destinationName[0]")) {
						destinationNameParam = item.attr("name");
					}
					if (item.hasAttr("name") && item.attr("name").contains("destinationCode[0]")) {
						destinationCodeParam = item.attr("name");
					}

					if (item.hasAttr("name") && item.attr("name").contains("returnDate")) {
						returnDateParam = item.attr("name");
					}

					if (item.hasAttr("name") && item.attr("name").contains("bookingClass")) {
						bookingClassParam = item.attr("name");
					}

					if (item.hasAttr("name") && item.attr("name").contains("traveller")) {
						travellerParam = item.attr("name");
					}
				}
				
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// For round trips the second leg is added under fixed names and runs from
				// destination back to origin.
				if(type.equals(TYPE_OW)){
					nameValuePairs.add(new BasicNameValuePair(triptype, "OW"));
				}else{
					nameValuePairs.add(new BasicNameValuePair(triptype, "RT"));
					nameValuePairs.add(new BasicNameValuePair("originName[1]", ""));
					nameValuePairs.add(new BasicNameValuePair("originCode[1]", destination));
					nameValuePairs.add(new BasicNameValuePair("destinationName[1]", ""));
					nameValuePairs.add(new BasicNameValuePair("destinationCode[1]", origin));
				}
				
				nameValuePairs.add(new BasicNameValuePair(commandParam, "searchBooking"));
				nameValuePairs.add(new BasicNameValuePair(dateFormatParam, "MM/dd/yyyy"));
				nameValuePairs.add(new BasicNameValuePair(originNameParam, ""));
				// The first origin code is sent under its literal name, not under the name
				// discovered above.
				nameValuePairs.add(new BasicNameValuePair("originCode[0]", origin));

				nameValuePairs.add(new BasicNameValuePair(outboundDateParam, date));

				nameValuePairs.add(new BasicNameValuePair(destinationNameParam, ""));
				nameValuePairs.add(new BasicNameValuePair(destinationCodeParam, destination));

				// The return date is sent for one-way searches too.
				nameValuePairs.add(new BasicNameValuePair(returnDateParam, returnDate));

				nameValuePairs.add(new BasicNameValuePair(bookingClassParam, userCabin));

				nameValuePairs.add(new BasicNameValuePair(travellerParam, "M"));

				// The passenger count goes in as adults, with children fixed at zero.
				nameValuePairs.add(new BasicNameValuePair("adults", seats + ""));
				nameValuePairs.add(new BasicNameValuePair("children", "0"));

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				response = httpclient.execute(httpPost);
				entity = response.getEntity();
				String flight_award = Utils.responseToString(entity.getContent());

				Document flight_awardDoc = Jsoup.parse(flight_award);

				Element faOverrideForm = null;
				Elements forms = flight_awardDoc.getElementsByTag("form");
				// There is no break, so the last form whose id contains "toetravel" is used.
				// Without such a form the attempt is retried.
				for (Element formItem : forms) {
					if (formItem.attr("id").contains("toetravel"))
						faOverrideForm = formItem;
				}
				
				if(faOverrideForm == null)
					throw new SocketException();

				String faOverrideLink = faOverrideForm.attr("action");

				nameValuePairs = new ArrayList<NameValuePair>();
				// Every input is resubmitted with its page value, replaying the form as it was
				// served.
				for (Element item : faOverrideForm.getElementsByTag("input")) {
					nameValuePairs.add(new BasicNameValuePair(item.attr("name"), item.attr("value")));
				}

				httpPost = new HttpPost(faOverrideLink);

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpclient.execute(httpPost);
				entity = response.getEntity();

				String overrideAction = Utils.responseToString(entity.getContent());

				Document overrideDoc = Jsoup.parse(overrideAction);

				String result = "";

				// With no "lefttable" in this page, the search-response page (not this one) is
				// searched for the "mam-app-ab-form" form, which is submitted to get the results.
				// If that form is also missing, true is returned: no awards are added and no retry
				// happens.
				if (overrideDoc.getElementsByClass("lefttable").size() == 0) {

					Element overrideForm = null;

					Elements ovForms = flight_awardDoc.getElementsByTag("form");

					for (Element formItem : ovForms) {
						if (formItem.attr("id").contains("mam-app-ab-form"))
							overrideForm = formItem;
					}

					if (overrideForm == null)
						return true;

					String overrideLink = overrideForm.attr("action");

					nameValuePairs = new ArrayList<NameValuePair>();
					for (Element item : overrideForm.getElementsByTag("input")) {
						nameValuePairs.add(new BasicNameValuePair(item.attr("name"), item.attr("value")));
					}

					httpPost = new HttpPost(overrideLink);

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					response = httpclient.execute(httpPost);
					entity = response.getEntity();
					result = Utils.responseToString(entity.getContent());

				} else {
					result = overrideAction;
				}

				int fIndex = result.indexOf("jsessionid=") + "jsessionid=".length();
				int sIndex = result.indexOf("\';", fIndex);
				if (sIndex != -1)
					result.substring(fIndex, sIndex);

				fIndex = result.indexOf("SITE=") + "SITE=".length();
				sIndex = result.indexOf("\";", fIndex);
				if (sIndex != -1)
					result.substring(fIndex, sIndex);

				Document resultDoc = Jsoup.parse(result);

				// If the holderTable element is missing, getElementById returns null. The
				// resulting NullPointerException is not caught here and ends the attempts in
				// call().
				Element hTableItem = resultDoc.getElementById("holderTable");

				// The first th of the second direct tbody row holds the result header that is
				// checked against the request.
				String descr = hTableItem.select(" > tbody > tr").get(1).getElementsByTag("th").first().text();

				// The header must contain the departure date as a short US-English weekday, an
				// unpadded day number and a short month name. A date mismatch or a missing cabin
				// word returns true, so nothing is added and no retry follows.
				SimpleDateFormat sdf2 = new SimpleDateFormat("EEE d MMM", Locale.US);
				Date departDate = new SimpleDateFormat("MM/dd/yyyy").parse(date);
				if (!descr.contains(sdf2.format(departDate)))
					return true;

				if (cabin.equals("E")) {
					if (!descr.contains("Economy"))
						return true;

				} else if (cabin.equals("B")) {
					if (!descr.contains("Business"))
						return true;
				} else if (cabin.equals("F")) {
					if (!descr.contains("First"))
						return true;
				}

				// When the error block carries this message there are no results, and true ends
				// the search without a retry.
				if (resultDoc.select("div[id*=WDSError]").toString()
						.contains("There are no availabe flights"))
					return true;

				// outbound and return tables
				
				getAwards(hTableItem, flights, "lefttable", true);
				// The left table yields outbound awards and the right table yields return awards.
				getAwards(hTableItem, flights, "righttable", false);
				httpclient.getConnectionManager().shutdown();
				
			} catch (SocketException ex) {
				return false;
			} catch (SocketTimeoutException ex) {
				return false;
			} catch (NoHttpResponseException ex) {
				return false;
			} catch (IllegalStateException ex) {
				return false;
			} catch (ParseException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			
			return true;
		}

		/**
		 * Walks the rows of every table nested under elements of tableClass and gathers
		 * consecutive flight rows into one Award. A "head" or "borderTop" row closes the award
		 * that is open, and the final row closes whatever remains.
		 */
		private void getAwards(Element hTableItem, List<Award> flights, String tableClass, boolean direction)
				throws NumberFormatException, ParseException {
			// sdf1 parses the request dates, and sdf writes flight dates as year:month:day.
			SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
			// Return legs count their days from the return date.
			String day = direction ? date : returnDate;
			for (Element tableItem : hTableItem.getElementsByClass(tableClass)) {

				for (Element resultTable : tableItem.getElementsByTag("table")) {

						Award award = new Award();
						if (direction) {
							award.setDirection(0);
						} else {
							award.setDirection(1);
						}
						// dayPlus is the current award's day offset from day, and it goes back to
						// zero whenever an award is closed.
						int dayPlus = 0;

						Elements trList = resultTable.getElementsByTag("tr");
						int i = 0;
						for (Element tr : trList) {
							i++;
							if (tr.hasAttr("class")) {
								if (tr.attr("class").contains("head") || tr.attr("class").contains("borderTop")) {
									// A closed award is priced on the route from its first
									// departure to its last arrival: index 0 for economy, 2 for
									// business and 3 for first. The casts require getFlights to
									// return a LinkedList.
									if (award.getFlights().size() > 0) {
									
										String origin = ((LinkedList<Flight>) award.getFlights()).getFirst().getDepartPlace();
										String destination = ((LinkedList<Flight>) award.getFlights()).getLast().getArrivePlace();
										String[] miles = Utils.getPrice(origin, destination);
										if (cabin.equals("E")) {
											award.getEconomy().setMileage(miles[0]);
										} else if (cabin.equals("B")) {
											award.getBusiness().setMileage(miles[2]);
										} else if (cabin.equals("F")){
											award.getFirst().setMileage(miles[3]);
										}
										
										flights.add(award);
										award = new Award();
										dayPlus = 0;
									}
								}
								//flight
								if (tr.attr("class").length() == 0 || tr.attr("class").contains("borderTop")) {
									Flight flight = new Flight();

									// The departure and arrival times are the second child node of
									// the var element in cells 1 and 2.
									String dTime = ((Element) tr.select(" > td").get(1).select(" > var").first()
											.childNode(1)).text().trim();
									String aTime = ((Element) tr.select(" > td").get(2).select(" > var").first()
											.childNode(1)).text().trim();

									String flightN = tr.select(" > td").get(3).select(" > a").text();
									String aHref = tr.select(" > td").get(3).select(" > a").first().attr("href");

									// The href is a popFLIF(...) javascript call. Once the wrapper
									// is removed, the comma-separated arguments give the departure
									// code at index 1, the arrival code at 2 and the aircraft at
									// 5, each with its quotes stripped.
									aHref = aHref.replaceAll("javascript:popFLIF\\(", "").replaceAll("\\);", "");

									String[] fInfo = aHref.split(",");

									String dCode = fInfo[1].replaceAll("\'", "").trim();
									String aCode = fInfo[2].replaceAll("\'", "").trim();
									String plane = fInfo[5].replaceAll("\'", "").trim();
									String[] aTimeArray = aTime.split(" ");
									Calendar startDate = new GregorianCalendar();

									// The departure day uses the offset from earlier segments,
									// before this row's arrival offset is read, so a segment after
									// an overnight arrival departs on that later day.
									startDate.setTime(sdf1.parse(day));
									startDate.add(Calendar.DAY_OF_YEAR, dayPlus);

									// Example: an arrival of "07:15 +1" splits into two tokens,
									// the digit match sets dayPlus to 1, and aTime becomes "07:15
									// ". The arrival date is then day plus one, as is the
									// departure of the award's next segment. The offset replaces
									// the earlier one instead of adding to it.
									if (aTimeArray.length > 1) {
										Pattern r = Pattern.compile("(\\d+)");
										Matcher m = r.matcher(aTimeArray[1]);
										if (m.find()) {
											dayPlus = Integer.parseInt(m.group(1));
											aTime = aTime.substring(0, aTime.indexOf("+"));
										}
									}

									// A total duration is stored only when the cell holds more
									// than one character, and the last such value in the award
									// wins.
									String totalDuration = tr.select(" > td").get(4).text();
									if (totalDuration.trim().length() > 1) {
										award.setTotalDuration(Utils.getTotalTime(totalDuration, mmParser));
									}

									Calendar endDate = new GregorianCalendar();

									endDate.setTime(sdf1.parse(day));
									endDate.add(Calendar.DAY_OF_YEAR, dayPlus);

									flight.setAircraft(plane);
									flight.setArriveDate(sdf.format(endDate.getTime()));
									flight.setArrivePlace(aCode);
									flight.setArriveTime(aTime.trim());
									flight.setDepartDate(sdf.format(startDate.getTime()));
									flight.setDepartPlace(dCode);
									flight.setDepartTime(dTime.trim());
									flight.setFlight(flightN);
									flight.setFlightCabin(null);
									flight.setMeal("");
									flight.setTravelTime(null);

									// The chosen cabin's Info is created again for each flight
									// row, and its mileage is set only when the award is closed.
									if (cabin.equals("E")) {
										award.setEconomy(new Info(false));
									} else if (cabin.equals("B")) {
										award.setBusiness(new Info(false));
									} else if (cabin.equals("F")) {
										award.setFirst(new Info(false));
									}
									award.getFlights().add(flight);
								}

								if (tr.attr("class").contains("OPTG")) {
									// OPTG rows are not processed
								}
								
								// return last award, unless a head row has just closed it
								if (trList.size() == i && award.getFlights().size() > 0) {
									String origin = ((LinkedList<Flight>) award.getFlights()).getFirst().getDepartPlace();
									String destination = ((LinkedList<Flight>) award.getFlights()).getLast().getArrivePlace();
									
									String[] miles = Utils.getPrice(origin, destination);
									if (cabin.equals("E")) {
										award.getEconomy().setMileage(miles[0]);
									} else if (cabin.equals("B")) {
										award.getBusiness().setMileage(miles[2]);
									} else if (cabin.equals("F")){
										award.getFirst().setMileage(miles[3]);
									}
									
									// No rows remain after this, so the added award is not
									// replaced.
									flights.add(award);
									dayPlus = 0;
								}
							}
						}
					
				}
			}
		}
	}
}
