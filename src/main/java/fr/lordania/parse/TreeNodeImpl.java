package fr.lordania.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of a {@link TreeNode} (with possibly objects in the non-leaf nodes).
 */
public class TreeNodeImpl<T> implements TreeNode<T>
{
    /** The object held by this node (generally a leaf). May be null. */
    protected T object;

    /** The children of the node.
    May be null or empty if the current node is a leaf. */
    protected List<TreeNode<T>> children = null;

    /** The father node. May be null if this node is the tree root. */
    protected TreeNode<T> father = null;


    @Override
    public List<? extends TreeNode<T>> getChildrens()
    {
        // The live list is returned, and it stays null until the first addChild.
        return children;
    }

    @Override
    public boolean isLeaf()
    {
        return children == null || children.isEmpty();
    }

    @Override
    public List<TreeNode<T>> getLeaves()
    {
        return TreeNodesUtils.getLeaves(this);
    }


    @Override
    public boolean hasObject()
    {
        return object != null;
    }

    @Override
    public T getObject()
    {
        return object;
    }

    public void setObject(T o)
    {
        object = o;
    }


    @Override
    public List<T> getLeavesObjects()
    {
        return TreeNodesUtils.getLeavesObjects(this);
    }


    @Override
    public List<T> getChildrenObjects()
    {
        return TreeNodesUtils.getChildrenObjects(this);
    }


    @Override
    public boolean hasFather()
    {
        return father != null;
    }


    @Override
    public TreeNode<T> getFather()
    {
        return father;
    }

    @Override
    public void setFather(TreeNode<T> father)
    {
        // Only the child's link is set; the father's children list is not touched.
        this.father = father;
    }


    @Override
    public void addChild(TreeNode<T> child)
    {
        // A child already under another node is not removed there. It then sits in both children
        // lists while its father link points to this node.
        if (children == null) children = new ArrayList<TreeNode<T>>();
        children.add(child);

        // add the parent
        child.setFather(this);
    }


    @Override
    public void addChildren(Iterable<? extends TreeNode<T>> children)
    {
        TreeNodesUtils.addChildren(this, children);
    }


    @Override
    public TreeNode<T> getRoot()
    {
        return TreeNodesUtils.getRoot(this);
    }
}
