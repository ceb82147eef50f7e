/*
 * Turns annotated XML corpus files into one flat sequence of MSTreeCategory objects, each holding
 * a category index with features, a node state and, in tree mode, the path of ancestor labels. A
 * load method loops over the files and lets XmlData traverse each document. It hands each document
 * to an add method that appends to a shared Vector, then copies that Vector into msc_sequence,
 * replacing any earlier result. The MARS add methods read utterance, phrase and solution elements,
 * while the SYNT ones read nested category elements. setCategoriesDefinition must be called before
 * loading, because every add method resolves keys through categories_definition.
 */
package lpl.tal.sample;

import java.io.File;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileUtils;
import lpl.io.file.FileWriter;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.category.Features;
import lpl.tal.category.FeaturesDefinition;
import lpl.tal.category.MSCategory;
import lpl.tal.category.MSTreeCategory;
import lpl.xml.XmlData;
import lpl.xml.XmlElement;

/**
 * Sample of tree structured categories, read from MARS or SYNT xml files.
 * Node states read from XmlData: 1 = open, 2 = leaf, 0 = close.
 * Node states given to MSTreeCategory: 1 = open, 2 = leaf, 3 = close.
 */
public class TreeSample extends Sample {

    /**
     * Resolves keys to label indexes and features, and tells the loaders whether trees are built;
     * it is null until setCategoriesDefinition runs, and loading before then throws a
     * NullPointerException.
     */
    public CategoriesDefinition categories_definition;
    public String sample_type;
    /**
     * Result of the last load call: null before any load, and an empty array when no file yields a
     * category.
     */
    MSTreeCategory[] msc_sequence = null;

    public int tree_counter = 0;

    public TreeSample(String label) {
        super(label);
        tree_counter = 0;
    }

    @Override
    public void loadSample(File f, String suffix, String format_name, String solution_type, boolean verbose) {
        Vector listOfFiles = FileUtils.getSuffixListOfFileNames(f, suffix);
        // Any format name other than exactly "MARS_1.0" is read as SYNT, and solution_type is then
        // not used.
        if (format_name.equals("MARS_1.0")) { // MARS format
            loadSampleFormatMARS(f, listOfFiles, solution_type, verbose);
        } else { // SYNT format
            // This goes through the three-argument overload, so only trees whose root has
            // corrected="true" are kept.
            loadSampleFormatSYNT(f, listOfFiles, verbose);
        }
    }

    @Override
    public void loadSampleFormatMARS(File f, Vector listOfFiles, String solution_type, boolean verbose) {
        XmlData xml_trainfile = null;
        String file_name;
        // Shared across all files, so categories from successive files are appended in file order
        // into a single sequence.
        Vector sequence = new Vector();
        for (int k = 0; k < listOfFiles.size(); k++) {
            file_name = (String) listOfFiles.get(k);
            xml_trainfile = new XmlData();
            xml_trainfile.loadXmlFile(f, file_name);
            xml_trainfile.initializeTreeTraversal();
            if (verbose) {
                System.out.println("Loading File : " + file_name + " in directory : " + f);
            }
            // With tree structure each entry carries a node state and a path; without it only
            // matching solution elements are collected, flat.
            if (categories_definition.hasTreeStructure()) {
                addSampleTreeStructureFormatMARS(sequence, xml_trainfile, solution_type, verbose);
            } else {
                addSampleFormatMARS(sequence, xml_trainfile, solution_type, verbose);
            }
        }
        // The cast holds because the add methods only append MSTreeCategory objects; the new array
        // replaces the previous result.
        msc_sequence = new MSTreeCategory[sequence.size()];
        for (int i = 0; i < sequence.size(); i++) {
            msc_sequence[i] = (MSTreeCategory) sequence.get(i);
        }
    }

    public void loadSampleFormatSYNT(File f, Vector listOfFiles, boolean verbose) {
        // Defaults selectCorrections to true.
        loadSampleFormatSYNT(f, listOfFiles, true, verbose);
    }

