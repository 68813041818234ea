/*
 * Runs one DLParser search for a single passenger and prints how many awards it returned.
 */
package parser.dl;

import java.util.List;

import parser.model.Award;

public class DLMain {

    public static void main( String[] args ) throws Exception
    {
    	DLParser dlParser = new DLParser();
     	List<Award> flights = dlParser.getDelta("LAX", "LHR","04/14/2016", 1);
    	System.out.println(flights.size());
    }

}
