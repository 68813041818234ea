/*
 * Checked exception that can be created with or without a message.
 */
package parser.exceptions;

public class IncorrectCredentials extends Exception {

    public IncorrectCredentials(){}

    public IncorrectCredentials(String message) { super(message); }
}
