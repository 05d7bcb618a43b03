/*
 * Fills one text view with three parts separated by blank lines: the MAC label and address, the
 * version label and version name, and the build-time label and date, all read for this app's own
 * package.
 */
package com.selsatix.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatix.config.Config;
import com.selsatix.settings.dummy.DummyContent;
import com.selsatix.vjmedia.util.ApkInfo;
import com.selsatix.vjmedia.util.SystemInfo;
import com.fenmevo.tv.R;

/**
 * Shows the MAC address, version name and build date of the app.
 */
public class VersionFragment extends Fragment {
	public static final String ARG_ITEM_ID = "item_id";
	private DummyContent.DummyItem mItem; 

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public VersionFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Load the dummy content specified by the fragment
			// arguments.
			mItem = DummyContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_item_version, container, false);
		// The build date and the version name are both looked up by this app's package name.
		String strDate = ApkInfo.getMadeDate(getActivity(), getActivity().getPackageName());
		String macAddress;
		// The MAC comes from the shared browser interface when Config has one, otherwise straight
		// from SystemInfo.
		if(Config.getBrowserInterface()==null)
			macAddress = SystemInfo.getMacAddress(getActivity());
		else
			macAddress = Config.getBrowserInterface().getMac();
		
		String strMac = this.getString(R.string.version_mac);
		// A null address leaves only the version_mac label on the first line, followed directly by
		// the blank line.
		if(macAddress != null)
			strMac += macAddress;
		String strVer = this.getString(R.string.version_ver);
		String strMade = this.getString(R.string.version_made_time);
		String strInfo = strMac + "\n\n" + strVer + ApkInfo.getVersionName(getActivity(), getActivity().getPackageName()) + "\n\n" 
				+ strMade + strDate;

		((TextView) rootView.findViewById(R.id.version_mac)).setText(strInfo);

		return rootView;
	}
}
