/*
 * Keeps a lexicon of word forms in a character tree, where each form's node holds category
 * frequency data whose shape depends on data_node_class_type. Records of twelve fields are read
 * from a file: addLexicon adds scaled frequencies onto whatever each form already has, while
 * changeFormsInformationInLexicon first calls replaceBranch with null data for each new form. Both
 * loaders go through addBranch, which fetches or creates the node's data and increments one
 * category. createMSObservationObjects runs after loading: it sums every count table into
 * non_conditional_count_table and swaps each count table for an MSObservation. Lookups normalise
 * special characters, may also try lowercased variants, and merge several hits into one object.
 * The public current_* fields are scratch state that every call overwrites.
 */
package lpl.tal.morphosyntax;

import java.io.File;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileReader;
import lpl.ml.patterns.ViterbiPattern;
import lpl.ml.patterns.ViterbiPatternsModel;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSObservation;
import lpl.tal.patterns.CountTable;
import lpl.util.character.FrenchCharacter;
import lpl.util.tree.CharNode;
import lpl.util.tree.CharTree;

/**
 * The categories definition must be set before any load, because addBranch uses it to size count
 * tables and to compute category indices.
 */
public class MorphosyntacticLexicon {

	/**
	 * Values for additional_information_type: whether the sixth field of each record is passed to
	 * addBranch as the proposition's data.
	 */
	public static final int LOAD_NO_ADDITIONAL_INFORMATION = 0;
	public static final int LOAD_LEMMA = 1;
	
	/**
	 * Values for data_node_class_type, choosing what each tree node stores; MS_OBSERVATION is
	 * accepted only by mergeDataNode.
	 */
	public static final int LIST_OF_PROPOSITIONS = 1;
	public static final int COUNT_TABLE = 2;
	public static final int MS_OBSERVATION = 3;
	public static final int FULL_MORPHOSYNTACTIC_INFORMATION = 4;
	
	/**
	 * Codes for searchForm's ambiguity_type; the two upper-case codes select searches that also
	 * try lowercased variants of the form.
	 */
	public static final int NO_TRANSFORMATION = 0;
	public static final int UPPER_CASE_FIRST_LETTER_TRANSFORMATION = 1;
	public static final int UPPER_CASE_FORM_TRANSFORMATION = 2;

	public CategoriesDefinition categories_definition;
	
	public CharTree	lexicon_tree;	
	
	/**
	 * Fixed at construction; a lexicon cannot switch node types once it holds data.
	 */
	public int data_node_class_type;

	public CharNode current_node;
	public MorphosyntacticPropositionList current_list_of_propositions;
	public Object current_data_node;
	public CountTable current_count_table;
	public MSObservation current_ms_observation;
	public FullMorphosyntacticInformation current_full_ms_information;
	public String current_form;
	public String[] array_of_current_form;
	/**
	 * Collects the tree hits found by the lowercasing searches before they are merged.
	 */
	public Vector	list_of_current_data_node;

	/**
	 * Passed to MSObservation.formsObservation, so it must be set before
	 * createMSObservationObjects runs.
	 */
	public ViterbiPattern non_conditional_viterbi_pattern	= null;

	public int additional_information_type = LOAD_NO_ADDITIONAL_INFORMATION; 
	/**
	 * Set only by createMSObservationObjects, to the total of non_conditional_count_table; it
	 * stays 0 until then, and the log of 0 is negative infinity.
	 */
	public double cumulative_frequency;
	public CountTable non_conditional_count_table = null;
	/**
	 * Only addLexicon adds to this total, which is the denominator in getLogproba.
	 */
	public double total_frequency = 0 ;
	

	// Creation
	public MorphosyntacticLexicon() {
		// Nodes default to count tables.
		this(COUNT_TABLE);
	}

	public MorphosyntacticLexicon(int data_node_class_type) {
		this.lexicon_tree	= new CharTree();
		this.data_node_class_type = data_node_class_type;
		this.total_frequency = 0;
		
	}
	public void setCategoriesDefinition(CategoriesDefinition categories_definition) {
		this.categories_definition = categories_definition;
	}


	
	// Remplace les informations des formes presentes dans le fichier
	public void changeFormsInformationInLexicon (File directory,String file_name,boolean display_flag) {
		changeFormsInformationInLexicon(directory, file_name,  display_flag, null);
	}

