/*
 * Signs in with a member number and password, then runs one one-seat round-trip award search
 * between two airport codes; the returned awards are not printed.
 */
package parser.ana;

import java.io.IOException;
import java.text.ParseException;

import org.apache.http.impl.client.DefaultHttpClient;

public class ANAMain {
    public static void main(String[] args) throws IOException, ParseException {
        ANAParser anaParser = new ANAParser();
        DefaultHttpClient httpclient = ANAParser.login("YOUR_MEMBER_NUMBER", "YOUR_PASSWORD");
        anaParser.getANA(httpclient, "2016:03:23", "SYD", "BKK", 1);
        System.out.println();
    }
}
