/*
 * Reads a text stream as packets of tokens, one token per line, with blank lines ending a packet.
 * nextTokens keeps reading from the shared line buffer, and the inherited lastReadLine carries the
 * end-of-input state from one call to the next. main runs the reader over each argument and prints
 * every packet.
 */
package fr.lordania.io;

import fr.lordania.token.AbstractTokensReader;
import fr.lordania.token.Token;
import fr.lordania.token.Tokens;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lecture d'un token par ligne <br/>
 * lignes vides = séparateur de paquet
 * <p>return Class : MapToken
 *
 *
 */
public class OnePerLineTokensReader
	extends AbstractTokensReader
{
	public static final boolean USE_CLASSIDENTIFIED = true;

	/**
	 * 
	 * @return les tokens du prochain paquet, null en fin de lecture
	 */
	@Override
	public List<Token> nextTokens()
	{
		// A null lastReadLine means an earlier call reached end of input, so later calls return
		// null without reading.
		if (lastReadLine == null)
			return null;

		List<Token> packetBuffer = new ArrayList<>();
		try {
			while ((lastReadLine = inbuffer.readLine()) != null)
			{
				if (lastReadLine.isEmpty())
				{
					// Blank lines before the first token are skipped, so runs of blank lines never
					// give empty packets: lines "a", "", "", "b" give [a] then [b].
					if (packetBuffer.isEmpty())
						continue;
					break;
				}
				Token token = Tokens.createMapToken(lastReadLine);
				packetBuffer.add(token);
			}
		} catch (IOException e) {
			// A read error is treated as end of input; tokens already gathered are still returned.
			lastReadLine = null;
		}
		// A last packet with no blank line after it is still returned, and the next call then
		// returns null at the check above.
		if (lastReadLine == null && packetBuffer.isEmpty())
			return null;
		packetBuffer = applyOneSentencePerPacket(packetBuffer);
		return packetBuffer;
	}
	public static void main(String[] args)
	{
		Logger logger = LoggerFactory.getLogger(OnePerLineTokensReader.class);
		OnePerLineTokensReader rt = new OnePerLineTokensReader();
		for (String file : args)
		{
			try {
				// "-" reads standard input instead of a file.
				if ("-".equals(file))
					rt.init(System.in);
				else
					rt.init(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				System.err.println("# Can't read '"+file+"' (encoding:"+rt.getInCharset().toString()+")");
				logger.error("# Can't read '{}' (encoding:{}) : {}",file,rt.getInCharset(),e1.getLocalizedMessage());
				logger.debug("...", e1);
				// A missing file ends the whole run, so later arguments are not read.
				return;
			}
			System.out.println("# start reading '"+file+"' (encoding:"+rt.getInCharset().toString()+")");
			logger.info("# start reading '{}' (encoding:{})",file,rt.getInCharset());

			int npacks = 0, ntokens = 0;
			List<Token> tokens;
			while ((tokens = rt.nextTokens()) != null)
			{
				++npacks;
				System.out.println("# Packet :"+npacks+", number of tokens :"+tokens.size());
				logger.info("# Packet :{}, number of tokens :{}",npacks,tokens.size());
				for (Token token : tokens)
				{
					System.out.println(token.string());
					logger.info(token.string());
					++ntokens;
				}
			}
			try {
				rt.close();
			} catch (IOException e) {
				System.err.println("# Error closing '"+file+"' (encoding:"+rt.getInCharset().toString()+")");
				logger.error("# Error closing '{}' (encoding:{}) : {}",file,rt.getInCharset(),e.getLocalizedMessage());
				logger.debug("...", e);
			}
			System.out.println("# end reading '"+file+"' (packets:"+npacks+", tokens:"+ntokens+")");
			logger.info("# end reading '{}' (packets:{}, tokens:{})",file,npacks,ntokens);

		}
	}

}// class OnePerLineTokensReader
