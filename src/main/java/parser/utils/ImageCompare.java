/*
 * Computes radial perceptual hashes of two image files with jpHash and prints both hashes. It then
 * prints the similarity score that jpHash.getSimilarity gives for the pair.
 */
package parser.utils;

import com.pragone.jphash.image.radial.RadialHash;
import com.pragone.jphash.jpHash;

import java.io.IOException;

public class ImageCompare {
	/**
	 * Command-line arguments are ignored, and an IOException from reading either file ends the
	 * program.
	 */
	public static void main(String[] argc) throws IOException {		
		  // 1. Get images hashes
	    RadialHash hash1 = jpHash.getImageRadialHash( "D:\\MusicCC\\Documents\\Documents\\imastertrack\\1.png");
	    System.out.println("Hash1: " + hash1);
	    RadialHash hash2 = jpHash.getImageRadialHash( "D:\\MusicCC\\Documents\\Documents\\imastertrack\\2.png");
	    System.out.println("Hash2: " + hash2);
	 
	    // 2. Distance
	    double distance = jpHash.getSimilarity(hash1, hash2);
	    System.out.println("Similarity: " + distance);
	}
}
