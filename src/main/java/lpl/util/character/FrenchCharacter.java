package lpl.util.character;

/**
 * Préliminaire pour gérer les effets d'accent sur le comptage de mots : a = à = â, etc... Et étudier les regroupements possibles. On essaiera de
 * trouver des codages à 2 caractères pour ces diacritics, car pour ajouter un à d'un autre code, ça ne marchera pas.
 */

public class FrenchCharacter {

	/** Le caractère ligaturé "o" et "e" */
	public static final char SMALL_OE_LIGATURE = (char) 0x153;

	/** Le caractère ligaturé "O" et "E" */
	public static final char CAPITAL_OE_LIGATURE = (char) 0x152;

	/** Le caractère ligaturé "o" et "e" */
	public static final String SMALL_OE_LIGATURE_STRING = "\u0153";

	/** Le caractère ligaturé "O" et "E" */
	public static final String CAPITAL_OE_LIGATURE_STRING = "\u0152";

	/** Le caractère ligaturé "O" et "E" pour ANSI */
	public static final String ANSI_CAPITAL_OE_LIGATURE_STRING = "\u008c";

	/** Le caractère ligaturé "o" et "e" pour ANSI */
	public static final String ANSI_SMALL_OE_LIGATURE_STRING = "\u009c";

	/** la liste des caractères français pour le caractère courant, doit être lu juste après un appel getAllowedDiacritics() */
	public static char[] array_of_char = null;

	/** le caractère courant pour qui toutes les possibilités sont testés */
	public static char current_char = '-';

