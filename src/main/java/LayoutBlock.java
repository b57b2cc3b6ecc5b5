import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One positioned piece of content of a ScrollableCanvas. Placing it advances the canvas's shared
 * bounds, and height is the resulting y advance.
 */
public class LayoutBlock
{
    public Object content;
    public int x;
    public int y;
    public int height;
    public int alignFlag;
    public int colour;
    public Font font;

    LayoutBlock(ScrollableCanvas parent, Image content, int alignFlag)
    {
        this.content = content;
        this.alignFlag = alignFlag;
        this.x = parent.bounds[0];
        this.y = parent.bounds[1];
        ScrollableCanvas.drawImageItem(null, parent.bounds, content, alignFlag);
        height = parent.bounds[1] - y;
    }

    LayoutBlock(ScrollableCanvas parent, String content, int alignFlag, Font font, int colour)
    {
        this.content = content;
        this.font = font;
        this.alignFlag = alignFlag;
        this.colour = colour;
        this.x = parent.bounds[0];
        this.y = parent.bounds[1];
        ScrollableCanvas.drawTextItem(null, parent.bounds, font, content, alignFlag, colour);
        height = parent.bounds[1] - y;
    }
}
