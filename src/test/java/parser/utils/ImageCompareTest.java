package parser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Job 8: ImageCompare hashes the picture it names twice and compares the hashes. */
public class ImageCompareTest {

    @Test
    public void samePictureIsFullySimilar() throws Exception {
        File file = new File("D:\\MusicCC\\Documents\\Documents\\imastertrack\\1.png");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(10, 5, 30, 30);
        g.dispose();
        ImageIO.write(image, "png", file);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed));
            ImageCompare.main(new String[0]);
        } finally {
            System.setOut(out);
            file.delete();
        }
        String[] lines = printed.toString().split("\\R");
        assertTrue(lines[0].startsWith("Hash1: "));
        assertEquals(lines[0].substring(7), lines[1].substring(7));
        assertEquals("Similarity: 1.0", lines[2]);
    }
}
