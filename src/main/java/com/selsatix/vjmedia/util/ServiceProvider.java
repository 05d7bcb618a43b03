/*
 * Reads and writes the video screen mode through the sysfs file /sys/class/video/screen_mode and
 * through a Settings.System entry. setScreenMode writes the file and then records the same value
 * in settings, which getScreenMode(Context) reads back without touching the file. getScreenMode()
 * and getScreenType() read the file itself but parse it differently, and switchScreenType writes
 * it from a numeric type.
 */
package com.selsatix.vjmedia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class ServiceProvider{
	
	private final static String TAG = "ServiceProvider";
	
	/**
	 * Settings.System key under which setScreenMode keeps a copy of the last mode it wrote.
	 */
	public static final String SCREEN_MODE = "fonsview.stiv.screen.mode";
	
	private static final String STR_OUTPUT_VAR = "ubootenv.var.outputmode";
	
	public static String getSettings(Context context,String strInfo)
	{
		ContentResolver cv = context.getContentResolver();

		return Settings.System.getString(cv, strInfo);
	}
	
	public static void setSettings(Context context,String strProperty,String strValue)
	{
		ContentResolver cv = context.getContentResolver();
		Settings.System.putString(cv,strProperty,strValue);
	
	}
	
	public static String getScreenMode(Context context)
	{
		return getSettings(context,SCREEN_MODE);
	}
	
	
	public static boolean setScreenMode(String mode, Context c){
		boolean result = false;
		String screenMode = "/sys/class/video/screen_mode";
		BufferedWriter bwriter;
		System.out.println("+++++++++setScreenMode++++"+mode);
		File f = new File(screenMode);
		
		// A missing file returns false before anything is written or stored in settings.
		if(!f.exists())
		{
			return result;
		}
		try 
		{
			// The buffer size is the mode's length, so an empty mode makes this constructor throw
			// IllegalArgumentException, which the IOException handler below does not catch.
			bwriter = new BufferedWriter(new FileWriter(screenMode),mode.length());
			try {
				bwriter.write(mode);
				
				// Settings are updated after the write but before close; if close then throws,
				// settings already hold the new mode while the method returns false.
				setSettings(c,SCREEN_MODE,mode);
				System.out.println("+++++++++setScreenMode++++"+mode);
			} finally { 
				bwriter.close();
			}
			result = true;
		} catch (IOException e) {
		}
		return result;
		
	}
	
	
	
	
	/**
	 * Reads the screen mode through cat; returns "0" if it can't be read.
	 */
	public static String getScreenMode(){
		
		BufferedReader bufferedReader = null;
		String result = "0";
		try {
			String[] cmd = {"/system/bin/cat", "/sys/class/video/screen_mode"};
		
			ProcessBuilder processBuilder = new ProcessBuilder(cmd);
			
			Process process = processBuilder.start();
			
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null ;
			// Only lines with a colon-separated value count, and the last such line wins: "3:16-9"
			// yields "3", while "3:" splits to one element and is skipped, leaving the earlier
			// result.
			while ((line = bufferedReader.readLine()) != null) 
			{
				String[] temp = line.split(":");
				if(temp.length > 1)
				{
					
					result = temp[0];	
					
				
				}
			}
			System.out.println("+++++++++++++getScreenMode++++++++"+result);
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(bufferedReader != null){
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		return result;
		
	}
	
	
	
	
	/**
	 * 
	 * screen type:
	 * 0--normal
	 * 2--4-3
	 * 3--16-9
	 */
	
	public static boolean switchScreenType(int screentype){
		
		String val = "";
		boolean bSet = false;
		
		System.out.println("switchScreenType enter");
		try {
		
			// Codes 0, 2 and 3 are written as the same digit; any other code, such as 1, falls
			// back to "0".
			switch(screentype){
				case 0:
					val = "0";
				break;		
				case 2:
					val = "2";
				break;
				case 3:
					val = "3";
				break;
				default:
					val = "0";	
			}
			// There is no existence check here, so a missing file raises FileNotFoundException and
			// the method returns false.
			BufferedWriter out = new BufferedWriter(new FileWriter("/sys/class/video/screen_mode"));
			try {
				out.write(val);
				
				System.out.println("switchScreenType OK!");
				
				bSet = true;
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "set screen_mode ERROR!", e);
		}
		
		return bSet;
	}
	
	public static int getScreenType(){
		
		int cur_type = 0;		
		String val = null;
		
		System.out.println("getScreenType enter");
		File file = new File("/sys/class/video/screen_mode");	 
		if(file.exists()){
			try
			{
				BufferedReader in = new BufferedReader(new FileReader("/sys/class/video/screen_mode"),1);
				try {
					val = in.readLine();
				} finally{
					in.close();
				}
				
			} catch (Exception e) {
				Log.e(TAG, "IOException when read screen_mode");			
			}		
			System.out.println("val "+val);
			if(val != null){
				Log.d(TAG, "---"+val);
				// Only these three exact strings are recognized; other content, a missing file or
				// a failed read leaves the type at 0, unlike getScreenMode(), which takes whatever
				// precedes the colon.
				if(val.equals("0:normal")){
					cur_type = 0;
				}
				else if(val.equals("2:4-3")){
					cur_type = 2;
				}
				else if(val.equals("3:16-9")){
					cur_type = 3;
				}

			}
		}
		
		return cur_type;	
	}
}
