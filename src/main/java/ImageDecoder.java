import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Image decoder used on device type 10: decodes the whole file behind the connection and scales
 * it to fit the given size.
 */
public class ImageDecoder {

    /**
     * The options argument is unused; callers pass null.
     */
    public Image loadImage(StorageConnection c, int w, int h, Object options) throws IOException {
        InputStream is = c.openInputStream();
        try {
            return ImageLoader.resizeImageSafe(Image.createImage(is), w, h);
        } finally {
            is.close();
        }
    }
}
