/*
 * Signs in once, then reuses the returned client, and the session it carries, for two searches.
 * MMParser.TYPE_OW selects a one-way search, whose results are read through getOnewayList. TYPE_RT
 * selects a round trip, whose return awards are read through getReturnAward.
 */
package parser.mm;

import java.text.SimpleDateFormat;

import org.apache.http.impl.client.DefaultHttpClient;

import parser.utils.ComplexAward;

public class MMMain {

    public static void main( String[] args ) throws Exception
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    	MMParser mmParser = new MMParser();
    	// login must come before getMilesAndMore, because both searches take its client rather
    	// than making their own.
    	DefaultHttpClient httpclient = MMParser.login("992003000000001", "mmpassword");
    	// One economy search for one adult one way, then one round trip; prints the one-way and the
    	// return award counts.
    	ComplexAward oneWay = mmParser.getMilesAndMore(httpclient, "992003000000001", sdf.parse("04/14/2016"),
    			sdf.parse("04/14/2016"), "FRA", "JFK", 1, "E", MMParser.TYPE_OW);
        System.out.println(oneWay.getOnewayList().size());
        ComplexAward roundTrip = mmParser.getMilesAndMore(httpclient, "992003000000001", sdf.parse("04/14/2016"),
        		sdf.parse("04/21/2016"), "FRA", "JFK", 1, "E", MMParser.TYPE_RT);
        System.out.println(roundTrip.getReturnAward().size());
    }

}
