package lpl.tal.category;

import java.io.File;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileReader;
import lpl.io.file.FileWriter;
import lpl.tal.morphosyntax.MorphosyntacticPropositionList;
import lpl.util.array.ArrayOfInt;
import lpl.util.tree.IntNode;
import lpl.util.tree.IntTree;
import lpl.xml.XmlData;
import lpl.xml.XmlElement;

/**
 * This class aims at managing categories model. 
 * It stores definition of each category.
 */
public class CategoriesDefinition extends lpl.ml.category.CategoriesDefinition{
	
	// Strings used to analyze XML file describing categories
	
	public static final String ELEMENT_CATEGORY="category";
	public static final String ELEMENT_REGEX="regex";
	public static final String ELEMENT_FEATURES="features";
	
	public static final String ATTRIBUTE_TYPE="type";
	
	public static final String ELEMENT_INSERTION="insertion";
	public static final String ELEMENT_NODE="node";
	
	public static final String ATTRIBUTE_STATUS="status";
	public static final String ATTRIBUTE_STATE="state";
	public static final String ATTRIBUTE_PROBABILITY="probability";
		
	public static final String VALUE_OPEN_LEAF_CLOSE="open_leaf_close";
	public static final String VALUE_OPEN_CLOSE="open_close";
	public static final String VALUE_NO_INSERTION="none";
	
	public static final String VALUE_OPEN="open";
	public static final String VALUE_LEAF="leaf";
	public static final String VALUE_CLOSE="close";
		
	public static final String ATTRIBUTE_INSERTION="insertion_status";	
	public static final String ATTRIBUTE_NODE_TYPE="node_type";
	public static final String ATTRIBUTE_COMMENT="comment";
	
	public static final String ATTRIBUTE_ID="id";
	public static final String ATTRIBUTE_LABEL="label";
	
	// Special value for categories in models 
	
	public static final int CATEGORY_NOT_FOUND=-2;
	public static final int EMPTY_LIST_OF_PROPOSITIONS=-1;
	
	// References
	
	/**
	 * Category description of a non terminal node, i.e. a category
	 * having children (and therefore sub-categories). A non terminal category
	 * is related to three terminal sub-categories or nodes, one opening, one internal
	 * and one closing node.
	 */	
	public static final String NON_TERMINAL="non-terminal";	 // Value of node_type for tree-structured non terminal nodes
	
	/**
	 * Category description of a terminal node, i.e. a category having
	 * no sub-categories.
	 */
	public static final String TERMINAL="terminal";		 // Value of node_type for tree-structured terminal nodes
	
	/**
	 * A positive information on an observation mean that the category has been observed
	 * and is a real information.
	 */
	public static final String OBSERVED="observed";          // Value of insertion_status meaning a category has been observed
	
	/**
	 * A negative information means that the category has not been observed.
	 */
	public static final String NON_OBSERVED="non-observed";        // Value of insertion_status meaning a category has not been observed and is  a non informative data
	
	/**
	 * An information is provided by all the negative informations.
	 */
	public static final String ALL_NON_OBSERVED="all-non-observed";
	
	public static final String ROOT="root";	
	
	// Attributes
	
	/**
	 * Contains the features of each category.
	 */
	public FeaturesDefinition  features_definition; 
	
	/**
	 * List of categories. Follows the ascending order of category indexes. Describe category regex, label, properties and associated features.
	 */
	private Vector<CategoryDescription> list_of_categories = null;	 // listes des categories decrites par une regex et etiquetees par une caracteristique
	
	/**
	 * For each category, array of features, if each feature is pertinent for 
	 * the category or not.
	 */
	public static boolean[][]  pertinent_features  = null;             // complete features description of each category, see method computePertinentFeatures method
	
	/**
	 * For each category, array of features, if each feature is marked as suchfor 
	 * the category or not.
	 */
	public static boolean[][]  default_features  = null;             // complete features description of each category, see method computeDefaultFeatures method

	/**
	 * Tree describing the suffix tree corresponding to the categories paths list.
	 */
	public IntTree categories_suffix_tree_indexes;
	
	/**
	 * List of all suffix-tree path in the category model. Each item is null of corresponds to a path or array of categories.    
	 */
	public Vector categories_suffix_tree_paths;
	
	// auxiliary data used to avoid some recomputation    
	
	 public String[]   array_of_category_insertion = null; // Auxiliary data, for speeding up  
	
	 
	// Methods
	
	public int computeIndex(String str){   // retourne la categorie associee a un texte, -2 si la categorie n'am pas ete trouvee
		
		// The first category whose regex matches the whole string wins, so list order decides
		// overlapping regexes. A string that matches no regex gives CATEGORY_NOT_FOUND (-2) and a
		// warning on stderr.
		for (int i=0;i<list_of_categories.size();i++){
			if (str.matches(list_of_categories.get(i).getIDRegex()) ){
				return i;
			}
		}
		
		System.err.println("WARNING : No match for category \""+str+"\" in method computeIndex of class CategoriesDefinition");
		return CATEGORY_NOT_FOUND;
	}
	
	public Vector getListOfCategoryDescription(){
		return list_of_categories;
	}
	
	public int computeGlobalTreeIndex(String str, byte node_state, int group){   // returns the global tree index of the category matching the text
		return getGlobalTreeIndex(computeIndex(str),node_state,group);
	}
	
