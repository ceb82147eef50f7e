package fr.lordania.tools;

/**
 * A time interval, in seconds.
 */
public interface TimeInterval {

	double getStart();

	double getEnd();

	double getDuration();
}