	/**
	 * Retourne la liste des diacritics autorisés pour ce caractère
	 * 
	 * @return null si aucune n'est autorisé
	 */
	public static char[] getAllowedDiacritics(char c) {
		// on remet la lliste à nul car elle ne sera pas forcément utilisée
		array_of_char = null;
		// et on teste les caractères pour qui on a des possibilités intéressantes
		if (c == 'a') {
			array_of_char = new char[2];
			array_of_char[0] = 'à';
			array_of_char[1] = 'â';
		} else if (c == 'c') {
			array_of_char = new char[1];
			array_of_char[0] = 'ç';
		} else if (c == 'e') {
			array_of_char = new char[4];
			array_of_char[0] = 'é';
			array_of_char[1] = 'è';
			array_of_char[2] = 'ê';
			array_of_char[3] = 'ë';
		} else if (c == 'i') {
			array_of_char = new char[2];
			array_of_char[0] = 'î';
			array_of_char[1] = 'ï';
		} else if (c == 'o') {
			array_of_char = new char[2];
			array_of_char[0] = 'ô';
			array_of_char[1] = 'ö';
		} else if (c == 'u') {
			array_of_char = new char[3];
			array_of_char[0] = 'ù';
			array_of_char[1] = 'û';
			array_of_char[2] = 'ü';
		}

		return array_of_char;
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Retourne la liste des mots qui peuvent représenter ce mot en transformant sa première lettre dans les pinceaux possibles
	 * 
	 * @return null si le mot est nul ou vide, sinon un tableau de chaines dont la premiere contient le mot source en minuscules, donc l'idée est
	 *         d'essayer une à une avec le mm nb en appels, et de s'arreter en retour positif alors...
	 */
	public static String[] lowerCaseFirstLetterTransformation(String word) {
		// par defaut on a rien
		String[] words = null;
		// si existe avec des caracs alors on regarde
		if (word != null && word.length() != 0) {
			// si première est déjà en minuscule alors on ne pose pas de problème
			current_char = word.charAt(0);
			if (Character.isLowerCase(current_char)) {
				words = new String[1];
				words[0] = word;
			} else {
				// sinon on remplace
				current_char = Character.toLowerCase(current_char);
				// et on voit si ca prends réellement
				getAllowedDiacritics(current_char);
				// si on a rien alors on assemble juste le premier mot
				if (array_of_char == null) {
					words = new String[1];
					words[0] = current_char + word.substring(1, word.length());
				} else {
					// sinon il faut tout assembler avec les diacritques
					// , et remplir en suivant
					words = new String[array_of_char.length + 1];// +1 pour le courant lui-même
					// le premier est le courant toujours
					words[0] = current_char + word.substring(1, word.length());
					// et on prends tous les dérivé pour les autres
					for (int i = 0; i < array_of_char.length; i++) {
						// on prends une par une les options
						current_char = array_of_char[i];
						// et on complete le mot avec
						words[i + 1] = current_char + word.substring(1, word.length());
					}
				}
			}
		}
		return words;
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Retourne la liste des mots qui peuvent représenter ce mot, qui doit être une syllabe impérativement, en transformant chacune de ses lettre
	 * dans les pinceaux possibles, on doit obtenir 1.2.4.8.16.32... encore moins que le brute force, mais c'est l'optimum possible
	 * 
	 * @return null si le mot est nul ou vide, le mot lui-même seul si le nombre de combinaisons est trop grand, sinon le résultat des
	 *         tranformations possibles en minuscules
	 */
	public static String[] lowerCaseTransformation(String word) {
		// par defaut on a rien
		String[] words = null;
		// si existe avec des caracs alors on regarde
		if (word != null && word.length() != 0) {
			// on commence par calculer la taille du résultat final, c'est à dire le produit des (nb de diacritiques + 1) de chaque
			// caractère qui en a
			int size = 1;
			for (int i = 0; i < word.length(); i++) {
				// si existe en minuscules alors on l'ajoute
				current_char = Character.toLowerCase(word.charAt(i));
				// et on voit si ca prends réellement
				getAllowedDiacritics(current_char);
				// si on a rien alors on n'ajoute que le mot réel
				if (array_of_char == null) {
					// rien à faire pour l'instant là dessus;
				} else {
					// sinon il faut tout assembler avec les diacritques
					size = size * (array_of_char.length + 1);
				}
			}
			// n'importe quoi si trop grand, on lirmite à 1000
			// et s'il vaut 0 c'est qu'il y a une erreur
			if (size <= 0 || size > 1000) {
				words = new String[1];
				words[0] = word;
			} else {
				// maintenant qu'on connais la taille on peut créer le tableau
				// de réponse, et on peut y aller...
				words = new String[size];
				// et on boucle à nouveau sur les lettres du mot problème
				size = 0;
				for (int i = 0; i < word.length(); i++) {
					// si existe en minuscules alors on l'ajoute
					current_char = Character.toLowerCase(word.charAt(i));
					// et on voit si ca prends réellement
					getAllowedDiacritics(current_char);
					// si on a rien alors on n'ajoute que le mot réel
					if (array_of_char == null) {
						// si on est en tout début alors il faut au moins en
						// profiter maintenant
						if (size == 0) {
							words[0] = "" + current_char;
							size++;
						} else {
							// et sinon on ajoute à chaque place de ladite taille, la chaine englobante
							for (int i2 = 0; i2 < size; i2++) {
								words[i2] = words[i2] + current_char;
							}
						}
					} else {
						// sinon il faut tout assembler avec les diacritques
						// si on est au début, il faut réserver la place de la
						// lettre avant les diacritiques
						if (size == 0) {
							words[size] = "" + current_char;
							size++;
							// on peut donc les ajouter à la suite
							for (int i2 = 0; i2 < array_of_char.length; i2++) {
								current_char = array_of_char[i2];
								words[size] = "" + current_char;
								size++;
							}
						} else {
							// sinon il faut multiplier le tableau à chaque
							// fois, donc on descends en préparant le nouveau
							// tableau
							for (int i2 = 0; i2 < size; i2++) {
								// et on recrée les mots qui existent déjà avec
								// ce que l'on a
								for (int i3 = 0; i3 < array_of_char.length; i3++) {
									words[i2 + size * (i3 + 1)] = words[i2] + array_of_char[i3];
								}
								words[i2] = words[i2] + current_char;
							}
							size = size * (array_of_char.length + 1);
						}
					}
				}
			}
		}

		return words;
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 *@return true si le premier caractère est en majusculre, false sinon
	 */
	public static boolean isFirstCharacterUpperCase(String s) {
		return Character.isUpperCase(s.charAt(0));
	}// -------------------------------------------------------------------------------------------------------------------

	/** @return true si tout est en majuscule, false sinon */
	public static boolean isUpperCase(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isUpperCase(s.charAt(i)))
				return false;
		}
		return true;
	}// -------------------------------------------------------------------------------------------------------------------

	/**
	 * On remplace la ligature "oe" minuscule en ANSI, hors de l'ISO88591, par son codage XML.
	 */
	public static String replaceNonISO88591Characters(String s) {
		s = s.replace(ANSI_SMALL_OE_LIGATURE_STRING, "&#339;");

		return s;
	}// -------------------------------------------------------------------------------------------------------------------

	public static void main(String[] args) {
		String s = "A la main";
		s = "à la main";
		s = "À la main";
		s = "\u008cuf de poule";
		s = "c\u009cur";
		System.out.println(s);
		s = s.replace(ANSI_SMALL_OE_LIGATURE_STRING, "oe");
		String[] t = FrenchCharacter.lowerCaseFirstLetterTransformation(s);
		System.out.println(s);
		for (int i1 = 0; i1 < t.length; i1++) {
			System.out.println(i1 + "\t" + t[i1]);
		}

		// on va essayer les voeus...
		s = "ile";
		System.out.println(s);
		t = lowerCaseTransformation(s);
		System.out.println(s);
		for (int i1 = 0; i1 < t.length; i1++) {
			System.out.println(i1 + "\t" + t[i1]);
		}
	}// -------------------------------------------------------------------------------------------------------------------

}
