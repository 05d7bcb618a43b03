/*
 * Shows servers loaded from a URL given in the fragment arguments, one server's details at a time,
 * with Previous and Next buttons to step through them and a Save button to store the shown one.
 * onCreateView starts a ServerInfoReq. Its success or failure callback stores the result and hands
 * a message to SvrUIHandler on the main looper, which then fills the list or shows a not-found
 * dialog. Both Save and the not-found dialog report a ServerInfo to the hosting activity, which
 * onAttach requires to implement SvrInfoChangeCallBack.
 */
package com.selsatix.settings;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.fenmevo.tv.R;

import java.util.ArrayList;

public class ServerListFragment extends Fragment implements ServerInfoReq.ServerReqCallback{
		
	/**
	 * Message codes that SvrUIHandler switches on; the request callbacks send them so the work
	 * moves to the UI thread.
	 */
	private static final int SVR_UI_UPDATE_INITLIST = 0;   
	private static final int SVR_UI_UPDATE_NOLIST = 1;

	public interface SvrInfoChangeCallBack {
		void onServerInfoChanged(ServerList.ServerInfo si);
	}
	
	private View mRootView = null;
	/**
	 * No-op listener held in mSvrInfoChangeCB until onAttach installs the activity, so the field
	 * is never null before attach.
	 */
	private SvrInfoChangeCallBack sSvrInfo = new SvrInfoChangeCallBack() {
			public void onServerInfoChanged(ServerList.ServerInfo si) {
				}
			};

	protected ServerList mSvrList = null;
	protected ListView mListView = null;	
	/**
	 * Server list URL taken from the arguments; while it stays empty, onCreateView starts no
	 * request.
	 */
	protected String mStrUrl = "";
	
    private EPGBrowserInterface mBrowserInterface = null;
    private SvrInfoChangeCallBack mSvrInfoChangeCB = sSvrInfo;
    private SvrUIHandler mUIHandler = null;
    
    
	
	/**
	 * Runs on the main looper passed in onCreate, so the list and dialogs are built on the UI
	 * thread even when a reply arrives on another thread.
	 */
	class SvrUIHandler extends Handler {

		public SvrUIHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the user has left the screen has nothing to show on.
			if (!isAdded())
				return;
			switch (msg.what) {	
			case SVR_UI_UPDATE_INITLIST:
				Log.d("JumpTV", "handleInitList");
				initList();
				break;
			case ServerListFragment.SVR_UI_UPDATE_NOLIST:
				// Needs mRootView, which onCreateView sets before it starts any request.
				AlertDialog.Builder build = new AlertDialog.Builder(mRootView.getContext())
				.setTitle(R.string.mb_tip)
				.setMessage(R.string.server_not_found);
				
				build.setPositiveButton(R.string.mb_btn_ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// report an empty server info to the activity
								if(mSvrInfoChangeCB != null) {
									ServerList.ServerInfo si = new ServerList.ServerInfo();
									mSvrInfoChangeCB.onServerInfoChanged(si);
								}
							}
						});
				
