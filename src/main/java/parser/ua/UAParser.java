/*
 * Runs an award-travel search against a booking site and turns the results page into Award
 * objects. getUnited drives one cookie-keeping HTTP client through a fixed series of requests,
 * copies a session cookie into the search form, posts the form, then fetches the results page.
 * jsoup then reads that page in two passes. Price rows become Awards, and each price column is
 * mapped to a cabin by a list read from the table heading. Segment blocks become Flight lists,
 * attached to those Awards by position. Awards that end up with flights get a total duration and
 * are returned.
 */
package parser.ua;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import parser.model.Award;
import parser.model.Flight;
import parser.model.Info;
import parser.utils.Utils;

/**
 * Holds no fields, so calls do not share state. Each call to getUnited builds, uses and shuts down
 * its own HTTP client and cookie store.
 */
public class UAParser {




    /**
     * Returns one Award per priced result row that has segment details, in page order. The date,
     * origin, destination and seat count are copied as text into the search form. The date goes
     * into both the booking date field and the flight-status date field. Network failures surface
     * as IOException. A page that lacks the expected classes or ids can make the index lookups
     * below throw.
     */
    public List<Award> getUnited(String date, String origin, String destination, int seats, String cabin) throws IOException, InterruptedException, ParseException {

        // The same client is used for every request in this method, so cookies set by earlier
        // responses are sent with later ones. The search depends on that shared session.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // Browser-compatible cookie handling makes the store accept cookies the way a browser
        // would, so the session cookies from the first pages are kept.
        httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                CookiePolicy.BROWSER_COMPATIBILITY);
        // Starts from an empty store, so each call begins a new session and never reuses cookies
        // from a previous search.
        httpclient.setCookieStore(new BasicCookieStore());
        // The user-agent header is sent on every request made by this client.
        httpclient.getParams().setParameter("http.useragent","Mozilla/5.0 (Windows NT 6.2; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0");

        // The lax strategy also follows redirects returned for POST requests. Every request here
        // is a POST, so without it a redirect response would end the step instead of reaching the
        // target page.
        httpclient.setRedirectStrategy(new LaxRedirectStrategy());

        // Only the final results request keeps its response. Every earlier response is closed
        // right away.
        HttpResponse response = null;
        HttpEntity entity = null;


        // The first requests are made only for their side effects on the cookie store. Their
        // bodies are never read, and each response is closed at once so its connection is released
        // before the next call.
        HttpPost request = new HttpPost("https://www.united.com/web/en-US/default.aspx?root=1");

        httpclient.execute(request).close();

        request = new HttpPost("https://www.united.com/web/en-US/apps/booking/AutoComplete.asmx/js");

        httpclient.execute(request).close();

        request = new HttpPost("https://www.united.com/web/format/img/buttons/go10Blue9BD.gif");

        httpclient.execute(request).close();

        request = new HttpPost("https://www.united.com/web/format/img/buttons/go10Blue9BD.gif?01AD=3jOBgMzMRoXXKue8xpg5SGfZarlgYO0ZiSd4OMqS8iuiRMVQdK2ZgvQ&01RI=EBBED5000F831D3&01NA=");

        httpclient.execute(request).close();

        request = new HttpPost("https://www.united.com/CMS/ContinentalImages/DCM/en-US/hop1/help_banner.gif?01AD=3Pw3XIoIg8CeyEUu6AalMSFHXO941rsE7EzayZxQP6BPxL-Wr0kk1dA&01RI=ED6D871A6019629&01NA=");

        httpclient.execute(request).close();

        request = new HttpPost("https://www.united.com/web/en-US/img/tgt/hop2/20131203-qc12778-BizExplor_Default_Double.jpg?01AD=3SIllAmXrrl5q5BrcSIr4TjP9VCLLmIPHNTWfNIkoJ16W2hjfx_wCzA&01RI=4E398DEBF57CBBD&01NA=");

        httpclient.execute(request).close();

        // Stays empty if no cookie with this name was set. In that case the form below sends an
        // empty hdnSID.
        String stSID = "";

        // Scans every cookie gathered so far. If more than one cookie has the name, the last one
        // in store order wins, because the loop does not stop at a match.
        for (Cookie item:httpclient.getCookieStore().getCookies()) {
            // The match is exact and case-sensitive.
            if (item.getName().equals("1stSID")) {
                stSID = item.getValue();
            }
        }


        // Posts the home-page search form with the caller's route, date and seat count. The
        // response only matters for the session state it leaves in the cookie store.
        request = new HttpPost("https://www.united.com/web/en-US/default.aspx");

