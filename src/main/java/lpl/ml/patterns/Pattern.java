package lpl.ml.patterns;

import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.util.array.ArrayOfInt;

import talvaLio.TableAccords;

/**
 * A pattern is a sequence of category indexes, pattern_id, plus the table it belongs to, its
 * suffix tree type and its target patterns. pattern_id may be null, and the accessors below treat
 * null as length 0.
 */
public class Pattern {
	

	public static final int I_NON_CONDITIONNE	= 0;
        public TableAccords table_accords;
	/**
	 * Also used by read() as a placeholder table index before the real one is read.
	 */
	public static final int NO_TARGET_PATTERN 	= -1;
        public static final int IS_NOT_A_BIGRAM         = -1;

	/** identifiant du pattern associe i.e. les indices de categories */	
	public int[] pattern_id;
	/** indice de la table de gestion associee a ce pattern */
	public int table_index;
	/** indice du pattern dans les CW_PatternList associes a pattern_id_*/
	public int pattern_index;
	/** le type d'arbre suffixe auquel est rattache ce pattern */
	public int suffix_tree_type;
	/** tableau des indices de patterns cibles associes a ce pattern */
	public int[] target_pattern_array;
	
	
	
	/** Cree un pattern a partir de ses infos */
	public Pattern(int[] pattern_id,int table_index) {
		this.pattern_id = pattern_id;
		this.table_index = table_index;
	}
	
	/** Cree un pattern a partir de ses infos */
	public Pattern(int[] pattern_id, int table_index, int suffix_tree_type) {
		this(pattern_id,table_index);
		this.suffix_tree_type =suffix_tree_type;
	}

    public void setTableAccords(TableAccords table_accords) {
        this.table_accords = table_accords;
    }

	public int getSuffixTreeType() {
		return suffix_tree_type;
	}

	public void setSuffixTreeType(int suffix_tree_type) {
		this.suffix_tree_type = suffix_tree_type;
	}

	/** Retourne le pattern id */
	public int[] getPatternId() {
		return pattern_id;
	}

	/**
	 * Returns -1 for a null id. An empty, non-null array throws.
	 */
	public int getPatternIdLastCategoryIndex() {
		
		if (pattern_id == null)
			return -1;
			
		return pattern_id[pattern_id.length-1];			
	}
	
	public int getPatternIdFirstCategoryIndex() {
		if (pattern_id == null)
			return -1;
		
		return pattern_id[0];
	}

	/** Retourne la chaine correspondant a pattern_id */
	public String getStringId() {
		
		// Builds "<" followed by each index and a "|", with no closing mark. Example: {4,7} gives
		// "<4|7|", and null gives "<|".
		int i = 0;
		String string_pattern_id;
		
		if (pattern_id == null)
			return new String("<|");
		
		string_pattern_id = new String("<");
		
		while (i < pattern_id.length) {
			
			string_pattern_id += pattern_id[i];
			string_pattern_id += "|"; 
			
			i++;
		}				
		
		return string_pattern_id;
	}
	
	/** Retourne la longueur du pattern id */
	public int getLength() {

		if (pattern_id == null)
			return 0;
		
		return pattern_id.length;
	}

	/** Modifie n° table */
	public void setTableIndex(int table_index) {
		this.table_index = table_index;
	}
	
	/** Retourne n° table */
	public int getTableIndex() {
		return this.table_index; 
	}

	/**
	 *  formsSuffix: cree un pattern ID (nouveau) realisant le
	 *  suffixe d'un pattern donne
	 *  @param category_index Indice de categorie
	 *  @param last_pattern pattern prefixe
	 *  @return new int[] Tableau de categories realisant un suffixe de last_pattern
	 */
	public static int[] formsSuffix(int category_index,Pattern last_pattern)
	{
		// Prepends the category. Example: category 9 with pattern {4,7} gives {9,4,7}. A null
		// pattern or id gives {9}.
		int   array_of_categories_size;       // Taille (en nb d'elements) de tableau
		int[] array_of_categories;
		int   category_array_index;            // Position courante dans le tableau

		if ((last_pattern == null) || (last_pattern.getPatternId() == null)) {
			
			array_of_categories = new int[1];
			array_of_categories[0] = category_index;
		    return array_of_categories;
		}

			// Calcul du nb d'elements de la solution suffixe : les categories de last_pattern
		// + la categorie terminale
		array_of_categories_size = 1 + last_pattern.getPatternId().length;

		// Stockage des categories du preambule de la categorie terminale
		// dans la liste en parcourant le patron dont la categorie est issue
		
			// Allocation d'un nouveau tableau
		array_of_categories = new int[array_of_categories_size];

		// Ajout de la categorie terminale
		array_of_categories[0] = category_index;

		// Ajout des categories depuis la categorie _feuille_ vers l'avant
		for(category_array_index = 0; category_array_index < last_pattern.getPatternId().length; category_array_index++)
			array_of_categories[category_array_index + 1] = last_pattern.getPatternId()[category_array_index];
		

		return array_of_categories;
	}