	// node states: 1 = open, 2 = leaf, 3 = close
	public int computeGlobalTreeIndexFromRepresentation(String str){  // returns the global tree index
		// "</" must be tested before "<", since a closing tag also starts with "<". The brackets
		// are stripped before the regexes are matched, and the group is always 0.
		if (str.startsWith("</")) {
			return getGlobalTreeIndex(computeIndex(str.substring(2,str.length()-1)),(byte)3, 0);
		}
		else if (str.startsWith("<")) {
			return getGlobalTreeIndex(computeIndex(str.substring(1,str.length()-1)),(byte)1,0);
		}
		else {
			return getGlobalTreeIndex(computeIndex(str),(byte)2,0);
		}
	}
	
	public int computeGlobalTreeIndexFromId(String str){  // returns the global tree index
		// Same ordering as computeGlobalTreeIndexFromRepresentation, but the string is compared
		// with category ids by equality instead of matched against regexes.
		if (str.startsWith("</")) {
			return getGlobalTreeIndex(computeIndexFromId(str.substring(2,str.length()-1)),(byte)3, 0);
		}
		else if (str.startsWith("<")) {
			return getGlobalTreeIndex(computeIndexFromId(str.substring(1,str.length()-1)),(byte)1,0);
		}
		else {
			return getGlobalTreeIndex(computeIndexFromId(str),(byte)2,0);
		}
	}
	
	public int computeGlobalTreeIndexFromId(String str, byte node_state, int group){   // returns the global tree index of the category having this id
		return getGlobalTreeIndex(computeIndexFromId(str),node_state,group);
	}
	
	public int computeIndexFromId(String str){   // retourne la categorie associee a un texte, -2 si la categorie n'am pas ete trouvee
		
		// Exact comparison with each id. The first equal id wins, and no match gives
		// CATEGORY_NOT_FOUND (-2).
		for (int i=0;i<list_of_categories.size();i++){
			if (str.equals( list_of_categories.get(i).getID() ) ){
				return i;
			}
		}
		
		System.err.println("WARNING : No match for category \""+str+"\" in method computeIndex of class CategoriesDefinition");
		return CATEGORY_NOT_FOUND;
	}
	
	/**
	 * pertinent_features and default_features are static, so they are shared by all instances and
	 * each call replaces them. They have one row per category in list order, so the list must be
	 * read first.
	 */
	public void computePertinentFeatures(FeaturesDefinition opt){
		
		pertinent_features=new boolean[list_of_categories.size()][];
		CategoryDescription category_desc;
		String id_features;
		
		for (int i=0;i<list_of_categories.size();i++){
			category_desc=list_of_categories.get(i);
			id_features=category_desc.getIDFeatures();

			pertinent_features[i]=opt.computePertinentFeaturesFromID(id_features);
		}
	}
	
	public void computeDefaultFeatures(FeaturesDefinition opt){
		
		default_features=new boolean[list_of_categories.size()][];
		CategoryDescription category_desc;
		String id_features;
		
		for (int i=0;i<list_of_categories.size();i++){
			category_desc=list_of_categories.get(i);
			id_features=category_desc.getIDFeatures();

			default_features[i]=opt.computeDefaultFeaturesFromID(id_features);
		}
	}
	
	/**
	 * Only propositions whose msc maps to global_index as a group-0 leaf are considered. Because
	 * of >=, ties go to the later proposition. Frequencies 3, 5, 5 give index 2. Returns -1 for an
	 * empty list or no match.
	 */
	public int computeOptimalPropositionIndex(int global_index,MorphosyntacticPropositionList morphosynt_list){  // Returns the index of the most frequent morphosyntactic proposition 
		
		int optimal_index=-1;
		int max_frequency=-1;
		
		for (int i=0;i<morphosynt_list.getListSize();i++){
			if ((computeGlobalTreeIndex(morphosynt_list.get(i).msc,(byte)2,0)==global_index)&&(morphosynt_list.get(i).frequency>=max_frequency)){
				optimal_index=i;
				max_frequency=morphosynt_list.get(i).frequency;
			}
		}

		return optimal_index;
	}
	
