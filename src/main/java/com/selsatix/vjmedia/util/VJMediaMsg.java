/*
 * Holds distinct integer message codes for player, EPG, settings and update events.
 */
package com.selsatix.vjmedia.util;

public class VJMediaMsg {
	//playerMsg
	public static final int PLAYER_MSG_ACTION = 1001;
	public static final int PLAYER_MSG_JS = 1002;

	//epg
	public static final int EPG_MSG_EXIT = 1010; 

	public static final int EPG_MSG_SETTINGS = 1030; 

	public static final int UPDATE_MSG_ASK = 1020;
}
