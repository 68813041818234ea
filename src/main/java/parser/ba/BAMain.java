/*
 * Runs two award searches and prints how many awards each one returned. BAParser takes one list of
 * travel dates, while BAMParser takes separate outbound and inbound lists.
 */
package parser.ba;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import parser.model.Award;

public class BAMain {

    public static void main( String[] args ) throws Exception
    {
    	// The pattern must match the date literals below, since sdf.parse throws ParseException on
    	// any mismatch and main passes it on.
    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    	// One economy search for one adult over two dates, then one with inbound and outbound
    	// dates; each prints its award count.
    	List<Award> flights = new BAParser().getBritishAirways("12345678", "secret",
    			Arrays.asList(sdf.parse("03/10/2016"), sdf.parse("03/11/2016")), "LHR", "JFK", "E", 1);
        System.out.println(flights.size());
        // Both parsers take the cabin code before the seat count, which is the reverse of
        // VSParser.
        flights = new BAMParser().getBritishAirways("12345678", "secret", Collections.singletonList(sdf.parse("03/10/2016")),
        		Collections.singletonList(sdf.parse("03/17/2016")), "LHR", "JFK", "E", 1);
        System.out.println(flights.size());
    }

}
