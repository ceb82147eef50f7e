package lpl.ml.category;

import java.util.Vector;

import lpl.util.tree.IntTree;

/**
 * This class contains variables about categories which are used by several parsers.
 * They are common to the learning part and the prediction part.
 *
 */
public class CategoriesDefinition {
    
    private static final int STACK_EMPTY = -1;
    
    /** The number of observable categories in a sequence. If tree pattern is used, the number of
     * categories in a tree. */
    public int number_of_categories;
    
    /** A flag indicating whether the parse tree categories contain node state information or not 
     * (OPENING, CLOSING, etc ...). */
    public boolean is_tree_structured = false;
    
    public int[] indexes_of_non_terminal_categories = null;
    
    /** The number of tree categories (which is three times the number of observable categories).
     * This number is not relevant for no tree-based parsers. */
    public int number_of_tree_categories;
    
    /** Global tree index: index of a category relative to a given root node.
     * the number of global tree indexes will be the number of tree indexes times the number
     * of root node categories */
    public int number_of_global_tree_categories;    
    
    // Categories structure for a tree based segmentation:

    /** Tree that containing the indexes that link all the category parse trees by the using of paths. */
    public IntTree categories_suffix_tree_indexes;
    
    /** Vector of DummyPath : the paths that lead to all the possible category parse trees. */
    public Vector categories_suffix_tree_paths;
    
    /** The number of root node categories. It is equal to 1 by default. */
    public int number_of_groups = 1;

    /** The index corresponding to the root node. */
    public int root_node_category_index = -1;
    
    /** The range of the index possible for a tree parse tree category. For global
     * parse tree with several root nodes, it is equal to :
     * <br/> number of tree categories X number of root node categories. */
    public int category_index_range = -1;
    
    /** Array to keep track of the terminal status for all possible indexes (category, node state, root indexes). */
    public boolean[] array_of_terminal_status = null;

    /**
     * Indexed by global tree index below category_index_range. Only closing indexes get an entry,
     * a one-element array holding that same index; every other slot stays null.
     */
    public int[][] array_of_closure_for_insertion;
    
    public boolean[] allowed_category_insertion = null;
    
    /**
     * Global tree indexes of the breaking categories, kept by reference. While this is null, every
     * breaking-category check returns false.
     */
    public int[] breaking_category_indexes;
    
    /** Returns true if categories structure are given as parse tree. */
    public boolean hasTreeStructure(){
        return is_tree_structured;
    }
    
    // The TREE CATEGORY METHODS:
    
    /** Gives the state of a node: opening, leaf or closing node.
     * It corresponds to the residual after a euclidean division by 3, plus one.
     * <table border=1>
     *  <tr>
     *      <td> Tree index </td> <td> % 3 </td> <td> Node state </td>
     *  </tr>
     *  <tr>
     *      <td> 3k </td> <td> 0 </td> <td> OPENING (1) </td>
     *  </tr>
     *  <tr>
     *      <td> 3k+1 </td> <td> 1 </td> <td> LEAF (2) </td>
     *  </tr>
     *  <tr>
     *      <td> 3k+2 </td> <td> 2 </td> <td> CLOSING (3) </td>
     *  </tr>
     * </table>
     */
    public byte getNodeStateFromTreeIndex( int tree_index ){
        // Equals tree_index % 3 + 1 for non-negative input, e.g. 7 gives 7 - 6 + 1 = 2 (LEAF).
        // Division truncates toward zero, so -1 gives 0 and -2 gives -1, which match no node
        // state.
        return ( byte )(tree_index - 3 * (tree_index / 3) + 1);
    }
    
    /**
     * The group part is dropped first, so a global index has the same state as its tree index.
     * Needs number_of_tree_categories above 0, otherwise the division throws.
     */
    public byte getNodeStateFromGlobalTreeIndex( int global_tree_index ){
        return getNodeStateFromTreeIndex(getTreeIndexFromGlobalTreeIndex(global_tree_index));
    }

    /** Returns the category index associated with a tree node index. */
    public int getIndexFromTreeIndex( int tree_index ){
        return tree_index / 3;
    }
    
    /** Checks if a category is the root node category. */
    public boolean isRootNodeCategory( int category_index ){
        if ( root_node_category_index == category_index ) return true;
        else return false;
    }
    
    public boolean isRootNodeCategoryFromGlobalTreeIndex( int global_tree_index ){
        return isRootNodeCategory( getIndexFromGlobalTreeIndex(global_tree_index) );
    }
    
    public boolean isRootNodeCategoryFromGlobalTreeIndex( int global_tree_index, int node_state ){
        if ( node_state != getNodeStateFromGlobalTreeIndex(global_tree_index) ) return false;
        return isRootNodeCategoryFromGlobalTreeIndex(global_tree_index);
    }
    
    // Area for variables and methods useful to tree-structured parse trees only:
    
    public boolean isRootNodeCategoryFromTreeIndex( int tree_index ){
        return isRootNodeCategory(getIndexFromTreeIndex(tree_index));
    }
    
