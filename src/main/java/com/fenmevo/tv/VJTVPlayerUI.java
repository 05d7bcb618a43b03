/*
 * Drives a bottom popup playback controller over a video surface for an EPGPlayerInterface player.
 * A surface click or a D-pad or menu key shows the popup, but only while the player is playing or
 * paused. Showing it starts a Timer that every 800 ms posts to a handler on the activity's main
 * looper; that handler refreshes the time text, seek bar and play/pause icon, and hides the popup
 * five seconds after it was last shown. Seek-bar key and touch events set a shared seek flag.
 * While the flag is set, progress changes seek the player and each refresh displays the chosen
 * position instead of the player's own.
 */
package com.fenmevo.tv;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.selsatix.vjmedia.js.EPGPlayerInterface;
import com.selsatix.vjmedia.util.VJMediaMsg;

import java.util.Timer;
import java.util.TimerTask;

public class VJTVPlayerUI
{

	protected EPGPlayerInterface mPlayer = null;
	
	protected VJTVActivity mVJTVMainWnd;
	protected SurfaceView mSurface;
	private TextView mTvTimePos;
	private SeekBar mSeekBar;
	private ImageButton mBtnPlayPause;
	private ImageButton mBtnMute;
	private ImageButton mBtnReset;
	private SeekBar mVolumeBar;
	
	private AudioManager mAudioManager;
	private boolean mbKeydownVol = false;
	/**
	 * True while a D-pad left/right key is held on the seek bar or a touch drag is in progress; it
	 * gates both seeking and refresh of the bar.
	 */
	private boolean mbKeydownSeek = false;
	/**
	 * Last seek-bar progress picked while seeking, in seek-bar units (0 to max), not time.
	 */
	private int mnSeekPos = 0;
	private boolean mbPlaying = false;
	private int mnVolume = 0;
	private boolean mbMute = false;
	private Timer mTimer = null;
	private TimerTask mTask = null;
	private Handler mHandler = null;
	/**
	 * Time the popup was last shown or refreshed; checkWndDismiss hides the popup once this is
	 * more than 5000 ms old.
	 */
	private long mlLastShowWndTime = 0;
	private PopupWindow mPopupWindow;
	private String mStrUrl = "";
	private boolean mbPlayerMode = false;

	/**
	 * initControler must run before any call to setControlVisible, onKeyDown or checkWndDismiss,
	 * because they all dereference the popup it builds.
	 */
	public VJTVPlayerUI(VJTVActivity main, SurfaceView surface,
			EPGPlayerInterface player) {
		mbPlaying = true;
		mbMute = false;
		mbKeydownVol = false;

		mVJTVMainWnd = main;
		mSurface = surface;
		mPlayer = player;
		
		initView();
		initControler();
	}
	
	public void setUrl(String url) {
		mStrUrl = url;
	}
	
	protected VJTVActivity getMainWnd() {
		return mVJTVMainWnd;
	}


	public void setControlVisible(boolean bVisible) {
		// The controller only opens while the player is playing or paused; otherwise this takes the
		// hide branch.
		if(bVisible && mPlayer != null && (mPlayer.isPlaying() || mPlayer.isPaused())) {
			if (!mPopupWindow.isShowing()) {
				// The refresh timer runs only while the popup is up, so it is started here and
				// stopped on dismiss.
				startCheckTimeHandler();
				mPopupWindow.showAtLocation(mSurface, Gravity.BOTTOM, 0, 0);
			}
			// Set on every visible request, even when the popup is already showing, so each key
			// press restarts the five-second countdown.
			mlLastShowWndTime = System.currentTimeMillis();
		} else {
			if(mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				stopCheckTimeHandler();
			}
			// Backdated by the full timeout so the popup counts as expired right away.
			mlLastShowWndTime = System.currentTimeMillis() - 5000;
		}
	}

