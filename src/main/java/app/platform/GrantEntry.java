package app.platform;

import android.net.Uri;

/**
 * A book opened from another app: its id, the Uri, the grant flags and the MIME type of the VIEW
 * intent that brought it.
 */
public final class GrantEntry {
    public final String id;
    public final Uri uri;
    public final int flags;
    public final String type;

    public GrantEntry(String id, Uri uri, int flags, String type) {
        this.id = id;
        this.uri = uri;
        this.flags = flags;
        this.type = type;
    }
}
