/*
 * Data reader of the stand-in sites: the award itineraries and member accounts of stubs/data.txt.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class Data {

    /** One leg: flight number, airports, local departure and arrival, aircraft, minutes. */
    public static class Leg {
        public String flight, from, to, departTime, arriveTime, aircraft;
        public LocalDate departDate, arriveDate;
        public int minutes;

        public String carrier() {
            return flight.substring(0, 2);
        }

        public String number() {
            return flight.substring(2);
        }
    }

    /** The price of one cabin and fare type, and the seats left. */
    public static class Fare {
        public String cabin, type, miles, tax, currency;
        public int seats;
        /** the cabin of each leg, for a mixed-cabin fare; null otherwise */
        public String[] mixed;
    }

    public static class Trip {
        public String airline;
        public final List<Leg> legs = new ArrayList<>();
        public final List<Fare> fares = new ArrayList<>();

        public Leg first() {
            return legs.get(0);
        }

        public Leg last() {
            return legs.get(legs.size() - 1);
        }

        /** Minutes from the first departure to the last arrival: the legs and the connections between them. */
        public int minutes() {
            return minutes(legs.size());
        }

        /** Minutes from the first departure to the arrival of the first count legs. */
        public int minutes(int count) {
            int total = 0;
            for (int i = 0; i < count; i++)
                total += legs.get(i).minutes + (i == 0 ? 0 : Data.minutesBetween(legs.get(i - 1).arriveDate,
                        legs.get(i - 1).arriveTime, legs.get(i).departDate, legs.get(i).departTime));
            return total;
        }

        /** The fare of a cabin and type, or null. */
        public Fare fare(String cabin, String type) {
            for (Fare fare : fares)
                if (fare.cabin.equals(cabin) && (type == null || fare.type.equals(type)))
                    return fare;
            return null;
        }
    }

    public final List<Trip> trips = new ArrayList<>();

    /** The name of a cabin code: E, B or F. */
    public static String cabinName(String cabin) {
        return cabin.equals("E") ? "Economy" : cabin.equals("B") ? "Business" : "First";
    }
    /** airport code -> name */
    public final java.util.Map<String, String> airports = new java.util.HashMap<>();
    /** airline, number, password */
    public final List<String[]> members = new ArrayList<>();

    static int minutesBetween(LocalDate d1, String t1, LocalDate d2, String t2) {
        return (int) java.time.Duration.between(d1.atTime(java.time.LocalTime.parse(t1)), d2.atTime(java.time.LocalTime.parse(t2))).toMinutes();
    }

    public static Data load(File file) {
        Data data = new Data();
        try {
            Trip trip = null;
            for (String line : Files.readAllLines(file.toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("airport")) {
                    data.airports.put(f[1], f[2].replace('_', ' '));
                } else if (f[0].equals("member")) {
                    data.members.add(new String[] {f[1], f[2], f[3]});
                } else if (f[0].equals("trip")) {
                    trip = new Trip();
                    trip.airline = f[1];
                    data.trips.add(trip);
                } else if (f[0].equals("leg")) {
                    Leg leg = new Leg();
                    leg.flight = f[1];
                    leg.from = f[2];
                    leg.to = f[3];
                    leg.departDate = LocalDate.parse(f[4]);
                    leg.departTime = f[5];
                    leg.arriveDate = LocalDate.parse(f[6]);
                    leg.arriveTime = f[7];
                    leg.aircraft = f[8].replace('_', ' ');
                    leg.minutes = Integer.parseInt(f[9]);
                    trip.legs.add(leg);
                } else if (f[0].equals("fare")) {
                    Fare fare = new Fare();
                    fare.cabin = f[1];
                    fare.type = f[2];
                    fare.miles = f[3];
                    fare.tax = f[4];
                    fare.currency = f[5];
                    fare.seats = Integer.parseInt(f[6]);
                    if (f.length > 7)
                        fare.mixed = f[7].split("\\|");
                    trip.fares.add(fare);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return data;
    }

    /** The leg with that flight number leaving on the date, or null. */
    public Leg leg(String flight, LocalDate date) {
        for (Trip trip : trips)
            for (Leg leg : trip.legs)
                if (leg.flight.equals(flight) && leg.departDate.equals(date))
                    return leg;
        return null;
    }

    /** Whether the account is one of the airline's members with that password. */
    public boolean member(String airline, String number, String password) {
        for (String[] m : members)
            if (m[0].equals(airline) && m[1].equals(number) && m[2].equals(password))
                return true;
        return false;
    }

    /** The airline's trips from origin to destination that leave on the date. */
    public List<Trip> search(String airline, String origin, String destination, LocalDate date) {
        List<Trip> found = new ArrayList<>();
        for (Trip trip : trips)
            if (trip.airline.equals(airline) && trip.first().from.equals(origin) && trip.last().to.equals(destination)
                    && trip.first().departDate.equals(date))
                found.add(trip);
        return found;
    }
}
