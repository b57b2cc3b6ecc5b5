import javax.microedition.lcdui.Image;

/**
 * Device type 1's loader of an image by its file path without the "file:///" prefix, scaled to
 * fit a size.
 */
public class FileImageLoader {
    /**
     * Always returns null, so callers get no image whatever the arguments
     */
    public static Image loadImage(String path, int maxWidth, int maxHeight) {
        return null;
    }
}