				build.show();				
				break;
			}

		}
	}
    
    public ServerListFragment() {

    }

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
		// A fragment created without an arguments bundle fails here with a NullPointerException.
		if (getArguments().containsKey(getString(R.string.open_url))) 
		{
			mStrUrl = getArguments().getString(getString(R.string.open_url));
		} 
		else 
		{
			Log.d("JumpTV", "onCreate no key");
		}
		
		// Bound to the activity's main looper, so messages posted from request callbacks are
		// handled on the UI thread.
		mUIHandler = new SvrUIHandler(getActivity().getMainLooper());
  	}
      
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
    	mRootView = inflater.inflate(R.layout.fragment_server_list, container, false);
    	mListView = (ListView)mRootView.findViewById(R.id.settings_list);
    	Button btnPre = (Button)mRootView.findViewById(R.id.buttonPrevious);
    	btnPre.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Until a reply has arrived there is no list, so the navigation buttons do
				// nothing.
				if(mSvrList == null)
					return;
				// When getPreItem gives null, the details on screen stay as they are; otherwise
				// the list is rebuilt from that server's display strings.
				ServerList.ServerInfo si = mSvrList.getPreItem();
				if(si != null) {
					mListView.setAdapter(new ArrayAdapter<String> (v.getContext(),
							android.R.layout.simple_list_item_activated_1, android.R.id.text1,
							si.getListSvrInfo(v.getContext())));
				}
			}
		});
    	
    	Button btnNext = (Button)mRootView.findViewById(R.id.buttonNext);
    	btnNext.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(mSvrList == null)
					return;
				// Same as Previous, but stepping the other way.
				ServerList.ServerInfo si = mSvrList.getNextItem();
				if(si != null) {
					mListView.setAdapter(new ArrayAdapter<String> (v.getContext(),
							android.R.layout.simple_list_item_activated_1, android.R.id.text1,
							si.getListSvrInfo(v.getContext())));
				}
			}
		});
    	
    	Button btnSave = (Button)mRootView.findViewById(R.id.buttonSave);
    	btnSave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(mSvrList == null)
					return;
				// Takes the item at the list's current position.
				final ServerList.ServerInfo si = mSvrList.getItem(mSvrList.getPos());
				if(si != null) {
					// The browser interface is created on the first save and reused on later
					// saves.
					if(mBrowserInterface == null) {
						mBrowserInterface = new EPGBrowserInterface(v.getContext(), null, null);
					}
					
					if(null != mBrowserInterface) {
						// The server name and both EPG entries are stored before the confirmation
						// appears, and the activity is notified only once the user presses OK.
						mBrowserInterface.setEPGInfo(si.strServerName, si.strFirstEPG, si.strSecondEPG);
						Dialog dialog = new AlertDialog.Builder(v.getContext())
                   			.setTitle(R.string.mb_tip)
                   			.setMessage(R.string.server_modify_ok)
                   			.setPositiveButton(R.string.mb_btn_ok,
                   										new DialogInterface.OnClickListener()
                   										{
                   										    public void onClick(DialogInterface dialog, int which)
                   										    {
                   										    	//call main activity back
                   										    	if(null != mSvrInfoChangeCB) {
                   										    		mSvrInfoChangeCB.onServerInfoChanged(si);
                   										    	}
                   										    	
                   										    }
                   										}
                   					)
                   			.create();
                   	    dialog.show();
					}
				}
				
			}
		});
    	
    	// The request starts each time the view is created, and only when a URL was given.
    	if(mStrUrl.length()>0) {
    		getServerInfo(mStrUrl);
    	}
		
		return mRootView;
	}
    
    /**
     * Shows the first server's details. It runs from the handler after a successful reply and does
     * nothing if the list or the view is not there yet.
     */
    void initList() {
     
    	if(mSvrList != null && mRootView != null ) {
    		ArrayList<String> al = mSvrList.getFirstItem().getListSvrInfo(getActivity().getBaseContext());
    		
			mListView.setAdapter(new ArrayAdapter<String> (getActivity(),
					android.R.layout.simple_list_item_activated_1, android.R.id.text1,
					al));
			
    	}	
    }
   
    void getServerInfo(String strUrl) {
    	// Passes this fragment as the callback, so the reply comes back through ServerReqSucceed
    	// or ServerReqFailed.
    	ServerInfoReq siq = new ServerInfoReq(strUrl, this);
    	siq.startReq();
    }

    //	============for server callback begin===============
	public void ServerReqFailed() {
		sendNoSvr();
	}
	public void ServerReqSucceed(ServerList sl) {
		// The list is stored before the message is queued, so initList finds it when the handler
		// runs.
		mSvrList  = sl;
		sendInitList();
	}
	//===========for server callback end ================
	
	//============send message to ui begin====================
	void sendInitList() {
		Log.d("JumpTV", "sendInitList");
		if(null != mUIHandler) {
			// The runnable runs on the main looper and only then queues the real message, so the
			// list update happens on a later turn of the UI thread's queue.
			mUIHandler.post(new Runnable() {
				public void run() {
					mUIHandler.sendEmptyMessage(SVR_UI_UPDATE_INITLIST);
				}
			});
		}
	}	
	
	void sendNoSvr() {
		if(null != mUIHandler) {
			mUIHandler.post(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = SVR_UI_UPDATE_NOLIST;
					mUIHandler.sendMessage(msg);
				}
			});
		}
	}
	//============send message to ui end=========================

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Rejects an activity that cannot take server changes; otherwise the cast below replaces
		// the no-op default listener.
		if (!(activity instanceof SvrInfoChangeCallBack)) {
			throw new IllegalStateException("Activity must implement fragment's SvrInfoChangeCallBack.");
		}
		
		mSvrInfoChangeCB = (SvrInfoChangeCallBack) activity;		
	}
 
}