	public String computeOptimalProposition(int global_index,MorphosyntacticPropositionList morphosynt_list){  // Returns the most frequent morphosyntactic proposition for the current category, leave unchange the category
		
		int optimal_index=computeOptimalPropositionIndex(global_index,morphosynt_list);
		
		// With no matching proposition, the category label is returned instead.
		if (optimal_index==-1) return getLabelFromGlobalTreeIndex(global_index);
		
		return morphosynt_list.get(optimal_index).msc;
	}
	
	
	public void readCategoriesDefinition(File f,String encoding){

		  XmlData document;
		  XmlElement t;
		  document=new XmlData();

		  document.loadXmlFile(f, encoding);

		String id=null; // id of CategoryDescription, used in populatiion
		String id_regex=null; // regex associated to CategoryDescription,  used in populatiion
		String id_features=null;  // id of features associated to CategoryDescription, used in populatiion
		String node_type=null;    // type of node associated to CategoryDescription, used in populatiion
		String label=null;
		String insertion_status=null; // insertion status of the category, "observed" by default
		float[] prob_insertion=null;  // insertion probabilities of the category
		String state_of_node=null;
		String comment=null;  // optional comment on the category
	 
		document.initializeTreeTraversal();
		
		// initialisation of the list of categories
		
		list_of_categories = new Vector();  // contain all categories

		// treatment of attribute value tree_structured
		t=document.getCurrentElement();
		String attribute_tree_value=document.getAttributeValue(t,ATTRIBUTE_TYPE);

		
		// Tree mode is switched on only by type="tree_structure" on the root element. It decides
		// both the probability array length (3 or 1) and whether node_type is stored.
		if ((attribute_tree_value!=null)&&(attribute_tree_value.equals("tree_structure"))){    // the currently read categories corresponds to a tree-structure
			is_tree_structured=true;
		}


		while (document.traverse()) {

			t=document.getCurrentElement();	
			// node states of the traversal: 1 = opening, 2 = leaf, 0 = closing
			if ((document.getCurrentNodeState()==1)||(document.getCurrentNodeState()==2)){	
				if (document.getElementName(t).equals(ELEMENT_CATEGORY)){
					id=document.getAttributeValue(t,ATTRIBUTE_ID);
					id_features=null;
					// id_regex is reset at each category element, so regex elements count only for
					// the category that encloses them.
					id_regex=new String();
					
					if (is_tree_structured==true){      // treatment of categories such that (is_tree_structured==true)
						
						// treatment of attribute node_type
						attribute_tree_value=document.getAttributeValue(t,ATTRIBUTE_NODE_TYPE);
						prob_insertion=new float[3];      // =>> when tree-structured, the order of probabilities is : open,leaf,close   
						
						// In tree mode, any node_type other than "terminal", including "root" and
						// "non-terminal", is kept and makes the category non-terminal. A missing
						// node_type makes it terminal.
						if ((attribute_tree_value!=null)&&(!attribute_tree_value.equals(TERMINAL))){
							
							// current node is a non terminal
							node_type=attribute_tree_value;		
							prob_insertion[0]=1;
							prob_insertion[1]=0;
							prob_insertion[2]=1;
						}
						else{
							
							// current node is a terminal
							node_type=TERMINAL;
							prob_insertion[0]=0;
							prob_insertion[1]=0;
							prob_insertion[2]=0;
						}
					}
					else{  // unless tree-structured=true, probabilities of leaf categories have a length of 1 float;
						prob_insertion=new float[1];
						prob_insertion[0]=0;
					}
					
					label=document.getAttributeValue(t,ATTRIBUTE_LABEL);
					
					// treatment of attribute indicating if the category can be observed or not from the input list of categories or tags
					insertion_status=
						document.getAttributeValue(t,ATTRIBUTE_INSERTION);
					
					// A category without insertion_status is treated as observed.
					if (insertion_status==null){
						insertion_status=OBSERVED;                   // default is that the category can be observed and thus, is available in input informations
					}
					
					// The probability array is replaced here for every category, so insertion and
					// node elements must follow the category element to take effect.
					if (is_tree_structured==true){
						prob_insertion=new float[3];
						prob_insertion[0]=0;       // default is probability of insertion
						prob_insertion[1]=0;
						prob_insertion[2]=0;
					}
					else{
						prob_insertion=new float[1];
						prob_insertion[0]=0;       // default is probability of insertion
					}
					
					
					comment=document.getAttributeValue(t,ATTRIBUTE_COMMENT);
					
				}
				else if (document.getElementName(t).equals(ELEMENT_REGEX)){
					// Several regex elements inside one category are joined by "|" into one
					// alternation. For example "NN" and "NNS" become "NN|NNS", which computeIndex
					// matches against the whole string.
					if (id_regex.length()==0){
						id_regex+=document.getAttributeValue(t,ATTRIBUTE_ID);
					}
					else{  // already another regex was treated
						id_regex+="|"+document.getAttributeValue(t,ATTRIBUTE_ID);
					}
				}
				else if (document.getElementName(t).equals(ELEMENT_FEATURES)){
					id_features=document.getAttributeValue(t,ATTRIBUTE_ID);
				}
				else if (document.getElementName(t).equals(ELEMENT_INSERTION)){
					String status=document.getAttributeValue(t,ATTRIBUTE_STATUS);
					// In tree mode, each status sets the open, leaf and close probabilities in
					// that order. An unknown status leaves them unchanged. Outside tree mode,
					// insertion elements change nothing.
					if (status==null){
						if (is_tree_structured==true){
							prob_insertion[0]=(float)0;        // edge cases are considered as null (default value)
							prob_insertion[1]=(float)0;
							prob_insertion[2]=(float)0;
						}
					}
					else if (status.equals(VALUE_OPEN_LEAF_CLOSE)){                // treatment of categories that can be inserted as open, leaf and close nodes
						if (is_tree_structured==true){
							prob_insertion[0]=(float)1;
							prob_insertion[1]=(float)1;
							prob_insertion[2]=(float)1;
						}
					}
					else if (status.equals(VALUE_OPEN_CLOSE)){             // treatment of categories that can only be bounded
						if (is_tree_structured==true){
							prob_insertion[0]=(float)1;
							prob_insertion[1]=(float)0;
							prob_insertion[2]=(float)1;
						}
					}
					else if (status.equals(VALUE_NO_INSERTION)){              // treatment of categories that cannot be inserted
						if (is_tree_structured==true){
							prob_insertion[0]=(float)0;
							prob_insertion[1]=(float)0;
							prob_insertion[2]=(float)0;
						}
					}
				}
				else if (document.getElementName(t).equals(ELEMENT_NODE)){
					String probability=document.getAttributeValue(t,ATTRIBUTE_PROBABILITY);
					state_of_node=document.getAttributeValue(t,ATTRIBUTE_STATE);
					// A node element sets one probability by state: open goes to slot 0, leaf to
					// slot 1, close to slot 2. The value is parsed with Float.parseFloat.
					if (state_of_node.equals(VALUE_OPEN)){
						prob_insertion[0]=Float.parseFloat(probability);
					}
					else if (state_of_node.equals(VALUE_LEAF)){
						prob_insertion[1]=Float.parseFloat(probability);
					}
					else if (state_of_node.equals(VALUE_CLOSE)){
						prob_insertion[2]=Float.parseFloat(probability);
					}
				}
			}
			else if (document.getCurrentNodeState()==0){
				
				t=document.getCurrentElement();
				// The description is built only when the category element closes, after all its
				// child elements have been read.
				if (document.getElementName(t).equals(ELEMENT_CATEGORY)){  // creation of CategoryDescription  
					if (is_tree_structured==true){
						list_of_categories.add(
								new CategoryDescription(id,id_regex, id_features, label, node_type,insertion_status, prob_insertion,comment));
					}
					else{ // is_tree_structured==false
						list_of_categories.add(
								new CategoryDescription(id,id_regex, id_features, label, null,insertion_status, prob_insertion,comment));
					}
				}
				
			}
		}

		// number_of_categories is set first because the terminal and insertion arrays below are
		// sized from it. category_index_range then spans every global tree index.
		number_of_categories = list_of_categories.size();	  // total
		computeNumberOfTreeCategories();  // fills number_of_tree_categories
		computeNumberOfGlobalTreeCategories();    // fills  number_of_global_tree_categories
		category_index_range=number_of_global_tree_categories;
		
		computeArrayOfTerminalStatus();  // fills array_of_terminal_status
		computeArrayOfInsertionStatusForTerminalCategory();
	
	}
	