    /** Returns true if a sequence contains at leat one root node or one leaf category. Very useful to
     * avoid some patterns in the case of breaking categories. */
    public boolean containsLeafOrOpenRootOrBreakingCategory( int[] array_of_global_tree_indexes ){
        // A null breaking array returns false even when a root index is present. An element
        // matches a breaking index either directly or through its closing form. Only the group 0
        // root indexes are checked. An empty sequence returns false.
        if ( breaking_category_indexes == null || array_of_global_tree_indexes == null )
            return false;
        for ( int i = 0; i < array_of_global_tree_indexes.length; i++ ){
            for ( int j = 0; j < breaking_category_indexes.length; j++ ){
                // Must also check about the closing question, because it is used also for closing:
                if ( breaking_category_indexes[j] == array_of_global_tree_indexes[i] ||
                        breaking_category_indexes[j] == getAssociatedGlobalTreeIndex(array_of_global_tree_indexes[i], (byte) 3 ))
                return true;
            }
            if ( array_of_global_tree_indexes[i] == getGlobalTreeIndex(root_node_category_index, (byte) 3, 0) ||
                    array_of_global_tree_indexes[i] == getGlobalTreeIndex(root_node_category_index, (byte) 2, 0))
                return true;
        }
        return false;
    }

    /** Determine if a tree sequence contains at least a category considered as a breaking category. */
    public boolean containsLeafOrOpenBreakingCategory( int[] array_of_global_tree_indexes ){
        if ( breaking_category_indexes == null || array_of_global_tree_indexes == null )
            return false;
        for ( int i = 0; i < array_of_global_tree_indexes.length; i++ ){
            for ( int j = 0; j < breaking_category_indexes.length; j++ ){
                // Each element is mapped to its closing form before comparing. A breaking index
                // given as a closing index therefore also matches the opening or leaf form of that
                // category.
                if ( breaking_category_indexes[j] == array_of_global_tree_indexes[i] ||
                        breaking_category_indexes[j] == getAssociatedGlobalTreeIndex(array_of_global_tree_indexes[i], (byte) 3 ))
                return true;
            }
        }
        return false;
    }

    /** Determine if a tree sequence contains at least a category considered as a breaking category. */
    public boolean containsLeafOrCloseBreakingCategory( int[] array_of_global_tree_indexes ){
        if ( breaking_category_indexes == null || array_of_global_tree_indexes == null )
            return false;
        for ( int i = 0; i < array_of_global_tree_indexes.length; i++ ){
            if ( breaking_category_indexes.length > 0 )
                System.out.println( breaking_category_indexes[0] + "  " + array_of_global_tree_indexes[i] + "  " + getAssociatedGlobalTreeIndex(breaking_category_indexes[0], (byte) 3) );
            for ( int j = 0; j < breaking_category_indexes.length; j++ ){
                // Here the breaking index is mapped to its closing form instead. An element
                // matches when it is the breaking index itself or that closing form.
                if ( breaking_category_indexes[j] == array_of_global_tree_indexes[i] ||
                        getAssociatedGlobalTreeIndex(breaking_category_indexes[j], (byte) 3 ) == array_of_global_tree_indexes[i])
                    return true;
            }
        }
        return false;
    }

    public boolean containsLeafOrOpenRootCategory( int[] array_of_global_tree_indexes ){
        // The array must not be null. Elements are compared with the group 0 leaf and opening
        // indexes of the root.
        for ( int i = 0; i < array_of_global_tree_indexes.length; i++ )
            if ( array_of_global_tree_indexes[i] == getGlobalTreeIndex(root_node_category_index, (byte) 2, 0) ||
                    array_of_global_tree_indexes[i] == getGlobalTreeIndex(root_node_category_index, (byte) 1, 0) )
                return true;
        return false;
    }

    public boolean containsLeafOrCloseRootCategory( int[] array_of_global_tree_indexes ){
        for ( int i = 0; i < array_of_global_tree_indexes.length; i++ ){
            System.out.println( root_node_category_index + "  " + array_of_global_tree_indexes[i] + "   " + getGlobalTreeIndex(root_node_category_index, (byte) 3, 0) );
            if ( array_of_global_tree_indexes[i] == getGlobalTreeIndex(root_node_category_index, (byte) 2, 0) ||
                    array_of_global_tree_indexes[i] == getGlobalTreeIndex(root_node_category_index, (byte) 3, 0) )
                return true;
        }
        return false;
    }

    public boolean isLeafOrOpenRootCategory( int category_index ){
        if ( category_index == root_node_category_index ||
                   category_index == getGlobalTreeIndex(root_node_category_index, (byte) 1, 0) )
            return true;
        return false;
    }

    // Area for general value computation, valid for tree-structured parse trees and normal
    // parse trees.
    
    /** Should be called after the variable number_of_category is obtained. */
    public void computeNumberOfTreeCategories(){
        // Each category yields three tree indexes (opening, leaf, closing), e.g. 4 categories give
        // 12. This resets category_index_range to the single-group range and overwrites a global
        // range computed earlier.
        number_of_tree_categories = 3 * this.number_of_categories;
        category_index_range = number_of_tree_categories;
    }
    
