/*
 * Declares a reader option that gets and sets a queue of StAX XML events.
 */
package fr.lordania.io.opts;

import java.util.Queue;

import javax.xml.stream.events.XMLEvent;

public interface StAXEventReader {
	
	public Queue<XMLEvent> getEventMemory();

	public void setEventMemory(Queue<XMLEvent> eventMemory);
}
