import javax.microedition.lcdui.Image;

public class ImageLoader3 {
    /**
     * Always returns null, so callers get no image whatever the arguments
     */
    public static Image loadImage(String path, int maxWidth, int maxHeight) {
        return null;
    }
}
