/*
 * Stand-in for the maker's own player engine, which is not published. It plays nothing: it keeps
 * the state the app reads back (path, playing, paused, position) so that EPGPlayerInterface runs
 * with the engine chosen (setUseLocalPlayer(false)).
 */
package com.selsatix.player;

import android.view.SurfaceHolder;

public class VJMediaPlayer {
    private SurfaceHolder mHolder = null;
    private String mStrPath = null;
    private boolean mbPlaying = false;
    private double mdPosition = 0;

    public void setDisplay(SurfaceHolder holder) {
        mHolder = holder;
    }

    public void setVideoPath(String strPath) {
        mStrPath = strPath;
        mdPosition = 0;
    }

    public void start() {
        mbPlaying = mStrPath != null;
    }

    public void pause() {
        mbPlaying = false;
    }

    public void resume() {
        start();
    }

    public void Seek(int nPosition) {
        mdPosition = nPosition;
    }

    public boolean IsPlaying() {
        return mbPlaying;
    }

    public double GetCurrentTime() {
        return mdPosition;
    }

    /** The engine reports no length for what it holds. */
    public double GetDuration() {
        return 0;
    }

    public void stop() throws InterruptedException {
        mbPlaying = false;
        mdPosition = 0;
    }

    public void release() {
        mbPlaying = false;
        mStrPath = null;
        mHolder = null;
    }
}
