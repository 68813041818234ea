/*
 * Holds the two codes that InfoParser.getFlightInfo reads; either one is "" when the page lacks
 * it.
 */
package parser.model;

/**
 * Departure and arrival airport codes of one flight, from the flight-status page.
 */
public class FInfo {
    private String depart;
    private String arrive;

    public String getDepart() { return depart; }
    public void setDepart(String depart) { this.depart = depart; }
    public String getArrive() { return arrive; }
    public void setArrive(String arrive) { this.arrive = arrive; }
}
