package com.selsatix.vjmedia.js;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.widget.SeekBar;

import com.selsatix.player.OnVJMSErrorListener;
import com.selsatix.player.UrlChanged;
import com.selsatix.player.VJMediaPlayer;
import com.selsatix.player.VJPlayer;
import com.selsatix.vjmedia.config.ApkConfig;
import com.selsatix.vjmedia.util.ApkInfo;
import com.selsatix.vjmedia.util.NetworkState;
import com.selsatix.vjmedia.util.ServiceProvider;
import com.selsatix.vjmedia.util.VJMediaMsg;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the MediaPlayer listeners for the local player, the surface callback that gates
 * player creation, and the two VJPlayer callbacks for URL hand-off and errors.
 */
public class EPGPlayerInterface implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnInfoListener, SurfaceHolder.Callback, UrlChanged, OnVJMSErrorListener {
	/**
	 * Event codes passed to setEvent, which forwards them to the page as PLAYER_MSG_JS arg1;
	 * onVJMSError forwards VJMS codes through the same path unchanged.
	 */
	public static final int PS_OPENED = 601;
	public static final int PS_COMPLETE = 603;
	public static final int PS_BUFFERING_START = 701;
	public static final int PS_BUFFERING_END = 702;
	public static final int PS_NODATA = 508;
	public static final int PS_ERROR = 610;
	
	/**
	 * Actions sent with what PLAYER_MSG_ACTION in arg1; only ACT_MOVE is acted on in doAction().
	 * ACT_VJMS_ERROR and ACT_VJMS_PLAYURL go to mSelfHandler instead.
	 */
	protected static final int ACT_STOP = 3;
	protected static final int ACT_PLAY = 1;
	protected static final int ACT_PAUSE = 2;
	protected static final int ACT_MOVE = 4;
	protected static final int ACT_KEYDOWN = 5;
	protected static final int ACT_VJMS_ERROR = 6;
	protected static final int ACT_VJMS_PLAYURL = 7;	
	/**
	 * Host handler that receives both layout actions and page events; sendMsg and sendJSMsg
	 * dereference it without a check.
	 */
	protected Handler mhMsgHandler = null;
	protected String mStrMediaURL;
	private SurfaceView mSurfaceView;
	private SurfaceHolder msurfaceHolder;

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; createPlayer builds nothing while it
	 * is false.
	 */
	private boolean mbSurfaceCreated = false;
	
	private int mvideoWidth;
	private int mvideoHeight;
	private SeekBar mskbProgress = null;
	private Timer mTimer = null;
	private int mnBufferPercent = 0;
	private int mnPlayerEvent = 0;
	/**
	 * URL waiting to be played; the empty string means nothing is pending, and every consumer
	 * clears it before calling playInterval.
	 */
	private String mStrNeedPlayUrl = "";
	private boolean mbVJMSSource = false;
	private VJPlayer mVJMSServer = null;
	private Handler mSelfHandler = null;
	private boolean mbPaused = false;
	/**
	 * Stall timeout in seconds used by CheckProgress; setBufferTimeout keeps it at 3 or more.
	 */
	private int mnBufferTimeout = 15;
	/**
	 * Set once a URL has been handed to a player and cleared by stop, so for the local player it
	 * also gates hasPlayer.
	 */
	private boolean mbPlayerInit = false;
	/**
	 * Playback-stream seek state: the target second of the last accepted seek, the first media
	 * position in seconds seen in the current file, and whether a seek is waiting for its new URL.
	 */
	private int mnPlayBackPreSeek = 0;
	private int mnPlayBackThisFileFirstTime = 0;
	private boolean mbPlayBackSeeking = false;

	/**
	 * Chooses the backend; hasPlayer, play and the position queries all branch on it, so changing
	 * it while a player exists makes them look at the other, possibly null, player.
	 */
	private boolean mbUseLocalPlayer = false;
	private VJMediaPlayer mVJMediaPlayer = null;

	public MediaPlayer mLocalMediaPlayer = null;
	private boolean mbOpened = false;
	private boolean mbHasOpenUrl = false;
	private boolean mbLocalMediaPlayerError = false;
	private boolean mbSetMode = false;
	/**
	 * Once switchScreenType fails, this stays true and setScreenMode makes no further attempts.
	 */
	private boolean mbSetModeException = false;
	private boolean mbVodComplete = false;
	protected Context mMainWnd;
	
	private boolean isSurfaceCreated() {
		return mbSurfaceCreated;
	}
	
	private boolean isLocalMediaPlayerError() {
		return mbLocalMediaPlayerError;
	}
	
	
	public void setMainWnd(Context ct)
	{
		mMainWnd = ct;
	}
	
