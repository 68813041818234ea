/*
 * Logs into the airline's website with a member's credentials and collects one-way award
 * availability, with miles and taxes per cabin, for a list of dates in each direction.
 * getBritishAirways loads the home page, submits its login form with the form's hidden fields, and
 * keeps both the logged-in page and the session cookies. It then builds one ParserThread per date,
 * each holding those cookies and that page, and calls the tasks one after another on the calling
 * thread, merging their award lists. Each task posts the search form, sends back the event id that
 * the loader page returns, and reads the direct and connecting results tables. For every bookable
 * cabin cell it makes one more request to read that cabin's total price.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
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

public class BAMParser {


    /**
     * Returns the awards found across all dates. Dates in inboundDates are searched from origin to
     * destination, and dates in outboundDates from destination to origin. cabin takes the codes E,
     * PE, B or F that getCabinClass maps, and seats is sent as the adult count. A task that throws
     * is logged and skipped, so the result may hold awards for only some of the dates.
     */
    public List<Award> getBritishAirways(String user, String password, List<Date> inboundDates, List<Date> outboundDates, String origin, String destination, String cabin, Integer seats) throws IOException, ParseException, InterruptedException, ExecutionException, IncorrectCredentials {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        List<Award> awardList = new LinkedList<>();
        // The client follows redirects for POST as well as GET through LaxRedirectStrategy and
        // sends a desktop browser user agent. Its cookie store collects the session cookies that
        // every task reuses.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                CookiePolicy.BROWSER_COMPATIBILITY);
        CookieStore cookieStore = new BasicCookieStore();
        httpclient.setCookieStore(cookieStore);
        httpclient.setRedirectStrategy(new LaxRedirectStrategy());
        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
        HttpResponse response = null;
        HttpEntity entity = null;
        // The home page is loaded first because the login form's action URL and hidden inputs are
        // read from it rather than fixed in code. If no element matches the selector, first()
        // yields null and reading the action attribute throws.
        HttpGet httpGet = new HttpGet("https://www.britishairways.com");
        response = httpclient.execute(httpGet);
        entity = response.getEntity();
        String loginData = Utils.responseToString(entity.getContent());
        Document document = Jsoup.parse(loginData);
        Element loginForm = document.select("div[id*=loginBox] > form[name*=toploginform]").first();
        String loginHref = loginForm.attr("action");
        HttpPost httpPost = new HttpPost(loginHref);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // Each hidden input is copied by name and value, so the login post carries whatever tokens
        // the form holds, followed by the two credential fields.
        for (Element hiddenItem : loginForm.select(" > input[type*=hidden]")) {
            nameValuePairs.add(new BasicNameValuePair(hiddenItem.attr("name"), hiddenItem.attr("value")));
        }

        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("membershipNumber", user));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        response = httpclient.execute(httpPost);
        entity = response.getEntity();
        String search = Utils.responseToString(entity.getContent());
        // A wrong login is recognised only by this text in the response body; any other response
        // is treated as a successful login.
        if (search.contains("We are not able to recognise the username"))
            throw new IncorrectCredentials();
        // The logged-in page is parsed once and handed to every task, which reads the search
        // form's hidden eId fields from it.
        document = Jsoup.parse(search);

        ExecutorService pool = Executors.newCachedThreadPool();
        // ParserThread does not override equals or hashCode, so this set keys on object identity.
        // The tasks are therefore iterated in no defined order, and the merged list follows that
        // order rather than the order of the input date lists.
        Set<Callable<List<Award>>> callables = new HashSet<Callable<List<Award>>>();
        for (Date dateItem : inboundDates) {
            // Cookies are read after the login post, so each task starts from the authenticated
            // session.
            List<Cookie> cookies = httpclient.getCookieStore().getCookies();
            callables.add(new ParserThread(cookies, dateItem, origin, destination, cabin, seats, this, document));
        }

        for (Date dateItem : outboundDates) {
            List<Cookie> cookies = httpclient.getCookieStore().getCookies();
            // For this direction origin and destination are swapped; every other argument is
            // passed unchanged.
            callables.add(new ParserThread(cookies, dateItem, destination, origin, cabin, seats, this, document));
        }

        // Each task runs synchronously here. A MaintenanceException, or any other exception from
        // one task, is reported and the loop moves on, so one failing date doesn't discard the
        // awards already gathered for other dates.
        for (Callable<List<Award>> item : callables) {
            try {
                awardList.addAll(item.call());
            } catch (MaintenanceException ex) {
                System.out.println("Maintence");
                ex.printStackTrace();
            } catch (Exception ex) {
                Logger.getLogger(BAMParser.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // This releases only the login client's connections; each task attempt builds and uses its
        // own client.
        httpclient.getConnectionManager().shutdown();
        return awardList;
    }

    /**
     * Maps the caller's cabin code to the form's CabinCode value: E gives M, PE gives W, B gives J
     * and F gives F. Any other code gives an empty string, and the search is then sent with that
     * empty value. A null cabin throws, because equals is called on it.
     */
    private String getCabinClass(String cabin) {
        String result = "";
        if (cabin.equals("E"))
            result = "M";
        else if (cabin.equals("PE"))
            result = "W";
        else if (cabin.equals("B"))
            result = "J";
        else if (cabin.equals("F"))
            result = "F";
        return result;
    }

    /**
     * Normalises a cabin code to E, B or F. Anything else, PE included, falls back to E.
     */
    private String getUserCabin(String cabin) {
        String selectedCabin = "E";
        if (cabin.equals("E"))
            selectedCabin = "E";
        else if (cabin.equals("B"))
            selectedCabin = "B";
        else if (cabin.equals("F"))
            selectedCabin = "F";
        return selectedCabin;
    }

    /**
     * One one-way search for a single date and direction. It uses its own HTTP client seeded with
     * the login cookies, so no client is shared between tasks. The shared logged-in Document is
     * only read here; parse keeps its own result page in a local.
     */
    public class ParserThread implements Callable<List<Award>> {

        /**
         * Departure date searched; it is sent as dd/MM/yy, and its year is appended to the page's
         * depart and arrive date texts.
         */
        private Date date;
        /**
         * Sent as the departure point, and used as the depart airport code when a result row shows
         * none.
         */
        private String origin;
        /**
         * Sent as the destination point, and used as the arrive airport code when a result row
         * shows none.
         */
        private String destination;
        /**
         * Sent as NumberOfAdults through string concatenation, so a value of 2 is posted as the
         * text 2.
         */
        private Integer seats;
        /**
         * Session cookies captured after login; they are copied into each attempt's new cookie
         * store.
         */
        private List<Cookie> cookies;
        /**
         * Caller's cabin code. It selects the CabinCode that is sent, and decides whether the
         * first priced column is stored as economy or as first.
         */
        private String cabin;
        /**
         * Outer parser, passed on to Utils.getTotalTime when the journey time text is converted.
         */
        private BAMParser baParser;
        /**
         * Logged-in page from getBritishAirways. Every attempt reads the eId hidden fields from
         * it.
         */
        private Document document;

        public ParserThread(List<Cookie> cookies, Date date, String origin, String destination, String cabin,
                            Integer seats, BAMParser baParser, Document document) {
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
         * Runs parse, and while parse reports failure runs it again into the cleared list, so at
         * most three attempts are made. If all three fail, the list holds whatever the last
         * attempt added before it failed. A MaintenanceException is not retried and goes straight
         * to the caller.
         */
        @Override
        public List<Award> call() throws MaintenanceException {
            List<Award> flights = new LinkedList<>();
            boolean result = parse(flights);
            int i = 0;
            // retry up to two more times after a network failure, each from an empty list, as a
            // failed attempt may have added some awards
            while (!result && i != 2) {
                flights.clear();
                result = parse(flights);
                i++;
            }
            return flights;
        }

        /**
         * Performs one full search and adds to flights. It returns false only for connection
         * resets, timeouts, missing responses and IllegalStateException, which are the cases call
         * retries. A ParseException or any other IOException is printed and still returns true,
         * which ends the retries. A MaintenanceException and unchecked exceptions, such as a
         * selector that finds no element, leave the method.
         */
        public boolean parse(List<Award> flights) throws MaintenanceException {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                // Each attempt builds a new client, so a retry carries no connections or cookies
                // over apart from the login cookies copied in below. Allowing circular redirects
                // stops the client from rejecting a redirect chain that returns to a URL it has
                // already visited.
                DefaultHttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                        CookiePolicy.BROWSER_COMPATIBILITY);
                CookieStore cookieStore = new BasicCookieStore();
                httpclient.setCookieStore(cookieStore);
                httpclient.setRedirectStrategy(new LaxRedirectStrategy());
                httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
                httpclient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS,true);
                for (Cookie cookieItem : cookies) {
                    httpclient.getCookieStore().addCookie(cookieItem);
                }
                HttpResponse response = null;
                HttpEntity entity = null;
                String searchLink = "https://www.britishairways.com/travel/redeem/execclub/_gf/en_uz";
                HttpPost httpPost = new HttpPost(searchLink);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // Only hidden inputs whose name contains eId are copied from the logged-in page's
                // redemption form. The rest of the form is rebuilt from the fixed values below.
                for (Element hiddenItem : document.select("div[id*=redemption] > form[id*=plan_redeem_trip] > input[type*=hidden]")) {
                    if (hiddenItem.attr("name").contains("eId"))
                        nameValuePairs.add(new BasicNameValuePair(hiddenItem.attr("name"), hiddenItem.attr("value")));
                }

                nameValuePairs.add(new BasicNameValuePair("upgradeOutbound", "true"));
                nameValuePairs.add(new BasicNameValuePair("RestrictionType", "Restricted"));
                nameValuePairs.add(new BasicNameValuePair("pageid", "PLANREDEMPTIONJOURNEY"));
                nameValuePairs.add(new BasicNameValuePair("tab_selected", "redeem"));
                nameValuePairs.add(new BasicNameValuePair("redemption_type", "STD_RED"));
                nameValuePairs.add(new BasicNameValuePair("upgrade_redemption_type", ""));
                // The search is marked one-way, so the return date field keeps the form's
                // placeholder text while the departure date is formatted as dd/MM/yy.
                nameValuePairs.add(new BasicNameValuePair("departurePoint", origin));
                nameValuePairs.add(new BasicNameValuePair("oneWay", "true"));
                nameValuePairs.add(new BasicNameValuePair("destinationPoint", destination));
                nameValuePairs.add(new BasicNameValuePair("departInputDate", sdf.format(date)));
                nameValuePairs.add(new BasicNameValuePair("returnInputDate", "DD/MM/YY"));
                nameValuePairs.add(new BasicNameValuePair("CabinCode", getCabinClass(cabin)));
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
                response = httpclient.execute(httpPost);
                entity = response.getEntity();
                String loader = Utils.responseToString(entity.getContent());
                // the loader page embeds the event id in a script variable
                if (!loader.contains("var eventId = '"))
                    throw new IOException("The loader page holds no event id");
                // Takes the text from just after the opening quote up to the next quote followed
                // by a semicolon; for example, var eventId = 'X1'; yields X1.
                int fIndex = loader.indexOf("var eventId = '") + "var eventId = '".length();
                int sIndex = loader.indexOf("';", fIndex);
                String eId = loader.substring(fIndex, sIndex);

                // Posting only the event id back to the same URL returns the results page.
                httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/execclub/_gf/en_uz");
                nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("eId", eId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httpPost);
                entity = response.getEntity();

                String result = Utils.responseToString(entity.getContent());
                // A local page, so a retry still reads the eId fields from the logged-in page.
                Document document = Jsoup.parse(result);
                // A page counts as maintenance only when it has no hdnEIdSB element and also
                // contains the word Sorry. A page that lacks the element but not the word makes
                // the next line throw a NullPointerException, which this method does not catch.
                if (document.getElementById("hdnEIdSB") == null && result.contains("Sorry"))
                    throw new MaintenanceException();
                // This second event id, not the first, is sent with every cabin price request
                // below.
                String eIdSB = document.getElementById("hdnEIdSB").attr("value");

                // Each direct result row becomes one Award holding one Flight. The row's cabin
                // cells are read by column position, and a cell is priced only if it contains an
                // input named 0.
                Element directDiv = document.select("div[id*=directFlightContainer] ").first();
                for (Element trItem : directDiv.select(" > table[id*=directflightList] > tbody > tr[class*=compact]")) {
                    Award award = new Award();
                    Flight flight = new Flight();
                    // Column 0 is stored as economy when the searched cabin is E, and as first
                    // otherwise. Column 1 is stored as premium economy and column 2 as business.
                    if (trItem.select("td[class*=flightCabin]").size() > 0) {
                        Element td = trItem.select("td[class*=flightCabin]").get(0);
                        if (td.select("input[name=0]").size() > 0) {
                            String value = td.select("input[name=0]").first().attr("value");
                            // Selecting the cabin posts the cell's value with the results page's
                            // eId. The page that comes back shows the total price, which is read
                            // from the main fragment.
                            httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                            nameValuePairs = new ArrayList<>();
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
                            // The total is split on the plus sign; for example, a text of 12000 +
                            // 35.10 gives miles 12000 and tax 35.10. A text with no plus sign
                            // makes index 1 throw ArrayIndexOutOfBoundsException, which escapes
                            // both parse and call.
                            String mileage = Jsoup.parse(mileageHTML).getElementById("t-main-fragment").select(" > div[name*=totalPriceAvios] > span[class*=totalPriceAviosTxt]").first().text();
                            String miles = mileage.split("\\+")[0].trim();
                            String tax = mileage.split("\\+")[1].trim();
                            Info info = new Info();
                            info.setMileage(miles);
                            info.setNa(false);
                            info.setStatus(1);
                            info.setTax(tax);
                            if (cabin.equals("E"))
                                award.setEconomy(info);
                            else
                                award.setFirst(info);
                            System.out.println("");
                        }
                    }

                    // The second cabin column gets the same price request, and its result is
                    // stored as premium economy.
                    if (trItem.select("td[class*=flightCabin]").size() > 1) {
                        Element td = trItem.select("td[class*=flightCabin]").get(1);
                        if (td.select("input[name=0]").size() > 0) {
                            String value = td.select("input[name=0]").first().attr("value");
                            httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                            nameValuePairs = new ArrayList<>();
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


                    // The third cabin column gets the same price request, and its result is stored
                    // as business.
                    if (trItem.select("td[class*=flightCabin]").size() > 2) {
                        Element td = trItem.select("td[class*=flightCabin]").get(2);
                        if (td.select("input[name=0]").size() > 0) {
                            String value = td.select("input[name=0]").first().attr("value");
                            httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                            nameValuePairs = new ArrayList<>();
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


                    // In the row's nested table, the first row holds the leg details and the
                    // second row holds the journey time.
                    Element innerTr = trItem.select(" > td[id*=flightJourneyRow] > table > tbody > tr").get(0);
                    String dTime = innerTr.select(" > td[class*=departure] > span[class*=departtime]").first().text();
                    String dDate = innerTr.select(" > td[class*=departure] > span[class*=departdate]").first().text();
                    // The airport codes default to the searched endpoints when the cell has no
                    // code span.
                    String dCode = origin;
                    if (innerTr.select(" > td[class*=departure] > span[class*=airportCode]").size() > 0)
                        dCode = innerTr.select(" > td[class*=departure] > span[class*=airportCode]").first().text();
                    String aTime = innerTr.select(" > td[class*=arrival] > span[class*=arrivaltime]").first().text();
                    String aDate = innerTr.select(" > td[class*=arrival] > span[class*=arrivaldate]").first().text();
                    String aCode = destination;
                    if (innerTr.select(" > td[class*=arrival] > span[class*=airportCode]").size() > 0)
                        aCode = innerTr.select(" > td[class*=arrival] > span[class*=airportCode]").first().text();
                    // The flight number is the text of the second span in the operator details
                    // block.
                    String fNumber = innerTr.select(" > td[class*=operator] > div > div > div[class*=flightOperatorDetails] > span").get(1).text();

                    Element totalTr = trItem.select(" > td[id*=flightJourneyRow] > table > tbody > tr").get(1);
                    String totalTime = totalTr.select("span[class*=journeyTime]").text();
                    award.setTotalDuration(Utils.getTotalTime(totalTime, baParser));

                    flight.setAircraft("");
                    flight.setArriveAirport(aCode.trim());
                    flight.setArriveCity(null);
                    // Dates are stored as the page's trimmed date text, then a space, then the
                    // year of the searched date.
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
                    flights.add(award);
                }

                // Each connecting result row becomes one Award. Inner rows whose id contains dtl
                // are legs and each adds a Flight, while an inner row with no id supplies the
                // total journey time.
                Element indirectDiv = document.select("div[id*=indirectFlightContainer]").first();
                for (Element trItem : indirectDiv.select(" > table[id*=indirectflightList] > tbody > tr[class*=expand]")) {
                    Award award = new Award();
                    Elements innerTrList = trItem.select(" > td[id*=flightJourneyRow] > table > tbody > tr");
                    for (Element innerTr : innerTrList) {
                        if (innerTr.hasAttr("id") && innerTr.attr("id").contains("dtl")) {
                            Flight flight = new Flight();
                            // Prices are read per leg but stored on the one shared award. Where
                            // several legs have a priced cell in the same column, the price from
                            // the last such leg is the one that remains.
                            if (innerTr.select("td[class*=flightCabin]").size() > 0) {
                                Element td = innerTr.select("td[class*=flightCabin]").get(0);
                                if (td.select("input[name=0]").size() > 0) {
                                    String value = td.select("input[name=0]").first().attr("value");
                                    httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                                    nameValuePairs = new ArrayList<>();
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
                                    if (cabin.equals("E"))
                                        award.setEconomy(info);
                                    else
                                        award.setFirst(info);
                                    System.out.println("");
                                }
                            }
                            if (innerTr.select("td[class*=flightCabin]").size() > 1) {
                                Element td = innerTr.select("td[class*=flightCabin]").get(1);
                                if (td.select("input[name=0]").size() > 0) {
                                    String value = td.select("input[name=0]").first().attr("value");
                                    httpPost = new HttpPost("https://www.britishairways.com/travel/redeem/");
                                    nameValuePairs = new ArrayList<>();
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
                                    nameValuePairs = new ArrayList<>();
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

                            // The airport codes again default to the searched endpoints when a leg
                            // shows none, so a middle leg without code spans would carry the
                            // overall origin and destination.
                            String dTime = innerTr.select(" > td[class*=departure] > span[class*=departtime]").first().text();
                            String dDate = innerTr.select(" > td[class*=departure] > span[class*=departdate]").first().text();
                            String dCode = origin;
                            if (innerTr.select(" > td[class*=departure] > span[class*=airportCode]").size() > 0)
                                dCode = innerTr.select(" > td[class*=departure] > span[class*=airportCode]").first().text();
                            String aTime = innerTr.select(" > td[class*=arrival] > span[class*=arrivaltime]").first().text();
                            String aDate = innerTr.select(" > td[class*=arrival] > span[class*=arrivaldate]").first().text();
                            String aCode = destination;
                            if (innerTr.select(" > td[class*=arrival] > span[class*=airportCode]").size() > 0)
                                aCode = innerTr.select(" > td[class*=arrival] > span[class*=airportCode]").first().text();
                            // A connecting leg takes its flight number from a hidden div in the
                            // operator cell, rather than from the span that direct rows use.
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
                            String totalTime = innerTr.select("span[class*=journeyTime]").text();
                            award.setTotalDuration(Utils.getTotalTime(totalTime, baParser));
                            System.out.println("");
                        }

                    }
                    // The award is added even when none of its inner rows was a leg, in which case
                    // its flight list is empty.
                    flights.add(award);
                }
                httpclient.getConnectionManager().shutdown();
                return true;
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
            // This line is reached only after a ParseException or an IOException other than the
            // network failures caught above.
            return true;
        }
    }

}
