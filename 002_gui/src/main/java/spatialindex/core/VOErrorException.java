package spatialindex.core;

/**
 * Thrown when a verification object does not prove what it claims.
 */
public class VOErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public VOErrorException(String message) {
		super(message);
	}
}
