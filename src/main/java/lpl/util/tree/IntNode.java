package lpl.util.tree;

import java.util.Vector;

/** Integer Node of an IntTree object.
 *  Constructors, database access and structure methods.
 */
public class IntNode
{
    /**
     * These fields are public, so child_nodes can be changed directly, bypassing the sorted
     * insertion.
     */
    public Vector child_nodes = new Vector() ;
    public int node_id ;
    public Object data ;
    
    //BEGIN constructors
    /** Constructor with void argument.
     */ 
    public IntNode() { } ; 
    
    /** Constructor with one argument.
     * @param node_id : int for the node identifyer.
     */ 
    public IntNode( int node_id )
    {
        this() ;
        this.node_id = node_id ;
    }
    
    /** Constructor with two argument.
     * @param node_id : int for the node identifyer.
     * @param data : Object for node's data specification.
     */ 
    public IntNode( int node_id , Object data )
    {
        this( node_id ) ;
        this.data = data ;
    } 
    // END constructors
    
    /**	Add a child node to this node if it doesn't have one with the same node_id value.
     * 		If a child node with the same node_id value has already been added to this node, then its value is replaced by the value "data" when "data" is not null.
     * 	If node_id < node_id(child_nodes.get(i)) then a new child node is added just before.
     * 	If node_id > node_id(child_nodes.get(node_id(child_nodes.size()))) then a new child node is added just after.
     * 	If node_id(child_nodes.get(i)) < node_id < node_id(child_nodes.get(i+1)) then a new child node is added between the two.
     * @param node_id : int given node_id.
     * @param data : Object given value of the node.
     * @return IntNode : the added child node, or the already existing child node with this node_id.
     **/
    public IntNode addOrReplaceNonNullChildNode( int node_id , Object data )
    {
        //if current node has no child, add one and return it
        if( child_nodes.size() == 0 )
        {
            child_nodes.add( new IntNode( node_id , data ) ) ;
            return (IntNode)child_nodes.get(0) ;
        } else
            //otherwise find the first child whose id is not lower than node_id
        {
            int i ;
            // Example: with children 2, 5, 9, adding 7 stops at i = 2 and goes before 9; adding 11
            // stops at i = 3 and is appended.
            for( i = 0 ; i < child_nodes.size() && ((IntNode)child_nodes.get(i)).getId() < node_id ; i++ ) ;
            if( i == child_nodes.size() )
            {
                child_nodes.add( new IntNode( node_id , data ) ) ;
                return (IntNode)child_nodes.get(i) ;
            }
            else
            {
                if( ((IntNode)child_nodes.get(i)).getId() == node_id )
                {
                    if( data != null )
                        ((IntNode)child_nodes.get(i)).setData( data ) ;
                }
                else
                    child_nodes.insertElementAt( new IntNode( node_id , data ) , i ) ;
                return (IntNode)child_nodes.get(i) ;
            }
        }
    }
    
    /** Appends the given child node to the current node's child node's list.
     * @param noeudFils : IntNode given node to append.
     */ 
    public void addChildNode( IntNode noeudFils ) { child_nodes.add( noeudFils ) ; }
    
    /** Append a node at a specified index in this container' list of children. */
    public void insertChildNode( IntNode node , int i ) { child_nodes.insertElementAt( node , i ) ; }
    
    /**
     * A new list replaces the old one, so any reference to the old list elsewhere still sees the
     * old children.
     */
    public void removeChildNodes() { child_nodes = new Vector() ; } ;
    
    public void supprimerFils( int i ) { child_nodes.removeElementAt( i ) ; }
    
