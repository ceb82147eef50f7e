package lpl.util.tree;

import java.util.Vector;

import lpl.util.vector.IntVector;

/** char Tree Structure .
 *  Constructor, database access and structure methods.
 */
public class CharTree
{
    /**
     * current_node is the cursor moved by the navigation methods; exploration_path records nodes
     * passed through on the way down from root_node.
     */
    private CharNode current_node , root_node ;
    private Vector exploration_path = null ;
    private IntVector exploration_child_path_index = null ;
    private int current_child_index , displacement ;
    
    // displacement values used during tree traversal :
    //UP , DOWN or RIGHT for the last move to the current node ;
    //NO_MOVE after a leaf has been reached ;
    //INIT before the first call to traverse()
	public static final int UP = 0 , DOWN = 1 , RIGHT = 2 , LEFT = 3 , NO_MOVE = 4 , INIT = -1 ;
    
    //BEGIN constructor and nav. fct.s
    /** Constructor without parameter.
    */ 
    public CharTree() 
    {
        root_node = new CharNode() ;
        current_node = root_node ;
		exploration_path = new Vector() ;
    }
	
	public CharTree( CharNode rootNode )
	{
		this.root_node = rootNode ;
		current_node = rootNode ;
		exploration_path = new Vector() ;
	}
		
	public void upToRootNode()
	{
		current_node = root_node ;
		exploration_path = new Vector() ;
	}
		
	/**
	 * This pushes the node being left, so afterwards the path ends with the parent of
	 * current_node.
	 */
	public CharNode down( char id )
	{
		CharNode fils = current_node.searchForChildNode( id ) ;
		if( fils != null )
		{
			exploration_path.add( current_node ) ;
			current_node = fils ;
		} 
		return fils ;
	}
	
    /** Returns the radical included in the tree. */
    public String getRadical() 
    {
        // This moves the cursor, and it is left at the node where the walk stopped.
        upToRootNode() ;
        String radical = new String() ;
        
        // The walk goes down while there is exactly one child. Example: a tree holding only "cat"
        // and "car" gives "ca"; a root with zero or several children gives "".
        while( current_node.getChildNumber() == 1 )
            radical += downToChildNode( 0 ).getId() ;
        
        return radical ;
    }
    
	public CharTree copyStructure()
	{
		CharTree radical = new CharTree( root_node.copyStructure() ) ;
		return radical ;
	}

	/**
	 * Each call restarts from the root. It returns null on the first char with no matching child,
	 * leaving the cursor at the deepest match. An empty array returns the root.
	 */
	public CharNode descendre( char[] chaine )
	{
		upToRootNode() ;
		for( int i = 0 ; i < chaine.length ; i++ )
		{
			if( down( chaine[i] ) == null )
				return null ;
		}
		return current_node ;
	}
	
	public CharNode descendre( String chaine ) { return descendre( chaine.toCharArray() ) ; }
	
	public Vector search( String chaine )
	{
		CharNode feuille = descendre( chaine.toCharArray() ) ;
		if( feuille == null )
			return null ;
		// This cast assumes the data is a Vector, as stored by addBranche( char[] , Object ); any
		// other data type throws ClassCastException.
		return(Vector)feuille.getData() ;
	}
	
	public Object searchFromRoot( String chaine )
	{
		upToRootNode() ;
		CharNode feuille = descendre( chaine.toCharArray() ) ;
		if( feuille == null )
			return null ;
		return feuille.getData() ;
	}
	
	/**
	 * Unlike down(), this pushes the child it enters, so the path ends with current_node.
	 */
	public CharNode downToChildNode( int i )
	{
		CharNode returned = current_node.getChild( i ) ;
		if( returned != null )
		{
			current_node = returned ;
			exploration_path.add( current_node ) ;
		}
		return returned ;
	}
    
