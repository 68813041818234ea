/*
 * Draws two different pictures, runs ImageCompare.main and checks its printed output: two
 * different hashes and a similarity below 1.0. Output is captured by swapping System.out for the
 * duration of the call.
 */
package parser.utils;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** ImageCompare hashes the two pictures it names and compares the hashes. */
public class ImageCompareTest {

    private static File picture(String name, Color color, boolean round) throws Exception {
        // The pictures are written to this fixed folder because ImageCompare.main, called with no
        // arguments, must find 1.png and 2.png there. If the folder does not exist, ImageIO.write
        // throws.
        File file = new File("D:\\MusicCC\\Documents\\Documents\\imastertrack\\" + name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        // An orange disc against a blue rectangle in another place gives two clearly different
        // pictures, so their hashes should differ.
        if (round)
            g.fillOval(10, 5, 30, 30);
        else
            g.fillRect(30, 10, 25, 30);
        g.dispose();
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void twoPicturesAreComparedByTheirHashes() throws Exception {
        File first = picture("1.png", Color.ORANGE, true);
        File second = picture("2.png", Color.BLUE, false);
        // System.out is restored in finally, and the pictures are deleted there too, so a failing
        // main leaves neither the redirect nor the files behind.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed));
            ImageCompare.main(new String[0]);
        } finally {
            System.setOut(out);
            first.delete();
            second.delete();
        }
        // The output is three lines. substring(7) skips the "Hash1: " and "Hash2: " prefixes, and
        // substring(12) skips "Similarity: " so the number can be parsed.
        String[] lines = printed.toString().split("\\R");
        assertTrue(lines[0].startsWith("Hash1: "));
        assertNotEquals(lines[0].substring(7), lines[1].substring(7));
        assertTrue(lines[2].startsWith("Similarity: "));
        assertTrue(Double.parseDouble(lines[2].substring(12)) < 1.0);
    }
}
