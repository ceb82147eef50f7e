/*
 * Static helpers over java.io.File: listing a directory's names or files by suffix or regular
 * expression, copying single files and whole trees, deleting trees, checking names, and packing or
 * unpacking zip archives. Each copy moves a file as one byte array read by FileReader in mode 0
 * and written by FileWriter, so memory holds the whole file. Zip work uses FileReader and
 * FileWriter in mode 3 with their entry open and close calls in pairs. GetListFile flattens a tree
 * in two passes, counting and then filling through a shared index. main runs a batch job that
 * copies data files into parallel coded directories, renaming each to 13 characters padded with X.
 */
package lpl.io.file;

import java.io.File;
import java.util.Vector;
import java.util.zip.ZipEntry;

public class FileUtils
{
/**
 * Characters IsValide rejects anywhere in a name: path separators, the colon, wildcards, the
 * double quote and angle brackets.
 */
final static public String[] caracteresInvalide =
{"\\","/",":","*","?","\"","<",">"};

/** Retourne la liste des noms de fichier ayant la terminaison suffix du repertoire
    passé en paramètre f
    @param f un fichier qui doit être un repertoire
    @param suffix une chaine de caractères
    @return un vecteur de noms de fichiers, null si le fichier passé en paramètre
    n'est pas un repertoire */
static public Vector getSuffixListOfFileNames(File f, String suffix)
{
// Only bare names are returned, in listFiles order; a missing path or a plain file prints an error
// and gives null. Example: suffix ".txt" keeps "a.txt" but not "a.txt.bak".
if((f!=null)&&(f.exists())&&(f.isDirectory()))
	{
	File[] list = f.listFiles();
	Vector stringList = new Vector();
	for(int i=0;i<list.length;i++)
		{
		String name = list[i].getName();
		if(name.endsWith(suffix)) stringList.add(list[i].getName());
		}
	return stringList;
	}
System.err.println("ERROR : The file "+f.getAbsolutePath()+" is not a directory !");
return null;
}

/** Retourne la liste des fichier correspondant à l'expression reguliere passée en paramètre
	directory: un repertoire
	regex une expression reguliere
*/
 static public Vector getRegexListOfFiles(File directory, String regex)
{

// Unlike the suffix variant, the whole name must match, as String.matches requires, and File
// objects are collected. Example: regex "a.*" keeps "ab" but not "ba".
if((directory!=null)&&(directory.exists())&&(directory.isDirectory()))
	{
		File[] list = directory.listFiles();
		Vector fileList = new Vector();

	for(int i=0;i<list.length;i++)
		{
		if( (list[i].getName()).matches(regex) )
			{
			fileList.add(list[i]);
			}
		}
	return fileList;
	}
System.err.println("ERROR : The file "+directory.getAbsolutePath()+" is not a directory !");
return null;
}

