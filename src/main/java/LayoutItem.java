/*
 * Records one laid-out image or text run for a ScrollPanel, including where it starts and how tall
 * it is. Both constructors measure the item by calling the panel's static draw routine with a null
 * first argument. That call advances the panel's shared layoutState array, whose [0] and [1]
 * entries are read as the x and y position. When the item ends below the panel height and
 * layoutState[2] equals the panel width, parent.layout() runs and the item is measured again from
 * the new position.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class LayoutItem
{
    public Object content;
    public int x;
    public int y;
    public int height;
    public int anchor;
    public int style;
    public Font font;

    private final ScrollPanel parent;

    LayoutItem(ScrollPanel parent, Image content,
               int anchor)
    {
        this.parent = parent;
        this.content = content;
        this.x = parent.layoutState[0];
        this.y = parent.layoutState[1];
        this.anchor = anchor;

        // This call moves layoutState past the item; the start position was read before it, so the
        // difference gives the height.
        ScrollPanel.drawImageItem(null, parent.layoutState, content, anchor);
        if ((parent.layoutState[1] > parent.getHeight()) && 
            (parent.layoutState[2] == parent.getWidth()))
        {
            parent.layout();
            this.x = parent.layoutState[0];
            this.y = parent.layoutState[1];
            ScrollPanel.drawImageItem(null, parent.layoutState, content, anchor);
        }
        // The height is the y distance covered by the last measuring pass, taken after any
        // re-layout.
        height = parent.layoutState[1] - y;
    }

    LayoutItem(ScrollPanel parent, String content, int anchor, Font font, int style)
    {
        this.parent = parent;
        this.content = content;
        this.font = font;
        this.anchor = anchor;
        this.style = style;
        this.x = parent.layoutState[0];
        this.y = parent.layoutState[1];

        ScrollPanel.drawTextItem(null, parent.layoutState, font, content, anchor, style);
        if ((parent.layoutState[1] > parent.getHeight()) && 
            (parent.layoutState[2] == parent.getWidth()))
        {
            parent.layout();
            this.x = parent.layoutState[0];
            this.y = parent.layoutState[1];
            ScrollPanel.drawTextItem(null, parent.layoutState, font, content, anchor, style);
        }
        // As with images, y is re-read after parent.layout(), so the height counts only the final
        // pass.
        height = parent.layoutState[1] - y;
    }
}
