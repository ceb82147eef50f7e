package lpl.ml.patterns;

import java.util.Vector;

import lpl.ml.category.ImportCategoriesDefinition;
import lpl.tal.category.MSObservation;
import lpl.util.tree.IntNode;
import lpl.util.tree.IntTree;

/**
 * A TreeSequenceFactorizer decodes tree sequences (i.e., tree sequence
 * series in which each series element is a succession of nodes possibly
 * interleaved with banks and markers nodes). It allows to transform a
 * tree sequence series into a set of trees which can then be decoded
 * using tree pattern matchers. These trees can be decoded simultaneously
 * or separately, with the possibility of repeating them several times
 * (e.g., if they belong to periodic sequences). Due to its contextual
 * behaviour, the same factorizer must be used for the entire sequences
 * which are meant to compute this context. It must be reinitialized each
 * time this context is modified.
 *
 */
public class TreeSequenceFactorizer extends ImportCategoriesDefinition {

/* STATIC CONSTANTS ********************************************************/

  /**
   * Constant indicating that the stack of explored bank or marker is empty
   */
  private static final int STACK_EMPTY = -1;


/* DATA MEMBERS ************************************************************/

  /**
   * List of trees that represent the current sequences being analysed
   * (changes at each time step as the different elements of the sequences
   * are analysed)
   */
  private Vector list_of_parent_elements = null;

  /**
   * List of trees that represent the sequences currently analysed (changes
   * dynamically at each time step)
   */
  private Vector list_of_current_elements = null;

  /**
   * List of categories recognized in the current trees (all dependencies
   * computed). This are the top down categories propagated downwards to
   * the next pattern matchers
   */
  private Vector current_observations = null;



/* METHODS *****************************************************************/

/* AUXILIARY METHODS *******************************************************/


