import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Device type 10's decoder of a stream scaled to fit a size. None is available here, so load
 * returns null.
 */
public class ScaledImage {

    public static ScaledImage load(InputStream s, int maxWidth, int maxHeight) throws IOException {
        return null;
    }

    public Image getImage() {
        return null;
    }
}