	/**
	 * When encoding is null, FileReader picks its own default; a missing file prints a message and
	 * leaves the lexicon unchanged.
	 */
	public void changeFormsInformationInLexicon (File directory,String file_name,boolean display_flag,String encoding) {
		FileReader input_file;

		if (encoding != null) {
			input_file = new FileReader(0,encoding,new File(directory,file_name));
		}
		else {
			input_file = new FileReader(0,directory,file_name);
		}

		if (input_file.exists() == false) {
			System.out.println("File " + file_name + " in directory " + directory.getName() + " not found...");
			return;
		}

		changeFormsInformationInLexicon(input_file, display_flag);
	}
	

	
	/**
	 * Each record is twelve fields read in a fixed order; only form, frequency, category and the
	 * sixth field are used, and frequency must not be null because it is unboxed.
	 */
	public void changeFormsInformationInLexicon(FileReader input_file, boolean display_flag) {
		String form;
		String vc;
		String ms_category;
		String additional_information;
		String mt;
		String comment4;
		String comment5;
		String subcategory;
		String mode;
		String tense;
		String person;

		Integer 	frequency;
		boolean already_present_flag = false;

		String current_form= null ;
		int number_of_forms = 0;

		frequency = null;
		form = null;
		vc = null;
		ms_category = null;
		mt = null;
		comment4 =null;
		comment5 =null;
		subcategory = null;
		mode =null;
		tense =null;
		person =null;

		while (input_file.isEndOfFile() == false) {

			form = input_file.ReadString();

			mt = input_file.ReadString();

			vc = input_file.ReadString();

			frequency = input_file.ReadInteger();

			ms_category = input_file.ReadString();

			additional_information = input_file.ReadString();

			comment4 = input_file.ReadString();

			comment5 = input_file.ReadString();

			subcategory = input_file.ReadString();

			mode = input_file.ReadString();

			tense = input_file.ReadString();

			person =input_file.ReadString();

			
			// Lines for one form must be adjacent: replaceBranch runs only when the form differs
			// from the previous line's, so a form seen again after another form triggers the call
			// again.
			if ((current_form==null) || (!(current_form.equals(form)))) {
				lexicon_tree.upToRootNode();
				
				lexicon_tree.replaceBranch(form.toCharArray(),null);
			}
			current_form = form;



			// With any other additional_information_type, addBranch is not called and the record
			// adds nothing.
			if (additional_information_type==LOAD_NO_ADDITIONAL_INFORMATION) {
				already_present_flag = addBranch(form,ms_category, frequency.intValue(),null);
			}
			else if (additional_information_type==LOAD_LEMMA) {
				already_present_flag = addBranch(form,ms_category,frequency.intValue(),additional_information);
			}


			// Counts forms whose node had no data; with a replaced branch that is usually every
			// distinct form.
			if(already_present_flag == false)
				number_of_forms = number_of_forms + 1;

		}

		input_file.close();

		if(display_flag == true)
			System.out.println("Number of different forms = " + number_of_forms);

	}

	
	

	/**
	 * The int and float overloads all reduce to the float version, with a default factor of 1.
	 */
	public void addLexicon (File directory,String file_name,boolean display_flag)
	{
		addLexicon(directory, file_name, 1, display_flag);
	}

	public void addLexicon (File directory,String file_name,int factor,boolean display_flag)
	{
		addLexicon(directory, file_name, (float) factor, display_flag);
	}

	public void addLexicon (File directory,String file_name,float factor,boolean display_flag)
	{
		addLexicon(directory, file_name,  factor, display_flag,null);
	}

	public void addLexicon (File directory,String file_name,int factor,boolean display_flag,String encoding)
	{
		addLexicon(directory, file_name,  (float) factor, display_flag,encoding);
	}

	public void addLexicon (File directory,String file_name,float factor,boolean display_flag,String encoding)
	{
		FileReader input_file;

		if (encoding != null) {
			input_file = new FileReader(0,encoding,new File(directory,file_name));
		}
		else {
			input_file = new FileReader(0,directory,file_name);
		}

		if (input_file.exists() == false) {
			System.out.println("File " + file_name + " in directory " + directory.getName() + " not found...");
			return;
		}
		// A missing file prints a message and returns before anything is read.
		addLexicon(input_file,factor,display_flag);
	}

	public void addLexicon(FileReader input_file,int factor,boolean display_flag) {
		addLexicon(input_file,(float ) factor,display_flag);
	}

