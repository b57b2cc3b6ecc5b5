/*
 * Loads the image for the owner form's item on the timer thread, scales it and stores it in the
 * form's image slot. The target box is three quarters of the form width, with a height three
 * quarters of that. Device types 5, 2 and 17 use the cached loader and the others use the scaling
 * loader. Portrait images are then refitted to the form height. Any failure is swallowed and
 * leaves the placeholder image.
 */
import java.util.TimerTask;

class ImageLoadTask extends TimerTask
{
    private final MarkupForm owner;

    ImageLoadTask (MarkupForm owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        try
        {
            // For example, a form 240 wide gives max 180 and maxHeight 135, using integer
            // division.
            int max = owner.getWidth() * 3 / 4;
            int maxHeight = max * 3 / 4;

            String usePath;
            if (owner.store.getDeviceType() == 5 ||
               owner.store.getDeviceType() == 2 ||
               owner.store.getDeviceType() == 17)
            {
                usePath = owner.item.getPath() + owner.item.getName();
                owner.image = ImageLoader.loadImageCached(usePath,
                                                            max, maxHeight, true);
            }
            else
            {
                usePath = owner.item.getPath() + owner.item.getName();
                owner.image = ImageLoader.loadScaledImage(usePath,
                                                            max, maxHeight);
            }

            // portrait images are fitted to two thirds of the form height
            if (owner.image.getHeight() > owner.image.getWidth())
            {
                // For example, with formHeight 300, maxHeight becomes 200. An image 90 wide and
                // 120 high then gets max = 200 * 90 / 120 = 150, which keeps its aspect ratio.
                maxHeight = owner.formHeight - (owner.formHeight / 3);
                max = maxHeight * owner.image.getWidth() / owner.image.getHeight();
            }
            owner.image = ImageLoader.resizeImageSafe(owner.image,
                    max, maxHeight);
        }
        catch (Throwable ex)
        {
        }
        // Any Throwable, including one from a null image above, is swallowed, so this line always
        // runs; a null image falls back to the placeholder.
        owner.imageItem.setImage((owner.image == null) ? PagedListCanvas.placeholderImage : owner.image);
        owner.set(owner.imageIndex, owner.imageItem);
    }
}
