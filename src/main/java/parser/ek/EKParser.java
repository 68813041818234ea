/*
 * Implements Parser with no members; Utils.getTotalTime reads "Duration 7h 30m" as 07:30 for it.
 */
package parser.ek;

import parser.Parser;

public class EKParser implements Parser {
}
