/*
 * Reads, rewrites and exports syntactic tree annotations held as XML, where nested "category"
 * elements under a "sample" element form sentence trees whose leaves carry a word form and a
 * feature string. Most methods walk the inherited xml_data with initializeTreeTraversal and
 * traverse, branching on the node state to collect forms, category codes, columns or child
 * positions. Mutating methods collect positions during the walk and remove them at a later closing
 * tag. The static createOutput methods build new documents from factorized tree sequences, while
 * toTreeBuilder loads each input file into dxml and loadSyntFile turns it into a tree-builder text
 * file.
 */
package lpl.tal.format;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileColumns;
import lpl.io.file.FileReader;
import lpl.io.file.FileUtils;
import lpl.io.file.FileWriter;
import lpl.ml.patterns.ItemScore;
import lpl.ml.patterns.TreeSequenceFactorizer;
import lpl.statistics.LevenshteinDistance;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.MSObservation;
import lpl.tal.morphosyntax.FullMorphosyntacticInformation;
import lpl.tal.morphosyntax.MorphosyntacticPropositionList;
import lpl.tal.tokenizer.TokenRealization;
import lpl.util.tree.IntNode;
import lpl.util.tree.TreeTeX;
import lpl.util.vector.IntVector;
import lpl.xml.XmlData;
import lpl.xml.XmlElement;

public class FormatSYNT extends FormatGEN
{
	static public final String ELEMENT_CATEGORY = "category";
	static public final String ELEMENT_SAMPLE = "sample";

	public static final String ELEMENT_TIME = "time";
	public static final String ATTRIBUTE_CATEGORY_LABEL = "label";
	public static final String ATTRIBUTE_CATEGORY_FEATURES = "features";
	public static final String ATTRIBUTE_CATEGORY_FORM = "form";
	public static final String ATTRIBUTE_CATEGORY_LEMMA = "lemma";
	public static final String ATTRIBUTE_CATEGORY_INDEX = "index";

	public static final String ATTRIBUTE_TIME_INDEX = "index";
	public static final String ATTRIBUTE_TIME_START = "start";
	public static final String ATTRIBUTE_TIME_END = "end";

	public static final String ATTRIBUTE_NODE_INDEX = "node_index";
	public static final String ATTRIBUTE_SENTENCE_INDEX = "sentence_index";

	public static final String VALUE_LABEL_SENTENCE = "SENT";
	
	public static final String ATTRIBUTE_CATEGORY_COMMENT = "comment";

	public static final String VALUE_LABEL_TREE = "tree";

	
	public static final String ATTRIBUTE_CATEGORY_CORRECTED = "corrected";

	// XmlData traversal states: 1 = opening tag, 2 = empty element, 0 = closing tag.

	public FormatSYNT() {		
		super();
	};

	public FormatSYNT(File directory,String filename)
	{
		super(directory,filename);
	};

	/**
	 * These fields carry state between toTreeBuilder, loadSyntFile and selectTreeTeX: loadSyntFile
	 * reads directory_entree, filename, directory_sortie and dxml, so they must be set before it
	 * runs, and it opens fichierTreeBuilder itself. dxml is separate from the inherited xml_data
	 * that the other methods use.
	 */
	public File directory_entree;
	public String filename;
	public File directory_sortie;
	public FileWriter fichierTreeBuilder; 
	public XmlData dxml;
	/**
	 * Set by removeUncorrectedTrees to the number of "tree" or "SENT" elements kept across the
	 * whole document; main saves a file only when this is above zero.
	 */
	public int corrected_tree_count = 0;

	

	/**
	 * Converts every plain file in a fixed input directory into a tree-builder file in a fixed
	 * output directory, creating the output directory when it is absent.
	 */
	public void toTreeBuilder()
	{
		directory_entree = new File("C://Documents and Settings//user//Bureau//Ressource191208//SYNT_COMPLETE//2008-12-15");
		filename = "M652.etiq.grace_treeB_10CORR.lgram.xml";
		directory_sortie = new File("C://Documents and Settings//user//Bureau//Ressource191208//SYNT_COMPLETE//TB-2008-12-15");

		if (directory_sortie.exists()==false)
		{
			try {
				directory_sortie.mkdir();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Names and File objects are paired by index in the loop below, so both listings must come
		// back in the same order.
		String files[] =directory_entree.list();
		File ficher[] =directory_entree.listFiles();

		for(int i=0;i<files.length;i++){
			// Directories and names ending in "~" are skipped; filename is overwritten here, so
			// the value assigned above only matters if the loop body never runs.
			if (ficher[i].isFile() && !files[i].endsWith("~")){
				filename = files[i];
				System.out.println(filename);
				// A fresh XmlData per file keeps one file's elements from carrying over into the
				// next output.
				dxml = new XmlData();
				dxml.loadXmlFile(directory_entree,filename);
				loadSyntFile();
			}
		}
	}





	public static void main(String[] args) {


		// DefaultPath is instantiated before its static RESSOURCE is read to build every path
		// below.
		new DefaultPath();
		File lexicon_file;		
		lexicon_file = new File(DefaultPath.RESSOURCE,"GRACE");	
		String lexicon_filename = "CDTS_v_synt_1_1.xml";
		CategoriesDefinition categories_definition;

		categories_definition = new CategoriesDefinition();
		categories_definition.readCategoriesDefinition(lexicon_file,lexicon_filename);
		categories_definition.computeNumberOfTreeCategories();
		
		FormatSYNT formatSYNT;

		File inputDirectory;

		inputDirectory = new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE//2008-09-04");
		String suffix_sym = "lgram.xml";
		Vector list_of_files_vect = new Vector();
		// Only files whose names end with "lgram.xml" are processed.
		list_of_files_vect = FileUtils.getSuffixListOfFileNames(inputDirectory,suffix_sym);

		File outputDirectory;
		outputDirectory = new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE//2008-10-01");
		if (outputDirectory.exists()==false){
			try {
				outputDirectory.mkdir();
			}
			catch (Exception e){
				e.printStackTrace();
			}	
		}

		for (int i=0; i < list_of_files_vect.size(); i++)
		{
			inputDirectory = new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE//2008-09-04");
			String input_filename = (String)list_of_files_vect.get(i);
			formatSYNT = new FormatSYNT(inputDirectory,input_filename);
			// The order matters: removeUncorrectedTrees sets corrected_tree_count, which the save
			// test reads, and punctuation is moved only within the trees that remain.
			formatSYNT.removeUncorrectedTrees();
			formatSYNT.rearrangePunctuationPositions();
			// A file whose trees were all marked uncorrected is not written, so the output
			// directory holds only files with at least one kept tree.
			if (formatSYNT.corrected_tree_count > 0)
				formatSYNT.saveXmlFile(new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE//2008-10-01"),input_filename);
		}
		
	}



	/**
	 * Builds two parallel vectors from the leaves, so entry k of forms and entry k of
	 * category_representations describe the same token in document order.
	 */
	public FormatCOLS toCOLS()
	{
		FormatCOLS fcols = new FormatCOLS();
		XmlElement element;
		String form;
		String features;

		fcols.forms = new Vector();
		fcols.category_representations = new Vector();

		element = null;
		form = null;
		features = null;

		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element=xml_data.getCurrentElement();
			// Only opening and empty visits are used, so each element is counted once and never
			// again at its closing tag.
			if ((xml_data.getCurrentNodeState() == 1) ||
					(xml_data.getCurrentNodeState() == 2))
			{
				if (xml_data.getElementName(element).equals(ELEMENT_CATEGORY))
				{
					form = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_FORM);
					features = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_FEATURES);
					// An element counts as a token only when it has both a form and a feature
					// string; internal nodes without them are skipped.
					if ((form != null) && (features != null)) {
						fcols.forms.add(form);
						fcols.category_representations.add(features);
					}
				}
			}
		}

		return (fcols);
	}

