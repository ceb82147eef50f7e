package lpl.tal.sample;

import java.io.File;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileReader;
import lpl.io.file.FileUtils;
import lpl.io.file.FileWriter;
import lpl.statistics.Random;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.Features;
import lpl.tal.category.FeaturesDefinition;
import lpl.tal.category.MSCategory;
import lpl.util.tree.IntNode;
import lpl.util.tree.IntTree;
import lpl.util.vector.IntVector;
import lpl.xml.XmlData;
import lpl.xml.XmlElement;

public class Sample {

	MSCategory msc_sequence[] = null;
	public CategoriesDefinition categories_definition;

	public String sample_type;
	
	//
	// Sample readable types
	//
	
	public static final String SIMULATION = "simulation";

	public Sample(String sample_type){
	    
		this.sample_type = sample_type;
		
	}
	
	/* ********************************************************************** */
	
	/**
	 * load the sample data
	 * 
	 * @param inputPath
	 * @param suffix
	 * @param format_type
	 * @param sentence_termination_type
	 *
	 */
	public void loadSample(File inputPath,
			               String suffix,
			               String format_type,
			               String sentence_termination_type,
			               boolean in_verbose){
		
		Vector corpus_files = FileUtils.getSuffixListOfFileNames(inputPath, suffix);
	
		// Only "MARS_1.0" is loaded; any other format_type leaves the sample unchanged.
		if(format_type.equals("MARS_1.0"))
			loadSampleFormatMARS(inputPath, corpus_files,sentence_termination_type,in_verbose);
		
	}
	
	
	/**
	 * load the sample data in the format MARS 1.0
	 * 
	 * @param corpus_directory
	 * @param corpus_files
	 * @param sentence_termination_type
	 */
	@SuppressWarnings("unchecked")
	public void loadSampleFormatMARS(File corpus_directory,
			                         Vector corpus_files,
			                         String sentence_termination_type,
			                         boolean in_verbose){
		

		// loads the sample from the given files and directory
		
		// XML file specific
		XmlData m_xml_data = null;
		
		Vector msc_list = new Vector();
		
			// All files are appended to one list in the order given. The resulting array replaces
			// any previous sequence, and an empty file list gives an empty sequence.
			for(int i_file = 0; i_file < corpus_files.size(); i_file++){
		    					
					String file_name = (String)corpus_files.get(i_file);
					
					// Loading XML File
					m_xml_data = new XmlData();
					m_xml_data.loadXmlFile(corpus_directory,file_name);
					m_xml_data.initializeTreeTraversal();
					
		                        if(in_verbose)
		                            System.out.println("Loading File : " + file_name + " in directory : " + corpus_directory);

				        addSampleFormatMARS(msc_list, m_xml_data, sentence_termination_type,in_verbose);
					
				}
			
			// Creates the final array of MSCategories
			
			msc_sequence = new MSCategory[msc_list.size()];
			
			for(int i = 0; i < msc_list.size(); i++)
				msc_sequence[i] = (MSCategory) msc_list.get(i);
			
	}

	
	
