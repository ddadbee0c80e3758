/*
 * Runs one screen for two jobs: registering an account and resetting a password. An intent extra
 * picks which of the two layouts is shown. Form input is checked locally first, then sent through
 * the shared HttpController as request types 5000 (auth code), 5001 (register) or 5002 (reset).
 * Replies arrive later in handleMMHttpEvent, which accepts only the task stored in mCurrentTask,
 * dismisses the progress dialog and routes first by event code and then by request type. A
 * successful registration sends a login request (5003), whose reply fills GlobalSettingParameter
 * and the local database before the activity finishes.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.Playlist;
import com.cylevia.lib.database.UserAccount;
import com.cylevia.lib.dispatcher.Dispatcher;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * 注册页面
 * 
 * 注册和重置密码共用此界面
 * 
 */
public class RegisterActvity extends Activity implements MMHttpEventListener,SystemEventListener{
	
	private static final MyLogger logger = MyLogger.getLogger("RegisterActvity");
 
	/**
	 * Compared with the "code" element of each response XML; onHttpResponse passes only this value
	 * and RETCODE_UESER_UREGISTERED on to the per-request handlers.
	 */
	public static final String RETCODE_SUCCESS = "000000";// 成功返回码
	/**
	 * Compared only in onResetResponse, where a match shows the server's info text as a toast;
	 * onLoginResponse compares the same literal "000001" directly.
	 */
	public  static final String RETCODE_RESET_FAIL = "000001";//密码重置失败返回码
	/**
	 * In a reset reply this switches the screen to registration mode; in a login reply it opens a
	 * new registration screen.
	 */
	public  static final String RETCODE_UESER_UREGISTERED="000002";//用户未注册
	
	private Controller mController = null;				// 控制
	private HttpController mHttpController = null;		// 网路
	private DBController mDBController = null;			// 数据库
	/**
	 * Holds the one request whose reply this screen waits for; each send overwrites it, so only
	 * the latest request's reply gets past the transaction-id check in handleMMHttpEvent.
	 */
	private MMHttpTask mCurrentTask = null; 			// 请求任务
	
	private Button mRegBtn = null;						// 注册按钮
	private EditText mUserNameEditText = null;			// 用户名
	private EditText mPwdEditText = null;				// 密碼
	private EditText mPwdEditText2 = null;				//密码确认
	private EditText mPhoneText=null;					// 手机号码
	private EditText mAuthCodeText=null;				//验证码输入框
	private Button mGetAuthCode=null;					//获取验证码按钮
	
	private EditText mReset_NewPwdEditText=null;		//新密码编辑框
	private EditText mReset_NewPwdEditText2=null;		//新密码二次确认编辑框
	private EditText mReset_PhoneText=null;				//手机号码编辑框
	private EditText mReset_AuthCodeText=null;			// 验证码编辑框
	private Button mReset_GetAuthCodeBtn=null;			//获取验证码按钮
	private Button mReset_ResetBtn=null;				//重置按钮
	
	/**
	 * One slot shared by progress and message dialogs; each new dialog replaces the reference, and
	 * the button listeners dismiss whatever it holds when clicked.
	 */
	private Dialog mCurrentDialog = null; 				// 当前对话框
	private TitleBarView mTitleBar;						// 标题
	/**
	 * Read from the "FROMTYPE" extra, default 0; only the value 1 makes a successful login post
	 * dispatcher message 1012.
	 */
	private int mFromType = 0; 							// 来自哪里
	/**
	 * Only the exact value "register" selects registration mode; a missing extra, a missing bundle
	 * or any other value selects reset mode.
	 */
	private String mSpecKey; 							// 特殊参数标志
	/**
	 * Set in onCreate but can flip to true at runtime when a reset reply reports an unregistered
	 * user.
	 */
	private boolean isRegister;							//注册(true)重置密码(false)的标志
	private LinearLayout mRegisterLayout;				//注册父布局容器
	private LinearLayout mResetLayout;					//重置密码父布局容器
	
	private Dispatcher mDispatcher;
	
