/*
 * Declares how a reader selects tiers by name and gives each selected tier a prefix. It also holds
 * a tool that parses a tier list into names mapped to prefixes, keeping input order. Readers that
 * work on tokens add a way to get the tier for a packet of tokens.
 */
package fr.lordania.io.opts;

import fr.lordania.token.Token;
import fr.lordania.tools.Misc;

import java.util.LinkedHashMap;
import java.util.List;

public interface TiersReader {

	public void setTiersNamesList(String tiersNamesList);
	
	public boolean readThisTier(String tierName);

	public String tierPrefix(String tierName);
	
	public final static class TiersReaderTools {
		
		public final static String NO_PREFIX = "";

		public final static String TIERSNAMES_SEPARATOR = ";";
		public final static String TIERSNAMEPREFIX_SEPARATOR = ":";
		
		public static LinkedHashMap<String, String> splitTiersNamesList(String tiersNamesString) {
			LinkedHashMap<String, String> tiersNamePrefix = new LinkedHashMap<String, String>();

			String[] tiersNames = Misc.splitDobleSep(TiersReaderTools.TIERSNAMES_SEPARATOR, tiersNamesString);

			for(String tiersName : tiersNames) {
				String prefix = NO_PREFIX;

				// Only the first ':' splits. "p:a:b" gives name "a:b" with prefix "p", and ":a"
				// gives name "a" with NO_PREFIX. A name listed twice keeps its first position but
				// takes the last prefix.
				int prefixSep = tiersName.indexOf(TiersReaderTools.TIERSNAMEPREFIX_SEPARATOR);
				if(prefixSep >= 0) {
					if(prefixSep > 0) {
						prefix = tiersName.substring(0, prefixSep);
					}
					tiersName = tiersName.substring(prefixSep + 1);
				}
				tiersNamePrefix.put(tiersName, prefix);
			}
			
			return tiersNamePrefix;
		}

	}
	
	public static interface TiersTokensReader extends TiersReader {
		
		public String packetTier(List<? extends Token> tokens);

	}

}
