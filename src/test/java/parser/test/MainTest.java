/*
 * Tests Main's date helpers: main must run with no arguments without throwing, and
 * getDaysBetweenDates lists every day from start to end, both included.
 */
package parser.test;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import java.util.Date;

/** The date helpers. */
public class MainTest {

    @Test
    public void mainParsesItsDateFormats() throws Exception {
        // The test passes as long as main throws nothing; its output is not checked.
        Main.main(new String[0]);
    }

    @Test
    public void daysBetweenDatesEndWithTheEndDate() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        List<Date> days = Main.getDaysBetweenDates(sdf.parse("05/26/2015"), sdf.parse("05/28/2015"));
        assertEquals(3, days.size());
        assertEquals(sdf.parse("05/27/2015"), days.get(1));
        // Equal dates give one day, and a start after the end still gives one entry rather than
        // none.
        assertEquals(1, Main.getDaysBetweenDates(sdf.parse("05/28/2015"), sdf.parse("05/28/2015")).size());
        assertEquals(1, Main.getDaysBetweenDates(sdf.parse("05/29/2015"), sdf.parse("05/28/2015")).size());
    }
}
