/*
 * An empty Parser implementation; callers can use it only through its type.
 */
package parser.as;

import parser.Parser;

public class ASParser implements Parser {
}
