import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader2 {

    public static ImageLoader2 load(InputStream s, int maxWith, int maxHeight) throws IOException {
        return null;
    }

    public Image getImage() {
        return null;
    }
}
