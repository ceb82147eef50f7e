/*
 * Holds one XML definition. loadXmlDefinition parses the named file in dir into an XmlData and
 * records that file's absolute path. Both getters return null until it has run.
 */
package lpl.definition;

import java.io.File;

import lpl.xml.XmlData;

public class Definition
{
	public static final String	ELEMENT_FILES_DEFINITION	= "files_definition";
	public String definition_filename;

	protected	XmlData		xml_definition				= null;
	
	public void				loadXmlDefinition(File dir,String filename)
	{
		
		xml_definition 				= new XmlData();
		xml_definition.loadXmlFile(dir,filename);
		definition_filename 		= new File(dir,filename).getAbsolutePath();
		
	}

	public String getXmlTokensDefinitionFilename()
	{
		return definition_filename;
	}

	public XmlData getXmlDefinition()
	{
		return xml_definition;
	}

}
