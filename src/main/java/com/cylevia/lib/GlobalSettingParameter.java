package com.cylevia.lib;

import java.util.List;

import android.os.Environment;

import com.cylevia.lib.database.UserAccount;
import com.cylevia.lib.http.item.OrderInfoItem;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.XMLParser;

/**
 * The parameters the server hands the app at init and at login, and the local ones.
 */
public class GlobalSettingParameter {
	private static final MyLogger logger = MyLogger.getLogger("GlobalSettingParameter");

	// from the start-up reply
	public static String SERVER_INIT_PARAM_UPDATE_INFO = null;
	public static String SERVER_INIT_PARAM_UPDATE_URL = null;
	// "1" optional update, "2" forced update
	public static String SERVER_INIT_PARAM_NEED_UPDATE = null;
	public static String SERVER_INIT_PARAM_UPDATE_VERSION = null;

	// from the init reply
	public static String SERVER_INIT_PARAM_ITEM_COUNT = "10";
	// hot search words joined by "|"
	public static String SERVER_INIT_PARAM_SEARCH_INFO = "";

	// from the login reply
	public static String SERVER_INIT_PARAM_MDN = null;
	public static String SERVER_INIT_PARAM_QQORDER = null;
	public static String SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS = null;
	// not a member until a login says otherwise
	public static String SERVER_INIT_PARAM_MEMBER = "0";
	// "1" when the colour-ring service is ordered
	public static String LOGIN_PARAM_FOR_COLOR_TONE = "0";
	public static String LOGIN_PARAM_FOR_COLOR_TONE_INFO = "";
	public static List<OrderInfoItem> qqInfoItemList = null;
	public static List<OrderInfoItem> orderInfoItemList = null;
	public static List<OrderInfoItem> memberInfoItemList = null;
	public static String loginMobileNum = null;
	public static String loginRadomNum = null;
	public static boolean isWlanLogined = false;

	// the logged-in account, null when logged out
	public static UserAccount useraccount = null;

	// where the update package is stored
	public static String LOCAL_PARAM_UPDATE_STORE_SD_DIR = Environment
			.getExternalStorageDirectory().getPath() + "/mobilemusic/update/";

	public static void initServerParam(byte[] data) {
		logger.v("initServerParam() ---> Enter");
		XMLParser xml = new XMLParser(data);
		String itemcount = xml.getValueByTag("itemcount");
		if (itemcount != null) {
			SERVER_INIT_PARAM_ITEM_COUNT = itemcount;
		}
		String searchinfo = xml.getValueByTag("searchinfo");
		if (searchinfo != null) {
			SERVER_INIT_PARAM_SEARCH_INFO = searchinfo;
		}
		logger.v("initServerParam() ---> Exit");
	}

	public static void initLoginParam(byte[] data) {
		logger.v("initLoginParam() ---> Enter");
		XMLParser xml = new XMLParser(data);
		SERVER_INIT_PARAM_MDN = xml.getValueByTag("mdn");
		SERVER_INIT_PARAM_QQORDER = xml.getValueByTag("qqorder");
		SERVER_INIT_PARAM_ONLINE_MUSIC_ORDER_STATUS = xml.getValueByTag("order");
		SERVER_INIT_PARAM_MEMBER = xml.getValueByTag("member");
		String colortone = xml.getValueByTag("colortone");
		LOGIN_PARAM_FOR_COLOR_TONE = colortone == null ? "0" : colortone;
		String colortoneinfo = xml.getValueByTag("colortoneinfo");
		LOGIN_PARAM_FOR_COLOR_TONE_INFO = colortoneinfo == null ? "" : colortoneinfo;
		qqInfoItemList = xml.getListForOrderInfo("qqinfo", "item", OrderInfoItem.class);
		orderInfoItemList = xml.getListForOrderInfo("orderinfo", "item", OrderInfoItem.class);
		memberInfoItemList = xml.getListForOrderInfo("memberinfo", "item", OrderInfoItem.class);
		logger.v("initLoginParam() ---> Exit");
	}
}
