/*
 * Runs one search through UAParser and then through UANParser. Both take the same arguments in the
 * same order: date text, origin, destination, seats and cabin code.
 */
package parser.ua;

import java.util.List;

import parser.model.Award;

public class UAMain {

    public static void main( String[] args ) throws Exception
    {
    	// One economy search for one adult on the results page, then the same on the JSON results;
    	// each prints its award count.
    	List<Award> flights = new UAParser().getUnited("05/20/2016", "LAX", "NRT", 1, "E");
        System.out.println(flights.size());
        flights = new UANParser().getUnited("05/20/2016", "LAX", "NRT", 1, "E");
        System.out.println(flights.size());
    }

}