	/**
	 * Add a category to the current list of categories of the model. 
	 */
	public void addCategory(String id,String id_regex, String id_features, String label, String node_type,float[] prob_insertion){
		list_of_categories.add(
				new CategoryDescription(id,id_regex, id_features, label, node_type, prob_insertion));
		number_of_categories = list_of_categories.size();	  // total
		computeNumberOfTreeCategories();  // fills number_of_tree_categories
		computeNumberOfGlobalTreeCategories();    // fills  number_of_global_tree_categories
		category_index_range=number_of_global_tree_categories;
		computeArrayOfTerminalStatus();
	}
	
	/**
	 * Each description is copied into a new list, and is_tree_structured carries over.
	 */
	public CategoriesDefinition copy(){
		
		CategoriesDefinition copy=new CategoriesDefinition();
		copy.is_tree_structured=this.is_tree_structured;
		copy.list_of_categories=new Vector();
		
		for (int i=0;i<list_of_categories.size();i++){
			copy.list_of_categories.add(list_of_categories.get(i).copy());
		}
			
		copy.number_of_categories = copy.list_of_categories.size();	  // total
		copy.computeNumberOfTreeCategories();  // fills number_of_tree_categories
		copy.computeNumberOfGlobalTreeCategories();    // fills  number_of_global_tree_categories
		copy.category_index_range=copy.number_of_global_tree_categories;
		copy.computeArrayOfTerminalStatus();
		
		return copy;
	}
	
	/**
	 * With a null encoding the status is printed to the console only. Probabilities are read at
	 * 3*i, 3*i+1 and 3*i+2 for open, leaf and close.
	 */
	public void printCategoryStatus(File f,String encoding){  // sauvegarde les categories dans un fichier
	
		FileWriter fw=null;
		
		if (encoding!=null){
			fw = new FileWriter(0,f,encoding);
		}
		
		
		String toprint=new String();
		
		toprint+="CATEGORIES MODEL : Number of categories = "+this.number_of_categories;
		if (fw!=null) fw.WritelnString(toprint);
		System.out.println(toprint);
		
		float[] cat_probabilities=computeArrayOfCategoryInsertionProbability();     // convert probabilities for category insertions
           
		
		for (int i=0;i<this.number_of_categories;i++){  
			toprint=new String();
			toprint+="\t Category "+i+" = "+getId(i)+"\terminal status = "+this.isTerminal(i)+"\tpossibility of insertion = "+getObservedStatus(i);
			toprint+="\t"+cat_probabilities[3*i]+"\t"+cat_probabilities[3*i+1]+"\t"+cat_probabilities[3*i+2];
			if (fw!=null) fw.WritelnString(toprint);
			System.out.println(toprint);
		}
		
		if (fw!=null) fw.close();
		
	}
	
	public CategoryDescription get(int category_index){
		return list_of_categories.get(category_index) ;
	}
	

	public String getId(int category_index){
		return list_of_categories.get(category_index).getID() ;
	}
	
	public String computeId(String str){
		return getId(computeIndex(str));
	}
	
	public String computeLabel(String str){ // return label of category related to a regular expression )
		return (list_of_categories.get(computeIndex(str))).getLabel();
	}
	
	public String getLabel(int category_index){
		return (list_of_categories.get(category_index)).getLabel();
	}
	
	/**
	 * Node state 1 prints "<id>", 3 prints "</id>" and 2 prints the bare id. This is the form that
	 * computeGlobalTreeIndexFromRepresentation parses. The path, if any, follows as "in a/b/".
	 */
	public String toString(MSTreeCategory ms){
		String s=new String();
		if (ms.node_state==2){
			s+=getId(ms.index);
		}
		else if (ms.node_state==1){
			s+="<"+getId(ms.index)+">";
		}
		else if (ms.node_state==3){
			s+="</"+getId(ms.index)+">";
		}
		
		s+="\t";
		
		// print its suffixes
		if (ms.path!=null){
			s+="in ";
			for (int i=0;i<ms.path.length;i++){
				s+=getId(ms.path[i])+"/";
			}
			s+="\t";
		}
						
		if (ms.features!=null) s+=features_definition.toString(ms.features);
		
		return s;
	}
	