	/**
	 * Call initializeTreeTraversal first: exploration_child_path_index is null until then. The
	 * traversal is depth-first. Each call makes one move and returns the node reached.
	 * displacement records that move.
	 */
	public CharNode traverse()
	{
		Object lastLeave = null ;
		if( displacement == -1 )
		{
			CharNode returned = downToChildNode( current_child_index ) ;
			if( returned == null )
				return null ;
			displacement = DOWN ;
			exploration_child_path_index.add( current_child_index ) ;
			return returned ;
		}
		else if( displacement == DOWN || displacement == RIGHT )
		{
			// After DOWN or RIGHT, the traversal tries the first child. If there is none, the node
			// is a leaf and is returned a second time with NO_MOVE.
			current_child_index = 0 ;
			CharNode returned = downToChildNode( current_child_index ) ;
			if( returned == null )
			{
				displacement = NO_MOVE ;
				return current_node ;
			}
			else
			{
				displacement = DOWN ;
				exploration_child_path_index.add( current_child_index ) ;
				return returned ;
			}
		}
		else if( displacement == NO_MOVE )
		{
			// Saves the index of the child being left, so the next UP step can move on to its next
			// sibling.
			current_child_index = Integer.valueOf( exploration_child_path_index.get( exploration_child_path_index.size() - 1 ) ).intValue() ;
			CharNode returned = up() ;
			exploration_child_path_index.remove( exploration_child_path_index.size() - 1 ) ;
			displacement = UP ;
			return returned ;
		}
		else if( displacement == UP )
		{
			// When the next index equals the child count, every child of this node has been
			// visited.
			current_child_index += 1 ;
			if( current_child_index == current_node.getChildNumber() ) 
			{
				// Back at the root with all children visited, so the traversal is over.
				if( exploration_path.size() == 0 )
					return null ;
				else
				{
					current_child_index = Integer.valueOf( exploration_child_path_index.get( exploration_child_path_index.size() - 1 ) ).intValue() ;
					CharNode returned = up() ;
					exploration_child_path_index.remove( exploration_child_path_index.size() - 1 ) ;
					displacement = UP ;
					return returned ;
				}
			}
			else
			{
				CharNode returned = downToChildNode( current_child_index ) ;
				displacement = RIGHT ;
				exploration_child_path_index.add( current_child_index ) ;
				return returned ;
			}
		}
		else return null ;
	}
	
	/**
	 * The recursion keeps moving until displacement matches, and it returns the node reached by
	 * the matching move. The cursor stays where the matching move left it. Each non-matching step
	 * adds a stack frame.
	 */
	public CharNode traverse( int leaveCondition )
	{
		CharNode node = traverse() ;
		if( node == null )
			return null ;
		if( displacement == leaveCondition )
			return node ;
		else
			node = traverse( leaveCondition ) ;
		return node ;
	}
	
	public CharNode traverse( int leaveCondition1 , int leaveCondition2 )
	{
		CharNode node = traverse() ;
		if( node == null )
			return null ;
		if( displacement == leaveCondition1 || displacement == leaveCondition2 )
			return node ;
		else
			node = traverse( leaveCondition1 , leaveCondition2 ) ;
		return node ;
	}
	
	public CharNode traverse( int leaveCondition1 , int leaveCondition2 , int leaveCondition3 )
	{
		CharNode node = traverse() ;
		if( node == null )
			return null ;
		if( displacement == leaveCondition1 || displacement == leaveCondition2 || displacement == leaveCondition3 )
			return node ;
		else
			node = traverse( leaveCondition1 , leaveCondition2 , leaveCondition3 ) ;
		return node ;
	}
	
	/** Return the processing to the root node in the tree and clear the exploration path kept in memory by this tree. */
	public void initializeTreeTraversal()
	{
		// This must run before the first traverse(), and again to restart it.
		upToRootNode() ;
		exploration_child_path_index = new IntVector() ;
		displacement = INIT ;
		current_child_index = 0 ; //only initialize for iteration through child-nodes of the current node
	}
    
	/**
	 * At the root this changes nothing and returns the root.
	 */
	public CharNode up()
	{
		//if current_node is root node, don't remove last path node : current node is already root node
		if( exploration_path.size() != 0 )
		{
			//displacement done by removing last explored noeud from exploration path
			exploration_path.remove( exploration_path.size() - 1 ) ;
			//if exploration path is not empty, current node = last explored node in exploration path
			if( exploration_path.size() != 0 )
                current_node = (CharNode)exploration_path.get( exploration_path.size() - 1 ) ;
			//if exploration path is now empty, current node = root node
			else
                current_node = root_node ;
        }
		return current_node ;
	}
    
	public CharNode getCurrentAncestorNode()
	{
		if( exploration_path.size() == 0 )
			return null ;
		// A one-entry path means the cursor is one level below the root.
		if( exploration_path.size() == 1 )
			return root_node ;
		return (CharNode)exploration_path.get( exploration_path.size() - 2 ) ;
	}
	
