/*
 * Signs a member in to a reservation website and scrapes round-trip award availability from its
 * result pages. login submits the sign-in form, answers any confirmation form and walks to the
 * award pages, returning a client whose cookie store holds the session. getANA copies those
 * cookies into a new client, calls prepareRequest and then postRequest to submit the two search
 * forms, follows the redirect, accepts any agreement form, and turns each result row into an Award
 * with cabin flags and Flight legs. getTotalTime is a static helper that turns duration text from
 * many parsers into HH:MM.
 */
package parser.ana;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import parser.Parser;
import parser.ac.ACParser;
import parser.af.AFParser;
import parser.as.ASParser;
import parser.ba.BAMParser;
import parser.ba.BAParser;
import parser.dl.DLParser;
import parser.ek.EKParser;
import parser.ey.EYParser;
import parser.info.InfoParser;
import parser.jl.JLParser;
import parser.mm.MMParser;
import parser.model.Award;
import parser.model.FInfo;
import parser.model.Flight;
import parser.model.Info;
import parser.qf.QFParser;
import parser.qr.QRParser;
import parser.sq.SQParser;
import parser.ua.UAParser;
import parser.utils.Utils;
import parser.vs.VSParser;

/**
 * Has no fields, so every call builds its own client, date formats and result list.
 */
public class ANAParser implements Parser {

    /**
     * The steps run in order because each page may set cookies that later requests rely on. A
     * wrong password raises no error here; it only shows up later, when getANA's search is
     * redirected to login.
     */
    public static DefaultHttpClient login(String user, String password) throws IOException, ParseException {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // Browser-compatible cookie handling and a desktop browser user agent let the site treat
        // the client as a browser; getANA repeats the same settings on its own client.
        httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        httpclient.setCookieStore(new BasicCookieStore());
        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
        HttpResponse response = null;
        HttpEntity entity = null;
        HttpPost httpost = new HttpPost("https://www.ana.co.jp/asw/index.jsp?type=e");
        // Posting to the home page first collects the site's initial cookies before any
        // credentials are sent; the response is closed at once because only its cookies matter.
        httpclient.execute(httpost).close();
        httpost = new HttpPost("https://www.ana.co.jp/asw/include/amclogin_action.jsp");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("custno", user));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        // x and y are the click coordinates an image submit button adds to a form post; type is
        // sent as a fixed value.
        nameValuePairs.add(new BasicNameValuePair("x", "0"));
        nameValuePairs.add(new BasicNameValuePair("y", "0"));
        nameValuePairs.add(new BasicNameValuePair("type", "de"));
        httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        response = httpclient.execute(httpost);
        entity = response.getEntity();
        String html = Utils.responseToString(entity.getContent());
        // A redirect after login is followed by hand with a GET, so html holds the page the
        // browser would land on.
        if (response.getHeaders("Location").length > 0) {
            HttpGet get = new HttpGet(response.getLastHeader("Location").getValue());
            response = httpclient.execute(get);
            entity = response.getEntity();
            html = Utils.responseToString(entity.getContent());
        }
        // A page containing "Continue" is a confirmation step. Only a form whose markup mentions
        // isNotConfirmLogin is resubmitted, to its own action URL, with every checkbox forced to 1
        // and every other input keeping its value.
        if (html.contains("Continue")) {
            Document doc = Jsoup.parse(html);
            for (Element form : doc.getElementsByTag("form")) {
                if (form.html().contains("isNotConfirmLogin")) {
                    String url = form.attr("action");
                    httpost = new HttpPost(url);
                    nameValuePairs = new ArrayList<NameValuePair>();
                    for (Element input : form.getElementsByTag("input")) {
                        if (input.attr("type").contains("checkbox")) {
                            nameValuePairs.add(new BasicNameValuePair(input.attr("name"), "1"));
                        } else {
                            nameValuePairs.add(new BasicNameValuePair(input.attr("name"), input.attr("value")));
                        }
                    }
                    httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    response = httpclient.execute(httpost);
                    entity = response.getEntity();
                    html = Utils.responseToString(entity.getContent());
                }
            }

        }

        //Here We take data for award


        httpost = new HttpPost("https://www.ana.co.jp/asw/index.jsp?type=e");
        response = httpclient.execute(httpost);
        entity = response.getEntity();
        String data = Utils.responseToString(entity.getContent());
        // The random query token is cut out of an inline script, from the end of the marker text
        // up to the next quote followed by a semicolon.
        int firstIndex = data.indexOf("var randQueryString = \"?rand=") + "var randQueryString = \"?rand=".length();
        int secondIndex = data.indexOf("\";", firstIndex);
        String randQueryString = data.substring(firstIndex, secondIndex);

