/*
 * Has no members beyond what the Parser interface contributes, which is none.
 */
package parser.sq;

import parser.Parser;

public class SQParser implements Parser {
}
