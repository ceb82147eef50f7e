package fr.lordania.tools;

import java.util.ArrayList;

/**
 * Collects exceptions to be thrown together later.
 */
public class ExceptionsList<E extends Exception> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing when empty; else throws the first exception, the others added to it as suppressed.
	 */
	public void throwExceptions() throws E {
		if (isEmpty())
			return;
		E first = get(0);
		for (int i = 1; i < size(); i++)
			if (get(i) != first)
				first.addSuppressed(get(i));
		throw first;
	}
}
