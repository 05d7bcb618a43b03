/*
 * Loads a server list from the URL passed in the fragment arguments and shows one entry at a time
 * in three text views. The user can step through the entries and save the current one.
 * getServerInfo starts a ServerInfoReq with this fragment as its callback: success stores the
 * list, failure leads to an error dialog, and both results reach SvrUIHandler on the main looper
 * before any view is touched. Saving writes the entry's name and two EPG values through
 * EPGBrowserInterface, then reports the entry to the host activity through SvrInfoChangeCallBack
 * once the user confirms. The host must implement that interface or attaching fails.
 */
package com.fenmevo.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsatix.settings.ServerInfoReq;
import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.js.EPGBrowserInterface;

import java.util.ArrayList;

/**
 * Fragment that fetches a server list from a URL and lets the user browse
 * and save one of its entries.
 */
public class ServerListFragment extends Fragment implements ServerInfoReq.ServerReqCallback {

    private View mRootView;
    /**
     * Implemented by the host activity; it receives the entry the user saved, or an empty
     * ServerInfo after the user acknowledges that no server list could be fetched.
     */
    public interface SvrInfoChangeCallBack {
        /**
         * Notifies that server info change.
         */
        public void onServerInfoChanged(ServerList.ServerInfo si);
    }

    /**
     * No-op listener used as the default, so mSvrInfoChangeCB is non-null before onAttach assigns
     * the activity.
     */
    private SvrInfoChangeCallBack sSvrInfo = new SvrInfoChangeCallBack() {
        @Override
        public void onServerInfoChanged(ServerList.ServerInfo si) {
        }
    };

    protected ServerList mSvrList = null;
    protected TextView mTextSvrInfoName = null;
    protected TextView mTextSvrInfoFirst = null;
    protected TextView mTextSvrInfoSecond = null;
    /**
     * Empty means no URL was supplied; onCreateView only issues a request when this is non-empty.
     */
    protected String mStrUrl = "";

    /**
     * Created lazily on the first save and reused for later saves.
     */
    private EPGBrowserInterface mBrowserInterface = null;
    private SvrInfoChangeCallBack mSvrInfoChangeCB = sSvrInfo;
    private SvrUIHandler mUIHandler = null;
    private Button mBtnPre = null;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ServerListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle even when that bundle holds no URL.
        if (getArguments().containsKey(getString(R.string.open_url))) {
            mStrUrl = getArguments().getString(getString(R.string.open_url));

        } else {
            Log.d("JumpTV", "onCreate no key");
        }

