package lpl.util.tree;

import java.util.Vector;

import lpl.util.vector.IntVector;

/** Integer Tree.
 *  Constructor, database access and structure methods.
 */
public class IntTree
{
	public IntNode current_node , root_node ;
	private Vector exploration_path = null ;
	private IntVector exploration_child_path_index = null ;
	private int current_child_index , displacement ;
	
	// displacement values used during tree traversal :
	//UP , DOWN or RIGHT for the last move to the current node ;
	//NO_MOVE after a leaf has been reached ;
	//INIT before the first call to traverse()
	public static final int UP = 0 , DOWN = 1 , RIGHT = 2 , LEFT = 3 , NO_MOVE = 4 , INIT = -1 ;
	
	//BEGIN constructor and nav. fct.s
	/** Constructor without parameter
	 */ 
	public IntTree() 
	{
		// The default root has id -1 and null data.
		root_node = new IntNode( -1 , null ) ;
		current_node = root_node ;
		exploration_path = new Vector() ;
	}
	
	public IntTree( IntNode rootNode )
	{
		this.root_node = rootNode ;
		current_node = rootNode ;
		exploration_path = new Vector() ;
	}
	
	public IntTree( int id , Object data ) 
	{
		root_node = new IntNode( id , data ) ;
		current_node = root_node ;
		exploration_path = new Vector() ;
	}
	
	//BEGIN NAV. FCT.S
	/** Retun true iff the current node is a leaf in this tree. */
	public boolean isLeaf() { return current_node.isLeaf() ; }
	
	/** Returns true iff the current node is the root node in this tree. */
	public boolean isAtRootNode() { return( exploration_path.size() == 0 ? true : false) ;	}
	
	/** Return the processing to the root_node node in the tree. */
	public void upToRootNode()
	{
		current_node = root_node ;
		exploration_path = new Vector() ;
	}
	
	/**
	 * This relies on exploration_child_path_index, which exists only after
	 * initializeTreeTraversal. It walks from the root along the recorded indexes to the parent,
	 * then replaces the child slot. current_node and exploration_path still reference the replaced
	 * node.
	 */
	public void replaceNodeAtCurrentPosition( IntNode nouveauNoeud )
	{
		if( exploration_child_path_index.size() == 0 )
			root_node = nouveauNoeud ;
		else
		{
			IntNode noeudCourant = root_node ;
			for( int i = 0 ; i < exploration_child_path_index.size() - 1 ; i++ )
				noeudCourant = noeudCourant.getChild( Integer.valueOf( exploration_child_path_index.get( i ) ).intValue() ) ;
			noeudCourant.setChild( nouveauNoeud , Integer.valueOf( exploration_child_path_index.get( exploration_child_path_index.size() - 1 ) ).intValue() ) ;
		}
	}
	
	/**
	 * The entered child is pushed, so the path ends with current_node.
	 */
	public IntNode down( int id )
	{
		IntNode fils = current_node.searchForChildNode( id ) ;
		if( fils != null )
		{
			current_node = fils ;
			exploration_path.add( current_node ) ;
		}
		return fils ;
	}
	
	/**
	 * The cursor moves only when the child exists and has non-null data, and then the entered
	 * child is pushed, as down does. The child is returned even when its null data stopped the
	 * move, so callers cannot use null to tell whether the cursor moved.
	 */
	public IntNode descendreDataNonNul( int id )
	{
		IntNode fils = current_node.searchForChildNode( id ) ;
		if( fils != null && fils.getData() != null )
		{
			current_node = fils ;
			exploration_path.add( current_node ) ;
		} 
		return fils ;
	}
	
	public IntNode downToChildNode( int i )
	{
		IntNode returned = current_node.getChild( i ) ;
		if( returned != null )
		{
			current_node = returned ;
			exploration_path.add( current_node ) ;
		}
		return returned ;
	}
	
	/**
	 * The child is appended with no order or duplicate check.
	 */
	public IntNode addChildAndDown( int id , Object data )
	{
		IntNode returned = new IntNode( id , data ) ;
		current_node.addChildNode( returned ) ;
		current_node = returned ;
		exploration_path.add( current_node ) ;
		return returned ;
	}

	public IntNode addOrReplaceNonNullChildAndDown( int id , Object data )
	{
		// An existing child is entered unchanged and data is not applied. Only an absent id is
		// inserted in sorted position with data.
		IntNode returned = current_node.searchForChildNode( id ) ;
		if( returned == null )
			returned = current_node.addOrReplaceNonNullChildNode( id , data ) ;
		current_node = returned ;
		exploration_path.add( current_node ) ;
		return returned ;
	}
	
	public void insertChildNode( IntNode node , int i ) { current_node.child_nodes.insertElementAt( node , i ) ; }

	public int getCurrentNodeState() { return current_node_state ; }
	
	/** States of the current node set by traverse(). */	
	public static final int CLOSE = 0 , OPEN = 1 , LEAF = 2 , INTERMEDIATE = 4 ;
	/**
	 * Holds CLOSE, OPEN, LEAF or INTERMEDIATE for the node last returned by traverse().
	 */
	public int current_node_state ;
	
