/*
 * Checked exception with an empty body, distinguishable only by its type.
 */
package parser.exceptions;

public class IncorrectRegionException extends Exception {

}