    /**
     * Only token level
     */
    public void loadFlatSampleFormatSYNT(File f, Vector listOfFiles, boolean verbose) {
        XmlData xml_trainfile = null;
        String file_name;
        Vector sequence = new Vector();
        for (int k = 0; k < listOfFiles.size(); k++) {
            file_name = (String) listOfFiles.get(k);
            xml_trainfile = new XmlData();
            xml_trainfile.loadXmlFile(f, file_name);
            xml_trainfile.initializeTreeTraversal();
            if (verbose) {
                System.out.println("Loading File : " + file_name + " in directory : " + f);
            }
            // Without tree structure nothing is collected, so msc_sequence ends up empty.
            if (categories_definition.hasTreeStructure()) {
                addFlatSampleTreeStructureFormatSYNT(sequence, xml_trainfile, file_name, verbose);
            }
        }
        msc_sequence = new MSTreeCategory[sequence.size()];
        for (int i = 0; i < sequence.size(); i++) {
            msc_sequence[i] = (MSTreeCategory) sequence.get(i);
        }

    }

    /**
     * Using default correction filtering by attribute corrected=true
     */
    public void loadSampleFormatSYNT(File f, Vector listOfFiles, boolean selectCorrections, boolean verbose) {
        XmlData xml_trainfile = null;
        String file_name;
        Vector sequence = new Vector();
        for (int k = 0; k < listOfFiles.size(); k++) {
            file_name = (String) listOfFiles.get(k);
            xml_trainfile = new XmlData();
            xml_trainfile.loadXmlFile(f, file_name);
            xml_trainfile.initializeTreeTraversal();
            if (verbose) {
                System.out.println("Loading File : " + file_name + " in directory : " + f);
            }
            if (categories_definition.hasTreeStructure()) {
                // selectCorrections becomes strict_data, so true keeps only trees whose root has
                // corrected="true".
                addSampleTreeStructureFormatSYNT(sequence, xml_trainfile, file_name, selectCorrections, verbose);
            }
        }
        msc_sequence = new MSTreeCategory[sequence.size()];
        for (int i = 0; i < sequence.size(); i++) {
            msc_sequence[i] = (MSTreeCategory) sequence.get(i);
        }
    }

    @Override
    public void addSampleFormatMARS(Vector MS_sequence, XmlData xml_trainfile, String solution_type, boolean verbose) {
        XmlElement tagElement = null;
        int label = -1;
        Features features = null;

        while (xml_trainfile.traverse()) {
            tagElement = xml_trainfile.getCurrentElement();
            // Accepting both OPEN and leaf states means an element is handled whether or not it
            // has children.
            if ((xml_trainfile.getCurrentNodeState() != 1) && (xml_trainfile.getCurrentNodeState() != 2)) {
                // nothing to do at CLOSE
                continue;
            }
            if (xml_trainfile.getElementName(tagElement) == "utterance") {

            } else if (xml_trainfile.getElementName(tagElement) == "phrase") {
                String the_phrase_type = xml_trainfile.getAttributeValue(tagElement, "type");
            } else if (xml_trainfile.getElementName(tagElement) == "solution") {
                // medium level adaptation
                String type_adapt = xml_trainfile.getAttributeValue(tagElement, "type");
                // Each matching solution adds one MSTreeCategory, with no node state or path.
                if (type_adapt.equals(solution_type)) { // "amend", "strong_generalization" ...
                    // The msc attribute is the category key; computeIndex gives its label and
                    // computeFeatures its features.
                    String key_msc = xml_trainfile.getAttributeValue(tagElement, "msc");
                    label = categories_definition.computeIndex(key_msc);
                    features = categories_definition.computeFeatures(key_msc);
                    MS_sequence.add(new MSTreeCategory(label, features));
                }
            } else if (xml_trainfile.getElementName(tagElement) == "token") {
                String key_form = xml_trainfile.getAttributeValue(tagElement, "form");
            }
        }
    }