    /** Removes the child nodes at the given indexes, shifting the remaining indexes after each removal. */
    public void removeElements( Vector elements )
    {
        if( this == null )
            return ;
        // Indexes refer to positions before any removal, and each must be an Integer. Example:
        // removing {1, 3} from a,b,c,d removes b, turns 3 into 2, then removes d, giving a,c.
        // Equal indexes are not shifted, so {1, 1} removes b and then c. The given Vector is
        // changed in place.
        if( elements != null && elements.size() != 0 )
        {
            int i , j ;
            int nb_enleves = 0 , element ;
            for( i = 0 ; i < elements.size() ; i++ )
            {
                element = ((Integer)elements.get(i)).intValue() ;
                child_nodes.removeElementAt( element ) ;
                for( j = i+1 ; j < elements.size() ; j++ )
                {
                    int element2 = ((Integer)elements.get(j)).intValue() ;
                    if( element2 > element )
                        elements.setElementAt( new Integer( element2-1 ) , j ) ;
                }
            }
        }
    }
    
    public IntNode searchForChildNode( int node_id )
    {
        for( int i = 0 ; i < child_nodes.size() ; i++ )
            if( ((IntNode)child_nodes.get(i)).getId() == node_id )
                return (IntNode)child_nodes.get(i) ;
        return null ;
    }
    
    public void setData( Object data ) { this.data = data ; }
    public void setId( int node_id ) { this.node_id = node_id ; }
    public Object getData() { return data ; }
    public int getId() { return node_id ; }
    
    /** Returns the ith child node of the current node.
     * @param i : int given child's node index.
     * @return IntNode : the found child node or null.
     */
    public IntNode getChild( int i )
    {
        // A negative or too large index returns null instead of throwing.
        if( i >= 0 && i <= child_nodes.size() - 1 )
            return (IntNode)child_nodes.get( i ) ;
        return null ;
    }
    
    /** Returns the current node's child_nodes number.
     * @return int : the nb of child_nodes.
     */
    public int getChildNumber() { return child_nodes.size() ; } ;
    
    /** Returns the structure of the current IntNode object and all its child_nodes.
     */
    public String structureNoeudRecursif( String indentation )
    {
        if( indentation == null )
            indentation = new String("") ;
        String resultat = indentation + new String("<noeud id=\"" + node_id + "\">\n") ;
        for( int i = 0 ; i < child_nodes.size() ; i++ )
        {
            resultat += ((IntNode)child_nodes.get( i )).structureNoeudRecursif( indentation + "\t" ) ;
        }
        resultat += indentation + new String("</noeud>\n") ;
        return resultat ;
    }
    
    //BEGIN structure fct.s
    /** Return a deep copy of this IntNode object. */
    public IntNode copyStructure()
    {
        // The copy holds the same data objects; only nodes and child lists are new.
        IntNode copieNoeudCourant = new IntNode( node_id , data ) ;
        for( int i = 0 ; i < child_nodes.size() ; i++ )
            copieNoeudCourant.addChildNode( ((IntNode)child_nodes.get(i)).copyStructure() ) ;
        return copieNoeudCourant ;
    }
    //END structure fct.s
    
    /** Return true iff this node has no child node. */
    public boolean isLeaf()
    {
        if( child_nodes.size() == 0 )
            return true ;
        return false ;
    }
    
    /**
     * This replaces an existing slot, so i must already be a valid child index.
     */
    public void setChild( IntNode noeudFils , int i ) { child_nodes.setElementAt( noeudFils , i ) ; }
    
    /** Return true iff the child nodes sequence of this node matches the one of the given node.
     * To be considered as a match, nodes of both sequences have to be in the same order
     * and have to have identical IDs.  
     */
    public boolean hasSameChildNodeIdSequence( IntNode node )
    {
        // Only immediate children's ids are compared, not data or deeper levels; node must not be
        // null.
        if( this.child_nodes.size() != node.child_nodes.size() )
            return false ;
        for( int i = 0 ; i < this.child_nodes.size() ; i++ )
            if( ((IntNode)this.child_nodes.get(i)).node_id != ((IntNode)node.child_nodes.get(i)).node_id )
                return false ;
        return true ;
    }
    
} //END IntNode
