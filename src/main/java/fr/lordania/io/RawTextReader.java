package fr.lordania.io;

import fr.lordania.token.Tokens;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lecture d'un flux texte <br/>
 * découpage par lignes <em>lignes vides = séparateur de paquet</em>
 *
 *
 */
public class RawTextReader
	extends AbstractReader
	implements TextReader, TextReader.SetOneSentencePerLine, TextReader.SetOneSentencePerPacket
{
	public static final String DEFAULT_LINES_JOIN = " ";

	public static String[] EMPTY_PACKET = Tokens.EMPTY_STRING_ARRAY;
	/**
	 * The start value is non-null so the first call reads; null marks the end of input.
	 */
	public static String INIT_LINE = "";
	/** for EMPTY_LINE use lastReadLine.isEmpty() */
	protected String lastReadLine = INIT_LINE;

	public static void main(String[] args)
	{
		Logger logger = LoggerFactory.getLogger(RawTextReader.class);
		RawTextReader rt = new RawTextReader();
		for (String file : args)
		{
			try {
				if ("-".equals(file))
					rt.init(System.in);
				else
					rt.init(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				logger.error("# Can't read '{}' (encoding:{}) : {}",file,rt.getInCharset(),e1.getLocalizedMessage());
				logger.debug("...", e1);
				return;
			}
			logger.info("# start reading '{}' (encoding:{})",file,rt.getInCharset());

			int npacks = 0, nstrings = 0;
			String[] packet;
			while ((packet = rt.nextPacket()) != null)
			{
				++npacks;
				logger.info("# Packet :{}, number of String :{}",npacks,packet.length);
				for (String string : packet) {
					logger.info(string);
					++nstrings;
				}
			}
			try {
				rt.close();
			} catch (IOException e) {
				logger.error("# Error closing file '{}' (encoding:{}) : {}",file,rt.getInCharset(),e.getLocalizedMessage());
				logger.debug("...", e);
			}
			logger.info("# end reading '{}' (packets:{}, string:{})",file,npacks,nstrings);

		}
	}

	@Override
	public void init(InputStream instream) {
		super.init(instream);
		// a reused reader reads its new input from the start
		lastReadLine = INIT_LINE;
	}

	@Override
	public String[] nextPacket()
	{
		if (lastReadLine == null) // EOF 
			return null;
		ArrayList<String> packetBuffer = new ArrayList<>();
		StringBuffer sentBuffer = new StringBuffer();
		try {
			while ((lastReadLine = inbuffer.readLine()) != null)
			{
				if (lastReadLine.isEmpty()) // EMPTY_LINE
				{
					// Blank lines before any text are skipped, so several blank lines make only
					// one packet break.
					if (packetBuffer.isEmpty() && sentBuffer.length() == 0)
						continue;
					break;
				}
				// Each line becomes its own string and sentBuffer stays empty.
				if (oneSentencePerLine)
				{
					packetBuffer.add(lastReadLine);
					continue;
				}
				//join lines to one sentence
				if (sentBuffer.length() > 0)
					sentBuffer.append(DEFAULT_LINES_JOIN);
				// For example, the lines "le mardi" and "01" give the single string "le mardi 01".
				sentBuffer.append(lastReadLine);
			}
		} catch (IOException e) {
			// A read error acts as the end of input.
			lastReadLine = null;
		}
		if (sentBuffer.length() > 0)
			packetBuffer.add(sentBuffer.toString());
		// Null is returned only when input ended with nothing pending. A final packet with no
		// trailing blank line is still returned, and the next call returns null.
		return (lastReadLine == null && packetBuffer.isEmpty()) ? null : packetBuffer.toArray(EMPTY_PACKET);
	}

	/** 
	 * option une phrase par paquet (non utilisée par {@link #nextPacket()})
	 */
	private boolean oneSentencePerPacket = false;
	@Override
	public boolean isOneSentencePerPacket()
	{ return oneSentencePerPacket; }
	@Override
	public void setOneSentencePerPacket(boolean oneSentencePerPacket)
	{ this.oneSentencePerPacket = oneSentencePerPacket; }

	/** si false les lignes d'un paquet retourné par {@link #nextPacket()} sont jointes en une seule chaîne
	 *  si true chaque ligne donne une chaîne du paquet
	 */
	public boolean oneSentencePerLine = false;
	@Override
	public boolean isOneSentencePerLine()
	{ return oneSentencePerLine; }
	@Override
	public void setOneSentencePerLine(boolean oneSentencePerLine)
	{ this.oneSentencePerLine = oneSentencePerLine; }


} // class RawTextReader
