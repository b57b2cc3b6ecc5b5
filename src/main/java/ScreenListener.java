/*
 * Receives a screen's paint and key events, with that screen passed along.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public interface ScreenListener
{
    void paint2(Graphics g, Displayable screen);

    void handleKey(int key, boolean press, Displayable screen);
}
