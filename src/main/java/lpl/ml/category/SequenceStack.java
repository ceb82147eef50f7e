package lpl.ml.category;

/**
 * Stack of opening global tree indexes not yet closed. stack[0] is the bottom and the last element
 * is the top. The constructors set current_stack_cursor to stack.length - 1, or to STACK_EMPTY
 * when stack is null.
 */
public class SequenceStack {
    
    public static final int STACK_EMPTY = -1;
    
    /** The sequence of categories. */
    public int[] stack;
    
    /** Current position of the stack cursor. Equal to STACK_EMPTY if the stack size is equal to 0. */
    public int current_stack_cursor;
    
    /** Constructor, creates a sequence stack object from an array of categories and a current stack cursor. */
    public SequenceStack( int[] array_of_categories, int current_stack_cursor ){
        // Copies the first current_stack_cursor + 1 entries, so array_of_categories must hold that
        // many. A cursor of -1 leaves stack null.
        stack = null;
        this.current_stack_cursor = -1;
        if ( current_stack_cursor != -1 ){
            stack = new int[current_stack_cursor+1];
            for ( int i = 0; i < stack.length; i++ )
                stack[i] = array_of_categories[i];
            this.current_stack_cursor = stack.length - 1;
        }
    }

    /** Constructor, creates a sequence stack object from an array of categories and a current stack cursor.
     * The maximum length allowed is specified. */
    public SequenceStack( int[] array_of_categories, int current_stack_cursor, int maximum_stack_size_allowed ){
        stack = null;
        this.current_stack_cursor = STACK_EMPTY;
        if ( current_stack_cursor != STACK_EMPTY ){
            // Keeps only the top entries. E.g. cursor 4 (five entries) with a maximum of 3 copies
            // entries 2, 3 and 4 into positions 0 to 2. A maximum of 0 gives an empty array with
            // cursor -1.
            int stack_length = Math.min( maximum_stack_size_allowed, current_stack_cursor+1 );
            // Copy the last n elements of the stacked categories:
            stack = new int[stack_length];
            for ( int i = (current_stack_cursor+1)-stack_length; i < current_stack_cursor+1; i++ )
                stack[i-(current_stack_cursor+1)+stack_length] = array_of_categories[i];
            this.current_stack_cursor = stack.length - 1;
        }
    }

    /** Creates a sequence stack object from an array of categories and by using the categories
     * definition object. */
    public static SequenceStack createStack( CategoriesDefinition cd, int[] array_of_categories, int maximum_stack_length_allowed ){

        // Null or empty input gives an empty stack rather than null.
        if ( array_of_categories == null || array_of_categories.length == 0 )
            return new SequenceStack(null, STACK_EMPTY);

        // Checks the stack contained in the tree path object:
        int[] local_array_of_categories = new int[array_of_categories.length];
        byte node_state;
        int current_stack_cursor = STACK_EMPTY;
        
        // Openings push, closings pop and leaves are ignored. A closing on an empty stack is
        // skipped. A closing whose own opening is not on top returns null. E.g. with 4 categories,
        // 0, 3, 4, 5 leaves the stack {0}.
        for( int i = 0; i < array_of_categories.length; i++ ){
            node_state = cd.getNodeStateFromGlobalTreeIndex(array_of_categories[i]);
            if ( node_state == 1 ){
                local_array_of_categories[++current_stack_cursor] = array_of_categories[i];
            }
            else if ( node_state == 3 ){
                if ( current_stack_cursor == STACK_EMPTY)
                    continue;
                // Check the state:
                if(cd.getNodeStateFromGlobalTreeIndex(local_array_of_categories[current_stack_cursor]) 
                        != 1 )
                // END OF THE FUNCTION:
                    return null;
                // Check the corresponding species:
                if ( local_array_of_categories[current_stack_cursor] 
                        != cd.getAssociatedGlobalTreeIndex(array_of_categories[i], (byte) 1)){
                    // END OF THE FUNCTION:
                    return null;
                }
                // Pop the stack:
                current_stack_cursor -=1;
                if ( current_stack_cursor < 0 )
                    current_stack_cursor = STACK_EMPTY;
            }
        }
        // RETURN A NEW TREE PATH:
        return new SequenceStack( local_array_of_categories, current_stack_cursor, maximum_stack_length_allowed );
    }

