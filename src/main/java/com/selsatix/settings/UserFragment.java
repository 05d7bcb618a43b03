/*
 * Offers a Clear button that asks a yes/no question first. On yes, it removes the WebView session
 * cookies and stores an empty user through a new EPGBrowserInterface, then shows a done dialog. On
 * no, it only closes the question.
 */
package com.selsatix.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;

import com.selsatix.settings.dummy.DummyContent;
import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.fenmevo.tv.R;

public class UserFragment extends Fragment {
	public static final String ARG_ITEM_ID = "item_id";

	private DummyContent.DummyItem mItem; 
	private View mRootView;
	private Button mBtnClear;

	public UserFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		// getArguments() must not be null here; the item is looked up in DummyContent.ITEM_MAP by
		// the id string.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			mItem = DummyContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_item_user, container, false);
		mBtnClear = (Button)mRootView.findViewById(R.id.buttonClear);
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The dialog is built from the root view's context at click time, so the view must
				// still exist when the button is pressed.
				Dialog dlgAsk = new AlertDialog.Builder(mRootView.getContext())
            			.setTitle(UserFragment.this.getString(R.string.mb_tip))
            			.setMessage(UserFragment.this.getString(R.string.user_to_clear))
            			.setPositiveButton(UserFragment.this.getString(R.string.mb_btn_yes),
    											new DialogInterface.OnClickListener()
    											{
    											    public void onClick(DialogInterface dialog, int which)
    											    {
    											    	// A new browser interface is made for each confirmed
    											    	// clear, with both extra arguments null.
    											    	EPGBrowserInterface browserInterface = new EPGBrowserInterface(mRootView.getContext(), null, null);
												        // CookieSyncManager.createInstance has to be called
												        // before the sync manager is used, and on older
												        // Android releases before cookie calls too; calling
												        // it again returns the existing instance.
												        CookieSyncManager.createInstance(mRootView.getContext());
												        
												        // Only session cookies, those with no expiry, are
												        // removed; persistent cookies stay.
												        CookieManager.getInstance().removeSessionCookie();
												        // The empty string is stored as the user after the
												        // cookies are gone.
												        browserInterface.setUser("");
												        
            											Dialog dialogDone = new AlertDialog.Builder(mRootView.getContext())
                                    							.setTitle(UserFragment.this.getString(R.string.mb_tip))
                                    							.setMessage(UserFragment.this.getString(R.string.user_clear_done))
                                    							.setPositiveButton(UserFragment.this.getString(R.string.mb_btn_ok),
                                    														new DialogInterface.OnClickListener()
                                    														{
                                    														    // OK only closes the done dialog.
                                    														    public void onClick(DialogInterface dialog, int which)
                                    														    {

                                    														    }
                                    														}
                                    							)
                                    							.create();
                                                	    dialogDone.show();
    											    }
    											}
    										)
    							.setNegativeButton(UserFragment.this.getString(R.string.mb_btn_no),
                 										new DialogInterface.OnClickListener() 
                 								        {
                 										    // Choosing No closes the question and leaves the
                 										    // cookies and the user unchanged.
                 										    public void onClick(DialogInterface dialog, int which)
                 										    {
                 										    	
                 										    }
                 										}
                 							)
            							.create();
            	dlgAsk.show();
			}
		});
		
		Log.d("VJMedia", "in user oncreateview end!!!");
		return mRootView;
	}
	
	
}