	public void setSeekBar(SeekBar skb) {
		mskbProgress = skb;
	}
	
	@JavascriptInterface
    public void setUseLocalPlayer(boolean bLocal) {
        mbUseLocalPlayer = bLocal;
	}

	@JavascriptInterface
    public boolean isUseLocalPlayer() {
        return mbUseLocalPlayer;
	}

	/**
	 * Requested video rectangle in pixels and the screen size used when full screen; calcRect
	 * reads them.
	 */
	protected int mnLeft = 0;
	protected int mnTop = 0;
	protected int mnWidth = 1280;
	protected int mnHeight = 720;
	protected int mnScreenX = 1280;
	protected int mnScreenY = 720;
	/**
	 * For example, move(100, 50, 640, 360) lays out (100, 50, 740, 410), and full screen on
	 * 1280x720 gives (0, 0, 1280, 720).
	 */
	protected void calcRect()
	{
		int nL = mnLeft;
		int nT = mnTop;
		int nR = mnLeft + mnWidth;
		int nB = mnTop + mnHeight;
		
		int nW = mnWidth;
		int nH = mnHeight;
		if(isFullScreen()) {
			nL = 0;
			nT = 0;
			nW = mnScreenX;
			nH = mnScreenY;
		}
		
		nR = nL + nW;
		nB = nT + nH;
		
		// Layout is applied directly to the view, bypassing the parent's layout params, so a later
		// parent layout pass may override it.
		mSurfaceView.layout(nL, nT, nR, nB);
		
		Log.d("VJMedia", "video layout:" + nL + "," + nT + "," + nR + "," + nB);
	}
	
	protected Handler getHandler()
	{
		return mhMsgHandler;
	}
	
	protected boolean mbFullScreen = false;
	
	@JavascriptInterface
    public boolean isFullScreen()
	{
		return mbFullScreen;
	}
	
	/**
	 * The new state takes effect only when the host handles the posted ACT_MOVE and calls
	 * doAction; JavaScript bridge calls run on a background thread, not the UI thread.
	 */
	@JavascriptInterface
    public void setFullScreen(boolean b)
	{
		mbFullScreen = b;
		sendMsg(ACT_MOVE);
	}
	
	@JavascriptInterface
    public void move(int nL, int nT, int nW, int nH)
	{
		mnLeft = nL;
		mnTop = nT;
		mnWidth = nW;
		mnHeight = nH;
		
		sendMsg(ACT_MOVE);
	}
	
