package lpl.io.file;

/**
 * Encodages des fichiers texte lus par le programme.
 */
public class FileFormat
{
	/**
	 * Encodages a essayer, dans l'ordre, pour lire un fichier dont l'encodage
	 * n'est pas connu (par exemple un TextGrid de Praat, que Praat ecrit en
	 * UTF-16 avec BOM).
	 */
	private static final String[] FILE_FORMATS = {"ISO-8859-1","UTF-8","UTF-16","UTF-16LE","UTF-16BE","windows-1252"};

	public static String[] getFileFormatArray()
	{
		return FILE_FORMATS.clone();
	}
}
