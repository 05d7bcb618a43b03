/*
 * Looks up install details for a package through the PackageManager: its last-update time as a
 * formatted date string, its version code and its version name. Lookup failures are logged and
 * turned into default values rather than thrown.
 */
package com.selsatix.vjmedia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ApkInfo {
	private static String mMadeDate = "";
	public static String getMadeDate(Context context,String appPackName)
	{ 
		// The first non-empty date is cached in mMadeDate and returned on any later call, whatever
		// package name is passed; an unmatched name yields "" and is not cached, so the next call
		// scans the installed packages again.
		if(mMadeDate.length()>0)
		{
			return mMadeDate;
		}
		final PackageManager pm = context.getPackageManager();
		String madeDate = "";
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for(PackageInfo info : packages){
			if(info.packageName.equals(appPackName))
			{
				Date date=new Date(info.lastUpdateTime);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				madeDate = simpleDateFormat.format(date); 
				break;
			}
		}
		mMadeDate = madeDate;
		return mMadeDate;
	}
	
	public static int getVersionCode(Context context, String appPackName)
	{
		// -1 is what callers get when the package cannot be looked up.
		int verCode = -1;
		try
		{
			verCode = context.getPackageManager().getPackageInfo(appPackName, 0).versionCode;
		}
		catch(Exception e)
		{
			Log.e("VJMedia",e.getMessage());
		}
		Log.d("VJMedia","getVersionCode:"+appPackName+","+verCode);
		return verCode;
	}
	
	
	public static String getVersionName(Context context, String appPackName)
	{
		String verName = "";
		Log.d("VJMedia","getVersionName for "+appPackName);
		try
		{
			verName = context.getPackageManager().getPackageInfo(appPackName, 0).versionName;
		}
		catch(Exception e)
		{
			Log.e("VJMedia",e.getMessage());
		}
		
		return verName;
	}

}
