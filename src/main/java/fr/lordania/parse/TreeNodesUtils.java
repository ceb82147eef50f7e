package fr.lordania.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class TreeNodesUtils.
 */
public class TreeNodesUtils
{

    /**
     * Gets the root of the tree the given node belongs to.
     * @param node the node (possibly a leaf node)
     * @return the root
     */
    public static <T> TreeNode<T> getRoot(TreeNode<T> node)
    {
        // The node must not be null; the walk follows father links up to the first node without
        // one.
        TreeNode<T>
            root = node;

        while (root.hasFather()) root = root.getFather();

        return root;
    }

    /**
     * Adds all given nodes as children of the given father node.
     * @param father the father node
     * @param children the children node
     */
    public static <T> void addChildren(TreeNode<T> father, Iterable<? extends TreeNode<T>> children)
    {
        // A null father or a null child collection is ignored without error.
        if (father == null || children == null) return;

        for (TreeNode<T> child : children) father.addChild(child);
    }

    /**
     * Gets the leaves of the current tree.
     * @return the leaves of the current tree. If the given node is a leaf, return a list containing the given leaf itself.
     */
    public static <T> List<TreeNode<T>> getLeaves(TreeNode<T> node)
    {
        List<TreeNode<T>> res = new ArrayList<TreeNode<T>>();
        if (node == null) return res;

        if (node.isLeaf())
        {
            res.add(node);
        }
        else
        {
            // The recursion goes through child.getLeaves(), so any override on a child is used.
            // Leaves come out depth-first, left to right.
            for (TreeNode<T> child : node.getChildrens()) res.addAll(child.getLeaves());
        }

        return res;
   }

    /**
     * Gets the left-most leaf of the tree built under the given node.
     * @param node the node
     * @return the left-most leaf of the current tree. If the given node is a leaf, returns the given node.
     */
    public static <T> TreeNode<T> getLeftLeaf(TreeNode<T> node)
    {
        if (node == null) return null;
        if (node.isLeaf()) return node;

        // A non-leaf has a non-null, non-empty children list, so index 0 exists.
        return getLeftLeaf(node.getChildrens().get(0));
    }

    /**
     * Gets the right-most leaf of the tree built under the given node.
     * @param node the node
     * @return the right-most leaf of the current tree. If the given node is a leaf, returns the given node.
     */
    public static <T> TreeNode<T> getRightLeaf(TreeNode<T> node)
    {
        if (node == null) return null;
        if (node.isLeaf()) return node;

        List<? extends TreeNode<T>> children = node.getChildrens();
        return getRightLeaf(children.get(children.size() - 1));
    }


    /**
     * Gets the objects of the direct children of the given node.
     * @param node the root node
     * @return the objects collected as a list
     */
    public static <T> List<T> getChildrenObjects(TreeNode<? extends T> node)
    {
        List<T> res = new ArrayList<T>();
        if(node == null) return res;

        if (node.isLeaf()) return res;

        for (TreeNode<? extends T> child : node.getChildrens())
        {
            // Only direct children holding an object count, inner children included. Children
            // without an object are skipped, so the result may be shorter than the children list.
            if (child.hasObject()) res.add(child.getObject());
        }

        return res;
    }


    /**
     * Gets the objects of the leaves of all nodes below or equal to this node .
     * @param node the root node
     * @return the objects collected as a list
     */
    public static <T> List<T> getLeavesObjects(TreeNode<? extends T> node)
    {
        List<T> res = new ArrayList<T>();
        if(node == null) return res;

        if (node.isLeaf())
        {
            // Objects held by inner nodes are never collected.
            if (node.hasObject()) res.add(node.getObject());
        }
        else
        {
            for (TreeNode<? extends T> child : node.getChildrens())
            {
                res.addAll(child.getLeavesObjects());
            }
        }

        return res;
    }

    /**
     * Gets the leaves objects.
     * @param nodes the parse node trees
     * @return the objects pointed at by the leaf nodes (per tree)
     */
    public static <T> List<T> getLeavesObjects(Iterable<? extends TreeNode<? extends T>> nodes)
    {
        List<T> res = new ArrayList<T>();
        if (nodes == null) return res;

        // The leaves of all trees end up in one flat list, tree after tree.
        for (TreeNode<? extends T> node : nodes) res.addAll(node.getLeavesObjects());

        return res;
    }


    /**
     * Tests whether the tree is a two-levels structure, i.e. has only Leaves as children.
     * @param tree the tree to test (leaves are not tested)
     * @return true, if all children are leaves (or there are none)
     */
    public static boolean isFlatStructure(TreeNode<?> tree)
    {
        // The tree must not be null. Only the first level is checked, since any non-leaf child
        // already makes the tree non-flat.
        List<? extends TreeNode<?>> firstLevel = tree.getChildrens();
        if (firstLevel != null && !firstLevel.isEmpty())
            for (TreeNode<?> child : firstLevel) if (!child.isLeaf()) return false;
        return true;
    }

    /**
     * Tests whether the trees are all two-levels structures, i.e. all have only Leaves as children.
     * @param trees the trees to test (leaves array are not tested)
     * @return true, if all trees are flat (or there are none)
     */
    public static boolean areFlatStructures(List<? extends TreeNode<?>> trees)//trees may be null or empty
    {
        // A null or empty list counts as flat.
        if (trees == null || trees.isEmpty()) return true;

        for (TreeNode<?> tree : trees) if (!isFlatStructure(tree)) return false;
        return true;
    }

}
