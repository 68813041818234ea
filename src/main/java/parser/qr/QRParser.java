/*
 * Implements Parser and declares nothing, acting only as a type.
 */
package parser.qr;

import parser.Parser;

public class QRParser implements Parser {
}
