/*
 * Lays out a vertical flow of text and image blocks on a MIDP canvas and scrolls it a line at a
 * time. addText and addImage queue blocks; layout() runs drawTextItem and drawImageItem with a
 * null Graphics to give each block its position while a shared cursor in bounds advances, and
 * paint reruns them with a real Graphics for the blocks in view. The listener, when set, gets
 * every key as a game action and draws after the canvas.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableCanvas extends Canvas implements ScreenListener {

    public static Font defaultFont = Font.getDefaultFont();

    public Vector items;
    /**
     * Layout cursor shared with the static draw functions: [0] current x, [1] current y, [2] right
     * limit, [3] x where new lines restart, [4] margin taken off the right limit when wrapping
     * text.
     */
    public int[] bounds;

    public int originX = 0;
    public int rightMargin = 0;
    public int paddingX = 0;
    public int paddingY = 0;

    public int lineHeight = defaultFont.getHeight();
    public int contentHeight;
    public int viewWidth;
    public int scrollY = 0;

	public ScreenListener listener;

    /**
     * paddingX offsets only the first position; later lines restart at originX through bounds[3].
     */
    public ScrollableCanvas(ScreenListener aListener, int aOriginX, int aRightMargin, int aWidthPaddingPx, int aHeightPaddingPx) {
        items = new Vector();

        listener = aListener;

        originX = aOriginX;
        rightMargin = aRightMargin;

        paddingX = aWidthPaddingPx;
        paddingY = aHeightPaddingPx;

		bounds = new int[5];

        bounds[0] = originX + paddingX;
        bounds[1] = paddingY;
        bounds[2] = getWidth();
        bounds[3] = originX;
        bounds[4] = rightMargin;

        contentHeight = 0;
        viewWidth = getWidth();
        scrollY = 0;
    }

	/**
	 * Paints this canvas into the given graphics.
	 */
	public void paint2(Graphics g, Displayable aCanvas) {
		paint(g);
	}

	/*
	 * Adds a new image at the end of items array. This image will be positioned
     * when layout() is called.
	 */
    public void addImage(Image aImage, int aAlignFlag) {
    	if (aImage == null) {
    		return;
    	}

        this.items.addElement(new LayoutBlock(this, aImage, aAlignFlag));

        contentHeight = bounds[1];
    }

	/*
	 * Adds a new text at the end of items array. This text will be positioned
     * when layout() is called.
	 */
    public void addText(String aText, int aAlignFlag, Font aFont, int aColour) {
    	if (aText == null) {
    		return;
    	}

        this.items.addElement(new LayoutBlock(this, aText, aAlignFlag, aFont, aColour));

        contentHeight = bounds[1];
    }

	/*
	 * Recomputes the positions of all items according to the current
     * dimensions, leaving room for the scrollbar.
	 */
    public void layout() {
        bounds[0] = originX + paddingX;
        bounds[1] = paddingY;
        // Five pixels are kept for the scrollbar; bounds[2] differing from getWidth() is what
        // enables the scrollbar in paint and scrolling in handleKey, until clear() resets it.
        bounds[2] = getWidth()-5;
        bounds[3] = originX;
        bounds[4] = rightMargin;

        Enumeration items = this.items.elements();

        while (items.hasMoreElements()) {
            LayoutBlock b = (LayoutBlock) items.nextElement();

            // The cursor is stored as the block's position before the draw call advances it, so
            // blocks are placed in list order.
            if (b.content instanceof String) {
                b.x = bounds[0];
                b.y = bounds[1];

                drawTextItem(null, bounds, b.font, (String) b.content,
					b.alignFlag, b.colour);
            } else {
                b.x = bounds[0];
                b.y = bounds[1];

                drawImageItem(null, bounds, (Image) b.content,
					b.alignFlag);
            }
        }

        contentHeight = bounds[1];
    }

	/*
	 * Removes all added text and images from canvas.
	 */
    public void clear() {
        if (items != null) {
			items.removeAllElements();
		}
		
        bounds[0] = originX + paddingX;
        bounds[1] = paddingY;
        bounds[2] = getWidth();
        bounds[3] = originX;
        bounds[4] = rightMargin;

        contentHeight = 0;
        viewWidth = getWidth();
        scrollY = 0;
    }

	/*
     * Draws an image and advances the layout position in bounds
	 */
    public static void drawImageItem(Graphics g, int[] bounds, Image img, int alignFlag) {
    	int startX = bounds[0];
        int startY = bounds[1];

        if (g != null) {
            g.drawImage(img, startX, startY, Graphics.TOP | Graphics.LEFT);
        }

        // VCENTER or LEFT start a new row 5 pixels below the image; otherwise the cursor stays on
        // the same row just right of it. Example: a 20x16 image at (4, 10) leaves the cursor at
        // (bounds[3], 31) with LEFT and at (24, 10) without.
        if((alignFlag & Graphics.VCENTER) != 0 || (alignFlag & Graphics.LEFT) != 0){
        	bounds[0] = bounds[3];
            bounds[1] = startY + img.getHeight() + 5;
        } else {
        	bounds[0] = startX + img.getWidth();
            bounds[1] = startY;
		}
    }

    private void drawScrollbar(Graphics graphics) {
        int screenHeight = getHeight();
        int screenWidth = getWidth();

        int barWidth = 5;

        // Thumb size and offset scale by screen height over content height. Example: screen 200
        // and content 400 give 0.5, so scrollY 100 draws a 100-pixel thumb at 50; scrollY 196 puts
        // it at 98, leaving 2 pixels below, under 3, so it snaps to 100.
        float sizeRatio = (float)screenHeight / contentHeight;

        float lineY = sizeRatio * scrollY;
        float lineHeight = screenHeight * sizeRatio;

        if ((float)(screenHeight - lineY - lineHeight) < 3) {
            lineY = screenHeight - lineHeight;
        }

        if (lineY + lineHeight > screenHeight) {
            lineY = screenHeight - lineHeight;
        }

		graphics.setColor(0xAAAAAA);
		graphics.fillRect(screenWidth - barWidth + 1, 0, barWidth, screenHeight + 1);
		graphics.setColor(0xffffff);
        graphics.fillRect(screenWidth - barWidth, (int)lineY, barWidth, (int)lineHeight);
		graphics.setColor(0x0);
        graphics.drawRect(screenWidth - barWidth + 1, (int)lineY, barWidth-1, (int)lineHeight);
    }

	/*
     * MIDP does not support drawing multiline text in canvas. So we need
     * implement it by breaking each paragraph into separate lines and draw one
     * by one to canvas.
     */
    public static void drawTextItem(Graphics g, int[] bounds, Font font, String content, int alignFlag, int color) {
		// A null Graphics only measures, moving bounds as a real draw would, which layout() relies
		// on. Lines grow greedily word by word while the cursor x plus the run width stays below
		// bounds[2] minus bounds[4], an absolute x limit; spaces after a word count with it.
		int bestPos = 0;
		int lastBreak = 0;
		int lastLF = 0;
		// x position reached by the last measured run
		int lastLen = 0;

		if(content == null){
			return;
		}

		int startX = bounds[0];
        int startY = bounds[1];
        int lineStart = bounds[3];
        int paintX= bounds[4];
        
        int lineWidth = bounds[2] - paintX;

		char[] chars = content.toCharArray();
		int charCount = chars.length;
        int lineLen = 0;
        int lineEnd = 0;

        // Each pass takes one LF-separated paragraph; lineLen becomes its end index and lastLF the
        // start of the next one.
        while (lineEnd < charCount) {
            lineLen = lastLF;

            lineLen = content.indexOf(0x0a, lineLen);

            if (lineLen == -1) {
                lineLen = charCount;
            } else {
                lastLF = lineLen + 1;

                // Dropping a CR before the LF makes CRLF text wrap like LF text.
                if (lineLen > 0 && chars[lineLen - 1] == 0x0d) {
                    lineLen--;
                }
            }

            while (lineEnd < lineLen) {
                // A line that starts on the break before its paragraph starts after it, so the
                // CR or LF is not drawn; an empty paragraph still takes a line.
                while (lastBreak < lineLen && (chars[lastBreak] == 0x0d || chars[lastBreak] == 0x0a)) {
                    lineEnd = bestPos = ++lastBreak;
                }
                // Example with 10-pixel characters, x 0 and limit 100: in "hello world foo",
                // "hello " measures 60 and fits, "hello world " measures 120 and does not, so
                // "hello " is drawn and "world foo", 90 wide, goes on the next line.
                while ((lastLen = startX + font.charsWidth(chars, lastBreak, (bestPos - lastBreak))) < lineWidth) {
                    lineEnd = bestPos;

                    if (bestPos >= lineLen) {
                        break;
                    }

                    bestPos = content.indexOf(' ', bestPos);
                    if ((bestPos == -1) || (bestPos > lineLen)) {
                        bestPos = lineLen;
                    }

                    while ((bestPos < lineLen) && (chars[bestPos] == ' ')) {
                        bestPos++;
                    }
                }

                // If no run fitted, lineEnd takes the run measured past the limit, so an overlong
                // word still gets a line of its own.
                if (lineEnd <= lastBreak) {
                    lineEnd = bestPos;
                }

                if (g != null) {
                    g.setFont(font);
                    g.setColor(color);
                    g.drawChars(chars, lastBreak, lineEnd - lastBreak, startX, startY, Graphics.TOP | Graphics.LEFT);
                }

                lastBreak = lineEnd;
                startX = lineStart;
                startY += font.getHeight();
            }
        }

        // VCENTER or LEFT move the cursor to the start of the next row, LEFT adding one blank
        // line; other flags leave it on the last line at lastLen so the next block continues
        // beside it, at x 90 in the example above.
        if((alignFlag & Graphics.VCENTER) != 0 || (alignFlag & Graphics.LEFT) != 0){
        	bounds[0] = lineStart;
            bounds[1] = startY;

            if((alignFlag & Graphics.LEFT) != 0) {
				bounds[1] = bounds[1] + font.getHeight();
			}
		} else {
        	bounds[0] = lastLen;
            bounds[1] = startY - font.getHeight();
		}
	}

    /*
     * Key action handler, does nothing by default.
     */
    public void handleKey(int aActionCode, boolean aKeyRepeated, Displayable aCanvas) {
    }

    /*
     * Scrolls on up/down keys and forwards the key event to the listener
     */
    public void handleKey(int aKeyCode, boolean aKeyRepeated) {
		// Scrolling needs layout() to have narrowed bounds[2]. DOWN stops once scrollY reaches
		// bounds[1] minus the screen height, bounds[1] being where the last layout or paint pass
		// left the cursor.
		switch (getGameAction(aKeyCode)) {
			case UP:
            	if (bounds[2] != getWidth() && scrollY != 0) {
                    scrollY -= lineHeight;
                    repaint();
                }
                break;
            case DOWN:
            	if (bounds[2] != getWidth() && scrollY < bounds[1]-getHeight()) {
                    scrollY += lineHeight;
                    repaint();
                }
				break;
			default:
				break;
		}
		
		if(listener != null){
			listener.handleKey(getGameAction(aKeyCode), aKeyRepeated, this);
		}
	}

    protected void keyPressed(int aKeyCode) {
    	handleKey(aKeyCode, false);
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int aKeyCode) {
    	handleKey(aKeyCode, true);
    }

    protected void paint(Graphics graphics) {
    	LayoutBlock b = null;
    	boolean lessThanLimit = true;

    	graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        if(bounds[2] != getWidth()) {
			drawScrollbar(graphics);
		}

        // Blocks are drawn in content coordinates by shifting the origin up by scrollY; it is
        // shifted back afterwards so the listener draws in screen coordinates.
        graphics.translate(0, -scrollY);

        Enumeration items = this.items.elements();

        while (items.hasMoreElements()) {
            b = (LayoutBlock) items.nextElement();

            // Blocks wholly above the view are skipped, and the first block starting below it ends
            // the loop without checking later ones.
            if (b.y + b.height <= scrollY) {
                continue;
			}
            
            lessThanLimit = (b.y <= this.scrollY + getHeight());
            if (lessThanLimit == false) {
            	break;
			}

            if (b.content instanceof String) {
                // Redrawing from the stored position overwrites the cursor in bounds[0] and
                // bounds[1].
                bounds[0] = b.x;
                bounds[1] = b.y;
                
                drawTextItem(graphics, bounds, b.font, (String) b.content, b.alignFlag, b.colour);

            } else {
                bounds[0] = b.x;
                bounds[1] = b.y;

                drawImageItem(graphics, bounds, (Image) b.content, b.alignFlag);
            }
        }

        graphics.translate(0, +scrollY);
        
		if(listener != null){
			listener.paint2(graphics, this);
		}
    }

}