	/**
	 * Shorthand for appendText with a new vector, returning the forms under one node.
	 */
	public Vector getText(String index) {
		Vector v;

		v = appendText(null,index);
		return(v);
	}

	/**
	 * Appends, in document order, the forms of the node whose node_index equals the argument and
	 * of all its descendants. in_node is raised on the matching opening visit and lowered when
	 * that element closes. Passing an existing vector lets forms from several nodes accumulate.
	 * For example, a phrase node holding leaves "le" and "chat" appends ["le", "chat"].
	 */
	public Vector appendText(Vector v,String node_index) 
	{
		XmlElement element;
		XmlElement current;
		String form;
		int in_node;
		String value1,value2;
		
		if (v == null) v = new Vector();
		
		element = null;
		value1 = value2 = null;
		form = null;
		in_node = 0;
		current = null;
		
		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element=xml_data.getCurrentElement();
			if ((xml_data.getCurrentNodeState() == 1) ||
					(xml_data.getCurrentNodeState() == 2))

			{	if (xml_data.getElementName(element).equals(ELEMENT_CATEGORY))
			{	
				value1 = xml_data.getAttributeValue(element, ATTRIBUTE_NODE_INDEX);
				if ((value1 != null) && (value1.equals(node_index)) ) {
					in_node = 1;
					current = element;
				}
				if (in_node != 0) {
					form = xml_data.getAttributeValue(element,ATTRIBUTE_CATEGORY_FORM);
					if (form != null) v.add(form);
				}
				// An empty matching element gets no closing visit, so capture has to end right
				// after it is read; the test is by object identity with the matched element.
				if ((element == current) && (xml_data.getCurrentNodeState() == 2)) in_node = 0;
			}
			}
			else {
				if (xml_data.getCurrentNodeState() == 0) 
				{
					// At a closing visit the node_index is read again so that only the end of the
					// matched node, not of one of its children, stops capture.
					value2 = xml_data.getAttributeValue(element, ATTRIBUTE_NODE_INDEX);
					if ((value2 != null) && (value2.equals(node_index)) )
					{
						in_node = 0;
					}

				}
			}
		}

