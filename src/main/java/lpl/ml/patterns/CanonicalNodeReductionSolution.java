/*
 * Each node is one step of a reduction solution tree. It records a category index, a pattern index
 * and a log probability, with a link to its parent and an ordered list of children. The path from
 * the root to a node spells a sequence of categories, which the toString methods rebuild by
 * walking parent links up to the root. Children are looked up by category index, and the add-or
 * methods keep at most one child per category. addBranch copies a path from another tree into this
 * one. removeRecursivelySolutionWithNoChildNode prunes childless branches upward, and
 * computeRevisionScoreArray compares two paths node by node.
 */
package lpl.ml.patterns;

import java.util.ArrayList;

import lpl.tal.category.CategoriesDefinition;
import lpl.util.array.ArrayOfInt;
import lpl.util.vector.IntVector;

public class CanonicalNodeReductionSolution
{

	/**
	 * Marker values; computeArrayOfInsertedCategoryIndex treats a pattern index of -1 as a node
	 * with no pattern of its own.
	 */
	public static final int NO_CATEGORY = -1;
	public static final int NO_PATTERN = -1;
	
	/**
	 * A positive value can never be a log probability, which is at most 0, so 1 marks an unset
	 * one.
	 */
	public static final float NO_LOGPROBA = (float) 1.;
	
	public CanonicalNodeReductionSolution parent_node;
	public ArrayList<CanonicalNodeReductionSolution> child_nodes;

	public int pattern_index;
	public float logproba;
	
	public int category_index;
	
	/**
	 * A node built this way has no parent and so acts as a root; its pattern and category indexes
	 * keep the int default 0, not the -1 markers.
	 */
	public CanonicalNodeReductionSolution()
	{	
		child_nodes  = new ArrayList<CanonicalNodeReductionSolution>();
	}
	
	public CanonicalNodeReductionSolution(CanonicalNodeReductionSolution parent,int _pattern_index,int _category_index,float _logproba)
	{		
		parent_node = parent;
		
		pattern_index = _pattern_index;
		category_index = _category_index;
		logproba = _logproba;
		
		child_nodes  = new ArrayList<CanonicalNodeReductionSolution>();
	}
	
	/**
	 * Linear scan that returns the first child with this category, or null when there is none.
	 */
	public CanonicalNodeReductionSolution down(int _category_index)
	{
		CanonicalNodeReductionSolution child;
		
		for (int i=0;i<child_nodes.size();i++)
		{
			child = child_nodes.get(i);
			if (child.category_index == _category_index)
				return child;
		}
		
		return null;
	}
		
	/**
	 * Records the sibling position of each node from node up to root_node, then replays those
	 * positions in reverse below this node. For example, a node reached as root, child 2, child 0
	 * gives ids [0,2], replayed as 2 then 0. Returns the copy of node. New nodes get the supplied
	 * logproba, not the source's value.
	 */
	public CanonicalNodeReductionSolution addBranch(CanonicalNodeReductionSolution root_node,CanonicalNodeReductionSolution node,float logproba)
	{		
		IntVector ids = new IntVector();
		CanonicalNodeReductionSolution n= node;				
		// The parent test stops the climb at the top of the tree when root_node is not an ancestor
		// of node.
		while ((n != root_node) && (n.parent_node != null))
		{						
			ids.add(n.searchChildIndex());
			n = n.parent_node;
		}
		
		CanonicalNodeReductionSolution nn = this;
		int id;
		for (int i=ids.size()-1;i>=0;i--)
		{
			id = ids.get(i);
			n = n.child_nodes.get(id);			
			// When a child with the same category already exists, it is reused and keeps its own
			// pattern and logproba.
			nn = nn.addOrDownToChildNode(n.pattern_index,n.category_index,logproba);
		}
		
		return nn;
	}
	
	/**
	 * Follows the categories in order and returns null at the first miss; an empty array returns
	 * this node.
	 */
	public CanonicalNodeReductionSolution down(int _category_indexes[])
	{
		CanonicalNodeReductionSolution n = this;
			
		for (int c=0;c<_category_indexes.length;c++)
		{
			n = n.down(_category_indexes[c]);
			if (n == null)
				return null;
		}
		
		return n;
	}
	
