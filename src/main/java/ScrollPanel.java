/*
 * Shows a vertical run of text and image items on a canvas and scrolls them with the up and down
 * keys. Items are queued with addText and addImage, each wrapped in a LayoutItem built with this
 * panel. layout() replays every item through drawTextItem and drawImageItem with a null Graphics,
 * recording each item's position and height and the total content height. paint() then draws only
 * the items overlapping the visible window, shifted by scrollOffset, and adds a scrollbar once
 * layout() has narrowed the width. Painting and key events are also passed to an optional
 * ScreenListener.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollPanel extends Canvas implements ScreenListener
{
    public static Font defaultFont = Font.getDefaultFont();

    public int top = 0;

    public int gap = 0;
    public int left = 0;
    public int rightMargin = 0;
    public int indent = 0;
    public int initialTop = 0;

    public Vector items = new Vector();

    /**
     * The y reached after the last item; drawScrollbar divides by it.
     */
    public int contentHeight;
    public int viewWidth;
    /**
     * Shared cursor for measuring and drawing: [0] current x, [1] current y, [2] available width,
     * [3] left margin where wrapped lines restart, [4] right margin. layout(), paint() and reset()
     * all overwrite it, so it only reflects the last pass.
     */
    public int[] layoutState;
    public ScreenListener listener;

    /**
     * Pixels scrolled per key press, equal to one line of the default font.
     */
    public int scrollStep = Font.getDefaultFont().getHeight();
    public int scrollOffset = 0;

    public ScrollPanel(ScreenListener listener, int left, int rightMargin, int indent, int top)
    {
        this.listener = listener;
        this.left = left;
        this.rightMargin = rightMargin;
        this.top = top;
        this.indent = indent;
        this.initialTop = top;

        layoutState = new int[5];
        layoutState[0] = left + indent;
        layoutState[1] = top;
        layoutState[2] = getWidth();
        layoutState[3] = left; // left margin
        layoutState[4] = rightMargin;

        contentHeight = 0;
        viewWidth = getWidth();
        scrollOffset = 0;
    }

    public void reset()
    {
        if (items != null)
            items.removeAllElements();
        layoutState[0] = left + indent;
        // This starts at initialTop + top, and the constructor sets both from the same argument,
        // so a panel built with top 10 resets its cursor to y 20 unless top was changed.
        layoutState[1] = initialTop + top;
        layoutState[2] = getWidth();
        layoutState[3] = left; // left margin
        layoutState[4] = rightMargin;
        contentHeight = 0;
        viewWidth = getWidth();
        scrollOffset = 0;
    }

    public void addText(String text, int anchor, Font font, int style)
    {
        if (text == null)
            return;
        items.addElement(new LayoutItem(this, text, anchor, font, style));
        // The cursor's y after the new item becomes the content height so far.
        contentHeight = layoutState[1];
    }

    public void setImageAt(int index, Image img)
    {
        LayoutItem item = (LayoutItem) items.elementAt(index);
        // Only an item that already holds an image is replaced; a text item at that index is left
        // as it is.
        if (item.content instanceof Image)
        {
            item.content = img;
            layout(); // forces item widht and height recalculation
        }
    }

    public void addImage(Image img, int anchor)
    {
        if (img == null)
            return;

        items.addElement(new LayoutItem(this, img, anchor));
        contentHeight = layoutState[1];
    }

    /**
     * With anchor bit 2 or 4 set, the cursor moves back to the left margin, below the image plus a
     * 5-pixel gap. Otherwise it moves right of the image on the same row: a 40-pixel-wide image at
     * (10,50) leaves the cursor at (50,50).
     */
    public static void drawImageItem(Graphics g, int[] layoutState, Image img, int anchor)
    {
        int x = layoutState[0];
        int y = layoutState[1];

        if (g != null)
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);

        if (((anchor & 2) != 0) || ((anchor & 4) != 0))
        {
            layoutState[0] = layoutState[3]; // x margin
            layoutState[1] = y + img.getHeight() + 5;
        }
        else
        {
            layoutState[0] = x + img.getWidth();
            layoutState[1] = y;
        }
    }

    // Wraps the text at spaces and line feeds; with a null Graphics only the layout state is advanced
    public static void drawTextItem(Graphics g, int[] layoutState, Font font, String text, int anchor, int color)
    {
        if (text == null)
            return;

        int j = 0;

        int start = 0;
        int end = 0;

        int i = 0;
        int ii = 0;
        int endX = 0;

        int x = layoutState[0];
        int y = layoutState[1];

        int marginX = layoutState[3];
        int rightMargin = layoutState[4];
        // maxWidth is the right edge text may reach, and screenWidth is the width of a full line
        // between the margins. For example, width 240 with margins 4 and 6 gives maxWidth 234 and
        // screenWidth 230.
        int maxWidth = layoutState[2] - rightMargin;
        int screenWidth = maxWidth - marginX;

        char[] ac = text.toCharArray();
        int l = ac.length;

        while (i < l)
        {
            // Each outer pass handles one paragraph, ending at the next line feed or at the end of
            // the text. ii marks the paragraph's end, excluding any CR before the LF, and start
            // moves past the LF for the next search.
            ii = text.indexOf('\n', start);
            if (ii == -1)
            {
                ii = l;
            }
            else
            {
                start = ii + 1;
                if (ii > 0 && ac[ii - 1] == '\r')
                {
                    ii--;
                }
            }
            while (i < ii)
            { // reduce a line so that it fits
                // A line that starts on the break before its paragraph starts after it, so the
                // CR or LF is not drawn; an empty paragraph still takes a line.
                while (j < ii && (ac[j] == '\r' || ac[j] == '\n'))
                {
                    i = end = ++j;
                }
                // Extends end by one word plus its trailing spaces while the run from j still ends
                // left of maxWidth; i keeps the last end that fit.
                while ((endX = x + font.charsWidth(ac, j, end - j)) < maxWidth)
                {
                    i = end;
                    if (end >= ii)
                    {
                        break;
                    }
                    end = text.indexOf(' ', end);
                    if (end == -1 || end > ii)
                    {
                        end = ii;
                    }
                    while (end < ii && ac[end] == ' ')
                    {
                        end++;
                    }
                }
                // When the run since i is wider than a full line, characters are trimmed from end
                // until endX is back within maxWidth.
                if (font.charsWidth(ac, i, end - i) > screenWidth)
                {
                    do
                    {
                        end--;
                    }
                    while ((endX -= font.charWidth(ac[end])) > maxWidth);
                }
                if (i <= j)
                {
                    i = end; // in case we haven't found even a single word terminator space
                }
                if (g != null)
                {
                    g.setFont(font);
                    g.setColor(color);
                    g.drawChars(ac, j, i - j, x, y, Graphics.TOP | Graphics.LEFT);
                }
                // Later lines start at the left margin one font height lower, and j moves to where
                // this line stopped.
                x = marginX;
                y += font.getHeight();
                j = i;
            }
        }

        // Anchor bits 2 and 4 end the item at the left margin on the next line, and bit 4 adds one
        // more line of space. Otherwise the cursor stays on the last drawn row, right of its text,
        // so the next item continues on that row.
        if ((anchor & 2) != 0 || (anchor & 4) != 0)
        {
            layoutState[0] = marginX; // x margin
            layoutState[1] = y;
            if ((anchor & 4) != 0)
            { // move down a line

                layoutState[1] += font.getHeight();
            }
        }
        else
        {
            layoutState[0] = endX;
            layoutState[1] = y - font.getHeight();
        }
    }

    private void drawScrollbar(Graphics g)
    {
        int h = getHeight();
        int w = getWidth();
        int sbarWidth = 5;

        // The thumb height is the visible fraction of the content times the screen height, and its
        // top is scrollOffset scaled by the same fraction. For example, h 300 and content 900 give
        // a 100-pixel thumb, and offset 300 puts its top at 100.
        float frac = h / (float) contentHeight;

        float sbarHeight = frac * h;

        float sbarTop = scrollOffset * frac;

        // A thumb that ends within 3 pixels of the bottom, or past it, is snapped to the bottom
        // edge.
        if ((h - sbarTop - sbarHeight) < 3)
            sbarTop = h - sbarHeight;

        if ((sbarTop + sbarHeight) > h)
            sbarTop = h - sbarHeight;

        g.setColor(0xaaaaaa);

        g.fillRect(w - sbarWidth + 1, 0, sbarWidth, h + 1);

        g.setColor(0xffffff);

        g.fillRect(w - sbarWidth, (int) sbarTop, sbarWidth, (int) sbarHeight);
        g.setColor(0x000000);
        g.drawRect(w - sbarWidth + 1, (int) sbarTop, sbarWidth - 1, (int) sbarHeight);
    }

    public void layout()
    {
        // Nothing is drawn in this pass; it only records each item's x, y and height for paint().
        // The width is 5 pixels short of the canvas, the scrollbar's width, and the first item
        // starts at left rather than left + indent.
        layoutState[0] = left;
        layoutState[1] = top;
        layoutState[2] = getWidth() - 5;
        layoutState[3] = left; // x margin
        layoutState[4] = rightMargin;

        for (Enumeration iterator = items.elements(); iterator.hasMoreElements();)
        {
            LayoutItem item = (LayoutItem) iterator.nextElement();
            if (item.content instanceof String)
            {
                item.x = layoutState[0];
                item.y = layoutState[1];
                drawTextItem(null, layoutState, item.font, (String) item.content, item.anchor, item.style);
                // A text item's height runs from its start y to the bottom of the row where the
                // cursor ended.
                item.height = layoutState[1] + item.font.getHeight() - item.y;
            }
            else
            {
                item.x = layoutState[0];
                item.y = layoutState[1];
                drawImageItem(null, layoutState, (Image) item.content, item.anchor);
                item.height = ((Image) item.content).getHeight();
            }
        }
        contentHeight = layoutState[1];
    }

    protected void paint(Graphics g)
    {
        int h = getHeight();
        int w = getWidth();

        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        // Only layout() leaves the width unequal to the canvas width, and that is the sign that a
        // scrollbar is wanted.
        if (layoutState[2] != getWidth())
            drawScrollbar(g);

        g.setClip(left, top, w - rightMargin, h - top);
        g.translate(0, -scrollOffset);

        for (Enumeration iterator = items.elements(); iterator.hasMoreElements();)
        {
            LayoutItem item = (LayoutItem) iterator.nextElement();

            // Items are taken to be stored top to bottom: those entirely above the window are
            // skipped, and the first one starting below it ends the loop.
            if ((item.y + item.height) <= scrollOffset)
            {
                continue;
            }
            if (item.y > (scrollOffset + h))
            {
                break;
            }

            if (item.content instanceof String)
            {
                layoutState[0] = item.x;
                layoutState[1] = item.y;
                drawTextItem(g, layoutState, item.font, (String) item.content, item.anchor, item.style);
            }
            else
            {
                layoutState[0] = item.x;
                layoutState[1] = item.y;
                drawImageItem(g, layoutState, (Image) item.content, item.anchor);
            }
        }
        // Undoes the translation and clip so the listener paints in screen coordinates.
        g.translate(0, scrollOffset);
        g.setClip(0, 0, w, h);

        if (listener != null)
            listener.paint2(g, this);
    }

    protected void keyPressed(int k)
    {
        handleKey(k, false);
    }

    protected void keyReleased(int k)
    {
    }

    protected void keyRepeated(int k)
    {
        handleKey(k, true);

    }

    public void handleKey(int k, boolean repeated)
    {
        switch (getGameAction(k))
        {

            case UP:
                // Scrolling only happens after layout() has narrowed the width. Up steps back
                // until the offset is 0, and down steps forward while the offset is below
                // layoutState[1] minus the screen height. In every case the game action is then
                // forwarded to the listener.
                if (layoutState[2] != getWidth())
                {
                    if (scrollOffset != 0)
                    {
                        scrollOffset -= scrollStep;
                        repaint();

                    }

                }
                break;
            case DOWN:
                if (layoutState[2] != getWidth())
                    if (scrollOffset < layoutState[1] - getHeight())
                    {
                        scrollOffset += scrollStep;
                        repaint();

                    }

                break;
        }
        if (listener != null)
        {
            listener.handleKey(getGameAction(k), repeated, this);
        }

    }

    public void paint2(Graphics g, Displayable parent)
    {
        // Acting as its own kind of ScreenListener, it simply repaints into the given Graphics.
        paint(g);
    }

    /**
     * Keys handled through the listener interface are ignored here.
     */
    public void handleKey(int keycode, boolean repeated, Displayable parent)
    {
    }
}
