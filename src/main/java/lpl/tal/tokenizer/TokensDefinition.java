package lpl.tal.tokenizer;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lpl.io.file.FilesDefinition;
import lpl.xml.XmlElement;

/**
 * A class to define and extract user-defined tokens from a character string<br>
 * using a XML document. It also handles token lists.
 */
public class TokensDefinition
	extends RegexDefinition 
{
	/** token text when a null token is to be extracted
	 */
	static public final String NULL_TEXT = "null_text";

	/** token index when a null token is to be extracted
	 *  (must be a negative number such that token indexes >= 0)
	 */
	static public final int		NULL_TEXT_INDEX                       = -6;

	/** text of the interclass token
	 */
	static public final String	INTERCLASS_TOKEN                      = "Unknown";
	/**
	 * Value of the "id" attribute that marks the interclass token element;
	 * buildTokenDescriptionList skips any token element carrying it.
	 */
	static public final String	INTERCLASS_TOKEN_STRING_ID            = "interclass_token";

	/** token index for the interclass token
	 * (must be a negative number such that token indexes >= 0)
	 */
	static public final int		INTERCLASS_TOKEN_INDEX                  = -1;

	/** token index for character strings not in the lexicon 
	 * (must be a negative number such that token indexes >= 0)
	 */
	static public final int		NOT_IN_THE_LEXICON_TOKEN_INDEX          = -2;
	
	/**
	 * The token index for a detected proper noun
	 * (must be a negative number such that token indexes >= 0)
	 */
	static public final int		PROPER_NOUN_TOKEN_INDEX                 = -3;
	
	/**
	 * The token index for a string is in the lexicon
	 * (must be a negative number such that token indexes >= 0)
	 */
	static public final int		IN_THE_LEXICON_TOKEN_INDEX             = -4;
	

	/**
	 * Element and attribute names read from the XML token definition.
	 */
	static public final String	ELEMENT_TOKEN                         = "token";
	static public final String	ATTRIBUTE_ID_REGEX                    = "id_regex";
	static public final String	ATTRIBUTE_PREFIX_REGEX                = "prefix_regex";
	static public final String	ATTRIBUTE_SUFFIX_REGEX                = "suffix_regex";
	static public final String	ATTRIBUTE_FILE_ID                     = "file_id";
	static public final String	ATTRIBUTE_VALUE                       = "value";
	static public final String	ATTRIBUTE_POSITION                    = "position";
	static public final String	ATTRIBUTE_ID_TOKEN                    = "id";

	/**
	 * The list of token lexicons, with their ids in {@link #list_of_lexicon_id}.
	 */
	public Vector<TokenLexicon>    list_of_token_lexicon          = new Vector<TokenLexicon>();
	/**
	 * Kept parallel to list_of_token_lexicon: entry i is the id of lexicon i. Both lists are only
	 * appended together in addTokensLexicon, so the indexes stay aligned.
	 */
	protected Vector<String>          list_of_lexicon_id             = new Vector<String>();

	/**
	 * The list of {@link TokenDescription}.
	 */
	protected Vector<TokenDescription> list_of_token_description;
	
	/**
	 * @return {@link Vector} of {@link TokenDescription}.
	 */
	public Vector<TokenDescription> getTokenDescriptionList() { return list_of_token_description; }
	
	/**
	 * Loads a lexicon of words defining a family of tokens.
	 */
	public void addTokensLexicon(
			final File   lexicon_file, 
			final String lexicon_id)
	{
		// No encoding and no prefix or suffix regex, so the lexicon keeps its own defaults for all
		// three.
		addTokensLexicon(
				lexicon_file, 
				lexicon_id,
				null, null, null);
	}
	
	public TokensDefinition()
	{
	}
	
	/**
	 * Loads a lexicon of words defining a family of tokens.
	 */
	public void addTokensLexicon(
			final File   lexicon_file,
			final String lexicon_id,
			final String lexicon_file_encoding)
	{
		addTokensLexicon(
				lexicon_file, 
				lexicon_id,
				lexicon_file_encoding,
				null, null);
	}
	/**
	 * A null prefix_regex or suffix_regex leaves the TokenLexicon default in place instead of
	 * overwriting it with null.
	 */
	public void addTokensLexicon(
			final File   lexicon_file, 
			final String lexicon_id,
			final String lexicon_file_encoding, 
			final String prefix_regex,
			final String suffix_regex)
	{
		// 1. load the new lexicon
		final TokenLexicon token_lexicon = new TokenLexicon();
		if (prefix_regex != null)
			token_lexicon.prefix_regex = prefix_regex;
		if (suffix_regex != null)
			token_lexicon.suffix_regex = suffix_regex;
		token_lexicon.loadLexicon(
				lexicon_file      , 
				lexicon_file_encoding, 
				null, false);
		// 2. insert the new lexicon at the end of the list
		list_of_token_lexicon.add(token_lexicon);
		// Appended in the same call as the lexicon, so lastElement() of both lists refers to the
		// same lexicon.
		list_of_lexicon_id.add(lexicon_id);
	}
	
	/**
	 * build a map {@link Map} which maps the token id on token regex<br>
	 * 
	 * @param selected_token_ids {@link Collection} of {@link String}
	 * @return {@link Map} token id {@link String} -> token regex {@link String}
	 */
	public Map<String,String> buildTokenClassRegex(
			final Collection<String> selected_token_ids)
	{
		// Maps each selected token id to its regex. If several token elements share an id, the
		// last one met in the traversal wins.
		final Map<String,String> token_to_regex = 
			new HashMap<String,String>();
		// empty list of token ids 
		// => empty map of tokens 
		// => empty map of regexes
		if (selected_token_ids.isEmpty())
			return token_to_regex;
		
		// Predefined regexes are built lazily. If regex_tree is still null afterwards, the raw
		// attribute text is used below.
		if (regex_tree == null)
			buildListOfPredefinedRegex();
		
		this.xml_definition.initializeTreeTraversal();
		while (this.xml_definition.traverse())
		{
			XmlElement xml_element = this.xml_definition.getCurrentElement();
		    final int currentNodeState = this.xml_definition.getCurrentNodeState();
		    if (  (currentNodeState == 1)
		    	||(currentNodeState == 2) )
		    {
		    	final String current_element_name = this.xml_definition.getElementName(xml_element);
		    	if (current_element_name == ELEMENT_TOKEN)
		    	{
		    		final String token_class_id = 
		    			this.xml_definition.getAttributeValue(xml_element,ATTRIBUTE_ID_TOKEN);
		    		// the token class of this token  is not one of the selected
		    		if (   (selected_token_ids != null  )
		    			&&(!selected_token_ids.contains(token_class_id)))
		    			continue;
		    		
		    		// get token regex
		    		String regex = this.xml_definition.getAttributeValue(xml_element,ATTRIBUTE_ID_REGEX);
			    	// Decode only when the predefined regex tree exists; otherwise the id_regex
			    	// text is stored as written.
			    	if (regex_tree  != null)
			    		regex = this.decodeRegexDescription(regex);
			    	// associate current regex to current token
			    	token_to_regex.put(
			    			token_class_id, 
			    			regex);
		    	}
		    }
		}
		return token_to_regex;
	}
	
	/**
	 * Define a list of token description
	 */
	public void buildTokenDescriptionList()
	{
		// build the list of files and the predefined regexes
		buildListOfFiles();
		// The files must be built before getFileInfos is called in the loop below.
		buildListOfPredefinedRegex();
		// 
		this.list_of_token_description = new Vector<TokenDescription>();
		
		//
		this.xml_definition.initializeTreeTraversal();
		// Counts kept token elements, not descriptions. All descriptions from one lexicon element
		// share one xml index. Skipped interclass elements do not advance it.
		int index_xml = 0;
		
		while (this.xml_definition.traverse())
		{
			final XmlElement current_xml_element = 
				this.xml_definition.getCurrentElement();
		    final int currentNodeState = this.xml_definition.getCurrentNodeState();
		    if (  (currentNodeState == 1)
		    	||(currentNodeState == 2) )
		    {
		    	final String current_element_name = 
		    		this.xml_definition.getElementName(current_xml_element);
		    	if (current_element_name == ELEMENT_TOKEN)
		    	{
		    		if (INTERCLASS_TOKEN_STRING_ID.equals(this.xml_definition.getAttributeValue(current_xml_element,"id")))
		    			continue;
		    		// A non-empty file_id means the element names a lexicon file defining a family
		    		// of tokens; otherwise the element itself describes a single token.
		    		if (   (this.xml_definition.getAttributeValue(current_xml_element,ATTRIBUTE_FILE_ID) != null)
		    			 &&(this.xml_definition.getAttributeValue(current_xml_element,ATTRIBUTE_FILE_ID).length() != 0))
		    		{
		    			final FilesDefinition.FileInfos file_info = 
		    				getFileInfos(
		    						this.xml_definition.getAttributeValue(current_xml_element,ATTRIBUTE_FILE_ID));
		    			
		    			final String token_id = 
		    				this.xml_definition.getAttributeValue(current_xml_element,"id");
		    			final String prefix_regex     = 
		    				this.xml_definition.getAttributeValue(current_xml_element,ATTRIBUTE_PREFIX_REGEX);
		    			final String suffix_regex     = 
		    				this.xml_definition.getAttributeValue(current_xml_element,ATTRIBUTE_SUFFIX_REGEX);
		    			this.addTokensLexicon(
		    					file_info.file, // field 1: file
		    					token_id, // field 2: token name
		    					file_info.file_encoding, // field 3: encoding
		    					prefix_regex,
		    					suffix_regex);
		    			
		    			// Descriptions of the lexicon just appended, looked up by the id it was
		    			// stored with.
		    			final TokenDescription [] token_descriptions =  
		    				this.list_of_token_lexicon.lastElement().getTokenDescription(this.list_of_lexicon_id.lastElement());
		    			for (int index_token = 0; index_token < token_descriptions.length; index_token++)
		    			{
		    				if (token_descriptions[index_token] != null)
		    				{
		    					// The index is the position in list_of_token_description, so
		    					// getTokenDescription(index) returns this entry. Null entries are
		    					// skipped and use no index.
		    					token_descriptions[index_token].setIndex(this.list_of_token_description.size());
		    					token_descriptions[index_token].setXmlIndex(index_xml);
		    					this.list_of_token_description.add(token_descriptions[index_token]);	
		    				}
		    			}
		    			index_xml++;
		    		}
		    		else
		    		{
		    			// Built from xml_definition while the traversal rests on this token
		    			// element.
		    			final TokenDescription token_description = 
		    				new TokenDescription(
		    						this.xml_definition  ,
		    						this);
		    			token_description.setIndex(this.list_of_token_description.size());
		    			this.list_of_token_description.add(token_description);	
		    			token_description.setXmlIndex(index_xml);
		    			index_xml++;
		    		}
		    	}
		    }
		}		
	}
	/**
	 * Valid only after buildTokenDescriptionList; index is the value assigned by setIndex.
	 */
	public TokenDescription getTokenDescription(final int index)
	{
		return this.list_of_token_description.get(index);
	}
}
