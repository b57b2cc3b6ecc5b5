/*
 * Node of a tree with a label, normal and selected images, a data payload and an action. Children
 * are kept in a Vector: addChild keeps them sorted by order value, while appendChild adds at the
 * end unsorted. The order value is stored in level, which getOrder reads and setOrder writes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class TreeNode {
    /**
     * Declared as Object; depth is counted only when it is a TreeNode.
     */
    Object parent = null;
    Vector children = new Vector();

    String label;
    private int order;
    Image image;
    Image selectedImage;
    private int level;
    private Object action;
    private int depth;
    Object data = "";

    public TreeNode(Object parent, String label, Image selectedImage, Image image, Object data) {
        this(0, parent, label, selectedImage, image, data);
    }

    public TreeNode(int level, Object parent, String label, Image selectedImage, Image image, Object data) {
        super();
        this.level = level;
        this.parent = parent;
        this.label = label;
        this.selectedImage = selectedImage;
        this.image = image;
        this.data = data;
        this.order = 0;
        this.depth = 0;
        // Depth is fixed here; setParent later does not recompute it.
        if ((parent != null) && (parent instanceof TreeNode)) {
            depth = ((TreeNode)parent).getDepth() + 1;
        }
    }

    /**
     * Ignores a child already present. Otherwise it clamps the child's order to the child count
     * and inserts it before the first child with a greater order. For orders [0, 2], a child with
     * order 1 lands at index 1, and one with order 5 is renumbered 2 and appended.
     */
    public void addChild(TreeNode child) {
        if (!children.contains(child)) {
            if (child.getOrder() >= children.size())
                child.setOrder(children.size());
            // Insert into position
            for (int i=0;i<children.size();i++) {
                if (((TreeNode)children.elementAt(i)).getOrder() > child.getOrder()) {
                    children.insertElementAt(child, i);
                    return;
                }
            }
            children.insertElementAt(child, child.getOrder());
        }
    }

    public void appendChild(TreeNode child) {
            children.addElement(child);
    }

    public void removeChild(TreeNode child) {
            children.removeElement(child);
    }

    public TreeNode getChild(int index) {
            return (TreeNode)children.elementAt(index);
    }

    public Vector getChildren() {
        return children;
        }

    public int getOrder() {
        return level;
    }

    public int getDepth() {
        return depth;
    }

    public Object getAction() {
        return action;
    }
    public Object getData() {
        return data;
    }

    public int getChildCount() {
        return children.size();
    }

    public Object getParent() {
        return parent;
    }

    public String getLabel() {
        return label;
    }

    public void setOrder(int level) {
        this.level = level;
    }

    public void setAction(Object action) {
        this.action = action;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
