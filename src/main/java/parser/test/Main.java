/*
 * Runs by hand as a quick check of date handling: main prints today's date in two of the patterns,
 * parses a sample string with each of them, and asks getDaysBetweenDates for a one-day range
 * without printing the list. The patterns are static and shared by every call.
 */
package parser.test;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import parser.Parser;
import parser.exceptions.IncorrectCredentials;

/*used for tests*/

public class Main implements Parser {
    private static final SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM");
    private static final SimpleDateFormat sdf_qr = new SimpleDateFormat("MM/dd/yyyy");
    private static SimpleDateFormat jl_sdf=new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z",Locale.US);
    private static SimpleDateFormat ua_sdf=new SimpleDateFormat("EEE., MMM. dd, yyyy",Locale.US);
    private static SimpleDateFormat sq_sdf=new SimpleDateFormat("dd MMMM",Locale.US);

    public static void main(String[] argc) throws IOException, InterruptedException, UnsupportedEncodingException, IncorrectCredentials, ParseException, ExecutionException, SQLException {
        System.out.println(ua_sdf.format(new Date()));
        ua_sdf.parse("Tue., Apr. 28, 2015");
        System.out.println(sq_sdf.format(new Date()));
        sq_sdf.parse("28 February");
        getDaysBetweenDates(sdf_qr.parse("05/28/2015"), sdf_qr.parse("05/28/2015"));
        System.out.println();
    }

    /**
     * Walks a calendar forward one day at a time from startDate while it is still before endDate,
     * then always appends endDate itself. Equal dates give a single entry. 05/26 to 05/28 gives
     * 26, 27 and then 28 from endDate. A start after the end gives only endDate. The calendar uses
     * the default time zone.
     */
    public static List<Date> getDaysBetweenDates(Date startDate, Date endDate) {
        List<Date> dates = new ArrayList<>();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);

        while (calendar.getTime().before(endDate)) {
            Date result = calendar.getTime();
            dates.add(result);
            calendar.add(Calendar.DATE, 1);
        }
        dates.add(endDate);
        return dates;
    }

}
