package com.fenmevo.tv;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.selsatix.config.Config;
import com.selsatix.settings.ServerFragment;
import com.selsatix.settings.UserFragment;
import com.selsatix.settings.VersionFragment;
import com.selsatix.settings.dummy.ServerList;

/**
 * Shows the settings detail fragment chosen by the "item_id" extra.
 */
public class ItemDetailActivity extends FragmentActivity implements ServerFragment.SvrCallbacks,ServerListFragment.SvrInfoChangeCallBack {

	private ServerFragment mSvrFragment = null;
	private String mStrServerListUrl = null;
	private Handler mHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);

		mHandler= new Handler();

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			String strID  = getIntent().getStringExtra("item_id");
			// The "item_id" extra must be present, otherwise this throws NullPointerException. An
			// unknown id adds no fragment.
			if(strID.equalsIgnoreCase(Config.SETID_SERVER))
			{
				// Set only in this branch of a fresh onCreate; onServerInfoChanged depends on it.
				if(null == mSvrFragment)
				{
					Bundle arguments = new Bundle();
					arguments.putString("item_id", getIntent().getStringExtra("item_id"));
					mSvrFragment = new ServerFragment();
					mSvrFragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction().add(R.id.settings_detail_container,mSvrFragment).commit();
				}
				else
				{
					Log.d("JumpTV","ServerFragment is not null!!!\r\n");
				}
			}
			else if(strID.equalsIgnoreCase(Config.SETID_VERSION))
			{
				// Create the detail fragment and add it to the activity
				// using a fragment transaction.
				Bundle arguments = new Bundle();
				arguments.putString("item_id", getIntent().getStringExtra("item_id"));
				VersionFragment verfrag = new VersionFragment();
				verfrag.setArguments(arguments);
				getSupportFragmentManager().beginTransaction().add(R.id.settings_detail_container, verfrag).commit();
				
			}
			else if(strID.equalsIgnoreCase(Config.SETID_USER))
			{
				// Create the detail fragment and add it to the activity
				// using a fragment transaction.
				Bundle arguments = new Bundle();
				arguments.putString("item_id", getIntent().getStringExtra("item_id"));
				UserFragment userfrag = new UserFragment();
				userfrag.setArguments(arguments);
				getSupportFragmentManager().beginTransaction().add(R.id.settings_detail_container, userfrag).commit();
			}
			else if(strID.equalsIgnoreCase(Config.SETID_SERVER_LIST))
			{
				Bundle arguments = new Bundle();
				// Passes the open_url extra through under the same key, which ServerListFragment
				// reads.
				arguments.putString(getString(R.string.open_url), getIntent().getStringExtra(getString(R.string.open_url)));
				ServerListFragment listfrag = new ServerListFragment();
				listfrag.setArguments(arguments);
				// Uses replace, so any fragment already in the container is removed.
				getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail_container, listfrag).commit();
				
			}
			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onServerInfoChanged(ServerList.ServerInfo si) {
		
		// Only the server detail (item "1") has a view to refresh; elsewhere the change is already
		// stored.
		if (mSvrFragment != null)
			mSvrFragment.onServerInfoChanged(si);
		
	}

	@Override
	public void onServerSettingsSelected(String strUrl) {
		Bundle arguments = new Bundle();
		// ServerListFragment expects the URL under the open_url key.
		arguments.putString(getString(R.string.open_url), strUrl);
		ServerListFragment listfrag = new ServerListFragment();
		listfrag.setArguments(arguments);
		
		FragmentTransaction fgm = getSupportFragmentManager().beginTransaction();
		fgm.replace(R.id.settings_detail_container, listfrag);
		// Added to the back stack, so Back returns to the previous fragment instead of closing the
		// activity.
		fgm.addToBackStack(null);
		fgm.commit();
	}
}
