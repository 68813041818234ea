/*
 * Runs one economy search for one adult through EYParser and prints how many awards were found.
 */
package parser.ey;

import java.util.List;

import parser.model.Award;

public class EYMain {
	
    public static void main( String[] args ) throws Exception
    {
    	EYParser eyParser = new EYParser();
    	List<Award> flights = eyParser.getEtihad("01/10/2016", "LAX", "AUH", 1, "E");
        System.out.println(flights.size());
        
    }

}
