/*
 * Holds the parsed data of one itinerary as plain mutable fields with no checks. Parsers create an
 * Award, add legs through getFlights and set one Info for each cabin they find. Fields a parser
 * leaves alone stay null, or 0 for direction.
 */
package parser.model;

import java.util.LinkedList;
import java.util.List;

/**
 * One award itinerary: its flights, total duration and the fare of each cabin and fare type.
 */
public class Award {
    /**
     * Starts as an empty list, so parsers can call getFlights().add without setting it first. The
     * getter returns this same list, not a copy.
     */
    private List<Flight> flights = new LinkedList<Flight>();
    /**
     * Null until a parser sets it, because unlike flights it has no starting list.
     */
    private List<String> connections;
    private String totalDuration;
    /**
     * An int that defaults to 0; its values are chosen by the parsers that set it.
     */
    private int direction;
    /**
     * Null means no fare was read for this cabin. DLParser instead stores an Info with na true
     * when the cabin's cell shows no miles, so callers must check for both cases.
     */
    private Info economy;
    private Info premiumEconomy;
    private Info business;
    private Info first;
    /**
     * The saver, standart and full fare fields exist for each cabin. DLParser sets none of them
     * and fills only the four plain cabin fields.
     */
    private Info saverEconomy;
    private Info standartEconomy;
    private Info fullEconomy;
    private Info saverBusiness;
    private Info standartBusiness;
    private Info fullBusiness;
    private Info saverFirst;
    private Info standartFirst;
    private Info fullFirst;

    public List<Flight> getFlights() { return flights; }
    public void setFlights(List<Flight> flights) { this.flights = flights; }
    public List<String> getConnections() { return connections; }
    public void setConnections(List<String> connections) { this.connections = connections; }
    public String getTotalDuration() { return totalDuration; }
    public void setTotalDuration(String totalDuration) { this.totalDuration = totalDuration; }
    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public Info getEconomy() { return economy; }
    public void setEconomy(Info economy) { this.economy = economy; }
    public Info getPremiumEconomy() { return premiumEconomy; }
    public void setPremiumEconomy(Info premiumEconomy) { this.premiumEconomy = premiumEconomy; }
    public Info getBusiness() { return business; }
    public void setBusiness(Info business) { this.business = business; }
    public Info getFirst() { return first; }
    public void setFirst(Info first) { this.first = first; }
    public Info getSaverEconomy() { return saverEconomy; }
    public void setSaverEconomy(Info saverEconomy) { this.saverEconomy = saverEconomy; }
    public Info getStandartEconomy() { return standartEconomy; }
    public void setStandartEconomy(Info standartEconomy) { this.standartEconomy = standartEconomy; }
    public Info getFullEconomy() { return fullEconomy; }
    public void setFullEconomy(Info fullEconomy) { this.fullEconomy = fullEconomy; }
    public Info getSaverBusiness() { return saverBusiness; }
    public void setSaverBusiness(Info saverBusiness) { this.saverBusiness = saverBusiness; }
    public Info getStandartBusiness() { return standartBusiness; }
    public void setStandartBusiness(Info standartBusiness) { this.standartBusiness = standartBusiness; }
    public Info getFullBusiness() { return fullBusiness; }
    public void setFullBusiness(Info fullBusiness) { this.fullBusiness = fullBusiness; }
    public Info getSaverFirst() { return saverFirst; }
    public void setSaverFirst(Info saverFirst) { this.saverFirst = saverFirst; }
    public Info getStandartFirst() { return standartFirst; }
    public void setStandartFirst(Info standartFirst) { this.standartFirst = standartFirst; }
    public Info getFullFirst() { return fullFirst; }
    public void setFullFirst(Info fullFirst) { this.fullFirst = fullFirst; }
}