    /**
     * surfaceView must be non-null because its holder is registered for callbacks here; the player
     * itself is built only after surfaceCreated.
     */
    public EPGPlayerInterface( SurfaceView surfaceView,SeekBar skbProgress,
			Handler hMsgHandler,int nScreenX, int nScreenY) {
        mskbProgress = skbProgress;
        mSurfaceView = surfaceView;
        msurfaceHolder = surfaceView.getHolder();
        msurfaceHolder.addCallback(this);
        // The push-buffer type is required on older Android versions for a MediaPlayer to render
        // into the surface, and is ignored on newer ones.
        msurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mbSurfaceCreated = false;
		
		mnScreenX = nScreenX;
		mnScreenY = nScreenY;
		mhMsgHandler = hMsgHandler;
		mnPlayerEvent = 0;

        Log.d("VJMedia","Screen width:" + mnScreenX + " height:" + mnScreenY);
		if( mhMsgHandler != null ) {
			// Runs on the host handler's looper, so deferred stops and pending-URL plays happen on
			// that thread instead of inside the VJPlayer callback that requested them.
			mSelfHandler = new Handler(mhMsgHandler.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case ACT_VJMS_ERROR:
							Log.d("VJMedia", "ACT_VJMS_ERROR to stop self");
							EPGPlayerInterface.this.stop();
							Log.d("VJMedia", "ACT_VJMS_ERROR to stop self end");
							break;
						case ACT_VJMS_PLAYURL:
							// The pending URL is copied and cleared before playing, so a second
							// queued ACT_VJMS_PLAYURL finds nothing left to play.
							if (mStrNeedPlayUrl.length() > 0) {
								String str = mStrNeedPlayUrl;
								mStrNeedPlayUrl = "";
								playInterval(str);
							}
							break;
					}
				}
			};
		}
    }

    /**
     * Asks the host to run a layout action; nMsg travels in arg1 under PLAYER_MSG_ACTION.
     */
    protected void sendMsg(int nMsg)
	{
		Message msg = new Message();
		msg.what = VJMediaMsg.PLAYER_MSG_ACTION;
		msg.arg1 = nMsg;
		getHandler().sendMessage(msg);
	}
    
    /**
     * Forwards an event code (a PS_ value or a VJMS error code) to the page; the value goes in
     * arg1 under PLAYER_MSG_JS.
     */
    protected void sendJSMsg(int nKey)
    {
        Message msg = new Message();
        msg.what = VJMediaMsg.PLAYER_MSG_JS;
        msg.arg1 = nKey;
        Log.d("VJMedia", "onkeydown " + nKey);
        getHandler().sendMessage(msg);
    }
    
    /**
     * Called with the arg1 of a PLAYER_MSG_ACTION message; only ACT_MOVE has an effect.
     */
    public void doAction(int nMsg)
    {
        switch(nMsg) {
        case ACT_MOVE:
            calcRect();
            break;
        }
    }

    /**
     * Milliseconds, or 0 when no player or no opened URL. Playback streams take the VJMS duration
     * in seconds and multiply by 1000, so 3600 s gives 3,600,000. After a local player error,
     * plain URLs return 0 instead of querying the failed player.
     */
    @JavascriptInterface
    public int getDuration() {
        int nDuration = 0;
        if (hasPlayer() && hasPlayerOpenUrl()) {
            if (isUseLocalPlayer()) {
                if (mLocalMediaPlayer != null && isPlayerInit()) {
                    if (isPlayBackStream()) {
                         nDuration = (int) mVJMSServer.getPlayBackDuration() * 1000;
                    } else {
                        if (!isLocalMediaPlayerError())
                            nDuration = mLocalMediaPlayer.getDuration();
                    }
                }
            } else {
                if (mVJMediaPlayer != null) {
                    nDuration = (int) mVJMediaPlayer.GetDuration();
                }
            }
        }
        return nDuration;
    }
    
    /**
     * Playback streams report absolute time: begin time plus media position, minus the first
     * position seen in this file. For example, begin 1200 s, media at 12,000 ms and first 10 s
     * gives 1,200,000 + 12,000 − 10,000 = 1,202,000 ms.
     */
    @JavascriptInterface
    public int getCurrentPosition() {
        int nCur = 0;
        if (hasPlayer() && hasPlayerOpenUrl()) {
            if (isUseLocalPlayer()) {
                if (isPlayBackStream()) {
                    int nPos = mLocalMediaPlayer.getCurrentPosition();
                    nCur = ((mnPlaybackBeginTime * 1000 + nPos) - (mnPlayBackThisFileFirstTime * 1000));
                    Log.d("VJMedia", "CurrentTime:" + nCur + " begintime:" + mnPlaybackBeginTime + " media:" + nPos/1000 + " first:" + mnPlayBackThisFileFirstTime);
                } else {
                    if (!isLocalMediaPlayerError())
                        nCur = mLocalMediaPlayer.getCurrentPosition();
                }
            } else {
                nCur = (int) mVJMediaPlayer.GetCurrentTime();
            }
        }
        return nCur;
    }

    /**
     * On the local player this stays false until CheckProgress has seen the position move once
     * after the last stop.
     */
    @JavascriptInterface
    public boolean isPlaying() {
        boolean bPlaying = false;
        if (hasPlayer()) {
            if (isUseLocalPlayer()) {
                if (mbTimeChanging)
                    bPlaying = mLocalMediaPlayer.isPlaying();
            } else {
                bPlaying = mVJMediaPlayer.IsPlaying();
            }
        }
        return bPlaying;
    }

    @JavascriptInterface
    public boolean isOpened() {
        return mbOpened;
    }

    private boolean hasPlayerOpenUrl() {
        return mbHasOpenUrl;
    }

    /**
     * For the local player, an instance is not enough: mbPlayerInit must also be set, so a player
     * released by stop counts as absent.
     */
    private boolean hasPlayer() {
        return isUseLocalPlayer() ? (mLocalMediaPlayer != null && isPlayerInit()) : (mVJMediaPlayer != null);
    }

    /**
     * Paused only while a player exists; pausePlay sets the flag and play, play(url) and stop
     * clear it.
     */
    @JavascriptInterface
    public boolean isPaused() {
        return !hasPlayer() ? false : mbPaused;
    }

    /**
     * Takes milliseconds. A playback stream seeks on the VJMS side in whole seconds (95,500 ms
     * becomes 95 s) and marks a seek as pending so CheckProgress plays the new URL once
     * onUrlChanged supplies it. Other sources seek in the player directly.
     */
    @JavascriptInterface
    public void seekTo(int nmms) {
        if (isPlayBackStream()) {
            int nTime = nmms/1000;
            Log.d("VJMedia", "Seek Playback To " + nTime);
            if (mVJMSServer.seekPlayBack(nTime)) {
                mbPlayBackSeeking = true;
                mnPlayBackPreSeek = nTime;
                mnPlayBackThisFileFirstTime = 0;
            } else {
                Log.d("VJMedia", "Seek Playback Failed");
            }
        }
        else {
            if (!hasPlayer()) {
                Log.d("VJMedia", "Seek To no player!!");
                return;
            }
            if (isUseLocalPlayer()) {
                mLocalMediaPlayer.seekTo(nmms);
            } else {
                mVJMediaPlayer.Seek(nmms);
            }
        }
    }

    /**
     * Resumes the existing player without reopening a URL; does nothing when there is no player.
     */
    @JavascriptInterface
    public void play() {
        if (hasPlayer()) {
            if (isUseLocalPlayer())
                mLocalMediaPlayer.start();
            else
                mVJMediaPlayer.start();
            mbPaused = false;
        }
    }

    @JavascriptInterface
    public int getBufferPercentage() {
        return !hasPlayer() ? 0 : mnBufferPercent;
    }

	@JavascriptInterface
    public synchronized void play( String videoUrl) {
        Log.d("VJMedia", "play url " + videoUrl + " to stop");
        stop();
        Log.d("VJMedia", "play url " + videoUrl + " to stop end");
        startBufferCheck();
        mbVJMSSource = false;
        mbPaused = false;
        this.mbOpened = true;

        mVideoUrl = videoUrl;
        if (videoUrl.indexOf("vjms://") == 0 && isUseLocalPlayer()) {
            mbVJMSSource = true;
            if (mVJMSServer == null) {
                mVJMSServer = new VJPlayer(this);
                mVJMSServer.setOnVJMSErrorListener(this);
            }
            mVJMSServer.setURL(videoUrl);
            mVJMSServer.start();
            // The VJMS timeout is set to 60 s after start; a later setBufferTimeout replaces it.
            mVJMSServer.setVJMSBufferTimeout(60);
        } else {
            this.playInterval(videoUrl);
        }
    }
    
    
    // A vjms url is live when "/live/" occurs before the '|' separator (or there is no separator)
    private boolean isLiveUrl(String strUrl)
    {
        boolean bLive = false;
        if (strUrl.indexOf("vjms://") == 0) {
            int nSplit = strUrl.indexOf("|");
            int nLive = strUrl.indexOf("/live/");
            // With "/live/" at 5 and "|" at 30 the URL is live; with "|" at 20 and "/live/" at 40
            // it is not.
            if ( nLive != -1 && ( ( nLive <= 0 || nSplit <= 0 || nLive <= nSplit ))) {
                bLive = true;
            }
        }
        return bLive;
    }

    private boolean isVJMSSource() {
        return mbVJMSSource;
    }
	

	/**
	 * Repeats are skipped unless forced, and all calls are skipped after a failure; onPrepared
	 * forces it and CheckProgress does not.
	 */
	private void setScreenMode(boolean bForce) {
		if ((!mbSetMode || bForce) && !mbSetModeException)
        {
			mbSetModeException = !ServiceProvider.switchScreenType(3);
        }
	}

    /**
     * Returns false only when the surface does not exist yet. An already usable player is kept,
     * otherwise a new one is built and bound to the surface with this object as its listener.
     */
    private boolean createPlayer(){
        boolean bCreate = false;
        if (isSurfaceCreated()) {
            if (hasPlayer()) {
                bCreate = true;
            } else {
                if (isUseLocalPlayer()) {
                    mbLocalMediaPlayerError = false;
                    mLocalMediaPlayer = new MediaPlayer();
                    mLocalMediaPlayer.setDisplay(msurfaceHolder);
                    mLocalMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mLocalMediaPlayer.setOnBufferingUpdateListener(this);
                    mLocalMediaPlayer.setOnPreparedListener(this);
                    mLocalMediaPlayer.setOnErrorListener(this);
                    mLocalMediaPlayer.setOnCompletionListener(this);
                    mLocalMediaPlayer.setOnInfoListener(this);
                } else {
                    mVJMediaPlayer = new VJMediaPlayer();
                    mVJMediaPlayer.setDisplay(msurfaceHolder);
                }
                bCreate = true;
            }
        }
        return bCreate;
    }

	private String mVideoUrl = "";
	/**
	 * Parks the URL and returns if no player can be built yet. Playback streams take their begin
	 * time in seconds from the URL path: the text after the leading character up to the first '.',
	 * so "/1200.ts" gives 1200. Open failures are reported to the page as PS_ERROR, and the
	 * pending URL is cleared either way.
	 */
	private synchronized void playInterval(String videoUrl) {
        if (!hasPlayer()) {
            if (!isSurfaceCreated()) {
                mStrNeedPlayUrl = videoUrl;
                return;
            } else if (!createPlayer()) {
                mStrNeedPlayUrl = videoUrl;
                return;
            }
        }
		try {
			if (isUseLocalPlayer()) {
				if (isPlayBackStream()) {
                    mnPlayBackThisFileFirstTime = 0;
					Log.d("VJMedia", "EPGPlayerInterface play:" + videoUrl);
					try {
						URI uri = new URI(videoUrl);
						String strPath = uri.getPath();
						int nIdx = strPath.indexOf('.');
						String strTime = strPath.substring(1, nIdx);
						mnPlaybackBeginTime = Integer.parseInt(strTime);
						Log.d("VJMedia", "playback time:" + mnPlaybackBeginTime);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						mnPlaybackBeginTime = 0;
					}
				}
				Log.d("VJMedia", "PackName:" + ApkConfig.Pack_Name+ "PackVersion:" + ApkInfo.getVersionCode(mMainWnd, ApkConfig.Pack_Name));
				mbLocalMediaPlayerError = false;
                // reset returns a reused player to the idle state, which setDataSource requires;
                // without it a second URL on the same player throws IllegalStateException.
                mLocalMediaPlayer.reset();
				mLocalMediaPlayer.setDataSource(videoUrl);
				mLocalMediaPlayer.prepareAsync();
                // The local player counts as initialised as soon as preparation starts, but
                // mbHasOpenUrl waits for onPrepared, so duration and position read 0 until then.
                mbPlayerInit = true;
            } else {
                mVJMediaPlayer.setVideoPath(videoUrl);
                mVJMediaPlayer.start();
                mbPlayerInit = true;
                mbHasOpenUrl = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            setEvent(PS_ERROR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            setEvent(PS_ERROR);
        } catch (IOException e) {
            e.printStackTrace();
            setEvent(PS_ERROR);
        }
        mStrNeedPlayUrl = "";
	}
	
	protected void setEvent(int nEvent) {
        sendJSMsg(nEvent);
	}
	
	/**
	 * Toggles playback: a playing player is paused and flagged, while any other state is started
	 * or resumed with the flag left clear.
	 */
	@JavascriptInterface
	public void pausePlay() {
		Log.d("VJMedia", "pausePlay");
		mbPaused = false;

        if ( !hasPlayer() ) {
			Log.d("VJMedia", "pausePlay not do");
		} else if (isUseLocalPlayer()) {
            if ( mLocalMediaPlayer.isPlaying() ) {
				mLocalMediaPlayer.pause();
				mbPaused = true;
			} else {
				mLocalMediaPlayer.start();
			}
		} else {
            if ( mVJMediaPlayer.IsPlaying() ) {
				mVJMediaPlayer.pause();				
				mbPaused = true;
			} else {
				mVJMediaPlayer.resume();
			}
		}
	}

	/**
	 * Free system memory in bytes as reported by ActivityManager; only used in the stall log line.
	 */
	public long getAvailMemory() {
		ActivityManager am = (ActivityManager) mMainWnd
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}


    /**
     * mbTimeChanging records that the position has moved since the last stop; mnPlaybackBeginTime
     * is the begin time in seconds parsed from the current playback URL.
     */
    private boolean mbTimeChanging = false;
    private long mnFirstPositionTime = 0;
    private int mnPlaybackBeginTime = 0;
	private int mLastPosition = 0;
	private long mLastPosTime = 0;
	private TimerTask mTimerTask = null;
	/**
	 * Cancels both the task and the timer, so startBufferCheck must create a new Timer; also
	 * resets the stall baseline.
	 */
	protected void stopBufferCheck() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if( mTimer != null ) {
			Log.d("VJMedia", "stopBufferCheck stop timer!!");
			mTimer.cancel();
			mTimer = null;
		}
		mLastPosition = 0;
		mLastPosTime = 0;
	}


	private Handler mhandleProgress = null;
	private int mLogCounter = 0;
	/**
	 * Runs on the Timer thread every 300 ms; being synchronized keeps it from overlapping play,
	 * stop and playInterval. It compares the position with the previous tick to detect stalls and
	 * also plays pending URLs.
	 */
	protected synchronized void CheckProgress() {
		Log.d("VJMedia", "Timer Msg:" + System.currentTimeMillis());
		if (!hasPlayer())
			return;
		int position = 0;
		if (isUseLocalPlayer()) {
			position = mLocalMediaPlayer.getCurrentPosition();
		} else {
			if (mVJMediaPlayer == null)
				return;
			position = (int)mVJMediaPlayer.GetCurrentTime();
		}
		
		if(isUseLocalPlayer() && !mbSetMode)
			setScreenMode(false);
		
		if (isPlayBackStream()) {
			// The first position reported in a playback file is recorded once, in seconds, and is
			// not overwritten while a seek is waiting for its URL.
			if (!mbPlayBackSeeking && mnPlayBackThisFileFirstTime == 0) {
				mnPlayBackThisFileFirstTime = position / 1000;
			}
			
			// After a playback seek, the URL delivered by onUrlChanged is played here rather than
			// waiting for the current file to finish.
			if (mbPlayBackSeeking && mStrNeedPlayUrl != null && mStrNeedPlayUrl.length() > 0) {
				playInterval(mStrNeedPlayUrl);
				mbPlayBackSeeking = false;
			}
		}
			
		// An unchanged position while not paused counts as a stall. With the network up, a pending
		// URL is retried. Past the timeout (for example 15 s is 15,000 ms) a live stream restarts
		// the stall clock, and below it an offline network restarts it.
		if (position == mLastPosition && !isPaused()) {
			long lCur = System.currentTimeMillis();
			Log.d("VJMedia", "curtime:" + lCur + "Position:" + position + " last:" + mLastPosTime + "availmemory:" + getAvailMemory());
			boolean bNetworkConnected = NetworkState.isNetworkConnected(mMainWnd);
			if( bNetworkConnected && mStrNeedPlayUrl != null && mStrNeedPlayUrl.length() > 0 ) {
				playInterval(mStrNeedPlayUrl);
			}
			if( lCur - mLastPosTime > getBufferTimeout() * 1000 ) {
				if ( isLiveStream() ) {
					if (bNetworkConnected) {
						mLastPosTime = System.currentTimeMillis();
					} else {
						mLastPosTime = System.currentTimeMillis();
					}
				}
			} else if ( !bNetworkConnected ) {
					mLastPosTime = System.currentTimeMillis();
			}
		} else {
			// The first movement after a stop marks playback as really running, which isPlaying on
			// the local player depends on.
			if (!mbTimeChanging) {
				mbTimeChanging = true;
				mnFirstPositionTime = 0;
			}
			
			mLogCounter++;
			if( mLogCounter > 10 ) {
				Log.d("VJMedia", "last:" + mLastPosition + " now:" + position + " playing!!!");
				mLogCounter = 0;
			}
			
			
			mLastPosition = position;
			mLastPosTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Reuses an existing Timer when present. The first check runs after 1000 ms and then every 300
	 * ms, with the stall clock starting now.
	 */
	protected void startBufferCheck() {
		if (mTimerTask == null)
		{
			if (mTimer == null) {
				Log.d("VJMedia", "New Timer!!!");
				mTimer = new Timer();
			} else {
				Log.d("VJMedia", "Find error!!! Timer has been created!!!!");
			}
			
			mLastPosTime = System.currentTimeMillis();
			mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    CheckProgress();
                }
			};
			mTimer.schedule(mTimerTask, 1000, 300);
		}
	}

	/**
	 * Takes mbPlayerInit before clearing it, so MediaPlayer.stop is only called on a player that
	 * was given a URL. Releasing the local player while clearing the flag makes hasPlayer false,
	 * so the next playInterval gets a fresh player from createPlayer.
	 */
	@JavascriptInterface
	public synchronized void stop( ) {
		Log.e("VJMedia", "begin stop");
		boolean bPlayerInit = mbPlayerInit;
		mbPlayerInit = false;
		mbVodComplete = false;
        mbTimeChanging = false;
        mnFirstPositionTime = 0;

		Log.e("VJMedia", "stop stopBufferCheck");
		stopBufferCheck();

		if (isVJMSSource()) {
			if( mVJMSServer != null ) {
				Log.e("VJMedia", "stop VJMSServer.stop");
				mVJMSServer.stop();
				Log.e("VJMedia", "stop VJMSServer.stop end");
			}
			mbVJMSSource = false;
		}

		if( mLocalMediaPlayer != null ) {
			if( bPlayerInit ) {
				Log.e("VJMedia", "stop LocalMediaPlayer.stop");
				mLocalMediaPlayer.stop();
				Log.e("VJMedia", "stop LocalMediaPlayer.stop end");
			}

			Log.e("VJMedia", "stop LocalMediaPlayer.release");
			mLocalMediaPlayer.release();
			Log.e("VJMedia", "stop LocalMediaPlayer.release end");
		}

		if( mVJMediaPlayer != null ) {
			try {
				mVJMediaPlayer.stop();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mnBufferPercent = 0;
		mbPaused = false;
		mnPlayBackPreSeek = 0;
		mnPlayBackThisFileFirstTime = 0;
		mbPlayBackSeeking = false;
		mbOpened = false;
		mbHasOpenUrl = false;
		mbLocalMediaPlayerError = false;
		Log.e("VJMedia", "stop end");
	}

	public boolean isPlayerInit() {
		return mbPlayerInit;
	}

	/**
	 * Unlike stop, drops the player references too, so a later play builds new players once a
	 * surface exists.
	 */
	@JavascriptInterface
	public synchronized void close() {
		Log.d("VJMedia", "close to stop self");
		stop();
		Log.d("VJMedia", "close to stop self end");		
		mbPaused = false;
		mbPlayerInit = false;
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
		
		if( mLocalMediaPlayer != null ) {
			mLocalMediaPlayer.release();
			mLocalMediaPlayer = null;
		}
		
		if( mVJMediaPlayer != null ) {
			mVJMediaPlayer.release();
			mVJMediaPlayer = null;
		}		
	}
	
	/**
	 * Like isVodFile and isPlayBackStream below, delegates to the VJMS server and returns false
	 * for non-vjms sources.
	 */
	@JavascriptInterface
	public boolean isLiveStream() {
		return mbVJMSSource && mVJMSServer != null ? mVJMSServer.isLiveStream() : false;
	}
	
	@JavascriptInterface
	public boolean isVodFile() {		
		return mbVJMSSource && mVJMSServer != null ? mVJMSServer.isVodFile() : false;
	}
	
	@JavascriptInterface
	public boolean isPlayBackStream() {
		return mbVJMSSource && mVJMSServer != null ? mVJMSServer.isPlayBackStream() : false;
	}
	
	/**
	 * Values below 3 become 3, so 1 gives 3. The value is passed on to an existing VJMS server and
	 * is also used by CheckProgress.
	 */
	@JavascriptInterface
	public void setBufferTimeout(int nTime) {
		mnBufferTimeout = nTime < 3 ? 3 : nTime;
		if (mVJMSServer != null)
			mVJMSServer.setVJMSBufferTimeout(mnBufferTimeout);
	}
	
	@JavascriptInterface
	public int getBufferTimeout() {
		return mnBufferTimeout;
	}
	
	@JavascriptInterface
	public int getBufferingProgress() {
		return mnBufferPercent;
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e("VJMedia", "surface changed");
	}

	/**
	 * Builds the player now that the surface exists and plays any URL that arrived before it;
	 * exceptions are logged instead of escaping the callback.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mbSurfaceCreated = true;
            boolean bcreate = createPlayer();
            if (mStrNeedPlayUrl != null && mStrNeedPlayUrl.length() > 0 && bcreate) {
                String str = mStrNeedPlayUrl;
                mStrNeedPlayUrl = "";
                playInterval(str);
			}
		}
		catch (Exception e) {
			Log.e("VJMedia", "error", e);
		}
		Log.e("VJMedia", "surface created");
	}

	/**
	 * Playback is stopped unless onPause already stopped it to resume later, so that case does not
	 * stop twice.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("VJMedia", "surface destroyed");
		if (!mbUIPause) {
			Log.d("VJMedia", "surface destroyed to stop self");
			stop();
			Log.d("VJMedia", "surface destroyed to stop self end");
		}
		mbSurfaceCreated = false;
	}

	/**
	 * Starts playback as soon as preparation ends, forces the screen mode, marks the URL as open,
	 * asks for a fresh layout and tells the page PS_OPENED.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (isUseLocalPlayer() && hasPlayer()) {
			mvideoWidth = mLocalMediaPlayer.getVideoWidth();
			mvideoHeight = mLocalMediaPlayer.getVideoHeight();
			mp.start();
			setScreenMode(true);
			mbHasOpenUrl = true;
			// The view is laid out again once the video is ready.
			sendMsg(ACT_MOVE);
            
			Log.e("VJMedia", "onPrepared video width:" + mvideoWidth + " height:" + mvideoHeight);
			setEvent(PS_OPENED);
		}
	}
	
	/**
	 * When a URL is pending, the next one is played instead of reporting PS_COMPLETE.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("VJMedia", "onCompletion");
		if( hasPlayer() && mStrNeedPlayUrl != null && mStrNeedPlayUrl.length() > 0 ) {
			String str = mStrNeedPlayUrl;
			mStrNeedPlayUrl = "";
			playInterval(str);
		} else {
			setEvent(PS_COMPLETE);
		}
	}

	/**
	 * The percentage feeds getBufferPercentage and the seek bar's secondary progress. The play
	 * percentage is only logged: max 100, position 30,000 ms and duration 120,000 ms give 25;
	 * Math.max keeps a zero duration from dividing by zero.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
		Log.d("VJMedia", "onBufferingUpdate:" + bufferingProgress);
		mnBufferPercent = bufferingProgress;
		if(mskbProgress != null && hasPlayer() && isUseLocalPlayer()) {
			mskbProgress.setSecondaryProgress(bufferingProgress);
			int nPos = mLocalMediaPlayer.getCurrentPosition();
			int currentProgress = mskbProgress.getMax()
					* nPos
					/ Math.max(1, mLocalMediaPlayer.getDuration());
			Log.e(currentProgress + "% play", bufferingProgress
					+ "% buffer");
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mvideoWidth = width;
		mvideoHeight = height;

	}

	/**
	 * Errors with what equal to -38 are not reported. Returning true marks every error as handled,
	 * so MediaPlayer does not also call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("VJMedia", "onMediaPlayerError:" + what + " extra:" + extra);
		if (hasPlayer() && what != -38) {
			setEvent(PS_ERROR);
			mbLocalMediaPlayerError = true;
		}
		return true;
	}

	/**
	 * Buffering start and end reset the percentage to 0 or 100 and are forwarded to the page;
	 * returning false leaves other info unhandled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d("VJMedia", "onMediaPlayerInfo:" + what + " extra:" + extra);
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			mnBufferPercent = 0;
			setEvent(PS_BUFFERING_START);
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			mnBufferPercent = 100;
			setEvent(PS_BUFFERING_END);
			break;
		}
		return false;
	}

	/**
	 * Receives the next playable URL from the VJMS source. It is played from the self handler
	 * after 50 ms when nothing is playing, otherwise it waits for onCompletion or CheckProgress.
	 */
	@Override
	public void onUrlChanged(String strUrl) {
		Log.d("VJMedia", "onUrlChanged:" + strUrl);
		mStrNeedPlayUrl = strUrl;
		if ( !isPlaying() ) {
			mSelfHandler.sendEmptyMessageDelayed(ACT_VJMS_PLAYURL, 50);
		}
	}
	

	/**
	 * Code 520 only marks VOD completion. Any other code stops playback 100 ms later on the self
	 * handler and is forwarded to the page unchanged.
	 */
	@Override
	public void onVJMSError(int nCode) {
		Log.d("VJMedia", "onVJMSError:" + nCode);
		if( nCode == 520 ) {
			mbVodComplete = true;
		} else {
			mSelfHandler.sendEmptyMessageDelayed(ACT_VJMS_ERROR, 100);
			setEvent(nCode);
		}
	}
	
	
	private boolean mbUIPause = false;
	private int mnPlayerType = 0;
	
	/**
	 * When something is playing, it records the local player's position (VJMediaPlayer restarts
	 * from 0) and stops, so onResume can reopen the same URL.
	 */
	public void onPause() {
		if (!isPlaying()) {
			mbUIPause = false;
		} else {
			mbUIPause = true;
			mPrePosition = 0;
			if (mLocalMediaPlayer != null && isUseLocalPlayer()) {
				mPrePosition = mLocalMediaPlayer.getCurrentPosition();
			} else if (mVJMediaPlayer != null && !isUseLocalPlayer()) {
				mPrePosition = 0;
			}
			
			Log.d("VJMedia", "onPause to stop self");
			stop();
			Log.d("VJMedia", "onPause to stop self end");
			
		}
	}
	
	private int mPrePosition = 0;
	
	/**
	 * Reopens the last URL and, 2 s later, seeks back to the saved position; a live vjms URL only
	 * seeks when it is a playback stream.
	 */
	public void onResume() {
		if(mbUIPause)
		{
            play(mVideoUrl);

			Runnable resumeSeek = new Runnable() {
                @Override
                public void run() {
                    if (mPrePosition != 0) {
                        if (!isLiveUrl(mVideoUrl)) {
                            seekTo(mPrePosition);
                        } else if (isPlayBackStream()) {
                            seekTo(mPrePosition);
                        }
                    }
                    mPrePosition = 0;
                }
			};
			mbUIPause = false;
            mhMsgHandler.postDelayed(resumeSeek, 2000);
        }
     }

}
