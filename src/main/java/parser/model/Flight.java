/*
 * Holds one leg as strings only, so dates, times and durations keep the text each parser produced,
 * without parsing or checks. Each parser fills whatever subset its page offers, and fields it does
 * not set stay null.
 */
package parser.model;

/**
 * One leg of an award itinerary.
 */
public class Flight {
    private String flight;
    private String aircraft;
    /**
     * DLParser sets this to null and meal to "" on purpose, so null here does not show that a
     * cabin was looked for and missed.
     */
    private String flightCabin;
    private String meal;
    /**
     * Holds hh:mm text when a parser runs it through Utils.getTotalTime; DLParserTest expects
     * "07:15" for a leg.
     */
    private String travelTime;
    /**
     * Place, airport and city are separate fields. DLParser puts the airport text into the place
     * fields, while ANAParserTest expects a code in the airport field and a display name in
     * arrivePlace.
     */
    private String departPlace;
    private String departAirport;
    private String departCity;
    /**
     * Date text differs by parser: the tests expect dashed, colon-separated and day-month-name
     * forms, so dates cannot be compared across parsers.
     */
    private String departDate;
    private String departTime;
    private String arrivePlace;
    private String arriveAirport;
    private String arriveCity;
    private String arriveDate;
    private String arriveTime;

    public String getFlight() { return flight; }
    public void setFlight(String flight) { this.flight = flight; }
    public String getAircraft() { return aircraft; }
    public void setAircraft(String aircraft) { this.aircraft = aircraft; }
    public String getFlightCabin() { return flightCabin; }
    public void setFlightCabin(String flightCabin) { this.flightCabin = flightCabin; }
    public String getMeal() { return meal; }
    public void setMeal(String meal) { this.meal = meal; }
    public String getTravelTime() { return travelTime; }
    public void setTravelTime(String travelTime) { this.travelTime = travelTime; }
    public String getDepartPlace() { return departPlace; }
    public void setDepartPlace(String departPlace) { this.departPlace = departPlace; }
    public String getDepartAirport() { return departAirport; }
    public void setDepartAirport(String departAirport) { this.departAirport = departAirport; }
    public String getDepartCity() { return departCity; }
    public void setDepartCity(String departCity) { this.departCity = departCity; }
    public String getDepartDate() { return departDate; }
    public void setDepartDate(String departDate) { this.departDate = departDate; }
    public String getDepartTime() { return departTime; }
    public void setDepartTime(String departTime) { this.departTime = departTime; }
    public String getArrivePlace() { return arrivePlace; }
    public void setArrivePlace(String arrivePlace) { this.arrivePlace = arrivePlace; }
    public String getArriveAirport() { return arriveAirport; }
    public void setArriveAirport(String arriveAirport) { this.arriveAirport = arriveAirport; }
    public String getArriveCity() { return arriveCity; }
    public void setArriveCity(String arriveCity) { this.arriveCity = arriveCity; }
    public String getArriveDate() { return arriveDate; }
    public void setArriveDate(String arriveDate) { this.arriveDate = arriveDate; }
    public String getArriveTime() { return arriveTime; }
    public void setArriveTime(String arriveTime) { this.arriveTime = arriveTime; }
}
