package lpl.tal.tokenizer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lpl.io.file.FilesDefinition;
import lpl.xml.XmlElement;

/**
 * Files definition with predefined regexes: an element <CODE>&lt;regex id="NAME" value="REGEX"/&gt;</CODE>
 * declares a regex, written <CODE>{{NAME}}</CODE> in the regexes of the definition (and in the
 * values of later predefined regexes), where it is replaced by <CODE>(?:REGEX)</CODE>.
 * <CODE>{{</CODE> is not valid in a Java regex, so a reference never collides with regex syntax
 * such as <CODE>\p{L}</CODE> or <CODE>a{2,}</CODE>.
 */
public class RegexDefinition
	extends FilesDefinition
{
	static public final String	ELEMENT_REGEX						= "regex";
	static public final String	ATTRIBUTE_REGEX_ID					= "id";
	static public final String	ATTRIBUTE_REGEX_VALUE				= "value";

	/** a reference to a predefined regex */
	static public final Pattern	REGEX_REFERENCE						= Pattern.compile("\\{\\{(\\w+)\\}\\}");

	/**
	 * Predefined regexes, id -> decoded value, in document order; null when the definition
	 * declares none.
	 */
	protected Map<String,String>	regex_tree						= null;

	/**
	 * Reads the predefined regexes of the XML definition (one traversal, to be done before any
	 * other traversal relies on them).
	 */
	public void buildListOfPredefinedRegex()
	{
		regex_tree = null;
		final Map<String,String> regexes = new LinkedHashMap<String,String>();
		xml_definition.initializeTreeTraversal();
		while (xml_definition.traverse())
		{
			final int state = xml_definition.getCurrentNodeState();
			if ((state == 1) || (state == 2))
			{
				final XmlElement element = xml_definition.getCurrentElement();
				if (xml_definition.getElementName(element) == ELEMENT_REGEX)
				{
					final String id = xml_definition.getAttributeValue(element, ATTRIBUTE_REGEX_ID);
					final String value = xml_definition.getAttributeValue(element, ATTRIBUTE_REGEX_VALUE);
					if (id != null && value != null)
						regexes.put(id, decode(value, regexes));
				}
			}
		}
		if (!regexes.isEmpty())
			regex_tree = regexes;
	}

	/**
	 * @return the regex with its references to predefined regexes expanded (null for null;
	 * unchanged when no regex is predefined). A reference to an undeclared id is left as it is.
	 */
	public String decodeRegexDescription(String regex_description)
	{
		if (regex_description == null || regex_tree == null)
			return regex_description;
		return decode(regex_description, regex_tree);
	}

	private static String decode(String regex, Map<String,String> regexes)
	{
		final Matcher m = REGEX_REFERENCE.matcher(regex);
		final StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			final String value = regexes.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : "(?:" + value + ")"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