        // Field names and fixed values copy the form as it is posted from the page. Only origin,
        // destination, date, seats and the session id vary between calls.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("", ""));
        nameValuePairs.add(new BasicNameValuePair("hdnServer", ".112"));
        // Carries the session id read from the cookie above, tying this form post to the session
        // that the first requests opened.
        nameValuePairs.add(new BasicNameValuePair("hdnSID", stSID));
        nameValuePairs.add(new BasicNameValuePair("hdnLangCode", "en-US"));
        nameValuePairs.add(new BasicNameValuePair("hdnPOS", "US"));
        nameValuePairs.add(new BasicNameValuePair("hdnClient", "203.0.113.10"));
        nameValuePairs.add(new BasicNameValuePair("hdnInactive", "false"));
        nameValuePairs.add(new BasicNameValuePair("hdnAccountNumber", ""));
        nameValuePairs.add(new BasicNameValuePair("hdnAccountNumberE", ""));
        nameValuePairs.add(new BasicNameValuePair("hdnAccountStatus", ""));
        nameValuePairs.add(new BasicNameValuePair("__EVENTTARGET", ""));
        nameValuePairs.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
        nameValuePairs.add(new BasicNameValuePair("hdnTiming", "0.9688368+seconds"));
        nameValuePairs.add(new BasicNameValuePair("__LASTFOCUS", ""));
        // A fixed page-state blob sent back exactly as captured. It is not built or read anywhere
        // in this method.
        nameValuePairs.add(new BasicNameValuePair("__VIEWSTATE", "/wEPDwUKMTk1MTA4NjkxNQ9kFgJmD2QWAgIDDxYCHghvbnVubG9hZAUSUHVyY2hhc2VBYmFuZG9uKCk7FgICAQ8WAh4GYWN0aW9uBS1odHRwczovL3d3dy51bml0ZWQuY29tL3dlYi9lbi1VUy9kZWZhdWx0LmFzcHgWBAIFD2QWAgIJD2QWAgIDD2QWCgIBDxYCHglpbm5lcmh0bWxlZAIFDxYCHwIFlwM8YSBocmVmPSJodHRwOi8vY3J1aXNlcy51bml0ZWQuY29tLz9jbV9tbWM9TGluay1fLVVBTC1TaXRlX1JlZmVycmFsLV8tMjAxMjExMTktR2VuLUVuZy1GbHQtXy1HZW5lcmljX0hQJmludF9zb3VyY2U9dWFtZXImaW50X21lZGl1bT11YWNvbSZpbnRfY2FtcGFpZ249dW5pdGVkX2NydWlzZXMmaW50X2NvbnRlbnQ9ZW5nbGlzaCZwYXJ0bmVyX2NhdGVnb3J5PWFuY2lsbGFyeSZwYXJ0bmVyX25hbWU9dWNfd3RoX2ZsaWdodCZhc3NldF9wb3NpdGlvbj1obGMxJnRhcmdldGluZz11c19hbGwmbGF1bmNoX2RhdGU9MjAxMi0xMS0xOSI+PGltZyBzcmM9Ii93ZWIvZW4tVVMvaW1nL2hvbWVwYWdlL2NydWlzZTIwMDkwOC5naWYiIGFsdD0iQm9vayBVbml0ZWQgQ3J1aXNlcyIgaGVpZ2h0PSIzNSIgd2lkdGg9IjMwMCI+PC9hPmQCBw8WAh8CBZQLPHNjcmlwdCB0eXBlPSJ0ZXh0L2phdmFzY3JpcHQiPg0KPCEtLQ0KDQppZiAoImh0dHBzOiIgPT0gZG9jdW1lbnQubG9jYXRpb24ucHJvdG9jb2wpIHsNCiAgICBPQVNfdXJsID0gJ2h0dHBzOi8vb2FzYzE3LjI0N3JlYWxtZWRpYS5jb20nOw0KICAgIE9BU19zaXRlcGFnZSA9ICd3d3cudW5pdGVkLmNvbS9ob21lcGFnZSc7DQogICAgT0FTX3BvcyA9ICdCb3R0b21MZWZ0LEJvdHRvbVJpZ2h0IUJvdHRvbUxlZnQnOw0KICAgIE9BU19xdWVyeSA9ICcnOw0KDQogICAgaWYgKHR5cGVvZiBPQVNfUk5TID09ICd1bmRlZmluZWQnKXsNCiAgICAgICAgdmFyIE9BU19STiA9IG5ldyBTdHJpbmcgKE1hdGgucmFuZG9tKCkpOw0KICAgICAgICB2YXIgT0FTX1JOUyA9IE9BU19STi5zdWJzdHJpbmcoMiwgMTEpOw0KfQ0KICAgIC8qIEJlZ2luIE9BU19Cb3R0b21MZWZ0ICovZG9jdW1lbnQud3JpdGUoJzxzY3InICsgJ2lwdCB0eXBlPSJ0ZXh0L2phdmFzY3JpcHQiIHNyYz0iJyArIE9BU191cmwgKyAnL1JlYWxNZWRpYS9hZHMvYWRzdHJlYW1fanguYWRzLycgKyBPQVNfc2l0ZXBhZ2UgKyAnLzEnICsgT0FTX1JOUyArICdAJyArIE9BU19wb3MgKyAnPycgKyBPQVNfcXVlcnkgKyAnIj48L3NjcicgKyAnaXB0PicpOy8qIEVuZCBPQVNfQm90dG9tTGVmdCAqLw0KfSBlbHNlIHsgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgDQogICAgT0FTX3VybCA9ICdodHRwOi8vb2FzYzE3LjI0N3JlYWxtZWRpYS5jb20nOw0KICAgIE9BU19zaXRlcGFnZSA9ICd3d3cudW5pdGVkLmNvbS9ob21lcGFnZSc7DQogICAgT0FTX3BvcyA9ICdCb3R0b21MZWZ0LEJvdHRvbVJpZ2h0IUJvdHRvbUxlZnQnOw0KICAgIE9BU19xdWVyeSA9ICcnOw0KDQogICAgaWYgKHR5cGVvZiBPQVNfUk5TID09ICd1bmRlZmluZWQnKXsNCiAgICAgICAgdmFyIE9BU19STiA9IG5ldyBTdHJpbmcgKE1hdGgucmFuZG9tKCkpOw0KICAgICAgICB2YXIgT0FTX1JOUyA9IE9BU19STi5zdWJzdHJpbmcoMiwgMTEpOw0KfQ0KICAgIGRvY3VtZW50LndyaXRlKCc8c2NyJyArICdpcHQgdHlwZT0idGV4dC9qYXZhc2NyaXB0IiBzcmM9IicgKyBPQVNfdXJsICsgJy9SZWFsTWVkaWEvYWRzL2Fkc3RyZWFtX2p4LmFkcy8nICsgT0FTX3NpdGVwYWdlICsgJy8xJyArIE9BU19STlMgKyAnQCcgKyBPQVNfcG9zICsgJz8nICsgT0FTX3F1ZXJ5ICsgJyI+PC9zY3InICsgJ2lwdD4nKTsNCn0NCi8vIC0tPg0KPC9zY3JpcHQ+ZAIJDxYCHgRUZXh0BewFc3RyQmFubmVyU3JjQXR0cmlidXRlcz0lMmZ3ZWIlMmZlbi11cyUyZmltZyUyZnRndCUyZmhiYW4yJTJmMjAxMzA5MjJfcWMxMjQ4Ml9CcmFuZEQuc3dmJTNmc3RyQmFzZVVSTCUzZGh0dHBzJTI1M0ElMjUyRiUyNTJGaHViLnVuaXRlZC5jb20lMjUyRmVuLXVzJTI1MkZmbHllcmZyaWVuZGx5JTI1MkZQYWdlcyUyNTJGd2hlcmUtd2UtZmx5LmFzcHglMjUzRmludF9zb3VyY2UlMjUzRGJybmQlMjUyNmludF9tZWRpdW0lMjUzRHVhY29tMSUyNTI2aW50X2NhbXBhaWduJTI1M0RVbml0ZWRfQnJhbmRfQ2FtcGFpZ25fYWxtMTMxNTYlMjUyNmludF9jb250ZW50JTI1M0RlbiUyNTI2cGFydG5lcl9jYXRlZ29yeSUyNTNEYnJhbmQlMjUyNmFzc2V0X3Bvc2l0aW9uJTI1M0RIQkFOMiUyNTI2bGF1bmNoX2RhdGUlMjUzRDIwMTQtMDMtMDEmc3RyQmFubmVySHJlZkF0dHJpYnV0ZXM9aHR0cHMlMjUzQSUyNTJGJTI1MkZodWIudW5pdGVkLmNvbSUyNTJGZW4tdXMlMjUyRmZseWVyZnJpZW5kbHklMjUyRlBhZ2VzJTI1MkZ3aGVyZS13ZS1mbHkuYXNweCUyNTNGaW50X3NvdXJjZSUyNTNEYnJuZCUyNTI2aW50X21lZGl1bSUyNTNEdWFjb20xJTI1MjZpbnRfY2FtcGFpZ24lMjUzRFVuaXRlZF9CcmFuZF9DYW1wYWlnbl9hbG0xMzE1NiUyNTI2aW50X2NvbnRlbnQlMjUzRGVuJTI1MjZwYXJ0bmVyX2NhdGVnb3J5JTI1M0RicmFuZCUyNTI2YXNzZXRfcG9zaXRpb24lMjUzREhCQU4yJTI1MjZsYXVuY2hfZGF0ZSUyNTNEMjAxNC0wMy0wMWQCDw9kFgYCAQ8PFgIeC05hdmlnYXRlVXJsBSkvdHJhdmVsL2NoZWNraW4vc3RhcnQuYXNweD9MYW5nQ29kZT1lbi1VU2RkAgUPZBYEAgMPDxYCHg1PbkNsaWVudENsaWNrBW1kb2N1bWVudC5mb3Jtc1swXS5hY3Rpb249J2h0dHA6Ly93d3cudW5pdGVkLmNvbS93ZWIvZW4tVVMvZGVmYXVsdC5hc3B4P1NJRD02NDcxNEUzN0U1NjI0QTIxQUVERUYzOEZFRTgwMEZBMic7ZGQCBQ8PFgIfBAUpL3RyYXZlbC9jaGVja2luL3N0YXJ0LmFzcHg/TGFuZ0NvZGU9ZW4tVVNkZAIHD2QWCgIBDxYCHgdWaXNpYmxlZxYCZg8PFgIfBmhkFgICBg8QZA8WAWYWARAFBlVuaXRlZAUCVUFnFgFmZAIFDxBkDxYEZgIBAgICAxYEDwUNTW9uLiwgTWFyLiAxNwUJMy8xNy8yMDE0DwUNVHVlLiwgTWFyLiAxOAUJMy8xOC8yMDE0DwUNV2VkLiwgTWFyLiAxOQUJMy8xOS8yMDE0DwUNVGh1LiwgTWFyLiAyMAUJMy8yMC8yMDE0ZGQCBw9kFggCCA9kFgICAQ8WAh8CBZQBQ2l0eSBvciA8YSBocmVmPSJqYXZhc2NyaXB0Ok9wZW5BaXJwb3J0cyh0aGlzLCdjdGwwMF9Db250ZW50SW5mb19DaGVja2luZmxpZ2h0c3RhdHVzX09yaWdpbl90eHRPcmlnaW4nLCdPcmlnaW5BaXJwb3J0Jyk7IiB0YWJpbmRleD0iLTEiPmFpcnBvcnQ8L2E+OmQCDA9kFgICAg8WDB4NRW5hYmxlQ2FjaGluZ2ceDVVzZUNvbnRleHRLZXlnHhJDb21wbGV0aW9uU2V0Q291bnQC3AseEkNvbXBsZXRpb25JbnRlcnZhbAL6AR4KQ29udGV4dEtleQUFZW4tVVMeB0VuYWJsZWRnZAIODxAPFgIeC18hRGF0YUJvdW5kZxYCHghvbmNoYW5nZQVlamF2YXNjcmlwdDpkb2N1bWVudC5mb3Jtc1swXS5jdGwwMF9Db250ZW50SW5mb19DaGVja2luZmxpZ2h0c3RhdHVzX09yaWdpbl90eHRPcmlnaW4udmFsdWU9dGhpcy52YWx1ZTtkFgBkAhAPFgQeDVdhdGVybWFya1RleHQFBEZyb20fDGdkAgkPZBYKAgcPZBYCAgEPFgIfAgWjAUNpdHkgb3IgPGEgaHJlZj0iamF2YXNjcmlwdDpPcGVuQWlycG9ydHModGhpcywnY3RsMDBfQ29udGVudEluZm9fQ2hlY2tpbmZsaWdodHN0YXR1c19EZXN0aW5hdGlvbl90eHREZXN0aW5hdGlvbicsJ0Rlc3RpbmF0aW9uQWlycG9ydCcpOyIgdGFiaW5kZXg9Ii0xIj5haXJwb3J0PC9hPjpkAgkPEA8WAh8NZ2RkFgBkAg0PZBYCAgIPFgwfB2cfCGcfCQLcCx8KAvoBHwsFBWVuLVVTHwxnZAIPDxAPFgIfDWcWAh8OBW9qYXZhc2NyaXB0OmRvY3VtZW50LmZvcm1zWzBdLmN0bDAwX0NvbnRlbnRJbmZvX0NoZWNraW5mbGlnaHRzdGF0dXNfRGVzdGluYXRpb25fdHh0RGVzdGluYXRpb24udmFsdWU9dGhpcy52YWx1ZTtkFgBkAhEPFgQfDwUCVG8fDGdkAgsPDxYCHwUFSGRvY3VtZW50LmZvcm1zWzBdLmFjdGlvbj0naHR0cDovL3d3dy51bml0ZWQuY29tL3dlYi9lbi1VUy9kZWZhdWx0LmFzcHgnO2RkAgsPDxYCHwZoZGQYAQUeX19Db250cm9sc1JlcXVpcmVQb3N0QmFja0tleV9fFhYFGGN0bDAwJEN1c3RvbWVySGVhZGVyJHJkMQUYY3RsMDAkQ3VzdG9tZXJIZWFkZXIkcmQyBRhjdGwwMCRDdXN0b21lckhlYWRlciRyZDMFHGN0bDAwJEN1c3RvbWVySGVhZGVyJGNoa1NhdmUFKWN0bDAwJENvbnRlbnRJbmZvJEJvb2tpbmcxJHJkb1NlYXJjaFR5cGUxBSljdGwwMCRDb250ZW50SW5mbyRCb29raW5nMSRyZG9TZWFyY2hUeXBlMgUpY3RsMDAkQ29udGVudEluZm8kQm9va2luZzEkcmRvU2VhcmNoVHlwZTIFLmN0bDAwJENvbnRlbnRJbmZvJEJvb2tpbmcxJE5lYXJieWFpciRjaGtGbHRPcHQFLGN0bDAwJENvbnRlbnRJbmZvJEJvb2tpbmcxJEFsdERhdGUkY2hrRmx0T3B0BTZjdGwwMCRDb250ZW50SW5mbyRCb29raW5nMSREZXBEYXRlVGltZSRyZG9EYXRlU3BlY2lmaWMFMmN0bDAwJENvbnRlbnRJbmZvJEJvb2tpbmcxJERlcERhdGVUaW1lJHJkb0RhdGVGbGV4BTJjdGwwMCRDb250ZW50SW5mbyRCb29raW5nMSREZXBEYXRlVGltZSRyZG9EYXRlRmxleAUwY3RsMDAkQ29udGVudEluZm8kQm9va2luZzEkU2VhcmNoQnkkcmRvc2VhcmNoYnkxBTBjdGwwMCRDb250ZW50SW5mbyRCb29raW5nMSRTZWFyY2hCeSRyZG9zZWFyY2hieTIFMGN0bDAwJENvbnRlbnRJbmZvJEJvb2tpbmcxJFNlYXJjaEJ5JHJkb3NlYXJjaGJ5MgUwY3RsMDAkQ29udGVudEluZm8kQm9va2luZzEkU2VhcmNoQnkkcmRvc2VhcmNoYnkzBTBjdGwwMCRDb250ZW50SW5mbyRCb29raW5nMSRTZWFyY2hCeSRyZG9zZWFyY2hieTMFK2N0bDAwJENvbnRlbnRJbmZvJEJvb2tpbmcxJERpcmVjdCRjaGtGbHRPcHQFJWN0bDAwJENvbnRlbnRJbmZvJG1hbmFnZXJlcyRyZG9GbGlnaHQFImN0bDAwJENvbnRlbnRJbmZvJG1hbmFnZXJlcyRyZG9DYXIFImN0bDAwJENvbnRlbnRJbmZvJG1hbmFnZXJlcyRyZG9DYXIFNGN0bDAwJENvbnRlbnRJbmZvJGFjY291bnRzdW1tYXJ5JHJlbWVtYmVybWUkY2hrUmVtTWUqbyVJ8M/d3LeMRQSk6131rHoYPw=="));
        nameValuePairs.add(new BasicNameValuePair("ctl00$CustomerHeader$ddlCountries", "US"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$CustomerHeader$rdlang", "en-us"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$CustomerHeader$chkSave", "on"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$CustomerHeader$countryText", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$CustomerHeader$langText", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$hdnText", "Award Travel"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$SearchType", "rdoSearchType2"));
        // Origin and destination are passed through as given. No check or trimming is done here.
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Origin$txtOrigin", origin));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Origin$TBWE01_ClientState", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Destination$txtDestination", destination));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Destination$TBWE01_ClientState", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$DepDateTime$DateFlex", "rdoDateSpecific"));
        // The date is sent as the caller's string. The format must match what the form expects,
        // and this method does not convert it.
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$DepDateTime$Depdate$txtDptDate", date));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$DepDateTime$Deptime$cboDptTime", " "));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$DepDateTime$LengthOfStay$cboLengthOfStay", "6"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$RetDateTime$Retdate$txtRetDate", "mm/dd/yyyy"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$RetDateTime$Rettime$cboDptTime", " "));
        // The seat count becomes the adult-passenger field. For example, 2 is sent as "2". Zero or
        // negative counts are sent unchanged.
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Adult$cboAdult", seats+""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Offercode$txtPromoCode", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Cabins$cboCabin", "Coach"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$SearchBy$SearchBy", "rdosearchby3"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$btnSearchFlight", "Search"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Pckuploc$txtOrigin", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Returnlocdropoff$txtDestination", "Same as pick-up"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Pickupdate$txtDptDate", "mm/dd/yyyy"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Dropoffdate$txtRetDate", "mm/dd/yyyy"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Booking1$Cartype$cboCarType", "5"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Checkinflightstatus$Onepassconfirm$txtOPNum", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Checkinflightstatus$FlightNumber$txtFltNum", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Checkinflightstatus$cboFltDates",date));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Checkinflightstatus$Origin$txtOrigin", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Checkinflightstatus$Origin$TBWE01_ClientState", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Checkinflightstatus$Destination$txtDestination", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$Checkinflightstatus$Destination$TBWE01_ClientState", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$manageres$confirmationOptions", "rdoFlight"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$manageres$ConfNum$txtPNR", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$manageres$LastName$txtLName", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$accountsummary$OpNum1$txtOPNum", ""));
        nameValuePairs.add(new BasicNameValuePair("ctl00$ContentInfo$accountsummary$OpPin1$txtOPPin", ""));
        nameValuePairs.add(new BasicNameValuePair("hiddenInputToUpdateATBuffer_CommonToolkitScripts", "1"));

        // UrlEncodedFormEntity percent-encodes names and values, so the "$" in control names and
        // the raw strings travel as normal form fields.
        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // Closing the response releases the connection. This post matters for the cookies and
        // server-side session it sets, not for its body.
        httpclient.execute(request).close();

        // Visits the one-way search page inside the same session. This step must run after the
        // form post and before the results request, because the results page depends on the
        // session state built up so far.
        request = new HttpPost("https://www.united.com/web/en-US/apps/booking/flight/searchOW.aspx?HP=1");

        httpclient.execute(request).close();

        // Only this response body is read. It holds the award results table that the rest of the
        // method parses.
        request = new HttpPost("https://www.united.com/web/en-US/apps/booking/flight/searchResultAward1.aspx");

        // This response stays open until its content has been read into a string below.
        response = httpclient.execute(request);
        entity = response.getEntity();

        // Get Response from Server
        String html = Utils.responseToString(entity.getContent());
        // Shutdown comes after the body is read into a string. The entity's stream depends on the
        // connection, so shutting down first would cut off the content.
        httpclient.getConnectionManager().shutdown();
        // Everything after this point works on the parsed page and makes no more network calls.
        Document doc = Jsoup.parse(html);

        // Captured before the removals below. Because jsoup elements stay linked to the live tree,
        // the table's HTML taken later no longer contains the removed heading, partner-stop and
        // segment nodes.
        Elements table = doc.getElementsByClass("rewardResults");

        // Holds one cabin name per "cabin" heading cell, in page order. Price column i is later
        // read as classList.get(i / 2): even columns are saver fares and odd columns are standard
        // fares. Columns 0 and 1 use entry 0, columns 2 and 3 use entry 1, and columns 4 and 5 use
        // entry 2.
        List<String> classList = new LinkedList<String>();

        // The heading rows are read for cabin names and then removed, so the later row scan does
        // not see them.
        for (Element element : doc
                .getElementsByAttributeValue("id", "ctl00_ContentInfo_resultsReward_showSegmentsReward1_tbodyHeading1")) {

            for (Element item : element.getElementsByClass("cabin")) {

                // Economy is tested first, so any heading mentioning Economy counts as Economy
                // even if it also mentions another cabin. Headings that match none of the words
                // add no entry, which moves later cabins to lower indexes.
                if (item.text().contains("Economy")) {
                    classList.add("Economy");
                } else if (item.text().contains("Business") && item.text().contains("BusinessFirst")) {
                    classList.add("Business");
                } else if (item.text().contains("First") && item.text().contains("BusinessFirst")) {
                    classList.add("First");
                } else if (item.text().contains("Business")) {
                    classList.add("Business");
                } else if (item.text().contains("First")) {
                    classList.add("First");
                }

            }
            // Detaching the heading keeps its cells out of the table HTML taken from table below.
            element.remove();
        }

        // Partner-stop rows are dropped from the tree so they do not appear in the reparsed table.
        for (Element element : doc
                .getElementsByAttributeValue("id", "ctl00_ContentInfo_resultsReward_showSegmentsReward1_ShowSegment_ctl00_trPartnerStops")) {
            element.remove();
        }

        // Segment blocks are moved out of the tree into this list, in page order. The i-th block
        // is later paired with the i-th Award, so both lists must follow the same row order.
        // Removing them also keeps their rows out of the price-row scan.
        List<Element> elements = new LinkedList<Element>();
        for (Element element : doc.getElementsByClass("tdSegmentBlock")) {
            elements.add(element);
            element.remove();
        }

        // Taken after all removals, so the HTML holds only the parts of the results table that are
        // still attached.
        String ht = table.outerHtml();

        // Reparses the cleaned table as a body fragment, giving a separate document for the
        // price-row scan.
        Document document = Jsoup.parseBodyFragment(ht);

        // Collects one Award per row that has price cells, in row order. The segment pass below
        // finds Awards by index in this list.
        List<Award> tempList = new LinkedList<Award>();

        // getElementsByTag also returns nested rows, so every row at any depth is checked for
        // price cells.
        for (Element item : document.getElementsByTag("tr")) {

            Elements rewardPrices = item.getElementsByClass("tdRewardPrice");

            // Rows without price cells are skipped and make no Award. Only priced rows take part
            // in the positional pairing with segment blocks.
            if (rewardPrices.size() > 0) {
                Award award = new Award();

                // Counts price cells within the row. It picks both the cabin entry (i / 2) and the
                // fare kind (even for saver, odd for standard). Cells after the sixth are counted
                // but not stored.
                int i = 0;

                for (Element element : rewardPrices) {

                    // Each branch below builds an Info in the same way. They differ only in which
                    // classList entry and which saver or standard setter receives the Info.
                    if (i == 0) {

                        Info info = new Info();
                        // A cell holding a divNA element is stored as not available. Its status,
                        // mileage, tax and mixed-cabin fields are left unset.
                        if (!element.getElementsByClass("divNA").isEmpty()) {
                            info.setNa(true);
                        } else {
                            info.setNa(false);

                            // Status 1 is set only for available cells. Cells marked not available
                            // never get it.
                            info.setStatus(1);

                            // Mileage and tax are kept as the page's visible text, for example
                            // "40,000 Miles". They are not parsed into numbers.
                            info.setMileage(element.getElementsByClass("divMileage").text());
                            info.setTax(element.getElementsByClass("divTaxBreakdownB").text());

                            // Only the first divMixedCabin element is read. Its title attribute
                            // holds one entry per segment, separated by "|".
                            if (element.getElementsByClass("divMixedCabin").size() > 0) {

                                info.setMixed(true);

                                Element mixedCabins = element.getElementsByClass("divMixedCabin").get(0);
                                // Each "|" piece must contain "---". The text after the first
                                // "---" becomes one mixed-cabin entry, for example
                                // "SFO-ORD---United First, Business (Z)".
                                String[] mixedCabinsArray = mixedCabins.attr("title").split("\\|");

                                for (String mixedItem : mixedCabinsArray) {

                                    String[] mixedItemArray = mixedItem.split("---");

                                    // Reading index 1 requires at least one "---" in the piece. A
                                    // piece without it makes this line throw.
                                    String tempMixed = mixedItemArray[1];

                                    // Cuts everything from the first "(" onward. For example,
                                    // "United First, Business (Z)" becomes "United First, Business
                                    // " with the trailing space kept.
                                    if (tempMixed.contains("(")) {
                                        tempMixed = tempMixed.substring(0, tempMixed.indexOf("("));
                                    }

                                    // Strips every comma, so the example becomes "United First
                                    // Business ". Entries are added in the order they appear in
                                    // the title.
                                    tempMixed = tempMixed.replaceAll(",", "");

                                    info.getMixedCabins().add(tempMixed);
                                }

                            }

                        }

                        // The first two price columns belong to the first cabin heading. This
                        // lookup assumes at least one cabin name was read, and an empty classList
                        // makes get(0) throw. A name outside the three known cabins sets nothing,
                        // and the Info is dropped.
                        if (classList.get(0).equals("Economy")) {
                            award.setSaverEconomy(info);
                        } else if (classList.get(0).equals("Business")) {
                            award.setSaverBusiness(info);
                        } else if (classList.get(0).equals("First")) {
                            award.setSaverFirst(info);
                        }

                    } else if (i == 1) {

                        // Column 1 holds the standard fare for the same cabin as column 0.
                        Info info = new Info();

                        if (!element.getElementsByClass("divNA").isEmpty()) {
                            info.setNa(true);
                        } else {
                            info.setNa(false);

                            info.setStatus(1);

                            info.setMileage(element.getElementsByClass("divMileage").text());
                            info.setTax(element.getElementsByClass("divTaxBreakdownB").text());

                            if (element.getElementsByClass("divMixedCabin").size() > 0) {

                                info.setMixed(true);

                                Element mixedCabins = element.getElementsByClass("divMixedCabin").get(0);
                                String[] mixedCabinsArray = mixedCabins.attr("title").split("\\|");

                                for (String mixedItem : mixedCabinsArray) {

                                    String[] mixedItemArray = mixedItem.split("---");

                                    String tempMixed = mixedItemArray[1];

                                    if (tempMixed.contains("(")) {
                                        tempMixed = tempMixed.substring(0, tempMixed.indexOf("("));
                                    }

                                    tempMixed = tempMixed.replaceAll(",", "");

                                    info.getMixedCabins().add(tempMixed);
                                }

                            }

                        }

                        // Uses classList entry 0 again, so columns 0 and 1 describe one cabin,
                        // first saver and then standard.
                        if (classList.get(0).equals("Economy")) {
                            award.setStandartEconomy(info);
                        } else if (classList.get(0).equals("Business")) {
                            award.setStandartBusiness(info);
                        } else if (classList.get(0).equals("First")) {
                            award.setStandartFirst(info);
                        }

                    } else if (i == 2) {

                        // Columns 2 and 3 belong to the second cabin heading, so they need a
                        // second entry in classList.
                        Info info = new Info();

                        if (!element.getElementsByClass("divNA").isEmpty()) {
                            info.setNa(true);
                        } else {
                            info.setNa(false);

                            info.setStatus(1);

                            info.setMileage(element.getElementsByClass("divMileage").text());
                            info.setTax(element.getElementsByClass("divTaxBreakdownB").text());

                            if (element.getElementsByClass("divMixedCabin").size() > 0) {

                                info.setMixed(true);

                                Element mixedCabins = element.getElementsByClass("divMixedCabin").get(0);
                                String[] mixedCabinsArray = mixedCabins.attr("title").split("\\|");

                                for (String mixedItem : mixedCabinsArray) {

                                    String[] mixedItemArray = mixedItem.split("---");

                                    String tempMixed = mixedItemArray[1];

                                    if (tempMixed.contains("(")) {
                                        tempMixed = tempMixed.substring(0, tempMixed.indexOf("("));
                                    }

                                    tempMixed = tempMixed.replaceAll(",", "");

                                    info.getMixedCabins().add(tempMixed);
                                }

                            }

                        }

                        // Index 1 of classList selects the cabin for the second pair of columns.
                        // If fewer than two cabin names were read, this lookup throws.
                        if (classList.get(1).equals("Economy")) {
                            award.setSaverEconomy(info);
                        } else if (classList.get(1).equals("Business")) {
                            award.setSaverBusiness(info);
                        } else if (classList.get(1).equals("First")) {
                            award.setSaverFirst(info);
                        }

                    } else if (i == 3) {

                        // Standard fare for the second cabin, built the same way as the saver cell
                        // before it.
                        Info info = new Info();

                        if (!element.getElementsByClass("divNA").isEmpty()) {
                            info.setNa(true);
                        } else {
                            info.setNa(false);

                            info.setStatus(1);

                            info.setMileage(element.getElementsByClass("divMileage").text());
                            info.setTax(element.getElementsByClass("divTaxBreakdownB").text());

                            if (element.getElementsByClass("divMixedCabin").size() > 0) {

                                info.setMixed(true);

                                Element mixedCabins = element.getElementsByClass("divMixedCabin").get(0);
                                String[] mixedCabinsArray = mixedCabins.attr("title").split("\\|");

                                for (String mixedItem : mixedCabinsArray) {

                                    String[] mixedItemArray = mixedItem.split("---");

                                    String tempMixed = mixedItemArray[1];

                                    if (tempMixed.contains("(")) {
                                        tempMixed = tempMixed.substring(0, tempMixed.indexOf("("));
                                    }

                                    tempMixed = tempMixed.replaceAll(",", "");

                                    info.getMixedCabins().add(tempMixed);
                                }

                            }

                        }

                        // Uses the same classList entry as column 2, completing the second cabin's
                        // saver and standard pair.
                        if (classList.get(1).equals("Economy")) {
                            award.setStandartEconomy(info);
                        } else if (classList.get(1).equals("Business")) {
                            award.setStandartBusiness(info);
                        } else if (classList.get(1).equals("First")) {
                            award.setStandartFirst(info);
                        }

                    } else if (i == 4) {

                        // Columns 4 and 5 belong to the third cabin heading, so they need a third
                        // entry in classList.
                        Info info = new Info();
                        if (!element.getElementsByClass("divNA").isEmpty()) {
                            info.setNa(true);
                        } else {
                            info.setNa(false);

                            info.setStatus(1);

                            info.setMileage(element.getElementsByClass("divMileage").text());
                            info.setTax(element.getElementsByClass("divTaxBreakdownB").text());

                            if (element.getElementsByClass("divMixedCabin").size() > 0) {

                                info.setMixed(true);

                                Element mixedCabins = element.getElementsByClass("divMixedCabin").get(0);
                                String[] mixedCabinsArray = mixedCabins.attr("title").split("\\|");

                                for (String mixedItem : mixedCabinsArray) {

                                    String[] mixedItemArray = mixedItem.split("---");

                                    String tempMixed = mixedItemArray[1];

                                    if (tempMixed.contains("(")) {
                                        tempMixed = tempMixed.substring(0, tempMixed.indexOf("("));
                                    }

                                    tempMixed = tempMixed.replaceAll(",", "");

                                    info.getMixedCabins().add(tempMixed);
                                }

                            }

                        }

                        // Index 2 of classList selects the cabin for the third pair of columns.
                        if (classList.get(2).equals("Economy")) {
                            award.setSaverEconomy(info);
                        } else if (classList.get(2).equals("Business")) {
                            award.setSaverBusiness(info);
                        } else if (classList.get(2).equals("First")) {
                            award.setSaverFirst(info);
                        }

                    } else if (i == 5) {

                        // Standard fare for the third cabin, built the same way as column 4.
                        Info info = new Info();
                        if (!element.getElementsByClass("divNA").isEmpty()) {
                            info.setNa(true);
                        } else {
                            info.setNa(false);

                            info.setStatus(1);

                            info.setMileage(element.getElementsByClass("divMileage").text());
                            info.setTax(element.getElementsByClass("divTaxBreakdownB").text());

                            if (element.getElementsByClass("divMixedCabin").size() > 0) {

                                info.setMixed(true);

                                Element mixedCabins = element.getElementsByClass("divMixedCabin").get(0);
                                String[] mixedCabinsArray = mixedCabins.attr("title").split("\\|");

                                for (String mixedItem : mixedCabinsArray) {

                                    String[] mixedItemArray = mixedItem.split("---");

                                    String tempMixed = mixedItemArray[1];

                                    if (tempMixed.contains("(")) {
                                        tempMixed = tempMixed.substring(0, tempMixed.indexOf("("));
                                    }

                                    tempMixed = tempMixed.replaceAll(",", "");

                                    info.getMixedCabins().add(tempMixed);
                                }

                            }

                        }

                        // The last stored column. Rows with more than six price cells keep only
                        // these six.
                        if (classList.get(2).equals("Economy")) {
                            award.setStandartEconomy(info);
                        } else if (classList.get(2).equals("Business")) {
                            award.setStandartBusiness(info);
                        } else if (classList.get(2).equals("First")) {
                            award.setStandartFirst(info);
                        }

                    }

                    // Moves to the next price column, so the next cell uses the following branch.
                    i++;
                }

                // Added even when no setter ran, so the Award's list position always matches its
                // price row's position among priced rows.
                tempList.add(award);

            }
        }

        // Shared index into tempList. Segment block n is attached to Award n, so there must be at
        // least as many Awards as segment blocks.
        int i = 0;

        // Builds the Flight list for each segment block and attaches it to the Award at the same
        // position.
        for (Element item : elements) {

            List<String> flightTemp = new LinkedList<String>();
            List<String> departTemp = new LinkedList<String>();
            List<String> arriveTemp = new LinkedList<String>();
            List<String> travelTemp = new LinkedList<String>();

            // Each tdSegmentDtl cell yields one flight string. Entry j of flightTemp must line up
            // with entry j of the depart, arrive and travel-time lists built below.
            Elements dtl = item.getElementsByClass("tdSegmentDtl");

            // segment fields are joined with "wr" and split apart again below
            for (Element element : dtl) {
                StringBuffer sb = new StringBuffer();

                // Every div inside the cell is visited, including nested ones. A div whose text
                // mentions a keyword adds a field each time it matches.
                for (Element div : element.getElementsByTag("div")) {
                    // Fields are appended in div order, flight first. For example, "UA 123wrBoeing
                    // 737wrSnack" is later split into flight "UA 123", aircraft "Boeing 737" and
                    // meal "Snack".
                    if (div.text().contains("Flight")) {
                        sb.append(div.getElementsByTag("b").text() + "wr");
                    }

                    // An ocMsg div mentioning "Aircraft" gives its own text, once, as the aircraft
                    // field; any other div mentioning it gives its bold text.
                    if (div.className().equals("ocMsg") && div.text().contains("Aircraft")) {
                        sb.append(div.getElementsByClass("ocMsg").text() + "wr");
                    } else if (div.text().contains("Aircraft")) {
                        sb.append(div.getElementsByTag("b").text() + "wr");
                    }

                    // The meal field ends the string with no "wr" after it. With no meal, the
                    // string ends in "wr", and the split below yields an empty meal.
                    if (div.text().contains("Meal")) {
                        sb.append(div.getElementsByTag("b").text());
                    }

                }

                // One entry per detail cell. Its position j pairs it with the j-th departure,
                // arrival and travel-time entries.
                flightTemp.add(sb.toString());

            }

            // Each departure string holds time, bold text (the date), and the text of the last
            // div, in that order. The last part must contain the place code in parentheses.
            Elements tdDepart = item.getElementsByClass("tdDepart");

            for (Element element : tdDepart) {
                // For example, "8:00 a.m." + "wr" + <bold date text> + "wr" + "San Francisco, CA
                // (SFO)". After the split, index 2 holds the place text. last() needs at least one
                // div in the cell.
                departTemp.add(element.getElementsByClass("timeDepart").text() + "wr"
                        + element.getElementsByTag("b").text() + "wr" + element.getElementsByTag("div").last().text());
            }

            Elements tdArrive = item.getElementsByClass("tdArrive");

            for (Element element : tdArrive) {
                arriveTemp.add(element.getElementsByClass("timeArrive").text() + "wr"
                        + element.getElementsByTag("b").text() + "wr" + element.getElementsByTag("div").last().text());
            }

            Elements tdTrvlTime = item.getElementsByClass("tdTrvlTime");

            for (Element element : tdTrvlTime) {
                // Keeps the span text as is. Only the last segment's value is used later to work
                // out the total duration.
                travelTemp.add(element.getElementsByTag("span").text());
            }

            Elements tdStopMsg = item.getElementsByClass("tdStopMsg");

            List<String> connectionMsg = new LinkedList<String>();

            // Stop messages are stored as plain text, in page order, as the Award's connections.
            for (Element element : tdStopMsg) {
                connectionMsg.add(element.text());
            }

            List<Flight> flights = new LinkedList<Flight>();

            // The loop is driven by the number of detail cells. Each index must also exist in the
            // depart, arrive and travel-time lists.
            for (int j = 0; j < flightTemp.size(); j++) {
                Flight flight = new Flight();

                // split("wr") is a regex split. Any field whose own text contains "wr" breaks into
                // extra pieces. Trailing empty pieces are kept, so a segment with no meal text
                // gives an empty meal.
                String[] flightSplit = flightTemp.get(j).split("wr", -1);

                // This split has no limit argument, so trailing empty pieces are dropped. The
                // place text at index 2 must be non-empty or this lookup fails.
                String[] departSplit = departTemp.get(j).split("wr");

                String[] arriveSplit = arriveTemp.get(j).split("wr");

                // The travel time is taken by the same index j, so it belongs to this segment.
                flight.setTravelTime(travelTemp.get(j));

                flight.setFlight(flightSplit[0]);
                flight.setAircraft(flightSplit[1]);
                flight.setMeal(flightSplit[2]);

                // Takes the text between the first "(" and the next ")". For "San Francisco, CA
                // (SFO)", fIndex is 19 and sIndex is 22, which gives "SFO".
                int fIndex = departSplit[2].indexOf("(") + 1;
                int sIndex = departSplit[2].indexOf(")", fIndex);

                // If there is no ")" after the "(", sIndex is -1 and substring throws.
                String dPlace = departSplit[2].substring(fIndex, sIndex);

                flight.setDepartTime(departSplit[0]);
                flight.setDepartDate(departSplit[1]);
                flight.setDepartPlace(dPlace);



                // The arrival place is read the same way, for example "Chicago, IL (ORD)" gives
                // "ORD".
                fIndex = arriveSplit[2].indexOf("(") + 1;
                sIndex = arriveSplit[2].indexOf(")", fIndex);

                String aPlace = arriveSplit[2].substring(fIndex, sIndex);

                flight.setArriveTime(arriveSplit[0]);
                flight.setArriveDate(arriveSplit[1]);
                flight.setArrivePlace(aPlace);

                flights.add(flight);

            }

            // Attaches this block's flights and stop messages to the Award at the same position.
            // This relies on priced rows and segment blocks appearing in the same order.
            tempList.get(i).setFlights(flights);
            tempList.get(i).setConnections(connectionMsg);

            i++;
        }

        // Holds only the Awards that are returned, in their page order.
        List<Award> awardList = new LinkedList<Award>();

        for (Award item : tempList) {
            // Only Awards that were given a non-empty flight list are returned. Awards with no
            // segments attached are never added to the result.
            if (item.getFlights().size() > 0) {

                // The last flight's travel-time text is the only input for the total duration.
                String travelTime = item.getFlights().get(item.getFlights().size() - 1).getTravelTime();

                // Passes this parser instance along with the text. The returned string is stored
                // unchanged as the Award's total duration.
                String totalTime = Utils.getTotalTime(travelTime, this);

                item.setTotalDuration(totalTime);
                awardList.add(item);
            }
        }

        // Returns a new list. An empty result table gives an empty list rather than null.
        return awardList;
        

    }


}
