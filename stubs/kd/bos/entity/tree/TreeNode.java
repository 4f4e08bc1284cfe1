// Stand-in for the Kingdee Cosmic platform (kd.bos): a tree node (parent id, id, text, data, children) of tree views.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text, false, data);
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened, Object data) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getText() {
        return text;
    }

    public Object getData() {
        return data;
    }

    /** null until a child is added */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or the node of its subtree with the id; null when absent */
    public TreeNode getTreeNode(String id) {
        if (id != null && id.equals(this.id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** This node, then its subtree depth first, down to maxLevel levels */
    public void iterate(int maxLevel, Consumer<TreeNode> visitor) {
        if (maxLevel <= 0) {
            return;
        }
        visitor.accept(this);
        if (children != null) {
            for (TreeNode child : children) {
                child.iterate(maxLevel - 1, visitor);
            }
        }
    }
}