	/**
	 * Appends to the Vector argument, which shadows the field of the same name. A category is
	 * added only for a solution element whose type equals sentence_termination_type, built from
	 * its msc attribute. categories_definition must be set before the call.
	 */
	public void addSampleFormatMARS(Vector msc_sequence,
			                        XmlData m_xml_data, 
                                                String sentence_termination_type,
                                                boolean in_verbose){


		XmlElement m_xml_data_element = null;
		
		// Traverses the XML nodes and handles the OPEN and LEAF ones
		while(m_xml_data.traverse()){

						m_xml_data_element = m_xml_data.getCurrentElement();
			                       
                                                 if(m_xml_data.getCurrentNodeState() == 1 ||
                                                    m_xml_data.getCurrentNodeState() == 2) {
                                                    	
							if(m_xml_data.getElementName(m_xml_data_element) == "utterance"){
							}
							else if(m_xml_data.getElementName(m_xml_data_element) == "phrase"){
								
								m_xml_data.getAttributeValue(m_xml_data_element,"type");
								 
							}
                                                	else if(m_xml_data.getElementName(m_xml_data_element) == "solution"){
								
						        if(m_xml_data.getAttributeValue(m_xml_data_element,"type").equals(sentence_termination_type)) {
							        	
						    	// Wrap the constituent type
							    	    String msc_desinence  = m_xml_data.getAttributeValue(m_xml_data_element,"msc");
							    	    int msc_index         = categories_definition.computeIndex(msc_desinence);
          	                                            Features msc_features     =  categories_definition.computeFeatures(msc_desinence);
						            
							        // Adding the MS Category to the sequence              
			 				        msc_sequence.add(new MSCategory(msc_index,msc_features));
        
						        }
							}
                                                
                                                	else if(m_xml_data.getElementName(m_xml_data_element) == "token"){
							            	
								    m_xml_data.getAttributeValue(m_xml_data_element,"form");
                                                	}
                                                    
                                                }


		}

		return;
	}
	


	
	/* ******************** METHODS ON MODIFIED SAMPLES   ***********************     */

	
	/** Replace in the sample all the indexes of category with idx_for_replacement
	 *  if they are equal to current_idx.
	 **/ 
	public void replaceCategoryIndexes(int current_idx, int idx_for_replacement){
		
		// Changes the entries in place, unlike the replace methods that return a new sample.
		// Calling it before any sequence is set throws NullPointerException.
		for(int i = 0; i < msc_sequence.length; i++){
			
			if(msc_sequence[i].index == current_idx){
			  msc_sequence[i].setIndex(idx_for_replacement);
			}
			
		}

	}

	/** Replace in the sample all the indexes of category with idx_for_replacement
	 *  if they are equal to current_idx. This function returns a new sample and
	 *  does not change the original one.
	 *  WARNING !!!! : Produce a modified sample that cannot be treated as a hierarchical representation.
	 **/ 
	public Sample replaceTerminalCategory(int current_idx, int idx_for_replacement){
		
		// Creates one sample that is identical to this one but not with the same memory adress
		Sample modified_sample = new Sample(sample_type);
		
		modified_sample.setCategoriesDefinition(categories_definition);
		
		// Each entry is copied before setIndex so this sample keeps its indexes;
		// categories_definition is shared, not copied.
		MSCategory copied_msc_sequence[] = new MSCategory [msc_sequence.length];
		MSCategory msc = null;
		
		for(int i = 0; i < msc_sequence.length; i++){
			
			msc = msc_sequence[i].copy();
			
			if(msc.index == current_idx){
				msc.setIndex(idx_for_replacement);
			}
			copied_msc_sequence[i] = msc;
		}

		modified_sample.setMSCategorySequence(copied_msc_sequence);
		
		return modified_sample;

	}

	/**
	 * This method treats c - 1 and c + 1 as the open and close entries of category c and moves
	 * both to the matching neighbours of idx_for_replacement. For example, current 10 with
	 * replacement 20 turns 9 into 19 and 11 into 21. Entries equal to c itself are kept as they
	 * are.
	 */
	public Sample replaceNonTerminalCategory(int current_idx, int idx_for_replacement){
		
		// Creates one sample that is identical to this one but not with the same memory adress
		Sample modified_sample = new Sample(sample_type);
		
		modified_sample.setCategoriesDefinition(categories_definition);
		
		MSCategory copied_msc_sequence[] = new MSCategory [msc_sequence.length];
		MSCategory msc = null;
		
		for(int i = 0; i < msc_sequence.length; i++){
			
			msc = msc_sequence[i].copy();
			
			if(msc.index == current_idx - 1){
				msc.setIndex(idx_for_replacement - 1);
			}
			
			if(msc.index == current_idx + 1){
				msc.setIndex(idx_for_replacement + 1);
			}
				
			copied_msc_sequence[i] = msc;
		}

		modified_sample.setMSCategorySequence(copied_msc_sequence);
		
		return modified_sample;

	}

