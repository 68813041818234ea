/*
 * Searches a redemption booking site for one-way award fares and turns the results into Award
 * objects. getEtihad drives a single HttpClient session: it loads the search page, fetches the
 * form's field list as JSON, posts the search under those field names, then reads the result
 * tables with Jsoup. For each bookable fare cell it posts a price check carrying the execution
 * token cut from the results page, and reads miles, tax and flight segments from the JSON reply.
 * One cookie store carries session state across all these requests, so their order matters, and
 * getDurationBreakdown formats each segment's duration.
 */
package parser.ey;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import parser.Parser;
import parser.model.Award;
import parser.model.Flight;
import parser.model.Info;
import parser.utils.Utils;

/**
 * Has no fields: each getEtihad call creates, uses and shuts down its own client, so separate
 * calls share no session state.
 */
public class EYParser implements Parser{
    
    /**
     * Formats a duration in milliseconds as hh:mm, days are counted into the hours.
     *
     * @param duration duration in milliseconds
     * @return formatted duration
     */
    public static String getDurationBreakdown(long duration) {
        // Negative durations are rejected; zero passes and gives "00:00".
        if(duration < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }
        // Peels off whole days, then hours, then minutes, subtracting each from the remainder.
        // Example: 97,500,000 ms is 1 day, 3 hours, 5 minutes and formats as "27:05"; anything
        // under a minute is truncated, not rounded.
        long days = TimeUnit.MILLISECONDS.toDays(duration);
        duration -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        duration -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);

