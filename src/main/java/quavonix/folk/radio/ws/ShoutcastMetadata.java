/*
 * parse strips markup, splits the text into six integers and a title, and builds an immutable
 * instance; a page of any other shape gives null. empty() returns one shared instance, so callers
 * can test for it by reference.
 */
package quavonix.folk.radio.ws;

import java.util.regex.Pattern;

/**
 * What a Shoutcast v1 server tells about itself on its status page (/7.html), whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");
    /**
     * Tags are stripped before unescape runs, so an escaped &lt;b&gt; in a title survives as text.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /** Non-zero while the server is online. */
    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameters follow the page's field order, which differs from the order in which the
     * fields are declared.
     */
    public ShoutcastMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The shared "nothing known" instance; callers compare against it by reference.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing, or "" when none is known. Never null.
     */
    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Parses a status page such as
     * {@code <html><body>3,1,5,32,4,128,Artist - Song, with a comma</body></html>}.
     *
     * @return the metadata, or null when the page does not have that form
     */
    public static ShoutcastMetadata parse(String page) {
        if (page == null) {
            return null;
        }
        String text = TAG.matcher(page).replaceAll("").trim();
        // A limit of 7 keeps the title's commas in the last part; "3,1,5,32,4,128," still gives
        // seven parts, with an empty title.
        String[] parts = text.split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // A value such as 128k, or one beyond int range, rejects the whole page.
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                unescape(parts[6].trim()));
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so &amp;lt; ends as &lt; and not as <.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    @Override
    public String toString() {
        return "ShoutcastMetadata[" + this.currentListeners + "," + this.serverStatus + "," + this.peakListeners
                + "," + this.maxListeners + "," + this.uniqueListeners + "," + this.bitrate + ","
                + this.songTitle + "]";
    }
}