	public String toString(int global_tree_index){
		String s=new String();
		s+=getIdFromGlobalTreeIndex(global_tree_index);
		s+="\t";
		return s+toString(getSuffixTreePath(global_tree_index));
		
	}
	
	public String toString(MSCategory ms){
		
		String s=new String();
		s+=getId(ms.index);
		s+="\t";
		if (ms.features!=null) s+=features_definition.toString(ms.features);
		
		return s;
	}
	
	public String toString(int[] path){
		
		String s=new String();
		
		// print its suffixes
		if (path!=null){
			s+="in ";
			for (int i=0;i<path.length;i++){
				s+=getId(path[i])+"/";
			}
		}

		return s;
	}
	
	
	public String toCategoriesString(int[] categories){  // returns the ids of a list of category indexes
		
		String s=new String();
		
		if (categories!=null){
			for (int i=0;i<categories.length;i++){
				s+=getIdFromGlobalTreeIndex(categories[i])+"\t";
			}
		}
		
		return s;
		
	}
	
	/**
	 * The separator follows every id, including the last.
	 */
	public String toCategoriesString(int[] categories,String separator){  // returns the ids of a list of category indexes
		
		String s=new String();
		
		if (categories!=null){
			for (int i=0;i<categories.length;i++){
				s+=getIdFromGlobalTreeIndex(categories[i])+separator;
			}
		}
		
		return s;
		
	}
	
	public String getIdFromTreeIndex(int category){
		String s=new String();
		byte node_state=getNodeStateFromTreeIndex(category);
		int index=getIndexFromTreeIndex(category);
		
		if (node_state==2){
			s+=getId(index);
		}
		else if (node_state==1){
			s+="<"+getId(index)+">";
		}
		else if (node_state==3){
			s+="</"+getId(index)+">";
		}
		
		return s;
	}
	
	public String getIdFromGlobalTreeIndex(int category){
		return getIdFromTreeIndex(getTreeIndexFromGlobalTreeIndex(category));
	}
	
	public String getLabelFromGlobalTreeIndex(int category){
		return getLabel(getIndexFromGlobalTreeIndex(category));
	}
	
	public String getFullIdFromGlobalTreeIndex(int category){
		String s=new String();
		s+=getIdFromGlobalTreeIndex(category);
		return s+" "+toString(getSuffixTreePath(category));
	}
	
	public String getPatternStringIdFromGlobalTreeIndex(int[] patterns){
		
		String s=new String();
		
		// A null or empty pattern prints as ".".
		if ((patterns==null)||(patterns.length==0)){
			s+=".";
		}
		else{
			s+=getIdFromTreeIndex(getTreeIndexFromGlobalTreeIndex(patterns[0]));
			for (int i=1;i<patterns.length;i++){
				s+=" "+getIdFromTreeIndex(getTreeIndexFromGlobalTreeIndex(patterns[i]));
			}
		}
		
		return s;
	}
	
	@Override
	public boolean isTerminal(int category){
		
		// Without the cached array, a category is terminal only when node_type equals "terminal".
		// A null node_type, which is stored outside tree mode, counts as non-terminal.
		if (array_of_terminal_status!=null){
			return array_of_terminal_status[category];
		}
		else{
			return (TERMINAL.equals((list_of_categories.get(category)).node_type));
		}
		
	}
	
	public String getObservedStatus(int category){
		return (list_of_categories.get(category)).insertion_status ;
	}
	
	/**
	 * Returns the stored array itself: three values in tree mode, otherwise one.
	 */
	public float[] getProbabilityOfInsertion(int category){
		return (list_of_categories.get(category)).probability_of_insertion ;
	}
	
	/**
	 * Tree index is 3*index plus 0 for open, 1 for leaf and 2 for close. Category 4 gives 12, 13
	 * and 14. Any node_state other than 1 or 2 is treated as close.
	 */
	public int getTreeIndex(TreeCategory t){
		if (t.node_state==1) return 3*t.index;
		else if (t.node_state==2) return 3*t.index+1;
		else return 3*t.index+2;
	}

	/**
	 * The first pass counts the non-terminal categories so the array can be sized. The second pass
	 * fills it in ascending category order.
	 */
	public void computeIndexOfNonTerminalCategories(){
				
		int size=0;
		for (int i=0;i<list_of_categories.size();i++){
			if (!isTerminal(i)){
				size++;
			}
		}
		
		indexes_of_non_terminal_categories=new int[size];
		
		int idx=0;
		for (int i=0;i<list_of_categories.size();i++){
			if (!isTerminal(i)){
				indexes_of_non_terminal_categories[idx]=i;
				idx++;
			}
		}
		
	}

	/**
	 * Once this array is set, isTerminal reads it instead of node_type, so it must be rebuilt
	 * whenever the category list changes.
	 */
	public void computeArrayOfTerminalStatus(){
		boolean[] is_terminal=new boolean[number_of_categories];
		array_of_terminal_status=null;
		
		for (int i=0;i<this.number_of_categories;i++){
			is_terminal[i]=isTerminal(i);
		}
		
		array_of_terminal_status=is_terminal;
		
	}
	
