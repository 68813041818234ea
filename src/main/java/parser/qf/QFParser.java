/*
 * An empty class that fulfils Parser and adds no behaviour.
 */
package parser.qf;

import parser.Parser;

public class QFParser implements Parser {
}