	/**
	 * A node matches only if it has the same id and the same sequence of child ids as
	 * current_node_. Its MSCategory is replaced by a re-indexed copy, and then the new
	 * sample's sequence is rebuilt from the tree.
	 */
	public Sample replaceNonTerminalCategory(IntNode current_node_, int idx_for_replacement){
		
		IntTree tree_ = createTreeRepresentation();
		IntNode cnode_tmp_ = null;
		MSCategory msc_tmp_ = null;
		
		// The tree is traversed and all the node with the same ID
		// are replaced by another node

		tree_.initializeTreeTraversal( );
		while(tree_.traverse() != null){

			cnode_tmp_ = tree_.getCurrentNode();
			
			// Selects the node to replace
			if((tree_.getCurrentNodeState() == 1 ||
					tree_.getCurrentNodeState() == 2)){
				
				// Selects the nodes that corresponds to the current constituent
				if(cnode_tmp_.getId() == current_node_.getId() && 
				   cnode_tmp_.hasSameChildNodeIdSequence(current_node_))
					{
					
					// Replaces the selected node ID
					cnode_tmp_.setId(idx_for_replacement);
					msc_tmp_ = ((MSCategory) cnode_tmp_.getData()).copy();
					msc_tmp_.setIndex(idx_for_replacement);
					
					cnode_tmp_.setData(msc_tmp_);

				}
			}
		}

		// Creates one sample that is identical to this one but not with the same memory adress
		Sample modified_sample = new Sample(sample_type);
		
		modified_sample.setCategoriesDefinition(categories_definition);

		modified_sample.setMSCategorySequence(createMSCategorySequence(tree_));
		
		return modified_sample;

	}


	/**
	 * Counts the nodes with id current_idx, lets ranFilter choose which of them to rewrite, and
	 * returns a new sample rebuilt from the changed tree.
	 */
	public Sample replaceRandomlyNonTerminalCategory(Random random,
				                                         int quantity,
                                                         int current_idx,
                                                         int idx_for_replacement){
		
		// Creates the tree structure corresponding to the categories
		IntTree tree_ = createTreeRepresentation();
		
		IntNode cnode_tmp_ = null;
		MSCategory msc_tmp_ = null;
		
		
		// The tree is traversed and every category is compared to the one that we want to replace
		// When there is a category with the same type we count it in order to plan 
		// the draws on the following run
		tree_.initializeTreeTraversal( );
		int number_candidates_ = 0;
		while(tree_.traverse() != null){
			cnode_tmp_ = tree_.getCurrentNode();
			if((tree_.getCurrentNodeState() == 1 ||
					tree_.getCurrentNodeState() == 2)){
				
				// Selects the nodes that corresponds to the current constituent
				if(cnode_tmp_.getId() == current_idx ){
				 	number_candidates_++;
				}
			}
		}

		// Here we select the combination of items to replace
		boolean compulsory_filter_list_[] = random.ranFilter(number_candidates_,quantity);
		
		tree_.initializeTreeTraversal( );
		int candidate_index_ = 0;
		while(tree_.traverse() != null){
			cnode_tmp_ = tree_.getCurrentNode();
			if((tree_.getCurrentNodeState() == 1 ||
					tree_.getCurrentNodeState() == 2)){
				
				// selection of the candidates
				if(cnode_tmp_.getId() == current_idx)
					{
					
					// This pass must visit nodes in the same order and with the same test as the
					// counting pass, so that candidate_index_ lines up with the positions drawn by
					// ranFilter.
					if(compulsory_filter_list_[candidate_index_]== true){

						// Modifying the tree structure
						cnode_tmp_.setId(idx_for_replacement);
						
						// Replaces the selected node ID
						msc_tmp_ = ((MSCategory)cnode_tmp_.getData()).copy();
						msc_tmp_.setIndex(idx_for_replacement);
						
						cnode_tmp_.setData(msc_tmp_);
					}
					
						
					candidate_index_++;
					}
			}
		}

		// Creates one sample that is identical to this one but not with the same memory adress
		Sample modified_sample = new Sample(sample_type);
		modified_sample.setCategoriesDefinition(categories_definition);

		// Creates the sample (the list of the msc chunks) from the tree structure
		modified_sample.setMSCategorySequence(createMSCategorySequence(tree_));
		
		return modified_sample;

	}
	
	/**
	 * Counts the entries equal to current_idx, plus the open entries (state 1) whose byte-2
	 * associated index is current_idx. This way a category is counted whether it appears in single
	 * form or in open form.
	 */
	public int computeCategoryCount(int current_idx){
		
		int number_of_applications = 0;
		
		for(int i = 0; i < msc_sequence.length; i++){
		
			if(msc_sequence[i].index == current_idx)
				number_of_applications++;

			if(categories_definition.
					getNodeStateFromGlobalTreeIndex(msc_sequence[i].index) == 1){

				if(categories_definition.getAssociatedGlobalTreeIndex(msc_sequence[i].index, (byte) 2) == current_idx)
						number_of_applications++;
			}

		}

		return number_of_applications;
		
	}
	
