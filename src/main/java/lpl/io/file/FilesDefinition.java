package lpl.io.file;

import java.io.File;
import java.util.Vector;
import java.util.regex.Pattern;

import lpl.definition.Definition;
import lpl.xml.XmlElement;

/**
 * This class is intended to read files definition in a XML file.<br>
 * 
 * <p>
 * Here is a basic example (see method <CODE>main</CODE>):
 * <p>
 * 
 * 
 */
public class FilesDefinition extends Definition {

	// XML

	/**
	 * The value <CODE>default_directory</CODE> for the attribute <CODE>ATTRIBUTE_WORKING_DIRECTORY</CODE>, i.e. the working directory is the
	 * default directory
	 * 
	 * @see DefaultPath#RESSOURCE
	 */
	public final static String VALUE_DEFAULT_PATH = "default_directory";

	/**
	 * The value <CODE>configfile_directory</CODE> for the attribute <CODE>ATTRIBUTE_WORKING_DIRECTORY</CODE>, i.e. the working directory is the
	 * directory of the configuration file
	 */
	public final static String VALUE_CONFIGFILE_PATH = "configfile_directory";

	/**
	 * The value <CODE>relative</CODE> for the attribute <CODE>ATTRIBUTE_PATH_STATUS</CODE>, i.e. the file paths are relative to the working
	 * directory
	 */
	public final static String VALUE_RELATIVE_PATH = "relative";

	/**
	 * The value <CODE>absolute</CODE> for the attribute <CODE>ATTRIBUTE_PATH_STATUS</CODE>, i.e. the file paths are not relative to the working
	 * directory
	 */
	public final static String VALUE_ABSOLUTE_PATH = "absolute";

	/**
	 * The element <CODE>file</CODE>
	 */
	public final static String ELEMENT_FILE = "file";

	/**
	 * The attribute <CODE>id</CODE>
	 */
	public final static String ATTRIBUTE_ID = "id";

	/**
	 * The attribute <CODE>encoding</CODE>
	 */
	public final static String ATTRIBUTE_ENCODING = "encoding";

	/**
	 * The attribute <CODE>directory</CODE>
	 */
	public final static String ATTRIBUTE_DIRECTORY = "directory";

	/**
	 * The attribute <CODE>filename</CODE>
	 */
	public final static String ATTRIBUTE_FILENAME = "filename";

	/**
	 * The attribute <CODE>working_directory</CODE>
	 */
	public final static String ATTRIBUTE_WORKING_DIRECTORY = "working_directory";

	/**
	 * The attribute <CODE>file_separator</CODE>
	 */
	public final static String ATTRIBUTE_FILE_SEPARATOR = "file_separator";

	/**
	 * The attribute <CODE>path_status</CODE> to specify the absolute or relative status of the paths
	 */
	public final static String ATTRIBUTE_PATH_STATUS = "path_status";

	// ----------------------------------------------------------------------
	// Data
	// ----------------------------------------------------------------------

	/**
	 * The list of files informations got from the XML definition file
	 */
	protected Vector<FileInfos> list_of_fileinfos = new Vector<FileInfos>();

	/**
	 * If all the files directories are relatively to a same root, this boolean is set to true
	 */
	protected boolean relative_path = false;

	/**
	 * The working directory
	 */
	protected File working_directory = null;

	/**
	 * String.split in createFile quotes this, so characters like "." or "|" act as literal
	 * separators, not as regex syntax.
	 */
	protected String file_separator = "/";

	/**
	 * Default encoding for file elements without their own. It is kept for later files_definition
	 * elements unless they set another.
	 */
	protected String files_encoding = null;

	public FilesDefinition() {

	}

	public void addFile(File file, String fichier, String file_id) {
		list_of_fileinfos.add(new FileInfos(file, fichier, file_id));
	}

	public void addFile(File file, String fichier, String file_id, String file_encoding) {
		list_of_fileinfos.add(new FileInfos(file, fichier, file_id, file_encoding));
	}

