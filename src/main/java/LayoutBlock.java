import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One positioned piece of content of a ScrollableCanvas. Placing it advances the canvas's shared
 * bounds, and height is the resulting y advance. width holds the align flag and rowIndex the
 * colour, as ScrollableCanvas reads them.
 */
public class LayoutBlock
{
    public Object content;
    public int startY;
    public int startHeight;
    public int height;
    public int width;
    public int rowIndex;
    public Font font;

    LayoutBlock(ScrollableCanvas parent, Image content, int alignFlag)
    {
        this.content = content;
        this.width = alignFlag;
        this.startY = parent.bounds[0];
        this.startHeight = parent.bounds[1];
        ScrollableCanvas.drawImageItem(null, parent.bounds, content, alignFlag);
        height = parent.bounds[1] - startHeight;
    }

    LayoutBlock(ScrollableCanvas parent, String content, int alignFlag, Font font, int colour)
    {
        this.content = content;
        this.font = font;
        this.width = alignFlag;
        this.rowIndex = colour;
        this.startY = parent.bounds[0];
        this.startHeight = parent.bounds[1];
        ScrollableCanvas.drawTextItem(null, parent.bounds, font, content, alignFlag, colour);
        height = parent.bounds[1] - startHeight;
    }
}