	/**
	 * Indexed by category index, not by tree index. computeAllowedCategoryInsertion reaches it
	 * with global index / 3.
	 */
	public void computeArrayOfInsertionStatusForTerminalCategory(){
		array_of_category_insertion=new String[number_of_categories];
		for (int i=0;i<this.number_of_categories;i++){
			array_of_category_insertion[i]=getObservedStatus(i);
		}
	}
	
	/**
	 * Keeps the first category whose node_type is "root". If there is none,
	 * root_node_category_index is left unchanged. Every category scanned must have a node_type,
	 * which is stored only in tree mode.
	 */
	public void computeRootNodeIndex(){
		for (int i=0;i<list_of_categories.size();i++){  
			if (((list_of_categories.get(i)).node_type).equals(ROOT)){
				root_node_category_index=i;
				break;
			}
		}
	}
	
	public void setCategoriesSuffixTreeIndexes(IntTree itree){
		categories_suffix_tree_indexes=itree;		
	}
	
	/**
	 * The global index is the suffix-tree group times number_of_tree_categories plus the tree
	 * index. With 30 tree categories, group 2 and category 4 as leaf, this gives 2*30+13=73. With
	 * a null or empty path, or no suffix tree, the group is 0 and the plain tree index is
	 * returned.
	 */
	public int getGlobalTreeIndex(MSTreeCategory mstcat){  // convert MSTreeCategory into a unique global tree index integer
		if ((mstcat.path==null)||(mstcat.path.length==0)||(categories_suffix_tree_indexes==null))
			return getTreeIndex(mstcat);
		
		categories_suffix_tree_indexes.initializeTreeTraversal();

		// go down the suffix tree from the last path element (i.e. the parent) and keep the index of the deepest node reached
		boolean seek_leaf=true;
		int max_index=0;
		IntNode n;
		for (int i=0;(i<mstcat.path.length)&&(seek_leaf==true);i++){
			n=categories_suffix_tree_indexes.down(mstcat.path[mstcat.path.length-1-i]);
			if (n==null) break;
			max_index=(Integer)n.getData();
		}
		
		return max_index*number_of_tree_categories+getTreeIndex(mstcat);
	}
	
	/**
	 * In tree mode, a terminal category is valid only as a leaf. Its open and close states are
	 * invalid.
	 */
	public boolean isInvalid(int global_tree_index){
		// conditions for detecting inavalid categories
		
		// if tree-structured and the terminal category is not a leaf then this category is invalid 
		if ((is_tree_structured)&&(isTerminalFromGlobalTreeIndex(global_tree_index))&&(getNodeStateFromGlobalTreeIndex(global_tree_index)!=2))
			return true;
		
		return false;	
	}
	
	/**
	 * Group 0 is the root of the suffix tree and has a null path. Each open or leaf step in itree
	 * adds a node numbered in visit order, and step 0 moves back up. The final count, one more
	 * than the nodes added, becomes number_of_groups.
	 */
	public void computeCategoriesSuffixTreeIndexes(IntTree itree){  // compute tree describing suffix of categories indexed by integers
		
		categories_suffix_tree_indexes=new IntTree();
		categories_suffix_tree_paths=new Vector();  // contain a list of based categories in the order of indexation
		categories_suffix_tree_indexes.initializeTreeTraversal();
		categories_suffix_tree_indexes.getCurrentNode().setData(new Integer(0)); // index to 0
		categories_suffix_tree_paths.add(null);     // list the base category path

		int count=1;
		
		if (itree!=null){
			itree.initializeTreeTraversal();
			int d;
			// displacements: 1 = open, 2 = leaf, 0 = up
			while (itree.traverse(1, 0, 2)!=null){  // in order to identify entry into open and leaf node and then to return to previous node, we put a leaf node before closing them
				d=itree.getDisplacement();
				if ((d==1)||(d==2)){
					
					categories_suffix_tree_indexes.addOrReplaceNonNullChildAndDown(itree.getCurrentNode().getId(),new Integer(count)); // index the category
					
					// Paths are stored reversed. Entry g of categories_suffix_tree_paths is the
					// path of group g.
					categories_suffix_tree_paths.add(ArrayOfInt.reverseOrder(itree.cheminToArrayOfInt()));

					System.out.println(count+"\t"+toString(ArrayOfInt.reverseOrder(itree.cheminToArrayOfInt())));
					
					count++;
				}
				else if (d==0){
					categories_suffix_tree_indexes.up();
				}
			}
			

		}

		
		number_of_groups=count;
	}
	
	
	
	
	// Methods to manage Features
	
	public void setFeaturesDefinition(FeaturesDefinition features_definition) {
		this.features_definition = features_definition;
	}

	/** 
	 * Sets the features definition and computes the pertinent and default features of each category.
	 */
	public void initializeFeaturesDefinition(FeaturesDefinition opt){
		
		this.features_definition=opt;
		
		// compute pertinent features of each category
		computePertinentFeatures(opt);
		computeDefaultFeatures(opt);
	}
	
	public Features computeFeatures(String features_string){   
		// Returns null when no features definition has been set.
		if (features_definition!=null){
			return features_definition.computeFeatures(features_string);
		}
		return null;
	}
	
	/**
     * Since suffix tree paths may not be consecutive in the category  
     * order, it may be usefull to get each path. This method gives you
     * the path (integer list)
     */
	public int[] getSuffixTreePath(int global_tree_index){
		// Returns null when no suffix tree is loaded, and also for group 0, whose stored path is
		// null.
		if (categories_suffix_tree_paths==null) return null;
		
		return (int [])(((categories_suffix_tree_paths.get(getGroupIndexFromGlobalTreeIndex(global_tree_index))))) ;
	}
	