	// we remove every leaf solution with no child node
	public CanonicalNodeReductionSolution removeRecursivelySolutionWithNoChildNode()
	{
		// The root, having no parent, is never removed, and it is returned when the whole branch
		// empties; otherwise the result is the nearest ancestor that still has children.
		if ((child_nodes.size() == 0) && (parent_node != null))
		{
			int id_in_parent = searchChildIndex();
		
			// Removes by position, which searchChildIndex finds by reference identity.
			parent_node.child_nodes.remove(id_in_parent);				
			return parent_node.removeRecursivelySolutionWithNoChildNode();						
		}
		else
		{
			return this;
		}	
	}
	
	public void removeChildNodes()
	{
		// The old children are dropped from this node, but their parent_node still points here.
		child_nodes = new ArrayList<CanonicalNodeReductionSolution>();
	}
	
	public CanonicalNodeReductionSolution getRootNode()
	{
		CanonicalNodeReductionSolution n = this;
		
		while (n.parent_node != null)
		{
			n = n.parent_node;
		}
		System.out.println("sds "+n.pattern_index);
		return n;
	}
	
	/**
	 * Matches by reference, not by content; returns -1 for a root or for a node missing from its
	 * parent's list.
	 */
	public int searchChildIndex()
	{
		if (parent_node == null)
			return -1;
		
		for (int cid=0;cid<parent_node.child_nodes.size();cid++)
		{
			if (parent_node.child_nodes.get(cid) == this)
				return cid;
		}

		return -1;
	}
	
	public int getLastPatternIndex() { return pattern_index; }
	
	/**
	 * Neither checks for an existing child of the same category nor sets c.parent_node.
	 */
	public void addChildNode(CanonicalNodeReductionSolution c)
	{
		child_nodes.add(c);
	}
	
	// return true if we actually add the solution
	public boolean addOrReplaceChildNode(CanonicalNodeReductionSolution pc)
	{
		CanonicalNodeReductionSolution n;
		for (int i=0;i<child_nodes.size();i++)
		{			
			n = child_nodes.get(i);
			if (n.category_index == pc.category_index)
			{
				child_nodes.set(i,pc);
				return false;
			}
		}
		
		child_nodes.add(pc);
		return true;
	}
	
	/**
	 * When a child of this category exists, the given pattern_index and _logproba are ignored.
	 */
	public CanonicalNodeReductionSolution addOrDownToChildNode(int pattern_index,int _category_index,float _logproba)
	{		
		CanonicalNodeReductionSolution n;
		
		for (int i=0;i<child_nodes.size();i++)
		{
			n = child_nodes.get(i);
			if (n.category_index == _category_index)
			{				
				return n;
			}
		}
			
		child_nodes.add(new CanonicalNodeReductionSolution(this,pattern_index,_category_index,_logproba));
	
		return child_nodes.get(child_nodes.size()-1);
	}
	
	/**
	 * Prepends each ancestor's category text, so the string reads from the root, whose category is
	 * included, down to this node.
	 */
	public String toString(CategoriesDefinition cd)
	{
		String cs = new String();
		
		CanonicalNodeReductionSolution n=this;
		while (n != null)
		{			
			cs = cd.toString(n.category_index) + cs;
			n = n.parent_node;
		}
				
		return cs;
	}
	
	/**
	 * Keeps only the filter_level nodes closest to this one: on a path A B C D, called on D with
	 * level 2, it gives "CD", and level 0 gives an empty string.
	 */
	public String toString(CategoriesDefinition cd,int filter_level)
	{
		String cs = new String();
		
		CanonicalNodeReductionSolution n=this;
		int p=0;
		while (n != null)
		{	
			if (p<filter_level) 
				cs = cd.toString(n.category_index) + cs;
			n = n.parent_node;
			p++;
		}
				
		return cs;
	}

	public String toString() 
	{
		String cs = new String();
		
		CanonicalNodeReductionSolution n=this;
		while (n != null)
		{			
			cs = ArrayOfInt.toString(n.category_index) + cs;
			n = n.parent_node;
		}
					
		return cs;
	}

	/**
	 * The second loop starts at the root and so runs once, putting the root's category in front of
	 * the line already built.
	 */
	public String treeToString() 
	{
		String cs = new String();
		
		CanonicalNodeReductionSolution root_node = getRootNode();
		cs += root_node.toString()+"\n";
		
		CanonicalNodeReductionSolution n = root_node;
		while (n != null)
		{			
			cs = ArrayOfInt.toString(n.category_index) + cs;
			n = n.parent_node;
		}
					
		return cs;
	}
	
