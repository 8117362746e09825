/*
 * Stream formats, each with an optional MIME type and a live-window flag.
 */
package com.ixtavan.hub.tv.player

enum class LiveStreamType(val mimeType: String?, val supportsLiveWindow: Boolean) {
    HLS("application/x-mpegURL", true),
    DASH("application/dash+xml", true),
    PROGRESSIVE(null, false);
}
