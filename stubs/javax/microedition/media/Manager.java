/*
 * Stand-in for the phone's JSR-135 (MMAPI) javax.microedition.media.Manager, the factory of media
 * players. It shadows MicroEmulator 2.0.4's own Manager, which makes players only for a few audio
 * types and gives null for anything else, so it must come before microemu-midp on the classpath.
 *
 * It makes players for video only: createPlayer(InputStream, type) for the types video/3gpp and
 * video/mp4, and createPlayer(locator) for locators ending in .3gp or .mp4. Any other content
 * type gives MediaException("unsupported content type"); MicroEmulator's audio players are not
 * reachable through this Manager.
 *
 * The players read their data but do not decode it: they go through the JSR-135 states, "play"
 * for VideoPlayer.DURATION (a few seconds) and post the events, and their VideoControl shows
 * nothing. See VideoPlayer.java.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    private Manager() {
    }

    /**
     * A player for the media at the locator ("protocol:location"), which is opened with
     * javax.microedition.io.Connector when the player is realized.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (locator.indexOf(':') <= 0) {
            throw new MediaException("malformed locator: " + locator);
        }
        String path = locator.toLowerCase();
        String type;
        if (path.endsWith(".3gp")) {
            type = "video/3gpp";
        } else if (path.endsWith(".mp4")) {
            type = "video/mp4";
        } else {
            throw new MediaException("unsupported content type");
        }
        return new VideoPlayer(null, locator, type);
    }

    /** A player for the media in the stream, which is read (not closed) when it is realized. */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        String videoType = null;
        if (type != null) {
            // MIME types ignore case, and parameters such as "; codecs=..." do not matter here.
            videoType = type.toLowerCase();
            int parameters = videoType.indexOf(';');
            if (parameters >= 0) {
                videoType = videoType.substring(0, parameters);
            }
            videoType = videoType.trim();
        }
        if (!"video/3gpp".equals(videoType) && !"video/mp4".equals(videoType)) {
            throw new MediaException("unsupported content type");
        }
        return new VideoPlayer(stream, null, videoType);
    }
}
