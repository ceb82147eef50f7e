/*
 * Declares reader options: a packet element name and a flag to keep that element.
 */
package fr.lordania.io.opts;

public interface PackElmReader {


	public void setPacketElement(String packetElement);

	public String getPacketElement();

	public void setPacketKeepElement(boolean packetKeepElement);
	public boolean isPacketKeepElement();

}
