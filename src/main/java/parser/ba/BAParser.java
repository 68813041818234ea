/*
 * Logs in to an airline loyalty account over HTTP and scrapes one-way award availability for a
 * list of departure dates. getBritishAirways fetches the home page, posts the login form with the
 * member's credentials, and keeps the logged-in page plus the session cookies. It then builds one
 * ParserThread per date and calls each in turn on the calling thread. Each ParserThread copies the
 * cookies into its own HTTP client, submits the redemption search, follows the returned event id
 * to the results page, and turns every direct and connecting itinerary row into an Award, with
 * extra requests to price each offered cabin.
 */
package parser.ba;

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
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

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

import parser.exceptions.IncorrectCredentials;
import parser.exceptions.MaintenanceException;
import parser.model.Award;
import parser.model.Flight;
import parser.model.Info;
import parser.utils.Utils;

/**
 * Holds no state of its own; each call to getBritishAirways builds its own clients, and
 * ParserThread instances reach the enclosing instance for getCabinClass.
 */
public class BAParser {

    /**
     * Returns the awards of all given dates merged into one list, or an empty list if dates is
     * empty. A date whose search throws adds nothing, and the error is printed or logged rather
     * than rethrown. Login failures recognised from the page text raise IncorrectCredentials;
     * other network and parsing errors during login leave this method as the declared exceptions
     * or as runtime exceptions.
     */
    public List<Award> getBritishAirways(String user, String password, List<Date> dates, String origin, String destination, String cabin, Integer seats) throws IOException, ParseException, InterruptedException, ExecutionException, IncorrectCredentials {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        List<Award> awardList = new LinkedList<>();
        // The cookie store of this client collects the login session; it is the only link between
        // the login and the per-date searches that follow.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        httpclient.setCookieStore(new BasicCookieStore());
        httpclient.setRedirectStrategy(new LaxRedirectStrategy());
        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
        HttpResponse response = null;
        HttpEntity entity = null;
//        Scrap login name, password and send request
        HttpGet httpGet = new HttpGet("https://www.britishairways.com");
        // The home page is fetched first because the login form's target URL and its hidden fields
        // are read from it rather than hard-coded.
        response = httpclient.execute(httpGet);
        entity = response.getEntity();
        String loginData = Utils.responseToString(entity.getContent());
        Document document = Jsoup.parse(loginData);
        // Selects the form whose name contains toploginform inside a div whose id contains
        // loginBox; if the page has no such form, loginForm is null and the next line throws a
        // NullPointerException.
        Element loginForm = document.select("div[id*=loginBox] > form[name*=toploginform]").first();
        String loginHref = loginForm.attr("action");
        HttpPost httpPost = new HttpPost(loginHref);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Only hidden inputs that are direct children of the form are copied, so the post carries
        // the same hidden values a browser would send.
        for (Element hiddenItem : loginForm.select(" > input[type*=hidden]")) {
            nameValuePairs.add(new BasicNameValuePair(hiddenItem.attr("name"), hiddenItem.attr("value")));
        }
        // The credentials are added after the hidden fields under the names password and
        // membershipNumber.
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("membershipNumber", user));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        response = httpclient.execute(httpPost);
        entity = response.getEntity();
        String search = Utils.responseToString(entity.getContent());
//        Check failing user authentication
        if (search.contains("We are not able to recognise the username")) {
            // The failure is detected only by this exact sentence in the response; any other
            // rejection wording passes through and surfaces later as missing elements during the
            // search.
            throw new IncorrectCredentials();
        }
        // This logged-in page is shared by every ParserThread, which read the hidden eId inputs of
        // its redemption form for their first search request.
        document = Jsoup.parse(search);
        Executors.newCachedThreadPool();
        // ParserThread does not override equals or hashCode, so every date gets its own entry, but
        // HashSet iteration means results are merged in no guaranteed date order.
        Set<Callable<List<Award>>> callables = new HashSet<Callable<List<Award>>>();
        for (Date dateItem : dates) {
            // The same store is read on each pass, so every ParserThread receives the cookies as
            // they stand after login.
            List<Cookie> cookies = httpclient.getCookieStore().getCookies();
            callables.add(new ParserThread(cookies, dateItem, origin, destination, cabin, seats, this, document));
        }
        // The callables run one after another on this thread. A MaintenanceException is printed,
        // and any other exception, including runtime errors from missing page elements, is logged
        // as SEVERE; in both cases that date contributes no awards, even ones parsed before the
        // failure.
        for (Callable<List<Award>> item : callables) {
            try {
                awardList.addAll(item.call());
            } catch (MaintenanceException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                Logger.getLogger(BAParser.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Shutting down this client does not affect the searches, which each used and closed their
        // own client.
        httpclient.getConnectionManager().shutdown();
        return awardList;
    }

    /**
     * Searches one date and returns its awards; all inputs arrive through the constructor, and
     * each instance is independent except for the shared logged-in Document and cookie list.
     */
    public class ParserThread implements Callable<List<Award>> {

        private Date date;
        private String origin;
        private String destination;
        private Integer seats;
        /**
         * Session cookies from the login client, added to a new store on every parse attempt.
         */
        private List<Cookie> cookies;
        private String cabin;
        private BAParser baParser;
        /**
         * The logged-in page from getBritishAirways; parse reads its redemption form but never
         * changes it.
         */
        private Document document;

        public ParserThread(List<Cookie> cookies, Date date, String origin, String destination, String cabin, Integer seats, BAParser baParser, Document document) {
            this.date = date;
            this.origin = origin;
            this.destination = destination;
            this.seats = seats;
            this.cookies = cookies;
            this.cabin = cabin;
            this.baParser = baParser;
            this.document = document;
        }

        /**
         * Makes at most three attempts: after a failed first parse, the loop runs with i at 0 and
         * 1 and stops once i reaches 2. Only the network-style failures that make parse return
         * false are retried; a MaintenanceException or runtime exception ends the call at once.
         */
        @Override
        public List<Award> call() throws MaintenanceException {
            List<Award> flights = new LinkedList<>();
            boolean result = parse(flights);
            int i = 0;
            while (!result && i != 2) {
                // A failed attempt may have added some awards; the retry reads them all again.
                flights.clear();
                result = parse(flights);
                i++;
            }
            return flights;
        }

        /**
         * Fills flights with the awards found and returns true on success or on a ParseException
         * or IOException, and false only for socket, timeout, no-response or IllegalStateException
         * failures. The flow is: search post, event id extracted from the loader page, results
         * post, then one pricing post for every offered cabin cell.
         */
        public boolean parse(List<Award> flights) throws MaintenanceException {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                // A new client per attempt, so a retry starts with a fresh connection and a cookie
                // store rebuilt from the login cookies; circular redirects are allowed here,
                // unlike the login client.
                DefaultHttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
                httpclient.setCookieStore(new BasicCookieStore());
                httpclient.setRedirectStrategy(new LaxRedirectStrategy());
                httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
                httpclient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
                // Without the login cookies the search posts would not run inside the logged-in
                // session.
                for (Cookie cookieItem : cookies) {
                    httpclient.getCookieStore().addCookie(cookieItem);
                }
                HttpResponse response = null;
                HttpEntity entity = null;
                String searchLink = "https://www.britishairways.com/travel/redeem/execclub/_gf/en_uz";
                HttpPost httpPost = new HttpPost(searchLink);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Only hidden inputs whose name contains eId are taken from the logged-in page's
                // redemption form; the other fields are supplied by the fixed values below.
                for (Element hiddenItem : document.select("div[id*=redemption] > form[id*=plan_redeem_trip] > input[type*=hidden]")) {
                    if (hiddenItem.attr("name").contains("eId")) {
                        nameValuePairs.add(new BasicNameValuePair(hiddenItem.attr("name"), hiddenItem.attr("value")));
                    }
                }
                // The remaining fields are fixed form values for a one-way search; the only
                // per-request values are the origin, destination, departure date, cabin code and
                // adult count.
                nameValuePairs.add(new BasicNameValuePair("upgradeOutbound", "true"));
                nameValuePairs.add(new BasicNameValuePair("RestrictionType", "Restricted"));
                nameValuePairs.add(new BasicNameValuePair("pageid", "PLANREDEMPTIONJOURNEY"));
                nameValuePairs.add(new BasicNameValuePair("tab_selected", "redeem"));
                nameValuePairs.add(new BasicNameValuePair("redemption_type", "STD_RED"));
                nameValuePairs.add(new BasicNameValuePair("upgrade_redemption_type", ""));
                nameValuePairs.add(new BasicNameValuePair("departurePoint", origin));
                nameValuePairs.add(new BasicNameValuePair("oneWay", "true"));
                nameValuePairs.add(new BasicNameValuePair("destinationPoint", destination));
                // The departure date goes out as dd/MM/yy, two-digit day, month and year.
                nameValuePairs.add(new BasicNameValuePair("departInputDate", sdf.format(date)));
                nameValuePairs.add(new BasicNameValuePair("returnInputDate", "DD/MM/YY"));
                // Cabin letters from the caller are mapped by getCabinClass; an unknown cabin
                // sends an empty code.
                nameValuePairs.add(new BasicNameValuePair("CabinCode", getCabinClass(cabin)));
                // A null seats value becomes the text "null" through string concatenation.
                nameValuePairs.add(new BasicNameValuePair("NumberOfAdults", seats + ""));
                nameValuePairs.add(new BasicNameValuePair("NumberOfChildren", "0"));
                nameValuePairs.add(new BasicNameValuePair("NumberOfInfants", "0"));
                nameValuePairs.add(new BasicNameValuePair("voucherIDUV", ""));
                nameValuePairs.add(new BasicNameValuePair("upgradeType", ""));
                nameValuePairs.add(new BasicNameValuePair("voucherId", ""));
                nameValuePairs.add(new BasicNameValuePair("isMemberUnderAudit", "false"));
                nameValuePairs.add(new BasicNameValuePair("isMemberCountryEligible", "true"));
                nameValuePairs.add(new BasicNameValuePair("isMemberFromHighRiskCountry", "false"));
                nameValuePairs.add(new BasicNameValuePair("WebApplicationID", "BOD"));
                nameValuePairs.add(new BasicNameValuePair("Output", ""));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // This response is an intermediate loader page, not the results; it carries the
                // event id needed for the next request.
                response = httpclient.execute(httpPost);
                entity = response.getEntity();
                String loader = Utils.responseToString(entity.getContent());

                //    captcha pages are not handled
                if (loader.contains("captcha_form")) {
                }
                // This IOException is caught below, printed and reported as success, so no retry
                // happens and the date yields no awards.
                if (!loader.contains("var eventId = '"))
                    throw new IOException("The loader page holds no event id");
                // Takes the text between the marker and the next quote-semicolon; for a page
                // holding var eventId = 'abc123'; fIndex lands on the a and eId becomes abc123.
                int fIndex = loader.indexOf("var eventId = '") + "var eventId = '".length();
                int sIndex = loader.indexOf("';", fIndex);
                String eId = loader.substring(fIndex, sIndex);
                httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/execclub/_gf/en_uz");
                nameValuePairs = new ArrayList<NameValuePair>();
                // Posting the event id back to the same URL returns the results page.
                nameValuePairs.add(new BasicNameValuePair("eId", eId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httpPost);
                entity = response.getEntity();
                String result = Utils.responseToString(entity.getContent());
                // A local page, so a retry still reads the eId fields from the logged-in page.
                Document document = Jsoup.parse(result);
                // Only a page that lacks hdnEIdSB and contains Sorry counts as maintenance; a page
                // lacking hdnEIdSB without that word throws a NullPointerException on the next
                // line.
                if (document.getElementById("hdnEIdSB") == null && result.contains("Sorry")) {
                    throw new MaintenanceException();
                }
                // This second id accompanies every pricing post for cells on this results page.
                String eIdSB = document.getElementById("hdnEIdSB").attr("value");
                // Without a directFlightContainer div, directDiv is null and the select below
                // throws a NullPointerException, so indirect flights are not read either.
                Element directDiv = document.select("div[id*=directFlightContainer] ").first();
                // Each compact row of the direct list becomes one Award holding a single Flight.
                for (Element trItem : directDiv.select(" > table[id*=directflightList] > tbody > tr[class*=compact]")) {
//                  iterate all tr and check all td(flightCabin) 
                    Award award = new Award();
                    Flight flight = new Flight();
                    // Up to three cabin cells are read in column order: the first priced cell goes
                    // to economy or first, the second to premium economy, the third to business.
                    if (trItem.select("td[class*=flightCabin]").size() > 0) {
                        Element td = trItem.select("td[class*=flightCabin]").get(0);
                        if (td.select("input[name=0]").size() > 0) {
                            // A cell is priced only when it holds an input named 0; its value
                            // identifies the fare option to the pricing request, and a cell
                            // without it leaves that cabin unset on the Award.
                            String value = td.select("input[name=0]").first().attr("value");
                            httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                            nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("0", value));
                            nameValuePairs.add(new BasicNameValuePair("eId", eIdSB));
                            nameValuePairs.add(new BasicNameValuePair("Stopover", "false"));
                            nameValuePairs.add(new BasicNameValuePair("HostAirlineCode", "BA"));
                            nameValuePairs.add(new BasicNameValuePair("BAOnlyRoute", "false"));
                            nameValuePairs.add(new BasicNameValuePair("BANotOperateFullOrPartial", "false"));
                            nameValuePairs.add(new BasicNameValuePair("HostAirline", "British Airways"));
                            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            response = httpclient.execute(httpPost);
                            entity = response.getEntity();
                            String mileageHTML = Utils.responseToString(entity.getContent());
                            // The pricing page must contain t-main-fragment with a totalPriceAvios
                            // span, otherwise a NullPointerException leaves parse and call without
                            // a result.
                            String mileage = Jsoup.parse(mileageHTML).getElementById("t-main-fragment").select(" > div[name*=totalPriceAvios] > span[class*=totalPriceAviosTxt]").first().text();
                            // Splits the price text on the plus sign; 9000 + 35.00 gives miles
                            // 9000 and tax 35.00. Text with no plus makes index 1 throw an
                            // ArrayIndexOutOfBoundsException.
                            String miles = mileage.split("\\+")[0].trim();
                            String tax = mileage.split("\\+")[1].trim();
                            Info info = new Info();
                            info.setMileage(miles);
                            info.setNa(false);
                            info.setStatus(1);
                            info.setTax(tax);
                            // The first column goes to economy only when the requested cabin is E;
                            // for any other requested cabin it is stored as first.
                            if (cabin.equals("E")) {
                                award.setEconomy(info);
                            } else {
                                award.setFirst(info);
                            }
                        }

                    }
                    // Second cabin column, stored as premium economy whatever cabin was requested.
                    if (trItem.select("td[class*=flightCabin]").size() > 1) {
                        Element td = trItem.select("td[class*=flightCabin]").get(1);
                        if (td.select("input[name=0]").size() > 0) {
                            String value = td.select("input[name=0]").first().attr("value");
                            httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                            nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("0", value));
                            nameValuePairs.add(new BasicNameValuePair("eId", eIdSB));
                            nameValuePairs.add(new BasicNameValuePair("Stopover", "false"));
                            nameValuePairs.add(new BasicNameValuePair("HostAirlineCode", "BA"));
                            nameValuePairs.add(new BasicNameValuePair("BAOnlyRoute", "false"));
                            nameValuePairs.add(new BasicNameValuePair("BANotOperateFullOrPartial", "false"));
                            nameValuePairs.add(new BasicNameValuePair("HostAirline", "British Airways"));
                            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            response = httpclient.execute(httpPost);
                            entity = response.getEntity();
                            String mileageHTML = Utils.responseToString(entity.getContent());
                            String mileage = Jsoup.parse(mileageHTML).getElementById("t-main-fragment").select(" > div[name*=totalPriceAvios] > span[class*=totalPriceAviosTxt]").first().text();
                            String miles = mileage.split("\\+")[0].trim();
                            String tax = mileage.split("\\+")[1].trim();
                            Info info = new Info();
                            info.setMileage(miles);
                            info.setNa(false);
                            info.setStatus(1);
                            info.setTax(tax);
                            award.setPremiumEconomy(info);
                        }
                    }
                    // Third cabin column, stored as business.
                    if (trItem.select("td[class*=flightCabin]").size() > 2) {
                        Element td = trItem.select("td[class*=flightCabin]").get(2);
                        if (td.select("input[name=0]").size() > 0) {
                            String value = td.select("input[name=0]").first().attr("value");
                            httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                            nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("0", value));
                            nameValuePairs.add(new BasicNameValuePair("eId", eIdSB));
                            nameValuePairs.add(new BasicNameValuePair("Stopover", "false"));
                            nameValuePairs.add(new BasicNameValuePair("HostAirlineCode", "BA"));
                            nameValuePairs.add(new BasicNameValuePair("BAOnlyRoute", "false"));
                            nameValuePairs.add(new BasicNameValuePair("BANotOperateFullOrPartial", "false"));
                            nameValuePairs.add(new BasicNameValuePair("HostAirline", "British Airways"));
                            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            response = httpclient.execute(httpPost);
                            entity = response.getEntity();
                            String mileageHTML = Utils.responseToString(entity.getContent());
                            String mileage = Jsoup.parse(mileageHTML).getElementById("t-main-fragment").select(" > div[name*=totalPriceAvios] > span[class*=totalPriceAviosTxt]").first().text();
                            String miles = mileage.split("\\+")[0].trim();
                            String tax = mileage.split("\\+")[1].trim();
                            Info info = new Info();
                            info.setMileage(miles);
                            info.setNa(false);
                            info.setStatus(1);
                            info.setTax(tax);
                            award.setBusiness(info);
                        }
                    }
                    // The row's nested table holds the schedule in its first row and the journey
                    // time in its second; a missing row throws IndexOutOfBoundsException.
                    Element innerTr = trItem.select(" > td[id*=flightJourneyRow] > table > tbody > tr").get(0);
                    String dTime = innerTr.select(" > td[class*=departure] > span[class*=departtime]").first().text();
                    String dDate = innerTr.select(" > td[class*=departure] > span[class*=departdate]").first().text();
                    // The requested origin stands in when the row shows no airport code, which
                    // keeps the departure airport non-null.
                    String dCode = origin;
                    if (innerTr.select(" > td[class*=departure] > span[class*=airportCode]").size() > 0) {
                        dCode = innerTr.select(" > td[class*=departure] > span[class*=airportCode]").first().text();
                    }
                    String aTime = innerTr.select(" > td[class*=arrival] > span[class*=arrivaltime]").first().text();
                    String aDate = innerTr.select(" > td[class*=arrival] > span[class*=arrivaldate]").first().text();
                    String aCode = destination;
                    if (innerTr.select(" > td[class*=arrival] > span[class*=airportCode]").size() > 0) {
                        aCode = innerTr.select(" > td[class*=arrival] > span[class*=airportCode]").first().text();
                    }
                    // The flight number is the second span of the operator details block.
                    String fNumber = innerTr.select(" > td[class*=operator] > div > div > div[class*=flightOperatorDetails] > span").get(1).text();
                    // The total journey time sits in the nested table's second row and is
                    // converted by Utils.getTotalTime.
                    Element totalTr = trItem.select(" > td[id*=flightJourneyRow] > table > tbody > tr").get(1);
                    String totalTime = totalTr.select("span[class*=journeyTime]").text();
                    award.setTotalDuration(Utils.getTotalTime(totalTime, baParser));
                    flight.setAircraft("");
                    flight.setArriveAirport(aCode.trim());
                    flight.setArriveCity(null);
                    // The page shows dates without a year, so the requested date's year is
                    // appended after a space; a flight arriving in the next calendar year still
                    // receives the requested year.
                    flight.setArriveDate(aDate.trim() + " " + calendar.get(Calendar.YEAR));
                    flight.setArrivePlace(null);
                    flight.setArriveTime(aTime.trim());
                    flight.setDepartAirport(dCode.trim());
                    flight.setDepartCity(null);
                    flight.setDepartDate(dDate.trim() + " " + calendar.get(Calendar.YEAR));
                    flight.setDepartPlace(null);
                    flight.setDepartTime(dTime.trim());
                    flight.setFlight(fNumber.trim());
                    flight.setFlightCabin(null);
                    flight.setMeal(null);
                    flight.setTravelTime(null);
                    award.getFlights().add(flight);
                    // The Award is added even if no cabin cell was priced, in which case it has
                    // schedule data but no cabin Info.
                    flights.add(award);
                }

                // Connecting itineraries are read from a separate container; if it is missing,
                // indirectDiv is null and a NullPointerException discards the direct awards
                // already collected for this attempt.
                Element indirectDiv = document.select("div[id*=indirectFlightContainer]").first();
                // Each expand row is one Award whose nested rows are either flight legs or the
                // journey total.
                for (Element trItem : indirectDiv.select(" > table[id*=indirectflightList] > tbody > tr[class*=expand]")) {
                    Award award = new Award();
                    Elements innerTrList = trItem.select(" > td[id*=flightJourneyRow] > table > tbody > tr");
                    for (Element innerTr : innerTrList) {
                        // Rows whose id contains dtl are legs; each leg is priced like a direct
                        // row, and a later priced leg replaces the cabin Info set by an earlier
                        // one on the same Award.
                        if (innerTr.hasAttr("id") && innerTr.attr("id").contains("dtl")) {
                            Flight flight = new Flight();
                            if (innerTr.select("td[class*=flightCabin]").size() > 0) {
                                Element td = innerTr.select("td[class*=flightCabin]").get(0);
                                if (td.select("input[name=0]").size() > 0) {
                                    String value = td.select("input[name=0]").first().attr("value");
                                    httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                                    nameValuePairs = new ArrayList<NameValuePair>();
                                    nameValuePairs.add(new BasicNameValuePair("0", value));
                                    nameValuePairs.add(new BasicNameValuePair("eId", eIdSB));
                                    nameValuePairs.add(new BasicNameValuePair("Stopover", "false"));
                                    nameValuePairs.add(new BasicNameValuePair("HostAirlineCode", "BA"));
                                    nameValuePairs.add(new BasicNameValuePair("BAOnlyRoute", "false"));
                                    nameValuePairs.add(new BasicNameValuePair("BANotOperateFullOrPartial", "false"));
                                    nameValuePairs.add(new BasicNameValuePair("HostAirline", "British Airways"));
                                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                    response = httpclient.execute(httpPost);
                                    entity = response.getEntity();
                                    String mileageHTML = Utils.responseToString(entity.getContent());
                                    String mileage = Jsoup.parse(mileageHTML).getElementById("t-main-fragment").select(" > div[name*=totalPriceAvios] > span[class*=totalPriceAviosTxt]").first().text();
                                    String miles = mileage.split("\\+")[0].trim();
                                    String tax = mileage.split("\\+")[1].trim();
                                    Info info = new Info();
                                    info.setMileage(miles);
                                    info.setNa(false);
                                    info.setStatus(1);
                                    info.setTax(tax);
                                    // As for direct rows, the first column is economy only when E
                                    // was requested, otherwise first.
                                    if (cabin.equals("E")) {
                                        award.setEconomy(info);
                                    } else {
                                        award.setFirst(info);
                                    }
                                }
                            }
                            if (innerTr.select("td[class*=flightCabin]").size() > 1) {
                                Element td = innerTr.select("td[class*=flightCabin]").get(1);
                                if (td.select("input[name=0]").size() > 0) {
                                    String value = td.select("input[name=0]").first().attr("value");
                                    httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                                    nameValuePairs = new ArrayList<NameValuePair>();
                                    nameValuePairs.add(new BasicNameValuePair("0", value));
                                    nameValuePairs.add(new BasicNameValuePair("eId", eIdSB));
                                    nameValuePairs.add(new BasicNameValuePair("Stopover", "false"));
                                    nameValuePairs.add(new BasicNameValuePair("HostAirlineCode", "BA"));
                                    nameValuePairs.add(new BasicNameValuePair("BAOnlyRoute", "false"));
                                    nameValuePairs.add(new BasicNameValuePair("BANotOperateFullOrPartial", "false"));
                                    nameValuePairs.add(new BasicNameValuePair("HostAirline", "British Airways"));
                                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                    response = httpclient.execute(httpPost);
                                    entity = response.getEntity();
                                    String mileageHTML = Utils.responseToString(entity.getContent());
                                    String mileage = Jsoup.parse(mileageHTML).getElementById("t-main-fragment").select(" > div[name*=totalPriceAvios] > span[class*=totalPriceAviosTxt]").first().text();
                                    String miles = mileage.split("\\+")[0].trim();
                                    String tax = mileage.split("\\+")[1].trim();
                                    Info info = new Info();
                                    info.setMileage(miles);
                                    info.setNa(false);
                                    info.setStatus(1);
                                    info.setTax(tax);
                                    award.setPremiumEconomy(info);
                                }
                            }
                            if (innerTr.select("td[class*=flightCabin]").size() > 2) {
                                Element td = innerTr.select("td[class*=flightCabin]").get(2);
                                if (td.select("input[name=0]").size() > 0) {
                                    String value = td.select("input[name=0]").first().attr("value");
                                    httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                                    nameValuePairs = new ArrayList<NameValuePair>();
                                    nameValuePairs.add(new BasicNameValuePair("0", value));
                                    nameValuePairs.add(new BasicNameValuePair("eId", eIdSB));
                                    nameValuePairs.add(new BasicNameValuePair("Stopover", "false"));
                                    nameValuePairs.add(new BasicNameValuePair("HostAirlineCode", "BA"));
                                    nameValuePairs.add(new BasicNameValuePair("BAOnlyRoute", "false"));
                                    nameValuePairs.add(new BasicNameValuePair("BANotOperateFullOrPartial", "false"));
                                    nameValuePairs.add(new BasicNameValuePair("HostAirline", "British Airways"));
                                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                    response = httpclient.execute(httpPost);
                                    entity = response.getEntity();
                                    String mileageHTML = Utils.responseToString(entity.getContent());
                                    String mileage = Jsoup.parse(mileageHTML).getElementById("t-main-fragment").select(" > div[name*=totalPriceAvios] > span[class*=totalPriceAviosTxt]").first().text();
                                    String miles = mileage.split("\\+")[0].trim();
                                    String tax = mileage.split("\\+")[1].trim();
                                    Info info = new Info();
                                    info.setMileage(miles);
                                    info.setNa(false);
                                    info.setStatus(1);
                                    info.setTax(tax);
                                    award.setBusiness(info);
                                }
                            }
                            String dTime = innerTr.select(" > td[class*=departure] > span[class*=departtime]").first().text();
                            String dDate = innerTr.select(" > td[class*=departure] > span[class*=departdate]").first().text();
                            String dCode = origin;
                            if (innerTr.select(" > td[class*=departure] > span[class*=airportCode]").size() > 0) {
                                dCode = innerTr.select(" > td[class*=departure] > span[class*=airportCode]").first().text();
                            }
                            String aTime = innerTr.select(" > td[class*=arrival] > span[class*=arrivaltime]").first().text();
                            String aDate = innerTr.select(" > td[class*=arrival] > span[class*=arrivaldate]").first().text();
                            String aCode = destination;
                            if (innerTr.select(" > td[class*=arrival] > span[class*=airportCode]").size() > 0) {
                                aCode = innerTr.select(" > td[class*=arrival] > span[class*=airportCode]").first().text();
                            }
                            // Legs take the flight number from the text of hidden divs under the
                            // operator cell, unlike direct rows, which use the second details
                            // span.
                            String fNumber = innerTr.select(" > td[class*=operator] div[class*=hidden]").text();
                            flight.setAircraft("");
                            flight.setArriveAirport(aCode.trim());
                            flight.setArriveCity(null);
                            flight.setArriveDate(aDate.trim() + " " + calendar.get(Calendar.YEAR));
                            flight.setArrivePlace(null);
                            flight.setArriveTime(aTime.trim());
                            flight.setDepartAirport(dCode.trim());
                            flight.setDepartCity(null);
                            flight.setDepartDate(dDate.trim() + " " + calendar.get(Calendar.YEAR));
                            flight.setDepartPlace(null);
                            flight.setDepartTime(dTime.trim());
                            flight.setFlight(fNumber.trim());
                            flight.setFlightCabin(null);
                            flight.setMeal(null);
                            flight.setTravelTime(null);
                            award.getFlights().add(flight);
                        } else if (!innerTr.hasAttr("id")) {
                            // A row without an id holds the itinerary's journey time; rows with an
                            // id that lacks dtl are skipped.
                            String totalTime = innerTr.select("span[class*=journeyTime]").text();
                            award.setTotalDuration(Utils.getTotalTime(totalTime, baParser));
                        }
                    }
                    // The Award is added after all its nested rows, with one Flight per leg in
                    // page order.
                    flights.add(award);
                }
                // Reached only when every row parsed, so the client is shut down on the success
                // path.
                httpclient.getConnectionManager().shutdown();
            } catch (SocketException ex) {
                // These four handlers come before the IOException handler so that
                // SocketTimeoutException and NoHttpResponseException, both IOException subclasses,
                // return false and trigger a retry instead of being printed.
                return false;
            } catch (SocketTimeoutException ex) {
                return false;
            } catch (NoHttpResponseException ex) {
                return false;
            } catch (IllegalStateException ex) {
                return false;
            } catch (ParseException ex) {
                // A ParseException or IOException is printed and falls through to return true, so
                // call does not retry and keeps whatever awards were added before the failure.
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Success means only that no retryable exception occurred; flights may still be empty.
            return true;
        }

    }

    /**
     * Maps caller cabin codes to the search form's codes: E to M, PE to W, B to J, F to F, and
     * anything else to an empty string; a null cabin throws a NullPointerException.
     */
    private String getCabinClass(String cabin) {
        String result = "";
        if (cabin.equals("E")) {
            result = "M";
        } else if (cabin.equals("PE")) {
            result = "W";
        } else if (cabin.equals("B")) {
            result = "J";
        } else if (cabin.equals("F")) {
            result = "F";
        }
        return result;
    }

    /**
     * Returns E, B or F unchanged and E for every other code, including PE; a null cabin throws a
     * NullPointerException.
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

}
