package statistiques;

public class FonctionException extends Exception {
	public static final String OUT_OF_DEFINITION_DOMAIN = "Out of function definition domain";
	public static final String INVALID_PARAMETERS = "Invalid parameters";
	public static final String NUMBER_OF_ITERATIONS_TOO_SMALL = "Number of iterations too small";
	public String message;

	public FonctionException() {
		super();
	}

	public FonctionException(Throwable cause) {
		super(cause);
	}

	public FonctionException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	/**
	 * The message is kept in its own field, not in the superclass, so getMessage returns it. The
	 * constructors without a message leave it null.
	 */
	public FonctionException(String message) {
		super();
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

}
