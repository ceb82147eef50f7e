package fr.lordania.token;

/**
 * Une interface typique d'un formateur de Token, sans informations supplémentaires sur le contexte :
 * uniquement le token. On peut donc renvoyer une chaine indépendamment de sa position et du contexte.
 */
public interface TokenFormatter extends TokenInContextFormatter {

	/**
	 * Implementations still supply format(List, int) from TokenInContextFormatter.
	 */
	String format(Token token);

}
