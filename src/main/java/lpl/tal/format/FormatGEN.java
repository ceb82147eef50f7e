package lpl.tal.format;

import java.io.File;
import java.io.OutputStream;

import lpl.xml.XmlData;
import lpl.xml.XmlElement;

/**
 * Cette classe gère la lecture et l'écriture dans un document xml des annotations syntaxiques. 
 */
public class FormatGEN {

//*** ATTRIBUTS DE L'ANNOTATION ******************************************************************

	//**MAIN ELEMENT**

	/** Constante donnant le nom de l'élément racine d'un document MARS*/
	public static final String ELEMENT_DOCUMENT = "document";

	
	
	

	//**GENERAL_INFORMATION ELEMENT**
		
	//general_information element
	
	/** Constante donnant le nom de l'élément des informations générales sur le document MARS*/
	public static final String ELEMENT_GENERAL_INFORMATION = "general_information";
		
		
		
		
		
	//**SAMPLE ELEMENT**
	
	/** Constante donnant le nom d'un élément d'un échantillon MARS*/
	public static final String ELEMENT_SAMPLE = "sample";
	
	/** Constante donnant le nom d'un attribut concernant un échantillon MARS*/
	public static final String ATTRIBUTE_SAMPLE_FILENAME = "filename";
	
	/** Constante donnant le nom d'un attribut concernant un échantillon MARS*/
	public static final String ATTRIBUTE_SAMPLE_INDEX = "sample_index";
	
	
	
	


		
	
//*** ATTRIBUTS DU FORMAT **********************************************************************	

	//**MAIN ELEMENT**
		

	/** Constante donnant le nom d'un attribut concernant le format du document*/
	public static final String ATTRIBUTE_DOCUMENT_FORMAT = "format";
	
	/** Constante donnant une valeur de l'attribut concernant le format du document*/
	public static final String VALUE_FORMAT_SYNT = "SYNT_1.0";
	
	/** Constante donnant une valeur de l'attribut concernant le format du document*/
	public static final String VALUE_FORMAT_MARS = "MARS_1.0";
	
	/** Constante donnant une valeur de l'attribut concernant le format du document*/
	public static final String VALUE_FORMAT_TVR = "TVR_2.0";
	
 	//*** DATA **************************************************************************************
 	
 	
 	//** DATA **

	/** Données XML atomique au format d'un fichier. */
	public XmlData xml_data;
	
//*** METHODES **********************************************************************************
	
	//** CONSTRUCTEUR **

	/** Constructeur de la classe. */
	public FormatGEN () {
		// Leaves xml_data, directory and file_name null. loadXmlFile or setXmlData must run before
		// saving or calling getFormat.
		super();
	}
	
	/**
	 * Set only by loadXmlFile. setXmlData and both saveXmlFile methods leave them unchanged, so
	 * they can name a file other than the data held.
	 */
	public File directory = null;
	public String file_name = null;
	/** Constructeur de la classe. 
      * @param directory Le dossier où se trouve le fichier.
      * @param file_name Le nom du fichier xml. */
	public FormatGEN (File directory, String file_name) {
		super();
		this.loadXmlFile(directory, file_name);
	}
	
	//** READER **

	/** Lit les données à partir d'un fichier XML. 
	  * @param directory Le dossier où se trouve le fichier.
      * @param file_name Le nom du fichier xml. */
	public void loadXmlFile (File directory, String file_name) {
		this.directory = directory;
		this.file_name = file_name;
		// A new XmlData is made on each load, so data given earlier through setXmlData is dropped
		// rather than merged.
		this.xml_data = new XmlData();
		this.xml_data.loadXmlFile(directory, file_name);
	}


	//** WRITER **

	/** Ecrit les données dans un fichier XML. 
	  * @param directory Le dossier où se trouve le fichier.
	  * @param file_name Le nom du fichier xml. */
	public void saveXmlFile (File directory, String file_name) {		
		this.xml_data.writeXmlFile(directory, file_name);
	}
	

	/** Ecrit les données XML dans un flux. 
	 * @param outputStream Le flux dans lequel écrire les données XML.
	 * @param encoding L'encodage utilisé.
	 * @param indent <code>true</code> si l'on veut indenter le résultat, <code>false</code> sinon. 
	 * @param standalone <code>true</code> si l'encodage doit être spécifié en début de fichier, <code>false</code> sinon. 
	 */
	public void saveXmlFile (OutputStream outputStream, String encoding, boolean indent, boolean standalone) {		
		this.xml_data.writeXmlFile(outputStream, encoding, indent, standalone);
	}
	
	
	
	
	/** Donne les données XML stockées.
	  * @return Les données XML. */
	public XmlData getXmlData () {
		return this.xml_data;
	}
	
	/** Met à jour les données XML.
	  * @param xml_data Les données XML à utiliser. */
	public void setXmlData (XmlData xml_data) {
		this.xml_data = xml_data;
	}
	
	

	
	
		
	/** Donne le type du format du document.
	  * @return le type du format. La valeur null signifie qu'il n'est pas défini */
	public String getFormat () {
		// Traversal is restarted so the current element is taken from the start of the tree, not
		// from wherever an earlier walk on the same XmlData stopped.
		this.xml_data.initializeTreeTraversal();
		XmlElement current_element = this.xml_data.getCurrentElement();
		// The comparison is case-sensitive. A PASSAGE root named "Document" gives null here, as
		// does any root other than "document".
		if (ELEMENT_DOCUMENT.equals(this.xml_data.getElementName(current_element))) {
			// Returns whatever the attribute holds; it is not checked against the VALUE_FORMAT
			// constants.
			return this.xml_data.getAttributeValue(current_element,ATTRIBUTE_DOCUMENT_FORMAT);
		}
		else {
			return null;
		}
	}
	
	
}
