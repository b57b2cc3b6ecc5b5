/*
 * Stand-in for the phone's JSR-135 (MMAPI) video player: the Player the stand-in Manager makes
 * for video content. It reads the media data when realized (from the stream it was made with, or
 * by opening its locator with Connector) but does not decode it. It then goes through the JSR-135
 * states like a real player and "plays" for DURATION: start() posts STARTED, stop() posts
 * STOPPED, reaching the end posts END_OF_MEDIA and returns to PREFETCHED (a later start() plays
 * again from the beginning), and close() posts CLOSED. Events carry the media time in
 * microseconds as a Long (CLOSED carries null) and are delivered in order on a thread of the
 * player's own, never on the caller's thread. Its only control is a VideoDisplayControl.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.control.VideoControl;

final class VideoPlayer implements Player, Runnable {

    /** Simulated playing time of any video, in microseconds. */
    static final long DURATION = 3000000L;

    private final String contentType;
    private final String locator;
    private InputStream stream;
    private final VideoDisplayControl videoControl = new VideoDisplayControl();

    private int state = UNREALIZED;
    /** Media time in microseconds; while STARTED, the media time at startedAt. */
    private long mediaTime;
    /** System.currentTimeMillis() when playing last started or was repositioned. */
    private long startedAt;
    private int loopCount = 1;
    private int loopsLeft = 1;

    private final Vector listeners = new Vector();
    /** Pending events: each element is { event name, event data, PlayerListener[] }. */
    private final Vector events = new Vector();
    private Thread eventThread;

    /** Exactly one of stream and locator is set. */
    VideoPlayer(InputStream stream, String locator, String contentType) {
        this.stream = stream;
        this.locator = locator;
        this.contentType = contentType;
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state != UNREALIZED) {
            return;
        }
        readMedia();
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            realize();
        }
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            return;
        }
        prefetch();
        if (mediaTime >= DURATION) {
            mediaTime = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        post(PlayerListener.STARTED, new Long(mediaTime));
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        pause();
    }

    public synchronized void deallocate() {
        checkNotClosed();
        pause();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        stream = null;
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("the player is not realized");
        }
        mediaTime = Math.max(0, Math.min(now, DURATION));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        return currentMediaTime();
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return state == UNREALIZED ? TIME_UNKNOWN : DURATION;
    }

    public synchronized String getContentType() {
        checkRealized();
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        if (state == STARTED) {
            throw new IllegalStateException("the player is started");
        }
        loopCount = count;
        loopsLeft = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] { videoControl };
    }

    public synchronized Control getControl(String controlType) {
        if (controlType == null) {
            throw new IllegalArgumentException("control type is null");
        }
        checkRealized();
        // Names without a package are taken to be in javax.microedition.media.control.
        String name = controlType.indexOf('.') < 0
                ? "javax.microedition.media.control." + controlType : controlType;
        return VideoControl.class.getName().equals(name) ? videoControl : null;
    }

    /** Delivers events and ends playback when the media time reaches DURATION. */
    public void run() {
        while (true) {
            Object[] next;
            synchronized (this) {
                while (events.isEmpty()) {
                    if (state == CLOSED) {
                        eventThread = null;
                        return;
                    }
                    try {
                        if (state != STARTED) {
                            wait();
                        } else if (currentMediaTime() >= DURATION) {
                            reachEnd();
                        } else {
                            wait(Math.max(1, (DURATION - currentMediaTime()) / 1000));
                        }
                    } catch (InterruptedException e) {
                        // Keep serving the player.
                    }
                }
                next = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            PlayerListener[] targets = (PlayerListener[]) next[2];
            for (int i = 0; i < targets.length; i++) {
                try {
                    targets[i].playerUpdate(this, (String) next[0], next[1]);
                } catch (Throwable t) {
                    // A failing listener must not stop the player or the other listeners.
                    t.printStackTrace();
                }
            }
        }
    }

    /** Called on the event thread, holding the lock, when playback reaches the end. */
    private void reachEnd() {
        mediaTime = DURATION;
        post(PlayerListener.END_OF_MEDIA, new Long(DURATION));
        if (loopCount < 0 || --loopsLeft > 0) {
            // Loop: play again from the beginning without leaving STARTED.
            mediaTime = 0;
            startedAt = System.currentTimeMillis();
        } else {
            state = PREFETCHED;
            loopsLeft = loopCount;
        }
    }

    /** Leaves STARTED for PREFETCHED, keeping the media time; does nothing in other states. */
    private void pause() {
        if (state != STARTED) {
            return;
        }
        mediaTime = currentMediaTime();
        state = PREFETCHED;
        post(PlayerListener.STOPPED, new Long(mediaTime));
    }

    private long currentMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        long played = (System.currentTimeMillis() - startedAt) * 1000;
        return Math.min(DURATION, mediaTime + played);
    }

    /** Queues an event for the listeners registered now and wakes the event thread. */
    private void post(String event, Object data) {
        PlayerListener[] targets = new PlayerListener[listeners.size()];
        listeners.copyInto(targets);
        events.addElement(new Object[] { event, data, targets });
        if (eventThread == null) {
            eventThread = new Thread(this, "video player events");
            eventThread.setDaemon(true);
            eventThread.start();
        }
        notifyAll();
    }

    /** Reads all the media data, failing when there is none or it cannot be read. */
    private void readMedia() throws MediaException {
        InputStream in = stream;
        try {
            if (in == null) {
                in = Connector.openInputStream(locator);
            }
            byte[] buffer = new byte[4096];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                total += n;
            }
            if (total == 0) {
                throw new MediaException("no media data");
            }
        } catch (IOException e) {
            throw new MediaException("cannot read media: " + e);
        } finally {
            // A stream opened here is closed here; the caller's stream is left to the caller.
            if (in != null && stream == null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("the player is closed");
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("the player is not realized");
        }
    }
}
