/*
 * Runs a one-way award search for one date against an airline booking site and turns the JSON
 * reply into Award objects. A single HTTP client with its own cookie store carries the session
 * through a fixed chain of requests. First come warm-up GETs and POSTs that only collect cookies.
 * Next a form search whose HTML yields a CartId. Then a few side requests, and finally a JSON
 * results request that must carry that CartId. The reply is walked trip, flight, segment and
 * product: each flight becomes an Award with one Flight per segment, and each priced product fills
 * one cabin and fare slot with an Info.
 */
package parser.ua;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import parser.model.Award;
import parser.model.Flight;
import parser.model.Info;
import parser.utils.Utils;

public class UANParser {
    /**
     * The date must match MM/dd/yyyy, or a ParseException is thrown before any request is made.
     * seats is sent as the adult count and as both traveler counts. A final reply that does not
     * parse as JSON gives an empty list rather than an error. Network failures surface as
     * IOException.
     */
    public List<Award> getUnited(String date, String origin, String destination, int seats, String cabin) throws IOException, InterruptedException, ParseException {
        // Four views of the same date are used. For 05/28/2015, sdf1 gives "May 28, 2015" for form
        // and JSON dates, sdf2 gives "2015-05-28" for the Referer URLs, and sdf3 gives "Thu, May
        // 28, 2015" for FormatedDepartDate.
        SimpleDateFormat sdf0 = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf3 = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);

        // The parser is lenient by default, so an out-of-range month such as 13/01/2015 rolls into
        // the next year instead of failing.
        Date mDate = sdf0.parse(date);

        List<Award> awardList = new LinkedList<>();

        // Every later request goes through this client, so the cookies each response sets are sent
        // on the following ones. The lax strategy follows redirects for POST as well as GET, and
        // the user agent header makes the requests look like a desktop browser.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
        httpclient.setCookieStore(new BasicCookieStore());
        httpclient.getParams().setParameter("http.useragent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");
        httpclient.setRedirectStrategy(new LaxRedirectStrategy());

        HttpResponse response = null;
        HttpEntity entity = null;

        // These warm-up requests are closed unread. Only the cookies they leave in the store
        // matter for the search that follows.
        HttpGet httGet = new HttpGet("https://www.united.com");
        httpclient.execute(httGet).close();

        HttpPost httpPost = new HttpPost("https://www.united.com/web/en-US/apps/booking/AutoComplete.asmx/js");
        httpclient.execute(httpPost).close();


        httpPost = new HttpPost("https://www.united.com/web/format/img/buttons/go10Blue9BD.gif");
        httpclient.execute(httpPost).close();

        httpPost = new HttpPost("https://www.united.com/web/format/img/buttons/go10Blue9BD.gif?01AD=3jOBgMzMRoXXKue8xpg5SGfZarlgYO0ZiSd4OMqS8iuiRMVQdK2ZgvQ&01RI=EBBED5000F831D3&01NA=");
        httpclient.execute(httpPost).close();

        httpPost = new HttpPost("https://www.united.com/CMS/ContinentalImages/DCM/en-US/hop1/help_banner.gif?01AD=3Pw3XIoIg8CeyEUu6AalMSFHXO941rsE7EzayZxQP6BPxL-Wr0kk1dA&01RI=ED6D871A6019629&01NA=");
        httpclient.execute(httpPost).close();

        httpPost = new HttpPost("https://www.united.com/web/en-US/img/tgt/hop2/20131203-qc12778-BizExplor_Default_Double.jpg?01AD=3SIllAmXrrl5q5BrcSIr4TjP9VCLLmIPHNTWfNIkoJ16W2hjfx_wCzA&01RI=4E398DEBF57CBBD&01NA=");
        httpclient.execute(httpPost).close();

        // Copies the value of the cookie named 1stSID if the warm-up left one. With duplicates the
        // last one in the store wins, and with none the value stays empty.
        String stSID = "";
        for (Cookie item : httpclient.getCookieStore().getCookies()) {
            if (item.getName().equals("1stSID")) {
                stSID = item.getValue();
            }
        }