	/**
	 * The argument is a prefix; children are called with null, so each child builds its text from
	 * empty and it is appended depth first.
	 */
	public String structureNoeudRecursif(String xml)
	{
		if (xml == null)
			xml = new String("");
		
		xml += new String("<noeud id=\""+category_index+"\">"+"\n");
	
		int i;
		for (i=0;i<child_nodes.size();i++)
		{
			xml += child_nodes.get(i).structureNoeudRecursif(null);
		}

		xml += new String("</noeud>"+"\n");
		
		return xml;
	}
	
	/**
	 * Always serialises the whole tree from the root, whatever node it is called on.
	 */
	public String structureArbre()
	{
		CanonicalNodeReductionSolution root_node = getRootNode();
		
		return root_node.structureNoeudRecursif(null);
	}
	
	public int getObservedCategoryIndex()
	{
		return category_index;
	}
	
	/**
	 * Starts from this node's category and prepends the categories of ancestors whose pattern
	 * index is -1, stopping below the first ancestor that has a pattern. For example, a parent
	 * with category 5 and no pattern, under a grandparent with pattern 7, gives [5, own]. Some
	 * ancestor must have a pattern, as parent_node is read without a null check.
	 */
	public int[] computeArrayOfInsertedCategoryIndex()
	{
		int[] array_of_inserted_category_index = ArrayOfInt.concatenate(null,category_index);
		
		CanonicalNodeReductionSolution n=this;
		
		while (n.parent_node.pattern_index == -1)
		{
			array_of_inserted_category_index = ArrayOfInt.concatenate(n.parent_node.category_index,array_of_inserted_category_index);
			n = n.parent_node;
		}
		
		return array_of_inserted_category_index;
	}
	
	// return pattern index to look for first constructed node with opening root category
	public int backtrackToOpeningCategoryToClose(CategoriesDefinition cd,int nb_nodes_in_solution)
	{
		// node state 1 opens a category, node state 3 closes one
		if (cd.getNodeStateFromGlobalTreeIndex(category_index) == 1)
		{
			// Every closing met on the way up adds one inner subtree to skip, and every opening
			// cancels one. Example: starting at close(B) the count becomes 1, open(B) brings it
			// back to 0, and open(A) then returns its parent's pattern index.
			if (nb_nodes_in_solution == 0)
				return parent_node.pattern_index;
			nb_nodes_in_solution--;						
		}
		else
			if (cd.getNodeStateFromGlobalTreeIndex(category_index) == 3)
				nb_nodes_in_solution++;
											
		return parent_node.backtrackToOpeningCategoryToClose(cd,nb_nodes_in_solution);
	}
	
	/**
	 * hashCode is not overridden in this class, so the two lists hold identity hashes of each path
	 * from the node up to the root. The loop counts how many nodes the paths share from the root.
	 * The result is null when cn lies wholly on that shared part. Otherwise it has one slot per
	 * node of cn below the split. Slots are filled from the leaves upward, so a path root,x,y
	 * against cn root,x,z,w compares y with w and x with z, and each differing category is marked
	 * 1.
	 */
	public int[] computeRevisionScoreArray(CanonicalNodeReductionSolution cn)
	{
		IntVector positions = new IntVector();
		CanonicalNodeReductionSolution c=this;
		
		while (c != null)
		{
			positions.add(c.hashCode());
			c = c.parent_node;
		}
		
		IntVector keys = new IntVector();
		
		c = cn;
		while (c != null)
		{
			keys.add(c.hashCode());
			c = c.parent_node;
		}
		
		int len = Math.min(positions.size(),keys.size());
		
		int last = len;
		for (int i=0;i<len;i++)
		{
			if (positions.get(positions.size()-1-i) != keys.get(keys.size()-1-i))
			{
				last = i;
				break;
			} 
		}
		
		if (keys.size() == last)
			return null;
		
		int[] revision_score = new int[keys.size()-last];
		
		CanonicalNodeReductionSolution a = this;
		CanonicalNodeReductionSolution b = cn;
		for (int i=0;(i<revision_score.length) && (a != null) && (b != null);i++)
		{
			if (b.category_index != a.category_index)
				revision_score[revision_score.length-1-i]=1;
			
			a = a.parent_node;
			b = b.parent_node;
		}
		
		return revision_score;
	}

}
