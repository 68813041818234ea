package parser;

/**
 * Marks an award-search parser; Utils.getTotalTime picks its duration pattern by the parser's type.
 */
public interface Parser {
}