        // Bound to the main looper so that messages sent from the request callbacks are handled on
        // the UI thread.
        mUIHandler = new SvrUIHandler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_server_list, container, false);
        mBtnPre = (Button) mRootView.findViewById(R.id.buttonPrevious);
        mBtnPre.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // mSvrList stays null until ServerReqSucceed runs, so the arrows do
                        // nothing before the list arrives or after a failed request.
                        if (mSvrList != null) {
                            ServerList.ServerInfo si = mSvrList.getPreItem();
                            initInfo(si);
                        }
                    }
                }
        );
        Button btnNext = (Button) mRootView.findViewById(R.id.buttonNext);
        btnNext.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        if (mSvrList != null) {
                            ServerList.ServerInfo si = mSvrList.getNextItem();
                            initInfo(si);
                        }
                    }
                }
        );

        Button btnSave = (Button) mRootView.findViewById(R.id.buttonSave);
        btnSave.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        if (mSvrList != null) {
                            // Saves whichever entry is currently at the list's position, which the
                            // previous and next buttons move.
                            final ServerList.ServerInfo si = mSvrList.getItem(mSvrList.getPos());
                            if (si != null) {
                                if (mBrowserInterface == null) {
                                    mBrowserInterface = new EPGBrowserInterface(v.getContext(), null, null);
                                }
                                if (mBrowserInterface != null) {
                                    mBrowserInterface.setEPGInfo(si.strServerName, si.strFirstEPG, si.strSecondEPG);
                                    // The activity callback fires only when the user presses OK;
                                    // dismissing the dialog another way still keeps the EPG values
                                    // already written but does not notify the activity.
                                    Dialog dialog = new AlertDialog.Builder(v.getContext())
                                            .setTitle(R.string.mb_tip)
                                            .setMessage(R.string.server_modify_ok)
                                            .setPositiveButton(R.string.mb_btn_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    if (mSvrInfoChangeCB != null) {
                                                        mSvrInfoChangeCB.onServerInfoChanged(si);
                                                    }
                                                }
                                            })
                                            .create();
                                    dialog.show();

                                }
                            }
                        }
                    }
                }
        );

        // The request starts here, not in onCreate, so that mRootView already exists when initList
        // later needs it.
        if (mStrUrl.length() > 0) {
            getServerInfo(mStrUrl);
        }

        return mRootView;
    }

    /**
     * Expects getListSvrInfo to return at least three strings, in the order name, first EPG,
     * second EPG; a null list is only logged. Nothing is shown until initList has looked up the
     * text views, so a null si, or a click before that point, leaves the display unchanged.
     */
    void initInfo(ServerList.ServerInfo si) {
        if ((si != null) && (mTextSvrInfoName != null)) {
            ArrayList<String> al = si.getListSvrInfo(getActivity().getBaseContext());
            if (al == null) {
                Log.d("JumpTV", "initInfo null");
            }
            else {
                Log.d("JumpTV", "initInfo:" + al.toString());
                mTextSvrInfoName.setText(al.get(0));
                mTextSvrInfoFirst.setText(al.get(1));
                mTextSvrInfoSecond.setText(al.get(2));
            }
        }
    }

    /**
     * Runs on the UI thread through message 0; it looks up the three text views once both the list
     * and the root view exist, then shows the first entry.
     */
    void initList() {
        if ((mSvrList != null) && (mRootView != null)) {
            mTextSvrInfoName = (TextView) mRootView.findViewById(R.id.textInfo1);
            mTextSvrInfoFirst = (TextView) mRootView.findViewById(R.id.textInfo2);
            mTextSvrInfoSecond = (TextView) mRootView.findViewById(R.id.textInfo3);
            initInfo(mSvrList.getFirstItem());
        }
    }
    @Override
    public void ServerReqFailed() {
        sendNoSvr();
    }

    /**
     * The result comes back through ServerReqSucceed or ServerReqFailed on this fragment.
     */
    void getServerInfo(String strUrl) {
        ServerInfoReq siq = new ServerInfoReq(strUrl, ServerListFragment.this);
        siq.startReq();
    }

    @Override
    public void ServerReqSucceed(ServerList sl) {
        // Stored at once, but the text views are filled only later, when the handler runs
        // initList.
        mSvrList = sl;

        sendInitList();
    }

    /**
     * Posts a runnable that then sends message 0, so initList runs two main-looper turns later
     * rather than directly on the calling thread.
     */
    void sendInitList() {
        Log.d("JumpTV", "sendInitList");
        if (mUIHandler != null) {
            mUIHandler.post(new Runnable() {
                public void run() {
                    mUIHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * Uses the same two-step posting as sendInitList, but with message 1, which shows the
     * not-found dialog.
     */
    void sendNoSvr() {
        if (mUIHandler != null) {
            mUIHandler.post(new Runnable() {
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    mUIHandler.sendMessage(msg);
                }
            });
        }
    }
    @Override
    public void onResume() {
        // mBtnPre is set in onCreateView, so focus moves to the previous button whenever the
        // fragment resumes with a view.
        if (mBtnPre != null) {
            mBtnPre.requestFocus();
        }
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws IllegalStateException when the host does not implement the callback; otherwise
        // the activity replaces the no-op default.
        if (!(activity instanceof SvrInfoChangeCallBack)) {
            throw new IllegalStateException("Activity must implement fragment's SvrInfoChangeCallBack.");
        }
        mSvrInfoChangeCB = (SvrInfoChangeCallBack) activity;
    }

    class SvrUIHandler extends Handler {
        public SvrUIHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the user has left the screen has nothing to show on.
            if (!isAdded())
                return;
            // Message 0 fills the views from the fetched list; message 1 reports that no server
            // list was found.
            switch(msg.what) {
                case 0:
                    Log.d("JumpTV", "handleInitList");
                    initList();
                    break;

                case 1:
                    new AlertDialog.Builder(mRootView.getContext())
                            .setTitle(R.string.mb_tip)
                            .setMessage(R.string.server_not_found)
                            .setPositiveButton(R.string.mb_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    if (mSvrInfoChangeCB != null) {
                                        // A fresh, empty ServerInfo tells the activity that no
                                        // server entry is available.
                                        ServerList.ServerInfo si = new ServerList.ServerInfo();
                                        mSvrInfoChangeCB.onServerInfoChanged(si);
                                    }
                                }
                            })
                            .show();

                    break;

                default:
                    break;
            }

        }

    }
}