	/**
     * Loads the suffix_tree_path from a file and also its corresponding tree.
     */
	public void loadCategoriesSuffixTreeDefinition(File f, String encoding){
		if (encoding==null){
			number_of_groups=1;
		}
		else {
			
			FileReader fr = new FileReader(0, f,encoding);
			number_of_groups=fr.ReadInteger();
						
			if (number_of_groups>0) {  // only non-null suffix-tree should be considered
				
				
				Object o=null;
				int i=0;
				int j=0;
				
				categories_suffix_tree_paths=new Vector();

				for (j=0;j<number_of_groups;j++){
					o=null;
					i=fr.ReadInteger(); // read length
					if (i>0){
						o=new int[i];
						for (int k=0;k<((int [])(o)).length;k++){
							((int [])(o))[k]=fr.ReadInteger();
						}
					}
					
					categories_suffix_tree_paths.add(o);
				}
				
				
				// read tree
				categories_suffix_tree_indexes=new IntTree();
				categories_suffix_tree_indexes.initializeTreeTraversal();
				categories_suffix_tree_indexes.getCurrentNode().setData(new Integer(0)); // index to 0
				
				// read file
				int d;
				int nb=-1;
				int val=-1;
				int idx=-1;
				
				// displacements: 1 = open, 2 = leaf, 0 = up
				while (!fr.isEndOfFile()){
					d=fr.ReadInteger();
					if ((d==1)||(d==2)){
						val=fr.ReadInteger();
						nb=fr.ReadInteger();
						categories_suffix_tree_indexes.addOrReplaceNonNullChildAndDown(val,nb);
					}
					else if (d==0){
						categories_suffix_tree_indexes.up();
					}
				}
				
			}
			
			fr.close();
			
		}
		
		computeNumberOfTreeCategories();  // fills number_of_tree_categories
		computeNumberOfGlobalTreeCategories();    // fills  number_of_global_tree_categories	
		
	}
	
	/**
     * Saves the suffix_tree_path to a file and also its corresponding tree
     */
	public void saveCategoriesSuffixTreeDefinition(File f, String encoding){
		FileWriter fw = new FileWriter(0, f,encoding);
		
		fw.WritelnInteger(number_of_groups);
		
		if (number_of_groups>1) { // only non-null suffix-tree should be considered
			
			Object o=null;
			
			for (int i=0;i<number_of_groups;i++){
				o=(int [])( categories_suffix_tree_paths.get(i) );
				if ((o==null)||(((int [])(o)).length==0)){
					fw.WriteInteger(0);
				}
				else{
					fw.WriteInteger(((int [])(o)).length);
					for (int k=0;k< ((int [])(o)).length;k++){
						fw.WriteInteger((((int [])(o)))[k]);
					}
				}
				fw.WriteEOL();
			}
			
	    	categories_suffix_tree_indexes.initializeTreeTraversal();
	    	
			// displacements: 1 = open, 2 = leaf, 0 = up
			while  (categories_suffix_tree_indexes.traverse(1, 0, 2)!=null){  // in order to identify entry into open and leaf node and then to return to previous node, we put a leaf node before closing them
				if ((categories_suffix_tree_indexes.getDisplacement()==1)||(categories_suffix_tree_indexes.getDisplacement()==2)){
					fw.WriteInteger(categories_suffix_tree_indexes.getDisplacement());
					fw.WriteInteger(categories_suffix_tree_indexes.getCurrentNode().getId());
					fw.WriteInteger((Integer)(categories_suffix_tree_indexes.getCurrentNode().getData()));
					fw.WriteEOL();   
				}
				else if (categories_suffix_tree_indexes.getDisplacement()==0){
					fw.WritelnInteger(0);
				}
				
			}
		}
			
		
		fw.close();
	}
	
	public String toString(MSCategoryObs ms){
		
		String s=new String();
		
		s+="MSCategory : ";
		
		if (ms==null){
			s+="No information";
		}
		else{
			s+=this.getIdFromGlobalTreeIndex(ms.index)+"\t";
			s+="proba = "+ms.proba+"\n";
			if (this.features_definition!=null){
				s+=this.features_definition.toString(ms.features_obs);
			}
		}
		
		return s;
	}
	
	public String toString(MSObservation ms){
		
		String s=new String();
		
		s+="MSObservation : ";
		

		if (ms==null){
			s+="No information";
		}
		else{
			s+="Number of observed mscategories = "+ms.mscategories_obs.size();
			for (int i=0;i<ms.mscategories_obs.size();i++){
				s+="\n"+toString(ms.mscategories_obs.get(i));
			}
		}
		
		return s;
	}

	public static void main(String[] args) {
		DefaultPath p=new DefaultPath();
		File f=new File(new File(p.RESSOURCE,"GRACE"),"CDTS_v_synt_1_1.xml");
		String encoding=new String("UTF-8");
		
    	CategoriesDefinition categories=new CategoriesDefinition();
    	categories.readCategoriesDefinition(f,encoding); 
    	
    	for (int j=0;j<categories.list_of_categories.size();j++){
    		System.out.println((j)+"\t"+categories.list_of_categories.get(j).toString());
    	}
    	
    	int[] t={1,1,0,3,1,1, 5,1,2};
    	
	}
	
