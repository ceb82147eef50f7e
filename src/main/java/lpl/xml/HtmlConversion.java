package lpl.xml;

/**
 * Conversion des chaines pour l'ecriture XML (valeurs d'attributs et textes).
 */
public class	HtmlConversion
{
	/**
	 * Remplace &amp; &lt; &gt; et &quot; par leurs entites, et chaque caractere
	 * au-dela de U+00FF par une reference numerique (&amp;#N;), afin que le
	 * resultat s'ecrive aussi en ISO-8859-1. Une chaine nulle donne "".
	 */
	public static String	XMLAttributConversion(String s)
	{
		if(s == null) return "";
		StringBuilder sb = new StringBuilder(s.length()+16);
		for(int i=0;i<s.length();)
		{
			int c = s.codePointAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default:
					if(c > 0xFF) sb.append("&#").append(c).append(';');
					else sb.append((char)c);
			}
			i += Character.charCount(c);
		}
		return sb.toString();
	}
}