	/**
	 * Unlike changeFormsInformationInLexicon, nothing is cleared here, so loading a second file
	 * adds its frequencies onto those already present.
	 */
	public void addLexicon(FileReader input_file,float factor,boolean display_flag) {
		String form;
		String vc;
		String ms_category;
		String additional_information;
		String mt;
		String comment4;
		String comment5;
		String subcategory;
		String mode;
		String tense;
		String person;

		Integer 	frequency;
		boolean already_present_flag = false;

		
		frequency = null;
		form = null;
		vc = null;
		ms_category = null;
		mt = null;
		comment4 =null;
		comment5 =null;
		subcategory = null;
		mode =null;
		tense =null;
		person =null;

		int number_of_forms = 0;


		while (input_file.isEndOfFile() == false) {

			form = input_file.ReadString();

			mt = input_file.ReadString();
			
			vc = input_file.ReadString();

			frequency = input_file.ReadInteger();

			ms_category = input_file.ReadString();

			additional_information = input_file.ReadString();

			comment4 = input_file.ReadString();

			comment5 = input_file.ReadString();

			subcategory = input_file.ReadString();

			mode = input_file.ReadString();

			tense = input_file.ReadString();

			person =input_file.ReadString();

			if (additional_information_type==LOAD_NO_ADDITIONAL_INFORMATION) {
				// Frequencies are scaled by factor and truncated toward zero: with factor 0.5 and
				// frequency 3, the node gains (int) 1.5 = 1.
				already_present_flag = addBranch(form,ms_category,(int) (factor* frequency.intValue()),null);
			}
			else if (additional_information_type==LOAD_LEMMA) {
				already_present_flag = addBranch(form,ms_category,(int) (factor* frequency.intValue()),additional_information);
			}

			if(already_present_flag == false)
				number_of_forms = number_of_forms + 1;

			// The total keeps the unscaled-by-truncation product, so in the example above
			// total_frequency gains 1.5 while the node gains only 1.
			total_frequency += (factor* frequency.intValue());
		}

		input_file.close();

		if(display_flag == true)
			System.out.println("Number of different forms = " + number_of_forms);

	}

	
	public float getLogOfCumulativeFrequency() {
		return (float) Math.log(cumulative_frequency);
	}

	public CountTable getNonConditionalCountTable() {
		return non_conditional_count_table;
	}



	
	public void setAdditionalInformationType(int additional_information_type) {
		this.additional_information_type = additional_information_type;
	}
	/**
	 * Overwrites any data on the node outright; the return value tells whether the form already
	 * carried data.
	 */
	public boolean addBranch(String form,Object data) {
		boolean already_present_flag = false;

		current_node = lexicon_tree.createRootBranch(form.toCharArray());

		if (current_node.getData() != null) {
			already_present_flag = true;
		}

		lexicon_tree.getCurrentNode().setData(data);
		return already_present_flag;
	}
	/**
	 * Adds frequency to ms_category for form, creating the node's data on first sight; returns
	 * true when the form already had data.
	 */
	public boolean addBranch(String form,String ms_category,int frequency,Object data) {
		boolean already_present_flag = false;

		current_node = lexicon_tree.createRootBranch(form.toCharArray());

		// A fresh node gets empty containers of the configured type; they are attached to the node
		// only after the increment below.
		if (current_node.getData() == null) {
			if (data_node_class_type == COUNT_TABLE) {
				current_count_table = new CountTable(categories_definition.category_index_range);
			}
			else if (data_node_class_type == LIST_OF_PROPOSITIONS) {
				current_list_of_propositions = new MorphosyntacticPropositionList();
			}
			else if (data_node_class_type == FULL_MORPHOSYNTACTIC_INFORMATION) {
				current_count_table = new CountTable(categories_definition.category_index_range);
				current_list_of_propositions = new MorphosyntacticPropositionList();
			}
		}
		else {
			// For FULL_MORPHOSYNTACTIC_INFORMATION the count table and proposition list are
			// unwrapped so both can be incremented in place.
			if (data_node_class_type == COUNT_TABLE) {
				current_count_table = (CountTable) current_node.getData();
			}
			else if (data_node_class_type == LIST_OF_PROPOSITIONS) {
				current_list_of_propositions = (MorphosyntacticPropositionList) current_node.getData();
			}
			else if (data_node_class_type == FULL_MORPHOSYNTACTIC_INFORMATION) {
				current_full_ms_information = (FullMorphosyntacticInformation) current_node.getData();
				current_count_table = (CountTable)current_full_ms_information.getProjectedInformation();
				current_list_of_propositions = current_full_ms_information.propositions;
			}
			already_present_flag = true;
		}

		// incremente la frequence de la categorie
		if (data_node_class_type == COUNT_TABLE) {
			// The count table is keyed by a global category index computed from the category
			// string, while the proposition list below is keyed by the string itself.
			current_count_table.incrementEntry(categories_definition.computeGlobalTreeIndex(ms_category,(byte) 2,0),frequency);
			lexicon_tree.getCurrentNode().setData(current_count_table);
		}
		else if (data_node_class_type == LIST_OF_PROPOSITIONS) {
			current_list_of_propositions.incrementEntry(ms_category,frequency,data);
			lexicon_tree.getCurrentNode().setData(current_list_of_propositions);
		}
		else if (data_node_class_type == FULL_MORPHOSYNTACTIC_INFORMATION) {
			current_count_table.incrementEntry(categories_definition.computeGlobalTreeIndex(ms_category,(byte) 2,0),frequency);
			current_list_of_propositions.incrementEntry(ms_category,frequency,data);
			// A new wrapper is built on every call, but it wraps the same table and list objects,
			// so increments already made are kept.
			current_full_ms_information = new FullMorphosyntacticInformation(current_list_of_propositions,current_count_table);
			lexicon_tree.getCurrentNode().setData(current_full_ms_information);
		}

		return already_present_flag;
	}