	/**
	 * Rebuilds a flat sequence from a tree made by createTreeRepresentation. Traversal state 1
	 * emits the stored entry reset to its open index (byte 1), and state 2 emits it unchanged.
	 * State 0 emits a copy carrying the close index (byte 3). The state-1 setIndex writes into the
	 * stored object itself.
	 */
	public MSCategory[] createMSCategorySequence(IntTree tree_){
	
		IntNode cnode_tmp_ = null;
		MSCategory msc_tmp_ = null;
		int associated_global_open_index = -1;
		
		tree_.initializeTreeTraversal( );
		Vector cnode_seq = new Vector();
		while(tree_.traverse() != null){
			
			cnode_tmp_ = tree_.getCurrentNode();
			
			int node_id_  = cnode_tmp_.getId();
			msc_tmp_ = (MSCategory) cnode_tmp_.getData();
			
			if(tree_.getCurrentNodeState() == 1){
				
				associated_global_open_index = categories_definition.getAssociatedGlobalTreeIndex(node_id_,(byte) 1);
				msc_tmp_.setIndex(associated_global_open_index);
				cnode_seq.add(msc_tmp_);

			}
			else if(tree_.getCurrentNodeState() == 2){
				
				cnode_seq.add(msc_tmp_);
				
			}
			else if(tree_.getCurrentNodeState() == 0){
				
				associated_global_open_index = categories_definition.getAssociatedGlobalTreeIndex(node_id_,(byte) 3);
				
				// The same node data was already emitted when the node was opened, so setting the
				// close index without a copy would also change that earlier entry.
				MSCategory new_msc_tmp_ = msc_tmp_.copy();
				new_msc_tmp_.setIndex(associated_global_open_index);
				
				cnode_seq.add(new_msc_tmp_);
				
			}
			
		}

		MSCategory array_msc_out_[] = new MSCategory[cnode_seq.size()];
		for(int i = 0; i < array_msc_out_.length; i++)
			array_msc_out_[i] = (MSCategory)cnode_seq.get(i);
		
		return array_msc_out_;
	}
	
	/**
	 * Keeps root categories, terminals, and the open and close entries (category_post - 1 and +
	 * 1). Every other entry is dropped, which flattens the other groups into their children. The
	 * result holds copies.
	 */
	public Sample removeNonTerminalCategoriesExcept(int category_post){
		
		// Creates one sample that is identical to this one but not with the same memory adress
		Sample modified_sample = new Sample(sample_type);
		
		modified_sample.setCategoriesDefinition(categories_definition);
		
		MSCategory copied_msc_sequence[] = null;
		MSCategory msc = null;
		
		Vector cnode_seq = new Vector();
		
		for(int i = 0; i < msc_sequence.length; i++){
			
			msc = msc_sequence[i].copy();
			
			if(categories_definition.isRootNodeCategoryFromGlobalTreeIndex(msc.index) ||
					categories_definition.isTerminalFromGlobalTreeIndex(msc.index) ||
					msc.index == category_post - 1 || msc.index == category_post + 1)
			    cnode_seq.add(msc);
			
		}
		
		copied_msc_sequence = new MSCategory[cnode_seq.size()];
		for(int i = 0; i < copied_msc_sequence.length; i++)
			copied_msc_sequence[i] = (MSCategory)cnode_seq.get(i); 
		
		modified_sample.setMSCategorySequence(copied_msc_sequence);
		
		return modified_sample;

	}

