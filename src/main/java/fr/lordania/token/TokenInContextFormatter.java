package fr.lordania.token;

import java.util.List;

/**
 * Une interface "typique" d'un formateur de Token par rapport à un contexte, ie une liste.
 * la méthode {@link #format(List, int)} permet de produire une String en fonction d'une position en passant une liste de token
 */
public interface TokenInContextFormatter {

	/**
	 * Retourne une chaine représentant le token à l'index <tt>index</tt> dans <tt>tokens</tt>.
	 *
	 * @param tokens La liste de Token (avec des informations complémentaires, donc) dans laquelle le token qui nous intéresse est.
	 * @param index l'index du Token dans tokens
	 * @return Une String representant le Token d'index index.
	 */
	String format(List<? extends Token> tokens, int index);

}
