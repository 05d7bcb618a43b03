/*
 * Exposes Java functions to page script through @JavascriptInterface, so a web page can read and
 * write device settings. Persistent values (user, MAC, boot and network flags, EPG addresses) go
 * through an EPGDBInterface, all in the table named by SELF_SAVEDUSER. Free-form values go to the
 * SharedPreferences from DataManager. When a Handler is given, the constructor binds to a remote
 * ISitvService used for the box MAC and language, and script actions such as exit and settings are
 * posted to that Handler. release() undoes the binding made at construction.
 */
package com.selsatix.vjmedia.js;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fonsview.sitv.ISitvService;
import com.selsatix.vjmedia.config.ApkConfig;
import com.selsatix.vjmedia.settings.DataManager;
import com.selsatix.vjmedia.util.SystemInfo;
import com.selsatix.vjmedia.util.VJMediaMsg;

import java.util.Locale;

public class EPGBrowserInterface {
    protected Context mMainWnd;
    protected Handler mHandler;
    protected EPGDBInterface mDB = null;
    /**
     * Key-handling flags that exist only in memory for this instance; the page sets and reads them
     * through the matching methods below.
     */
    protected boolean mEnableKeySelfControl = false;
    protected boolean mEnableBackSelfControl = false;
    protected boolean mEnableEnterSelfControl = false;
    protected boolean mEnableDirectionSelfControl = false;