	/**
	 * Drops only the open and close entries of category_post, so its children move up into the
	 * enclosing level. The rest are kept as copies.
	 */
	public Sample removeNonTerminalCategory(int category_post){
		
		// Creates one sample that is identical to this one but not with the same memory adress
		Sample modified_sample = new Sample(sample_type);
		
		modified_sample.setCategoriesDefinition(categories_definition);
		
		MSCategory copied_msc_sequence[] = null;
		MSCategory msc = null;
		
		Vector cnode_seq = new Vector();
		
		for(int i = 0; i < msc_sequence.length; i++){
			
			msc = msc_sequence[i].copy();
			
			if(msc.index != category_post - 1  && msc.index != category_post + 1)
			    cnode_seq.add(msc);
			
		}
		
		copied_msc_sequence = new MSCategory[cnode_seq.size()];
		for(int i = 0; i < copied_msc_sequence.length; i++)
			copied_msc_sequence[i] = (MSCategory)cnode_seq.get(i); 
		
		modified_sample.setMSCategorySequence(copied_msc_sequence);
		
		return modified_sample;
	
	}
	
	
	/**
	 * Stores the given array by reference, without a copy.
	 */
	public void setMSCategorySequence(MSCategory msc_sequence[]){
		
		this.msc_sequence = msc_sequence;
		
	}
	
	/**
	 * Returns the internal array itself, so changing its elements changes this sample.
	 */
	public MSCategory[] getMSCategorySequence(){
		
		return msc_sequence;
		
	}
	
	public void setCategoriesDefinition(CategoriesDefinition categories_definition){
		
		this.categories_definition = categories_definition;
		
	}
	
	public static void main(String[] args) {

		Sample msc_sample = null;		
		
		DefaultPath defaultPath = new DefaultPath();
		
		msc_sample =  new Sample("data_training_sample");
		
		// Loads the categories definition : 
		File categories_definition_directory = new File(DefaultPath.RESSOURCE,"GRACE");
		String categories_definition_filename = "CDTS_v_synt_1_0.xml";
		
		CategoriesDefinition m_categories_definition = new CategoriesDefinition();
		m_categories_definition.readCategoriesDefinition(categories_definition_directory,categories_definition_filename);
		msc_sample.setCategoriesDefinition(m_categories_definition);

		String features_definition_filename = "FDTS_v_synt_1_0.xml";
		FeaturesDefinition m_features_definition = new FeaturesDefinition(false);
		m_features_definition.readFeaturesDefinition(categories_definition_directory,features_definition_filename);
		// Attaching features after setCategoriesDefinition still reaches the sample, because the
		// sample holds this same CategoriesDefinition object.
		m_categories_definition.initializeFeaturesDefinition(m_features_definition);
		
		File m_corpus_path_1bis = new File(DefaultPath.RESSOURCE,"Passage07//EASY_RUN_STAL_4//STP1_ANALYSER_MARS");
		
		File m_corpus_path_to_test  = new File(DefaultPath.RESSOURCE,"SYNT_COMPLETE");
		
		Vector chunk_test_corpus_files = new Vector(); 
		chunk_test_corpus_files.add("M652.etiq.grace_treeB_10CORR.lgram.xml");
		
	}
	
	/**
	 * Retourne la liste des fichiers contenus dans un r√©pertoire et se terminant par 
	 * l'extension en parametres
	 * 
	 * @param File
	 * @param String
	 * @return Vector
	 */
	public Vector getFilesList(File pathName, String suffix) {
		// Returns bare file names rather than paths. When pathName is null, missing or not a
		// directory, it prints an error and returns null.
		if (pathName != null && pathName.exists() && pathName.isDirectory()) {
			File[] fileList = pathName.listFiles();
			Vector res = new Vector();
			for (int iFile = 0; iFile < fileList.length; iFile++) {
				if (fileList[iFile].getName().endsWith(suffix)) {
					res.add(fileList[iFile].getName());
				}
			}
			return res;
		} else {
			System.err.println("ERROR : The file "+(pathName == null ? null : pathName.getAbsolutePath())+" is not a directory !");
			return null;
		}
	}
	