    /**
     * 
     * @param MS_sequence
     * @param xml_trainfile
     * @param solution_type "amend", "strong_generalization" ...
     * @param verbose
     */
    public void addSampleTreeStructureFormatMARS(Vector MS_sequence, XmlData xml_trainfile, String solution_type, boolean verbose) {
        XmlElement tagElement = null;
        String active_phrase_type = null; // no nested phrases
        int label = -1;
        Features features = null;
        int[] current_path = null;
        Vector node_stack = null;
        MSTreeCategory msc = null;
        // node_stack holds the labels of the open utterance and phrase, and current_path is its
        // int[] copy, used as the path of the next entry. Trace: utterance opens with path null
        // and stack [S]; phrase NP opens with path [S], stack [S,NP]; a solution inside gets path
        // [S,NP]; NP closes with path [S,NP], then the stack drops back to [S]; the utterance
        // closes with path null.
        while (xml_trainfile.traverse()) {
            tagElement = xml_trainfile.getCurrentElement();
            if ((xml_trainfile.getCurrentNodeState() != 1) && (xml_trainfile.getCurrentNodeState() != 2)) {
                if (xml_trainfile.getCurrentNodeState() == 0) { // CLOSE state
                    // Closing an utterance clears the stack and path first, so its CLOSE entry has
                    // a null path, like its OPEN entry.
                    if (xml_trainfile.getElementName(tagElement) == "utterance") {
                        node_stack = null;
                        current_path = null;
                        label = categories_definition.computeIndex("SENT");
                        features = categories_definition.computeFeatures("SENT");
                        msc = new MSTreeCategory(label, features);
                        msc.setNodeState((byte) 3);
                        msc.setPath(current_path);
                        MS_sequence.add(msc);
                    } else if (xml_trainfile.getElementName(tagElement) == "phrase") {
                        // The CLOSE key comes from active_phrase_type, the type of the most
                        // recently opened phrase, since the closing element's own attribute is not
                        // read.
                        label = categories_definition.computeIndex(active_phrase_type);
                        features = categories_definition.computeFeatures(active_phrase_type);
                        msc = new MSTreeCategory(label, features);
                        msc.setNodeState((byte) 3);
                        // The path is set before the pop, so a phrase's CLOSE entry includes its
                        // own label while its OPEN entry holds only its ancestors.
                        msc.setPath(current_path);
                        MS_sequence.add(msc);
                        // node_stack is only created when an utterance opens, so phrases must lie
                        // inside an utterance.
                        node_stack.removeElementAt(node_stack.size() - 1);
                        current_path = computePath(node_stack);
                    }
                }
                continue;
            }
            // OPEN or leaf state
            if (xml_trainfile.getElementName(tagElement) == "utterance") {
                node_stack = new Vector();
                current_path = null;
                label = categories_definition.computeIndex("SENT");
                features = categories_definition.computeFeatures("SENT");
                msc = new MSTreeCategory(label, features);
                msc.setNodeState((byte) 1);
                msc.setPath(current_path);
                MS_sequence.add(msc);
                // The label is pushed after the SENT entry is added, so the root keeps a null path
                // and its children get a path holding the SENT label.
                node_stack.add(new Integer(label));
                current_path = computePath(node_stack);
            } else if (xml_trainfile.getElementName(tagElement) == "phrase") {
                // Remembered for the matching CLOSE, which reuses this type as its key.
                active_phrase_type = xml_trainfile.getAttributeValue(tagElement, "type");
                label = categories_definition.computeIndex(active_phrase_type);
                features = categories_definition.computeFeatures(active_phrase_type);
                msc = new MSTreeCategory(label, features);
                msc.setNodeState((byte) 1);
                msc.setPath(current_path);
                MS_sequence.add(msc);
                node_stack.add(new Integer(label));
                current_path = computePath(node_stack);
            } else if (xml_trainfile.getElementName(tagElement) == "solution") {
                // medium level adaptation
                String type_adapt = xml_trainfile.getAttributeValue(tagElement, "type");
                // Solutions of other types are skipped entirely; a kept one becomes a leaf (state
                // 2) under the current path.
                if (type_adapt.equals(solution_type)) { // "amend", "strong_generalization" ...
                    String key_msc = xml_trainfile.getAttributeValue(tagElement, "msc");
                    label = categories_definition.computeIndex(key_msc);
                    features = categories_definition.computeFeatures(key_msc);
                    msc = new MSTreeCategory(label, features);
                    msc.setNodeState((byte) 2);
                    msc.setPath(current_path);
                    MS_sequence.add(msc);
                }
            } else if (xml_trainfile.getElementName(tagElement) == "token") {
                String key_form = xml_trainfile.getAttributeValue(tagElement, "form");
            }
        }// while
    }

    public void addSampleTreeStructureFormatSYNT(Vector MS_sequence, XmlData xml_trainfile, boolean verbose) {
        // Passes null as solution_type; the chain ends in the five-argument method with
        // strict_data true.
        addSampleTreeStructureFormatSYNT(MS_sequence, xml_trainfile, null, verbose);
    }

    public void addSampleTreeStructureFormatSYNT(Vector MS_sequence, XmlData xml_trainfile, String solution_type, boolean verbose) {
        // Forwards solution_type into the fileShortName position and sets strict_data to true.
        addSampleTreeStructureFormatSYNT(MS_sequence, xml_trainfile, solution_type, true, verbose);
    }