        StringBuilder sb = new StringBuilder();
        // Builds the pattern "%02d", so values under 10 get a leading zero; hours of 100 or more
        // simply print three digits.
        String format = String.format("%%0%dd", 2);
        sb.append(String.format(format, hours + days * 24));
        sb.append(":");
        sb.append(String.format(format, minutes));
        return (sb.toString());
    }
    
	/**
	 * 
	 * @param date format mm/dd/yyyy
	 * @param origin airport code, for example LOS
	 * @param destination airport code, for example ORD
	 * @param seats number of adult passengers
	 * @param cabin E, B or F
	 * @return found awards, empty for an unknown cabin
	 * @throws ParseException
	 * @throws IOException
	 */
	public List<Award> getEtihad(String date, String origin, String destination, int seats, String cabin) throws IOException, ParseException{
    	// LinkedList keeps awards in the order their rows appear in the result tables.
    	List<Award> awardList = new LinkedList<Award>();
    	String awardCabin = "";
    	// Maps the one-letter cabin to the label the search form expects; any other letter returns
    	// before a client is created, and a null cabin throws NullPointerException.
    	if(cabin.equals("E"))
    		awardCabin = "ECONOMY";
    	else if(cabin.equals("B"))
    		awardCabin = "BUSINESS";
    	else if(cabin.equals("F"))
    		awardCabin = "FIRST";
    	else
    		return awardList;
    	//----------------------------------------
    	DefaultHttpClient httpclient = new DefaultHttpClient();

    	// Cookie policy, cookie store and user agent apply to every request this client sends,
    	// including the per-fare price checks.
    	httpclient.getParams().setParameter("http.protocol.cookie-policy",
    			"compatibility");
    	CookieStore cookieStore = new BasicCookieStore();
    	//set custom cookie store
    	httpclient.setCookieStore(cookieStore); 
    	//follow redirects for POST requests as well
    	httpclient.setRedirectStrategy(new LaxRedirectStrategy());
    	// Circular redirects are allowed so the lax strategy can follow a redirect chain that
    	// revisits a URL instead of failing.
    	httpclient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
    	
    	httpclient.getParams().setParameter("http.useragent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");

    	HttpResponse response = null;
    	HttpEntity entity = null;
    	HttpGet httpGet;


    	// The page body is read to the end and later overwritten by the search response; what
    	// carries forward is whatever cookies this request leaves in the store.
    	httpGet = new HttpGet("http://www.etihad.com/en/plan-and-book/book-redemption-flights/");
        response = httpclient.execute(httpGet);
        entity = response.getEntity();
        String content = Utils.responseToString(entity.getContent());

        // Fetches the search form's validation rules; its "fields" array supplies the exact
        // parameter names the post must use.
        httpGet = new HttpGet("http://www.etihad.com/en/json/ValidationRules/formbookflight");
        response = httpclient.execute(httpGet);
        entity = response.getEntity();
        String json = Utils.responseToString(entity.getContent());
        
        // strip everything before the first '{'
        for(char c:json.toCharArray()){
        	if(c == '{')
        		break;
        	json = json.substring(json.indexOf(c)+1, json.length());
        }

    	JSONArray paramsJSON = new JSONObject(json).getJSONArray("fields");
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

    	// Fills each form field whose name contains a known key; the first matching check wins,
    	// and names matching none are left out of the post. The search is one-way with no return
    	// date, seats adults, and zero children and infants.
    	for(int i=0; i< paramsJSON.length(); i++){
    		String name = paramsJSON.getJSONObject(i).getString("name");
			if(name.contains("Origin"))
    			nameValuePairs.add(new BasicNameValuePair(name, origin));
    		else if(name.contains("Destination"))
    			nameValuePairs.add(new BasicNameValuePair(name, destination));
    		else if(name.contains("TripType"))
    			nameValuePairs.add(new BasicNameValuePair(name, "OW"));
    		else if(name.contains("OutwardDate"))
    			nameValuePairs.add(new BasicNameValuePair(name, date));
    		else if(name.contains("ReturnDate"))
    			nameValuePairs.add(new BasicNameValuePair(name, ""));
    		else if(name.contains("FlightClass"))
    			nameValuePairs.add(new BasicNameValuePair(name, awardCabin));
    		else if(name.contains("Adults"))
    			nameValuePairs.add(new BasicNameValuePair(name, seats+""));
    		else if(name.contains("Children"))
    			nameValuePairs.add(new BasicNameValuePair(name, "0"));
    		else if(name.contains("Infants"))
    			nameValuePairs.add(new BasicNameValuePair(name, "0"));
    		else if(name.contains("PromotionCode"))
    			nameValuePairs.add(new BasicNameValuePair(name, ""));
    	}

    	
    	// This field is sent on top of the names taken from the rules JSON.
    	nameValuePairs.add(new BasicNameValuePair("webform", "formbookflight"));
    	
    	// Posts the search to the page loaded first; the response is the results page parsed
    	// below.
    	HttpPost httpPost = new HttpPost("http://www.etihad.com/en/plan-and-book/book-redemption-flights/");
    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	response = httpclient.execute(httpPost);
        entity = response.getEntity();
        content = Utils.responseToString(entity.getContent());

        // Cuts the execution token out of a link in the results. Example:
        // "...webqtrip.html?execution=e2s1&cid=..." yields "e2s1". If the pattern is absent,
        // indexOf returns -1, firstIndex becomes 23, and the slice is wrong or, with no later
        // "&cid", substring throws StringIndexOutOfBoundsException.
        String patternString = "webqtrip.html?execution=";
        int firstIndex = content.indexOf(patternString) + patternString.length();
        int secondIndex = content.indexOf("&cid", firstIndex);
        String execution = content.substring(firstIndex,secondIndex);
        
        org.jsoup.nodes.Document doc = Jsoup.parse(content);

        // Each table's header price cells name the fare columns; cabinList keeps them in column
        // order so a row's nth price cell matches the nth label.
        Elements dataDoc = doc.getElementsByClass("flight-list-section");

        for (org.jsoup.nodes.Element table : dataDoc.select(" table")) {

        	Elements thead = table.select(" > thead > tr > th[class*=price ]");
        	List<String> cabinList = new LinkedList<String>();
        	for(org.jsoup.nodes.Element priceItem : thead)
        		cabinList.add( priceItem.text() );
        	
        	// One Award is made per body row, whether or not it holds any bookable fare.
        	Elements trList = table.select(" tbody > tr");
            for (org.jsoup.nodes.Element trItem : trList) {
            	boolean isFlight = false;
            	Elements priceList = trItem.select(" > td[class*=price]");

            	Award award = new Award();
            	
            	// Total duration comes from the row's third header cell; a row with fewer than
            	// three throws IndexOutOfBoundsException.
            	award.setTotalDuration(Utils.getTotalTime(trItem.select(" > th").get(2).text(), this));
            	
            	for(org.jsoup.nodes.Element priceItem : priceList){
                	Elements inputList = priceItem.select("input[type=radio]"); 
                	// Only cells with a radio input are priced. The id minus "flight_both_"
                	// becomes the basket reference, e.g. "flight_both_3" gives selectedBasketRefs
                	// [3], and each such cell costs one price-check request using the execution
                	// token found above.
                	if(inputList.size() > 0){
                		String id = inputList.attr("id").replaceAll("flight_both_","");
                		//------------------set for http post
                    	httpPost = new HttpPost("https://booking.etihad.com/SSW2010/EYEY/webqtrip.html");
                    	nameValuePairs = new ArrayList<NameValuePair>();
                    	nameValuePairs.add(new BasicNameValuePair("_eventId_ajax", ""));
                    	nameValuePairs.add(new BasicNameValuePair("execution", execution));
                    	nameValuePairs.add(new BasicNameValuePair("ajaxSource", "true"));
                    	nameValuePairs.add(new BasicNameValuePair("contextObject", "{\"transferObjects\":[{\"componentType\":\"cart\",\"actionCode\":\"checkPrice\",\"queryData\":{\"componentId\":\"cart_1\",\"componentType\":\"cart\",\"actionCode\":\"checkPrice\",\"queryData\":null,\"requestPartials\":[\"initialized\"],\"selectedBasketRefs\":[" + id + "]}}]}"));
                    	nameValuePairs.add(new BasicNameValuePair("cid", ""));
                    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    	response = httpclient.execute(httpPost);
                        entity = response.getEntity();
                        String priceData = Utils.responseToString(entity.getContent());

                        // Follows content[0].model.itineraryParts[0] and the first price
                        // alternative; any missing key throws JSONException, which escapes the
                        // method.
                        JSONObject priceJson = new JSONObject(priceData);
                        JSONObject model = priceJson.getJSONArray("content").getJSONObject(0).getJSONObject("model");
                        JSONObject itinerary = model.getJSONArray("itineraryParts").getJSONObject(0);
                        JSONObject priceAlternatives = itinerary.getJSONObject("prices").getJSONArray("priceAlternatives").getJSONObject(0);
                        JSONObject pricesPerCurrency = priceAlternatives.getJSONObject("pricesPerCurrency");
                        // The money currency code doubles as the key for the tax amount, while
                        // FFCURRENCY holds the miles. Example: code "USD" with amount "85.20"
                        // gives tax "85.20 USD".
                        String currency = itinerary.getJSONObject("prices").getJSONObject("currencyForFirstMoneyElement").getString("code");
                        String price = pricesPerCurrency.getJSONObject("FFCURRENCY").getString("amount");
                        String tax = pricesPerCurrency.getJSONObject(currency).getString("amount") + " " + currency;
                        
                        JSONArray segments = itinerary.getJSONArray("segments");
                        
                        // Mileage is stored as the raw amount string from the reply; na and status
                        // are set the same for every priced cell.
                        Info info = new Info();
                        info.setMileage(price); //count
                        info.setNa(false);
                        info.setStatus(1);
                        info.setTax(tax);//tax
                        
                        // The cell's column label picks the Award slot by substring, checked in
                        // order; a label matching no branch leaves this info unattached. First
                        // cabin has no Value check, and business Saver also requires "Business" in
                        // the label.
                        if (cabin.equals("E")){
    						// priceList.indexOf gives this cell's position among the row's price
    						// cells; if the header has fewer labels, get throws
    						// IndexOutOfBoundsException.
    						String item = cabinList.get(priceList.indexOf(priceItem));
    						if(item.contains("Guest")){
    							award.setEconomy(info);
    						}
    						else if(item.contains("Saver")){
    							award.setSaverEconomy(info);
    						}
    						else if(item.contains("Value")){
    							award.setStandartEconomy(info);
    						}
    						else if(item.contains("Freedom")){
    							award.setFullEconomy(info);
    						}
                        }
                        else if (cabin.equals("B")){
    						String item = cabinList.get(priceList.indexOf(priceItem));
    						if(item.contains("Guest")){
    							award.setBusiness(info);
    						}
    						else if(item.contains("Business") && item.contains("Saver")){
    							award.setSaverBusiness(info);
    						}
    						else if(item.contains("Value")){
    							award.setStandartBusiness(info);
    						}
    						else if(item.contains("Freedom")){
    							award.setFullBusiness(info);
    						}
    					}
                        else if (cabin.equals("F")){
    						String item = cabinList.get(priceList.indexOf(priceItem));
    						if(item.contains("Guest")){
    							award.setFirst(info);
    						}
    						else if(item.contains("Saver")){
    							award.setSaverFirst(info);
    						}
    						else if(item.contains("Freedom")){
    							award.setFullFirst(info);
    						}
                    	}
                        
                        // isFlight starts false for each row and is set only after the segment
                        // loop, so the first priced cell supplies the row's flights while later
                        // cells only fill their price slot.
                        if(isFlight)
                        	continue; //segments are added only once per row
                        
                        // Each segment becomes one Flight in itinerary order. Dates arrive as
                        // "date time" and are split on a space, so a value without a space makes
                        // the [1] lookup throw. Durations are milliseconds passed through
                        // getDurationBreakdown.
                        for(int i=0; i<segments.length(); i++){
                        	
                        	Flight flight = new Flight();
                        	
                            JSONObject segmentItem = segments.getJSONObject(i);
                            String aircraftType = segmentItem.getJSONArray("aircraftType").getString(0);
                            String[] arrival = segmentItem.getString("arrivalDate").split(" ");
                            String arrivalDate = arrival[0];
                            String arrivalTime = arrival[1];
                            String arrivalCode = segmentItem.getString("arrivalCode");
                            String[] departure = segmentItem.getString("departureDate").split(" ");
                            String departureDate = departure[0];
                            String departureTime = departure[1];
                            String departureCode = segmentItem.getString("departureCode");
                            String airlineCode = segmentItem.getJSONArray("airlineCodes").getString(0);
                            Integer flightNumber = segmentItem.getJSONArray("flightNumber").getInt(0);
                            String allClassOfService = segmentItem.getString("allClassOfService");
                            long duration = segmentItem.getLong("flightDuration");
                            String flightDuration = getDurationBreakdown(duration);
                            
                        	flight.setAircraft(aircraftType);
                        	flight.setArriveDate(arrivalDate);
                        	flight.setArrivePlace(arrivalCode);
                        	flight.setArriveTime(arrivalTime);
                        	flight.setDepartDate(departureDate);
                        	flight.setDepartPlace(departureCode);
                        	flight.setDepartTime(departureTime);
                        	// Airline code and number are joined by a space, e.g. "AB" and 12 give
                        	// "AB 12".
                        	flight.setFlight(airlineCode + " " + flightNumber);
                        	flight.setFlightCabin(allClassOfService);
                        	// Meal is always set empty; the reply is not read for it.
                        	flight.setMeal("");
                        	flight.setTravelTime(flightDuration);
                        	
                            award.getFlights().add(flight);
                        }
                    	isFlight = true;
                	}
            	}
            	
                // Rows with no priced cell are still added, carrying only their total duration.
                awardList.add(award);
            }
        }
    	// Releases the client's connections once every row has been processed; the client is not
    	// used again.
    	httpclient.getConnectionManager().shutdown();
    	return awardList;
    }
}