	/**
	 * Must run once, after loading: it replaces each node's CountTable with an MSObservation, and
	 * the casts below expect CountTable data.
	 */
	public void createMSObservationObjects() {
		// Sized by the number of global tree categories, so it can sum the per-form tables.
		non_conditional_count_table = new CountTable(categories_definition.number_of_global_tree_categories);

		lexicon_tree.initializeTreeTraversal();
		
		// The loop ends when traverse returns null; nodes without data, such as inner nodes of
		// longer forms, are skipped.
		while ( lexicon_tree.traverse(1,2) != null) {
			current_node = lexicon_tree.getCurrentNode();

			if (current_node.getData() != null) {				
				if (data_node_class_type == COUNT_TABLE) {
					current_count_table = (CountTable) current_node.getData();
					// addObservations returns the summed table, which is reassigned so the sum
					// builds up over the whole tree.
					non_conditional_count_table = non_conditional_count_table.addObservations(current_count_table);
					current_ms_observation = MSObservation.formsObservation(current_count_table,non_conditional_viterbi_pattern,false);
					lexicon_tree.getCurrentNode().setData(current_ms_observation);
				}
				else if (data_node_class_type == FULL_MORPHOSYNTACTIC_INFORMATION) {
					current_full_ms_information = (FullMorphosyntacticInformation) current_node.getData();
					current_count_table = (CountTable) current_full_ms_information.getProjectedInformation();
					non_conditional_count_table = non_conditional_count_table.addObservations(current_count_table);

					current_ms_observation = MSObservation.formsObservation(current_count_table,non_conditional_viterbi_pattern,false);
					current_full_ms_information.setProjectedInformation(current_ms_observation);
					lexicon_tree.getCurrentNode().setData(current_full_ms_information);

				}
			}
			
			// Recomputed on each step, so after the loop it holds the total over all forms.
			cumulative_frequency = non_conditional_count_table.computeTotalNumberOfCategories();

		}
	}
	
	
	public double getTotalFrequency(){
		return total_frequency;
	}