    /**
     * scan all nodes and takes annotation
     * CLOSE:dtd :<category label="NC" ><comment> head: <string></comment> <features grace="none"/> 
     *  <category label="tokens"> provides direct link between token and class
     * </category>
     * </category>
     * OPEN: <category label="NP"><features grace="NP"/>
     * </category>
     * @param MS_sequence
     * @param xml_trainfile
     * @param fileShortName
     * @param strict_data in this case only trees with attribute value corrected="true" are kept
     * @param verbose
     */
    public void addSampleTreeStructureFormatSYNT(Vector MS_sequence, XmlData xml_trainfile, String fileShortName, boolean strict_data, boolean verbose) {
        XmlElement tagElement = null;
        
        int label = -1;
        Features features = null;
        int[] current_path = null;
        Vector node_stack = null;
        Vector tree_sequence = new Vector();

        String open_msc_key = null;
        String open_msc_features_key = null;
        String open_msc_comments = null;

        MSTreeCategory msc = null;

        String token_form;

        // activity says whether nodes of the current tree are kept; it is false until the first
        // tree root opens.
        boolean activity = false;

        // count_tree counts every root seen, and count_corrected_tree counts the roots whose nodes
        // are kept.
        int count_tree = 0;
        int count_corrected_tree = 0;

        while (xml_trainfile.traverse()) {
            tagElement = xml_trainfile.getCurrentElement();
            // A CLOSE entry is made only for a category whose first child is itself a category, a
            // chunk or root; a leaf category yields none.
            if ((xml_trainfile.getCurrentNodeState() != 1) && (xml_trainfile.getCurrentNodeState() != 2)) {
                // CLOSE state
                if (xml_trainfile.getCurrentNodeState() == 0 && xml_trainfile.getElementName(tagElement) == "category" && xml_trainfile.getElementName((XmlElement) tagElement.getChildNode(0)).equals("category")) {
                    open_msc_key = xml_trainfile.getAttributeValue(tagElement, "label");
                    open_msc_features_key = xml_trainfile.getAttributeValue(tagElement, "features");
                    open_msc_comments = xml_trainfile.getAttributeValue(tagElement, "comment");
                    // Closing a root resets the stack and path before the entry is built, so the
                    // root's CLOSE gets a null path, matching its OPEN.
                    if (open_msc_key.equals("tree") || open_msc_key.equals("SENT")) { // sentences
                        node_stack = null;
                        current_path = null;
                        tree_sequence = new Vector();
                    }
                    // The features attribute, when present, is the lookup key instead of label;
                    // OPEN uses the same rule, so both ends resolve to the same label.
                    if (open_msc_features_key != null) { // token !!
                        label = categories_definition.computeIndex(open_msc_features_key);
                        features = categories_definition.computeFeatures(open_msc_features_key);
                    } else {
                        label = categories_definition.computeIndex(open_msc_key);
                        features = categories_definition.computeFeatures(open_msc_key);
                    }
                    if (label != -2) { // -2 : unknown category
                        msc = new MSTreeCategory(label, features);
                        msc.setNodeState((byte) 3);
                        // A terminal category seen at CLOSE only triggers a warning; the entry is
                        // still built and kept.
                        if (categories_definition.isTerminal(label)) {
                            System.err.println("WARNING : Terminal category " + categories_definition.getId(label) + " with CLOSE type in the sample");
                        }
                        // The pop happens before setPath, so a CLOSE entry gets its parent's path,
                        // the same path its OPEN entry had. After a root close node_stack is null
                        // and nothing is popped.
                        if (node_stack != null && node_stack.size() > 0) {
                            node_stack.removeElementAt(node_stack.size() - 1);
                            current_path = computePath(node_stack);
                        }
                        msc.setPath(current_path);
                        // Under strict_data the entry is kept only inside a corrected tree;
                        // without it the entry is added whatever activity is.
                        if (strict_data) {
                            // only the corrected trees
                            if (activity == true) {
                                MS_sequence.add(msc);
                                tree_sequence.add(msc);
                            }
                        } else {
                            MS_sequence.add(msc);
                            tree_sequence.add(msc);
                        }
                    } else {
                        // An unknown category at a CLOSE is skipped, as its OPEN was.
                        System.err.println("WARNING : Category not found");
                    }
                }
                continue;
            }
            // OPEN or leaf state
            if (xml_trainfile.getElementName(tagElement) == "category") { // category token
                open_msc_key = xml_trainfile.getAttributeValue(tagElement, "label");
                open_msc_features_key = xml_trainfile.getAttributeValue(tagElement, "features");
                open_msc_comments = xml_trainfile.getAttributeValue(tagElement, "comment");
                // A label of "tree" or "SENT" starts a new tree: a fresh stack, a null path and a
                // new keep decision.
                if (open_msc_key.equals("tree") || open_msc_key.equals("SENT")) { // sentences
                    node_stack = new Vector();
                    current_path = null;
                    if (strict_data) {
                        // Trace: a root with corrected="true" sets activity and counts as
                        // corrected; with the attribute missing or any other value, its whole tree
                        // is skipped under strict_data.
                        if (xml_trainfile.getAttributeValue(tagElement, "corrected") != null
                                && xml_trainfile.getAttributeValue(tagElement, "corrected").equals("true")) {
                            activity = true;
                            count_corrected_tree += 1;
                        } else {
                            activity = false;
                        }
                    } else {
                        activity = true;
                        count_corrected_tree += 1;
                    }
                    count_tree += 1;
                }
                if (open_msc_features_key != null) { // token !!
                    label = categories_definition.computeIndex(open_msc_features_key);
                    features = categories_definition.computeFeatures(open_msc_features_key);
                } else {
                    label = categories_definition.computeIndex(open_msc_key);
                    features = categories_definition.computeFeatures(open_msc_key);
                }
                // An unknown category is skipped before anything is pushed, and its CLOSE is
                // skipped before any pop, so node_stack stays balanced.
                if (label == -2) { // -2 : unknown category
                    if (open_msc_features_key == null) {
                        // Falls back to the label, so the suggestion names the key that was
                        // actually looked up.
                        open_msc_features_key = open_msc_key;
                    }
                    System.err.println("SUGGESTION : please add " + open_msc_features_key + " to categories definition");
                    continue;
                }
                msc = new MSTreeCategory(label, features);
                msc.setPath(current_path);
                // The entry is added before its node state is set; the Vector holds the same
                // object, so the later setNodeState still shows in the sequence.
                if (activity) {
                    MS_sequence.add(msc);
                    tree_sequence.add(msc);
                }
                // A category is a chunk when it is not visited as a leaf and its first child is a
                // category; any other category is treated as a leaf.
                if (xml_trainfile.getCurrentNodeState() != 2 && xml_trainfile.getElementName((XmlElement) tagElement.getChildNode(0)).equals("category")) {
                    // its a chunk
                    msc.setNodeState((byte) 1);
                    // Pushing after setPath gives the chunk its ancestors' path, and gives its
                    // children a path ending with its own label.
                    if (node_stack != null) {
                        node_stack.add(new Integer(label));
                        current_path = computePath(node_stack);
                    }
                    // As at CLOSE, a terminal opened as a chunk is only reported and stays in the
                    // sequence.
                    if (categories_definition.isTerminal(label)) {
                        System.err.println("WARNING : Terminal category " + categories_definition.getId(label) + " with OPEN type in the sample");
                    }
                    continue;
                }
                // this is the current leaf node
                msc.setNodeState((byte) 2);
                token_form = xml_trainfile.getAttributeValue(tagElement, "form");
            } // end category
        }
    }