    /**
     * Set from Java through setUpdateAddress, which lacks the script annotation, so the page can
     * only read it.
     */
    protected String mStrUpdateUrl = "";
    private ISitvService mRemoteService = null;
    private boolean mbBound = false;
    /**
     * Binding is asynchronous, so mRemoteService stays null until onServiceConnected runs and
     * again after a disconnect; callers fall back to local sources meanwhile.
     */
    private ServiceConnection mRemoteConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mRemoteService = ISitvService.Stub.asInterface(service);
            try
            {
                Log.d(ApkConfig.TAG, "onServiceConnected:" + mRemoteService.getBoxModel());
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mRemoteService = null;
            Log.d(ApkConfig.TAG, "onServiceDisconnected");
        }
    };

    /**
     * The remote service is bound only when a Handler is supplied; with a null Handler no binding
     * is attempted and mbBound stays false.
     */
    public EPGBrowserInterface(Context ct, Handler h, EPGDBInterface dbInterface){
        mMainWnd = ct;
        mHandler = h;
        mDB = dbInterface;
        if(h != null)
        {
            Intent i = new Intent("com.fonsview.sitv.ISitvService").setPackage("com.fonsview.sitv");
            mbBound = ct.bindService(i, mRemoteConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds only when a Handler was given and bindService reported success, matching the
     * conditions under which the constructor bound.
     */
    public void release()
    {
        if(mHandler != null)
        {
            if(mbBound)
            {
                if(mMainWnd != null)
                    mMainWnd.unbindService(mRemoteConnection);
            }
        }
    }
    protected Context getContext(){ return mMainWnd; }
    protected Handler getHandler(){ return mHandler; }

    @JavascriptInterface
    public String getAPKString(){ return "jumptv_{8D3329B9-CE9C-46B2-82EF-78B3ECF87367}_apk"; }

    @JavascriptInterface
    public String getMac()
    {
        // Returns the cached MAC from the database when present. Otherwise it asks the remote
        // service, then falls back to SystemInfo, and stores the result so later calls skip both
        // lookups.
        String strMac;
        boolean bInit = initDB();
        if(!bInit)
            return "";

        strMac = mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_MAC);
        if(strMac == null || strMac.isEmpty()) {
            try
            {
                if(mRemoteService != null)
                    strMac = mRemoteService.getBoxMac();
                // Strips colons from the service's MAC, so 00:11:22:33:44:55 becomes 001122334455.
                if(!strMac.isEmpty())
                    strMac = strMac.replace(":", "");
                Log.d(ApkConfig.TAG, "mRemoteService getmac:" + strMac);
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
            if(strMac == null || strMac.isEmpty())
                strMac = SystemInfo.getMacAddress(this.getContext());

            mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_MAC, strMac);
        }

        return strMac;
    }

    /**
     * Returns an empty string when no SharedPreferences are available or the key is absent.
     */
    @JavascriptInterface
    public String getValue(String strKey)
    {
        String strRet = "";
        SharedPreferences sharedPer = DataManager.getSharedConfig();
        if (sharedPer != null)
            strRet = sharedPer.getString(strKey, "");
        return strRet;
    }

    @JavascriptInterface
    public static void setValue(String strKey, String strValue)
    {
        SharedPreferences sharedPer = DataManager.getSharedConfig();
        if (sharedPer != null)
            sharedPer.edit().putString(strKey, strValue).commit();
    }

    @JavascriptInterface
    public int getAndroidSDK()
    {
        return SystemInfo.getPhoneAndroidSDK();
    }

    @JavascriptInterface
    public void log(String strTag, String strLog)
    {
        Log.d(strTag, strLog);
    }

    /**
     * Posts EPG_MSG_EXIT to the Handler given at construction; the Handler decides what exiting
     * does.
     */
    @JavascriptInterface
    public void exitApp()
    {
        Message msg = new Message();
        msg.what = VJMediaMsg.EPG_MSG_EXIT;
        this.getHandler().sendMessage(msg);
    }

    /**
     * Creates the store lazily on first use, so an instance built with a null EPGDBInterface can
     * still save and read settings.
     */
    protected boolean initDB()
    {
        if (mDB == null) {
            mDB = new EPGDBInterface(this.getContext());
            if (mDB == null)
                return false;
        }
        return true;
    }

    @JavascriptInterface
    public String getUser()
    {
        boolean bInit = initDB();
        if(!bInit)
            return "";
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_SAVEDUSER);
    }

    @JavascriptInterface
    public boolean setUser(String strUser)
    {
        boolean bInit = initDB();
        if (!bInit)
            return false;
        mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_SAVEDUSER, strUser);
        return true;
    }

    @JavascriptInterface
    public boolean isAutoStartAtBoot()
    {
        boolean bInit = initDB();
        // Only a stored value of exactly "1" counts as enabled; a missing entry reads as "" and
        // yields false.
        return bInit && mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_STARTATBOOT).equals("1");
    }

    @JavascriptInterface
    public void setAutoStartAtBoot(boolean bStart)
    {
        boolean bInit = initDB();
        if(bInit)
            mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_STARTATBOOT, bStart?"1":"0");
    }

    @JavascriptInterface
    public boolean isAutoTestNet()
    {
        boolean bInit = initDB();
        return bInit && mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_TESTNET).equals("1");
    }

    @JavascriptInterface
    public void setAutoTestNet(boolean bTest)
    {
        boolean bInit = initDB();
        if(bInit)
            mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_TESTNET, bTest?"1":"0");
    }

    @JavascriptInterface
    public void setEPGInfo(String strName, String strFirst, String strSecond)
    {
        if(initDB()) {
            // The three EPG fields are written as separate rows, so each getter below reads back
            // one of them.
            mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_NAME, strName);
            mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_FIRST, strFirst);
            mDB.saveItem(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_SECOND, strSecond);
        }
    }

    @JavascriptInterface
    public String getEPGName()
    {
        boolean bInit = initDB();
        if(!bInit)
            return "";
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_NAME);
    }

    @JavascriptInterface
    public String getFirstEPG()
    {
        boolean bInit = initDB();
        if(!bInit)
            return "";
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_FIRST);
    }

    @JavascriptInterface
    public String getSecondEPG()
    {
        boolean bInit = initDB();
        if(!bInit)
            return "";
        return mDB.getItemByKey(ApkConfig.SELF_SAVEDUSER, ApkConfig.SELF_EPG_SECOND);
    }

    @JavascriptInterface
    public boolean isKeySelfControl()
    {
        // Each getter and setter of the four flags logs the value, which leaves a trace of what
        // the page asked for.
        Log.d(ApkConfig.TAG, "isKeySelfControl:" + mEnableKeySelfControl);
        return mEnableKeySelfControl;
    }

    @JavascriptInterface
    public void setKeySelfControl(boolean bSelf)
    {
        Log.d(ApkConfig.TAG, "setKeySelfControl:" + bSelf);
        mEnableKeySelfControl = bSelf;
    }

    @JavascriptInterface
    public boolean isBackSelfControl()
    {
        Log.d(ApkConfig.TAG, "isBackSelfControl:" + mEnableBackSelfControl);
        return mEnableBackSelfControl;
    }

    @JavascriptInterface
    public void setBackSelfControl(boolean bSelf)
    {
        Log.d(ApkConfig.TAG, "setBackSelfControl:" + bSelf);
        mEnableBackSelfControl = bSelf;
    }

    @JavascriptInterface
    public boolean isEnterSelfControl()
    {
        Log.d(ApkConfig.TAG, "isEnterSelfControl:" + mEnableEnterSelfControl);
        return mEnableEnterSelfControl;
    }

    @JavascriptInterface
    public void setEnterSelfControl(boolean bSelf)
    {
        Log.d(ApkConfig.TAG, "setEnterSelfControl:" + bSelf);
        mEnableEnterSelfControl = bSelf;
    }

    @JavascriptInterface
    public boolean isDirectionSelfControl()
    {
        Log.d(ApkConfig.TAG, "isDirectionSelfControl:" + mEnableDirectionSelfControl);
        return mEnableDirectionSelfControl;
    }

    @JavascriptInterface
    public void setDirectionSelfControl(boolean bSelf)
    {
        Log.d(ApkConfig.TAG, "setDirectionSelfControl:" + bSelf);
        mEnableDirectionSelfControl = bSelf;
    }

    @JavascriptInterface
    public String getLanguage()
    {
        String strLang = "";
        try
        {
            if(mRemoteService != null) {
                // Maps the service's numeric language codes 1 to 5 to locale strings, and any
                // other code to "unknow".
                int nSt = mRemoteService.getBoxLanague();
                switch (nSt) {
                    case 1:
                        strLang = "zh_CN";
                        break;
                    case 2:
                        strLang = "zh_TW";
                        break;
                    case 3:
                        strLang = "ja_JP";
                        break;
                    case 4:
                        strLang = "ko_KR";
                        break;
                    case 5:
                        strLang = "en_GB";
                        break;
                    default:
                        strLang = "unknow";
                        break;
                }
            }
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
        }
        // Falls back to the device locale only when the service is unbound or the call threw, for
        // example giving en_US.
        if(strLang.isEmpty())
            strLang = Locale.getDefault().toString();
        return strLang;
    }

    @JavascriptInterface
    public void showSettings()
    {
        Message msg = new Message();
        msg.what = VJMediaMsg.EPG_MSG_SETTINGS;
        this.getHandler().sendMessage(msg);
    }

    @JavascriptInterface
    public String getUpdateAddress()
    {
        return mStrUpdateUrl;
    }

    public void setUpdateAddress(String str)
    {
        mStrUpdateUrl = str;
    }

    /**
     * Launches the named activity with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed when mMainWnd
     * is not an Activity. Returns false only when there is no context.
     */
    @JavascriptInterface
    public boolean callApk(String strApk, String strCls)
    {
        if(mMainWnd == null)
            return false;
        Intent tIntent = new Intent();
        ComponentName tComp = new ComponentName(strApk, strCls);
        tIntent.setComponent(tComp);
        tIntent.setAction(Intent.ACTION_VIEW);
        tIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mMainWnd.startActivity(tIntent);
        return true;
    }
}
