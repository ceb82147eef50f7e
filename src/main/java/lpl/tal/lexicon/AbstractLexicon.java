package lpl.tal.lexicon;

import java.io.File;

import lpl.util.tree.CharNode;
import lpl.util.tree.CharTree;

/** 
 * Cette classe instancie un arbre centré sur les formes
 * servant de clé d'entrée.
 */
public abstract class AbstractLexicon {

//** ATTRIBUTES **

	/** Nom de la clé d'entrée*/
	public static String KEY_FORM = "form";
	
	/** Nom de la clé d'entrée*/
	public static String KEY_PHONETIC = "phonetic";
	
	/** Arbre des formes*/
	public CharTree lexicon_tree = new CharTree();
	
	/** Nom de la clé d'entrée. La clé peut renvoyer à une 
	 * entrée de lexique différente, le nom de la
	 * clé ayant la fonction d'identifier cette entrée*/
	public String key = null;

	
//** METHODS **
	
	/** Lit un lexique à partir d'un fichier
	 * @param directory : dossier où se trouve le fichier
	 * @param file_name : nom du fichier
	 * @param key_form : nom de la colonne où chercher la clé
	 * @param key_phonetic : nom de la colonne où chercher la prononciation de la clé
	 * @param with_header : indique si le fichier contient un entête */
	public abstract void loadLexicon (File directory, String file_name, String key_form, String key_phonetic, boolean with_header);

	/** Donne le noeud associé au mot recherché.
	  *  
	  * @param key : mot recherché 
	  * @return La descendance du noeud associé à ce mot. Si
	  * le mot n'est pas présent, cette méthode renvoie null.*/
	public CharNode search (String key ) {
		// The whole key is passed as its characters, and a null key throws NullPointerException
		// before the tree is read. Nothing here adds to lexicon_tree; only a subclass's
		// loadLexicon fills it.
		return this.lexicon_tree.descendre(key.toCharArray());
	}
}
