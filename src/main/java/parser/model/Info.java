/*
 * Plain holder of one fare. na and status are separate fields that a parser sets together, as
 * DLParser does: na true with status 0, and na false with status 1. mileage and tax keep the
 * site's text, such as thousands commas or a currency suffix.
 */
package parser.model;

import java.util.LinkedList;
import java.util.List;

/**
 * One fare of an award: miles, tax and whether it is available.
 */
public class Info {
    private String mileage;
    private String tax;
    private String currency;
    private boolean na;
    private int status;
    private boolean mixed;
    /**
     * Starts empty and has no setter, so entries are added through getMixedCabins, which returns
     * this same list.
     */
    private List<String> mixedCabins = new LinkedList<String>();

    public Info() {
    }

    public Info(boolean na) {
        this.na = na;
    }

    public String getMileage() { return mileage; }
    public void setMileage(String mileage) { this.mileage = mileage; }
    public String getTax() { return tax; }
    public void setTax(String tax) { this.tax = tax; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public boolean isNa() { return na; }
    public void setNa(boolean na) { this.na = na; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean isMixed() { return mixed; }
    public void setMixed(boolean mixed) { this.mixed = mixed; }
    public List<String> getMixedCabins() { return mixedCabins; }
}