        // The search is posted as an ordinary browser form: one-way, award travel, economy cabin,
        // seats adults, and zero for every other passenger type.
        httpPost = new HttpPost("https://www.united.com/ual/en/us/flight-search/book-a-flight");
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("SearchTypeMain", "oneWay"));
        nameValuePairs.add(new BasicNameValuePair("Origin", origin));
        nameValuePairs.add(new BasicNameValuePair("Destination", destination));
        nameValuePairs.add(new BasicNameValuePair("Flexible", "false"));
        nameValuePairs.add(new BasicNameValuePair("DepartDate", sdf1.format(mDate)));
        nameValuePairs.add(new BasicNameValuePair("ReturnDate", ""));
        // flexMonth carries today's date, not the search date.
        nameValuePairs.add(new BasicNameValuePair("flexMonth", sdf0.format(new Date())));
        nameValuePairs.add(new BasicNameValuePair("tripLength", "6"));
        nameValuePairs.add(new BasicNameValuePair("NumOfAdults", seats + ""));
        nameValuePairs.add(new BasicNameValuePair("NumOfSeniors", "0"));
        nameValuePairs.add(new BasicNameValuePair("NumOfChildren03", "0"));
        nameValuePairs.add(new BasicNameValuePair("NumOfChildren02", "0"));
        nameValuePairs.add(new BasicNameValuePair("NumOfChildren01", "0"));
        nameValuePairs.add(new BasicNameValuePair("NumOfInfants", "0"));
        nameValuePairs.add(new BasicNameValuePair("NumOfLapInfants", "0"));
        nameValuePairs.add(new BasicNameValuePair("cabinType", "econ"));
        nameValuePairs.add(new BasicNameValuePair("awardCabinType", "awardEcon"));
        nameValuePairs.add(new BasicNameValuePair("AwardTravel", "true"));
        nameValuePairs.add(new BasicNameValuePair("NonStopOnly", "false"));
        nameValuePairs.add(new BasicNameValuePair("search", ""));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        response = httpclient.execute(httpPost);
        entity = response.getEntity();

        String resultHtml = Utils.responseToString(entity.getContent());

        // CartId is cut out of the page text between the exact marker "CartId": " and the next ",
        // so the spacing in the marker must match the page. The value is sent back as CartId in
        // the results request. A page without the marker fails the search.
        if (!resultHtml.contains("\"CartId\": \""))
            throw new IOException("The search page holds no CartId");
        // Example: for a page holding "CartId": "ABC123", fInd lands just after the marker's
        // opening quote and sInd on the following quote-comma, so cartId is ABC123. If no
        // quote-comma follows, sInd is -1 and substring throws StringIndexOutOfBoundsException.
        int fInd = resultHtml.indexOf("\"CartId\": \"") + "\"CartId\": \"".length();
        int sInd = resultHtml.indexOf("\",", fInd);
        String cartId = resultHtml.substring(fInd, sInd);

        // The next three requests are side calls made in page order. Each body is read through
        // Utils.responseToString and dropped.
        httpPost = new HttpPost("https://www.united.com/ual/en/us/default/home/clientdata");
        response = httpclient.execute(httpPost);
        entity = response.getEntity();
        Utils.responseToString(entity.getContent());
        httGet = new HttpGet("https://nexus.ensighten.com/united/UnitedProd/serverComponent.php?r=4721204.139024697&ClientID=673&PageID=https%3A%2F%2Fwww.united.com%2Fual%2Fen%2Fus%2F%3Froot%3D1");
        response = httpclient.execute(httGet);
        entity = response.getEntity();
        Utils.responseToString(entity.getContent());
        httpPost = new HttpPost("https://www.united.com/ual/en/us/common/rulesengine/_rulesengineasync");
        // Referer is the results page URL, built from origin, destination and the yyyy-MM-dd date.
        httpPost.addHeader("Referer", "https://www.united.com/ual/en/us/flight-search/book-a-flight/results/awd?f=" + origin + "&t=" + destination + "&d=" + sdf2.format(mDate) + "&tt=1&at=1&sc=7&px=1&taxng=1");
        httpPost.addHeader("X-Requested-With", "XMLHttpRequest");
        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
        httpPost.addHeader("Accept", "*/*");

        // origin and destination are inserted into the JSON text unescaped, so they must be plain
        // codes without quotes or backslashes.
        StringEntity stringEntity = new StringEntity("{\"locationCodes\":[\"FTRGL\",\"FTRPROD\",\"FTRBL\"],\"pageUrl\":\"https://www.united.com/ual/en/us/flight-search/book-a-flight/results/awd?f=" + origin + "&t=" + destination + "&d=" + sdf2.format(mDate) + "&tt=1&at=1&sc=7&px=1&taxng=1\"}", "UTF-8");
        httpPost.setEntity(stringEntity);
        response = httpclient.execute(httpPost);
        entity = response.getEntity();
        Utils.responseToString(entity.getContent());


        // This is the call whose reply holds the flights. Its Referer differs from the
        // rules-engine one only by the trailing idx=1.
        httpPost = new HttpPost("https://www.united.com/ual/en/us/flight-search/book-a-flight/flightshopping/getflightresults/awd");
        httpPost.addHeader("Referer", "https://www.united.com/ual/en/us/flight-search/book-a-flight/results/awd?f=" + origin + "&t=" + destination + "&d=" + sdf2.format(mDate) + "&tt=1&at=1&sc=7&px=1&taxng=1&idx=1");
        httpPost.addHeader("X-Requested-With", "XMLHttpRequest");
        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
        httpPost.addHeader("Accept", "application/json, text/javascript, */*; q=0.01");


        // DepartDate and ReturnDate both carry the search date, the trip list has a single entry
        // with Index 1, and CartId is the value cut from the search page.
        stringEntity = new StringEntity("{\"Revise\":false," +
                "\"UnaccompaniedMinorDisclamer\":false," +
                "\"searchTypeMain\":\"oneWay\"," +
                "\"Origin\":\"" + origin + "\"," +
                "\"Destination\":\"" + destination + "\"," +
                "\"DepartDate\":\"" + sdf1.format(mDate) + "\"," +
                "\"ReturnDate\":\"" + sdf1.format(mDate) + "\"," +
                "\"awardTravel\":true," +
                "\"MaxTrips\":null," +
                "\"numberOfTravelers\":" + seats + "," +
                "\"numOfAdults\":" + seats + "," +
                "\"numOfSeniors\":0," +
                "\"numOfChildren03\":0," +
                "\"numOfChildren02\":0," +
                "\"numOfChildren01\":0," +
                "\"numOfInfants\":0," +
                "\"numOfLapInfants\":0," +
                "\"travelerCount\":" + seats + "," +
                "\"IsUnAccompaniedMinor\":false," +
                "\"MilitaryTravelType\":null," +
                "\"MilitaryOrGovernmentPersonnelStateCode\":null," +
                "\"tripLength\":0," +
                "\"flexMonth\":null," +
                "\"flexMonth2\":null," +
                "\"SortType\":null," +
                "\"cboMiles\":null," +
                "\"cboMiles2\":null," +
                "\"Trips\":" +
                "[{\"DestinationAll\":false," +
                "\"returnARC\":null,\"connections\":null," +
                "\"nonStopOnly\":false," +
                "\"nonStop\":true," +
                "\"oneStop\":true," +
                "\"twoPlusStop\":true," +
                "\"DepartDate\":\"" + sdf1.format(mDate) + "\"," +
                "\"ReturnDate\":null," +
                "\"PetIsTraveling\":false," +
                "\"PreferredTime\":\"\"," +
                "\"PreferredTimeReturn\":null," +
                "\"Destination\":\"" + destination + "\"," +
                "\"Index\":1," +
                "\"Origin\":\"" + origin + "\"," +
                "\"Selected\":false," +
                "\"FormatedDepartDate\":\"" + sdf3.format(mDate) + "\"," +
                "\"OriginCorrection\":null," +
                "\"DestinationCorrection\":null," +
                "\"OriginAll\":false}]," +
                "\"nonStopOnly\":false," +
                "\"CalendarOnly\":false," +
                "\"InitialShop\":true," +
                "\"IsSearchInjection\":false," +
                "\"CartId\":\"" + cartId + "\"," +
                "\"CellIdSelected\":null," +
                "\"BBXSession\":null," +
                "\"SolutionSetId\":null," +
                "\"SimpleSearch\":true," +
                "\"RequeryForUpsell\":false," +
                "\"RequeryForPOSChange\":false," +
                "\"ShowClassOfServiceListPreference\":false," +
                "\"SelectableUpgradesOriginal\":null," +
                "\"RegionalPremierUpgradeBalance\":0," +
                "\"GlobalPremierUpgradeBalance\":0," +
                "\"RegionalPremierUpgrades\":null," +
                "\"GlobalPremierUpgrades\":null," +
                "\"FormattedAccountBalance\":null," +
                "\"GovType\":null," +
                "\"TripTypes\":1," +
                "\"flexible\":false," +
                "\"flexibleAward\":false," +
                "\"FlexibleDaysAfter\":0," +
                "\"FlexibleDaysBefore\":0," +
                "\"hiddenPreferredConn\":null," +
                "\"hiddenUnpreferredConn\":null," +
                "\"carrierPref\":0," +
                "\"chkFltOpt\":0," +
                "\"portOx\":0," +
                "\"travelwPet\":0," +
                "\"NumberOfPets\":0," +
                "\"cabinType\":0," +
                "\"cabinSelection\":\"ECONOMY\"," +
                "\"awardCabinType\":0," +
                "\"FareTypes\":0," +
                "\"FareWheelOnly\":false," +
                "\"buyUpgrade\":0," +
                "\"offerCode\":null," +
                "\"TVAOfferCodeLastName\":null," +
                "\"ClassofService\":null," +
                "\"UpgradeType\":null," +
                "\"BillingAddressCountryCode\":null," +
                "\"BillingAddressCountryDescription\":null," +
                "\"IsPassPlusFlex\":false," +
                "\"IsPassPlusSecure\":false," +
                "\"IsOffer\":false," +
                "\"IsMeetingWorks\":false," +
                "\"IsValidPromotion\":false," +
                "\"CalendarDateChange\":null," +
                "\"CoolAwardSpecials\":false," +
                "\"LastResultId\":null," +
                "\"IncludeLmx\":false}", "UTF-8");
        httpPost.setEntity(stringEntity);


        response = httpclient.execute(httpPost);
        entity = response.getEntity();

        String result = Utils.responseToString(entity.getContent());
        // Shutting down the connection manager ends the client here, so everything below works
        // only on the result string.
        httpclient.getConnectionManager().shutdown();

        // An HTML error page or an empty body fails both parses in isJSONValid and ends the search
        // with an empty list.
        if (!isJSONValid(result)) {
            return awardList;
        }

        JSONObject jsonObj = new JSONObject(result);
        // Only the first entry of data.Trips is read, matching the single trip sent in the
        // request.
        JSONObject trip = (JSONObject) jsonObj.getJSONObject("data").getJSONArray("Trips").get(0);
        JSONArray flightArray = trip.getJSONArray("Flights");
        for (int i = 0; i < flightArray.length(); i++) {
            Award award = new Award();
            JSONObject flightItem = (JSONObject) flightArray.get(i);
            // FlightSegmentJson holds a JSON array encoded as a string, so it is parsed a second
            // time.
            JSONArray flightSegmentArray = new JSONArray(flightItem.getString("FlightSegmentJson"));

            // Example: 125 minutes gives 2 and 5, formatted "02:05". With 6000 minutes the hours
            // part grows to "100:00" because the pattern only sets a minimum width.
            int tMinutes = flightItem.getInt("TravelMinutesTotal");
            int hours = tMinutes / 60;
            int minutes = tMinutes % 60;
            DecimalFormat acFormat = new DecimalFormat("##00");
//           DecimalFormat pads numbers to at least two digits

            award.setTotalDuration(acFormat.format(hours) + ":" + acFormat.format(minutes));

            System.out.println();
            for (int j = 0; j < flightSegmentArray.length(); j++) {
                JSONObject flightSegmentItem = (JSONObject) flightSegmentArray.get(j);

                Flight flight = new Flight();
                // get(...).toString() throws JSONException when a key is absent and yields the
                // text "null" when the value is JSON null.
                flight.setAircraft(flightSegmentItem.get("EquipmentDescription").toString());
                flight.setArriveAirport(flightSegmentItem.get("Destination").toString());
                flight.setArrivePlace(flightSegmentItem.get("DestinationDescription").toString());
                flight.setDepartAirport(flightSegmentItem.get("Origin").toString());
                flight.setDepartDate(flightSegmentItem.get("FlightDate").toString());
                flight.setDepartPlace(flightSegmentItem.get("OriginDescription").toString());
                // The flight label joins carrier code and number, for example "XX" and "123" give
                // "XX123".
                flight.setFlight(flightSegmentItem.get("CarrierCode").toString() + flightSegmentItem.get("FlightNumber").toString());
                flightSegmentItem.get("OperatingCarrierCode");

                award.getFlights().add(flight);

            }
            // The first segment's dates are replaced by the flight item's own DepartDateTime and
            // DestinationDateTime. A flight with no segments makes get(0) throw
            // IndexOutOfBoundsException.
            award.getFlights().get(0).setArriveDate(flightItem.getString("DestinationDateTime"));
            award.getFlights().get(0).setDepartDate(flightItem.getString("DepartDateTime"));

            // Connection j supplies the dates for segment j + 1. With 3 segments, connections 0
            // and 1 fill segments 1 and 2, and any further connection is skipped by the size
            // check. The depart time of every connection is still printed.
            if (!flightItem.isNull("Connections")) {
                JSONArray connectionsArray = flightItem.getJSONArray("Connections");
                for (int j = 0; j < connectionsArray.length(); j++) {
                    JSONObject connectionItem = connectionsArray.getJSONObject(j);
                    if (j < award.getFlights().size() - 1) {
                        award.getFlights().get(j + 1).setArriveDate(connectionItem.getString("DestinationDateTime"));
                        award.getFlights().get(j + 1).setDepartDate(connectionItem.getString("DepartDateTime"));
                    }

                    System.out.println(connectionItem.get("DepartDateTime"));
                }
            }


            // Each product gets a fresh Info marked available with status 1. For mixed-cabin
            // products it also collects the ClassDescription of each flight detail.
            JSONArray productsArray = flightItem.getJSONArray("Products");
            for (int j = 0; j < productsArray.length(); j++) {
                JSONObject productItem = (JSONObject) productsArray.get(j);
                String type = productItem.get("ProductTypeDescription").toString();
                String awardType = productItem.get("AwardType").toString();
                Info info = new Info();
                info.setNa(false);
                info.setStatus(1);
                if (productItem.getBoolean("IsMixedCabin")) {
                    info.setMixed(true);
                    JSONArray fdArray = productItem.getJSONArray("FlightDetails");
                    for (int k = 0; k < fdArray.length(); k++) {
                        info.getMixedCabins().add(fdArray.getJSONObject(k).getString("ClassDescription"));
                    }
                }
                // Type and AwardType are compared lowercased. The cabin word must be in the type,
                // while saver or standard may be in either field. The branches are tried in order
                // economy, business, first, saver before standard, and the first match wins. A
                // product that matches no branch or has no prices is dropped, and a later product
                // of the same kind overwrites an earlier one.
                if (type.toLowerCase().contains("economy") && (type.toLowerCase().contains("saver") || awardType.toLowerCase().contains("saver"))) {
                    // Mileage comes from the first price only. Tax and currency become empty
                    // strings when TaxAndFees is null or absent, since isNull is true in both
                    // cases.
                    if (productItem.getJSONArray("Prices").length() > 0) {
                        String amount = productItem.getJSONArray("Prices").getJSONObject(0).get("Amount").toString();
                        String tax = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Amount").toString();
                        String currency = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Currency").toString();

                        info.setMileage(amount);
                        info.setTax(tax);
                        info.setCurrency(currency);

                        award.setSaverEconomy(info);

                    }
                } else if (type.toLowerCase().contains("economy") && (type.toLowerCase().contains("standard") || awardType.toLowerCase().contains("standard"))) {
                    if (productItem.getJSONArray("Prices").length() > 0) {
                        String amount = productItem.getJSONArray("Prices").getJSONObject(0).get("Amount").toString();
                        String tax = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Amount").toString();
                        String currency = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Currency").toString();

                        info.setMileage(amount);
                        info.setTax(tax);
                        info.setCurrency(currency);

                        award.setStandartEconomy(info);
                    }
                } else if (type.toLowerCase().contains("business") && (type.toLowerCase().contains("saver") || awardType.toLowerCase().contains("saver"))) {
                    if (productItem.getJSONArray("Prices").length() > 0) {
                        String amount = productItem.getJSONArray("Prices").getJSONObject(0).get("Amount").toString();
                        String tax = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Amount").toString();
                        String currency = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Currency").toString();

                        info.setMileage(amount);
                        info.setTax(tax);
                        info.setCurrency(currency);

                        award.setSaverBusiness(info);

                    }
                } else if (type.toLowerCase().contains("business") && (type.toLowerCase().contains("standard") || awardType.toLowerCase().contains("standard"))) {
                    if (productItem.getJSONArray("Prices").length() > 0) {
                        String amount = productItem.getJSONArray("Prices").getJSONObject(0).get("Amount").toString();
                        String tax = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Amount").toString();
                        String currency = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Currency").toString();

                        info.setMileage(amount);
                        info.setTax(tax);
                        info.setCurrency(currency);

                        award.setStandartBusiness(info);

                    }
                } else if (type.toLowerCase().contains("first") && (type.toLowerCase().contains("saver") || awardType.toLowerCase().contains("saver"))) {
                    if (productItem.getJSONArray("Prices").length() > 0) {
                        String amount = productItem.getJSONArray("Prices").getJSONObject(0).get("Amount").toString();
                        String tax = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Amount").toString();
                        String currency = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Currency").toString();

                        info.setMileage(amount);
                        info.setTax(tax);
                        info.setCurrency(currency);

                        award.setSaverFirst(info);

                    }
                } else if (type.toLowerCase().contains("first") && (type.toLowerCase().contains("standard") || awardType.toLowerCase().contains("standard"))) {
                    if (productItem.getJSONArray("Prices").length() > 0) {
                        String amount = productItem.getJSONArray("Prices").getJSONObject(0).get("Amount").toString();
                        String tax = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Amount").toString();
                        String currency = productItem.isNull("TaxAndFees") ? "" : productItem.getJSONObject("TaxAndFees").get("Currency").toString();

                        info.setMileage(amount);
                        info.setTax(tax);
                        info.setCurrency(currency);

                        award.setStandartFirst(info);

                    }

                }

            }
            // The award is kept even if none of its products set a fare slot.
            awardList.add(award);
            System.out.println("");
        }
        return awardList;
    }

    /**
     * Returns true when the text parses as either a JSON object or a JSON array, and false when
     * both parses throw, as they do for an empty string or HTML.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
}
