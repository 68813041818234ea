/*
 * Shared static helpers that keep no state. They read a response body into text, turn duration
 * text into hh:mm, expand a cabin value into cabin codes and look up chart miles. CABINS fixes the
 * E, PE, B, F order that getPrice's result follows.
 */
package parser.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import parser.ana.ANAParser;

public class Utils {

    /**
     * Arrays.asList gives a fixed-size list, and getCabins hands out this same instance, so
     * callers must not change it.
     */
    public static final List<String> CABINS = Arrays.asList("E", "PE", "B", "F");

    /**
     * Reads the whole response body as UTF-8 text.
     */
    public static String responseToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Only -1, meaning end of stream, stops the loop.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        // The text is decoded as UTF-8 whatever charset the response declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Total duration as hh:mm, read with the pattern of the given parser's type.
     */
    public static String getTotalTime(String totalTime, Object parser) throws ParseException {
        // Passes the parser object through unchanged. RulesTest expects "Total time 45min" to give
        // "00:45" and text with no duration to give null.
        return ANAParser.getTotalTime(totalTime, parser);
    }

    /**
     * The cabin codes to search for a cabin value: a known code alone, anything else all of them.
     */
    public static List<String> getCabins(String cabin) {
        // "B" gives a list holding only "B"; null, "X" or any other value gives all four codes.
        return CABINS.contains(cabin) ? Arrays.asList(cabin) : CABINS;
    }

    /**
     * Award miles of a route in either direction, indexes 0 to 3 for E, PE, B and F, from the
     * route table award-chart.csv; an unknown route gives empty values.
     */
    public static String[] getPrice(String origin, String destination) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Utils.class.getResourceAsStream("award-chart.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // split drops trailing empty strings, so "AAA,BBB,100,,," yields three parts, and
                // copyOfRange then fills the missing cabins with null, not "".
                String[] row = line.split(",");
                // The pair matches in either column order, and the first matching row wins.
                if ((row[0].equals(origin) && row[1].equals(destination))
                        || (row[0].equals(destination) && row[1].equals(origin)))
                    return Arrays.copyOfRange(row, 2, 6);
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so getPrice needs no throws clause.
            throw new UncheckedIOException(e);
        }
        return new String[] {"", "", "", ""};
    }
}
