/*
 * Timer task that calls its owner's startup() on the timer thread.
 */
import java.util.TimerTask;

class UpdateTask extends TimerTask
{
    private final ShoZu owner;

    UpdateTask (ShoZu owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.startup();
    }
}