	/**
	 *  Forms prefix: cree un pattern en ajoutant une categorie a un pattern precedent
	 *  @param source_pattern Pattern "prefixe"
	 *  @param new_category_index Indice de la categorie posterieure
	 *  @return new int[] Tableau du pattern "postfixe"
	 */
	public static int[]  formsPrefix(Pattern source_pattern,int new_category_index)
	{
		// Appends the category at the end. Example: {4,7} with 9 gives {4,7,9}. A null source or
		// id gives {9}.
		int           array_of_categories_size;       // Taille (en nb d'elements) de tableau
		int[]    array_of_categories;           //
		int           array_index;                    // Position courante dans le tableau

		array_of_categories = new int[1];

			// Cas d'une source vide ou sans pattern valide: cree un pattern de taille 1
		if ((source_pattern == null) || (source_pattern.getPatternId() == null))
		{
			array_of_categories[0] = new_category_index;
	        return array_of_categories;
		}

		// Calcul du nb d'elements de la solution suffixe : les categories de last_pattern
		// + la categorie terminale
		array_of_categories_size = 1 + source_pattern.getPatternId().length;

		// Stockage des categories du preambule de la categorie terminale
		// dans la liste en parcourant le patron dont la categorie est issue

		// Allocation d'un nouveau tableau
		array_of_categories = new int[array_of_categories_size];

		// Ajout des categories depuis la categorie _feuille terminale_ vers l'avant
		for(array_index = 0; array_index < source_pattern.getPatternId().length; array_index++)
			array_of_categories[array_index] = source_pattern.getPatternId()[array_index];

		// Ajout de la categorie terminale
		array_of_categories[source_pattern.getPatternId().length] = new_category_index;

		return array_of_categories;

	}

	// Accesseur vers l'index du pattern de la table 
	public int getPatternIndex() {

		return this.pattern_index;
	}

	/** Modifie l'indice du pattern */
	public void setPatternIndex(int pattern_index) {

		this.pattern_index = pattern_index;

	}

	// Accesseur vers le(s) pattern(s) cible(s)
	public int[] getTargetPatternArray() {

		return this.target_pattern_array;
	}
	
	/**
	 * Throws if no target array has been set.
	 */
	public int getNumberOfEntries() {
		return this.target_pattern_array.length;
	}

	public int getTargetPatternIndexForEntry(int entry_index) {
		return this.target_pattern_array[entry_index];

	}

	/**
	 * Returns the first matching entry, or -1. Requires the target array to be set.
	 */
	public int searchForTargetPatternEntryIndex(int target_pattern_index) {
		// Retourne l'indice d'entree correspondant au pattern cible
		int entry_index = 0;

		while(entry_index < this.target_pattern_array.length) {
			if (this.target_pattern_array[entry_index] == target_pattern_index)
				return entry_index;
			else
				entry_index++;

		}

		return -1;
	}


   /**
    * Stores the given array itself, so later changes to it are seen here.
    */
   public void setTargetPatternArray(int[] target_pattern_ref) {

	   this.target_pattern_array = target_pattern_ref;
		

	}

   /**
    * The field order here must match read(): index, id, suffix tree type, table index, targets.
    * table_accords is not written.
    */
   public static void write(FileWriter myfw, Pattern myp)
{
    myfw.WriteInteger(myp.pattern_index);
    ArrayOfInt.write(myfw,myp.pattern_id);
	myfw.WriteInteger(myp.suffix_tree_type);
	myfw.WriteInteger(myp.table_index);
	ArrayOfInt.write(myfw,myp.target_pattern_array);
	myfw.WriteEOL();
}

public static Pattern read(FileReader myfr)
{
    // The table index is overwritten just below.
    Pattern myp=new Pattern(null,NO_TARGET_PATTERN);
	myp.pattern_index= myfr.ReadInteger();
	myp.pattern_id=ArrayOfInt.read(myfr);
	myp.suffix_tree_type= myfr.ReadInteger();
	myp.table_index=myfr.ReadInteger();
	myp.target_pattern_array=ArrayOfInt.read(myfr);
   
    return myp;
}

/**
 * Returns the single category only when the id has exactly one element. A null id has length 0, so
 * it returns IS_NOT_A_BIGRAM.
 */
public int getBigramAssociatedCategoryIndex() {

    if (this.getLength()!=1)
        return this.IS_NOT_A_BIGRAM;
    else
        return this.pattern_id[0];
}
}
