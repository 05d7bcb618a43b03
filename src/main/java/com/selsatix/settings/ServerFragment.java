/*
 * Settings page that shows the current EPG server name with its first and second EPG addresses,
 * and lets the user enter a server URL. When the view is created, initInfo reads the three values
 * from an EPGBrowserInterface; if they are empty it queries the server-list URL through
 * ServerInfoReq, whose callbacks arrive on a worker thread, store the first returned server in the
 * browser interface and post initInfo through mHandler so views refresh on the main thread. The
 * hosting activity must implement SvrCallbacks and receives any non-empty URL typed into the
 * settings dialog.
 */
package com.selsatix.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsatix.config.Config;
import com.selsatix.config.UpdateUtil;
import com.selsatix.settings.ServerInfoReq.ServerReqCallback;
import com.selsatix.settings.dummy.DummyContent;
import com.selsatix.settings.dummy.DummyContent.DummyItem;
import com.selsatix.settings.dummy.ServerList;
import com.selsatix.settings.dummy.ServerList.ServerInfo;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.util.NetworkState;
import com.fenmevo.tv.R;
import com.fenmevo.tv.ServerListFragment.SvrInfoChangeCallBack;

import java.util.ArrayList;

/**
 * A fragment showing the current server (EPG) settings.
 */
public class ServerFragment extends Fragment implements ServerReqCallback,SvrInfoChangeCallBack {
    /**
     * Implemented by the hosting activity; onAttach enforces this.
     */
    public interface SvrCallbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onServerSettingsSelected(String strUrl);
    }
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID            = "item_id";
    /**
     * Created in onCreateView only while still null, so the same fragment instance keeps one
     * interface across view recreation.
     */
    private EPGBrowserInterface mBrowserInterface = null;
    /**
     * Replaced by setServerInfo, or by initInfo whenever it runs with a browser interface present.
     */
    private ServerInfo          mServer           = null;

    /**
     * The dummy content this fragment is presenting.
     */
    private DummyItem           mItem;
    private TextView            mTextSvrInfoName;
    private TextView            mTextSvrInfoFirst;
    private TextView            mTextSvrInfoSecond;
    private View                mRootView;
    private Button              mBtnPre;
    private Button              mBtnNext;
    private Button              mBtnSave;
    private Button              mBtnCancel;
    /**
     * Created in onCreate on the main thread; the request callbacks post through it to move view
     * updates off the worker thread.
     */
    private Handler             mHandler          = null;
    
    /**
     * No-op default so mCallBacks is never null before onAttach stores the activity.
     */
    private static SvrCallbacks sSettingsCallbacks = new SvrCallbacks() {
        public void onServerSettingsSelected(String strUrl)
        {
            
        }
    };
    private SvrCallbacks mCallBacks = sSettingsCallbacks;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ServerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments Bundle.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load the dummy content specified by the fragment
            // arguments.
            mItem = DummyContent.ITEM_MAP.get(getArguments().getString(
                    ARG_ITEM_ID));
        }

    }
    /**
     * Needs mRootView set, so it runs only from onCreateView after inflation.
     */
    void initCtrls()
    {
        mTextSvrInfoName = (TextView)mRootView.findViewById(R.id.textInfo1);
        mTextSvrInfoFirst = (TextView)mRootView.findViewById(R.id.textInfo2);
        mTextSvrInfoSecond = (TextView)mRootView.findViewById(R.id.textInfo3);
        
        
        Button btnSet = (Button)mRootView.findViewById(R.id.buttonSettings);
        btnSet.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String str = getString(R.string.server_ip_title);                
                // The dialog is pre-filled with the built-in server request URL, not with the
                // server currently shown.
                CustomDialog dlg = new CustomDialog(mRootView.getContext(),str,UpdateUtil.SERVER_REQ_URL,
                        new CustomDialog.OnCustomDialogListener() {
                            public void onBtnClick(int nID, String strEditText) {
                                switch (nID) {
                                case CustomDialog.OnCustomDialogListener.DLG_ID_OK:
                                {
                                    String strUrl = strEditText;
                                    // An empty entry only shows an alert and changes nothing; a
                                    // non-empty one is handed to the activity exactly as typed.
                                    if (strUrl.isEmpty()) {
                                        new AlertDialog.Builder(mRootView.getContext())
                                                .setTitle(R.string.server_url_empty)
                                                .setPositiveButton(R.string.mb_btn_ok, null)
                                                .show();
                                    }
                                    else {
                                        if (mCallBacks != null) {
                                            mCallBacks.onServerSettingsSelected(strUrl);
                                        }
                                    }
                                }
                                    break;
                                case CustomDialog.OnCustomDialogListener.DLG_ID_CANCEL:
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
                dlg.show();
            }
            
        });
        
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Runs on every resume and pulls focus to the settings button, also from touch mode, before
     * the superclass resume.
     */
    @Override
    public void onResume() {
        
        Button btn = (Button)mRootView.findViewById(R.id.buttonSettings);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.requestFocus();
        btn.requestFocusFromTouch();
        super.onResume();
    }
    
    @Override
    public void onStart() {
        super.onStart();

    }
    /**
     * Shows the stored server if the browser interface has one; otherwise warns of no network or
     * starts a request whose success path stores the values and calls initInfo again.
     */
    void initInfo()
    {
        if( mBrowserInterface != null )
        {
            mServer = new ServerInfo();
            mServer.setName(mBrowserInterface.getEPGName());
            mServer.setFirstEPG(mBrowserInterface.getFirstEPG());
            mServer.setSecondEPG(mBrowserInterface.getSecondEPG());
            // ServerInfo.isEmpty decides between showing and fetching; the views take the first
            // three list entries in the order name, first EPG, second EPG.
            if( mServer.isEmpty() == false )
            {
                ArrayList<String> al = mServer.getListSvrInfo(this.getActivity());
                if( al != null )
                {
                    // Views are touched only while the fragment is attached; a detached fragment
                    // just logs.
                    if( getActivity() == null )
                    {
                        Log.d(Config.TAG,"getActivity is empty");
                    }
                    else
                    {                    
                        mTextSvrInfoName.setText(al.get(0));
                        mTextSvrInfoFirst.setText(al.get(1));
                        mTextSvrInfoSecond.setText(al.get(2));
                    }
                    
                }
            }
            else
            {
                if( NetworkState.isNetworkConnected(mRootView.getContext()) == false )
                {
                    new AlertDialog.Builder(mRootView.getContext())
                    .setTitle(R.string.mb_tip)
                    .setMessage(R.string.net_invalid)
                    .setPositiveButton(R.string.mb_btn_ok, null)
                    .show();
                }
                else
                {
                    // The request runs on its own thread and reports back through ServerReqSucceed
                    // or ServerReqFailed on this fragment.
                    ServerInfoReq sir = new ServerInfoReq(UpdateUtil.SERVER_REQ_URL,this);
                    sir.startReq();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_item_server, container,
                false);

        initCtrls();
        if( mBrowserInterface == null )
        {
            // Built with the base context and two nulls; this fragment uses it only to read and
            // write the EPG name and addresses.
            mBrowserInterface = new EPGBrowserInterface(getActivity().getBaseContext(),null,null);
        }
        // initCtrls must run first, since initInfo writes to the text views it looks up.
        initInfo();
        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof SvrCallbacks)) {
          // A host activity not implementing SvrCallbacks is rejected here, before mCallBacks is
          // replaced.
          throw new IllegalStateException("Activity must implement fragment's svrcallbacks.");
        }
        
        mCallBacks = (SvrCallbacks) activity;
    }
    /**
     * The caller must pass a non-null ServerInfo, call only after onCreateView, and its list must
     * hold at least three entries.
     */
    void setServerInfo(ServerInfo si)
    {
        mServer = si;
        ArrayList<String> al = mServer.getListSvrInfo(this.getActivity());
        mTextSvrInfoName.setText(al.get(0));
        mTextSvrInfoFirst.setText(al.get(1));
        mTextSvrInfoSecond.setText(al.get(2));
    }

    @Override
    public void ServerReqFailed() {
        // Called from the request thread, so the alert is posted to the main thread; the network
        // check there picks a server-not-found or a no-network message.
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // 若服务器没有信息，其它数据处理
                if( NetworkState.isNetworkConnected(mRootView.getContext()) == true )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mRootView.getContext());
                    builder.setTitle(R.string.mb_tip).setMessage(R.string.server_not_found)
                       .setPositiveButton(R.string.mb_btn_ok, null).show();
                    
                }
                else
                {
                    // 若无网络连接，提示网络连接错误
                    AlertDialog.Builder builder = new AlertDialog.Builder(mRootView.getContext());
                    builder.setTitle(R.string.mb_tip).setMessage(R.string.net_invalid)
                       .setPositiveButton(R.string.mb_btn_ok, null).show();
                }
            }
        });

    }

    @Override
    public void ServerReqSucceed(ServerList sl) {
        // An empty list is handled exactly like a failed request.
        if( sl.size() == 0 )
        {
            ServerReqFailed();
        }
        else
        {
            ServerInfo si = sl.getFirstItem();
            // 更新最新的服务器信息
            if( mBrowserInterface != null )
            {
            	// Stored from the worker thread before initInfo is posted, so the posted initInfo
            	// reads the new values.
            	mBrowserInterface.setEPGInfo(si.strServerName,
              si.strFirstEPG, si.strSecondEPG);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    initInfo();
                }
            });
        }
    }

    @Override
    public void onServerInfoChanged(ServerInfo si) {
        // The passed ServerInfo is not used; initInfo re-reads the values from the browser
        // interface on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                initInfo();
            }
        });
    }
}