	/**
	 * Wires the controllers and reads the mode from the extras, but looks up no form views;
	 * refreshUI does that for the active mode only, so the other mode's view fields stay null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wlan_register);// 装载布局文件
		
		mController = ((MobileMusicApplication) getApplication())
				.getController();

		mHttpController = mController.getHttpController();
		mDBController = mController.getDBController();
		
		mDispatcher = ((MobileMusicApplication) getApplication())
		.getEventDispatcher();

		// getExtras returns null when the intent carries no extras, which leaves mSpecKey null and
		// the screen in reset mode.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mSpecKey = bundle
					.getString("cmccwm.mobilemusic.ui.activity.registeractivity.spec");
		}
		
		mRegisterLayout=(LinearLayout) findViewById(R.id.register_layout);
		mResetLayout=(LinearLayout)findViewById(R.id.reset_layout);
		
		mTitleBar = (TitleBarView) findViewById(R.id.title_view);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setButtons(0);
		
		// For example, onLoginResponse starts this activity with the spec extra set to "register",
		// which lands here and sets isRegister to true.
		if(mSpecKey!=null&&mSpecKey.equals("register"))
		{
			isRegister=true;
		}
		else
		{
			isRegister=false;
		}
		mFromType = getIntent().getIntExtra("FROMTYPE", 0);
		// Paired with removeSystemEventListener in onDestroy; handleSystemEvent finishes the
		// activity when event 22 arrives.
		mController.addSystemEventListener(22,this);
		logger.v("onCreate() ---> Exit");
		
	}

	/**
	 * Adds the HTTP listeners on every resume and removes them only in onDestroy, then rebuilds
	 * the visible form for the current value of isRegister.
	 */
	@Override
	public void onResume() {
		logger.v("onResume() ---> Enter");

		super.onResume();
		mController.addHttpEventListener(3003,this);
		mController.addHttpEventListener(3004,this);
		mController.addHttpEventListener(3006,this);
		mController.addHttpEventListener(3007,this);
		mController.addHttpEventListener(3008,this);
		refreshUI();
		
		
		logger.v("onResume() ---> Exit");
	}

	/**
	 * Shows one layout, hides the other, sets the title, and binds that mode's views and click
	 * listener. The reset views are looked up inside mResetLayout because they reuse the ids
	 * reg_phone_edittext, reg_check_code_edittext and get_auth_code that the register branch looks
	 * up from the whole activity; a lookup from the activity returns the first match in the view
	 * tree.
	 */
	private void refreshUI() {
		logger.v("refreshUI() ---> Enter");
		if(isRegister)
		{
			mRegisterLayout.setVisibility(View.VISIBLE);
			mTitleBar.setTitle(R.string.register_common);
			mResetLayout.setVisibility(View.GONE);
			
			mUserNameEditText = (EditText) findViewById(R.id.reg_username_edittext);
			mPwdEditText = (EditText) findViewById(R.id.reg_password_edittext);
			mPwdEditText2 = (EditText) findViewById(R.id.reg_password_edittext_2);
			mRegBtn = (Button) findViewById(R.id.register);
			// The register button and the auth-code button share one listener, which tells them
			// apart by comparing the clicked view with these fields.
			mRegBtn.setOnClickListener(onRegisterClickListener);
			
			
			
			mPhoneText=(EditText) findViewById(R.id.reg_phone_edittext);
			mAuthCodeText=(EditText) findViewById(R.id.reg_check_code_edittext);//输入验证码
			mGetAuthCode=(Button) findViewById(R.id.get_auth_code);//获取验证码按钮
			mGetAuthCode.setOnClickListener(onRegisterClickListener);
			
			
		}
		else
		{
			logger.v("nw-->reset");
			mRegisterLayout.setVisibility(View.GONE);
			mResetLayout.setVisibility(View.VISIBLE);
			mTitleBar.setTitle(R.string.reset_password_login_activity);	
			
			
			mReset_NewPwdEditText=(EditText)mResetLayout.findViewById(R.id.new_password_edittext);//输入新密码
			mReset_NewPwdEditText2=(EditText)mResetLayout.findViewById(R.id.new_password_sure_edittext);
			mReset_PhoneText=(EditText)mResetLayout.findViewById(R.id.reg_phone_edittext);//输入手机号码
			mReset_AuthCodeText=(EditText)mResetLayout.findViewById(R.id.reg_check_code_edittext);
			mReset_GetAuthCodeBtn=(Button)mResetLayout.findViewById(R.id.get_auth_code);//获取验证码按钮
			// Both reset buttons share onResetClickListener, which compares the clicked view
			// against mReset_GetAuthCodeBtn and mReset_ResetBtn.
			mReset_GetAuthCodeBtn.setOnClickListener(onResetClickListener);
			mReset_ResetBtn=(Button)findViewById(R.id.reset_btn);//密码重置提交按钮
			mReset_ResetBtn.setOnClickListener(onResetClickListener);
			
		}
		
		logger.v("refreshUI() ---> Exit");
	}

	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");