	/** Enable syntaxic tree traversal.
	 * It returns the next node of the traversed tree.
	 * The state of the returned node is saved in current_node_state.
	 */
	public IntNode traverse()
	{
		Object lastLeave = null ;
		if( displacement == INIT )
		{
			IntNode returned = downToChildNode( current_child_index ) ;
			if( returned == null )
				return null ;
			displacement = DOWN ;
			exploration_child_path_index.add( current_child_index ) ;
			// An entered node with children is OPEN. A childless one is INTERMEDIATE here; LEAF
			// comes on the next call, when descent fails.
			if( returned.getChildNumber() != 0 ) current_node_state = OPEN ; else current_node_state = INTERMEDIATE ;
			return returned ;
		}
		else if( displacement == DOWN || displacement == RIGHT )
		{
			current_child_index = 0 ;
			IntNode returned = downToChildNode( current_child_index ) ;
			if( returned == null )
			{
				displacement = NO_MOVE ;
				// The leaf is returned a second time, now as LEAF.
				current_node_state = LEAF ;
				return current_node ;
			}
			else
			{			
				displacement = DOWN ;
				exploration_child_path_index.add( current_child_index ) ;
				if( returned.getChildNumber() != 0 ) current_node_state = OPEN ; else current_node_state = INTERMEDIATE ;
				return returned ;
			}
		}
		else if( displacement == NO_MOVE )
		{
			current_child_index = Integer.valueOf( exploration_child_path_index.get( exploration_child_path_index.size() - 1 ) ).intValue() ;
			IntNode returned = up() ;
			exploration_child_path_index.remove( exploration_child_path_index.size() - 1 ) ;
			displacement = UP ;
			// CLOSE marks leaving the last child of the node returned.
			if( current_child_index == returned.getChildNumber() - 1 ) current_node_state = CLOSE ; else current_node_state = INTERMEDIATE ;
			return returned ;
		}
		else if( displacement == UP )
		{
			current_child_index += 1 ;
			if( current_child_index == current_node.getChildNumber() ) 
			{
				if( exploration_path.size() == 0 )
					return null ;
				else
				{
					current_child_index = Integer.valueOf( exploration_child_path_index.get( exploration_child_path_index.size() - 1 ) ).intValue() ;
					IntNode returned = up() ;
					exploration_child_path_index.remove( exploration_child_path_index.size() - 1 ) ;
					displacement = UP ;
					if( current_child_index == returned.getChildNumber() - 1 ) 
					{
						// The final climb back to the root reports INTERMEDIATE rather than CLOSE.
						if( exploration_path.size() != 0 )
							current_node_state = CLOSE ;
						else
							current_node_state = INTERMEDIATE ;
					}
					else
						current_node_state = INTERMEDIATE ;
					return returned ;
				}
			}
			else
			{
				IntNode returned = downToChildNode( current_child_index ) ;
				displacement = RIGHT ;
				exploration_child_path_index.add( current_child_index ) ;
				if( returned != null && returned.getChildNumber() != 0 ) current_node_state = OPEN ; else current_node_state = INTERMEDIATE ;
				return returned ;
			}
		}
		else return null ;
	}
	
	/* Enables the processing of tree traversal.
	 * Traversal goes on until the arretDeplacement move is encountered.
	 * @return IntNode the node reached by the matching move.
	 */
	public IntNode traverse( int arretDeplacement )
	{
		// The recursion runs until displacement matches and returns the node of that move. The
		// cursor stays where the matching move left it.
		IntNode noeud = traverse() ;
		if( noeud == null )
			return null ;
		if( displacement == arretDeplacement )
			return noeud ;
		else
			noeud = traverse( arretDeplacement ) ;
		return noeud ;
	}

	/* Enables the processing of tree traversal.
	 * Traversal goes on until one of the arretDeplacement1 or arretDeplacement2 moves is encountered.
	 * @return IntNode the node reached by the matching move.
	 */
	public IntNode traverse( int arretDeplacement1 , int arretDeplacement2 )
	{
		IntNode noeud = traverse() ;
		if( noeud == null )
			return null ;
		if( displacement == arretDeplacement1 || displacement == arretDeplacement2 )
			return noeud ;
		else
			noeud = traverse( arretDeplacement1 , arretDeplacement2 ) ;
		return noeud ;
	}
	
	/* Enables the processing of tree traversal.
	 * Traversal goes on until one of the arretDeplacement1, arretDeplacement2 or arretDeplacement3 moves is encountered.
	 * @return IntNode the node reached by the matching move.
	 */
	public IntNode traverse( int arretDeplacement1 , int arretDeplacement2 , int arretDeplacement3 )
	{
		IntNode noeud = traverse() ;
		if( noeud == null )
			return null ;
		if( displacement == arretDeplacement1 || displacement == arretDeplacement2 || displacement == arretDeplacement3 )
			return noeud ;
		else
			noeud = traverse( arretDeplacement1 , arretDeplacement2 , arretDeplacement3 ) ;
		return noeud ;
	}

