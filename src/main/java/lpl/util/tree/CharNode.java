package lpl.util.tree;

import java.util.Vector;

/** char Node of a CharTree object.
 *  Constructor, database access and structure methods.
 */
public class CharNode
{
	/**
	 * Children are kept in ascending node_id order only when added through
	 * addOrReplaceNonNullChildNode; addChildNode appends without checking order or duplicates.
	 */
	private Vector child_nodes = new Vector() ;
	private char node_id ;
	private Object data ;
	
	//BEGIN constructors
	/** Constructor with void argument.
	 */ 
	public CharNode() { } ; 
	
	/** Constructor with one argument.
	 * @param node_id : char for the node identifyer.
	 */ 
	public CharNode( char node_id )
	{
		this() ;
		this.node_id = node_id ;
	}
	
	/** Constructor with two arguments.
	 * @param node_id : char for the node identifyer.
	 * @param data : Object for node's data specification.
	 */ 
	public CharNode( char node_id , Object data )
	{
		this( node_id ) ;
		this.data = data ;
	} 
	//END constructors
	
	//BEGIN add child nodes
	/**	Add a child node to this node if it doesn't have one with the same node_id value.
	 * 		If a child node with the same node_id value has already been added to this node, then its value is replaced by the value "data" when "data" is not null.
	 * 	If node_id < node_id(child_nodes.get(i)) then a new child node is added just before.
	 * 	If node_id > node_id(child_nodes.get(node_id(child_nodes.size()))) then a new child node is added just after.
	 * 	If node_id(child_nodes.get(i)) < node_id < node_id(child_nodes.get(i+1)) then a new child node is added between the two.
	 * @param node_id : char given node_id.
	 * @param data : Object given value of the node.
	 * @return CharNode : the added child node, or the already existing child node with this node_id.
	 **/
	public CharNode addOrReplaceNonNullChildNode( char node_id , Object data )
	{
		//if current node has no child, add one and return it
		if( child_nodes.size() == 0 )
		{
			child_nodes.add( new CharNode( node_id , data ) ) ;
			return (CharNode)child_nodes.get(0) ;
		} else
		//otherwise find the first child whose id is not lower than node_id
		{
			int i ;
			// Stops at the first child whose id is not lower, so i ends between 0 and size.
			// Example: with children 'a', 'c', 'f', adding 'd' stops at i = 2, so 'd' goes in
			// before 'f'.
			for( i = 0 ; i < child_nodes.size() && ((CharNode)child_nodes.get(i)).getId() < node_id ; i++ ) ;
			if( i == child_nodes.size() )
			{
				child_nodes.add( new CharNode( node_id , data ) ) ;
				return (CharNode)child_nodes.get(i) ;
			}
			else
			{
				// An existing child keeps its subtree; a null data never erases the value it
				// already holds.
				if( ((CharNode)child_nodes.get(i)).getId() == node_id )
				{
					if( data != null )
						((CharNode)child_nodes.get(i)).setData( data ) ;
				}
				else
					child_nodes.insertElementAt( new CharNode( node_id , data ) , i ) ;
                return (CharNode)child_nodes.get(i) ;
                }
		}
	}
	//END add child nodes
	
	//BEGIN search fct.s
	/** Search for a child's node of the current node with the specified node_id.
	 * If such a node not found, returns null.
	 * @param node_id : char whose value has to match node_id of the searched child node.
	 * @return CharNode : the found child node and null if not found.
	 */ 
	public CharNode searchForChildNode( char node_id )
	{
		// This scan checks every child and does not rely on sorted order, so it also finds
		// children appended by addChildNode.
		for( int i = 0 ; i < child_nodes.size() ; i++ )
			if( ((CharNode)child_nodes.get(i)).getId() == node_id )
				return (CharNode)child_nodes.get(i) ;
		return null ;
	}
	// END search fct.s

	//BEGIN get fct.s
	public void setData( Object data ) { this.data = data ; }
	public Object getData() { return data ; }
	public char getId() { return node_id ; }
	
	/** Returns the ith child node of the current node.
	 * @param i : int given child's node index.
	 * @return CharNode : the found child node or null.
	 */
	public CharNode getChild( int i )
	{
		// A negative or too large index returns null instead of throwing.
		if( i >= 0 && i <= child_nodes.size() - 1 )
			return (CharNode)child_nodes.get( i ) ;
		return null ;
	}
	//END get fct.s
	
	//BEGIN structure fct.s	
	/** Returns the current node's child_nodes number.
	 * @return int : the nb of child_nodes.
	 */
	public int getChildNumber() { return child_nodes.size() ; } ;

	/** Appends the given child node to the current node's child node's list.
	 * @param noeudFils : CharNode given node to append.
	 */ 
	public void addChildNode( CharNode noeudFils ) { child_nodes.add( noeudFils ) ; }

	/** Return a deep copy of this CharNode object.
	 * The data objects are shared with the copy, not copied.
	 * @return CharNode : the copied CharNode object.
	 */
	public CharNode copyStructure()
	{
		// Only nodes and child lists are new; the copy holds the same data objects as this node.
		CharNode copieNoeudCourant = new CharNode( node_id , data ) ;
		for( int i = 0 ; i < child_nodes.size() ; i++ )
			copieNoeudCourant.addChildNode( ((CharNode)child_nodes.get(i)).copyStructure() ) ;
		return copieNoeudCourant ;
	}

	/** Returns the structure of the current CharNode object and all its child_nodes.
     */
	public String structureNoeudRecursif( String indentation )
	{
		if( indentation == null ) 
			indentation = new String("") ;
		String resultat = indentation + new String("<noeud id=\"" + node_id + "\">\n") ;
		for( int i = 0 ; i < child_nodes.size() ; i++ )
			resultat += ((CharNode)child_nodes.get( i )).structureNoeudRecursif( indentation + "\t" ) ;
		resultat += indentation + new String("</noeud>\n") ;
		return resultat ;
	}
	//END structure fct.s
	
} //END CharNode
