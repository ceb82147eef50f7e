package fr.lordania.parse;

import java.util.List;

/**
 * The Interface TreeNode. It aims at defining any tree structures that may hold some
 * objects in their nodes, typically used to represent nodes and trees of tokens (words,
 * morphemes, or same but with features) in the case of syntax trees. It is generally
 * not aimed at combinatorial trees where nodes may have multiple links to several
 * nodes of the same level.
 *
 * The present interface allows to build a leaf node with null children.
 */
public interface TreeNode<T>
{
    /**
     * Gets the children nodes.
     * @return the childrens
     */
    public List<? extends TreeNode<T>> getChildrens();

    /**
     * True when the node has no children. TreeNodeImpl treats a null and an empty children list
     * alike. Whether a node holds an object is independent of this, so a leaf may carry no object,
     * and an inner node may carry one that getLeavesObjects ignores. The recursive utilities index
     * into getChildrens whenever this is false, so it must be false only for a non-null, non-empty
     * list.
     */
    public boolean isLeaf();



    /**
     * Checks whether this node has a father node.
     * @return true, if there is a father
     */
    public boolean hasFather();

    /**
     * Gets the father node.
     * @return the father
     */
    public TreeNode<T> getFather();

    /**
     * Sets the father node.
     * @param father the father to set
     */
    public void setFather(TreeNode<T> father);


    /**
     * Adds the child node after the existing children of the current node (to be called on the father).
     * @param child the child to add
     */
    public void addChild(TreeNode<T> child);

    /**
     * Adds the given child nodes (multiple) after the existing children.
     * @param children the child nodes to add
     */
    public void addChildren(Iterable<? extends TreeNode<T>> children);


    /**
     * Gets the root of the current node.
     * @return the root
     */
    public TreeNode<T> getRoot();

    /**
     * Gets the leaves of the tree nodes.
     * @return the leaves nodes (cast to the re-implemented type)
     */
    public List<TreeNode<T>> getLeaves();


    /**
     * Checks whether this node has an associated object.
     * @return true, if there is an object associated to the node
     */
    public boolean hasObject();


    /**
     * Gets the object associated to this node, if any, generally if this node is a leaf.
     * @return the leaf object of the current tree. It can be null even for leaf nodes, if the nodes is metadata.
     */
    public T getObject();


    /**
     * Gets the objects of the direct children of this node.
     * @return the objects collected as a list
     */
    public List<T> getChildrenObjects();



    /**
     * Gets the objects of the leaves of all nodes below or equal to this node.
     * @return the objects collected as a list
     */
    public List<T> getLeavesObjects();

}
