package mobi.dravavex.mobilemusic.ui;

/**
 * Settings the screens share.
 */
public class UIGlobalSettingParameter {
	// whether unfinished downloads resume by themselves, read from the database at start-up
	public static boolean usermore_download_auto_recovery = false;

	// how long the "added" popup stays, in ms
	public static int add_music_animation_delaytime = 1000;
}