  /**
   * Transform a set of sequences into a set of trees
   * @param sequences the sequence to be transformed into trees represented
   *             by an array of array of the node global tree indices used in
   *             the categories definition. Every value of the 2nd dimension
   *             is associated to the corresponding category index
   * @return true if new trees were built from the sequences, false
   *         otherwise
   */
  public boolean factorizeTreeSequence(int[][] sequences) {

    // Nothing is rebuilt on early return: list_of_current_elements keeps the trees of the previous
    // call. Every inner array must be non-null, or the length loop below throws.
    if (! categories_definition.is_tree_structured
        || sequences == null || sequences.length == 0) {
      return false;
    }

    int[] stack = null;
    int stack_pointer = STACK_EMPTY;
    int index = 0;
    int top_node = -1;
    int top_node_category_index = -1;
    boolean new_trees = false;

    // Compute the total length of all the sequences
    int total_length = 0;
    for (int i = 0; i < sequences.length; i++) {
      total_length += sequences[i].length;
    }
    // Each element pushes at most one entry and nothing else grows the stack, so the total element
    // count is an upper bound on its depth. The stack is not reset between sequences, so an open
    // bank can be closed by a marker in a later sequence.
    stack = new int[total_length];

    // Construct the sequence of trees in itself
    // -----------------------------------------
    list_of_current_elements = new Vector();

    // Examine successively all the initial sequences
    for (int i = 0; i < sequences.length; i++) {

      // Examine all elements of the sequence of trees
      for (int j = 0; j < sequences[i].length; j++) {

        // Node states: 1 = bank, 2 = free node, 3 = marker
        byte node_type = categories_definition.getNodeStateFromGlobalTreeIndex(sequences[i][j]);
        // Banks and free nodes are always pushed. A free node also becomes a one-node tree in
        // list_of_current_elements, so that list and the free nodes on the stack stay in the same
        // order.
        if (node_type == 1
            || node_type == 2) {
          stack[++stack_pointer] = sequences[i][j];
          // A free node starts a new single node tree
          if (node_type == 2) {
            // The last element of sequence i stores i as its category position, which later serves
            // as an index into the observation and parent tree lists. Other free nodes are marked
            // NEW_TERMINAL.
            if (j == sequences[i].length - 1) {
              list_of_current_elements.add(new TreeSequenceElement(sequences[i][j], i));
            }
            else {
              list_of_current_elements.add(new TreeSequenceElement(sequences[i][j],
                                                                   TreeSequenceElement.NEW_TERMINAL));
            }
          }
        }
        else {

          // If no bank is on the stack simply adds subnode to the tree being
          // analyzed
          if (stack_pointer == STACK_EMPTY) {
            // A marker seen on an empty stack is kept as an ordinary entry, so free nodes pushed
            // after it cannot pop past it.
            stack[++stack_pointer] = sequences[i][j];
          }
          else {
            top_node = stack[stack_pointer];
            top_node_category_index = categories_definition.getNodeStateFromGlobalTreeIndex(top_node);

            // If the top node is a bank, adds subnode node to the tree being
            // analyzed (Assumption)
            if (top_node_category_index == 1) {
              stack[++stack_pointer] = sequences[i][j];
            }
            // If the top node is a marker, adds the subnode to the marker
            else if (top_node_category_index == 3) {
              stack[++stack_pointer] = sequences[i][j];
            }
            // Case of a node, trys to pop markers and bank corresponding to the
            // just popped ones
            else {
              // Pop all the free nodes
              // index is used to remind the initial position of the stack
              index = stack_pointer;
              // Free nodes are popped until a bank, a marker or the bottom of the stack is
              // reached. At least one is always popped, because the top entry is a free node on
              // entry.
              while (top_node_category_index == 2
                  && stack_pointer != STACK_EMPTY) {
                stack_pointer--;
                if (stack_pointer != STACK_EMPTY) {
                  top_node = stack[stack_pointer];
                  top_node_category_index = categories_definition.getNodeStateFromGlobalTreeIndex(top_node);
                }
              }
              // If only free nodes were on the stack (that were just popped), no tree
              // is implemented
              if (stack_pointer == STACK_EMPTY
                  || top_node_category_index == 3) {
                // In this case the marker itself is dropped, not pushed.
                stack_pointer = index;    // Restores the initial stack pointer
              }
              // Check that it matches a subnode or terminal of the node being just
              // popped
              else if (top_node != categories_definition.getAssociatedGlobalTreeIndex(sequences[i][j],
                       (byte) 1)) {
                // A marker whose bank-side associated index differs from the bank under the free
                // nodes stays on the stack as a plain entry.
                stack[++stack_pointer] = sequences[i][j];
              }
              // If it does, than motif was implemented
              else {
                // Compute the number of popped nodes
                int nb_of_banks = index - stack_pointer;

                // A single popped node that is already the associated node
                // means the tree is complete
                if (nb_of_banks == 1
                  && stack[stack_pointer + 1]
                 == categories_definition.getAssociatedGlobalTreeIndex(stack[stack_pointer], (byte) 2)) {
                  // The tree is complete: the bank is replaced by its associated node
                  stack[stack_pointer] = stack[stack_pointer + 1];
                }
                else {
                  // Replace the bank node by its associated node
                  stack[stack_pointer] = categories_definition.getAssociatedGlobalTreeIndex(stack[stack_pointer], (byte) 2);
                  // Terminate current suffix tree (ending with a node)
                  TreeSequenceElement new_element = new TreeSequenceElement(stack[stack_pointer], TreeSequenceElement.NEW_CONSTITUENT);
                  // Builds the corresponding tree and adds it to the list of trees
                  for (int k = 0; k < nb_of_banks; k++) {
                    // Inserting each removed tree at position 0 keeps the original order. With
                    // trees A, B, C and 2 popped nodes, C is inserted and then B, giving children
                    // B, C. The list must hold at least nb_of_banks trees, or lastElement throws.
                    new_element.insertChildNode(((TreeSequenceElement) list_of_current_elements.lastElement()).getRootNode(),
                                                0);
                    list_of_current_elements.removeElementAt(list_of_current_elements.size() - 1);
                  }
                  list_of_current_elements.add(new_element);
                  new_trees = true;
                }

              }
            }

          }
        }

      }

    }

    // This is true only if a composite tree was built. One-node trees from free nodes alone give
    // false.
    return new_trees;

  }


