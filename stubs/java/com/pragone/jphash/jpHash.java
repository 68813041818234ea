/*
 * Stand-in for jpHash (served by no registry), only what ImageCompare calls: a radial image hash
 * computed from the pixels (variance of the grey values along 180 lines through the centre, then
 * their first DCT coefficients past the constant one), and the similarity of two hashes (their
 * correlation: 1.0 for one image against itself).
 */
package com.pragone.jphash;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.pragone.jphash.image.radial.RadialHash;

public class jpHash {
    private static final int ANGLES = 180;
    private static final int COEFFICIENTS = 40;

    public static RadialHash getImageRadialHash(String path) throws IOException {
        BufferedImage image = ImageIO.read(new File(path));
        if (image == null)
            throw new IOException("not an image: " + path);
        int w = image.getWidth(), h = image.getHeight();
        double[] projections = new double[ANGLES];
        double cx = w / 2.0, cy = h / 2.0, radius = Math.min(w, h) / 2.0;
        for (int a = 0; a < ANGLES; a++) {
            double theta = Math.PI * a / ANGLES, sum = 0, sumSq = 0;
            int n = 0;
            for (double r = -radius; r < radius; r++) {
                int x = (int) (cx + r * Math.cos(theta)), y = (int) (cy + r * Math.sin(theta));
                if (x < 0 || y < 0 || x >= w || y >= h)
                    continue;
                int rgb = image.getRGB(x, y);
                double grey = 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
                sum += grey;
                sumSq += grey * grey;
                n++;
            }
            projections[a] = n == 0 ? 0 : sumSq / n - (sum / n) * (sum / n);
        }
        double[] dct = new double[COEFFICIENTS];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int k = 0; k < COEFFICIENTS; k++) {
            for (int i = 0; i < ANGLES; i++)
                dct[k] += projections[i] * Math.cos(Math.PI * (k + 1) * (2 * i + 1) / (2.0 * ANGLES));
            min = Math.min(min, dct[k]);
            max = Math.max(max, dct[k]);
        }
        int[] coefficients = new int[COEFFICIENTS];
        for (int k = 0; k < COEFFICIENTS; k++)
            coefficients[k] = max == min ? 0 : (int) Math.round(255 * (dct[k] - min) / (max - min));
        return new RadialHash(coefficients);
    }

    public static double getSimilarity(RadialHash hash1, RadialHash hash2) {
        int[] a = hash1.getCoefficients(), b = hash2.getCoefficients();
        double meanA = 0, meanB = 0;
        for (int i = 0; i < a.length; i++) {
            meanA += a[i];
            meanB += b[i];
        }
        meanA /= a.length;
        meanB /= b.length;
        double cov = 0, varA = 0, varB = 0;
        for (int i = 0; i < a.length; i++) {
            cov += (a[i] - meanA) * (b[i] - meanB);
            varA += (a[i] - meanA) * (a[i] - meanA);
            varB += (b[i] - meanB) * (b[i] - meanB);
        }
        return varA == 0 || varB == 0 ? (varA == varB ? 1.0 : 0.0) : cov / Math.sqrt(varA * varB);
    }
}
