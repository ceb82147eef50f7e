package lpl.tal.tokenizer;

import lpl.xml.XmlData;
import lpl.xml.XmlElement;

/**
 * One class of tokens: its id and the regexes of the token, of its left context (prefix) and of
 * its right context (suffix). An absent regex is null.
 */
public class TokenDescription
{
	/** class id */
	public String	id;

	protected String	regex_description			= null;
	protected String	prefix_regex_description	= null;
	protected String	suffix_regex_description	= null;

	/** position in the description list of the tokens definition */
	protected int		index						= -1;

	/** rank of the token element in the XML definition */
	protected int		xml_index					= -1;

	/**
	 * Reads the token element on which the traversal of the XML definition rests; the regexes are
	 * decoded through the predefined regexes of the definition.
	 */
	public TokenDescription(XmlData xml_definition, TokensDefinition tokens_definition)
	{
		final XmlElement element = xml_definition.getCurrentElement();
		id = xml_definition.getAttributeValue(element, TokensDefinition.ATTRIBUTE_ID_TOKEN);
		regex_description = tokens_definition.decodeRegexDescription(
				nullIfEmpty(xml_definition.getAttributeValue(element, TokensDefinition.ATTRIBUTE_ID_REGEX)));
		prefix_regex_description = tokens_definition.decodeRegexDescription(
				nullIfEmpty(xml_definition.getAttributeValue(element, TokensDefinition.ATTRIBUTE_PREFIX_REGEX)));
		suffix_regex_description = tokens_definition.decodeRegexDescription(
				nullIfEmpty(xml_definition.getAttributeValue(element, TokensDefinition.ATTRIBUTE_SUFFIX_REGEX)));
	}

	public TokenDescription(String id, String regex_description, String prefix_regex_description, String suffix_regex_description)
	{
		this.id = id;
		this.regex_description = regex_description;
		this.prefix_regex_description = prefix_regex_description;
		this.suffix_regex_description = suffix_regex_description;
	}

	private static String nullIfEmpty(String s)
	{
		return (s == null || s.length() == 0) ? null : s;
	}

	public String getId() { return id; }

	public String getRegexDescription() { return regex_description; }

	public String getPrefixRegexDescription() { return prefix_regex_description; }

	public String getSuffixRegexDescription() { return suffix_regex_description; }

	public int getIndex() { return index; }

	public void setIndex(int index) { this.index = index; }

	public int getXmlIndex() { return xml_index; }

	public void setXmlIndex(int xml_index) { this.xml_index = xml_index; }
}