	// (permet d'appeler les differentes methodes d'acces au lexique)
	public Object searchForm(String form,int ambiguity_type) {
		// An unknown ambiguity_type yields null, as if the form were absent.
		if (ambiguity_type == NO_TRANSFORMATION) { 
			return searchFormWithNoTransform(form);
		}
		else if (ambiguity_type == UPPER_CASE_FIRST_LETTER_TRANSFORMATION) {
			return searchFormWithLowerCaseFirstLetterTransform(form);
		}
		else if (ambiguity_type == UPPER_CASE_FORM_TRANSFORMATION) {
			return searchFormWithLowerCaseTransform(form);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the natural log of the form's relative frequency, falling back to one occurrence
	 * when the form is not found.
	 */
	public float getLogproba(String form) {
		float logproba;

		// Fallback for unknown forms, log(1/total): with total_frequency 1000 this is about -6.91;
		// with total_frequency 0 it is positive infinity.
		logproba = - (float) Math.log(total_frequency);


		Object data=null;

		// The exact form is tried first; the lowercased variants are searched only when it is
		// missing.
		data = searchForm(form,NO_TRANSFORMATION);
		if (data == null) {
			data = searchForm(form,UPPER_CASE_FIRST_LETTER_TRANSFORMATION);
		}


		if (data != null) {
			if (data_node_class_type == COUNT_TABLE ) {
				// With total_frequency 1000 and a form seen 10 times, log(10) - log(1000) gives
				// about -4.61.
				logproba = (float) (Math.log(((CountTable) data).getTotalNumberOfOccurences()) - Math.log(total_frequency));
			}
			else if (data_node_class_type == FULL_MORPHOSYNTACTIC_INFORMATION ) {
				logproba = (float) (Math.log(((FullMorphosyntacticInformation) data).getNumberOfOccurrences()) - Math.log(total_frequency));
			}
		}
	
		
		return logproba;
	}
	
	
	
	
	
	// (permet acces tel quel au lexique, sans transformations)
	public Object searchFormWithNoTransform(String form) {
		// The normalised form is also left in current_form.
		current_form = replaceSpecialCharacters(form);
		return getMorphosyntacticInformation(current_form);
	}

	// (remplace les caracteres non pris en compte par CharTree)
	public static String replaceSpecialCharacters(String form) {

		// Spaces become underscores, the typographic apostrophe becomes a plain one, and four
		// other code points are each spelled out as oe or Oe, so lookups and stored keys use the
		// same characters.
		form = form.replace(" ","_");
		form = form.replace("\u2019","'");
		form = form.replace("\u0153","oe");
		form = form.replace("\u009c","oe");
		form = form.replace("\u0152","Oe");
		form = form.replace("\u008c","Oe");

		return form;
	}

	// (acces au lexique avec mise en minuscule de la premiere lettre)
	public Object searchFormWithLowerCaseFirstLetterTransform (String form) {

		// The form as given is looked up first, then every variant returned by FrenchCharacter,
		// and all hits are merged.
		current_form = replaceSpecialCharacters(form);
		list_of_current_data_node = new Vector();

		current_data_node = getMorphosyntacticInformation(current_form);
		if (current_data_node != null) {
			list_of_current_data_node.add(current_data_node);
		}

		// FrenchCharacter may return null, in which case only the original form is searched.
		array_of_current_form = FrenchCharacter.lowerCaseFirstLetterTransformation(current_form);
		if (array_of_current_form != null) {
			for (int i=0; i<array_of_current_form.length; i++) {
				// A form already lowercase comes back unchanged: it was looked up above.
				if (array_of_current_form[i].equals(current_form)) continue;
				current_data_node = getMorphosyntacticInformation(array_of_current_form[i]);
				if (current_data_node != null) {
					list_of_current_data_node.add(current_data_node);
				}
			}
		}

		// Zero hits give null and a single hit is returned as stored, so only two or more hits are
		// merged.
		if (list_of_current_data_node.size() == 0) {
			return null;
		}

		if (list_of_current_data_node.size() == 1) {
			return list_of_current_data_node.get(0);
		}

		current_data_node = mergeDataNode(list_of_current_data_node);

		return current_data_node;
	}


	// (acces au lexique avec mise en minuscule de toutes les lettre)
	public Object searchFormWithLowerCaseTransform (String form) {

		// Same lookup and merge as the first-letter search, with variants from
		// FrenchCharacter.lowerCaseTransformation; variants equal to the original are searched
		// again, not skipped.
		current_form = replaceSpecialCharacters(form);
		list_of_current_data_node = new Vector();

		current_data_node = getMorphosyntacticInformation(current_form);
		if (current_data_node != null) {
			list_of_current_data_node.add(current_data_node);
		}

		// A null result from FrenchCharacter leaves only the exact lookup above.
		array_of_current_form = FrenchCharacter.lowerCaseTransformation(current_form);
		if (array_of_current_form != null) {
			for (int i=0; i<array_of_current_form.length; i++) {
				current_data_node = getMorphosyntacticInformation(array_of_current_form[i]);
				if (current_data_node != null) {
					list_of_current_data_node.add(current_data_node);
				}
			}
		}

		if (list_of_current_data_node.size() == 0) {
			return null;
		}

		if (list_of_current_data_node.size() == 1) {
			return list_of_current_data_node.get(0);
		}

		current_data_node = mergeDataNode(list_of_current_data_node);

		return current_data_node;
	}

	/**
	 * COUNT_TABLE and MS_OBSERVATION share the MSObservation merge because
	 * createMSObservationObjects turns count-table nodes into MSObservation objects.
	 */
	public Object mergeDataNode(Vector input_vector_of_observations) {

		if ((data_node_class_type == COUNT_TABLE) || (data_node_class_type == MS_OBSERVATION)) {

			return MSObservation.mergeObservations(input_vector_of_observations);
			
		}
		else if (data_node_class_type == LIST_OF_PROPOSITIONS) {
			return MorphosyntacticPropositionList.mergeObservations(input_vector_of_observations);
		}
		else if (data_node_class_type == FULL_MORPHOSYNTACTIC_INFORMATION) {
			return FullMorphosyntacticInformation.mergeObservations(input_vector_of_observations);
		}
		else {
			return null;
		}
		
	}



	/**
	 * Looks the form up exactly, without replaceSpecialCharacters, and returns text only for
	 * FullMorphosyntacticInformation nodes, otherwise null.
	 */
	public String printInformation(String form) {
		Object data_node = getMorphosyntacticInformation(form);
		if (data_node == null) {
			return null;
		}


		if (data_node instanceof FullMorphosyntacticInformation) {
			return ((FullMorphosyntacticInformation) data_node).propositions.toString();
		}
		else {
			return null;
		}
	}

	/**
	 * Raw tree lookup; callers are expected to normalise the form with replaceSpecialCharacters
	 * first.
	 */
	public Object getMorphosyntacticInformation(String form) {
		return lexicon_tree.searchFromRoot(form);
	}

	public void setNonConditionalViterbiPattern(ViterbiPattern non_conditional_viterbi_pattern) {
		this.non_conditional_viterbi_pattern =non_conditional_viterbi_pattern;
	}

	/**
	 * Loads a categories definition and a Viterbi pattern, loads a lexicon, then prints the entry
	 * for one form before and after replacing forms from a second file.
	 */
	public static void main(String[] args) {
		new DefaultPath();

		boolean verbose;

		verbose = true;

		// DEFINITION DES CATEGORIES ETIQUETTES //
		File ressources_definition_directory;
		File DFmodel_directory;
		File lexicon_directory;
		String ressources_definition_file_name = "CDTS_v_mars_grace_1_2.xml";
		String viterbi_pattern_file_name;
		String lexicon_file_name;

		CategoriesDefinition categories_definition;
		FormToMorphosyntaxProjection model;

		ressources_definition_directory = new File(DefaultPath.RESSOURCE,"GRACE//08-12-2009//Models");
		DFmodel_directory = ressources_definition_directory;


		categories_definition = new CategoriesDefinition();
		categories_definition.readCategoriesDefinition(ressources_definition_directory, ressources_definition_file_name);
		categories_definition.computeNumberOfTreeCategories();


		// The work goes through a FormToMorphosyntaxProjection built with full node information,
		// and its morphosyntactic_lexicon field is read below.
		model = new FormToMorphosyntaxProjection(FULL_MORPHOSYNTACTIC_INFORMATION);
		model.setCategoriesDefinition(categories_definition);
		
		viterbi_pattern_file_name="vp.txt";
		if (verbose == true)
			System.out.println("Loading non conditional Viterbi pattern from file " + viterbi_pattern_file_name + " in directory " + DFmodel_directory + " ...");
		model.setNonConditionalViterbiPattern(ViterbiPatternsModel.loadNonConditionalViterbiPattern(DFmodel_directory, viterbi_pattern_file_name));

		lexicon_directory = new File(DefaultPath.RESSOURCE,"DICOLPL");
		lexicon_file_name = "lexicon_fr_LPL_17_02_2010.txt";


		if (verbose == true)
			System.out.print("Loading lexicon " + lexicon_file_name + " in directory " + lexicon_directory + " ...");

		model.addLexicon(lexicon_directory,lexicon_file_name,verbose);
		
		System.out.println(model.morphosyntactic_lexicon.printInformation("bon"));
		System.out.println("------------");
		// The second file's entries replace those of forms it lists, so the second print shows the
		// effect of the replacement.
		model.changeFormsInformationInLexicon(lexicon_directory,"cid_adhoc_lexicon_sr_v2.txt",verbose);
		System.out.println(model.morphosyntactic_lexicon.printInformation("bon"));

	}



}
