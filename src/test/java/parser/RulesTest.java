/*
 * Checks the helpers the parsers share: duration text read by parser type, milliseconds broken
 * into hh:mm, and the JSON check on UANParser.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import parser.ana.ANAParser;
import parser.ba.BAMParser;
import parser.ba.BAParser;
import parser.dl.DLParser;
import parser.ek.EKParser;
import parser.ey.EYParser;
import parser.mm.MMParser;
import parser.ua.UANParser;
import parser.ua.UAParser;
import parser.utils.Utils;
import parser.vs.VSParser;

/** The rules that the searches rest on. */
public class RulesTest {

    @Test
    public void totalTimeReadsEachParsersDurationForm() throws Exception {
        // Each parser type reads its own duration form. With minutes only, the hour part is 00, so
        // "45min" gives "00:45".
        assertEquals("12:35", Utils.getTotalTime("Total time 12h35min", new ANAParser()));
        assertEquals("00:45", Utils.getTotalTime("Total time 45min", new ANAParser()));
        assertEquals("14:05", Utils.getTotalTime("14hr 5min", new EYParser()));
        assertEquals("10:35", Utils.getTotalTime("10h 35m", new DLParser()));
        assertEquals("11:20", Utils.getTotalTime("11h 20m", new BAParser()));
        assertEquals("09:05", Utils.getTotalTime("9h 5m", new BAMParser()));
        assertEquals("07:50", Utils.getTotalTime("7h 50m ", new VSParser()));
        assertEquals("15:20", Utils.getTotalTime("Travel Time: 15 hr 20 mn", new UAParser()));
        assertEquals("08:10", Utils.getTotalTime("8h10", new MMParser()));
        assertEquals("07:30", Utils.getTotalTime("Duration 7h 30m", new EKParser()));
        // Text with no duration gives null rather than an exception.
        assertNull(Utils.getTotalTime("no duration", new EYParser()));
    }

    @Test
    public void durationBreakdownFoldsDaysIntoHours() {
        // 93900000 ms is 93900 s, which is 1565 min, which is 26 h 5 min, so hours run past 24
        // instead of rolling into days.
        assertEquals("26:05", EYParser.getDurationBreakdown(93900000L));
        assertEquals("00:00", EYParser.getDurationBreakdown(0));
        try {
            // A negative value must throw IllegalArgumentException; if the call returns,
            // assertTrue(false) fails the test.
            EYParser.getDurationBreakdown(-1);
            assertTrue(false);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void jsonValidTakesObjectsAndArraysOnly() {
        UANParser parser = new UANParser();
        assertTrue(parser.isJSONValid("{\"data\":{}}"));
        assertTrue(parser.isJSONValid("[1,2]"));
        // Only JSON objects and arrays pass, so an HTML error body is rejected.
        assertFalse(parser.isJSONValid("<html>error</html>"));
    }
}