  /**
   * Transform a set of tree categories into a set of trees
   * @param sequences the sequence to be transformed into trees represented
   *             by an array of array of the node global tree indices used in
   *             the categories definition. Every value of the 2nd dimension
   *             is associated to the corresponding category index
   */
  public void formTree(int[][] sequences) {

    // A single tree spans all sequences. The first element of the first sequence must be a bank,
    // since a free node or marker met while current_tree is null dereferences null.
    TreeSequenceElement current_tree = null;
    byte current_node_category_index;

    // Construct the sequence of trees in itself
    // -----------------------------------------
    list_of_current_elements = new Vector();
    // Examine successively all the initial sequences
    for (int i = 0; i < sequences.length; i++) {

      // Examine all elements of the sequence of trees
      for (int j = 0; j < sequences[i].length; j++) {

        current_node_category_index = categories_definition.getNodeStateFromGlobalTreeIndex(sequences[i][j]);
        // If it is a bank, starts the tree with its associated node or adds
        // that node as child of the current node and goes down to it
        if (current_node_category_index == 1) {
          if (current_tree == null) {
            // The tree root is the node associated with the bank, not the bank itself.
            current_tree = new TreeSequenceElement(categories_definition.getAssociatedGlobalTreeIndex(sequences[i][j],
                                                                                                      (byte) 2),
                                                   TreeSequenceElement.NEW_CONSTITUENT);
          }
          else {
            current_tree.addChildAndDown(categories_definition.getAssociatedGlobalTreeIndex(sequences[i][j],
                                                                                            (byte) 2),
                                         new DataTreeSequenceElement(TreeSequenceElement.NEW_CONSTITUENT)) ;
          }
        }
        // If it is a free node, adds it as a leaf of the current node
        else if (current_node_category_index == 2) {
          if (j == (sequences[i].length - 1)) {
            // As in factorizeTreeSequence, the last element of sequence i carries i as its
            // category position.
            current_tree.addChildAndDown(sequences[i][j], new DataTreeSequenceElement(i));
          }
          else {
            current_tree.addChildAndDown(sequences[i][j], new DataTreeSequenceElement(TreeSequenceElement.NEW_TERMINAL));
          }
          // After the leaf is added, the cursor moves back to its parent, so following free nodes
          // become siblings.
          current_tree.up();           // push up to new node
        }

        else if (current_node_category_index == 3) {
          // A marker closes the constituent opened by the matching bank, moving the cursor one
          // level up.
          current_tree.up(); // push up to father of node in order to add next node
        }
      }
    }

    // Create the initial sequences themselves
    list_of_parent_elements = new Vector();
    // The parent list always holds exactly one entry. It is null when no bank was met, and
    // list_of_current_elements is left empty.
    list_of_parent_elements.add(current_tree);

  }