    public void addFlatSampleTreeStructureFormatSYNT(Vector MS_sequence, XmlData xml_trainfile, String fileShortName, boolean verbose) {
        XmlElement tagElement = null;
        
        int label = -1;
        Features features = null;

        String open_msc_key;
        String open_msc_features_key;

        MSTreeCategory msc = null;
        // Keeps leaf categories that carry a features attribute (state 2) and SENT boundaries
        // (states 1 and 3), all without paths; other chunks and "tree" roots add nothing.
        while (xml_trainfile.traverse()) {
            tagElement = xml_trainfile.getCurrentElement();
            
            if (xml_trainfile.getElementName(tagElement) == "category") {
                if (xml_trainfile.getCurrentNodeState() == 2) { // leaf
                    open_msc_features_key = xml_trainfile.getAttributeValue(tagElement, "features");
                    if (open_msc_features_key != null) { // token !!
                        label = categories_definition.computeIndex(open_msc_features_key);
                        features = categories_definition.computeFeatures(open_msc_features_key);
                    } else {
                        // A leaf without a features attribute is skipped without a message.
                        continue;
                    }
                    if (label != -2) { // -2 : unknown category
                        msc = new MSTreeCategory(label, features);
                        msc.setNodeState((byte) 2);
                        MS_sequence.add(msc);
                    } else {
                        System.err.println("SUGGESTION : please add " + open_msc_features_key + " to categories definition");
                    }
                } else if (xml_trainfile.getCurrentNodeState() == 1) { // open
                    open_msc_key = xml_trainfile.getAttributeValue(tagElement, "label");
                    if (open_msc_key.equals("SENT")) { // sentences
                        label = categories_definition.computeIndex(open_msc_key);
                        features = categories_definition.computeFeatures(open_msc_key);
                        msc = new MSTreeCategory(label, features);
                        msc.setNodeState((byte) 1);
                        MS_sequence.add(msc);
                    }
                } else if (xml_trainfile.getCurrentNodeState() == 0) { // close
                    open_msc_key = xml_trainfile.getAttributeValue(tagElement, "label");
                    if (open_msc_key.equals("SENT")) { // sentences
                        label = categories_definition.computeIndex(open_msc_key);
                        features = categories_definition.computeFeatures(open_msc_key);
                        msc = new MSTreeCategory(label, features);
                        msc.setNodeState((byte) 3);
                        MS_sequence.add(msc);
                    }
                }
            }
        }
    }