		super.onPause();
		// Turns off the title-bar progress indicator that onRegisterResponse turns on while the
		// login request runs.
		this.setProgressBarIndeterminateVisibility(false);
		logger.v("onPause() ---> Exit");
	}

	/**
	 * Removes every listener added in onCreate and onResume, so the Controller stops sending
	 * events to a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");

		super.onDestroy();
		mController.removeSystemEventListener(22,this);
		mController.removeHttpEventListener(3003, this);
		mController.removeHttpEventListener(3004, this);
		mController.removeHttpEventListener(3006, this);
		mController.removeHttpEventListener(3007, this);
		mController.removeHttpEventListener(3008, this);
		
		logger.v("onDestroy() ---> Exit");
	}
	
	   // 重置密码按钮点击处理
    public View.OnClickListener onResetClickListener=new View.OnClickListener()
    {
		// Reads the phone text before branching because both buttons need it. The submit path
		// validates all four fields, opens a cancelable progress dialog and calls reset; the
		// auth-code path checks only the phone number.
		public void onClick(View v) {
			logger.v("onResetClickListener()--onClick ---> Enter");
			String mReset_phoneNum=mReset_PhoneText.getText().toString().trim();//手机号码编辑框
			if (v == mReset_ResetBtn) {//当前点击按钮为重置密码按钮
				String mReset_new_pswd=mReset_NewPwdEditText.getText().toString().trim();	//新密码
				String mReset_new_pswd2=mReset_NewPwdEditText2.getText().toString().trim();	//新密码二次确认
				String mReset_authCode=mReset_AuthCodeText.getText().toString().trim();		//验证码
				//检查参数合法性
				if (!checkResetParameters(mReset_new_pswd,mReset_new_pswd2,mReset_phoneNum,mReset_authCode)) {
					return;
				}
				// The dialog opens before reset() runs; its cancel button cancels whatever
				// mCurrentTask holds at click time, which reset() sets just below.
				mCurrentDialog = DialogUtil.show1BtnProgressDialog(RegisterActvity.this,
						R.string.reset_password_login_activity,
						R.string.cancel,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mHttpController.cancelTask(mCurrentTask);
								mCurrentDialog.dismiss();
							}
						});
				reset(mReset_new_pswd,mReset_phoneNum,mReset_authCode);
				
			}
			if(v==mReset_GetAuthCodeBtn){//当前点击按钮为获取验证码
				logger.v("nw-->2--reset");
				// Checks run in order: empty, then MusicBusinessDefine_Net.checkPhoneNum, then
				// Util.isChinaMobileMobileNumber. The first failure shows a toast and returns
				// without sending anything.
				if (mReset_phoneNum == null || mReset_phoneNum.length() == 0) {
					Toast.makeText(RegisterActvity.this, R.string.phonenum_empty_common, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!MusicBusinessDefine_Net.checkPhoneNum(mReset_phoneNum)) {// 检测号
					Toast.makeText(RegisterActvity.this, R.string.phonenum_format_wrong_common,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 判断是否是移动的号码，除了移动的号码，其他号码没有权限
				if (!Util.isChinaMobileMobileNumber(mReset_phoneNum)) {
					Toast.makeText(RegisterActvity.this, R.string.phonenum_not_chinamobile_common,
							Toast.LENGTH_SHORT).show();
					return;
				}
				mCurrentDialog = DialogUtil.show1BtnProgressDialog(RegisterActvity.this,
						R.string.get_check_code_register_activity,
						R.string.cancel,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mHttpController.cancelTask(mCurrentTask);
								mCurrentDialog.dismiss();
							}
						});
				// Request type 5000 carries only "mdn"; its reply comes back through
				// handleMMHttpEvent and onHttpResponse to onGetAuthCodeResponse.
				MMHttpRequest req = MMHttpRequestBuilder.buildRequest(5000);
				req.addUrlParams("mdn", mReset_phoneNum);
				mCurrentTask = mHttpController.sendRequest(req);
			}
			logger.v("onResetClickListener()--onClick ---> Exit");
		}
    };
	
	//检查重置密码参数的合法性
    private boolean checkResetParameters(String mReset_new_pswd,String mReset_new_pswd2,String mReset_phoneNum,String mReset_authCode)
    {
    	// Returns true only when every check passes; the first failing check shows its own toast
    	// and returns false, so the user sees one message at a time. Order: both passwords
    	// non-empty, phone non-empty, Util number check, code non-empty, length, match, and phone
    	// format last.
    	logger.v("checkResetParameters ---> Enter");
    	//检查新密码参数合法性
    	if(mReset_new_pswd==null||mReset_new_pswd.length()==0)
    	{
    		Toast.makeText(RegisterActvity.this, R.string.password_empty_common, Toast.LENGTH_SHORT)
    		.show();
			return false;
    	}
    	if(mReset_new_pswd2 == null || mReset_new_pswd2.length() == 0){
    		
    		Toast.makeText(RegisterActvity.this, R.string.password_empty_common, Toast.LENGTH_SHORT)
    		.show();
			return false;
    	}
    	//检查手机号码参数合法性
    	if(mReset_phoneNum==null||mReset_phoneNum.length()==0)
    	{
    		Toast.makeText(RegisterActvity.this, R.string.phonenum_empty_common, Toast.LENGTH_SHORT)
    		.show();
			return false;
    	}

    	if (!Util.isChinaMobileMobileNumber(mReset_phoneNum)) {
			Toast.makeText(RegisterActvity.this, R.string.phonenum_not_chinamobile_common,
					Toast.LENGTH_SHORT).show();
			return false;
		}
    	if (!Util.isChinaMobileMobileNumber(mReset_phoneNum)) {
    		Toast.makeText(RegisterActvity.this, R.string.phonenum_not_chinamobile_common,
					Toast.LENGTH_SHORT).show();
			return false;
		}
    	
    	//检查验证码合法性
    	if(mReset_authCode==null||mReset_authCode.length()==0)
    	{
    		Toast.makeText(RegisterActvity.this, R.string.authcode_empty_common, Toast.LENGTH_SHORT)
    		.show();
			return false;
    	}
    	
    	
    	//检查密码格式是否正确
    	if (mReset_new_pswd.length() < 6 || mReset_new_pswd.length() > 12
				|| mReset_new_pswd.length() < 6
				|| mReset_new_pswd.length() > 12) {
    		Toast.makeText(RegisterActvity.this, R.string.password_length_wrong_common,
					Toast.LENGTH_SHORT).show();
			return false;
    	}
    	//检查密码和确认密码是否相符
		if (!mReset_new_pswd.equals(mReset_new_pswd2)) {
			Toast.makeText(RegisterActvity.this, R.string.password_not_match_common,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// Here the format check runs last, while the registration and auth-code paths run it
		// before the Util number check.
		if (!MusicBusinessDefine_Net.checkPhoneNum(mReset_phoneNum)) {// 检测号
			Toast.makeText(RegisterActvity.this, R.string.phonenum_format_wrong_common,
					Toast.LENGTH_SHORT).show();
			return false;
		}	
		
		logger.v("checkResetParameters ---> Exit");
    	return true;
    }
    
    //检查注册参数的合法性
    private boolean checkRegParameters(String userName, String pswd, String pswd2, String phoneNum, String authCode)
    {
    	// Same first-failure-wins pattern as checkResetParameters. Username must be non-empty,
    	// contain no space, be 3 to 20 characters long and start with a letter; then come the
    	// password, phone and code checks.
    	logger.v("checkRegParameters ---> Enter");
    	//检查用户名
    	if (userName == null || userName.length() == 0) {
    		Toast.makeText(RegisterActvity.this, R.string.username_empty_common, Toast.LENGTH_SHORT)
    		.show();
    		return false;
    	}
    	// Input is trimmed by the caller, so only inner spaces such as "ab cd" reach this check.
    	if (userName.indexOf(" ") != -1) {
    		Toast.makeText(RegisterActvity.this, R.string.username_space_common, Toast.LENGTH_SHORT)
    		.show();
    		return false;
    	}
    	if (userName.length() < 3 || userName.length() > 20) {
    		Toast.makeText(RegisterActvity.this, R.string.username_length_wrong_common, Toast.LENGTH_SHORT)
    		.show();
    		return false;
    	}
    	//用户名首字符必须为字母
    	String letters = "^[A-Za-z]+$";
    	Pattern pattern = Pattern.compile(letters);
    	String firstChar = "" + userName.charAt(0);
    	Matcher matcher = pattern.matcher(firstChar);
    	if (!matcher.matches()) {
    		Toast.makeText(RegisterActvity.this, R.string.username_first_cant_be_number_common,
    				Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	//检查密码
    	if (pswd == null || pswd.length() == 0) {
    		Toast.makeText(RegisterActvity.this, R.string.password_empty_common, Toast.LENGTH_SHORT)
    		.show();
    		return false;
    	}
    	if (pswd2 == null || pswd2.length() == 0) {
    		Toast.makeText(RegisterActvity.this, R.string.password_empty_common, Toast.LENGTH_SHORT)
    		.show();
    		return false;
    	}
    	//检查手机号码
    	if (phoneNum == null || phoneNum.length() == 0) {
    		Toast.makeText(RegisterActvity.this, R.string.phonenum_empty_common, Toast.LENGTH_SHORT)
    		.show();
    		return false;
    	}
    	if (!MusicBusinessDefine_Net.checkPhoneNum(phoneNum)) {// 检测号
    		Toast.makeText(RegisterActvity.this, R.string.phonenum_format_wrong_common,
    				Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	if (!Util.isChinaMobileMobileNumber(phoneNum)) {
    		Toast.makeText(RegisterActvity.this, R.string.phonenum_not_chinamobile_common,
    				Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	//检查验证码
    	if (authCode == null || authCode.length() == 0) {
    		Toast.makeText(RegisterActvity.this, R.string.authcode_empty_common, Toast.LENGTH_SHORT)
    		.show();
    		return false;
    	}
    	//检查密码长度
    	if (pswd.length() < 6 || pswd.length() > 12
    			|| pswd2.length() < 6
    			|| pswd2.length() > 12) {
    		Toast.makeText(RegisterActvity.this, R.string.password_length_wrong_common,
    				Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	//检查密码和确认密码是否相符
    	if (!pswd.equals(pswd2)) {
    		Toast.makeText(RegisterActvity.this, R.string.password_not_match_common,
    				Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	
    	logger.v("checkRegParameters ---> Exit");
    	return true;
    }
    
    
	// 注册按钮点击处理
	public View.OnClickListener onRegisterClickListener = new View.OnClickListener() {
		// Reads the phone number once for both buttons. Unlike the reset path, the register branch
		// opens no dialog here, because register() opens its own progress dialog.
		public void onClick(View v) {
			logger.v("onRegisterClickListener()--onClick ---> Enter");
			String phoneNum=mPhoneText.getText().toString().trim();
			if (v == mRegBtn) 							// 当前点击按钮为注册按钮
			{
				String userName = mUserNameEditText.getText().toString()
						.trim();	// 用户名
				String pswd = mPwdEditText.getText().toString().trim(); // 密码
				String pswd2 = mPwdEditText2.getText().toString().trim(); // 再次输入密码
				String authcode=mAuthCodeText.getText().toString().trim();
				// 检查参数合法性
				if (!checkRegParameters(userName, pswd, pswd2,phoneNum,authcode)) {
					return;
				}
				
				// 调用注册接口
				register(userName, pswd, authcode,phoneNum);
			} else if (v == mGetAuthCode) {//当前点击事件为注册界面的获取验证码按钮
				//检查电话号码的合法性
				if (phoneNum == null || phoneNum.length() == 0) {
					Toast.makeText(RegisterActvity.this, R.string.phonenum_empty_common,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (!MusicBusinessDefine_Net.checkPhoneNum(phoneNum)) {// 检测号
					Toast.makeText(RegisterActvity.this, R.string.phonenum_format_wrong_common,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// 判断是否是移动的号码，除了移动的号码，其他号码没有权限
				if (!Util.isChinaMobileMobileNumber(phoneNum)) {
					Toast.makeText(RegisterActvity.this, R.string.phonenum_not_chinamobile_common,
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// 显示ProgressDialog
				mCurrentDialog = DialogUtil.show1BtnProgressDialog(RegisterActvity.this,
						R.string.get_check_code_register_activity,
						R.string.cancel,
						new View.OnClickListener() {
							public void onClick(View v) {
								mHttpController.cancelTask(mCurrentTask);
								mCurrentDialog.dismiss();
							}
						});
				// Same auth-code request as the reset screen, type 5000 with "mdn"; storing the
				// task lets the cancel button and the transaction-id check in handleMMHttpEvent
				// find it.
				MMHttpRequest req = MMHttpRequestBuilder.buildRequest(5000);
				req.addUrlParams("mdn", phoneNum);
				mCurrentTask = mHttpController.sendRequest(req);
			}
			logger.v("onRegisterClickListener()--onClick ---> Exit");
		}
	};

	/**
	 * Builds request 5002 with the code, the password DES-encrypted by NetUtil.encryptDES, and the
	 * number. The caller has already opened the progress dialog that cancels this task.
	 */
	private void reset(String newpswd,String phoneNum,String authCode)
	{
		MMHttpRequest req= MMHttpRequestBuilder.buildRequest(5002);
		req.addUrlParams("code", authCode);
		req.addUrlParams("password", NetUtil.encryptDES(newpswd,MusicBusinessDefine_Net.DES_ENCRYPTION_KEY));
		req.addUrlParams("mdn", phoneNum);
		mCurrentTask = mHttpController.sendRequest(req);
	}


	/**
	 * 注册
	 * 
	 * @param username
	 * @param password
	 * @param authcode
	 * @param phoneNum
	 */
	private void register(String username, String password,String authcode,String phoneNum) {
		// The progress dialog opens before the request is sent; the username goes in plain text
		// and the password DES-encrypted. The reply is routed to onRegisterResponse by request
		// type 5001.
		mCurrentDialog=DialogUtil.show1BtnProgressDialog(RegisterActvity.this,
				R.string.register_login_loading, R.string.cancel,
				new View.OnClickListener() {
					public void onClick(View v) {
						mHttpController.cancelTask(mCurrentTask);
						mCurrentDialog.dismiss();
					}
			});
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(5001);
		req.addUrlParams("username", username);
		req.addUrlParams("password", NetUtil.encryptDES(password,
				MusicBusinessDefine_Net.DES_ENCRYPTION_KEY));
		req.addUrlParams("code", authcode);
		req.addUrlParams("mdn", phoneNum);
		mCurrentTask = mHttpController.sendRequest(req);
	}


	/**
	 * 
	 * HTTP请求响应
	 * 
	 */
	@Override
	public void handleMMHttpEvent(Message msg) {
		logger.v("handleMMHttpEvent() ---> Enter");
		MMHttpTask task = (MMHttpTask) msg.obj;
		if (task == null || mCurrentTask == null
				|| task.getTransId() != mCurrentTask.getTransId()) {
			logger.v("Thus http message is not for this activity");
			return;
		}
		// The dialog slot is cleared before dispatch because each handler below may open a new
		// dialog in the same slot.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
		// Cleared so that any later event for the same task fails the check above;
		// onRegisterResponse sets it again when it chains the login request.
		mCurrentTask = null;
		this.setProgressBarIndeterminateVisibility(false);
		// Code 3003 goes to response parsing, 3004 to the failure dialog, 3006 to the timeout
		// dialog, and 3007 and 3008 both call Uiutil.ifSwitchToWapDialog; any other code only
		// clears the state above.
		switch (msg.what) {
		case 3003:
			onHttpResponse(task);
			break;
		case 3004:
			onSendHttpRequestFail(task);
			break;
		case 3006:
			onSendHttpRequestTimeOut(task);
			break;
		case 3007:
			Uiutil.ifSwitchToWapDialog(RegisterActvity.this);
			break;
		case 3008:
			Uiutil.ifSwitchToWapDialog(RegisterActvity.this);
			
			break;
		}
		logger.v("handleMMHttpEvent() ---> Exit");
	}
	
	/**
	 * Shows a network-error dialog whose button dismisses it and clears the slot.
	 */
	private void onSendHttpRequestClose() { 
		logger.v("onSendHttpRequestClose() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
				RegisterActvity.this,
				RegisterActvity.this.getText(R.string.title_information_common),
				RegisterActvity.this.getText(R.string.network_error_common),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCurrentDialog != null) {
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
						}
					}
				});
		logger.v("onSendHttpRequestClose() ---> Exit");
	}

	/**
	 * Gates in two stages. If the XML has no root or no "code", a parse-failure dialog is shown.
	 * If the code is neither success nor unregistered, the server's "info" text is shown in a
	 * dialog. Only the remaining replies are routed by request type. For example, a register reply
	 * with code "000001" shows its info dialog and never reaches onRegisterResponse.
	 */
	private void onHttpResponse(MMHttpTask task) {
		
		
		int type = task.getRequest().getReqType();
		logger.i("Response type is: "+type);
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		if (xml.getRoot() != null
				&& xml.getValueByTag("code") != null) {
			/**
			 * 如果返回码不为0.直接提示提示错误信息 (an unregistered user passes on to its handler)
			 */
			if(xml.getValueByTag("code")!=null && !xml.getValueByTag("code").equals(RETCODE_SUCCESS)
					&& !xml.getValueByTag("code").equals(RETCODE_UESER_UREGISTERED)){
				
				
				
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						RegisterActvity.this,
						RegisterActvity.this.getText(R.string.title_information_common),
						xml.getValueByTag("info"),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								mCurrentDialog.dismiss();
							}
						});
				
				
			}
			
			else{
				
			
			// Type 5003 is the login request that onRegisterResponse sends after a successful
			// registration.
			switch (type) {//根据不同的请求类型作出相应处理
			case 5000:
				onGetAuthCodeResponse(task);
				break;
			case 5001:
				onRegisterResponse(task);
				break;
			case 5002:
				onResetResponse(task);
				break;
			case 5003:
				onLoginResponse(task);
			}
			logger.v("onGotHttpResponse() ---> Exit");
			}
		} else {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					RegisterActvity.this,
					RegisterActvity.this.getText(R.string.title_information_common),
					RegisterActvity.this.getText(R.string.fail_to_parse_xml_common),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
		}
	}

	/**
	 * Parses the body again. If "info" is present, a success code shows it as a toast and the only
	 * other code that can reach here shows it in a dialog. Without "info" an empty-data dialog
	 * appears.
	 */
	private void onGetAuthCodeResponse(MMHttpTask task){
		logger.v("onGetAuthCodeResponse() ---> Enter");
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		String returncode = xml.getValueByTag("code");
		String returndes = xml.getValueByTag("info");
		if(returndes!=null){
			if(returncode.equals(RETCODE_SUCCESS)){
				Toast.makeText(this,returndes,Toast.LENGTH_SHORT).show();
			}else{
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						RegisterActvity.this,
						RegisterActvity.this.getText(R.string.title_information_common),
						returndes,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
			}
		}else{
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					RegisterActvity.this,
					RegisterActvity.this.getText(R.string.title_information_common),
					RegisterActvity.this.getText(R.string.server_data_empty_common),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
		}
		logger.v("onGetAuthCodeResponse() ---> Exit");
		
	}
	
    /**
     * A success code opens a dialog whose button closes the activity. An unregistered code shows a
     * toast and switches this same activity to registration mode. Without "info" an empty-data
     * dialog appears.
     */
    private void onResetResponse(MMHttpTask task){
		logger.v("onResetResponse() ---> Enter");
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		String returncode = xml.getValueByTag("code");
		String returndes = xml.getValueByTag("info");
		if(returndes!=null){
			if(returncode.equals(RETCODE_RESET_FAIL)){
				Toast.makeText(RegisterActvity.this, returndes, Toast.LENGTH_SHORT).show();
			}
			else if(returncode.equals(RETCODE_SUCCESS)){
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						RegisterActvity.this,
						RegisterActvity.this.getText(R.string.title_information_common),
						returndes,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
								RegisterActvity.this.finish();
							}
						});
			}
			else if(returncode.equals(RETCODE_UESER_UREGISTERED))
			{
				Toast.makeText(RegisterActvity.this, returndes, Toast.LENGTH_SHORT).show();
				// The switch happens in place: refreshUI shows the register layout, whose fields
				// are separate views, so the number typed in the reset form is not carried over.
				isRegister=true;
				refreshUI();
			}
		}else{
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					RegisterActvity.this,
					RegisterActvity.this.getText(R.string.title_information_common),
					RegisterActvity.this.getText(R.string.server_data_empty_common),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
		}
		logger.v("onResetResponse() ---> Exit");
		
	}

	/**
	 * On success, reads the username and password from the form again and sends login request
	 * 5003. A non-success code shows "info" as a toast, and a missing code shows the empty-data
	 * dialog.
	 */
	private void onRegisterResponse(MMHttpTask task) {
		logger.v("onRegisterResponse() ---> Enter");
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		String returncode = xml.getValueByTag("code");
		String info = xml.getValueByTag("info");
		
		if (returncode != null) {
			if (!returncode.equals(RETCODE_SUCCESS)) {//注册失败，返回失败提示信息
				Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
			} 
			
			else {
				// 注册成功，调用登录接口
				String username = mUserNameEditText.getText()
						.toString().trim();	// 用户名
				String password =  mPwdEditText.getText().toString().trim(); // 密码

				MMHttpRequest req = MMHttpRequestBuilder
						.buildRequest(5003);
				req.addUrlParams("username", username);
				req.addUrlParams("password", NetUtil.encryptDES(password,
						MusicBusinessDefine_Net.DES_ENCRYPTION_KEY));

				// Overwriting mCurrentTask lets the login reply pass the transaction-id check. The
				// progress dialog opens afterwards, so its cancel button targets this login task.
				mCurrentTask = mHttpController.sendRequest(req);
				setProgressBarIndeterminateVisibility(true);
				mCurrentDialog=DialogUtil.show1BtnProgressDialog(RegisterActvity.this,
							R.string.logining_login_activity, R.string.cancel,
							new View.OnClickListener() {
								public void onClick(View v) {
									mHttpController.cancelTask(mCurrentTask);
									mCurrentDialog.dismiss();
								}
					});

			}
		} else {
			
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					RegisterActvity.this,
					RegisterActvity.this.getText(R.string.title_information_common),
					RegisterActvity.this.getText(R.string.server_data_empty_common),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
		}
		logger.v("onRegisterResponse() ---> Exit");
	}

	/**
	 * On success, initLoginParam reads the whole body. When it yields an MDN, the account is
	 * looked up, created if missing, given a default favorites playlist, and the activity is
	 * finished. The MDN and session key are then stored, and login is flagged only if both are
	 * present.
	 */
	private void onLoginResponse(MMHttpTask task) {
		
		int type = task.getRequest().getReqType();
		logger.i("Response type is: "+type);
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		if (xml.getRoot() != null
				&& xml.getValueByTag("code") != null) {
			String returncode = xml.getValueByTag("code");
			String returndes = xml.getValueByTag("info");
			if (returndes != null) {
				if (returncode.equals(RETCODE_SUCCESS)) {//登录成功
					GlobalSettingParameter.initLoginParam(data);
					if(GlobalSettingParameter.SERVER_INIT_PARAM_MDN!=null){//存储登录返回参数
						// 初始化用户
						GlobalSettingParameter.useraccount = mDBController
								.getInDBByMDN(GlobalSettingParameter.SERVER_INIT_PARAM_MDN);
						// 如果没有此用户，则保存
						if (GlobalSettingParameter.useraccount == null) {
							// 保存参数
							UserAccount useraccount = new UserAccount();
							useraccount.mMDN = GlobalSettingParameter.SERVER_INIT_PARAM_MDN;
							useraccount.mName = mUserNameEditText.getText()
							.toString().trim();
							useraccount.mPassword = mPwdEditText.getText()
							.toString().trim();
							useraccount.mId = mDBController
									.addUserAccount(useraccount);
							// The new account becomes the global account only when addUserAccount
							// returns a non-zero id; otherwise the global account stays null.
							if (useraccount.mId != 0) {
								GlobalSettingParameter.useraccount = useraccount;
							}
							// 添加默认收藏列表
							Playlist pl = mDBController.getPlaylistByName(
									"cmccwm.mobilemusic.database.default.online.playlist.favorite",0);
							// The playlist is created only when the lookup by that name returns
							// null, so a repeat login does not add a second one.
							if(pl==null){
								mDBController.createPlaylist("cmccwm.mobilemusic.database.default.online.playlist.favorite",0);
							}
						}
						// With mFromType 1, message 1012 is posted to the dispatcher with zero
						// delay before the activity finishes.
						if(mFromType==1){
							mDispatcher.sendMessageDelayed(
									mDispatcher.obtainMessage(1012),0);
						}
						
						// finish() does not return, so execution continues below and still stores
						// the number and session key.
						finish();
					}
					
					// 存储登录返回的手机号码和随机会话密钥
					GlobalSettingParameter.loginMobileNum=xml.getValueByTag("mdn");
					GlobalSettingParameter.loginRadomNum=xml.getValueByTag("randomsessionkey");
					logger.i("Response phone number: "+GlobalSettingParameter.loginMobileNum);
					// If either value is missing, an error dialog is shown and isWlanLogined is
					// left unchanged.
					if(GlobalSettingParameter.loginMobileNum==null||GlobalSettingParameter.loginRadomNum==null){
						mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
								RegisterActvity.this,
								RegisterActvity.this.getText(R.string.title_information_common),
								RegisterActvity.this.getText(R.string.getfail_data_error_common),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mCurrentDialog.dismiss();
									}
								});
						return;
					}else{
						Toast.makeText(RegisterActvity.this,returndes,Toast.LENGTH_SHORT).show();
						GlobalSettingParameter.isWlanLogined = true;
					}
				} else if (returncode.equals(RETCODE_UESER_UREGISTERED)) {//未注册，跳转到注册界面
					
					// Starts a new instance of this activity with the same spec extra that
					// onCreate reads, so it opens in registration mode.
					logger.i("register");
					Toast.makeText(RegisterActvity.this,returndes,Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getApplicationContext(),
							RegisterActvity.class);
					Bundle bundle = new Bundle();
					bundle.putString(
							"cmccwm.mobilemusic.ui.activity.registeractivity.spec",
							"register");
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (returncode.equals("000001")) {//登录失败
					mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
							RegisterActvity.this,
							RegisterActvity.this.getText(R.string.title_information_common),
							returndes,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mCurrentDialog.dismiss();
								}
							});
					
				}

			}else{
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
						RegisterActvity.this,
						RegisterActvity.this.getText(R.string.title_information_common),
						RegisterActvity.this.getText(R.string.server_data_empty_common),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mCurrentDialog.dismiss();
							}
						});
			}
			logger.v("onLoginResponse() ---> Exit");
		} else {
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
					RegisterActvity.this,
					RegisterActvity.this.getText(R.string.title_information_common),
					RegisterActvity.this.getText(R.string.fail_to_parse_xml_common),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentDialog.dismiss();
						}
					});
		}
	}

	/**
	 * Reached for event 3004; shows a generic data-error dialog, while the progress dialog was
	 * already dismissed in handleMMHttpEvent.
	 */
	private void onSendHttpRequestFail(MMHttpTask task) {
		logger.v("onSendHttpRequestFail() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
				RegisterActvity.this,
				RegisterActvity.this.getText(R.string.title_information_common),
				RegisterActvity.this.getText(R.string.getfail_data_error_common),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();
					}
				});
		logger.v("onSendHttpRequestFail() ---> Enter");
	}

	/**
	 * Reached for event 3006; shows a connect-timeout dialog whose button dismisses it.
	 */
	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
				RegisterActvity.this,
				RegisterActvity.this.getText(R.string.title_information_common),
				RegisterActvity.this.getText(R.string.connect_timeout_common),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrentDialog.dismiss();
					}
				});
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}

	/***
	 * 
	 * 系统事件处理
	 * 
	 */
	@Override
	public void handleSystemEvent(Message msg) {
		logger.v("handleSystemEvent() ---> Enter");
		switch (msg.what) {
		case 22:
			finish();
		break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	}


}
