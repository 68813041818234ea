/*
 * Stand-in for jpHash's RadialHash (the jpHash library is served by no registry): the radial hash
 * of one image, as jpHash.getImageRadialHash computes it.
 */
package com.pragone.jphash.image.radial;

public class RadialHash {
    private final int[] coefficients;

    public RadialHash(int[] coefficients) {
        this.coefficients = coefficients;
    }

    public int[] getCoefficients() {
        return coefficients;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int c : coefficients)
            sb.append(String.format("%02x", c));
        return sb.toString();
    }
}
