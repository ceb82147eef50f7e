package lpl.tal.format;

import java.io.File;

import lpl.xml.XmlData;

/**
 * Cette classe gère la lecture et l'écriture dans un document xml des annotations PASSAGE. 
 *
 */
public class FormatPASSAGE  {
  
//*** ATTRIBUTES ********************************************************************************

	//** ELEMENT "Document" **
	
	/** Constante donnant le nom de l'élément racine d'un document PASSAGE*/
	public static final String ELEMENT_DOCUMENT = "Document";
	
	/** Constante donnant le nom d'un attribut concernant la version de la dtd*/
	public static final String ATTRIBUTE_DTD_VERSION = "dtdVersion";
	
	/** Constante donnant la valeur de la version de la dtd*/
	public static final String VALUE_DTD_VERSION = "2.0";
	
	/** Constante donnant le nom d'un attribut concernant le fichier d'un document PASSAGE*/
	public static final String ATTRIBUTE_SAMPLE_FILENAME = "file";

	
	//** ELEMENT "Sentence" **
	
	/** Constante donnant le nom d'un élément phrase d'un document PASSAGE*/
	public static final String ELEMENT_SENTENCE = "Sentence";
	
	/** Constante donnant le nom d'un attribut d'une phrase d'un document PASSAGE. Contient la valeur unique*/
	public static final String ATTRIBUTE_ID= "id";
	
		
	//** ELEMENT "T= Token" **

	/** Constante donnant le nom d'un élément token d'un document PASSAGE*/
	public static final String ELEMENT_TOKEN = "T";
		
	/** Constante donnant le nom d'un attribut concernant la dernière position d'un token.*/
	public static final String ATTRIBUTE_TOKEN_ENDING_POSITION = "end";
		
	/** Constante donnant le nom d'un attribut concernant la première position d'un token.*/
	public static final String ATTRIBUTE_TOKEN_STARTING_POSITION = "start";

	
	
	//** ELEMENT "W= Word" **

	/** Constante donnant le nom d'un élément mot d'un document PASSAGE*/
	public static final String ELEMENT_WORD = "W";
	
	/** Constante donnant le nom d'un attribut concernant les tokens de l'élément Mot.*/
	public static final String ATTRIBUTE_WORD_TOKENS_POSITION = "tokens";
	
	/** Constante donnant le nom d'un attribut concernant la catégorie morphosyntaxique d'un mot.*/
	public static final String ATTRIBUTE_WORD_POS = "pos";

	/** Constante donnant le nom d'un attribut concernant la forme mot d'un mot.*/
	public static final String ATTRIBUTE_WORD_FORM = "form";
	
	/** Constante donnant le nom d'un attribut concernant le lemma mot d'un mot.*/
	public static final String ATTRIBUTE_WORD_LEMMA = "lemma";
	
	
	
	
	//** ELEMENT "G= Groupe" **
	
	/** Constante donnant le nom d'un élément groupe d'un document PASSAGE*/
	public static final String ELEMENT_PHRASE = "G";
	
	/** Constante donnant le nom d'un attribut concernant le type d'un groupe.*/
	public static final String ATTRIBUTE_PHRASE_TYPE = "type";

	
//*** DATA **************************************************************************************

	//** DATA **
	
	/** Données XML atomique au format d'un fichier. */
	public XmlData xml_data;
	
		
//*** METHODES **********************************************************************************

	//** CONSTRUCTORS **

	/** Constructeur de la classe. */
	public FormatPASSAGE () { 
		// Only this constructor sets UTF-8. Loading a file replaces xml_data with a new XmlData
		// and does not set an encoding here.
		super(); 
		this.xml_data = new XmlData();
		this.xml_data.setEncoding("UTF-8");
	}
	
	/** Constructeur de la classe en chargeant un fichier XML.
	 * @param directory Le dossier où se trouve le fichier.
	 * @param file_name Le nom du fichier xml, charge le fichier xml. */
	public FormatPASSAGE (File directory, String file_name) {
		super();
		this.loadXmlFile(directory, file_name);
	}
	

  
  	//** LOADER **

	/** Charge un fichier XML au format PASSAGE. 
    * @param directory Le dossier où se trouve le fichier.
    * @param file_name Le nom du fichier xml. */
	public void loadXmlFile (File directory, String file_name) {
		// Any data held before is dropped, including the UTF-8 encoding set by the no-argument
		// constructor.
		this.xml_data = new XmlData();
		this.xml_data.loadXmlFile(directory, file_name);
	}


