/*
 * Checked exception that the special-function routines throw, carrying one of the message
 * constants below as its text.
 */
package lpl.statistics;

//===========================================
/**
 * Exception used when special functions return an error code 
 */

public class ExceptionFunction  extends Exception { // hérite de Exception
	
	/**
	 * Used when an argument lies outside the function's domain, such as a negative x given to
	 * gammln.
	 */
	public static final String OUT_OF_DEFINITION_DOMAIN = "Out of function definition domain";
	public static final String INVALID_PARAMETERS = "Invalid parameters";
	/**
	 * Used when a series or continued fraction does not converge within its iteration limit.
	 */
	public static final String NUMBER_OF_ITERATIONS_TOO_SMALL = "Number of iterations too small";
	
		
	/*
	 * Constructor
	 */
	public ExceptionFunction ()
	{
		super();
	}
		
	public ExceptionFunction (Throwable cause)
	{
		super(cause);
	}
	
	public ExceptionFunction(String message, Throwable cause){
		super(message,cause);
	}
	
	/*
	 * Constructor
	 */
	public ExceptionFunction(String message)
	{	this.message=message;
	}
	
	/*
	 * Get message 
	 */
	public String getMessage()
	{
		// Returns the field set by the single-String constructor, not the superclass message.
		return message;
	}
	public String message;
}