	/**
	 * Terminal categories may be inserted unless they are observed. Non-terminal observed or
	 * non-observed categories may be inserted only as open or close, never as leaf.
	 * All-non-observed ones may be inserted in all three states. For a non-terminal observed
	 * category 2, indexes 6 and 8 are true and 7 is false.
	 */
	public boolean[] computeAllowedCategoryInsertion(){    // return a boolean vectors indicating if the corresponding category is allowed or not
		
		boolean[] optimal_transition_status=new boolean[category_index_range];
		
		for (int i=0;i<category_index_range;i++){
			
			if (isTerminalFromGlobalTreeIndex(i)==true){

				if (array_of_category_insertion[i/3].equals(OBSERVED)){
					optimal_transition_status[i]=false;
				}
				else{
					optimal_transition_status[i]=true;
				}
			}
			else{
				if ((array_of_category_insertion[i/3].equals(NON_OBSERVED))||(array_of_category_insertion[i/3].equals(OBSERVED))){  // here only open and close nodes are allowed
					if (getNodeStateFromGlobalTreeIndex(i)==2){
						optimal_transition_status[i]=false;                                              // dissallow LEAF category, in inference, this a hidden category
					}
					else{
						optimal_transition_status[i]=true;
					}
				}
				else if (array_of_category_insertion[i/3].equals(ALL_NON_OBSERVED)){
					optimal_transition_status[i]=true;
				}
			}
		}
		
		return optimal_transition_status;
		
	}
	
	/**
	 * The layout is three slots per category: open, leaf, close. Outside tree mode the single
	 * stored value goes in the leaf slot, and open and close are 0.
	 */
	public float[] computeArrayOfCategoryInsertionProbability(){
		
		float[] cat_probabilities = new float[category_index_range];   // initialize the probability of allowed and disallowed category insertion
        int size=category_index_range/3;
        for (int i=0;i<size;i++){
     		    int i3=i*3;
     			cat_probabilities[i3]=(is_tree_structured==true)? getProbabilityOfInsertion(i)[0] : 0 ;
     			cat_probabilities[i3+1]=(is_tree_structured==true)?getProbabilityOfInsertion(i)[1]:getProbabilityOfInsertion(i)[0];
     			cat_probabilities[i3+2]=(is_tree_structured==true)?getProbabilityOfInsertion(i)[2]:0;
        }
        
        return cat_probabilities;
		
	}
	
		
	/**
	 * Definition of a category within this category model. Implement
	 * an XML category style.  
	 */
	public class CategoryDescription{  // specifies the information of a particular category entry in the categories.xml file

		public String id; // id of the category
		public String id_regex;     // regular expression that match category's id 
		public String id_features;
		public String label; // label associated to the category
		public String node_type;    // type of node defined either as NON_TERMINAL or TERMINAL
		public String insertion_status;     // information on category insertion        
		public float[] probability_of_insertion; // open, leaf and close insertion probabilities when tree-structured, otherwise a single value
		public String comment;

		public CategoryDescription(String id, String id_regex)
		{
			this.comment = null;
			this.id = id;
			this.id_regex = id_regex;
		}

		public CategoryDescription(String id, String id_regex, String id_features)
		{
			this.comment = null;
			this.id = id;
			this.id_regex = id_regex;
			this.id_features = id_features;
		}

		public CategoryDescription(String id, String id_regex, String id_features, String node_type)
		{
			this(id, id_regex, id_features);
			this.node_type = node_type;
		}

		public CategoryDescription(String id, String id_regex, String id_features, String label, String node_type, float[] prob_insertion)
		{
			this(id, id_regex, id_features);
			this.label = label;
			this.node_type = node_type;
			probability_of_insertion = prob_insertion;
		}

		public CategoryDescription(String id, String id_regex, String id_features, String label, String node_type, String insertion_status, float[] prob_insertion)
		{
			this(id, id_regex, id_features);
			this.label = label;
			this.node_type = node_type;
			this.insertion_status = insertion_status;
			probability_of_insertion = prob_insertion;
		}

		public CategoryDescription(String id, String id_regex, String id_features, String label, String node_type, String insertion_status, float[] prob_insertion, String comment)
		{
			this(id, id_regex, id_features);
			this.label = label;
			this.node_type = node_type;
			this.insertion_status = insertion_status;
			probability_of_insertion = prob_insertion;
			this.comment = comment;
		}

		public String getIDRegex()
		{
			return id_regex;
		}

		public String getIDFeatures()
		{
			return id_features;
		}

		public String getID()
		{
			return id;
		}

		public String getLabel()
		{
			return label;
		}

		public String getComment()
		{
			return comment;
		}

		public String getNodeType()
		{
			return node_type;
		}

		public String getInsertionStatus()
		{
			return insertion_status;
		}

		/**
		 * The probability array is passed as is, so the copy shares it with this description.
		 */
		public CategoryDescription copy()
		{
			return new CategoryDescription(id, id_regex, id_features, label, node_type, insertion_status, probability_of_insertion, comment);
		}

		@Override
		public String toString()
		{
			String s = new String();
			s += "Category description :\t";
			s += (new StringBuilder("id = ")).append(id).append("\t").toString();
			s += (new StringBuilder("id_regex = ")).append(id_regex).toString();
			if (id_features != null)
				s += (new StringBuilder("\tid_features = ")).append(id_features).toString();
			if (node_type != null)
				s += (new StringBuilder("\tnode_type = ")).append(node_type).toString();
			if (insertion_status != null)
				s += (new StringBuilder("\tinsertion_status = ")).append(insertion_status).toString();
			return s;
		}
	}

}