    /**
     * Intermediate nodes are created with null data, so data already on them is kept. The last
     * node's data is set even when data is null. The branch starts at current_node, which is left
     * at its end.
     */
    public void replaceBranch( char[] chaine , Object data )
	{
		for( int i = 0 ; i < chaine.length ; i++ )
            current_node = current_node.addOrReplaceNonNullChildNode( chaine[i] , null ) ;
		current_node.setData( data ) ;
	}
    
	public void createBranche( String chaine , Object data )
	{
		upToRootNode() ;
		replaceBranch( chaine.toCharArray() , data ) ;
	}

	/** Adds a branch labeled by the given char chain from the current_node in tree. */
	public void addBranche( String branche , Object feuille ) { addBranche( branche.toCharArray() , feuille ) ; }
    
	public CharNode createRootBranch( char[] branche )
	{
		upToRootNode() ;
		addBranch( branche ) ;
		return current_node ;
	}
    
	//methode identique a juste au dessus
	public CharNode createRootBranch( String branche ) { return createRootBranch( branche.toCharArray() ) ; }
    
	/**
	 * The first leaf value creates a new Vector; later values with the same chain are appended.
	 * Returns true when the end node already held data.
	 */
	public boolean addBranche( char[] branche , Object feuille )
	{
		if( !addBranch( branche ) )
		{
			Vector lvals = new Vector() ;
			lvals.add( feuille ) ;
			current_node.setData( lvals ) ;
			return false ;
		}
		((Vector)current_node.getData()).add( feuille ) ;
		return true ;
	}
    
	/** Adds a branch labeled by the given char chain from the current_node in tree.
	 * @param chaine : char[] to be added as a branch in tree. 
	 * @return true if the last node of the branch already holds data ; false if it doesn't.
	 **/	
	public boolean addBranch( char[] chaine )
	{
		// The branch starts at current_node, not the root. With an empty chain, only
		// current_node's data is tested.
		for( int i = 0 ; i < chaine.length ; i++ )
            current_node = current_node.addOrReplaceNonNullChildNode( chaine[i] , null ) ;
		if( current_node.getData() == null )
			return false ;
		return true ;
	}
    
	/** Add a child node with the given char id and Object data to the current node.
	 * @param id : char
	 * @param data : Object
	 */
	public void setNoeud( char id , Object data )
	{
		current_node.addOrReplaceNonNullChildNode( id , data ) ;
	}
	
	public CharNode getCurrentNode() { return current_node ; }
	
	public int getDeplacement() { return displacement ; }
	//END nav. fct.s
	
	//BEGIN structure fct.s
	public String structureArbre()
	{
		upToRootNode() ;
		return current_node.structureNoeudRecursif( null ) ;
	}

	public String cheminToString()
	{
		String chaine = new String( "Chemin = " ) ;
		for( int i = 0 ; i < exploration_path.size() ; i++ )
			chaine += ((CharNode)exploration_path.get( i )).getId() + "\t" ;
		return chaine ;
	}

	/**
	 * This includes every path entry and not current_node, which suits a path built by down(),
	 * whose entries are the nodes left behind.
	 */
	public String getCurrentPath()
	{
		String chaine = new String() ;
		for( int i = 0 ; i < exploration_path.size() ; i++ )
			chaine += ((CharNode)exploration_path.get( i )).getId() ;
		return chaine ;
	}
    
	/**
	 * The first entry is skipped and current_node's id is appended, which gives the branch label
	 * when the path was built by down(), starting at the root.
	 */
	public String getCurrentBranch()
	{
		String chaine = new String() ;
		for( int i = 1 ; i < exploration_path.size() ; i++ )
			chaine += ((CharNode)exploration_path.get( i )).getId() ;
		return chaine += current_node.getId() ;
	}
    
	public String cheminFilsToString()
	{
		if( exploration_child_path_index == null )
			return new String( "CheminFils = NULL" ) ;
		String chaine = new String( "CheminFils = " ) ;
		for( int i = 0 ; i < (exploration_child_path_index).size() ; i++ )
			chaine += Integer.valueOf( exploration_child_path_index.get( i ) ).intValue() + "\t" ;
		return chaine ;
	}
	
	public int getCurrentNodeDepth() { return exploration_path.size() ; }
	//END structure fct.s
}