    /** Compute the number of global tree categories, which is the number of tree categories
     * times the number of root node categories. */
    public void computeNumberOfGlobalTreeCategories(){
        // Also recomputes the tree count, so computeNumberOfTreeCategories need not run first.
        // E.g. 4 categories and 2 groups give 12 tree and 24 global categories, and
        // category_index_range becomes 24.
        number_of_tree_categories = 3 * number_of_categories;
        number_of_global_tree_categories = number_of_tree_categories * number_of_groups;
        category_index_range = number_of_global_tree_categories;
    }
    
    /** Returns the group index corresponding to a global tree index. */
    public int getGroupIndexFromGlobalTreeIndex( int global_tree_index ){
        return global_tree_index / number_of_tree_categories;
    }
    
    /** Returns the tree index corresponding to a global tree index. */
    public int getTreeIndexFromGlobalTreeIndex( int global_tree_index ){
        // Equals global_tree_index % number_of_tree_categories for non-negative input. E.g. with
        // 12 tree categories, 29 - 2 * 12 = 5, which is category 1, CLOSING.
        return global_tree_index - (global_tree_index / number_of_tree_categories) * number_of_tree_categories;
    }
    
    /** Return the category index associated with a global tree index. */
    public int getIndexFromGlobalTreeIndex( int global_tree_index ){
        return getIndexFromTreeIndex(getTreeIndexFromGlobalTreeIndex(global_tree_index));
    }
    
    /** Returns true if an array of category indexes contains a category of a given node state. */
    public boolean containsCategoryWithNodeState( int[] array_of_category_indexes, byte node_state ){
        if ( array_of_category_indexes == null ) return false;
        for ( int i = 0; i < array_of_category_indexes.length; i++ )
            if ( this.getNodeStateFromGlobalTreeIndex( array_of_category_indexes[i] ) == node_state )
                return true;
        return false;
    }

    /** Returns the position of the first category of a given node state. */
    public int getFirstCategoryPositionWithNodeState( int[] array_of_category_indexes, byte node_state ){
        if ( array_of_category_indexes == null ) return -1;
        for ( int i = 0; i < array_of_category_indexes.length; i++ )
            if ( this.getNodeStateFromGlobalTreeIndex( array_of_category_indexes[i] ) == node_state )
                return i;
        return -1;
    }

    public void setBreakingCategoryIndexes( int[] breaking_category_indexes ){
        // Stored by reference, so later changes to the caller's array are seen by the
        // breaking-category checks.
        this.breaking_category_indexes = breaking_category_indexes;
    }
    
    /** Checks if a global tree index has a given node state. */
    public boolean hasNodeStateOfType( int global_tree_index, byte desired_node_state ){
        if ( getNodeStateFromGlobalTreeIndex(global_tree_index) == desired_node_state ) return true;
        else return false;
    }
    
    public int getAssociatedGlobalTreeIndex( int global_tree_index, byte node_state ){
        // Keeps the category and the group and swaps only the state. E.g. 29 (CLOSING) with state
        // 1 gives 29 - 3 + 1 = 27. node_state must be 1 to 3 to stay within the same category.
        return global_tree_index - getNodeStateFromGlobalTreeIndex(global_tree_index) + node_state;
    }

    /** Returns the global tree index associated with a category, a node state and a root
     * group index. If no root node indexes are considered, the root index is equal to 0. */
    public int getGlobalTreeIndex( int category_index, byte node_state, int root_group_index ){
        // With root_group_index 0 this is category_index * 3 + node_state - 1, e.g. category 2,
        // CLOSING gives 8. node_state runs from 1 to 3.
        return root_group_index * number_of_tree_categories + ((category_index * 3) + node_state - 1);
    }

    public boolean isTerminal( int category_index ){
        // Indexed by category index, not by tree or global index. array_of_terminal_status must be
        // filled before any call.
        return array_of_terminal_status[category_index];
    }
    
    /** Gets the terminal status corresponding to a global tree index. */
    public boolean isTerminalFromGlobalTreeIndex( int global_tree_index ){
        return isTerminal(getIndexFromGlobalTreeIndex(global_tree_index));
    }
    
    public boolean isTerminalFromTreeIndex( int tree_index ){
        return isTerminal(getIndexFromTreeIndex(tree_index));
    }
    
    /** Associates each closing category with an array containing only this category. */
    public void computeArrayOfClosureForInsertion(){
        // Sized by category_index_range, so one of the compute...Categories methods must run
        // first. While the range is still -1, the allocation throws NegativeArraySizeException.
        array_of_closure_for_insertion = new int[ category_index_range ][];
        for ( int i = 0; i < category_index_range; i++ )
            if ( getNodeStateFromGlobalTreeIndex(i) == 3 ){
                array_of_closure_for_insertion[i] = new int[1];
                array_of_closure_for_insertion[i][0]=i;
            }
    }

    public int[] getInsertedClosureCategory( int last_predicted_category_index ){
        // Returns null for any index that is not a closing index. An index outside
        // category_index_range throws.
        return array_of_closure_for_insertion[last_predicted_category_index];
    }
}