  /**
   * Check if the recognized categories are only the root node category
   * @return true if the assume category are only the root node category,
   *         false otherwise
   */
  public boolean currentObservationsIsRootNode() {
    // current_observations must have been built by a successful computeNextObservations call. Only
    // the first category index of the single observation is compared.
    if (current_observations.size() == 1
        && ((MSObservation) current_observations.get(0)).getIndexMSCategoryObs(0)
           == categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index,
                                                       (byte) 2, 0)) {
      return true;
    }
    else {
      return false;
    }

  }


  /**
   * Check if the recognized categories are all the root node category
   * @return true if the assume category are all the root node category,
   *         false otherwise
   */
  public boolean currentObservationsIsSeriesOfRootNodes() {
    // An empty observation list yields true.
    for (int i = 0; i < current_observations.size(); i++) {
      if (((MSObservation) current_observations.get(i)).getIndexMSCategoryObs(0)
          != categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index,
                                                      (byte) 2, 0)) {
        return false;
      }
    }
    // All nodes are the root node category
    return true;

  }


  /**
   * Check if the recognized categories are each a complex node category or a leaf
   * @param index the leaf index, -1 if no leaf
   * @return true if the assume category meet the requirements, false otherwise
   */
  public boolean currentObservationsIsSeriesOfRootNodesOrLeafCategories(int index) {

    // An empty observation list yields true. Each observation must match either the root node
    // category or index.
    for (int i = 0; i < current_observations.size(); i++) {
      if (! (((MSObservation) current_observations.get(i)).getIndexMSCategoryObs(0)
             == categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index,
                                                         (byte) 2, 0)
          || (((MSObservation) current_observations.get(i)).getIndexMSCategoryObs(0) == index)))
      {
        return false;
      }

    }

      // All nodes are the root node category or the leaf
      return true;

  }



  /**
   * Performs a step of tree decoding on a set of sequences by traversing all
   * the trees recursively (depth first) and detecting unique motifs in the
   * sequences
   * @param sequences the sequences to be analyzed
   * @param categories fully specified categories
   * @return true if the sequence of categories was decoded true, false
   *         otherwise (i.e., when no categories were decoded)
   */
  public boolean computeNextObservations(int[][] sequences, Vector categories) {

    int new_category_index = -1;
    int top_node = -1;

    // Factorizes the tree sequences into trees
    boolean new_trees = factorizeTreeSequence(sequences);

    // If no new tree was obtained, does not propagate
    if (! new_trees) {
      // On false, current_observations and list_of_parent_elements keep their values from the
      // previous successful step.
      return false;
    }

    // Otherwise, create new observation set on which the new tree will be
    // computed
    current_observations = new Vector();

    for (int i = 0; i < list_of_current_elements.size(); i++) {
      TreeSequenceElement current_tree_sequence_element
                            = (TreeSequenceElement) list_of_current_elements.get(i);
      // The root id is taken as the node id for a new observation built below.
      top_node = current_tree_sequence_element.getRootNode().getId();

      // Substitute the language part with the corresponding observation
      // ---------------------------------------------------------------
      current_tree_sequence_element.upToRootNode();
      
      // A non-negative position is a sequence index stored at a free node, and it must be a valid
      // index into categories. Negative codes mark trees that have no category yet.
      new_category_index = (current_tree_sequence_element).getCurrentCategoryPosition();
      if (new_category_index != TreeSequenceElement.NEW_CONSTITUENT
          && new_category_index != TreeSequenceElement.NEW_TERMINAL) {
        current_observations.add(categories.get(new_category_index));
      }
      // If new constituent, generate a marker root node
      else {
        // A new constituent or terminal has no entry in categories, so an observation is formed
        // from the root node id.
        current_observations.add(MSObservation.formsObservation(top_node, false));
      }

      // Substitute the constituent parts with the corresponding root trees
      // ------------------------------------------------------------------
      if (list_of_parent_elements != null) {
        // The parent list is null on the first step after initialize, so no substitution happens
        // then.
        current_tree_sequence_element.initializeTreeTraversal();
        // If leaf substitute by the previous constituent
        if ((current_tree_sequence_element).isLeaf()) {
          // If the leaf is a new terminal nothing is to be done
          if (new_category_index != TreeSequenceElement.NEW_TERMINAL) {
            (current_tree_sequence_element).replaceNodeAtCurrentPosition(((TreeSequenceElement) list_of_parent_elements.get(new_category_index)).copyRootNode());
          }
        }
        // If node, traverse what is inside
        else {
          // Every leaf carrying a sequence index is replaced by a copy of the previous step's tree
          // at that index. NEW_TERMINAL leaves are kept as they are.
          while ((current_tree_sequence_element).traverse(1, 2) != null) {
            new_category_index = (current_tree_sequence_element).getCurrentCategoryPosition();
            // Copies are inserted so that later edits to this tree cannot alter the parent trees
            // they came from.
            if ((current_tree_sequence_element).getCurrentNode().isLeaf()
                // If the leaf is a new terminal it is kept
                && new_category_index != TreeSequenceElement.NEW_TERMINAL) {
              (current_tree_sequence_element).replaceNodeAtCurrentPosition(((TreeSequenceElement) list_of_parent_elements.get(new_category_index)).copyRootNode());
            }
          }
        }
      }
    }

    // Restores the current sequences as the parent sequences (here, changes
    // categories at terminal nodes into corresponding trees)
    // ------------------------------------------------------------------
    list_of_parent_elements = list_of_current_elements;

    return true;

  }

