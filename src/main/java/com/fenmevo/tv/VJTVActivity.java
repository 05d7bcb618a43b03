/*
 * Runs a full-screen TV screen that shows a web program guide in a WebView, or plays a URL passed
 * in the launch intent in a native player. onCreate starts a version check, builds the views and
 * the three JavaScript bridge objects, then picks web mode or player mode from the intent. In web
 * mode the first guide URL is loaded and probed on a worker thread. After repeated failures it
 * falls back to a second URL, then to a bundled not-found image. A connectivity receiver retries
 * the load when the network returns. Remote keys are turned into DOM keydown events dispatched
 * into the page, and messages from the bridges reach the main thread through TVHandler.
 */
package com.fenmevo.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatix.config.Config;
import com.selsatix.config.KeyCodeExchange;
import com.selsatix.settings.ServerInfoReq;
import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.js.EPGDBInterface;
import com.selsatix.vjmedia.js.EPGPlayerInterface;
import com.selsatix.vjmedia.settings.DataManager;
import com.selsatix.vjmedia.update.VersionDetection;
import com.selsatix.vjmedia.update.VersionUpdate;
import com.selsatix.vjmedia.util.NetworkState;
import com.selsatix.vjmedia.util.SystemInfo;
import com.selsatix.vjmedia.util.VJMediaMsg;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Implements the server-list callback so that loadEPG can ask ServerInfoReq for guide URLs when
 * none is stored, and resume through checkMode once they arrive.
 */
public class VJTVActivity extends Activity implements ServerInfoReq.ServerReqCallback{
	public WebView				mWebCtrl = null;
	private SurfaceView 		mVideoView = null;
	private VersionDetection 	mVersionUpdate = null;
	private ProgressDialog		mLoadingBar;
	private ProgressDialog		mStartingBar;
	private Handler				mHandler;
	private EPGBrowserInterface	mEPGBrowser = null;
	private EPGPlayerInterface 	mEPGPlayer = null;
	private EPGDBInterface		mEPGDB = null;
	/**
	 * Set once a guide URL has been handed to the WebView by loadEPG or openSecondEPG.
	 * showNetTipDialog and NetstateReceiver read it to skip the no-network dialog and a second
	 * load.
	 */
	private boolean				mLoadEPG = false;
	private NetstateReceiver 	mNetstateRec = null;
	/**
	 * Time and count of the last back presses, used by onKeyDown to detect two presses within 2000
	 * ms.
	 */
	private long  				mLastBackKeyEventTime = 0;
	private long				mBackKeyEventCount = 0;
	private VJTVPlayerUI	 	mPlayerUI = null;
	/**
	 * True when the intent carried no URL, so the guide page is shown; false when the URL is
	 * played directly by the full player.
	 */
	private boolean	 			mbWebMode = true;
	/**
	 * Gates the splash handler: while false, STOPSPLASH is re-posted every SPLASHTIME ms instead
	 * of hiding the splash.
	 */
	private boolean	 			mbLoadWeb = true;
	/**
	 * Cleared by getExtraData when the intent extra "params" equals "vod", ignoring case.
	 */
	private boolean				mbLiveEPG = true;
	private FrameLayout 		mContentView;
	private FrameLayout 		mFullscreenContainer;
	/**
	 * Full-screen view handed over by the page through onShowCustomView; null while none is shown,
	 * which is how a second request is detected.
	 */
	private View				mCustomView = null;	
	private Animation   		mMyAnimation_Alpha;
	private Animation   		mAnimationGone;
	private TextView   			mSplashTv;
	private LinearLayout  		mSplash;
	private static final int  	STOPSPLASH = 0;
	private static final long 	SPLASHTIME = 1000;

