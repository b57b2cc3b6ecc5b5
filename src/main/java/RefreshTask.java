/*
 * Timer task that runs on the timer thread and calls back into its MediaPreviewScreen: load the
 * thumbnail for owner.path, set it at index 0, then repaint.
 */
import java.util.TimerTask;

/**
 * Reloads the thumbnail and repaints the preview.
 */
class RefreshTask extends TimerTask
{
    private final MediaPreviewScreen owner;

    RefreshTask (MediaPreviewScreen owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.loadThumbnail(owner.path);
        owner.setImageAt(0, MediaPreviewScreen.getThumbnail(owner));
        owner.repaint();
    }
}
