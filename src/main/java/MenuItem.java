import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * MenuItem
 */
public class MenuItem {

    /** Variable <code>children</code> vector of menu items */
    Vector children =  new Vector();

    /** Variable <code>label</code> display text */
    String label;

    /** Variable <code>icon</code> item icon */
    Image icon;

    /** Variable <code>selectedIcon</code> icon when selected */
    Image selectedIcon;

    /** Variable <code>parent</code> reference object */
    Object parent = null;

    /** Variable <code>payload</code> data value */
    Object payload = "";

    /** Variable <code>position</code> group sort order */
    private int position;

    /** Variable <code>state</code> item state */
    private int state;

    /** Variable <code>depth</code> nesting level */
    private int depth;

    /** Variable <code>id</code> item identifier */
    private int id = -1;

    /** Variable <code>owner</code> yield an event trigger */
    private MenuScreen owner;

    /**
     * Method <code>MenuItem</code>
     *   
     * @param position
     * @param id
     * @param parent
     * @param label
     * @param icon
     * @param selIcon
     * @param payload
     */
    public MenuItem(int position,
                    int id,
                    Object parent,
                    String label,
                    Image icon,
                    Image selIcon,
                    Object payload) {

        this.position = position;
        this.id = id;
        this.parent = parent;
        this.label = label;
        this.icon = icon;
        this.selectedIcon  = selIcon;
        this.payload = payload;
        state = 0;
        depth = 0;

        // root will count zero-based
        if (parent != null && parent instanceof MenuItem) {

            MenuItem parentItem = (MenuItem) parent;
            depth = parentItem.getDepth() + 1;
        }
    }

    /**
     * Method <code>MenuItem</code>
     * 
     * @param position
     * @param parent
     * @param label
     * @param icon
     * @param selectedIcon
     * @param payload
     */
    public MenuItem(int position,
                    Object parent,
                    String label,
                    Image icon,
                    Image selectedIcon,
                    Object payload) {

        this(position,-1,parent,label,icon,selectedIcon,payload);
    }

    /**
     * Method <code>MenuItem</code>
     * 
     * @param parent
     * @param label
     * @param icon
     * @param selectedIcon
     * @param payload
     */
    public MenuItem(Object parent,
                    String label,
                    Image icon,
                    Image selectedIcon,
                    Object payload) {

        this(0,-1,parent,label,icon,selectedIcon,payload);
    }

    /**
     * Method <code>addChild</code>
     * 
     * @param child
     */
    public void addChild(MenuItem child) {

        children.addElement(child);
    }

    /**
     * Method <code>insertChild</code> inserts the child by its position.
     * 
     * @param child
     */
    public void insertChild(MenuItem child) {

        if (! children.contains(child)) {

            if (child.getPosition() >= children.size()) {
                //not guaranteeing unique values
                child.setPosition(children.size());
            }

            boolean inserted = false;

            MenuItem item = null;

            //not dependent on using stored order
            for (int i = 0; i < children.size(); i++) {
                item = (MenuItem) children.elementAt(i);
                if (item.getPosition() > child.getPosition()) {
                    children.insertElementAt(child, i);
                    inserted = true;
                    break;
                }
            }
            if (! inserted) {
                children.insertElementAt(child, child.getPosition());
            }
        }
    }

    /**
     * Method <code>removeChild</code>
     * 
     * @param child
     */
    public void removeChild(MenuItem child) {
        children.removeElement(child);
    }

    /**
     * Method <code>getChild</code>
     * 
     * @param position
     * @return a <code>MenuItem</code> value
     */
    public MenuItem getChild(int position) {
        return (MenuItem) children.elementAt(position);
    }

    /**
     * Method <code>getChildCount</code>
     * 
     * @return an <code>int</code> value
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Method <code>setLabel</code>
     * 
     * @param label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Method <code>setParent</code>
     * 
     * @param parent
     */
    public void setParent(Object parent) {
        this.parent = parent;
    }

    /**
     * Method <code>setPosition</code>
     * 
     * @param position
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Method <code>getLabel</code>
     * 
     * @return a <code>String</code> value
     */
    public String getLabel() {
        return label;
    }

    /**
     * Method <code>getChildren</code>
     * 
     * @return a <code>Vector</code> value
     */
    public Vector getChildren() {
        return children;
    }

    /**
     * Method <code>getParent</code>
     * 
     * @return an <code>Object</code> value
     */
    public Object getParent() {
        return parent;
    }

    /**
     * Method <code>getPayload</code>
     * 
     * @return an <code>Object</code> value
     */
    public Object getPayload() {
        return payload;
    }

    /**
     * Method <code>getPosition</code>
     * 
     * @return an <code>int</code> value
     */
    public int getPosition() {
        return position;
    }

    /**
     * Method <code>getDepth</code>
     * 
     * @return an <code>int</code> value
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Method <code>getId</code>
     * 
     * @return an <code>int</code> value
     */
    public int getId() {
        return id;
    }

    /**
     * Method <code>getOwner</code>
     * 
     * @return a <code>MenuScreen</code> value
     */
    public MenuScreen getOwner() {
        return owner;
    }

    /**
     * Method <code>setOwner</code>
     * 
     * @param owner
     */
    public void setOwner(MenuScreen owner) {
        this.owner = owner;
    }
}
