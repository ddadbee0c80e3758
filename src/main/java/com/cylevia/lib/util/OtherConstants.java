/*
 * Constants shared across the program, with no methods or state: long dotted strings used as keys,
 * small integer codes that tell which screen or menu an entry came from, and string codes for
 * order, membership and server-result states. Values are compared against these names, so changing
 * a value changes what callers match.
 */
package com.cylevia.lib.util;

public class OtherConstants {

	public static final String WHERE_COME_FROM = "mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.from";
	public static final String WHERE_COME_FROM_RECOMMEND = "mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.from.recommed";
	public static final String ENTRY_URL = "mobi.mobiemusic.ui.activity.online.onlinemusicsubscribeactivity.entry.url";
	/**
	 * These three codes, 0 to 2, overlap numerically with the recommend entry codes further down
	 * (1 to 7), so a reader must know which group a number belongs to before comparing it.
	 */
	public static final int ENTRY_TO_SUBSCRIBE_FROM_ENTRY_OPTION_MENU = 0;
	public static final int ENTRY_TO_SUBSCRIBE_FROM_DOWNLOAD_WITHOUGHT_RIGHT = 1;
    public static final int ENTRY_TO_SUBSCRIBE_FROM_ONLINE_MUSIC = 2;
    
	//该歌曲没订购
	public static final String STATE_ONLINE_SONG_NOT_ORDER = "0";
	//已经订购
	public static final String STATE_ONLINE_SONG_ALREADLY_ORDER = "1";
	//取消订购但还是在有效期内
	public static final String STATE_ONLINE_SONG_CANCEL_BUT_CAN_USE = "2";
	
	/**
	 * Flags are strings, not ints: "2" here is a different type from
	 * MEMBERSHIP_LEVEL_HIGN_MEMBER's int 2, so the two cannot be compared directly.
	 */
	public static final String ONLINE_SONG_FLAG_HIGN_MEMBER = "2";
	public static final String ONLINE_SONG_FLAG_NOT_HIGN_MEMBER = "0";
	
	/**
	 * Two-character state codes; for every code except "00", the last character equals
	 * WHOLE_SONG_PID_3 or WHOLE_SONG_PID_4, so "13", "33" and "23" all end in "3".
	 */
	public static final String WHOLE_SONG_NOT_ORDER = "00";
	public static final String WHOLE_SONG_ORDER_PID_3 = "13";
	public static final String WHOLE_SONG_ORDER_PID_4 = "14";
	public static final String WHOLE_SONG_PRE_ORDER_PID_3 = "33";
	public static final String WHOLE_SONG_PRE_ORDER_PID_4 = "34";	
	public static final String WHOLE_SONG_PRE_UNORDER_PID_3 = "23";
	public static final String WHOLE_SONG_PRE_UNORDER_PID_4 = "24";
	
	public static final String WHOLE_SONG_PID_3 = "3";
	public static final String WHOLE_SONG_PID_4 = "4";
	
	/**
	 * Levels are ordered 0, 1, 2, so a numeric comparison such as level >= 1 covers both member
	 * levels.
	 */
	public static final int MEMBERSHIP_LEVEL_NOT_MEMBER = 0;
	public static final int MEMBERSHIP_LEVEL_NORMAL_MEMBER = 1;
	public static final int MEMBERSHIP_LEVEL_HIGN_MEMBER = 2;
	
	/**
	 * Compared as a string, so leading zeros count and "0" does not match it.
	 */
	public static final String RETCODE_SUCCESS = "000000";
	public static final int MEMBERSHIP_MEMBER_NOTICE = 3;
	public static final int DRM_SONG_FREE_RENEW = 7;
	public static final String CURRENT_PAGE_OF_LIST = "cmccwm.mobilemusic.anylistactivity.currentpage";
	public static final String NEWS_OF_THIS_PAGE = "cmccwm.mobilemusic.onlinemusicinformationactivity.allnews";
	public static final String NEWS_PAGE_TOTAL_COUNT = "cmccwm.mobilemusic.onlinemusicinformationactivity.pagetotalcount";
	public static final String NEWS_CUR_PAGE = "cmccwm.mobilemusic.onlinemusicinformationactivity.currentpage";
	public static final String NEWS_CUR_POSTION = "cmccwm.mobilemusic.onlinemusicinformationactivity.currentpos";
	public static final String UNKNOWN_STRING = "<unknown>";
	public static final String SELECTED_PLAYLIST_POS = "cmccwm.mobilemusic.ui.activity.online.onlinemusicplaylistcontentactivity.playlist.pos";
	/**
	 * 标示歌单是否从服务端获得
	 */
	public static final String IS_CONTENT_FROM_SERVER = "cmccwm.mobilemusic.ui.activity.online.onlinemusicplaylistcontentactivity.from.server";
	/**
	 * Same value as RETCODE_SUCCESS, kept under its own name for the whole-song order result.
	 */
	public static final String ORDER_WHOLE_SONG_RETCODE_SUCCESS = "000000";
	
	/**
	 * 注册界面的spec 和  resettpsw界面的spec
	 */
	public static final String SPEC_KEY = "cmccwm.mobilemusic.ui.activity.registeractivity.spec";
	/**
	 * The values for SPEC_KEY, telling which of the two screens is meant.
	 */
	public static final String KEY_REGISTER = "register";
	public static final String KEY_RESET = "reset";

	/**
	 * 推荐歌曲信息
	 */
	public static final String RECOMMEND_TYPE_KEY = "mobi.dravavex.mobilemusic.MusicOnlineRecommendFriend.type";
	/**
	 * Values 5 to 8 for RECOMMEND_TYPE_KEY.
	 */
	public static final int RECOMMEND_TYPE_PRESENT_SONG = 5;
	public static final int RECOMMEND_TYPE_RECOMMEND_SONG = 6;
	public static final int RECOMMEND_TYPE_RECOMMEND_CLUB= 7;
	public static final int RECOMMEND_TYPE_RECOMMEND_MOBILEMUSIC= 8;
	public static final String RECOMMEND_SONG_CONTENTID = "mobi.dravavex.mobilemusic.MusicOnlineRecommendFriend.cotentid";
	public static final String RECOMMEND_SONG_GROUPCODE = "mobi.dravavex.mobilemusic.MusicOnlineRecommendFriend.groupcode";
	
	/**
	 * Recommend entry targets, numbered 1 to 7 with no zero value.
	 */
	public static final int ENTRY_TO_CONTENT_FROM_RECOMMEND = 1;
	public static final int ENTRY_TO_INFORMATION_FROM_RECOMMEND = 2;
	public static final int ENTRY_TO_RADIO_FROM_RECOMMEND = 3;
	public static final int ENTRY_TO_CONTENTLIST_FROM_RECOMMEND = 4;
	public static final int ENTRY_TO_INFORMATIONLIST_FROM_RECOMMEND = 5;
	public static final int ENTRY_TO_COLUMNLIST_FROM_RECOMMEND = 6;
	public static final int ENTRY_TO_BROWSER_FROM_RECOMMEND = 7;
}
