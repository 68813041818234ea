/*
 * Runs one search over two dates and prints the award count. VSParser takes the seat count before
 * the cabin code and here receives empty credentials.
 */
package parser.vs;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import parser.model.Award;

public class VSMain {

    public static void main( String[] args ) throws Exception
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    	// One economy search for one adult over two dates; prints the award count.
    	List<Award> flights = new VSParser().getVirginAtlantic("", "", Arrays.asList(sdf.parse("06/01/2016"),
    			sdf.parse("06/02/2016")), "LHR", "JFK", 1, "E");
        System.out.println(flights.size());
    }

}