    private int[] computePath(Vector node_stack) {
        // Copies the stack bottom to top, e.g. a stack [3, 8] gives {3, 8}; a null or empty stack
        // gives null, the path used for roots.
        if (node_stack == null || node_stack.size() == 0) {
            return null;
        }
        int[] path = new int[node_stack.size()];
        for (int i = 0; i < path.length; i++) {
            path[i] = (Integer) node_stack.get(i);
        }
        return path;
    }

    public MSTreeCategory[] getMSTreeCategorySequence() {
        // Returns the internal array itself, not a copy, and null before any load.
        return msc_sequence;
    }

    @Override
    public void setCategoriesDefinition(CategoriesDefinition categories_definition) {
        this.categories_definition = categories_definition;
    }

    public static void main(String[] args) {
        new DefaultPath();
        TreeSample sample = new TreeSample("data_training_sample");
        /////////////////////////////////////////////////////////////////////////
        File ressource_path_name = new File(DefaultPath.RESSOURCE, "GRACE");
        String categories_definition_file = "CDTS_v_synt_1_0.xml";
        CategoriesDefinition cd = new CategoriesDefinition();
        cd.readCategoriesDefinition(ressource_path_name, categories_definition_file);
        // The definition is attached before loading, which every loader and add method requires.
        sample.setCategoriesDefinition(cd);

        String features_definition_file = "FDTS_v_synt_1_0.xml";
        FeaturesDefinition fds = new FeaturesDefinition(false);
        fds.readFeaturesDefinition(ressource_path_name, features_definition_file);
        // The features definition is read and handed to the category definition before any file is
        // loaded.
        cd.initializeFeaturesDefinition(fds);
        /////////////////////////////////////////////////////////////////////////
        File sample_path_name = new File(DefaultPath.RESSOURCE, "Passage07//EASY_RUN_STAL_4//STP1_ANALYSER_MARS");
        sample_path_name = new File(DefaultPath.RESSOURCE, "SYNT_COMPLETE");
        Vector fileNamesTree = new Vector();
        fileNamesTree.add("M652.etiq.grace_treeB_10CORR.lgram.xml");
        // The three-argument call keeps only corrected trees.
        sample.loadSampleFormatSYNT(sample_path_name, fileNamesTree, true);

    }

    /**
     * Writes the sequence length, then the global tree index of each category, one per line.
     * @param local_absolute_path
     * @param file_name
     */
    @Override
    public void saveSampleSuffixTreeEncoding(File local_absolute_path, String file_name) {
        // Requires a prior load, because msc_sequence is null before one.
        FileWriter fw = new FileWriter(0, local_absolute_path, file_name);
        fw.WritelnInteger(msc_sequence.length);
        for (int i = 0; i < msc_sequence.length; ++i) {
            // Each entry is mapped through getGlobalTreeIndex of the current
            // categories_definition.
            fw.WriteInteger(categories_definition.getGlobalTreeIndex(msc_sequence[i]));
            fw.WriteEOL();
        }
        fw.close();
    }
}