	/**
	 * The file holds the count first, then that many category indexes, as
	 * saveSampleSuffixTreeEncoding writes them. Entries get null features. categories_definition
	 * must be set before the call. A terminal whose state is not 2 only prints a warning, and
	 * loading goes on.
	 */
	public void loadSampleSuffixTreeEncoding(File directory,String filename){

		// Loads the sample from the given files and directory
		
		int msc_array_size = -1;
		int msc_tmp = -1;
		
		// Prefix Tree Encoding to read
		// ----------------------------
		
		// Reading the Prefix Tree Encoding of the sequence
		FileReader m_file_reader = new FileReader(0,directory,filename);		
		
		// Read SIZE
		msc_array_size = m_file_reader.ReadInteger();

		// Creates the array of MS Categories
		this.msc_sequence = new MSCategory[msc_array_size];
				
		// Reading, creating and adding one MSCategory at a time
		// -----------------------------------------------------
		for(int i = 0; i < msc_array_size; i++){

			// Reads the node number
			msc_tmp = m_file_reader.ReadInteger();
			msc_sequence[i] = new MSCategory(msc_tmp,null);

			// Error Checking :
			if(categories_definition.hasTreeStructure()){
				if(categories_definition.isTerminal(categories_definition.getIndexFromGlobalTreeIndex(msc_tmp))){
					if(categories_definition.getNodeStateFromGlobalTreeIndex(msc_tmp) != 2)
						System.err.println("WARNING : Terminal category  " + categories_definition.getIdFromGlobalTreeIndex(msc_tmp) + 
							               " with OPEN or CLOSE type at sample position : " + i );
				}
			}
			
		}
		
		m_file_reader.close();

	}
	
	public void listGroupConstituents(){
		
		// Create Tree Structure
		IntTree tree_ = createTreeRepresentation();
		
		// Results Structures
		Vector group_constituent_list_ = null;
		
		// Only non-terminal categories with node state 2 are listed, because
		// createTreeRepresentation stores nodes under the byte-2 index.
		for(int i = 0; i < categories_definition.category_index_range; i++){
			
			if(categories_definition.isTerminalFromGlobalTreeIndex(i) != true &&
				categories_definition.getNodeStateFromGlobalTreeIndex(i) == 2){
				
				group_constituent_list_ = listGroupConstituents(tree_,i);
				printConstituents(group_constituent_list_,0);
				
			}
		}
		
	}
	
	public void listGroupConstituents(int node_id_,int minnimum_frequency){
		
		// Create Tree Structure
		IntTree tree_ = createTreeRepresentation();
		Vector constituents_ = listGroupConstituents(tree_,node_id_);
		
		printConstituents(constituents_,minnimum_frequency);
			
	}
	
	/**
	 * Node state 1 opens a node and descends, state 2 adds a leaf and steps back up, and state 3
	 * closes by going up. The node id is the index associated with byte 2, so the open and single
	 * forms of one category share an id. The node data is the sequence's own MSCategory object,
	 * not a copy.
	 */
	public IntTree createTreeRepresentation(){
		
		// Create Tree Structure
		IntTree tree_ = new IntTree();

		// Initializing root (virtual) node
		tree_.initializeTreeTraversal( );

		int current_open_id = -1;
		int associated_global_open_index = -1;
		int node_state_ = -1;
		
		MSCategory msc_tmp = null;
		
		for(int i = 0; i < this.msc_sequence.length; i++){
			
			// Reads current category idx
			msc_tmp = this.msc_sequence[i];
			current_open_id = msc_tmp.getIndex();
			
			// Handle the creation of one node or the push   
			node_state_ = categories_definition.getNodeStateFromGlobalTreeIndex(current_open_id);
			associated_global_open_index = categories_definition.getAssociatedGlobalTreeIndex(current_open_id,(byte) 2);
			
			if(node_state_ == 1)
                            {
				
				tree_.addChildAndDown(associated_global_open_index, msc_tmp);
                            }

			else if (node_state_ == 2)
			{

				tree_.addChildAndDown(associated_global_open_index, msc_tmp);
				tree_.up();

			} else if (node_state_ == 3)
			{

				tree_.up();

			}
			
		}
		
		return tree_;
	}
	
