package any.common;

/**
 * An error in the output a script gave to its parser.
 */
public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}
}
