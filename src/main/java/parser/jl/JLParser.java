/*
 * Declares no members; its instances serve only as a Parser type.
 */
package parser.jl;

import parser.Parser;

public class JLParser implements Parser {
}