	/**
	 * Returns a two-element Vector. Element 0 is a Vector of distinct IntNodes and element 1 is an
	 * IntVector of their counts, at matching positions. Nodes with the same child id sequence
	 * count as one constituent, and the first one seen represents them. Nodes without children are
	 * not counted.
	 */
	public Vector listGroupConstituents(IntTree tree_,int node_id_){

		// Results Structures
		Vector group_constituent_list_ = new Vector();
		IntNode cnode_tmp_ = null;
	
		int number_of_childs = 0;
		IntVector group_constituent_frequency_ = new IntVector();

		// Initializing root (virtual) node

		tree_.initializeTreeTraversal( );

		// Browsing the nodes that we need for the print
		
		while(tree_.traverse(1,2) != null){

			cnode_tmp_ = tree_.getCurrentNode();

			// Selects the nodes that corresponds to the current constituent
			if(cnode_tmp_.getId() == node_id_){

				number_of_childs = cnode_tmp_.getChildNumber();
				
				// Abandon the nodes without children
				if(number_of_childs == 0) continue;
				
				// Tests if the nodes is new to the list of constituents
				boolean exists_node_ = false;
				IntNode node_tmp = cnode_tmp_;
				
				for(int i = 0; i < group_constituent_list_.size(); i++){

					if(node_tmp.hasSameChildNodeIdSequence((IntNode) group_constituent_list_.get(i))){
						exists_node_ = true;
						group_constituent_frequency_.set(i,group_constituent_frequency_.get(i) + 1);
						break;
					}
				}

				// If is new we add it to the list of nodes
				// and create other data stuff related to it
				if(exists_node_ == false){
					group_constituent_list_.add(node_tmp);
					group_constituent_frequency_.add(1);
				}
				
			}

		}

		
		// Create and returns constituent and frequency data
		Vector constituent_frequency_data_ = new Vector();
		constituent_frequency_data_.add(group_constituent_list_);
		constituent_frequency_data_.add(group_constituent_frequency_);
		
		return constituent_frequency_data_;
		
	}
	
	/**
	 * Expects the two-element Vector from listGroupConstituents. Constituents seen fewer than
	 * minnimum_frequency times are skipped, so 0 prints them all. Each line holds the full id
	 * directly followed by the list position i, then the count, then the child ids separated by
	 * tabs.
	 */
	public void printConstituents(Vector constituent_frequency_data_, int minnimum_frequency){
		
		// Create the frequency and constituent list
		Vector constituents_ = (Vector) constituent_frequency_data_.get(0);
		IntVector frequencies_ = (IntVector) constituent_frequency_data_.get(1);
		
		// Printing the sequence of the relationships
		String node_print_ = null;
		IntNode node_tmp_ = null;
		
		for(int i = 0; i < constituents_.size(); i++){
			
			if(minnimum_frequency > frequencies_.get(i)) continue;
			 
			node_tmp_ = (IntNode) constituents_.get(i);
			node_print_ = categories_definition.getFullIdFromGlobalTreeIndex(node_tmp_.getId()) + i + " - " + " n = " + frequencies_.get(i) + " : ";

			for(int k = 0; k < node_tmp_.getChildNumber(); k++){			
				node_print_ = node_print_ + "\t" + categories_definition.getFullIdFromGlobalTreeIndex(node_tmp_.getChild(k).getId());
			}
			
			System.out.println(node_print_);
			
		}
		
	}
	
	public void printFullDescription(){
		
		String string_in_pos = "";
		
		for(int i = 0; i < msc_sequence.length; i++){

			string_in_pos= categories_definition.getFullIdFromGlobalTreeIndex(msc_sequence[i].index);
				
			System.out.println(string_in_pos);
			
		}
	}

	public void printDescription(){
		
		String string_in_pos = "";
		
		for(int i = 0; i < msc_sequence.length; i++){

			string_in_pos= categories_definition.getIdFromGlobalTreeIndex(msc_sequence[i].index);
				
			System.out.println(string_in_pos);
			
		}
	}

	/**
	 * Writes the length on its own line, then one index per line. Features are not written, so a
	 * reload gives entries with null features.
	 */
	public void saveSampleSuffixTreeEncoding(File directory, String filename){
		
		// Prefix Tree Encoding to write
		// -----------------------------
		
		// Writing the Prefix Tree Encoding of the sequence
		FileWriter m_file_writer = new FileWriter(0,directory,filename);		

		// Saves the lenght of the sequence as the first value of the encoding file
		m_file_writer.WritelnInteger(msc_sequence.length);

		for(int i = 0; i < msc_sequence.length; i++){

			m_file_writer.WriteInteger(msc_sequence[i].getIndex());
			m_file_writer.WriteEOL();
			
		}
		
		m_file_writer.close();
	}

	public int getSize(){
		
		return msc_sequence.length;
		
	}
}