		return(v);
	}


	/**
	 * Turns each leaf with both form and features into a TokenRealization whose position index
	 * counts only such leaves, so the tokens are numbered 0, 1, 2 in order.
	 */
	public Vector<TokenRealization> toListOfTokens(CategoriesDefinition cdefinition)
	{
		Vector list;
		XmlElement element;
		String features;
		String form;
		MorphosyntacticPropositionList list_of_features;

		TokenRealization token_realization;
		int index;

		element = null;
		token_realization = null;
		form = null;
		features = null;
		index = 0;
		list_of_features = null;
		
		list = new Vector();

		index = 0;

		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element=xml_data.getCurrentElement();

			if ((xml_data.getCurrentNodeState() == 1) ||
					(xml_data.getCurrentNodeState() == 2))
			{	
				if (xml_data.getElementName(element).equals(ELEMENT_CATEGORY))
				{
					form = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_FORM);
					features = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_FEATURES);

					if ((form != null) && (features != null)) {
						token_realization = new TokenRealization(-1,form,index);

						// The feature string goes into a proposition list with a count of 1 and is
						// wrapped together with the observation that formsObservation computes for
						// it.
						list_of_features = new MorphosyntacticPropositionList();
						list_of_features.incrementEntry(features,1);
						token_realization.setData(new FullMorphosyntacticInformation(list_of_features,MSObservation.formsObservation(cdefinition, features,false)));

						list.add(token_realization);
						index++;
					}
				}
			}

		}

		return(list);
	}


	/**
	 * Encodes the tree as a flat sequence of global tree indexes: an element without a form gives
	 * code 1 when it opens, an element with a form gives code 2, and every closing visit gives
	 * code 3. A sentence S holding one leaf N therefore yields [G(S,1), G(N,2), G(S,3)].
	 */
	public IntVector toListOfCategoryIndexes(CategoriesDefinition cdefinition)
	{
		XmlElement element;
		IntVector list_of_category_indexes;
		String features;
		String label;
		String form;

		int index;

		element = null;
		features = null;
		index = 0;
		label = null;
		form = null;

		index = 0;

		list_of_category_indexes = new IntVector();
		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element=xml_data.getCurrentElement();
			if (xml_data.getElementName(element).equals(ELEMENT_CATEGORY)) {
				form = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_FORM);
				features = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_FEATURES);
				label = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL);
				// The category index is taken from the feature string when present, otherwise from
				// the label used as an id.
				if (features != null) index = cdefinition.computeIndex(features);
				else index = cdefinition.computeIndexFromId(label);

				if ((xml_data.getCurrentNodeState() == 1) ||
						(xml_data.getCurrentNodeState() == 2))
				{
					if (form == null) list_of_category_indexes.add(cdefinition.getGlobalTreeIndex(index, (byte) 1,0));
					else list_of_category_indexes.add(cdefinition.getGlobalTreeIndex(index, (byte) 2,0));
				}
				else 	list_of_category_indexes.add(cdefinition.getGlobalTreeIndex(index, (byte) 3,0));
			}
		}

		return(list_of_category_indexes);
	}

	/**
	 * Static so compareSample can encode another object's XmlData with it. Unlike
	 * toListOfCategoryIndexes, the code follows the node state: opening gives 1, empty gives 2 and
	 * closing gives 3, and the label stands in for the features when no feature string is present.
	 */
	public static IntVector computeMSSequenceIndexes(CategoriesDefinition cdefinition,XmlData xml_data) 
	{
		String features,label;
		IntVector ms_sequence_indexes;
		XmlElement element ;
		int index;
		element = null;
		features = label = null;

		ms_sequence_indexes = new IntVector();
		index = -1;
		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element=xml_data.getCurrentElement();		
			if (xml_data.getElementName(element).equals(FormatSYNT.ELEMENT_CATEGORY)) {
				features = xml_data.getAttributeValue(element, FormatSYNT.ATTRIBUTE_CATEGORY_FEATURES);
				label = null; if (features == null) label = xml_data.getAttributeValue(element, FormatSYNT.ATTRIBUTE_CATEGORY_LABEL);
				if (features == null) features = label;
				if (xml_data.getCurrentNodeState() == 1)
					index = cdefinition.computeGlobalTreeIndex(features,(byte) 1, 0);
				else if (xml_data.getCurrentNodeState() == 2)
					index = cdefinition.computeGlobalTreeIndex(features,(byte) 2, 0);
				else if (xml_data.getCurrentNodeState() == 0)
					index = cdefinition.computeGlobalTreeIndex(features,(byte) 3, 0);					
				ms_sequence_indexes.add(index);	
			}
		}
		return(ms_sequence_indexes);
	}
	
	/**
	 * Counts the elements carrying the given label, once each, because closing visits are ignored.
	 * searched_label must not be null, while elements without a label are simply not counted.
	 */
	public int computeNumberOfCategoriesWithLabel(String searched_label)
	{
		XmlElement element;
		String label;

		element = null;
		label = null;

		int nb_trees = 0;
		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element=xml_data.getCurrentElement();
			if (xml_data.getElementName(element).equals(ELEMENT_CATEGORY)) {
				label = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL);
				if ((xml_data.getCurrentNodeState() == 1) ||
						(xml_data.getCurrentNodeState() == 2))
					if (searched_label.equals(label)) nb_trees++;
			}
		}

		return(nb_trees);
	}

	/**
	 * Distributes the SENT trees over several copies of the document in consecutive runs. With 10
	 * sentences and parts 3, nb_trees_part1 is 10/3+1 = 4 and nb_trees_part2 is 3-(12-10)/4 = 3.
	 * Four copies are made, and sentences go to them in runs of 3, 3, 3 and 1.
	 */
	public FormatSYNT [] split(int parts)
	{
		FormatSYNT result[];
		int nb_trees;
		int idx;
		int nb_trees_part1;
		int nb_trees_part2;
		int tree_index;
		int parts_index;

		nb_trees = computeNumberOfCategoriesWithLabel(VALUE_LABEL_SENTENCE);
		nb_trees_part1 = nb_trees / parts + 1;
		nb_trees_part2 = parts - ((parts*nb_trees_part1-nb_trees)/(nb_trees_part1));

		System.out.println(nb_trees+"  "+nb_trees_part1+"   "+nb_trees_part2);

		result = new FormatSYNT [nb_trees_part1];
		for (idx=0 ; idx < nb_trees_part1 ; idx++)
		{
			// Each copy starts as a light copy of the whole document. Its cursor then goes down to
			// the root's first child, whose children are removed, leaving an empty container for
			// the sentences.
			result[idx] = new FormatSYNT();
			result[idx].xml_data = xml_data.lightCopy();
			result[idx].xml_data.initializeTreeTraversal();
			result[idx].xml_data.downToChild(0);
			result[idx].xml_data.removeChildNodes();
		}

		XmlElement element;
		String label;

		element = null; label = null;
		tree_index = parts_index = 0;

		xml_data.initializeTreeTraversal();
		while(xml_data.traverse()) {
			element = xml_data.getCurrentElement();
			if (xml_data.getElementName(element).equals(FormatSYNT.ELEMENT_CATEGORY)) {
				label = xml_data.getAttributeValue(element, FormatSYNT.ATTRIBUTE_CATEGORY_LABEL);
				if (FormatSYNT.VALUE_LABEL_SENTENCE.equals(label)) {
					// parts_index moves on once tree_index crosses a multiple of nb_trees_part2.
					// The check runs on opening and closing visits alike but advances by at most
					// one per visit.
					if (tree_index/nb_trees_part2 != parts_index) parts_index++;
					// A sentence is added only on its opening visit, so each tree is placed once.
					if (xml_data.getCurrentNodeState() == 1) {
						result[parts_index].xml_data.addChildElement(element);
						tree_index++;
					}
				}
			}
		}


		// Each copy's cursor is moved back up from the container it was left in during filling.
		for (idx = 0 ; idx < nb_trees_part1 ; idx++)
			result[idx].xml_data.up();

		return(result);
	}


	/**
	 * Index strings have the form "sample:sentence:node"; "3:12:40" gives sample 3. A string with
	 * too few fields or a non-numeric field makes this and the two methods below throw.
	 */
	static public int getSampleIndex(String index)
	{
		String fields[];

		fields = index.split(":");
		return(Integer.parseInt(fields[0]));
	}

	static public int getSentenceIndex(String index)
	{
		String fields[];

		fields = index.split(":");
		return(Integer.parseInt(fields[1]));
	}

	static public int getNodeIndex(String index)
	{
		String fields[];

		fields = index.split(":");
		return(Integer.parseInt(fields[2]));
	}

	/**
	 * Removes sentences chosen by to_be_removed[sample][sentence], read from each SENT element's
	 * sentence_index attribute. When review is true the marked sentences are removed; when it is
	 * false the unmarked ones are. Positions are only collected during the walk and removed
	 * afterwards, so the traversal never runs over a list that is shrinking. Returns the number
	 * removed.
	 */
	public int removeSentences(boolean to_be_removed[][],boolean review)
	{
		XmlData xml_data;
		XmlElement element;
		String label,candidate_sentence_index,samplestr;
		int sample_index,sentence_index;
		IntVector list_of_deleted_positions;
		int child_index;
		int ndeleted;

		xml_data = this.xml_data;
		element = null;
		label = null;
		samplestr = null;
		sample_index = sentence_index = 0;
		list_of_deleted_positions = new IntVector();
		child_index = 0;
		ndeleted = 0;

		xml_data.initializeTreeTraversal();
		while(xml_data.traverse()) {
			element = xml_data.getCurrentElement();
			if ((xml_data.getCurrentNodeState() == 1) ||
					(xml_data.getCurrentNodeState() == 2)) {
				if (xml_data.getElementName(element) == ELEMENT_CATEGORY) {
					label = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL);
					if ((label != null) && label.equals(VALUE_LABEL_SENTENCE)) {
						candidate_sentence_index = xml_data.getAttributeValue(element,ATTRIBUTE_SENTENCE_INDEX);
						sentence_index = getSentenceIndex(candidate_sentence_index);
						sample_index = getSampleIndex(candidate_sentence_index);
						if (to_be_removed[sample_index][sentence_index] == true) {
							if (review == true) {
								list_of_deleted_positions.add(xml_data.getCurrentElementIndex());
								ndeleted++;
							}
						}
						else {
							if (review == false) {
								list_of_deleted_positions.add(xml_data.getCurrentElementIndex());			
								ndeleted++;
							}
						}
					}
				}
			}
		}

		// The collected indexes are applied to the children of the sample element, so SENT
		// elements must be direct children of it for the positions to line up.
		xml_data.initializeTreeTraversal();
		xml_data.downToChild(ELEMENT_SAMPLE); 

		xml_data.removeChildNodesAt(list_of_deleted_positions);

		this.xml_data = xml_data;

		return(ndeleted);

	}


	/**
	 * Returns the node_index values of the elements whose label matches the whole regular
	 * expression, so "N" does not select a label "NP" but "N.*" does. An element without a
	 * node_index contributes a null entry.
	 */
	public Vector getListOfNodeIdMatchingRegex(String regular_expression)
	{
		XmlData xml_data;
		XmlElement element;
		String label;
		IntVector indexes;
		int node_index;
		Vector node_ids;

		xml_data = this.xml_data;
		element = null;
		label = null;
		indexes = new IntVector();
		node_index = 0;

		node_ids = new Vector();

		xml_data.initializeTreeTraversal();
		while(xml_data.traverse()) {
			element = xml_data.getCurrentElement();
			if ((xml_data.getCurrentNodeState() == 1) ||
					(xml_data.getCurrentNodeState() == 2)) {
				if (xml_data.getElementName(element) == ELEMENT_CATEGORY) {
					label = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL);
					if ((label != null) && (label.matches(regular_expression))) {
						node_ids.add(xml_data.getAttributeValue(element, FormatSYNT.ATTRIBUTE_NODE_INDEX));
					}
				}
			}
		}

		return(node_ids);
	}

	/**
	 * Used for its side effect: it leaves this.xml_data's cursor on the first labelled element
	 * with the given node_index and returns that same object. When no element matches, it returns
	 * null and the traversal has run to the end.
	 */
	public XmlData traverseToNodeIndex(String node_index)
	{
		XmlData xml;
		XmlData xml_data;
		XmlElement element;
		String label;

		xml = this.xml_data;
		xml_data = null;
		element = null;
		label = null;

		xml.initializeTreeTraversal();
		while (xml.traverse()) {
			element = xml.getCurrentElement();
			if ((xml.getCurrentNodeState() == 1) ||
					(xml.getCurrentNodeState() == 2)) {
				if (xml.getElementName(element) == ELEMENT_CATEGORY) {
					label = xml.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL);
					if ((label != null) && (node_index.equals(xml.getAttributeValue(element, ATTRIBUTE_NODE_INDEX)))) {
						xml_data = xml;
						break;
					} 
				}
			}
		}

		return(xml_data);
	}

	/**
	 * Leaves the cursor on the first opening sample element and returns the data, or returns null
	 * when there is none; addSentence relies on this positioning.
	 */
	public XmlData traverseToSampleElement()
	{
		XmlData xml;
		XmlData xml_data;
		XmlElement element;
		String label;

		xml = this.xml_data;
		xml_data = null;
		element = null;
		label = null;

		xml.initializeTreeTraversal();
		while (xml.traverse()) {
			element = xml.getCurrentElement();
			if (xml.getCurrentNodeState() == 1) {		
				if (xml.getElementName(element) == ELEMENT_SAMPLE) {
					xml_data = xml;
					break;							
				}
			}
		}

		return(xml_data);
	}

	/**
	 * Compares this sample, used as the reference, with borigin, used as the hypothesis. Both are
	 * encoded with computeMSSequenceIndexes and cut after every terminal code. Chunk i of one is
	 * aligned with chunk i of the other by edit distance. Returns the per-element transformation
	 * codes of the hypothesis and, per element, a 1 or 0 saying whether the root tree holding it
	 * was matched throughout.
	 */
	public IntVector [] compareSample(CategoriesDefinition cdefinition,FormatSYNT borigin)
	{
		IntVector ms_sequence_indexes,ms_sequence_indexes2;
		IntVector all_indexes;
		IntVector all_indexes2;
		Vector references;
		Vector hypotheses;

		ms_sequence_indexes = computeMSSequenceIndexes(cdefinition, xml_data);
		ms_sequence_indexes2 = computeMSSequenceIndexes(cdefinition, borigin.getXmlData());
		

		references = new Vector();
		all_indexes = new IntVector();	
		// Each chunk ends at a code that isTerminalFromGlobalTreeIndex reports as terminal, so [a,
		// b, t1, c, t2, d] with terminals t1 and t2 becomes [a,b,t1], [c,t2] and [d]. The trailing
		// chunk holds the closing codes after the last terminal.
		for (int k=0; k < ms_sequence_indexes.size(); k++)
		{
			all_indexes.add(ms_sequence_indexes.get(k));
			if (cdefinition.isTerminalFromGlobalTreeIndex(ms_sequence_indexes.get(k))) {
				references.add(all_indexes);
				all_indexes = new IntVector();	
			}
		}
		references.add(all_indexes);	
		
		hypotheses = new Vector();
		all_indexes2 = new IntVector();
		for (int k=0; k < ms_sequence_indexes2.size(); k++)
		{
			all_indexes2.add(ms_sequence_indexes2.get(k));
			if (cdefinition.isTerminalFromGlobalTreeIndex(ms_sequence_indexes2.get(k))) {
				hypotheses.add(all_indexes2);
				all_indexes2 = new IntVector();	
			}
		}
		hypotheses.add(all_indexes2);
		
		LevenshteinDistance ld = new LevenshteinDistance();
		int ld_distance;
		
		ld_distance=0;
		
		int previous_value = -1;
		int value = -1;
	
		// The open and close codes of the root category mark where each sentence tree starts and
		// ends in the hypothesis sequence.
		cdefinition.computeRootNodeIndex();
		int treebuilder_value = cdefinition.getGlobalTreeIndex(cdefinition.root_node_category_index,(byte) 3,0);
		int treebuilder_value_begin_tree = cdefinition.getGlobalTreeIndex(cdefinition.root_node_category_index,(byte) 1,0);

		boolean correctFlag = false;
		int correctLenght = 0;
		int correct_sentences = 0;
		int incorrect_sentences = 0;
		IntVector sentencesCorrectFlag = new IntVector();
		IntVector transformations = new IntVector();
		
		// hypotheses.get(i) is read for every reference chunk, so the hypothesis must have at
		// least as many chunks as the reference.
		for (int i=0; i < references.size(); i++)
		{
			ld.LD((IntVector)references.get(i), (IntVector)hypotheses.get(i));

			ld.back();
			for (int b=0; b < ((IntVector)hypotheses.get(i)).size(); b++)
			{		
				value = ((IntVector)hypotheses.get(i)).get(b);
				// A transformation code of 3 is treated as a match; any other code for an element
				// marks its whole tree as incorrect.
				transformations.add(ld.getTransformationResult(1)[b]);

				// every element of a root tree gets the flag of the whole tree
				if (value == treebuilder_value_begin_tree)
				{
					if (ld.getTransformationResult(1)[b] == 3)
						correctFlag = true;
					else correctFlag = false;
					// correctLenght counts the elements of the current tree so the flag can be
					// repeated once for each of them. With codes [3,3,1,3] from root open to root
					// close, the flag turns false at the third element and four 0 entries are
					// added.
					correctLenght++;
				}
				else if (value == treebuilder_value)
				{
					if (ld.getTransformationResult(1)[b] != 3)
						correctFlag = false;
					correctLenght++;
					if (correctFlag == true) {
						for (int k=0; k < correctLenght; k++)
							sentencesCorrectFlag.add(1);
						correct_sentences++;
					}
					else {
						for (int k=0; k < correctLenght; k++)
							sentencesCorrectFlag.add(0);
						incorrect_sentences++;
					}
					// The counter is reset after a root closes so the next tree starts from zero.
					correctLenght = 0;
				}
				else
				{
					if (ld.getTransformationResult(1)[b] != 3)
						correctFlag = false;
					correctLenght++;
				}
				
				
			}

		}
		
		IntVector tab[] = new IntVector[2];	
		tab[0] = transformations;
		tab[1] = sentencesCorrectFlag;
		
		return tab;		

	}
	
	/**
	 * Produces one row per category visit, including opening, empty and closing visits. The label
	 * is written as "<X>" on opening, "</X>" on closing and plain on empty elements. When format
	 * is given, seven score columns are added, filled only on leaf rows that have a form and
	 * features; format must hold one ItemScore per such leaf, in order.
	 */
	public FileColumns toColumns(CategoriesDefinition cdefinition,Vector format)
	{
		FileColumns fcolumns;
		XmlElement element;
		String features;
		String label;
		String form;
		Vector c1,c2,c3,c4,c5,c6,c7,c8,c9,c10;
		String logprobamax,max_surprisal,ambiguity,surprisal,dambiguity,revision,revisited;

		int index,i;

		element = null;
		features = null;
		index = 0;
		label = null;
		form = null;
		index = 0;

		logprobamax = max_surprisal = ambiguity = surprisal = dambiguity = revision = revisited = null;
		
		c1 = new Vector();
		c2 = new Vector();
		c3 = new Vector();
		c4 = null;
		c5 = null;
		c6 = null;
		c7 = null;
		c8 = null;
		c9 = null;
		c10 = null;
		if (format != null) {
			c4 = new Vector();
			c5 = new Vector();
			c6 = new Vector();
			c7 = new Vector();
			c8 = new Vector();
			c9 = new Vector();
			c10 = new Vector();
		}
		i = 0;

		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element=xml_data.getCurrentElement();
			if (xml_data.getElementName(element).equals(ELEMENT_CATEGORY)) {
				form = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_FORM);
				features = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_FEATURES);
				label = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL);
				
				if (xml_data.getCurrentNodeState() == 1)
					label = "<"+label+">";
				else if (xml_data.getCurrentNodeState() == 0) {
					label = "</"+label+">";

					// Scores are cleared at each closing visit so a closing row never repeats the
					// previous leaf's values.
					logprobamax = null;
					max_surprisal = null;
					ambiguity = null;
					surprisal = null;
					dambiguity = null;
					revision = null;
					revisited = null;
				}

				if ((xml_data.getCurrentNodeState() == 1) ||
						(xml_data.getCurrentNodeState() == 2))
				{
					logprobamax = null;
					max_surprisal = null;
					ambiguity = null;
					dambiguity = null;
					surprisal = null;
					revision = null;
					revisited = null;
					if ((form != null) && (features != null) &&
							(xml_data.getCurrentNodeState() == 2)) {
						// A null entry in format leaves that leaf's scores empty, but i still
						// advances so the following leaves stay aligned.
						if ((format != null) && (format.get(i) != null)) {
							logprobamax = new String() + ((ItemScore)format.get(i)).logprobamax;
							max_surprisal = new String() + ((ItemScore)format.get(i)).max_surprisal;
							dambiguity = new String() + ((ItemScore)format.get(i)).ambiguity_variation;
							surprisal = new String() + ((ItemScore)format.get(i)).surprisal;
							ambiguity = new String() + ((ItemScore)format.get(i)).ambiguity;
							revision = new String() + ((ItemScore)format.get(i)).revision_distance;
							revisited = new String() + ((ItemScore)format.get(i)).revision_score;
						}
						i++;
					}
					else {
						logprobamax = null;
						max_surprisal = null;
						ambiguity = null;
						dambiguity = null;
						surprisal = null;
						revision = null;
						revisited = null;		
					}
				}
				// Every visit adds a row, so form and features are repeated on the closing row of
				// an element that carries them.
				c1.add(form); c2.add(label); c3.add(features);
				if (format != null) {
					c4.add(logprobamax);
					c5.add(max_surprisal);
					c6.add(ambiguity);
					c7.add(surprisal);
					c8.add(dambiguity);
					c9.add(revision);
					c10.add(revisited);					
				}
			}
		}
		
		fcolumns = new FileColumns();
		fcolumns.addColumn(c1,"string","form");
		fcolumns.addColumn(c2,"integer","label");
		fcolumns.addColumn(c3,"string","id");
		if (format != null) {
			fcolumns.addColumn(c4,"string","logprobamax");
			fcolumns.addColumn(c5,"string","max_surprisal");
			// The surprisal column is added before ambiguity, so the column order differs from the
			// order in which the vectors were declared.
			fcolumns.addColumn(c7,"string","surprisal");
			fcolumns.addColumn(c6,"string","ambiguity");
			fcolumns.addColumn(c8,"string","dambiguity");
			fcolumns.addColumn(c9,"string","revision");
			fcolumns.addColumn(c10,"string","revisited");

		}
		return(fcolumns);

	}


	/**
	 * Copies each SENT element into its own new document under a "document" root, using the source
	 * lexicon. Every category element must carry a label here, since equals is called on it
	 * directly.
	 */
	public ArrayList<XmlData> splitInSentences()
	{
		ArrayList<XmlData> dxmls;
		XmlElement element;
		XmlData xml_sentence;
		String label;
		
		dxmls = new ArrayList<XmlData>();
		element = null;
		xml_sentence = null;
		label = null;
		
		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element = xml_data.getCurrentElement();
			if (((xml_data.getCurrentNodeState() == 1) ||
					(xml_data.getCurrentNodeState() == 2)) &&	(xml_data.getElementName(element).equals(ELEMENT_CATEGORY))) {
				label = xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL);
				if (label.equals(VALUE_LABEL_SENTENCE)) {
					xml_sentence = new XmlData();
					xml_sentence.addChildElementAndDown("document");
					xml_sentence.addChildElement(xml_data.getLexicon(),element);
					xml_sentence.up();
					dxmls.add(xml_sentence);
				}
			}
		}
				
		return(dxmls);
	}
 
	/**
	 * Moves this.xml_data's cursor to the sample element first, so every SENT element found in xml
	 * is appended there as a child, using xml's lexicon.
	 */
	public void addSentence(XmlData xml)
	{
		XmlElement element;		
		String label;
		
		element = null;
		label = null;
		
		traverseToSampleElement();
		xml.initializeTreeTraversal();
		while (xml.traverse()) {
			element = xml.getCurrentElement();
			if (((xml.getCurrentNodeState() == 1) ||
				(xml.getCurrentNodeState() == 2)) && (xml.getElementName(element).equals(ELEMENT_CATEGORY))) {
				label = xml.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL);
				if ((label != null) && (label.equals(VALUE_LABEL_SENTENCE)))
					xml_data.addChildElement(xml.getLexicon(),element);
				
			}
		}
		
	}
	
	/**
	 * Removes every "tree" or "SENT" element whose corrected attribute is exactly "false" and
	 * counts all others as kept, including those without the attribute. Removal waits for the
	 * sample's closing visit, when all its children have already been visited, and applies to that
	 * sample's children. The marked elements must therefore be direct children of the sample.
	 * Every category needs a label, since equals is called on it.
	 */
	public void removeUncorrectedTrees()
	{
		XmlElement element;
		Vector v = new Vector();
		corrected_tree_count = 0;


		element = null;

		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element = xml_data.getCurrentElement();
			if ((xml_data.getCurrentNodeState() == 1) ||
					(xml_data.getCurrentNodeState() == 2)) {
				if (xml_data.getElementName(element).equals(ELEMENT_CATEGORY)) {
					if ((xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL).equals(VALUE_LABEL_TREE)) 
							|| (xml_data.getAttributeValue(element, ATTRIBUTE_CATEGORY_LABEL).equals(VALUE_LABEL_SENTENCE))) {
						String correct = xml_data.getAttributeValue(element,ATTRIBUTE_CATEGORY_CORRECTED);
						if ((correct != null) && (correct.equals("false"))) {
							if (v == null) v = new Vector();
							v.add(new Integer(xml_data.getCurrentElementIndex()));
						}
						else corrected_tree_count++;
					}
				}
			}
			else if (xml_data.getCurrentNodeState() == 0) {
				if ((xml_data.getElementName(element).equals(ELEMENT_SAMPLE)) && (v != null)) {
					xml_data.removeChildNodesAt(v);
					System.out.println("Suppress "+v.size()+" trees, "+corrected_tree_count+" conserved");
					// v is cleared after each sample and recreated on the next mark, so a later
					// sample with no marks skips removal and prints nothing.
					v = null;
				}
			}
		}
		
		
		
	}


	/**
	 * Lifts a trailing run of "Pct" elements out of the constituent that ends with it. For (SENT
	 * (NP (N chat) (Pct ,)) (VP ...)), the comma is removed when NP closes and inserted before VP.
	 * For (SENT (VP (V dort) (Pct .))), it is removed when VP closes and appended as SENT's last
	 * child. A non-Pct element after the punctuation resets the run, so only trailing runs move.
	 */
	public void rearrangePunctuationPositions()
	{
		FormatCOLS fcols;
		XmlElement element;
		String form;
		String features;

		fcols = new FormatCOLS();
		fcols.forms = new Vector();
		fcols.category_representations = new Vector();

		element = null;
		form = null;
		features = null;

		Vector v = null;
		
		boolean placePencentageMarksFlag = false;
		Vector punctuationElements = null;
		
		xml_data.initializeTreeTraversal();
		while (xml_data.traverse()) {
			element=xml_data.getCurrentElement();
			if ((xml_data.getCurrentNodeState() == 1) ||
					(xml_data.getCurrentNodeState() == 2))
			{
				if (xml_data.getElementName(element).equals(ELEMENT_CATEGORY))
				{
					String label = xml_data.getAttributeValue(element,ATTRIBUTE_CATEGORY_LABEL);
					if ((label != null) && (label.equals("Pct"))) {
						if (v == null) v = new Vector();
						// The positions are indexes among the enclosing element's children, kept
						// for removal at that element's closing visit. The copies are kept because
						// the originals are about to be deleted.
						v.add(new Integer(xml_data.getCurrentElementIndex()));
						
						if (punctuationElements == null) punctuationElements = new Vector();
						XmlElement element2 = element.copy();
						punctuationElements.add(element2);
					}
					else {
						// Before the next non-Pct category is entered, any punctuation lifted by
						// an earlier closing is inserted in front of it, and the run state is
						// reset.
						if (placePencentageMarksFlag) {
							for (int i=0 ; i < punctuationElements.size() ; i++) {
								xml_data.insertElementBeforeCurrentElement((XmlElement)punctuationElements.get(i));
							}
						}
						v = null;
						placePencentageMarksFlag = false;
						punctuationElements = null;
					}
				}
			}
			else if (xml_data.getCurrentNodeState() == 0) {
				if (xml_data.getElementName(element).equals(ELEMENT_CATEGORY)) {
					// The first closing visit after a Pct run removes the run from the element
					// being closed and arms placement for the next category or enclosing tree.
					if (v != null) {
						xml_data.removeChildNodesAt(v);
						v = null;
						placePencentageMarksFlag = true;
					}
					String label = xml_data.getAttributeValue(element,ATTRIBUTE_CATEGORY_LABEL);
					// If a tree or SENT element closes while copies are still pending, they become
					// its last children, so punctuation never travels above a sentence. Closing
					// elements must have a label here.
					if (((label.equals(VALUE_LABEL_TREE)) || (label.equals(VALUE_LABEL_SENTENCE))) && placePencentageMarksFlag) {
						for (int i=0 ; i < punctuationElements.size() ; i++) {
							xml_data.addChildElement((XmlElement)punctuationElements.get(i));
							label = xml_data.getAttributeValue(element,ATTRIBUTE_CATEGORY_LABEL);
						}
						punctuationElements = null;
						placePencentageMarksFlag = false;
					}
				}
			}
		}
	}






	/**
	 * Builds a SYNT_1.0 document whose sample holds one category tree per factorized sequence
	 * element. Forms and features come from cols at each node's category position, and a position
	 * of -1 means the node has no token. Displacement 1 or 2 opens a child element and descends;
	 * displacement 0 goes back up.
	 */
	public static FormatSYNT createOutput(CategoriesDefinition cdefinition,FormatCOLS cols,String filename,Vector seqs)
	{
		XmlData xml;
		TreeSequenceFactorizer.TreeSequenceElement elt;
		IntNode current;
		Object data;
		String label;
		String form;
		String features;
		String label_next;
		String form_next;
		String features_next;		
		String s;
		int terminal_position;
		FormatSYNT formatSynT;

		int displacement_next;

		xml = null;
		elt = null;
		current = null;
		data = null;
		label = null;
		features = null;
		form = null;
		label_next = null;
		features_next = null;
		form_next = null;
		s = null;
		xml = new XmlData();

		displacement_next = 0;

		xml.addChildElement("document");
		xml.initializeTreeTraversal();
		xml.addAttribute(xml.getCurrentElement(), "format", "SYNT_1.0");
		xml.addChildElementAndDown(FormatSYNT.ELEMENT_SAMPLE);
		xml.addAttribute("filename", filename);
		XmlElement sample = xml.getCurrentElement();
		
		for(int i=0;i<seqs.size();i++) {
			elt = (TreeSequenceFactorizer.TreeSequenceElement)seqs.get(i);
			elt.initializeTreeTraversal();
			current = elt.getCurrentNode();

			data = current.getData();
			// The root's label is always the category id, whereas inner nodes below prefer the
			// readable label and fall back to the id when it is null or empty.
			label = cdefinition.getIdFromGlobalTreeIndex(current.getId());
			terminal_position = ((TreeSequenceFactorizer.DataTreeSequenceElement)data).getCategoryPosition();
			if (terminal_position == -1) {
				form = null;
				features = null;
			}
			else {
				form = cols.getForm(terminal_position);
				features = cols.getCategoryRepresentation(terminal_position);
			}

			xml.addChildElementAndDown(FormatSYNT.ELEMENT_CATEGORY);
			xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_LABEL,label);
			if (features != null)
				xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_FEATURES,features);
			if (form != null)
				xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_FORM,form);

			// A root without children is closed at once; otherwise the final up() after the walk
			// closes it.
			if (current.getChildNumber() == 0) xml.up();
			else {
				while(elt.traverse(1,2,0) != null) {
					current = elt.getCurrentNode();
					data = current.getData();
					label = cdefinition.getLabelFromGlobalTreeIndex(current.getId());
					if ((label == null) || (label.length() == 0)) {
						label = cdefinition.getIdFromGlobalTreeIndex(current.getId());
					}
					terminal_position = ((TreeSequenceFactorizer.DataTreeSequenceElement)data).getCategoryPosition();
					if (terminal_position == -1) {
						form = null;
						// Inner nodes without a token carry their category label as the features
						// attribute, unlike the root, which then gets none.
						features = cdefinition.getLabelFromGlobalTreeIndex(current.getId());
					}
					else {
						form = cols.getForm(terminal_position);
						features = cols.getCategoryRepresentation(terminal_position);
					}

					if ((elt.getDisplacement() == 1) || (elt.getDisplacement() == 2)) {
						xml.addChildElementAndDown(FormatSYNT.ELEMENT_CATEGORY);
						xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_LABEL,label);
						if (features != null)
							xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_FEATURES,features);
						if (form != null)
							xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_FORM,form);
					}
					else if (elt.getDisplacement() == 0){
						xml.up();
					}
				}

				xml.up();
			}
		}

		// The two final up() calls leave the sample and then the document level.
		xml.up();
		xml.up();

		formatSynT = new FormatSYNT();
		formatSynT.setXmlData(xml);

		return(formatSynT);
	}

	/**
	 * Builds the same document and sample header as createOutput without any category. No up() is
	 * called after descending into the sample.
	 */
	public static FormatSYNT createEmptySample(String filename)
	{
		FormatSYNT formatSynT;
		XmlData xml;

		xml = null;
		xml = new XmlData();

		xml.addChildElement("document");
		xml.initializeTreeTraversal();
		xml.addAttribute(xml.getCurrentElement(), "format", "SYNT_1.0");
		xml.addChildElementAndDown(FormatSYNT.ELEMENT_SAMPLE);
		xml.addAttribute("filename", filename);
		XmlElement sample = xml.getCurrentElement();

		formatSynT = new FormatSYNT();
		formatSynT.setXmlData(xml);

		return(formatSynT);
	}

	/**
	 * Like the cols-based createOutput, but terminal data comes from tokens, taken strictly in
	 * order through index. A node whose category position is neither -1 nor -3 consumes the next
	 * token whatever the position's value. The sequence must therefore list its terminals in the
	 * same order as the tokens.
	 */
	public static FormatSYNT createOutput(CategoriesDefinition cdefinition,Vector<TokenRealization> tokens,Vector<TreeSequenceFactorizer.TreeSequenceElement> seqs,String filename)
	{
		XmlData xml;
		TreeSequenceFactorizer.TreeSequenceElement elt;
		IntNode current;
		Object data;
		String label;
		String form;
		String features;		
		String s;
		int terminal_position;
		FormatSYNT formatSynT;
		TokenRealization token_realization;
		FullMorphosyntacticInformation fmstc_info;
		int index;

		xml = null;
		elt = null;
		current = null;
		data = null;
		label = null;
		features = null;
		form = null;
		s = null;
		xml = new XmlData();
		token_realization = null;
		fmstc_info = null;
		index = 0;

		xml.addChildElement("document");
		xml.initializeTreeTraversal();
		xml.addAttribute(xml.getCurrentElement(), "format", "SYNT_1.0");
		xml.addChildElementAndDown(FormatSYNT.ELEMENT_SAMPLE);
		xml.addAttribute("filename", filename);
		XmlElement sample = xml.getCurrentElement();

		Object data_next = null;
		for(int i=0;i<seqs.size();i++) {
			elt = seqs.get(i);
			elt.initializeTreeTraversal();
			current = elt.getCurrentNode();
			data = current.getData();

			int id = current.getId();			
			label = cdefinition.getIdFromGlobalTreeIndex(id);
			terminal_position = ((TreeSequenceFactorizer.DataTreeSequenceElement)data).getCategoryPosition();
			if ((terminal_position == -1) || (terminal_position == -3)) {
				form = null;
				features = null;
			}
			else if (index < tokens.size()) {
				token_realization = tokens.get(index);
				form = token_realization.getValue();
				Object token_data = token_realization.getData();
				if (token_data instanceof FullMorphosyntacticInformation) {
					fmstc_info = (FullMorphosyntacticInformation)token_data;
					// Features are chosen per node by computeOptimalProposition for the node's
					// category id, so one token's proposition list can yield different strings
					// depending on the category placed over it.
					features = fmstc_info.computeOptimalProposition(cdefinition, id);
				}
				index++;
			}

			xml.addChildElementAndDown(FormatSYNT.ELEMENT_CATEGORY);
			xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_LABEL,label);
			if (features != null)
				xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_FEATURES,features);
			if (form != null)
				xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_FORM,form);

			if (current.getChildNumber() == 0) xml.up();
			else {
				while(elt.traverse(1,2,0) != null) {
					current = elt.getCurrentNode();
					data_next = current.getData();

					terminal_position = ((TreeSequenceFactorizer.DataTreeSequenceElement)data_next).getCategoryPosition();
					id = current.getId();
					label = cdefinition.getLabelFromGlobalTreeIndex(id);
					if ((label == null) || (label.length() == 0)) {
						label = cdefinition.getIdFromGlobalTreeIndex(id);
					}
					if ((terminal_position == -1) || (terminal_position == -3)) {
						form = null;
						features = cdefinition.getLabelFromGlobalTreeIndex(id);
					}
					else if (index < tokens.size()) {
						token_realization = tokens.get(index);
						form = token_realization.getValue();
						Object token_data = token_realization.getData();
						if (token_data instanceof FullMorphosyntacticInformation) {
							fmstc_info = (FullMorphosyntacticInformation)token_data;
							features = fmstc_info.computeOptimalProposition(cdefinition, id);
						}
						index++;
					}

					if ((elt.getDisplacement() == 1) || (elt.getDisplacement() == 2)) {
						xml.addChildElementAndDown(FormatSYNT.ELEMENT_CATEGORY);
						xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_LABEL,label);
						if (features != null)
							xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_FEATURES,features);
						if (form != null)
							xml.addAttribute(FormatSYNT.ATTRIBUTE_CATEGORY_FORM,form);
					}
					else if (elt.getDisplacement() == 0){
						xml.up();
					}
				}

				xml.up();
			}
		}

		xml.up();
		xml.up();

		formatSynT = new FormatSYNT();
		formatSynT.setXmlData(xml);

		return(formatSynT);
	}







	/**
	 * Writes the tree-builder text for dxml. The output name drops the last four characters of
	 * filename, so "x.lgram.xml" becomes "x.lgram". The FileReader is used only to check that the
	 * input exists; the content comes from dxml, which must already be loaded.
	 */
	public void loadSyntFile()
	{
		FileReader fichierReader = new FileReader(0,directory_entree, filename);

		String nom_sortie = filename.substring(0, (filename.length()-4));

		if(!fichierReader.exists()) System.out.println("File "+ filename + " not found...");
		else
		{
			String fichier = directory_sortie.getPath() +File.separator + nom_sortie;
			System.out.println(fichier);
			fichierTreeBuilder = new FileWriter (0,fichier);

			fichierTreeBuilder.WritelnString("\""+nom_sortie+"\""+ "\n");

			fichierTreeBuilder.WritelnString("!!");

			this.dxml.initializeTreeTraversal();
			XmlElement elt = null;

			while (dxml.traverse())
			{								
				elt = dxml.getCurrentElement();
				if( ((dxml.getCurrentNodeState() == 1) ||
						(dxml.getCurrentNodeState() == 2)) && (dxml.getElementName(elt).equals(ELEMENT_CATEGORY))){
					// Every category needs a label attribute here. Tree and sentence roots get a
					// fixed style prefix followed by their comment attribute.
					if ( (dxml.getAttributeValue(elt, ATTRIBUTE_CATEGORY_LABEL).equals(VALUE_LABEL_TREE))||
							(dxml.getAttributeValue(elt, ATTRIBUTE_CATEGORY_LABEL).equals(VALUE_LABEL_SENTENCE)) )
					{

						
							
							fichierTreeBuilder.WritelnString( "T#FO#\"sansserif:14:-16777216:false:false:false:false:false:false:\"LA#\"1:true:true:0:3.0:1.75:0.15:true\"B#\"-16777216:6:0:1\"\"" + dxml.getAttributeValue(elt, ATTRIBUTE_CATEGORY_COMMENT)+ "\"->");
							
					}

					else 
					{
						// An internal node writes its quoted label followed by "->", and the ".\n"
						// written at its closing visit ends that branch.
						if  ((dxml.getAttributeValue(elt, ATTRIBUTE_CATEGORY_FORM)==null))
						{
							fichierTreeBuilder.WritelnString("~" +"\"" + dxml.getAttributeValue(elt,ATTRIBUTE_CATEGORY_LABEL)+"\""+ "->" );
						}
						else 
						{
							
							String valeur= dxml.getAttributeValue(elt, ATTRIBUTE_CATEGORY_FORM);
							// The form is written inside double quotes, so a bare quote is
							// replaced by a numeric character reference; brackets and braces are
							// replaced the same way, for example "(" becomes "&#40;".
							if (valeur.equals("(")) 
							{
								valeur = "&#40;";
							}	
							if (valeur.equals(")")) 
							{
								valeur = "&#41;";
							}
							if (valeur.equals("[")) 
							{
								valeur = "&#91;";
							}
							if (valeur.equals("]")) 
							{
								valeur = "&#93;";
							}
							if (valeur.equals("{")) 
							{
								valeur = "&#123;";
							}
							if (valeur.equals("}")) 
							{
								valeur = "&#125;";
							}
							if (valeur.equals("\"")) 
							{
								valeur = "&#34;";
							}

							// A leaf line holds features and label, then the form on the next line
							// ending with ".", which closes the leaf because empty elements get no
							// closing visit.
							fichierTreeBuilder.WritelnString("~FL#\"1\"" +"\"" + dxml.getAttributeValue(elt, ATTRIBUTE_CATEGORY_FEATURES)+ "\" ." + "\"" + dxml.getAttributeValue(elt, ATTRIBUTE_CATEGORY_LABEL)+"\"->" + "\n"+"\"" + valeur +"\".\n");
						}

					}
				}
				if ((dxml.getCurrentNodeState() == 0) && (dxml.getElementName(elt).equals(ELEMENT_CATEGORY)))
				{
					fichierTreeBuilder.WritelnString(".\n");
				}


			}
			fichierTreeBuilder.close();
		}
	}

	
	/**
	 * Builds a TreeTeX of "node" elements from the dxml subtree whose attribute id equals value.
	 * Capture starts on the matching opening visit and stops at its closing visit, so a matching
	 * empty element yields an empty tree.
	 */
	public  TreeTeX selectTreeTeX (String id,String value) {
	
		TreeTeX tex = null;
		dxml.initializeTreeTraversal();
		XmlElement elem=null;
		boolean bea=false;
		tex = new TreeTeX();
		tex.initializeTreeTraversal();
		while (dxml.traverse())
		{								
			elem = dxml.getCurrentElement();
			if (dxml.getElementName(elem).equals(ELEMENT_CATEGORY) ){
				if ( (dxml.getAttributeValue(elem,id)!= null) &&(dxml.getAttributeValue(elem,id).equals(value)) ) {

					if (dxml.getCurrentNodeState()==1)
					{
						
						bea = true;
					}
					else if (dxml.getCurrentNodeState()==0)
					{
						
						bea = false;

					}

				}
			}
				
			// Within the captured subtree, tree and SENT elements add no node. Other opening
			// elements add a labelled node and descend, closing visits go up, and a leaf adds a
			// label node with a child holding its form.
			if (bea == true){
				if ((dxml.getAttributeValue(elem,ATTRIBUTE_CATEGORY_LABEL).equals(VALUE_LABEL_TREE))||
						(dxml.getAttributeValue(elem,ATTRIBUTE_CATEGORY_LABEL).equals(VALUE_LABEL_SENTENCE)))
				{
				}
				else if (dxml.getCurrentNodeState()==1)
				{
					tex.addChildElementAndDown("node");
					tex.addAttribute("label",dxml.getAttributeValue(ATTRIBUTE_CATEGORY_LABEL));
				}

				else if (dxml.getCurrentNodeState()==0)
				{       
					tex.up();
					
				}
				else if (dxml.getCurrentNodeState()==2)
				{
					tex.addChildElementAndDown("node");
					tex.addAttribute("label",dxml.getAttributeValue(ATTRIBUTE_CATEGORY_LABEL));
					tex.addChildElementAndDown("node");
					tex.addAttribute("label",dxml.getAttributeValue(ATTRIBUTE_CATEGORY_FORM));
					tex.up();
					tex.up();
				}

			}
		}

		return tex;
	}


}
