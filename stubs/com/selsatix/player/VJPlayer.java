/*
 * Stand-in for the maker's vjms streaming client, which is not published. It takes the addresses
 * below and reports the http address to play through UrlChanged, as the client does:
 *   vjms://host[:port]/path                   a vod file, or a live stream when the path has /live/
 *   vjms://host[:port]/path|begin-end         a playback of that stream from begin to end (seconds)
 * A playback's address for the position t seconds in is http://host[:port]/t.ts?channel=path&begin=begin.
 * An address it cannot read is reported to OnVJMSErrorListener as 508 (no data).
 */
package com.selsatix.player;

import java.net.URI;

public class VJPlayer {
    public static final int ERR_NODATA = 508;

    private final UrlChanged mUrlChanged;
    private OnVJMSErrorListener mErrorListener = null;
    private String mStrHost = null;
    private String mStrPath = "";
    private boolean mbPlayBack = false;
    private long mlBegin = 0;
    private long mlEnd = 0;
    private int mnBufferTimeout = 0;
    private boolean mbStarted = false;

    public VJPlayer(UrlChanged urlChanged) {
        mUrlChanged = urlChanged;
    }

    public void setOnVJMSErrorListener(OnVJMSErrorListener listener) {
        mErrorListener = listener;
    }

    public void setURL(String strUrl) {
        mStrHost = null;
        mbPlayBack = false;
        String strSource = strUrl;
        int nSplit = strUrl.indexOf('|');
        try {
            if (nSplit >= 0) {
                String[] window = strUrl.substring(nSplit + 1).split("-");
                mlBegin = Long.parseLong(window[0].trim());
                mlEnd = Long.parseLong(window[1].trim());
                mbPlayBack = true;
                strSource = strUrl.substring(0, nSplit);
            }
            URI uri = new URI(strSource);
            if ("vjms".equals(uri.getScheme()) && uri.getRawAuthority() != null) {
                mStrHost = uri.getRawAuthority();
                mStrPath = uri.getRawPath() == null ? "" : uri.getRawPath();
            }
        } catch (Exception e) {
            mStrHost = null;
        }
    }

    public void start() {
        mbStarted = true;
        if (mStrHost == null) {
            if (mErrorListener != null) {
                mErrorListener.onVJMSError(ERR_NODATA);
            }
        } else if (mbPlayBack) {
            mUrlChanged.onUrlChanged(getPlayBackUrl(0));
        } else {
            mUrlChanged.onUrlChanged("http://" + mStrHost + mStrPath);
        }
    }

    public void stop() {
        mbStarted = false;
    }

    public void setVJMSBufferTimeout(int nSeconds) {
        mnBufferTimeout = nSeconds;
    }

    public boolean isLiveStream() {
        return !mbPlayBack && mStrPath.contains("/live/");
    }

    public boolean isVodFile() {
        return !mbPlayBack && !mStrPath.contains("/live/");
    }

    public boolean isPlayBackStream() {
        return mbPlayBack;
    }

    /** The playback's length in seconds. */
    public long getPlayBackDuration() {
        return mbPlayBack ? mlEnd - mlBegin : 0;
    }

    /** Moves a started playback to nTime seconds in and reports that position's address. */
    public boolean seekPlayBack(int nTime) {
        if (!mbStarted || !mbPlayBack || mStrHost == null || nTime < 0 || nTime >= getPlayBackDuration()) {
            return false;
        }
        mUrlChanged.onUrlChanged(getPlayBackUrl(nTime));
        return true;
    }

    private String getPlayBackUrl(long lTime) {
        return "http://" + mStrHost + "/" + lTime + ".ts?channel=" + mStrPath + "&begin=" + mlBegin;
    }
}
