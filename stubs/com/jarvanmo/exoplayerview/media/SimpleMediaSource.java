// Stand-in for the media source of the ExoPlayer video view library (jarvanmo exoplayerview): the
// address of one video, a local file Uri or a URL, with a name to show for it.
package com.jarvanmo.exoplayerview.media;

import android.net.Uri;

public class SimpleMediaSource {
    private final Uri uri;

    public SimpleMediaSource(Uri uri) {
        this.uri = uri;
    }

    public SimpleMediaSource(String url) {
        this(Uri.parse(url == null ? "" : url));
    }

    public Uri getUri() {
        return uri;
    }

    /** The last part of the address, e.g. the file name. */
    public String getDisplayName() {
        String name = uri.getLastPathSegment();
        return name == null ? "" : name;
    }
}