/* ACESSORS *****************************************************************/

  /**
   * Reinitialises the categorizer (e.g., if some evaluated tree sequences
   * corresponded to a new context -> triggers creation of a new parser)
   */
  public void initialize() {
    // Only the parent trees are cleared. current_observations and list_of_current_elements keep
    // their values until the next decoding step.
    list_of_parent_elements = null;
  }


  /**
   * Compute a copy of an integer tree
   * @param int_node the integer tree to be copied
   */
 public static IntNode copy(IntNode int_node) {

    // This is a deep copy, and the recursion depth equals the tree depth. Every node must carry
    // DataTreeSequenceElement data, because null data fails at copy().
    IntNode new_int_node = new IntNode(int_node.node_id,
                                       ((DataTreeSequenceElement) int_node.data).copy());

    for (int i = 0; i < int_node.child_nodes.size(); i++) {
      new_int_node.addChildNode(copy(int_node.getChild(i)));
    }

    return new_int_node;
  }


  /**
   * Returns the list of trees representing the parent sequences on which
   * decoding must be performed
   * @return Vector the list of trees representing parent sequences
   */
  public Vector getListOfTrees() {
   return list_of_parent_elements;
  }

   /**
    * Returns the observations recognised by the tree pattern matcher
    * @return Vector the list of recognized observations
    */
   public Vector getCurrentMSObservations() {
     return current_observations;
   }

  /*------------------------------------------------*/
  /* Methods allowing to construct simple code sets */
  /*------------------------------------------------*/

  /**
   * Create a list of trees for a simple code set
   * @param index the global tree index of the category
   * @param node_category_index the position of the node category in the
   *                  list of categories
   * @return List a list of trees for composing the sequences
   */
  public Vector createIsolatedCategoryListOfTrees(int index, int node_category_index) {

    // The tree root is always the root node category, and the given category hangs under it as a
    // single child.
    TreeSequenceElement new_tree_sequence_element =
      new TreeSequenceElement(categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index,
                                                                       (byte) 2, 0),
                              TreeSequenceElement.NEW_CONSTITUENT);
    new_tree_sequence_element.addChildAndDown(index, null);
    // addChildAndDown left the cursor on the child, so the position is set on the child. Its null
    // data is replaced by setCurrentCategoryPosition.
    new_tree_sequence_element.setCurrentCategoryPosition(node_category_index);
    Vector trees = new Vector();
    trees.add(new_tree_sequence_element);

    return trees;

  }

  /**
   * Create a list of trees for a simple code set
   * @param index_array the global tree indices of the alternative categories
   * @return Vector a list of trees for composing the sequences
   */
  public Vector createIsolatedCategoriesListOfTrees(int[] index_array) {

    // Creates the tree to be added
    TreeSequenceElement new_tree_sequence_element =
      new TreeSequenceElement(categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index,
                                                                       (byte) 2, 0),
                              TreeSequenceElement.NEW_CONSTITUENT);
    IntNode new_int_node = null;
    // Adds all the categories as alternative subtrees of the current tree
    IntNode current_node = new_tree_sequence_element.getRootNode();
    // Children are appended in array order, each carrying its array position as category position.
    // The cursor stays at the root.
    for (int i = 0; i < index_array.length; i++) {
      new_int_node = new IntNode(index_array[i],
                                 // Creates a DataTreeSequenceElement as data
                                 new DataTreeSequenceElement(i));
      current_node.insertChildNode(new_int_node, 
                                   current_node.getChildNumber());
    }

    // Creates the sequences from them
    Vector sequences = new Vector();
    sequences.add(new_tree_sequence_element);

    return sequences;

  }


  /**
   * Create a list of trees for a simple code set
   * @param index the global tree index of the category
   * @return Vector a list of trees for composing the sequences
   */
  public Vector createIsolatedCategoryListOfTrees(int index) {

    // The single category always gets position 0.
    int index_category = 0;
    TreeSequenceElement new_tree_sequence_element =
      new TreeSequenceElement(categories_definition.getGlobalTreeIndex(categories_definition.root_node_category_index,
                                                                       (byte) 2, 0),
                              TreeSequenceElement.NEW_CONSTITUENT);
    new_tree_sequence_element.addChildAndDown(index, null);
    new_tree_sequence_element.setCurrentCategoryPosition(index_category);
    Vector trees = new Vector();
    trees.add(new_tree_sequence_element);

    return trees;

  }


  /**
   * Data associated wit a tree sequence
   *
   */
  public class DataTreeSequenceElement {

    /**
     * Category corresponding to the currently traversed node
     */
    public int category_position = -1;

    /**
     * Constructor
     * @param category_position category corresponding to the currently traversed node
     */
    public DataTreeSequenceElement(int category_position) {
      // Negative values are the TreeSequenceElement codes, and non-negative ones are category or
      // sequence indices.
      this.category_position = category_position;
    }

    /**
     * Copy method
     * @return DataTreeSequenceElement the data object
     */
    public DataTreeSequenceElement copy() {
      return new DataTreeSequenceElement(category_position);
    }

    /**
     * Returns the category corresponding to the position in which the decoding
     * was at the level of a terminal
     * @return int the position corresponding to the currently recognized terminal
     */
    public int getCategoryPosition() {
      return category_position;
    }

    /**
     * Sets the category corresponding to the position
     * @param category_position int the position corresponding to the currently recognized terminal
     */
    public void setCategoryPosition(int category_position) {
      this.category_position = category_position;
    }


  }

  /**
   *
   * Integer tree whose nodes carry the category positions of a tree sequence
   *
   */
  public class TreeSequenceElement extends IntTree {

    /**
     * Code indicating that first daughter is new constituent
     */
    public final static int NEW_CONSTITUENT = -1;

    /**
     * Code indicating that first daughter is old constituent and thus must be
     * expanded in place of the terminal node
     */
    public final static int OLD_CONSTITUENT = -2;

    /**
     * Code indicating that a currently terminal is fixed
     */
    public final static int NEW_TERMINAL = -3;


/* ACCESSORS ****************************************************************/


    /**
     * Constructor
     * @param int_root_node_id int the id of the root node
     * @param category_position int the category position of the root node
     */
    public TreeSequenceElement(int int_root_node_id, int category_position) {
      // The root data holds the given position, which is usually one of the negative codes below.
      super(int_root_node_id, new DataTreeSequenceElement(category_position));
    }


    /**
     * Returns the category corresponding to the currently traversed node
     * @return int the data associated to the current node
     */
    public int getCurrentCategoryPosition() {
      return ((DataTreeSequenceElement) current_node.getData()).getCategoryPosition();
    }


    /**
     * Sets the category corresponding to the current node
     * @param category_position the category of the current node
     */
    public void setCurrentCategoryPosition(int category_position) {
      if (current_node.getData() == null) {
        // Nodes added with null data get a data object here before the position is set.
        current_node.setData(new DataTreeSequenceElement(category_position));
      }
      ((DataTreeSequenceElement) current_node.getData()).setCategoryPosition(category_position);
    }


    /**
     * Returns a copy of the root node of the tree
     * @return a copy of the root node of the tree
     */
    public IntNode copyRootNode() {
      // This copy is deep, so nodes may be replaced in it without touching this tree.
      return TreeSequenceFactorizer.copy(root_node);
    }

  }



}