	public void buildListOfFiles() {
		XmlElement element_courant = null;
		xml_definition.initializeTreeTraversal();
		while (xml_definition.traverse()) {

			element_courant = xml_definition.getCurrentElement();

			if (xml_definition.getCurrentNodeState() == 1) {

				if (xml_definition.getElementName(element_courant) == "files_definition") {

					/**
					 * the attribute <CODE>file_separator</CODE> is not mandatory, if it's not given, the default separator <CODE>/</CODE> is taken
					 */
					String file_separator_local = xml_definition.getAttributeValue(element_courant, ATTRIBUTE_FILE_SEPARATOR);

					// Read before the working directory, because createFile splits with this
					// separator. An absent or empty value keeps the previous one, which is "/" at
					// first.
					if (file_separator_local != null && file_separator_local.length() != 0) {
						file_separator = file_separator_local;
					}

					/**
					 * If the element has an 'encoding' attribute, it is used as the default encoding of all the files
					 */
					String encoding_local = xml_definition.getAttributeValue(element_courant, ATTRIBUTE_ENCODING);
					if (encoding_local != null && encoding_local.length() != 0) {
						files_encoding = encoding_local;
					}

					/**
					 * The working directory can be the default path, the directory of the configuration file or a given path
					 */

					String working_directory_tmp = xml_definition.getAttributeValue(element_courant, ATTRIBUTE_WORKING_DIRECTORY);

					if ((working_directory_tmp == null) || (working_directory_tmp.length() == 0)
							|| working_directory_tmp.equals(VALUE_DEFAULT_PATH)) {
						working_directory = DefaultPath.RESSOURCE;
					} else if (working_directory_tmp.equals(VALUE_CONFIGFILE_PATH)) {
						// If the configuration file name has no parent, this is null. Relative
						// files then resolve as plain paths from the process working directory.
						working_directory = new File(definition_filename).getParentFile();
					} else {
						// A given working directory is always split as an absolute path, whatever
						// path_status says.
						working_directory = createFile(working_directory_tmp, false);
					}

					/**
					 * In that case, all the files are relative to the working directory
					 */
					String path_status = xml_definition.getAttributeValue(element_courant, ATTRIBUTE_PATH_STATUS);

					// relative_path is only ever set to true. Once one files_definition element
					// asks for relative paths, later ones stay relative.
					if (path_status != null && path_status.length() != 0 && path_status.equals(VALUE_RELATIVE_PATH)) {
						relative_path = true;
					}

					// This continues the same traversal and consumes nodes up to state 0 of the
					// files_definition element. The outer loop then resumes after it.
					buildListOfFilesInTheFilesDefinitionElement();
				}
			}
		}
	}

	/**
	 * Joins the separator-split parts into a File. Example with "/": "data/in/a.txt" gives
	 * working_directory/data/in/a.txt when relative, otherwise data/in/a.txt. The local variable
	 * shadows the field, and only the relative branch reads the field.
	 */
	public File createFile(String working_directory_tmp, boolean relative) {

		String[] elements = working_directory_tmp.split(Pattern.quote(file_separator));
		File working_directory = null;
		if (relative) {
			working_directory = new File(this.working_directory, elements[0]);
		} else {
			working_directory = new File(elements[0]);
		}

		for (int i = 1; i < elements.length; i++) {
			working_directory = new File(working_directory, elements[i]);
		}
		return working_directory;
	}

