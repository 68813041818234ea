/*
 * Implements Parser with an empty body, so only its type matters.
 */
package parser.af;

import parser.Parser;

public class AFParser implements Parser {
}
