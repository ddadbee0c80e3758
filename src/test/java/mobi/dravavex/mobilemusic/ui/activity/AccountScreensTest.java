/*
 * Drives the login, register, reset-password, logout and token-landing screens through their
 * views, against a local MusicServer started for each test. setUp sends System.out into mConsole,
 * where the server's messages land; authCode scans that text, and the register and reset flows
 * type the code it finds. Replies come back on other threads, so pumpUntil repeatedly sleeps and
 * then runs the main looper until the screen finishes or shows a dialog, a toast or a started
 * activity. Static account fields are reset in setUp, and later tests build on helpers that chain
 * in order: register, then logIn. The last four tests check that field checks stop a request
 * before it is sent, how server refusals show, the remember-password option, and the exit event.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.util.Util;
import com.dravavex.lib.weibo.AccessInfo;
import com.dravavex.lib.weibo.AccessInfoHelper;
import com.dravavex.lib.weibo.InfoHelper;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.more.MicrobolandingActivity;
import mobi.dravavex.mobilemusic.ui.activity.more.MobileMusicLoginCancellation;
import mobi.dravavex.mobilemusic.ui.activity.more.MobileMusicManagementActivity;
import server.MusicServer;

/**
 * The account screens as a user drives them, against the server stand-in: login, register, reset,
 * logout, Weibo.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Extra key for the register screen's form name; start sets it when spec is non-null, and the
	 * login screen puts "register" in it when it opens that screen.
	 */
	private static final String SPEC = "cmccwm.mobilemusic.ui.activity.registeractivity.spec";
	private static final String MDN = "13912345678";

	/**
	 * A new server for each test, so no test sees accounts registered in another.
	 */
	private MusicServer mServer;
	private PrintStream mOut;
	// the server's console, where the auth codes come (it stands in for the SMS)
	private ByteArrayOutputStream mConsole = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		mOut = System.out;
		// Replaces System.out rather than copying to it, so everything the server and the app
		// print goes into mConsole until tearDown.
		System.setOut(new PrintStream(mConsole, true));
		mServer = MusicServer.start(0);
		// Both the net and the WAP hosts point at the local server, so either request path reaches
		// it.
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:" + mServer.getPort() + "/";
		MusicBusinessDefine_WAP.CMWAP_HOST_IP = MusicBusinessDefine_Net.NET_HOST_IP;
		// These fields are static and outlive each test's activities; tests assert on them, so
		// each starts from null.
		GlobalSettingParameter.useraccount = null;
		GlobalSettingParameter.loginMobileNum = null;
		GlobalSettingParameter.loginRadomNum = null;
	}

	@After
	public void tearDown() {
		mServer.stop();
		System.setOut(mOut);
	}

	/**
	 * A do-while loop, so it sleeps and idles at least once even if done already holds; after
	 * about 10 s it returns without failing, and the callers' assertions then decide.
	 */
	private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// the message of the titled dialog on screen (not a spinner's)
	private static String dialogMessage() {
		// A titled dialog has an nw_title view; a progress spinner has none, so it gives null
		// here.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.nw_title) != null
				? ((TextView) d.findViewById(R.id.message)).getText().toString() : null;
	}

	private static boolean spinnerGone() {
		Dialog d = ShadowDialog.getLatestDialog();
		// True when there is no dialog, it is hidden, or the latest one is a titled dialog rather
		// than a spinner.
		return d == null || !d.isShowing() || d.findViewById(R.id.nw_title) != null;
	}

	private static SharedPreferences loginPref() {
		return MobileMusicApplication.getInstance().getSharedPreferences("LOGIN-PREF", Context.MODE_PRIVATE);
	}

	private String authCode(String mdn) {
		// Pattern.quote makes the number match literally, and the loop keeps the last match, so a
		// newer code for the same number wins. For example, a line that ends "code sent to
		// 13912345678: 123456" gives "123456"; digits between "code" and the number, or between
		// the number and the code, prevent a match.
		Matcher m = Pattern.compile("code\\D*" + Pattern.quote(mdn) + "\\D*(\\d+)\\s*$", Pattern.MULTILINE).matcher(mConsole.toString());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	private static <T extends Activity> T start(Class<T> cls, String spec) {
		Intent intent = new Intent(MobileMusicApplication.getInstance(), cls);
		if (spec != null) {
			intent.putExtra(SPEC, spec);
		}
		// setup() takes the activity through create, start, postCreate, resume and visible, as
		// when it is shown.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	// asks for the number's auth code on the screen (register or reset part) and types it in
	private void getAuthCode(RegisterActvity reg, int layout, String mdn) throws InterruptedException {
		View box = reg.findViewById(layout);
		((EditText) box.findViewById(R.id.reg_phone_edittext)).setText(mdn);
		// Waits only for the spinner to go, then reads the console; the code must already be
		// printed by then.
		box.findViewById(R.id.get_auth_code).performClick();
		pumpUntil(() -> spinnerGone());
		((EditText) box.findViewById(R.id.reg_check_code_edittext)).setText(authCode(mdn));
	}

	// the register screen as the login screen's button opens it, in its register or reset form
	private static RegisterActvity fromLogin(int button) {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(button).performClick();
		// Builds the register screen from the intent the login screen started, so any extras it
		// set, such as the form name, come along.
		return Robolectric.buildActivity(RegisterActvity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	// registers on the register screen and waits for the login it sends
	private RegisterActvity register(String user, String pw, String mdn) throws InterruptedException {
		final RegisterActvity reg = fromLogin(R.id.register_wlan);
		getAuthCode(reg, R.id.register_layout, mdn);
		type(reg, R.id.reg_username_edittext, user);
		type(reg, R.id.reg_password_edittext, pw);
		type(reg, R.id.reg_password_edittext_2, pw);
		reg.findViewById(R.id.register).performClick();
		// Returns on success (the screen finishes) or on a refusal (a titled dialog), and callers
		// check which.
		pumpUntil(() -> reg.isFinishing() || dialogMessage() != null);
		return reg;
	}

	private LoginActivity logIn(String user, String pw) throws InterruptedException {
		final LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.login_username_edittext, user);
		type(login, R.id.login_password_edittext, pw);
		login.findViewById(R.id.login).performClick();
		// Three ways out: the login finished, a titled dialog shows, or it started another screen,
		// as it does for an unknown user.
		pumpUntil(() -> login.isFinishing() || dialogMessage() != null || shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	@Test
	public void registerGetsAuthCodeRegistersAndLogsInAsThatNumber() throws Exception {
		RegisterActvity reg = register("alice", "secret1", MDN);
		assertTrue(reg.isFinishing());
		assertEquals(MDN, GlobalSettingParameter.useraccount.mMDN);
		assertEquals("alice", GlobalSettingParameter.useraccount.mName);
		assertEquals(MDN, GlobalSettingParameter.loginMobileNum);
		assertNotNull(GlobalSettingParameter.loginRadomNum);
		// a second user is a second account, with its own number
		GlobalSettingParameter.useraccount = null;
		register("bob", "secret2", "13512345678");
		assertEquals("13512345678", GlobalSettingParameter.useraccount.mMDN);
		assertEquals("bob", GlobalSettingParameter.useraccount.mName);
	}

	@Test
	public void loginStoresAccountAndNextStartLogsInByItself() throws Exception {
		register("alice", "secret1", MDN);
		GlobalSettingParameter.useraccount = null;
		LoginActivity login = logIn("alice", "secret1");
		assertTrue(login.isFinishing());
		assertEquals(MDN, GlobalSettingParameter.useraccount.mMDN);
		// The login also stores the account in the app's database, where it can be looked up by
		// its number.
		assertEquals(MDN, MobileMusicApplication.getInstance().getController().getDBController().getInDBByMDN(MDN).mMDN);
		// first run: remember and auto-login come checked, so the next start logs in by itself
		SharedPreferences pref = loginPref();
		assertEquals("alice", pref.getString("loginactivity.pref.username", null));
		assertTrue(pref.getBoolean("loginactivity.pref.auto.login", false));
		GlobalSettingParameter.useraccount = null;
		// Nothing is typed: the form is filled from preferences, and auto-login finishes the
		// screen by itself.
		final LoginActivity again = start(LoginActivity.class, null);
		assertEquals("secret1", ((EditText) again.findViewById(R.id.login_password_edittext)).getText().toString());
		pumpUntil(() -> again.isFinishing());
		assertTrue(again.isFinishing());
		assertEquals(MDN, GlobalSettingParameter.useraccount.mMDN);
	}

	@Test
	public void resetPasswordThenLoginTakesTheNewOne() throws Exception {
		register("alice", "secret1", MDN);
		GlobalSettingParameter.useraccount = null;
		// The reset_password button opens the same RegisterActvity, in its reset form.
		final RegisterActvity reset = fromLogin(R.id.reset_password);
		getAuthCode(reset, R.id.reset_layout, MDN);
		type(reset, R.id.new_password_edittext, "newpass1");
		type(reset, R.id.new_password_sure_edittext, "newpass1");
		reset.findViewById(R.id.reset_btn).performClick();
		pumpUntil(() -> dialogMessage() != null);
		assertTrue(dialogMessage().contains("reset"));
		// Pressing the dialog's button closes the reset screen as well.
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		assertTrue(reset.isFinishing());
		assertTrue(logIn("alice", "newpass1").isFinishing());
	}

	@Test
	public void logoutClearsAccountAutoLoginAndWeiboToken() throws Exception {
		register("alice", "secret1", MDN);
		GlobalSettingParameter.useraccount = null;
		logIn("alice", "secret1");
		// the device holds a Weibo token
		AccessInfoHelper helper = new AccessInfoHelper(MobileMusicApplication.getInstance());
		AccessInfo info = new AccessInfo();
		info.setAccessToken("token");
		info.setAccessSecret("secret");
		helper.open();
		// Stores a token that the logout must remove; open and close bracket the write.
		helper.create(info);
		helper.close();
		// the Weibo landing's "register" opens the logout screen
		MicrobolandingActivity landing = Robolectric.buildActivity(MicrobolandingActivity.class).setup().get();
		landing.findViewById(R.id.register_micro_new).performClick();
		Intent next = shadowOf(landing).getNextStartedActivity();
		assertEquals(MobileMusicLoginCancellation.class.getName(), next.getComponent().getClassName());
		MobileMusicLoginCancellation logout = Robolectric.buildActivity(MobileMusicLoginCancellation.class, next).setup().get();
		// The logout screen shows the account as name/number.
		assertEquals("alice/" + MDN, ((TextView) logout.findViewById(R.id.username)).getText().toString());
		logout.findViewById(R.id.login_cancellantion).performClick();
		assertEquals(logout.getString(R.string.title_confirm_logout_activity), dialogMessage());
		// button1 confirms the logout; the checks below show that the account, the number,
		// auto-login and the stored token are all cleared.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertTrue(logout.isFinishing());
		assertNull(GlobalSettingParameter.useraccount);
		assertNull(GlobalSettingParameter.loginMobileNum);
		assertFalse(loginPref().getBoolean("loginactivity.pref.auto.login", true));
		assertNull(InfoHelper.getAccessInfo(logout));
	}

	@Test
	public void weiboLandingChecksItsFormAndManagementShowsItsDialog() throws Exception {
		MicrobolandingActivity landing = Robolectric.buildActivity(MicrobolandingActivity.class).setup().get();
		Button login = (Button) landing.findViewById(R.id.login_micro);
		// The username is checked before the password: an empty form shows the username toast, and
		// after typing a name comes the password toast.
		login.performClick();
		assertEquals(landing.getString(R.string.username_empty_common), toast());
		type(landing, R.id.login_micro_username_edittext, "weibo");
		login.performClick();
		assertEquals(landing.getString(R.string.password_empty_common), toast());

		MobileMusicManagementActivity mgmt = Robolectric.buildActivity(MobileMusicManagementActivity.class).setup().get();
		Button manage = (Button) mgmt.findViewById(R.id.management_micro);
		assertEquals(mgmt.getString(R.string.micro_bol_management_exti), manage.getText().toString());
		manage.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.micro_username_edittext)).setText("weibo");
		// Submitting the dialog with a username closes it.
		dialog.findViewById(R.id.micro_button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void accountScreensCloseOnExitEvent() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		RegisterActvity reg = start(RegisterActvity.class, "register");
		Activity[] weibo = { Robolectric.buildActivity(MobileMusicLoginCancellation.class).setup().get(),
				Robolectric.buildActivity(MicrobolandingActivity.class).setup().get(),
				Robolectric.buildActivity(MobileMusicManagementActivity.class).setup().get() };
		// After the exit call and a run of the main looper, every open account screen is
		// finishing.
		Util.exitMobileMusicApp(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		assertTrue(reg.isFinishing());
		for (Activity screen : weibo) {
			assertTrue(screen.isFinishing());
		}
	}

	// Rules the jobs rest on.

	@Test
	public void fieldChecksStopBeforeAnyRequest() throws Exception {
		// A toast but no dialog: the check rejects the form before any spinner or request.
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.login_username_edittext, "alice");
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.password_empty_common), toast());
		type(login, R.id.login_username_edittext, "al");
		type(login, R.id.login_password_edittext, "secret1");
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.username_length_wrong_common), toast());
		assertNull(ShadowDialog.getLatestDialog());

		RegisterActvity reg = start(RegisterActvity.class, "register");
		// Ten digits fail the format check before the number's carrier is checked.
		type(reg, R.id.reg_phone_edittext, "1391234567");
		reg.findViewById(R.id.get_auth_code).performClick();
		assertEquals(reg.getString(R.string.phonenum_format_wrong_common), toast());
		// a number of another carrier gets no code
		type(reg, R.id.reg_phone_edittext, "13012345678");
		reg.findViewById(R.id.get_auth_code).performClick();
		assertEquals(reg.getString(R.string.phonenum_not_chinamobile_common), toast());
		// The username rule runs when register is pressed, with no code yet requested.
		type(reg, R.id.reg_username_edittext, "1alice");
		reg.findViewById(R.id.register).performClick();
		assertEquals(reg.getString(R.string.username_first_cant_be_number_common), toast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void serverRefusalsShowTheirInfoText() throws Exception {
		// no such user: the server's text and the register screen; then a wrong password: the screen stays, with the server's text
		LoginActivity login = logIn("alice", "secret1");
		assertFalse(login.isFinishing());
		assertTrue(toast().contains("register"));
		assertEquals("register", shadowOf(login).getNextStartedActivity().getStringExtra(SPEC));
		register("alice", "secret1", MDN);
		GlobalSettingParameter.useraccount = null;
		login = logIn("alice", "wrongpw1");
		assertFalse(login.isFinishing());
		// The dialog shows the server's own refusal text.
		assertEquals("Wrong user name or password.", dialogMessage());
		assertNull(GlobalSettingParameter.useraccount);
		// a wrong auth code: the register screen stays, with the server's text
		final RegisterActvity reg = start(RegisterActvity.class, "register");
		type(reg, R.id.reg_username_edittext, "carol");
		type(reg, R.id.reg_password_edittext, "secret3");
		type(reg, R.id.reg_password_edittext_2, "secret3");
		type(reg, R.id.reg_phone_edittext, "13612345678");
		// A code that was never sent; the server refuses it and the screen stays.
		type(reg, R.id.reg_check_code_edittext, "000000x");
		reg.findViewById(R.id.register).performClick();
		pumpUntil(() -> dialogMessage() != null);
		assertTrue(dialogMessage().contains("auth code"));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void rememberedPasswordWithoutAutoLoginFillsTheFormOnly() throws Exception {
		register("alice", "secret1", MDN);
		GlobalSettingParameter.useraccount = null;
		LoginActivity login = start(LoginActivity.class, null);
		((CheckBox) login.findViewById(R.id.login_auto_login)).setChecked(false);
		type(login, R.id.login_username_edittext, "alice");
		type(login, R.id.login_password_edittext, "secret1");
		login.findViewById(R.id.login).performClick();
		final LoginActivity first = login;
		pumpUntil(() -> first.isFinishing());
		GlobalSettingParameter.useraccount = null;
		login = start(LoginActivity.class, null);
		assertEquals("alice", ((EditText) login.findViewById(R.id.login_username_edittext)).getText().toString());
		assertEquals("secret1", ((EditText) login.findViewById(R.id.login_password_edittext)).getText().toString());
		// Time for any auto-login reply to arrive; after it the screen is still open and no
		// account is set.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		assertNull(GlobalSettingParameter.useraccount);
		// unchecking "remember" forgets the user name and password
		((CheckBox) login.findViewById(R.id.login_remember_pwd)).setChecked(false);
		assertNull(loginPref().getString("loginactivity.pref.username", null));
		login = start(LoginActivity.class, null);
		assertEquals("", ((EditText) login.findViewById(R.id.login_username_edittext)).getText().toString());
	}
}