        Document document = Jsoup.parse(data);
        // The award link is the href of the function-area list item whose text mentions Award
        // Reservation. If several items match, the last one wins; if none match, the link stays
        // empty and the GET below requests the site root. A page without a function-area element
        // throws NullPointerException here.
        Elements liList = document.getElementById("function-area").select(" >ul[class*=function-list] > li");

        String awardLink = "";
        for (Element liItem : liList) {

            if (liItem.text().contains("Award Reservation")) {
                awardLink = liItem.select(" > a").attr("href");
            }
        }


        // The award page and then the mileage reference page are visited in the order a browser
        // would follow; only the cookies they leave in the client's store carry forward to getANA.
        HttpGet httpGet = new HttpGet("https://www.ana.co.jp/" + awardLink);
        response = httpclient.execute(httpGet);
        entity = response.getEntity();
        String awardData = Utils.responseToString(entity.getContent());


        httpGet = new HttpGet("https://www.ana.co.jp/wws/japan/e/local/amc/reference/tukau/");
        response = httpclient.execute(httpGet);
        entity = response.getEntity();
        awardData = Utils.responseToString(entity.getContent());

        // Callers use this client only as a cookie source; getANA copies its cookies and sends no
        // requests through it.
        return httpclient;
    }


    /**
     * Picks a regex by the runtime class of parser, reads hours from group 2 and minutes from
     * group 3 of the first match, and pads both to two digits. For ANA text "Total time 13h05min"
     * the match gives 13 and 05, so the result is "13:05"; a missing hours part gives "00". An
     * unlisted parser leaves the pattern empty with no groups, so group(2) throws
     * IndexOutOfBoundsException. Text that the chosen pattern does not match returns null.
     */
    public static String getTotalTime(String totalTime, Object parser) throws ParseException {
        String regexp = "";
        if (parser instanceof ACParser)
            regexp = "((\\d*)[h]\\s)?(\\d*)[min]";
        else if (parser instanceof AFParser)
            regexp = "((\\d*)[h])?(\\d*)[m]";
        else if (parser instanceof DLParser)
            regexp = "((\\d*)[h]\\s)?(\\d*)[m]";
        else if (parser instanceof EYParser)
            regexp = "((\\d*)hr\\s)?(\\d*)min";
        else if (parser instanceof JLParser)
            regexp = "((\\d*)\\D+\\s?)?(\\d*)\\D+";
        else if (parser instanceof SQParser)
            regexp = "((\\d*)\\D+\\s?)?(\\d*)\\D+";
        else if (parser instanceof MMParser)
            regexp = "((\\d*)\\D+)?(\\d*)";
        else if (parser instanceof QFParser)
            regexp = "((\\d*)h\\s)?(\\d*)m";
        else if (parser instanceof QRParser)
            regexp = "((\\d*):)?(\\d*)\\s\\D+";
        else if (parser instanceof VSParser)
            regexp = "((\\d*)h\\D*)(\\d*)\\D+";
        else if (parser instanceof UAParser)
            regexp = "Travel Time:\\s((\\d*)\\D+\\s+)?(\\d*)\\D+";
        else if (parser instanceof ASParser)
            regexp = "((\\d*)\\D+\\s?)?(\\d*)\\D+";
        else if (parser instanceof EKParser) {
            // The Duration label is removed first. Left in place, "Duration 7h 30m" would match
            // with the label as the hours part, giving an empty hours capture, and parseInt("")
            // would throw. Stripped, "7h 30m" gives hours 7 and minutes 30.
            if (totalTime.contains("Duration"))
                totalTime = totalTime.replaceAll("Duration", "").trim();
            regexp = "((\\d*)\\D+\\s?)?(\\d*)\\D+";
        } else if (parser instanceof ANAParser) {
            regexp = "time\\s((\\d*)h)?(\\d*)min";
        } else if (parser instanceof BAParser) {
            regexp = "((\\d*)\\D+\\s?)?(\\d*)\\D+";
        } else if (parser instanceof BAMParser) {
            regexp = "((\\d*)\\D+\\s?)?(\\d*)\\D+";
        }
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher = pattern.matcher(totalTime);
        String hours;
        String minutes;
        if (matcher.find()) {
            // An optional hours group that was skipped gives null and becomes 0. Empty minutes
            // also become 0, but an hours group that matched with no digits reaches parseInt and
            // throws NumberFormatException.
            hours = matcher.group(2) == null ? "0" : matcher.group(2);
            minutes = (matcher.group(3) == null || matcher.group(3).trim().length() == 0) ? "0" : matcher.group(3);
            // "##00" forces at least two digits: 5 becomes "05", and 125 stays "125".
            DecimalFormat acFormat = new DecimalFormat("##00");
            return acFormat.format(Integer.parseInt(hours)) + ":" + acFormat.format(Integer.parseInt(minutes));
        }
        return null;
    }


    /**
     * Searches a round trip from origin to destination, leaving on date (yyyy:MM:dd) and returning
     * four days later, for seats adults. Returns one Award per outbound result row. client only
     * supplies cookies; a new client sends every request and is shut down before returning. A
     * search that keeps being sent back to login ends in an IOException.
     */
    public List<Award> getANA(DefaultHttpClient client, String date, String origin, String destination, int seats) throws IOException, ParseException {

        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        httpclient.setCookieStore(new BasicCookieStore());
        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
        // Copying the cookies carries the signed-in session into this method's own client, so
        // shutting that client down at the end leaves the caller's client untouched.
        for (Cookie item : client.getCookieStore().getCookies()) {
            httpclient.getCookieStore().addCookie(item);
        }
        // sdf is the search form's date format; or_date and res_date_time read the input date and
        // build leg timestamps; ch_date parses date-change rows in US English; res_date and
        // res_time format the output fields.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat or_date = new SimpleDateFormat("yyyy:MM:dd");
        SimpleDateFormat res_date_time = new SimpleDateFormat("yyyy:MM:dd HH:mm");
        SimpleDateFormat ch_date = new SimpleDateFormat("MMM dd (EEE) yyyy", Locale.US);
        SimpleDateFormat res_date = new SimpleDateFormat("yyyy:MM:dd");
        SimpleDateFormat res_time = new SimpleDateFormat("HH:mm");


        List<Award> awardList = new LinkedList<Award>();

        HttpResponse response = null;
        HttpEntity entity = null;
        HttpPost httpost;
        HttpGet httpGet;
        String resultPage = "";
        // date must match yyyy:MM:dd, or parse throws ParseException before any request is sent.
        Date fDate = or_date.parse(date);
        Calendar rDate = new GregorianCalendar();
        rDate.setTime(fDate);
        // The return leg is fixed four days after departure: leaving on day 1 gives a return on
        // day 5, and DAY_OF_YEAR rolls over month and year ends.
        rDate.add(Calendar.DAY_OF_YEAR, 4);
        // The input form has to be submitted first, because its response page holds the second
        // form, with its own view state, that postRequest fills in and submits.
        String searchPage = prepareRequest(httpclient, seats);
        response = postRequest(searchPage, sdf, fDate, origin, destination, rDate, seats, httpclient);
        String location = response.containsHeader("Location") ? response.getFirstHeader("Location").getValue() : "";
        // A Location containing login_standard means the search was bounced back to login. The
        // whole two-form sequence is repeated, at most three times, until the redirect points
        // elsewhere; a session that was never signed in or has expired stays bounced.
        int retries = 0;
        while (location.contains("login_standard")) {
            if (retries++ == 3)
                throw new IOException("The search was sent back to login: the session is not signed in");
            searchPage = prepareRequest(httpclient, seats);
            response = postRequest(searchPage, sdf, fDate, origin, destination, rDate, seats, httpclient);
            location = response.containsHeader("Location") ? response.getFirstHeader("Location").getValue() : "";
        }

        // A search answered with a page of its own instead of a redirect (no flights, or a form
        // error) leaves the result page empty, so no awards are read.
        if (!location.isEmpty()) {
            httpGet = new HttpGet(location);
            response = httpclient.execute(httpGet);
            entity = response.getEntity();
            resultPage = Utils.responseToString(entity.getContent());
        }

        // An Agreement page is accepted by resubmitting every form on it to the booking host, with
        // checkboxes forced to 1. The action is appended to the host, so it must be a path. Each
        // response replaces resultPage, so the answer to the last form is the one parsed.
        if (resultPage.contains("Agreement")) {
            Document doc = Jsoup.parse(resultPage);
            for (Element form : doc.getElementsByTag("form")) {
                String url = form.attr("action");
                httpost = new HttpPost("https://aswbe-i.ana.co.jp" + url);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (Element input : form.getElementsByTag("input")) {
                    if (input.attr("type").contains("checkbox")) {
                        nameValuePairs.add(new BasicNameValuePair(input.attr("name"), "1"));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair(input.attr("name"), input.attr("value")));
                    }
                }
                httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httpost);
                entity = response.getEntity();
                resultPage = Utils.responseToString(entity.getContent());
            }
        }

        Document resultDoc = Jsoup.parse(resultPage);

        // Each outbound itinerary is a flightSelectParentGroup row in the matrix table. With no
        // rows, including the case of an empty resultPage, the method returns an empty list.
        Elements trList = resultDoc.select("div[class*=availabilityResult] > " +
                "div[class*=matrixAvailabilityResult] > table > " +
                "tbody > tr[class*=flightSelectParentGroup]");


        for (Element trItem : trList) {
            Award award = new Award();
            // calendar starts on the departure date and moves forward through the legs. Arrival
            // day offsets and date-change rows advance it, so each later leg is dated from where
            // the previous one ended.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(fDate);
            // Cabin cells are told apart by _E, _B or _F in their id. A cabin gets an Info (empty
            // mileage and tax, status 1, not na) only when the cell's HTML contains "available";
            // otherwise no Info is set for that cabin.
            Elements tdList = trItem.select(" > td[id*=departureFlight]");
            for (Element tdItem : tdList) {
                Info info = new Info();
                info.setMileage("");
                info.setNa(false);
                info.setStatus(1);
                info.setTax("");

                if (tdItem.attr("id").contains("_E") && tdItem.toString().contains("available")) {
                    award.setEconomy(info);
                } else if (tdItem.attr("id").contains("_B") && tdItem.toString().contains("available")) {
                    award.setBusiness(info);
                } else if (tdItem.attr("id").contains("_F") && tdItem.toString().contains("available")) {
                    award.setFirst(info);
                }
            }

            // The schedule cell holds a nested table whose rows are legs, date-change markers and
            // a total-time row, handled in document order.
            Elements innerTrList = trItem.select(" > th[class*=timeSchedule] > table > tbody > tr");

            for (Element innerTrItem : innerTrList) {
                if (innerTrItem.select(" > td > table[class*=flightSchedule]").size() > 0) {
                    Flight flight = new Flight();
                    Elements trFlist = innerTrItem.select(" > td > table[class*=flightSchedule] > tbody > tr");
                    // A leg table has airports in row 0, times in row 1, and flight number and
                    // aircraft as the first two spans in row 2. Fewer rows or spans throw
                    // IndexOutOfBoundsException.
                    String dAirport = trFlist.get(0).select("td[class*=airportDeparture]").text();
                    String aAirport = trFlist.get(0).select("td[class*=airportArrival]").text();
                    String dTime = trFlist.get(1).select("td[class*=timeDeparture]").text();
                    String aTime = trFlist.get(1).select("td[class*=timeArrival]").text();
                    String fNumber = trFlist.get(2).select("td[class*=flightDetail] > span").get(0).text();
                    String airplane = trFlist.get(2).select("td[class*=flightDetail] > span").get(1).text();
                    // Departure is dated with calendar's current day, before any arrival offset is
                    // applied.
                    Date depDT = res_date_time.parse(or_date.format(calendar.getTime()) + " " + dTime);
                    int dayCount = 0;
                    // An arrival such as "06:10+1day" is split on "+", leaving time 06:10 and
                    // offset 1. The offset is added to calendar before the arrival is dated, so
                    // the arrival and every later leg fall on the next day.
                    if (aTime.contains("+")) {
                        String[] aTArray = aTime.split("\\+");
                        aTime = aTArray[0];
                        dayCount = Integer.parseInt(aTArray[1].replaceAll("day", "").trim());
                    }
                    calendar.add(Calendar.DAY_OF_YEAR, dayCount);
                    Date arrDT = res_date_time.parse(or_date.format(calendar.getTime()) + " " + aTime);
                    // Airport codes come from InfoParser.getFlightInfo, looked up by flight number
                    // and times, not from the page; the airport names shown on the page go into
                    // the place fields.
                    FInfo fInfo = InfoParser.getFlightInfo(fNumber, depDT, arrDT);
                    String aCode = fInfo.getArrive();
                    String dCode = fInfo.getDepart();


                    flight.setAircraft(airplane);
                    flight.setArriveAirport(aCode);
                    // City, cabin, meal and per-leg travel time are left null; only the row-level
                    // total duration is filled.
                    flight.setArriveCity(null);

                    flight.setArriveDate(res_date.format(arrDT));
                    flight.setArrivePlace(aAirport);
                    flight.setArriveTime(res_time.format(arrDT));

                    flight.setDepartAirport(dCode);
                    flight.setDepartCity(null);
                    flight.setDepartDate(res_date.format(depDT));
                    flight.setDepartPlace(dAirport);
                    flight.setDepartTime(res_time.format(depDT));

                    flight.setFlight(fNumber);
                    flight.setFlightCabin(null);
                    flight.setMeal(null);
                    flight.setTravelTime(null);

                    award.getFlights().add(flight);

                }

                if (innerTrItem.select(" > td[class*=dateChange]").size() > 0) {
                    // The row shows no year, so the calendar's current year is appended before
                    // parsing with the "MMM dd (EEE) yyyy" format. A January row read while the
                    // calendar is in December takes the next year.
                    int year = calendar.get(Calendar.YEAR);
                    if (innerTrItem.text().startsWith("Jan") && calendar.get(Calendar.MONTH) == Calendar.DECEMBER)
                        year++;
                    String dChange = innerTrItem.text() + " " + year;
                    // calendar is replaced by the parsed date, so the legs that follow in this row
                    // are dated from the change row.
                    calendar.setTime(ch_date.parse(dChange));
                }

                // The row text goes to getTotalTime with an ANAParser so the "time …h…min" pattern
                // applies; a second total-time row in the same itinerary would overwrite the first
                // value.
                if (innerTrItem.select(" > td[class*=timeRequired]").size() > 0) {
                    String totalTime = innerTrItem.text();
                    award.setTotalDuration(getTotalTime(totalTime, new ANAParser()));
                }

            }
            awardList.add(award);
        }

        // Only the client created in this method is shut down; the caller's login client stays
        // open.
        httpclient.getConnectionManager().shutdown();
        return awardList;
    }

    /**
     * Loads the round-trip award input page and submits its conditionInput form: the hidden
     * inputs, blank airport and date fields, seats as adultCount and no children. The
     * itineraryButtonCheck input is forced to roundTrip. Returns the next page's HTML for
     * postRequest. A page without a conditionInput form leaves sForm null, and attr throws
     * NullPointerException.
     */
    private String prepareRequest(DefaultHttpClient httpclient, int seats) throws IllegalStateException, IOException, UnsupportedEncodingException {
        HttpGet httpGet = new HttpGet("https://aswbe-i.ana.co.jp/international_asw/pages/award/search/roundtrip/award_search_roundtrip_input" +
                ".xhtml?CONNECTION_KIND=JPN&LANG=en");
        //Response after login
        HttpResponse response = httpclient.execute(httpGet);
        HttpEntity entity = response.getEntity();
        String awardData = Utils.responseToString(entity.getContent());

        Document document = Jsoup.parse(awardData);
        Element sForm = document.select("form[id*=conditionInput]").first();

        String searchLink = sForm.attr("action");
        HttpPost httpost = new HttpPost(searchLink);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        for (Element hiddenItem : sForm.select(" > input[class*=hidden]")) {
            if (hiddenItem.attr("name").contains("itineraryButtonCheck")) {
                nameValuePairs.add(new BasicNameValuePair(hiddenItem.attr("name"), "roundTrip"));
            } else {
                nameValuePairs.add(new BasicNameValuePair(hiddenItem.attr("name"), hiddenItem.attr("value")));
            }
        }

        nameValuePairs.add(new BasicNameValuePair("conditionInput", "conditionInput"));
        nameValuePairs.add(new BasicNameValuePair("conditionInput_cmnPageTicket", ""));
        nameValuePairs.add(new BasicNameValuePair("departureAirportCode:field", ""));
        nameValuePairs.add(new BasicNameValuePair("departureAirportCode:field_pctext", ""));
        nameValuePairs.add(new BasicNameValuePair("arrivalAirportCode:field", ""));
        nameValuePairs.add(new BasicNameValuePair("arrivalAirportCode:field_pctext", ""));
        nameValuePairs.add(new BasicNameValuePair("awardDepartureDate:field", ""));
        nameValuePairs.add(new BasicNameValuePair("awardDepartureDate:field_pctext", ""));
        nameValuePairs.add(new BasicNameValuePair("awardReturnDate:field", ""));
        nameValuePairs.add(new BasicNameValuePair("awardReturnDate:field_pctext", ""));
        nameValuePairs.add(new BasicNameValuePair("comparisonSearchType", "on"));
        nameValuePairs.add(new BasicNameValuePair("adultCount", seats + ""));
        nameValuePairs.add(new BasicNameValuePair("childCount", "0"));
        nameValuePairs.add(new BasicNameValuePair("boardingClass", "CFF1"));
        nameValuePairs.add(new BasicNameValuePair("j_idt211", "j_idt211"));
        // The JSF view state is copied from the same form, because JSF ties a post to the view
        // state of the form being posted.
        nameValuePairs.add(new BasicNameValuePair("javax.faces.ViewState", sForm.select(" > input[id*=javax.faces.ViewState]").attr("value")));
        httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        response = httpclient.execute(httpost);
        entity = response.getEntity();
        return Utils.responseToString(entity.getContent());
    }

    /**
     * Fills and submits the second search form. Segment 0 goes from origin to destination on fDate
     * and segment 1 from destination back to origin on rDate, both in yyyyMMdd through sdf. Hidden
     * inputs keep their page values. The returned response is used only for its Location header.
     */
    private HttpResponse postRequest(String searchPage, SimpleDateFormat sdf, Date fDate, String origin, String destination, Calendar rDate, int seats, DefaultHttpClient httpclient) throws UnsupportedEncodingException, IOException, IllegalStateException {
        Document document = Jsoup.parse(searchPage);
        Element sForm = document.select("form[id*=j_idt]").first();
        String searchLink = sForm.attr("action");
        HttpPost httpost = new HttpPost(searchLink);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // The submit button's generated name is read from the page and sent with the value Search,
        // so this field follows whatever name the form carries.
        String btnBase = sForm.select("input[class*=btnBase]").attr("name");

        for (Element hiddenItem : sForm.select(" > input[class*=hidden]")) {
            nameValuePairs.add(new BasicNameValuePair(hiddenItem.attr("name"), hiddenItem.attr("value")));
        }


        nameValuePairs.add(new BasicNameValuePair("requestedSegment:0:departureDate:field", sdf.format(fDate)));
        nameValuePairs.add(new BasicNameValuePair("requestedSegment:0:departureAirportCode:field", origin));
        nameValuePairs.add(new BasicNameValuePair("requestedSegment:0:arrivalAirportCode:field", destination));
        nameValuePairs.add(new BasicNameValuePair("requestedSegment:1:departureDate:field", sdf.format(rDate.getTime())));
        nameValuePairs.add(new BasicNameValuePair("requestedSegment:1:departureAirportCode:field", destination));
        nameValuePairs.add(new BasicNameValuePair("requestedSegment:1:arrivalAirportCode:field", origin));

        // i runs from 2 to 7, sending six empty segment triples after the two filled ones, eight
        // segments in all.
        for (int i = 2; i < 8; i++) {
            nameValuePairs.add(new BasicNameValuePair("requestedSegment:" + i + ":departureDate:field", ""));
            nameValuePairs.add(new BasicNameValuePair("requestedSegment:" + i + ":departureAirportCode:field", ""));
            nameValuePairs.add(new BasicNameValuePair("requestedSegment:" + i + ":arrivalAirportCode:field", ""));
        }

        nameValuePairs.add(new BasicNameValuePair("j_idt203", "j_idt203"));
        nameValuePairs.add(new BasicNameValuePair("j_idt203_cmnPageTicket", ""));
        nameValuePairs.add(new BasicNameValuePair("j_idt203_operationTicket", ""));
        nameValuePairs.add(new BasicNameValuePair("adultCount", seats + ""));
        nameValuePairs.add(new BasicNameValuePair("childCount", "0"));
        nameValuePairs.add(new BasicNameValuePair(btnBase, "Search"));
        nameValuePairs.add(new BasicNameValuePair("javax.faces.ViewState", sForm.select(" > input[id*=javax.faces.ViewState]").attr("value")));
        httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        // The Referer is set to the form's action URL itself.
        httpost.addHeader("Referer", searchLink);
        httpost.addHeader("Connection", "keep-alive");
        HttpResponse response = httpclient.execute(httpost);
        HttpEntity entity = response.getEntity();
        // The body is read and dropped; afterwards only the headers of the returned response are
        // used.
        Utils.responseToString(entity.getContent());
        return response;
    }


}