  //** WRITER **
	
	/** Ecrit les données dans un fichier XML au format PASSAGE. 
	* @param directory Le dossier où se trouve le fichier.
	* @param file_name Le nom du fichier xml. */
	public void saveXmlFile (File directory, String file_name) {
		this.xml_data.writeXmlFile(directory, file_name);
	}

  //** ACCESSORS **
		
	/** Donne les données stockées.
	  * @return Les données au format PASSAGE stockées. 
	  * @see lpl.tal.format.FormatPASSAGE */
	public XmlData getXmlData () {
		return this.xml_data;
	}
  
	
	/** Met à jour les données.
	  * @param xml_data Les données à stocker
	  * @see lpl.tal.format.FormatPASSAGE */
	public void setXmlData (XmlData xml_data) {
		this.xml_data = xml_data;
	}

  

  //** ANALYZER **
	  
	/** Donne la catégorie PASSAGE correspondant à une étiquette de traits morphosyntaxiques.
	  * Les règles sont testées dans l'ordre ; la première qui s'applique détermine la catégorie.
	  * @param features L'étiquette des traits morphosyntaxiques.
	  * @return Le nom de la catégorie, "residual" si aucune règle ne s'applique. */
	public static String featuresToPOS (String features) {
		// Apart from the partitive pattern and the "Sp" prefix, no two rules share a prefix, so
		// order only matters for that pair. An empty tag gives "residual", and a null tag throws
		// NullPointerException. Each result is a new String, so callers must compare it with
		// equals, not ==.
		String pos;
		if (features.startsWith("Af") || features.startsWith("Ak") || features.startsWith("A-") || features.startsWith("Ai") ) {
		    pos = new String("qualifierAdjective");
		}
		else if (features.startsWith("Ao")) {
		    pos = new String("ordinalAdjective");
		}
		else if (features.matches("Sp-.D........")) {
			pos = new String("partitiveArticle");
		}
		else if (features.startsWith("Da") || features.startsWith("Dk") || features.startsWith("D-")) {
		    pos = new String("definiteArticle");
		}
		else if (features.startsWith("Ds")) {
		    pos = new String("possessiveDeterminer");
		}
		else if (features.startsWith("Dt")) {
			pos = new String("exclamativeDeterminer");
		}
		else if (features.startsWith("Rg") || features.startsWith("R-")) {
		    pos = new String("adverb");
		}
		else if (features.startsWith("Nc") || features.startsWith("N-")) {
		    pos = new String("commonNoun");
		}
		else if (features.startsWith("Cc")) {
		    pos = new String("coordinatingConjunction");
		}
		else if (features.startsWith("Dd")) {
		    pos = new String("demonstrativeDeterminer");
		}
		else if (features.startsWith("Pd")) {
		    pos = new String("demonstrativePronoun");
		}
		else if (features.startsWith("Di")) {
		    pos = new String("indefiniteDeterminer");
		}
		else if (features.startsWith("Pi") || features.startsWith("Pk") || features.startsWith("P-")) {
		    pos = new String("indefinitePronoun");
		}
		else if (features.startsWith("I")) {
		    pos = new String("interjection");
		}
		else if (features.startsWith("Pt")) {
		    pos = new String("interrogativePronoun");
		}
		else if (features.startsWith("Wd")) {
		    pos = new String("mainPunctuation");
		}
		else if (features.startsWith("Rp")) {
		    pos = new String("negativeParticle");
		}
		else if (features.startsWith("Nk")) {
		    pos = new String("numeral");
		}
		else if (features.startsWith("Pp") || features.startsWith("Px")) {
		    pos = new String("personalPronoun");
		}
		else if (features.startsWith("Ps")) {
		    pos = new String("possessivePronoun");
		}
		else if (features.startsWith("Sp")) {
		    pos = new String("preposition");
		}
		else if (features.startsWith("Np") || features.startsWith("Nd")) {
		    pos = new String("properNoun");
		}
		else if (features.startsWith("Pr")) {
		    pos = new String("relativePronoun");
		}
		else if (features.startsWith("Wm")) {
		    pos = new String("secondaryPunctuation");
		}
		else if (features.startsWith("Cs")) {
		    pos = new String("subordinatingConjunction");
		}
		else if (features.startsWith("V")) {
		    pos = new String("verb");
		}
		else {
		    pos = new String("residual");
		}
		return pos;
	}
	
}