	/** Return the processing to the root_node node in the tree and clear the exploration path kept in memory by this tree. */
	public void initializeTreeTraversal()
	{
		upToRootNode() ;
		exploration_child_path_index = new IntVector() ;
		// This makes getCurrentNodeState() meaningful before the first traverse().
		current_node_state = INTERMEDIATE ;
		displacement = INIT ;
		current_child_index = 0 ;
	}

	public IntNode up()
	{
		//if current_node is root node, don't remove last path node : current node is already root node
		if( exploration_path.size() != 0 )
		{
			//displacement done by removing last explored noeud from exploration path
			exploration_path.remove( exploration_path.size() - 1 ) ;
			//if exploration path is not empty, current node = last explored node in exploration path
			if( exploration_path.size() != 0 )
                current_node = (IntNode)exploration_path.get( exploration_path.size() - 1 ) ;
			//if exploration path is now empty, current node = root node
			else
                current_node = root_node ;
        }
		return current_node ;
	}
	
	public String printPath()
	{
		String chaine = new String() ;
		// Ids are joined without separator. Example: ids 1, 23 and ids 12, 3 both give "123".
		if( exploration_path != null && exploration_path.size() != 0 )
			for( int i = 0 ; i < exploration_path.size() ; i++ )
				chaine += ((IntNode)exploration_path.get( i )).node_id ;
		return chaine ;
	}
	
	public IntNode getCurrentAncestorNode()
	{
		if( exploration_path.size() == 0 )
			return null ;
		if( exploration_path.size() == 1 )
			return root_node ;
		return (IntNode)exploration_path.get( exploration_path.size() - 2 ) ;
	}
	
	/** Returns an array containing the exploration branch from root node to current node. */	
	public IntNode[] getCurrentExplorationBranch()
	{
		// The root comes first, then each path entry. Example: at depth 2 the array holds 3 nodes.
		IntNode[] branche = new IntNode[ exploration_path.size() + 1 ] ;
		branche[ 0 ] = root_node ;
		for( int i = 0 ; i < exploration_path.size() ; i++ )
			branche[ i + 1 ] = (IntNode)exploration_path.get( i ) ;
		return branche ;
	}

	public Vector getExplorationPath() { return exploration_path ; }

	/**
	 * The branch starts at current_node, which is left at its end. Intermediate nodes get null
	 * data, so existing data is kept. The last node's data is set even when null. exploration_path
	 * is not updated while the cursor moves.
	 */
	public void addBranch( int[] path, Object data )
	{
		for( int i = 0 ; i < path.length ; i++ )
			current_node = current_node.addOrReplaceNonNullChildNode( path[i] , null ) ;
		current_node.setData( data ) ;
	}

	/** Add a child node with the given int id and Object data to the current node.
	 * @param id : int
	 * @param data : Object
	 */
	public void addOrReplaceNonNullChildNode( int id , Object data )
	{
		current_node.addOrReplaceNonNullChildNode( id , data ) ;
	}
	
	public IntNode getCurrentNode(){ return current_node ; }
	public int getCurrentNodeId(){ return current_node.getId() ; }
	public IntNode getRootNode(){ return root_node ; }
	/**
	 * The descent starts at current_node and stops at the first missing id, returning the deepest
	 * node reached.
	 */
	public IntNode downToMaximalDepth( int[] path )
	{
		for( int i = 0 ; i < path.length ; i++ )
			//dans le cas ou le dernier descendre ne se passe pas bien, l'arbre de depart ne gere pas completement le chemin
			if( down( path[i] ) == null )
				return current_node ;
		return current_node ;
	}

	public IntTree copyStructure()
	{
		IntTree radical ;
		radical = new IntTree( root_node.copyStructure() ) ;
		return radical ;
	}
	
	public int getDisplacement() { return displacement ; }
	//END nav. fct.s
	
	//BEGIN STRUCTURE FCT.S
	public String structureArbre()
	{
		upToRootNode() ;
		return current_node.structureNoeudRecursif( null ) ;
	}

	public String cheminToString()
	{
		String chaine = new String( "Chemin = " ) ;
		for( int i = 0 ; i < exploration_path.size() ; i++ )
			chaine += ((IntNode)exploration_path.get( i )).getId() + "\t" ;
		return chaine ;
	}

	/**
	 * Ids of the path entries in order from the first node entered; the root's id is not included.
	 */
	public int[] cheminToArrayOfInt()
	{
		int[] chemin = new int[ exploration_path.size() ] ;
		for( int i = 0 ; i < exploration_path.size() ; i++ )
			chemin[ i ] = ((IntNode)exploration_path.get( i )).getId() ;
		return chemin ;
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
	//END STRUCTURE FCT.S
	
    public IntNode getNoeudCheminExploration( int i ) { return (IntNode)exploration_path.get( i ) ; }

} //END IntTree
