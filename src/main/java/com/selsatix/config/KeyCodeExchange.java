/*
 * Translates Android key codes into a second numeric code set and says whether a key should be
 * forwarded. Two static maps, filled once in the class initializer, hold the translated code and a
 * send flag for each key; getExchangeCode and isCodeSend only read them, and isDirectionKey is a
 * plain check of the four D-pad codes.
 */
package com.selsatix.config;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class KeyCodeExchange
{
    /**
     * Android key code to translated code; nothing in this class writes to it after the static
     * block.
     */
    static Map<Integer, Integer>  gAndroidKeyCode = new HashMap<Integer, Integer>();

    /**
     * Every key put here gets true, so isCodeSend in effect answers whether a key is mapped at
     * all.
     */
    static Map<Integer, Boolean> gAndroidKeyCodeSendFlag = new HashMap<Integer, Boolean>();

    /**
     * Each key gets one put in both maps, so the two key sets stay identical; adding a key to only
     * one map would make getExchangeCode and isCodeSend disagree.
     */
    static 
    {
    	//
    	//  需要转义，或不发送
    	//  确认不转义的按键
    	//     返回
    	//     菜单
    	//     音量+ -
    	//
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_0, 48);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_0, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_1, 49);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_1, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_2, 50);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_2, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_3, 51);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_3, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_4, 52);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_4, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_5, 53);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_5, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_6, 54);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_6, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_7, 55);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_7, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_8, 56);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_8, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_9, 57);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_9, true);
    	
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_DEL, 8);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_DEL, true);
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_PERIOD, 190);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_PERIOD, true);
    	
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_DPAD_UP, 38);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_DPAD_UP, true);
        gAndroidKeyCode.put(KeyEvent.KEYCODE_DPAD_DOWN, 40);
        gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_DPAD_DOWN, true);
        gAndroidKeyCode.put(KeyEvent.KEYCODE_DPAD_LEFT, 37);
        gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_DPAD_LEFT, true);
        gAndroidKeyCode.put(KeyEvent.KEYCODE_DPAD_RIGHT, 39);
        gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_DPAD_RIGHT, true);
        
    	gAndroidKeyCode.put(KeyEvent.KEYCODE_PAGE_UP, 33);
    	gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_PAGE_UP, true);
    	
        gAndroidKeyCode.put(KeyEvent.KEYCODE_PAGE_DOWN, 34);
        gAndroidKeyCodeSendFlag.put(KeyEvent.KEYCODE_PAGE_DOWN, true);
        
        // From here keys are given as raw Android key code numbers rather than KeyEvent constants.
        gAndroidKeyCode.put(2004, 112);
        gAndroidKeyCodeSendFlag.put(2004, true);

    	gAndroidKeyCode.put(61, 113);
    	gAndroidKeyCodeSendFlag.put(61, true);
        
        gAndroidKeyCode.put(169, 114);
        gAndroidKeyCodeSendFlag.put(169, true);
        
        gAndroidKeyCode.put(2011, 115);
        gAndroidKeyCodeSendFlag.put(2011, true);

    	gAndroidKeyCode.put(86, 191);
    	gAndroidKeyCodeSendFlag.put(86, true);
    	gAndroidKeyCode.put(85, 192);
    	gAndroidKeyCodeSendFlag.put(85, true);
    }
    
    /**
     * Unmapped keys give 0, e.g. KEYCODE_DPAD_UP gives 38 while an unlisted code gives 0; no
     * mapped value is 0, so callers can read 0 as no translation.
     */
    public static int getExchangeCode(int nKeyCode)
    {
        if(!gAndroidKeyCode.containsKey(nKeyCode))
        {
            return 0;
        }
        else
        {
            return gAndroidKeyCode.get(nKeyCode);
        }
    }
    
    /**
     * Unknown keys give false; containsKey is checked first because unboxing the null returned by
     * get would throw.
     */
    public static boolean isCodeSend(int nKeyCode)
    {
        if(!gAndroidKeyCodeSendFlag.containsKey(nKeyCode))
        {
            return false;
        }
        else
        {
            return gAndroidKeyCodeSendFlag.get(nKeyCode);
        }
    }
    
    public static boolean isDirectionKey(int nKeyCode)
    {
        return (nKeyCode == KeyEvent.KEYCODE_DPAD_UP || nKeyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                nKeyCode == KeyEvent.KEYCODE_DPAD_LEFT || nKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
    }
}
