/*
 * Layout node whose flags, bounds, placement stamp and children are fixed at construction;
 * building a parent sets each child's parent link. Trees are therefore built bottom-up, children
 * first, and the root keeps a null parent.
 */
package nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import geometry.Bounds;

/**
 * A node of the layout tree read by LoginLayoutRules. The constructor makes this node the parent
 * of each given child.
 */
public final class TreeNode {

    private final NodeConfig flags;
    private final Bounds position;
    private final NodeAccount account;
    private final List<TreeNode> children;
    private TreeNode parent;

    public TreeNode(NodeConfig flags, Bounds position, NodeAccount account, List<TreeNode> children) {
        this.flags = flags;
        this.position = position;
        this.account = account;
        // The list is copied before being wrapped, so later changes to the caller's list do not
        // reach this node.
        this.children = Collections.unmodifiableList(new ArrayList<>(children));
        // A child passed to a second parent ends up pointing at the later one, while the first
        // parent still lists it.
        for (TreeNode child : this.children) {
            child.parent = this;
        }
    }

    public NodeConfig flags() {
        return flags;
    }

    public Bounds position() {
        return position;
    }

    public NodeAccount account() {
        return account;
    }

    /** The children in order; unmodifiable. */
    public List<TreeNode> children() {
        return children;
    }

    /** The parent, or null for a root. */
    public TreeNode parent() {
        return parent;
    }
}
