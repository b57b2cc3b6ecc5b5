import java.util.TimerTask;

class ScheduledTask extends TimerTask
{
    private final SplashScreen owner;

    ScheduledTask(SplashScreen screen)
    {
        owner = screen;
    }

    /**
     * Runs on the Timer's thread, so dismiss is not called on the UI thread.
     */
    public void run()
    {
        owner.dismiss();
    }

    /**
     * The Placeholder argument is ignored. It only gives this constructor a signature distinct
     * from the private one.
     */
    ScheduledTask(SplashScreen screen, Placeholder placeholder)
    {
        this(screen);
    }
}