	protected void initView() {
		mSurface.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setControlVisible(true);
			}
		});
		
		mHandler = new PlayerHandler();
	}

	protected void initControler() {
		LayoutInflater layoutInflater = (LayoutInflater) getMainWnd().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_controller, null);
		mPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);

		mTvTimePos = (TextView) popupView
				.findViewById(R.id.time);
		mSeekBar = (SeekBar) popupView
				.findViewById(R.id.line);
		mSeekBar.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Returning false leaves the seek bar free to move its progress. That change
				// reaches onProgressChanged with the seek flag already set.
				if ((event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)))
				{
					Log.d("JumpTV", "SeekBar onKeyDown:" + keyCode);
					setKeydownSeek(true);
				} 
				else if ((event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)))
				{
					Log.d("JumpTV", "SeekBar onKeyUp:" + keyCode);
					setKeydownSeek(false);
				}
				return false;
			}});
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the flag was set. Example: progress 50 of max 100 with duration
				// 120000 gives seekTo(60000). Live streams are not seeked, and for them the flag
				// stays set because of the early return.
				if(isKeydownSeek())
				{
					setControlVisible(true);
					if(mPlayer == null || mPlayer.isLiveStream())
					{
						return;
					}
					mPlayer.seekTo(mSeekBar.getProgress()
							* mPlayer.getDuration() / seekBar.getMax());
				} 
				setKeydownSeek(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				setKeydownSeek(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Ignores progress set by the periodic refresh, since the refresh only calls
				// setProgress while the flag is clear.
				if(isKeydownSeek()) {
					setControlVisible(true);
					mnSeekPos = progress;
					if(mPlayer != null && mPlayer.isLiveStream() == false)
					{
						mPlayer.seekTo(mPlayer.getDuration()
								* progress / seekBar.getMax());
					}
				}
			}
		});
		mBtnPlayPause = (ImageButton) popupView
				.findViewById(R.id.play);
		mBtnPlayPause.setImageResource(R.drawable.pause_selector);
		mBtnPlayPause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setControlVisible(true);
				// The icon is picked from the state before pausePlay toggles it: a playing stream
				// gets the play icon. The next timer tick corrects it from the real state.
				if (mPlayer.isPlaying()) {
					mBtnPlayPause.setImageResource(R.drawable.play_selector);
				} else {
					mBtnPlayPause.setImageResource(R.drawable.pause_selector);
				}
				mPlayer.pausePlay();
			}
		});

		// Focusable so the popup's views receive D-pad keys.
		mPopupWindow.setFocusable(true);

		mTvTimePos.setFocusable(false);
	}

	protected void setMute(boolean mute) {
		mbMute = mute;
	}
	protected boolean isMute() {
		return mbMute;
	}

	protected boolean isKeydownVol() {
		return mbKeydownVol;
	}
	protected void setKeydownVol(boolean keydown) {
		mbKeydownVol = keydown;
	}

	protected boolean isKeydownSeek() {
		return mbKeydownSeek;
	}
	public void setPlayerMode(boolean playerMode) {
		mbPlayerMode = playerMode;
	}
	public boolean isPlayerMode() {
		return mbPlayerMode;
	}
	protected void setKeydownSeek(boolean keydown) {
		mbKeydownSeek = keydown;
	}

	
	public void start() {
		// A null or empty URL does nothing, so any current playback is left untouched.
		if(mStrUrl != null && mStrUrl.length() != 0) {
			Log.d("JumpTV", "mediaplayer start to stop.");
			stop();
			Log.d("JumpTV", "mediaplayer start to stop end.");
			if(mPlayer != null) {
				mPlayer.setFullScreen(true);
				mPlayer.play(mStrUrl);
			} else {
				Log.d("JumpTV", "mPlayer == null");
			}
		}
	}
	
	public void stop() {
		if(mPlayer != null && mPlayer.isPlaying()) {
	        Log.d("JumpTV", "mediaplayer stop.");
			mPlayer.stop();
			Log.d("JumpTV", "mediaplayer stop end.");
		}
	}
	
    public void startCheckTimeHandler() {
    	// The null check keeps repeated calls from stacking timers.
    	if (null == mTimer) {
			mTimer = new Timer();
	        mTask = new ProgressTimer(new ProgressHandler(getMainWnd().getMainLooper()));
	        // First run is immediate, then every 800 ms on the Timer's own thread. The
	        // ProgressHandler on the main looper moves the UI work back onto that thread.
	        mTimer.schedule(mTask, 0, 800);
		}
    }
    
    public void stopCheckTimeHandler() {
        if (null != mTimer) {
        	// Both are nulled so a later startCheckTimeHandler can create a fresh pair.
        	mTask.cancel();
			mTimer.cancel();
			mTask = null;
			mTimer = null;
		}
    }

	/**
	 * Hides the controller once it has been shown for more than five seconds.
	 */
	protected void checkWndDismiss() {
		// Runs on each timer tick.
		if(mPopupWindow.isShowing()) {
			long lNow = System.currentTimeMillis();
			if(lNow - mlLastShowWndTime > 5000)
				setControlVisible(false);
		}
	}
	
	/**
	 * Returns false only for BACK while the popup is showing. Every other key, handled or not,
	 * returns true.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		Log.d("JumpTV", "onKeyDown:" + keyCode);
		if(mPopupWindow.isShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
			setControlVisible(false);
		}
		else {
			rc = true;
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				setControlVisible(false);
				break;
			case KeyEvent.KEYCODE_MENU:
				// MENU toggles the popup, but only in player mode.
				if(isPlayerMode())
					setControlVisible(!mPopupWindow.isShowing());
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Outside player mode, D-pad keys only refresh an already visible popup, extending
				// its countdown.
				if(isPlayerMode() || mPopupWindow.isShowing())
					setControlVisible(true);
				break;
			default:
				break;
			}
		}
		return rc;
	}

	class ProgressTimer extends TimerTask {
		private ProgressHandler progressHandler;

		public ProgressTimer(ProgressHandler progressHandler) {
			super();
			this.progressHandler = progressHandler;
		}

		@Override
		public void run() {
			// Runs off the UI thread, so it only posts message 0 for the handler to process.
			progressHandler.sendEmptyMessage(0);
		}
	}

	
	/**
	 * Constructed with no looper argument, so it binds to the looper of the thread that built this
	 * UI.
	 */
	class PlayerHandler extends android.os.Handler{
		@Override
		public void handleMessage(Message msg) {  
            switch (msg.what) {  
            // An action passes arg1 to doAction. A player event starts or stops the progress timer
            // depending on arg1.
            case VJMediaMsg.PLAYER_MSG_ACTION:
            	mPlayer.doAction(msg.arg1);
				break;
            case VJMediaMsg.PLAYER_MSG_JS:
            	Log.d("JumpTV", "recv player event:" + msg.arg1);
				switch(msg.arg1)
				{
					case EPGPlayerInterface.PS_OPENED:
						// An opened event starts the timer even while the popup is hidden, so
						// ticks run without a visible controller.
						startCheckTimeHandler();
						break;
					case EPGPlayerInterface.PS_COMPLETE:
					case EPGPlayerInterface.PS_ERROR:
						stopCheckTimeHandler();
						break;
				}
            	break;
            }
		}
	}
	
	class ProgressHandler extends Handler {
		private final int EVENT_EXIT_WND = 0x100;

		public ProgressHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				if(mPlayer != null) {
					// Divided by 1000 and formatted as seconds. Example: a duration of 3725000
					// gives 3725 s, which is 1 h, 2 min, 5 s, shown as "01:02:05".
					double ddDur = mPlayer.getDuration() / 1000;
					double ddCur = mPlayer.getCurrentPosition() / 1000;

					int dDur = (int) ddDur;
					int nDurHour = dDur / 3600;
					int nDurSecond = dDur % 60;
					int nDurMin = (dDur / 60) % 60;

					if(isKeydownSeek()) {
						// While seeking, the displayed time follows the bar. Example: seek
						// position 25 of max 100 with 3725 s gives 931.25 s, shown as "00:15:31".
						ddCur = mnSeekPos * ddDur / mSeekBar.getMax();
					}

					String stDur;
					// The hour format is chosen from the duration alone, so the current time and
					// the duration always share one format.
					boolean bHour = nDurHour > 0;
					if(bHour)
						stDur = String.format("%02d:%02d:%02d", nDurHour, nDurMin, nDurSecond);
					else
						stDur = String.format("%02d:%02d", nDurMin, nDurSecond);


					// Current divided by duration, scaled to the bar. Example: 931 of 3725 s on a
					// max of 100 gives progress 24.
					double ratio = ddCur / ddDur;
					int barProgress = (int) (mSeekBar.getMax() * ratio);
					if(!isKeydownSeek())
						mSeekBar.setProgress(barProgress);

					int dCur = (int) ddCur;
					int nCurHour = dCur / 3600;
					int nCurMin  = (dCur / 60) % 60;
					int nCurSecond = dCur % 60;
					String stCur;
					if(bHour)
						stCur = String.format("%02d:%02d:%02d", nCurHour, nCurMin, nCurSecond);
					else
						stCur = String.format("%02d:%02d", nCurMin, nCurSecond);

					mTvTimePos.setText(stCur + "/" + stDur);

					// The icon is reset from the player's real state on each tick, overriding the
					// guess made on click.
					int iconRes = R.drawable.play_selector;
					boolean bPlay = mPlayer.isPlaying();
					if (bPlay) {
						iconRes = R.drawable.pause_selector;
					}
					mBtnPlayPause.setImageResource(iconRes);

				}

				// The auto-hide check runs on every tick, even when there is no player.
				checkWndDismiss();

				break;
			}

			super.handleMessage(msg);

		}
	}
}