    /** Creates a sequence stack object from an array of categories and by using the categories
     * definition object. */
    public static SequenceStack createStack( CategoriesDefinition cd, int[] array_of_categories ){
        // Null input returns null here, unlike the three-argument version. The maximum equals the
        // input length, so nothing is dropped.
        if ( array_of_categories == null ) return null;
        return createStack( cd, array_of_categories, array_of_categories.length );
    }
    
    /** Form a stack object from a stack and an integer sequence. */
    public SequenceStack formStack( CategoriesDefinition cd, int[] array_of_categories ){
        // The maximum is the existing stack plus the new input, the most that can be pushed, so no
        // entry is dropped.
        if ( current_stack_cursor == STACK_EMPTY )
            return formStack( cd, array_of_categories, array_of_categories.length );
        else
            return formStack( cd, array_of_categories, stack.length + array_of_categories.length );
    }

    /** Form a stack object from a stack and an integer sequence. */
    public SequenceStack formStack( CategoriesDefinition cd, int[] array_of_categories, 
        int maximum_stack_length_allowed ){
        // If the stack is empty it is more efficient to use the static function "createStack":
        if ( current_stack_cursor == STACK_EMPTY )
            createStack( cd, array_of_categories, maximum_stack_length_allowed );
            
        // Checks the stack contained in the tree path object:
        int[] local_array_of_categories = null;
        byte node_state;
        int current_stack_cursor = this.current_stack_cursor;
        
        // The existing stack is copied below the new entries, and the cursor continues from its
        // top.
        if ( this.stack == null )
            local_array_of_categories = new int[array_of_categories.length];
        else{
            local_array_of_categories = new int[this.stack.length + array_of_categories.length];
            for ( int i = 0; i < this.stack.length; i++ )
                local_array_of_categories[i] = this.stack[i];
        }
        
        for ( int i = 0; i < array_of_categories.length; i++ ){
            node_state = cd.getNodeStateFromGlobalTreeIndex(array_of_categories[i]);
            if ( node_state == 1 ){
                local_array_of_categories[++current_stack_cursor] = array_of_categories[i];
            }
            else if ( node_state == 3 ){
                if ( current_stack_cursor == STACK_EMPTY)
                    continue;
                // Check the state:
                if(cd.getNodeStateFromGlobalTreeIndex(local_array_of_categories[current_stack_cursor]) 
                        != 1 )
                // END OF THE FUNCTION:
                    return null;
                // Check the corresponding species:
                if ( local_array_of_categories[current_stack_cursor] 
                        != cd.getAssociatedGlobalTreeIndex(array_of_categories[i], (byte) 1)){
                    // END OF THE FUNCTION:
                    return null;
                }
                // Pop the stack:
                current_stack_cursor -=1;
                if ( current_stack_cursor < 0 )
                    current_stack_cursor = STACK_EMPTY;
            }
        }
        // RETURN A NEW TREE PATH:
        return new SequenceStack( local_array_of_categories, current_stack_cursor, maximum_stack_length_allowed );
    }

    /** Returns TRUE if the stack is empty. */
    public boolean isEmpty(){
        if ( this.stack == null || this.stack.length == 0 ) return true;
        // A top value equal to -1 also counts as empty.
        if ( this.stack[this.stack.length-1] == STACK_EMPTY ) return true;
        return false;
    }
    
    public int getTopStackCategoryIndex(){
        if( this.stack == null || this.stack.length == 0 ) return -1;
        return this.stack[this.stack.length-1];
    }
}