 static public Vector getRegexListOfFilenames(File directory, String regex)
{

	// Same filter as getRegexListOfFiles but returns names only; null for a missing path or a
	// plain file.
	if((directory!=null)&&(directory.exists())&&(directory.isDirectory())) {
		File[] list = directory.listFiles();
		Vector fileList = new Vector();

	for(int i=0;i<list.length;i++)
		if( (list[i].getName()).matches(regex) )
			fileList.add(list[i].getName());

	return fileList;
	}

System.err.println("ERROR : The file "+directory.getAbsolutePath()+" is not a directory !");
return null;
}


/*
Copie le fichier source en un fichier destination
 */
static public void CopieFichier(File source,File destination)
{
// The destination is opened before the source is read; the whole content passes through ReadBytes
// as one array, then both are closed.
FileWriter fichierSortie = new FileWriter(0,destination);
FileReader fichierEntree = new FileReader(0,source);

fichierSortie.WriteBytes(fichierEntree.ReadBytes());
fichierEntree.close();
fichierSortie.close();
}

/*
Copie nomSource contenu dans repSource en nomDest contenu dans repDest
 */
static public void CopieFichier(File repSource, String nomSource, File repDest,String nomDest)
{
// Same copy with each file given as a directory plus a name, so source and destination names may
// differ.
FileWriter fichierSortie = new FileWriter(0,new File(repDest,nomDest));
FileReader fichierEntree = new FileReader(0,new File(repSource,nomSource));

fichierSortie.WriteBytes(fichierEntree.ReadBytes());
fichierEntree.close();
fichierSortie.close();
}

/*
Copie le répertoire source en un répertoire destination
 */
static public void CopieRepertoire(File source,File destination)
{
	// mkdir makes one level only, so the destination's parent must already exist; each recursive
	// call then makes its own subdirectory.
	if(!destination.exists()) destination.mkdir();

System.out.println(source);

	File liste[] = source.listFiles();
	File repertoire = null, fichier = null;
	// listFiles gives null when source is not a readable directory, and then nothing is copied.
	if(liste==null) return;

	for(int i=0; i<liste.length; i++)
	{
	fichier = new File(destination,liste[i].getName());
	System.out.println(fichier);
	// Plain files are copied and subdirectories recurse, so the tree keeps its shape and names
	// under destination.
	if(!liste[i].isDirectory()) CopieFichier(liste[i],fichier);
	else CopieRepertoire(liste[i],fichier);

	}

}

static public void CopieRepertoire(File repSource, String nomSource, String nomDest)
{
// Source and copy sit side by side under one parent; for example (dir, "a", "b") copies dir/a into
// dir/b.
CopieRepertoire(new File(repSource,nomSource),new File(repSource,nomDest));
}


/*
Efface le répertoire rep et ses fichiers et répertoires
 */
static public void EffacerRepertoire(File rep)
{
// Contents are deleted depth first because File.delete fails on a directory that is not empty; a
// null or missing rep does nothing, and failed deletes are not reported.
if((rep!=null)&&(rep.exists()))
	{
	File liste[] = rep.listFiles();
	if(liste != null)
		for(int i=0; i<liste.length; i++)
    	    if(liste[i].isDirectory()) EffacerRepertoire(liste[i]);
    	    else liste[i].delete();
	rep.delete();
	}
}

static public boolean IsValide(String nom)
{
if((nom==null)||nom.length()==0) return false;
// Example: "a.txt" passes, while "a.", " a", "a " and "a/b" are rejected.
if((nom.endsWith("."))||(nom.endsWith(".."))||(nom.endsWith(" "))||(nom.startsWith(" "))) return false;
for(int i=0; i< caracteresInvalide.length; i++)
	if(nom.indexOf(caracteresInvalide[i])!=-1) return false;
return true;
}

static public int GetNbrZipEntry(String source)
{
// Returns 0 for a missing archive, otherwise the entry count, which is -1 when no archive was
// opened.
FileReader zipFile = new FileReader(3,source);
if(!zipFile.exists()) return 0;
int result = zipFile.GetNbrZipEntry();
zipFile.close();
return result;
}


static public void DeZipper(File source,File destination)
{
// Entries come from the archive's list; each file entry is opened in text mode, read whole by
// ReadBytes and written under destination with its stored name.
FileReader fichierSource = new FileReader(3,source);
ZipEntry[] zipEntries = fichierSource.GetListZipEntry();
for(int f=0; f<zipEntries.length;f++)
	{
	// Skips any name with a ".." path segment, such as ../x or a/../b, so no entry is written
	// through a parent-directory step.
	if(zipEntries[f].getName().matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?")) continue;
	// Directory entries are made with mkdir; file entries are written to destination joined with
	// the entry name.
	if(zipEntries[f].isDirectory()) new File(destination,zipEntries[f].getName()).mkdir();
	else
		{
		fichierSource.OuvrirZipEntry(0,zipEntries[f].getName());
		byte[] data = fichierSource.ReadBytes();
		// The entry is closed before writing; the local array still holds the bytes read.
		fichierSource.FermerZipEntry();
		FileWriter fichierDestination = new FileWriter(0,new File(destination,zipEntries[f].getName()));
		fichierDestination.WriteBytes(data);
		fichierDestination.close();
		}
	}
fichierSource.close();
}

static public void Zipper(File source,File zipName)
{
FileWriter fichierDestinationZip = new FileWriter(3,zipName);
byte[] datas;
// GetListFile lists each directory before its contents, so a directory entry is written before the
// files inside it.
File[] files = GetListFile(source);
for(int f=0; f<files.length;f++)
	{
	// Entry names are paths relative to source: for source /r and file /r/d/f.txt, cutting the
	// length of /r plus the separator leaves d/f.txt.
	String name = files[f].getAbsolutePath().substring(source.getAbsolutePath().length()+1);
	if(files[f].isDirectory())
		{
		// A trailing '/' marks a directory entry in the zip format; it gets no data.
		fichierDestinationZip.OuvrirZipEntry(0,name+'/');
		fichierDestinationZip.FermerZipEntry();
		}
	else
		{
		FileReader fichierSource = new FileReader(0,files[f]);
		datas = fichierSource.ReadBytes();
		fichierSource.close();
		fichierDestinationZip.OuvrirZipEntry(0,name);
		fichierDestinationZip.WriteBytes(datas);
		fichierDestinationZip.FermerZipEntry();
		}
	}
fichierDestinationZip.close();
}

static public File[] GetListFile(File rep)
	{
	int[] cpt = new int[1];
	// Counting first sizes the array exactly; cpt is a one-element array so every recursive
	// BuildListFiles call shares and advances the same index.
	File[] result = new File[GetNbrFiles(rep)];
	BuildListFiles(rep,result,cpt);
	return result;
	}

static private int GetNbrFiles(File rep)
	{
	int cpt = 0;
	File[] files = rep.listFiles();
	if(files != null)
		{
		for(int f=0;f<files.length;f++)
			if(files[f].isDirectory())
				cpt += GetNbrFiles(files[f]);
		// Counts every entry, directories included, plus everything below each directory. Example:
		// a folder holding file x and directory d with files y and z gives 2 for d, then 2 + 2 =
		// 4.
		return cpt+files.length;
		}
	return cpt;
	}

static private void BuildListFiles(File rep,File[] result,int[] cpt)
	{
	File[] files = rep.listFiles();
	if(files != null)
		{
		for(int f=0;f<files.length;f++)
			{
			// Each entry is stored before its subtree, giving pre-order such as x, d, y, z, with
			// siblings in listFiles order.
			result[cpt[0]++] = files[f];
			if(files[f].isDirectory())
				BuildListFiles(files[f],result,cpt);
			}
		}
	}
/*
	très spécifique....

	Recopie une arborescence de répertoires en renommant les fichiers EDF
	sur 13 caractères (complétés par des X si nécessaire).
 */

public static void main(String args[])
	{
	// Runs the AC and AL copy routine below.
	stephanie1(args);
	}


public static void stephanie(String args[])
{

DefaultPath DEFAULT = new DefaultPath();

Vector resultatPreTest = null;
Vector resultatPostTest = null;
Vector resultatMS = null;

/* TRAITEMENT DES FICHIERS "RESULTATS PRE TEST" */
File rep = new File("K:\\EYELINK_donn\u00e9es\\MARTINEBlast\\EYELINK_donn\u00e9es\\ecoles\\MATERNELLE");
File repResult = new File("K:\\EYELINK_donn\u00e9es\\MARTINEBlast\\EYELINK_donn\u00e9es\\ecoles\\MATERNELLE_CODEE");
// The output tree mirrors the input: a coded root, then one folder per stage and per section, each
// made with mkdir if absent.
repResult.mkdir();

File section =  new File(rep,"Resultats PRE TEST");
File repCode =  new File(repResult,"Resultats PRE TEST");
repCode.mkdir();

System.out.println("-------------- TEST Resultats PRE TEST");
// pour chaque section
File[] listeSection = section.listFiles();
File sectionCode = null;
File projetCode = null;
File sujetCode = null;
File repDest = null;
String nomSujet = null;
String nom = null;
int cptArobase = 0;

for(int i=0; i<listeSection.length; i++)
	{
	// creation de la section
	section = listeSection[i];
	sectionCode = new File(repCode,section.getName());
	sectionCode.mkdir();
	System.out.println("-------------- SECTION "+section.getName());

	// le tableau des Fichiers EYELINK comforme au masque
	resultatPreTest = FileUtils.getRegexListOfFilenames(section,".*.EDF");
	// A non-directory entry at the section level gives null and is skipped.
	if(resultatPreTest == null) continue;
	for(int j=0;j<resultatPreTest.size();j++)
		{
		nomSujet = (String)resultatPreTest.get(j);
		// partir du deuxieme caractere, garder les 5 derniers caracteres
		int longueurEffective = nomSujet.indexOf('_');
		// Example: "A1234_x9.EDF" keeps "1234" from index 1 up to the '_' plus the tail "9.EDF", 9
		// characters, so 4 X are inserted for "1234XXXX9.EDF".
		nom = nomSujet.substring(1,longueurEffective)+
				nomSujet.substring(nomSujet.length()-5,nomSujet.length());

		// Short names are padded with X between the kept stem and the tail to reach 13; longer
		// ones keep eight characters from index 1 plus the tail, also 13.
		if(nom.length()<=13)
			{
			String suffixe = new String();
			for(int k=nom.length();k<13;k++) suffixe += "X";
			nom = nomSujet.substring(1,longueurEffective)+
				suffixe + nomSujet.substring(nomSujet.length()-5,nomSujet.length());
			}
		else if(nom.length()>13)
			nom = nomSujet.substring(1,9)+ nomSujet.substring(nomSujet.length()-5,nomSujet.length());

		// An existing target is only logged, never overwritten; a copied name other than 13
		// characters prints ERROR.
		if( (new File(sectionCode,nom)).exists() )
			{System.out.println("File exists : "+nomSujet+"\t"+longueurEffective+"\t"+nom);
			}
		else
			{
			CopieFichier(section,nomSujet,sectionCode,nom);
			System.out.println("File\t"+nomSujet+"\t"+nom+"\t"+nom.length());
			if(nom.length() != 13)
				System.out.println("ERROR");
			}
		}
	}

/* TRAITEMENT DES FICHIERS "RESULTATS POST TEST" */

section =  new File(rep,"ResultatsPostTest");
repCode =  new File(repResult,"ResultatsPostTest");
repCode.mkdir();

System.out.println("-------------- TEST ResultatsPostTest");
// pour chaque section
listeSection = section.listFiles();

for(int i=0; i<listeSection.length; i++)
	{
	// creation de la section
	section = listeSection[i];
	sectionCode = new File(repCode,section.getName());
	sectionCode.mkdir();
	System.out.println("-------------- SECTION "+section.getName());

	// le tableau des Fichiers EYELINK comforme au masque
	resultatPostTest = FileUtils.getRegexListOfFilenames(section,".*.EDF");
	for(int j=0;j<resultatPostTest.size();j++)
		{
		nomSujet = (String)resultatPostTest.get(j);
		// nom de la section, puis le nom du fichier a partir du deuxieme caractere
		int longueurEffective = nomSujet.indexOf('.')-1;
		// The stem runs from index 1 to two before the '.'. Example: section "S1" and "A123B.EDF"
		// give "S1" + "123" + "B.EDF", 10 characters, padded to "S1123XXXB.EDF".
		nom = section.getName()+nomSujet.substring(1,longueurEffective)+
				nomSujet.substring(nomSujet.length()-5,nomSujet.length());

		// The long form keeps six characters from index 1, so its length is 11 plus the section
		// name's.
		if(nom.length()<=13)
			{
			String suffixe = new String();
			for(int k=nom.length();k<13;k++) suffixe += "X";
			nom = section.getName()+nomSujet.substring(1,longueurEffective)+
				suffixe + nomSujet.substring(nomSujet.length()-5,nomSujet.length());
			}
		else if(nom.length()>13)
			nom = section.getName()+nomSujet.substring(1,7)+ nomSujet.substring(nomSujet.length()-5,nomSujet.length());


		if( (new File(sectionCode,nom)).exists() )
			{System.out.println("File exists : "+nomSujet+"\t"+longueurEffective+"\t"+nom);
			}
		else
			{
			CopieFichier(section,nomSujet,sectionCode,nom);
			System.out.println("File : "+nomSujet+"\t"+nom+"\t"+nom.length());
			if(nom.length() != 13)
				System.out.println("ERROR");
			}
		}
	}
System.exit(0);

/* TRAITEMENT DES FICHIERS "MS" contenus dans "RESULTAT POST TEST" */

File repMS = new File(new File(rep,"ResultatsPostTest"),"MS");
repCode = new File(repCode,"MS");
repCode.mkdir();

// le tableau des Fichiers EYELINK comforme au masque
resultatMS = FileUtils.getRegexListOfFilenames(repMS,".*.EDF");
for(int j=0;j<resultatMS.size();j++)
	{
	String nomMS = (String)resultatMS.get(j);
	System.out.println("File : "+nomMS);
	CopieFichier(repMS,nomMS,repCode,nomMS);
	}
}


public static void stephanie1(String args[])
{

DefaultPath DEFAULT = new DefaultPath();

Vector resultatAC = null;
Vector resultatAL = null;

/* TRAITEMENT DES FICHIERS "AC" */
File section = new File("K:\\EYELINK_donn\u00e9es\\MARTINEBlast\\EYELINK_donn\u00e9es\\ecoles\\AC");
// AC files are copied from each section folder into a matching folder under the coded root, which
// mkdir creates if absent.
File repCode = new File("K:\\EYELINK_donn\u00e9es\\MARTINEBlast\\EYELINK_donn\u00e9es\\ecoles\\AC_CODEE");
repCode.mkdir();

System.out.println("AC");
// pour chaque section
File[] listeSection = section.listFiles();
File sectionCode = null;
File projetCode = null;
File sujetCode = null;
File repDest = null;
String nomSujet = null;
String nom = null;
int cptArobase = 0;

for(int i=0; i<listeSection.length; i++)
	{
	// creation de la section
	section = listeSection[i];
	sectionCode = new File(repCode,section.getName());
	sectionCode.mkdir();
	System.out.println("-------------- SECTION "+section.getName());

	// le tableau des Fichiers EYELINK comforme au masque
	resultatAC = FileUtils.getRegexListOfFilenames(section,".*.EDF");
	for(int j=0;j<resultatAC.size();j++)
		{
		nomSujet = (String)resultatAC.get(j);
		// nom de la section, puis le nom du fichier, puis les 5 derniers caracteres
		int longueurEffective = nomSujet.indexOf('.')-1;
		// Here the stem starts at index 0, so the first character is kept. Example: section "G"
		// and "AB12C.EDF" give "G" + "AB12" + "C.EDF", 10 characters, padded to "GAB12XXXC.EDF".
		nom = section.getName()+nomSujet.substring(0,longueurEffective)+
				nomSujet.substring(nomSujet.length()-5,nomSujet.length());



		// Long names keep the first six characters, making 11 plus the section name's length.
		if(nom.length()<=13)
			{
			String suffixe = new String();
			for(int k=nom.length();k<13;k++) suffixe += "X";
			nom = section.getName()+nomSujet.substring(0,longueurEffective)+
				suffixe + nomSujet.substring(nomSujet.length()-5,nomSujet.length());
			}
		else if(nom.length()>13)
			nom = section.getName()+nomSujet.substring(0,6)+ nomSujet.substring(nomSujet.length()-5,nomSujet.length());

		// Existing targets are logged and left in place, so a rerun copies only new files.
		if( (new File(sectionCode,nom)).exists() )
			{System.out.println("File exists : "+nomSujet+"\t"+longueurEffective+"\t"+nom);
			}
		else
			{
			CopieFichier(section,nomSujet,sectionCode,nom);
			System.out.println("File\t"+nomSujet+"\t"+nom+"\t"+nom.length());
			if(nom.length() != 13)
				System.out.println("ERROR");
			}
		}
	}

/* TRAITEMENT DES FICHIERS "AL" */

 File repAL = new File("K:\\EYELINK_donn\u00e9es\\MARTINEBlast\\EYELINK_donn\u00e9es\\ecoles\\AL");

// AL files follow the same scheme under their own coded root.
File repCodeAL = new File("K:\\EYELINK_donn\u00e9es\\MARTINEBlast\\EYELINK_donn\u00e9es\\ecoles\\AL_CODEE");
repCodeAL.mkdir();

System.out.println("AL");
// pour chaque section
listeSection = repAL.listFiles();

for(int i=0; i<listeSection.length; i++)
	{
	// creation de la section
	section = listeSection[i];
	sectionCode = new File(repCodeAL,section.getName());
	sectionCode.mkdir();
	System.out.println("-------------- SECTION "+section.getName());

	// le tableau des Fichiers EYELINK comforme au masque
	resultatAL = FileUtils.getRegexListOfFilenames(section,".*.EDF");
	for(int j=0;j<resultatAL.size();j++)
		{
		nomSujet = (String)resultatAL.get(j);
		// nom de la section, puis le nom du fichier, puis les 5 derniers caracteres
		int longueurEffective = nomSujet.indexOf('.')-1;
		nom = section.getName()+nomSujet.substring(0,longueurEffective)+
				nomSujet.substring(nomSujet.length()-5,nomSujet.length());

		// Example of the long form: section "GH" and "ABCDEFGH1.EDF" first give 15 characters, so
		// the name becomes "GH" + "ABCDEF" + "1.EDF", 13 characters.
		if(nom.length()<=13)
			{
			String suffixe = new String();
			for(int k=nom.length();k<13;k++) suffixe += "X";
			nom = section.getName()+nomSujet.substring(0,longueurEffective)+
				suffixe + nomSujet.substring(nomSujet.length()-5,nomSujet.length());
			}
		else if(nom.length()>13)
			nom = section.getName()+nomSujet.substring(0,6)+ nomSujet.substring(nomSujet.length()-5,nomSujet.length());


		// Existing targets are skipped; a length other than 13 prints ERROR after the copy.
		if( (new File(sectionCode,nom)).exists() )
			{System.out.println("File exists : "+nomSujet+"\t"+longueurEffective+"\t"+nom);
			}
		else
			{
			CopieFichier(section,nomSujet,sectionCode,nom);
			System.out.println("File : "+nomSujet+"\t"+nom+"\t"+nom.length());
			if(nom.length() != 13)
				System.out.println("ERROR");
			}
		}
	}
}

}