	/**
	 * On STOPSPLASH, fades out and hides the splash layout once mbLoadWeb is true; otherwise it
	 * polls again after 1000 ms.
	 */
	private Handler mSplashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				if (mbLoadWeb) {
					mSplash.startAnimation(mAnimationGone);
					mSplash.setVisibility(View.GONE);
				}
				else {
					sendEmptyMessageDelayed(STOPSPLASH, SPLASHTIME);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
    /**
     * Order matters here. mHandler must exist before VersionDetection and initView hand it out.
     * initView must run before initWeb, which registers the bridge objects initView creates.
     * getExtraData must set the mode before checkMode acts on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        setContentView(R.layout.activity_vjtv);
        
        mHandler = new TVHandler();
        // The check reports back through mHandler; the UPDATE_MSG_ASK case in TVHandler later
        // reads title, file path, name and force flag from this object.
        mVersionUpdate = new VersionDetection(getBaseContext(), "http://update.example/app/version.json", getPackageName(), mHandler);
        mVersionUpdate.checkUpdate();
                
        initView();
		initWeb();
		getExtraData();
		checkMode();
    }
	
	protected boolean isLiveEPG() {
		return mbLiveEPG;
	}

	protected void setLiveEPG(boolean bLive) {
		this.mbLiveEPG = bLive;
	}
	
	/**
	 * A data URI takes priority over extras; otherwise the URL is read from the extra keyed by the
	 * R.string.open_url text. For example, extras with an empty URL and params "VOD" give web mode
	 * with mbLiveEPG false, while a data URI gives player mode.
	 */
	protected void getExtraData() {		
		Intent i = this.getIntent();
		Uri ui = i.getData();
		
		if (ui != null && ui.toString().length() > 0) {
			initFullPlayer(ui.toString());
		}
		else {
			String strUrl = "";
			if (i != null) {
				Bundle bd = i.getExtras();
				if (bd != null) {
					strUrl = bd.getString(getResources().getString(R.string.open_url));
					String strParam = bd.getString("params");
					if (strParam != null && strParam.equalsIgnoreCase("vod")) {
						setLiveEPG(false);
					}
				}
			}
			initFullPlayer(strUrl);
		}
	}
	
	protected boolean isWebMode() {
		return mbWebMode;
	}
	protected boolean isPlayerMode() {
		return !mbWebMode;
	}
	
	/**
	 * Keeps the player UI's mode in step with the activity; before mPlayerUI exists only the flag
	 * changes.
	 */
	protected void setWebMode(boolean bWeb) {
		mbWebMode = bWeb;
		if (mPlayerUI != null) {
			mPlayerUI.setPlayerMode(isPlayerMode());
		}
	}
		
	/**
	 * Also re-run from ServerReqSucceed after a server list arrives, so in web mode it reaches
	 * loadEPG a second time with the new URLs.
	 */
	protected void checkMode() {
		if (isWebMode()) {
			mWebCtrl.setVisibility(View.VISIBLE);
			checkEPGLoad();
		}
		else {
			mWebCtrl.setVisibility(View.GONE);
			playFullPlayer();
		}
	}
	
	/**
	 * Creates the player UI only once, reusing the mEPGPlayer built in initView; a null or empty
	 * URL selects web mode, any other text selects player mode.
	 */
	protected void initFullPlayer(String strUrl) {
		if (mPlayerUI == null) {
			mPlayerUI = new VJTVPlayerUI(this, mVideoView, mEPGPlayer);
		}
		
		if (strUrl == null || strUrl.length() == 0) {
			setWebMode(true);
		}	
		else {
			setWebMode(false);
		}
		
		mPlayerUI.setUrl(strUrl);
	}
	
	protected void playFullPlayer() {
		if (mPlayerUI != null) {
			mPlayerUI.start();
		}
	}
		
	
	private void writeUrlTime(String strUrl, boolean bBegin) {
		return;
	}
	
	

	private String getTimeString(long lTime) {
		long l;
		if (lTime == 0) {
			l = System.currentTimeMillis();	
		}
		else {
			l = lTime;
		}
		Date dt = new Date();
		dt.setTime(l);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		return sdf.format(dt);
	}
	
    private boolean isFlashPlayerInstalled() {
        List<PackageInfo> infoList = this.getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
        for (PackageInfo info : infoList) {
            if ("com.adobe.flashplayer".equals(info.packageName)) {
                return true;
            }
        }
        return false;
    }

    private AlertDialog mTipDialog = null;
    /**
     * Shown only while no guide load has started. The negative button clears mTipDialog so
     * NetstateReceiver does not dismiss a dialog that is already gone.
     */
    private void showNetTipDialog(){
    	if (!isEPGLoaded()) {
			AlertDialog.Builder tipbuilder = new AlertDialog.Builder(this);		
			String strTitle = getString(R.string.net_set_title);
			String strMsg = getString(R.string.net_set_notvalid);
			String strSet = getString(R.string.net_set_btn_set);
			String strCancel = getString(R.string.net_set_btn_cancel);
			mTipDialog = tipbuilder.setTitle(strTitle).setMessage(strMsg)
			   .setPositiveButton(strSet, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					int sdkVersion = SystemInfo.getPhoneAndroidSDK();  
					// Above API 10 the system wireless-settings action is used; on older releases
					// the settings screen is opened by explicit component name.
					if(sdkVersion > Build.VERSION_CODES.GINGERBREAD_MR1){
						intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);  
					}else{ 
						intent = new Intent();  
						ComponentName component = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");  
						intent.setComponent(component);  
						intent.setAction(Intent.ACTION_VIEW);  
					}
					startActivity(intent);	
				}
			}).setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mTipDialog = null;
				}
			}).create();
			mTipDialog.show();
    	}
    }
	
    /**
     * Without a network it registers the connectivity receiver so a reconnect triggers loadEPG. It
     * also schedules the tip dialog for 90000 ms (90 s) later. That runnable is never cancelled;
     * showNetTipDialog itself skips the dialog if a load has started by then.
     */
    void checkEPGLoad() {
    	if (NetworkState.isNetworkConnected(this)) {
        	loadEPG();
        } else {
        	initConnectionReciever();
        	
        	mHandler.postDelayed(new Runnable(){
        		public void run(){
        			showNetTipDialog();
        		}
        	}, 90000);
        }    	
	}
	
	/**
	 * With no stored first URL it asks the server list instead, and the callbacks continue the
	 * flow. Otherwise it loads the page, starts the validity probe, marks the guide as loaded and
	 * stops listening for connectivity changes.
	 */
	void loadEPG() {
		String strURL = mEPGBrowser.getFirstEPG();
		if (strURL == null || strURL.isEmpty()) {
			Log.d("VJMedia", "Query server for EPGs");
			ServerInfoReq	sir = new ServerInfoReq("http://serverlist.example", this);
			sir.startReq();	
		}else{
			if (mStartingBar != null && mStartingBar.isShowing()) {
				mStartingBar.hide();
				mStartingBar.dismiss();
				mStartingBar = null;
			}
			
			String strMac = mEPGBrowser.getMac();
			if (strMac != null && strMac.length() > 0) {
				strURL = strURL + "?mac=" + strMac;
			}
			Log.d("VJMedia", "Open First EPG");       	
			writeUrlTime(strURL, true);
			mWebCtrl.loadUrl(strURL);
			
			checkFirstEPGValid();

			mLoadEPG = true;

			// mLoadingBar is dismissed and nulled in onPageFinished, so this show happens only
			// until the first page has finished.
			if (mLoadingBar != null) {
				mLoadingBar.show();
			}
			
			uninitConnectionReciever();
		}
	}
	
	/**
	 * Count consecutive failed probes of each URL; a successful probe resets them to 0.
	 */
	private int m_nFirstEPGLoadNum = 0;
	private int m_nSecondEPGLoadNum = 0;
	/**
	 * Probes the first URL on a new thread. After one failure it posts loadEPG, which starts
	 * another probe. After the second failure the same happens. The third failure makes the count
	 * 3, which is above 2, so the second URL is opened. The first URL is therefore tried three
	 * times before switching.
	 */
	void checkFirstEPGValid(){
		new Thread(){
			public void run(){
				String strURL = mEPGBrowser.getFirstEPG();
				if(strURL == null || strURL.isEmpty()){
					strURL = "http://epg-first.example";
					Log.d("JumpTV", "First EPG use default!");
				}
				if(checkEPGValid(strURL) == false){
					Log.d("JumpTV", "First EPG is not valid");
					++m_nFirstEPGLoadNum;
					if(m_nFirstEPGLoadNum > 2) {
						// Posted to mHandler because WebView calls have to run on the main thread,
						// not on this worker thread.
						mHandler.post(new Runnable() {
							public void run(){
								openSecondEPG();
							}
						});
					}
					else{
						mHandler.post(new Runnable() {
							public void run(){
								Log.d("JumpTV", "Try to load First EPG again");
								loadEPG();
							}
						});
					}
				}
				else{
					m_nFirstEPGLoadNum = 0;
				}
			}
		}.start();  
	}
	
	/**
	 * Same retry pattern as the first URL: three failed probes lead to openNotFoundEPG, and one
	 * success resets both counters.
	 */
	void checkSecondEPGValid(){
		new Thread(){
			public void run(){
				String strURL = mEPGBrowser.getSecondEPG();
				if(strURL == null || strURL.isEmpty()){
					strURL = "http://epg-second.example";
					Log.d("JumpTV", "Second EPG use default!");
				}
				if(checkEPGValid(strURL) == false){
					Log.d("JumpTV", "Second EPG is not valid");
					++m_nSecondEPGLoadNum;
					if(m_nSecondEPGLoadNum > 2) {
						mHandler.post(new Runnable() {
							public void run(){
								openNotFoundEPG();
							}
						});
					}
					else{
						mHandler.post(new Runnable() {
							public void run(){
								Log.d("JumpTV", "Try to load Second EPG again");
								openSecondEPG();
							}
						});
					}
				}
				else{
					m_nSecondEPGLoadNum = 0;
					m_nFirstEPGLoadNum = 0;
				}
			}
		}.start();  
	}
	
	/**
	 * Blocking HTTP GET, so it is only called from the worker threads above. It returns true only
	 * for status 200; a failed request, any other code or any exception gives false.
	 */
	boolean checkEPGValid(String httpUrl){
		boolean bReturn = false;
		try{
			HttpClient	client = new DefaultHttpClient();
			// Only the connection timeout is set (20000 ms); no read timeout is configured here.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 20 * 1000);
			HttpGet get = new HttpGet(httpUrl);
			
			HttpResponse res = null;
			try{
				res = client.execute(get);
			}catch(Exception e){
				Log.d("JumpTV", e.toString());
			}
			
			if(res != null){
				int nCode = res.getStatusLine().getStatusCode();
				Log.d("JumpTV", "EPG code:" + nCode);
				if (nCode == HttpStatus.SC_OK) {
					bReturn = true;
				}
			}
			// Releases the client's connections once the status has been read.
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.e("JumpTV", "checkEPGValid catch exception:" + e.getMessage());
		} 			
		return bReturn;
	}
	
	/**
	 * Like loadEPG but for the second URL, with a default when none is stored. It shows no loading
	 * bar and leaves the connectivity receiver as it is.
	 */
	public void openSecondEPG(){
		String strURL = mEPGBrowser.getSecondEPG();
		if(strURL == null || strURL.isEmpty()){
			strURL = "http://epg-second.example";
			Log.d("JumpTV", "Open Second EPG use default");
		}
		
		String strMac = mEPGBrowser.getMac();
		if (strMac != null && strMac.length() > 0) {
			strURL = strURL + "?mac=" + strMac;
		}
		writeUrlTime(strURL, true);
		mWebCtrl.loadUrl(strURL);
		
		Log.d("JumpTV", "Load Second EPG");
		checkSecondEPGValid();
		mLoadEPG = true;
	}
	
	/**
	 * Shows the bundled not-found image and dismisses the starting dialog. It registers the
	 * connectivity receiver again without changing mLoadEPG.
	 */
	void openNotFoundEPG() {
		String strURL = "file:///android_asset/notfound.png";
		if (mStartingBar != null) {
			mStartingBar.dismiss();
			mStartingBar = null;
		}
		writeUrlTime(strURL, true);
		mWebCtrl.loadUrl(strURL);
		initConnectionReciever();
	}
	
	/**
	 * Guarded by the null check so at most one receiver is registered at a time.
	 */
	protected void initConnectionReciever() {
        if(mNetstateRec == null){
        	mNetstateRec = new NetstateReceiver();
        	IntentFilter intentFilter = new IntentFilter();
        	intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetstateRec, intentFilter);
        }   
	}
	
	/**
	 * Clearing the field makes repeated calls harmless; unregistering the same receiver twice
	 * would throw IllegalArgumentException.
	 */
	protected void uninitConnectionReciever() {
		if(mNetstateRec != null) {
			unregisterReceiver(mNetstateRec);
		}
		mNetstateRec = null;
	}
	
	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	            
	        case R.id.menu_settings:
	            Intent i = new Intent(this, SettingsActivity.class);
	            startActivity(i);
	            break;

	        case R.id.menu_exit:
	            finish();
	            break;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}

    /**
     * Builds the video surface, the full-screen container, the bridge objects and both progress
     * dialogs. The starting dialog is shown at the end and stays up until loadEPG or
     * openNotFoundEPG dismisses it.
     */
    @SuppressWarnings("deprecation")
	public void initView(){
    	
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mVideoView = (SurfaceView)findViewById(R.id.videoCtrl);
        // The page's full-screen video is shown in mFullscreenContainer, over the hidden content.
        mContentView = (FrameLayout)findViewById(android.R.id.content);
        mFullscreenContainer = new FrameLayout(this);
        ((FrameLayout)getWindow().getDecorView()).addView(mFullscreenContainer);
        mVideoView.setFocusable(false);
        mVideoView.setFocusableInTouchMode(false);

		mEPGDB = new EPGDBInterface(getBaseContext());
		mEPGBrowser = new EPGBrowserInterface(this, mHandler, mEPGDB);
		mEPGBrowser.setUpdateAddress("http://update.example/app/version.json");
		// Publishes the browser bridge through Config so other code can reach the same instance.
		Config.setBrowserInterface(mEPGBrowser);
		
		// Display.getWidth and getHeight are deprecated, hence the SuppressWarnings on this
		// method.
		int nScreenX = getWindowManager().getDefaultDisplay().getWidth();
		int nScreenY = getWindowManager().getDefaultDisplay().getHeight();
		
		// Add the status bar height, read from the internal dimension resource
		try {
			// Any reflection failure only prints a stack trace and leaves nScreenY as the display
			// reported it.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int nResId = Integer.parseInt(field.get(obj).toString());
			int nStatusBarHeight = getResources().getDimensionPixelSize(nResId);
			Log.d("JumpTV", "nScreenY:" + nScreenY + " height:" + nStatusBarHeight);
			// Example: a reported height of 672 with a 48-pixel bar gives 720; a reported height
			// of exactly 720 is left unchanged.
			if (nScreenY != 720)
				nScreenY += nStatusBarHeight;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		

		mVideoView.layout(0, 0, nScreenX, nScreenY);
		// Only logs and returns false, so keys pass on to normal handling.
		mVideoView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d("VJMedia", "VideoView onKey keyCode:" + keyCode + " event keycode:" + event.getKeyCode());
				return false;
			}
		});

		// The player receives mHandler for its messages and the screen size computed above; the
		// second argument is null.
		mEPGPlayer = new EPGPlayerInterface(mVideoView, null, mHandler, nScreenX, nScreenY);
		mEPGPlayer.setMainWnd(getBaseContext());
		mEPGPlayer.setUseLocalPlayer(true);
		
		mLoadingBar = new ProgressDialog(this);
		String strTitle = getString(R.string.ui_loading);
		String strWait = getString(R.string.ui_wait);
		mLoadingBar.setTitle(strTitle);
		mLoadingBar.setMessage(strWait);
		mLoadingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mStartingBar = new ProgressDialog(this);
		String strStartTitle = getString(R.string.ui_starting);
		String strStartWait = getString(R.string.ui_wait);
		mStartingBar.setTitle(strStartTitle);
		mStartingBar.setMessage(strStartWait);
		mStartingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		mStartingBar.show();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mWebCtrl.onPause();
        if (mEPGPlayer != null) {
        	mEPGPlayer.onPause();
        }
     }

    @Override
    protected void onResume() {
        super.onResume();
        mWebCtrl.onResume();
        if (mEPGPlayer != null) {
        	mEPGPlayer.onResume();
        }
    }

    /**
     * Called before WebView back navigation; the player is stopped only if it reports being
     * opened.
     */
    protected void checkPlayerStop() {
		if (mEPGPlayer != null && mEPGPlayer.isOpened()) {
			Log.d("VJMedia", "UI Stop Player");
			mEPGPlayer.stop();
		}
    }
    
    private void initToast(String strMsg){
    	View toastRoot = getLayoutInflater().inflate( R.layout.custom_toast, null);
    	
    	TextView message = (TextView) toastRoot.findViewById(R.id.message);
    	message.setText(strMsg);
    	
    	Toast toastStart = new Toast(this);
    	toastStart.setGravity(Gravity.BOTTOM, 0, 10);
    	toastStart.setDuration(2000);
    	toastStart.setView(toastRoot);
    	toastStart.show();
    }
    
    /**
     * Only the OK button finishes the activity; any other button id is ignored.
     */
    private void showExitAlert(){
    	ExitDialog dlg = new ExitDialog(this, new ExitDialog.OnExitDialogListener(){
    		
			@Override
			public void onBtnClick(int nID) {
				switch(nID){
				case ExitDialog.OnExitDialogListener.DLG_ID_OK:
					finish();
					break;
				default:
					break;
				}
			}
				
    	});
    	
    	dlg.show();
    }
    
    /**
     * Returning true consumes the key. The back key is first checked for a double press. It then
     * goes either to the page or to WebView history. Other keys go to the page, then the player
     * UI, then default handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bKeyProcessed = true;

    	Log.d("JumpTV", "keycode is:" + keyCode);
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		// a second back press within two seconds asks to exit
    		if(System.currentTimeMillis() - mLastBackKeyEventTime < 2000){
    			// Trace: a first press at time t sets the count to 1. A second press before t+2000
    			// finds the count above 0, resets it and opens the exit dialog without navigating.
    			// A second press at t+2500 only starts a new count of 1.
    			if(mBackKeyEventCount > 0) {
    				mBackKeyEventCount = 0;
    				showExitAlert();
    				return bKeyProcessed;
    			}
    			++mBackKeyEventCount;
				Log.d("VJMedia", "back count:" + mBackKeyEventCount + " to show dialog");
				mLastBackKeyEventTime = System.currentTimeMillis();
    		}
    		else{  
    			mBackKeyEventCount = 1;
    			mLastBackKeyEventTime = System.currentTimeMillis();
    		}    		
    		
    		// When the page handles back itself, keyCode 8 is dispatched to it and false is
    		// returned.
    		if(mEPGBrowser != null && mEPGBrowser.isBackSelfControl()) {
    			parserWebKey(keyCode, event);
    			bKeyProcessed = false;
    		}
    		else{
				// Without history the key is still reported as consumed, so nothing else happens.
				if (mWebCtrl.canGoBack()) {
					checkPlayerStop();
			    	mWebCtrl.goBack();
				}    		
			}
 		}
 		else {
 			// Stop and play/pause are offered to the page first. They end here only if
 			// parserWebKey's flag is true and the page claims key self control.
 			if (keyCode==KeyEvent.KEYCODE_MEDIA_STOP || keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				Log.d("VJMedia", "keyCode==" + keyCode );
 				if(parserWebKey(event.getKeyCode(), event) && mEPGBrowser != null && mEPGBrowser.isKeySelfControl()) {
 					return bKeyProcessed;
 				}
 			}

			// The else branch runs when mPlayerUI is null or consumed the key. In both cases MENU
			// opens settings and the default handling runs.
			if (mPlayerUI != null && !mPlayerUI.onKeyDown(keyCode, event)) {
				if (keyCode == 505) {
					finish();
				}
			}
			else {
				if (mEPGBrowser != null && keyCode == KeyEvent.KEYCODE_MENU) {
					mEPGBrowser.showSettings();
				}
				
				bKeyProcessed = super.onKeyDown(keyCode, event);
			}
		}
		
		return bKeyProcessed;
	}

	// Maps an Android key code to a JavaScript key code and sends it to the page
	protected boolean parserWebKey(int keyCode, KeyEvent event) { 
    	// The KeyCodeExchange mapping takes priority; the switch below fills in a code only when
    	// it returns 0. The returned flag tells callers whether the key may be treated as
    	// consumed. Example: unmapped DPAD_LEFT dispatches 37 and returns true. A key that hits
    	// default dispatches nothing and returns false.
    	int nSendKey = KeyCodeExchange.getExchangeCode(keyCode);
    	boolean flag = KeyCodeExchange.isCodeSend(keyCode);
    	
    	if (nSendKey == 0) {
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				nSendKey = 8;
				flag = false;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				nSendKey = 38;
				flag = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				nSendKey = 40;
				flag = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				nSendKey = 37;
				flag = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				nSendKey = 39;
				flag = true;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Center is consumed only when the page claims Enter self control. For ESC and F1
				// to F4, the flag keeps the value from isCodeSend.
				nSendKey = 41;
				if(mEPGBrowser != null && mEPGBrowser.isEnterSelfControl()) {
					flag = true;
				}
				else {
					flag = false;
				}
				break;
			case KeyEvent.KEYCODE_ESCAPE:
				nSendKey = 27;
				break;
			case KeyEvent.KEYCODE_F1:
				nSendKey = 112;
				break;
			case KeyEvent.KEYCODE_F2:
				nSendKey = 113;
				break;
			case KeyEvent.KEYCODE_F3:
				nSendKey = 114;
				break;
			case KeyEvent.KEYCODE_F4:
				nSendKey = 115;
				break;
			default:
				flag = false;
				break;
			}
    	}	    	

    	// Sending only on ACTION_DOWN keeps a press from reaching the page twice through its
    	// key-up event.
    	if(nSendKey != 0 && event.getAction()==KeyEvent.ACTION_DOWN) {
    		Log.d("JumpTV", "parserWebKey:" + nSendKey);
    		sendKeyToWeb(nSendKey);
    	}

    	return flag;
	}
	
	/**
	 * Runs a javascript: URL that creates an "Events" event and initialises it as a bubbling,
	 * cancelable "keydown". It sets keyCode and dispatches it on document. TVHandler also uses
	 * this to pass player state codes to the page.
	 */
	protected void sendKeyToWeb(int nSend) {
		Log.d("JumpTV", "Key:" + nSend);
		mWebCtrl.loadUrl("javascript:document.dispatchEvent(evtObj = document.createEvent(\"Events\"), evtObj.initEvent(\"keydown\", true, true), evtObj.keyCode = " + nSend +", evtObj )");
	}
	
	/**
	 * A touch inside the video view's bounds while the player is playing or paused shows the
	 * player controls; the event is always passed on to super.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
 		
		int nX = (int) event.getX();
		int nY = (int) event.getY();
		
		if (mEPGPlayer != null && (mEPGPlayer.isPlaying() || mEPGPlayer.isPaused())) {
			if (mVideoView != null && mPlayerUI != null) {
				if (nX >= mVideoView.getLeft() && nX <= mVideoView.getRight() && nY >= mVideoView.getTop() && nY <= mVideoView.getBottom()) {
					mPlayerUI.setControlVisible(true);
				}
			}
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * The process is killed right after super.finish(), so history, player and receiver cleanup
	 * happens here rather than being left to onDestroy.
	 */
	@Override
	public void finish() {
		mWebCtrl.clearHistory();
		stopPlayer();
		uninitConnectionReciever();
		super.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
    /**
     * Safe to follow an earlier cleanup: uninitConnectionReciever and stopPlayer both null their
     * fields and skip on null.
     */
    @Override
    protected void onDestroy() { 
    	uninitConnectionReciever();
    	stopPlayer();
		if (mEPGBrowser != null) {
	        mEPGBrowser.release();
		}
		
 		if (mLoadingBar != null) {
			mLoadingBar.dismiss();
			mLoadingBar = null;
		}
 		
        super.onDestroy();
    }
    
	/**
	 * After this, mEPGPlayer is null and every later use checks for null first.
	 */
	protected void stopPlayer() {
		if (mEPGPlayer != null) {
    		mEPGPlayer.stop();
    		mEPGPlayer.close();
    		mEPGPlayer = null;
		}
	}
	
	/**
	 * Posts to mHandler so the WebView load runs on the main thread, whichever thread delivers the
	 * callback; ServerReqSucceed also calls it directly for an empty list.
	 */
	@Override
	public void ServerReqFailed() {
		Log.d("JumpTV", "ServerReqFailed to open not found epg");
		mHandler.post(new Runnable() {
			public void run(){
				openNotFoundEPG();
			}
		});
	}
	
	/**
	 * An empty list is treated as failure. Otherwise the first server's name and guide URLs are
	 * stored, and checkMode reruns on the main thread, so loadEPG now finds a first URL.
	 */
	@Override
	public void ServerReqSucceed(ServerList sl) {
		Log.d("JumpTV", "ServerReqSucceed ");
		if (sl.size() == 0) {
			ServerReqFailed();
		}
		else {
			ServerList.ServerInfo si = sl.getFirstItem();
			Log.d("JumpTV", "ServerReqSucceed server: " + si.strServerName + " first:" + si.strFirstEPG + " second:" + si.strSecondEPG);
			mEPGBrowser.setEPGInfo(si.strServerName, si.strFirstEPG, si.strSecondEPG);
			mHandler.post(new Runnable() {
				public void run(){
					checkMode();
				}
			});
		}
	}
	
	/**
	 * Receives messages from the bridge objects and the version check and handles them on the main
	 * thread.
	 */
	class TVHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case VJMediaMsg.PLAYER_MSG_ACTION:
				if(mEPGPlayer != null) {
					mEPGPlayer.doAction(msg.arg1);
				}
				break;
			// Player open starts the UI's time-check handler, and completion or error stops it. In
			// web mode the state code arg1 is also dispatched to the page as a keydown keyCode.
			case VJMediaMsg.PLAYER_MSG_JS:
				switch(msg.arg1) {
				case EPGPlayerInterface.PS_OPENED:
					mPlayerUI.startCheckTimeHandler();
					break;
				case EPGPlayerInterface.PS_COMPLETE:
				case EPGPlayerInterface.PS_ERROR:
					mPlayerUI.stopCheckTimeHandler();
					break;
				}
 				
				if (isWebMode()) {

					Log.d("JumpTV", "receive VJMediaMsg.PLAYER_MSG_JS:" + msg.arg1);
					sendKeyToWeb(msg.arg1);
				}

				break;
			case VJMediaMsg.EPG_MSG_EXIT:
				Log.d("JumpTV", "receive exit!!");
				finish();
				break;
			case VJMediaMsg.UPDATE_MSG_ASK:
				Intent intent = new Intent(VJTVActivity.this, VersionUpdate.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	
				intent.putExtra(getResources().getString(R.string.update_title), mVersionUpdate.getTitle());
				intent.putExtra(getResources().getString(R.string.update_url), mVersionUpdate.getFilePath());
				intent.putExtra(getResources().getString(R.string.update_name), mVersionUpdate.getFileName());
				intent.putExtra(getResources().getString(R.string.update_force), mVersionUpdate.isForceUpdate());
				startActivity(intent);
				break;
			// Settings are not opened while the player is opened, playing or paused.
			case VJMediaMsg.EPG_MSG_SETTINGS:
				if(mEPGPlayer != null
						&& (mEPGPlayer.isPlaying()
							|| mEPGPlayer.isPaused()
							|| mEPGPlayer.isOpened())) {
					break;
				}
				
				Intent intentSet = new Intent(VJTVActivity.this, SettingsActivity.class);
				intentSet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentSet);
				break;
			}
		}
	}
    
    private class WebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			int nSplit = url.lastIndexOf("/");
			if (nSplit > 0) {
				String fileName = url.substring(nSplit + 1);
				Log.d("VJMedia", "download start:" + url + " file:" + fileName);
				Intent intent = new Intent(VJTVActivity.this, VersionUpdate.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	
				intent.putExtra(getResources().getString(R.string.update_url), url);
				intent.putExtra(getResources().getString(R.string.update_name), fileName);
				startActivity(intent);
			}
		}
    	
    }
	
    
    /**
     * Replaces the page's JavaScript dialogs with native dialogs and moves the page's full-screen
     * views into mFullscreenContainer.
     */
    public class MyWebChromeClient extends WebChromeClient {
    	private CustomViewCallback mCustomViewCallback;
    	/**
    	 * Orientation saved when a custom view is shown and re-applied when it is hidden.
    	 */
    	private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		}

		/**
		 * The result is confirmed right after the dialog is shown, so page script continues
		 * without waiting for OK; the dialog cannot be cancelled with back.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,final JsResult result) {
			Log.d("JumpTV", "onJsAlert:" + message);
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			String strTitle = getString(R.string.dlg_alert_title);
			String strOK = getString(R.string.dlg_btn_ok);
			builder.setTitle(strTitle).setMessage(message).setPositiveButton(strOK,null);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					Log.v("onJsAlert","keyCode=="+keyCode+"event="+event);
					return false;
				}
			});
			
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		/**
		 * Each way out resolves the result once: OK confirms, Cancel cancels, and a back-key
		 * cancel also cancels.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			String strTitle = getString(R.string.dlg_confirm_title);
			String strOK = getString(R.string.dlg_btn_ok);
			String strCancel = getString(R.string.dlg_btn_cancel);
			builder.setTitle(strTitle)
					.setMessage(message)
					.setPositiveButton(strOK, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNegativeButton(strCancel,new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											result.cancel();
										}
							});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					});
			
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					Log.v("onJsConfirm","keyCode=="+keyCode+"event="+event);
					return false;
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

		/**
		 * OK returns the edited text to the page; cancelling uses the neutral button, and the
		 * cancel listener also resolves the result.
		 */
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, final JsPromptResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			String strTitle = getString(R.string.dlg_prompt_title);
			String strOK = getString(R.string.dlg_btn_ok);
			String strCancel = getString(R.string.dlg_btn_cancel);
			builder.setTitle(strTitle).setMessage(message);
			final EditText et = new EditText(view.getContext());
			et.setSingleLine();
			et.setText(defaultValue);
			builder.setView(et)
					.setPositiveButton(strOK,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									result.confirm(et.getText().toString());
								}
							})
					.setNeutralButton(strCancel,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									result.cancel();
								}
							});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					});

			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					Log.v("onJsPrompt","keyCode=="+keyCode+"event="+event);
					return false;
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onRequestFocus(WebView view) {
			Log.d("JumpTV", "onRequestFocus");
			super.onRequestFocus(view);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Delegates with the current requested orientation.
			onShowCustomView(view, getRequestedOrientation(), callback);
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,CustomViewCallback callback) {
			// A second custom view is rejected at once through its callback. On SDK levels below
			// 14, as reported by mEPGBrowser, the view is not shown. The orientation saved and
			// then re-applied is the current one; the requestedOrientation argument is not used.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
			}
			else if (mEPGBrowser != null && mEPGBrowser.getAndroidSDK() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Log.d("JumpTV", "onShowCustomView getAndroidSDK>=14");
				mFullscreenContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;
				mOriginalOrientation = getRequestedOrientation();
				
				// Hides the normal content and brings the container to the front so the custom
				// view covers the screen.
				mContentView.setVisibility(View.INVISIBLE);
				mFullscreenContainer.setVisibility(View.VISIBLE);
				mFullscreenContainer.bringToFront();
				
				setRequestedOrientation(mOriginalOrientation);
			}
		}
		
		/**
		 * Makes the content visible even when no custom view is shown; otherwise it removes the
		 * view, hides the container and restores the saved orientation.
		 */
		@Override
		public void onHideCustomView() {
			mContentView.setVisibility(View.VISIBLE);
			if (mCustomView == null) {
				return;
			}
			mCustomView.setVisibility(View.GONE);
			mFullscreenContainer.removeView(mCustomView);
			mCustomView = null;
			mFullscreenContainer.setVisibility(View.GONE);
			
			try {
				// Exceptions from the page's callback are ignored so the orientation is still
				// restored.
				mCustomViewCallback.onCustomViewHidden();
			} catch (Exception e) {
			}
			setRequestedOrientation(mOriginalOrientation);
		}
    }
    
	/**
	 * Needs initView to have run first, since it registers mEPGBrowser, mEPGPlayer and mEPGDB as
	 * JavaScript objects.
	 */
	public void initWeb(){
		mWebCtrl = (WebView) findViewById(R.id.webCtrl);
		
		// Colour 0 is fully transparent, so whatever is drawn below the WebView shows through
		// where the page has no background.
		mWebCtrl.setBackgroundColor(0);
		mWebCtrl.getBackground().setAlpha(2);
		mWebCtrl.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
	    WebSettings settings = mWebCtrl.getSettings();
	    
	    settings.setJavaScriptEnabled(true);
	    settings.setPluginsEnabled(true);
	    settings.setSaveFormData(false);
	    settings.setSavePassword(false);
	    settings.setSupportZoom(false);
	    settings.setBuiltInZoomControls(false);
	    settings.setUseWideViewPort(false);
	    settings.setLoadWithOverviewMode(true);
	    
	    // Low density maps to CLOSE and medium to MEDIUM. High density and any other value, such
	    // as 320 dpi, map to FAR; other values are also logged.
	    int screenDensity = getResources().getDisplayMetrics().densityDpi;
	    WebSettings.ZoomDensity zoomDensity;
	    switch (screenDensity) {
	        case DisplayMetrics.DENSITY_LOW:
	        zoomDensity = WebSettings.ZoomDensity.CLOSE;
	        break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        zoomDensity = WebSettings.ZoomDensity.MEDIUM;
	        break;
	        case DisplayMetrics.DENSITY_HIGH:
	        zoomDensity = WebSettings.ZoomDensity.FAR;
	        break;
	        default:
	        Log.d("VJMedia", "screen density: not defined " + screenDensity);
	        zoomDensity = WebSettings.ZoomDensity.FAR;
	        break;
	       }

	    settings.setDefaultZoom(zoomDensity);  
	    settings.setBuiltInZoomControls(false);
	    
	    // Page script reaches these objects as VJBrowser, VJPlayer and VJDB.
	    mWebCtrl.addJavascriptInterface(mEPGBrowser, "VJBrowser"); 
	    mWebCtrl.addJavascriptInterface(mEPGPlayer, "VJPlayer"); 
	    mWebCtrl.addJavascriptInterface(mEPGDB, "VJDB"); 

		
	    mWebCtrl.requestFocus();
	    DataManager.initSharedConfig(this);
	    DataManager.initSelfConfig(this);

	    mWebCtrl.setWebViewClient(new WebViewClient() {
	        // Every link is loaded in this WebView, and returning true keeps the system from
	        // opening another app for it.
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				writeUrlTime(url, true);
	            view.loadUrl(url);
	            return true;
	        }
	        
	        // The loading dialog is dismissed and nulled on the first finished page, so later
	        // loads show no dialog.
	        @Override
	        public void onPageFinished(WebView view, String url) {
	            if (mLoadingBar != null && mLoadingBar.isShowing()) {
	            	mLoadingBar.hide();
	            	mLoadingBar.dismiss();
					mLoadingBar = null;
	            }
	            
	            writeUrlTime(url, false);
	          
	        }

	        // Returning true keeps the key from the WebView. parserWebKey runs for every key event
	        // and dispatches on key-down as a side effect. Direction keys are also held back when
	        // the page claims direction self control.
	        @Override
	        public boolean shouldOverrideKeyEvent (WebView view, KeyEvent event) {
	        	Log.d("VJMedia", "keyevent:" + event.getKeyCode());
	    		if(parserWebKey(event.getKeyCode(), event) && (mEPGBrowser != null && mEPGBrowser.isKeySelfControl())) {
	    			return true;
	    		}
	    		else if(KeyCodeExchange.isDirectionKey(event.getKeyCode()) && (mEPGBrowser != null && mEPGBrowser.isDirectionSelfControl())){
	    			return true;
	    		}
	    		else {
	    			return super.shouldOverrideKeyEvent(view, event);
	    		}
	        }
	        
	        @Override
	        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
	        	super.onUnhandledKeyEvent(view, event);
	        }
	        
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	Log.d("VJMedia", "onReceivedError:" + errorCode + "\nurl:" + failingUrl + "\ndesc:" + description);
	        }
	        
	        @Override
	        public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler, String host, String realm) { 
	        	Log.d("VJMedia", "onReceivedHttpAuthRequest: host:" + host + " url:" + view.getUrl());
	        	super.onReceivedHttpAuthRequest(view, handler, host, realm);
	        }
	        
	        @Override
	        public void onLoadResource(WebView view, String url) { 
	        	writeUrlTime(url, true);
	        	super.onLoadResource(view, url);
	        }
	        
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) { 
	        	writeUrlTime(url, true);
	        	super.onPageStarted(view, url, favicon);
	        }
	        
	        @Override
	        public void onScaleChanged(WebView view, float oldScale, float newScale) { 
	        	super.onScaleChanged(view, oldScale, newScale);
	        }
	    });
	    
	    mWebCtrl.setWebChromeClient(new MyWebChromeClient());
	    mWebCtrl.setDownloadListener(new WebViewDownLoadListener());
	}
	
	/**
	 * On each connectivity change with an available network, and while no guide load has started,
	 * it dismisses the tip dialog. In web mode it also posts loadEPG to the main thread.
	 */
	class NetstateReceiver extends BroadcastReceiver{
		public NetstateReceiver(){
		}
		
		public void onReceive(Context context, Intent intent){	
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getApplicationContext()
				      .getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
					if (!isEPGLoaded()) {						
						if(mTipDialog != null) {
							mTipDialog.dismiss();
							mTipDialog = null;
						}
						
						if (!mLoadEPG && isWebMode()) {
							mHandler.post(new Runnable(){
								public void run(){
									loadEPG();
								}
							});
						}
					}
				}				
				else {
			        Log.d("JumpTV", "NetstateReceiver onreceive: network isn't available");
				}
		}
	}
	
	public boolean isEPGLoaded() {
		return mLoadEPG;
	}

}