	/**
	 * This method creates the list of files declared in the current files definition element
	 */
	public void buildListOfFilesInTheFilesDefinitionElement() {
		XmlElement element_courant = null;

		while (xml_definition.traverse()) {

			element_courant = xml_definition.getCurrentElement();
			if ((xml_definition.getCurrentNodeState() == 1)
					|| (xml_definition.getCurrentNodeState() == 2)) {

				if (xml_definition.getElementName(element_courant) == ELEMENT_FILE) {
					String filename_directory = xml_definition.getAttributeValue(element_courant, ATTRIBUTE_DIRECTORY);
					String filename = xml_definition.getAttributeValue(element_courant, ATTRIBUTE_FILENAME);

					File ressource_filename;

					String working_directory_tmp = null;
					if ((filename_directory != null) && (filename_directory.length() != 0)) {
						// The directory is joined with the same separator, so both parts are split
						// again in createFile. Example: directory "in" and filename "a.txt" give
						// "in/a.txt".
						working_directory_tmp = filename_directory + file_separator + filename;
					} else {
						working_directory_tmp = filename;
					}

					ressource_filename = createFile(working_directory_tmp, relative_path);

					String file_id = xml_definition.getAttributeValue(element_courant, ATTRIBUTE_ID);

					// Sans attribut 'encoding', on prend l'encoding de l'element files_definition

					String file_encoding = xml_definition.getAttributeValue(element_courant, ATTRIBUTE_ENCODING);

					// Fallback order is the file attribute, then the files_definition encoding,
					// then ISO-8859-1. An empty attribute counts as absent.
					if ((file_encoding == null) || (file_encoding.length() == 0)) {
						file_encoding = files_encoding;
					}

					// encoding par defaut
					if (file_encoding == null) {
						file_encoding = "ISO-8859-1";
					}

					addFile(ressource_filename, filename, file_id, file_encoding);
				}
			} else if ((xml_definition.getCurrentNodeState() == 0)
					&& xml_definition.getElementName(element_courant) == "files_definition") {
				break;
			}
		}
	}

	public String printListOfFiles() {
		StringBuffer buffer = new StringBuffer();
		for (FileInfos infos : list_of_fileinfos) {
			// One line per file: id, name and absolute path, tab separated.
			buffer.append(infos.file_id).append("\t").append(infos.file_name).append("\t").append(infos.file.getAbsolutePath()).append("\n");
		}

		return buffer.toString();
	}

	/**
	 * Linear search; with duplicate ids, the first one added wins. Returns null when nothing
	 * matches, and a null file_id throws NullPointerException.
	 */
	public FileInfos getFileInfos(String file_id) {
		for (FileInfos infos : list_of_fileinfos) {
			if (file_id.equals(infos.file_id)) {
				return infos;
			}
		}
		return null;
	}

	public File getFile(String file_id) {
		for (FileInfos infos : list_of_fileinfos) {
			if (file_id.equals(infos.file_id)) {
				return infos.file;
			}
		}
		return null;
	}

	public String getFileEncoding(String file_id) {
		for (FileInfos infos : list_of_fileinfos) {
			if (file_id.equals(infos.file_id)) {
				return infos.file_encoding;
			}
		}
		return null;
	}

	public static void main(String[] args) {

		new DefaultPath();

		FilesDefinition xml_file_definition = new FilesDefinition();

		final String REP = "GRACE";
		final String FILENAME = "lpl_mstokens_definition_v_1_0_SR.xml";
		boolean IS_VERBOSE = true;

		File file = new File(DefaultPath.RESSOURCE, REP);
		String configuration_filename_ = FILENAME;

		if (IS_VERBOSE)
			System.out.println("Loading files definition from file " + configuration_filename_ + " in directory " + file + " ...");
		xml_file_definition.loadXmlDefinition(file, configuration_filename_);
		xml_file_definition.buildListOfFiles();
		System.out.println(xml_file_definition.printListOfFiles());
	}

	// ============================================================================================
	// Inner classes
	// ============================================================================================

	/**
	 * Inner class to store information on a file.
	 */
	protected static class FileInfos {

		public final File file; // Actual file
		public final String file_name; // Name of the file
		public final String file_id;
		/**
		 * This default is kept only by the three-argument constructor. The four-argument one
		 * stores the given value, null included.
		 */
		public String file_encoding = "ISO-8859-1"; // encoding

		public FileInfos(File file, String file_name, String file_id) {
			this.file = file;
			this.file_name = file_name;
			this.file_id = file_id;
		}

		public FileInfos(File file, String file_name, String file_id, String file_encoding) {
			this.file = file;
			this.file_name = file_name;
			this.file_id = file_id;
			this.file_encoding = file_encoding;
		}

	}
}
