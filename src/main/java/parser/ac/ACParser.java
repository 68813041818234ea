/*
 * Implements Parser without declaring any field or method of its own.
 */
package parser.ac;

import parser.Parser;

public class ACParser implements Parser {
}
