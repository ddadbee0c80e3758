/*
 * Runs the login screen: it restores saved credentials and checkbox flags, checks the input, and
 * sends one login request whose answer decides whether the screen closes. InitConfig reads the
 * LOGIN-PREF preferences and may start a login straight from onCreate. login() sends request 5003
 * and keeps the returned task in mCurrentTask. handleMMHttpEvent accepts only that task's events,
 * clears the shared dialog and login state, and then routes to the success, failure or timeout
 * handlers. HTTP listeners exist only between onResume and onPause, and player listeners only
 * between onStart and onStop. mInLogining and mHasThirtySecondMusic carry a player event that
 * arrives during a login over to the success path.
 */
package mobi.dravavex.mobilemusic.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.Playlist;
import com.cylevia.lib.database.UserAccount;
import com.cylevia.lib.dispatcher.Dispatcher;
import com.cylevia.lib.download.DLController;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.player.PlayerEventListener;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.XMLParser;

import java.util.concurrent.atomic.AtomicBoolean;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements MMHttpEventListener, TextWatcher, SystemEventListener,
		PlayerEventListener{

	private final static MyLogger logger = MyLogger.getLogger("LoginActivity");
	
	/**
	 * These are compared with the "code" tag of the response XML in onHttpResponse. Any other code
	 * shows the server's "info" text in a dialog.
	 */
	public static final String RETCODE_SUCCESS     = "000000" ;
	public static final String RETCODE_RESET_FAIL  = "000001" ;
	public static final String RETCODE_UESER_UREGISTERED      = "000002" ;
	
	/**
	 * All controllers come from the application's Controller in onCreate and stay null before it
	 * runs.
	 */
	private DBController mDBController = null ;
	private DLController mDLController = null;
	/**
	 * A single slot for the dialog shown most recently; each new dialog overwrites it.
	 * handleMMHttpEvent dismisses whatever it holds when the matching response arrives.
	 */
	private Dialog mCurrentDialog = null;
	
	private Controller   mController = null;
	private HttpController   mHttpController = null;
	/**
	 * The login request in flight. login() sets it and handleMMHttpEvent clears it after handling.
	 * Its transaction id filters incoming events, and the progress-dialog cancel buttons pass it
	 * to cancelTask.
	 */
	private MMHttpTask		mCurrentTask = null ;
	private Dispatcher   mDispatcher = null;
	/**
	 * Comes from the FROMTYPE extra and defaults to 0. A value of 7 stops auto login in
	 * InitConfig. A value of 1 makes a successful login post dispatcher message 1012. It is also
	 * passed on to the register screen.
	 */
	private int mFromType = 0;
	
	private EditText mUserNameEditText ;
	private EditText mPswdEditText ;

	private CheckBox mRememberCheckBox ;
	private CheckBox mAutoLoginCheckBox ;
	
	private Button mLoginButton ;
	private Button mOpenWlanButton ;
	private Button mRegisterNotice ; 
	private Button mResetPassword ;
	
	/**
	 * Opened in InitConfig on the "LOGIN-PREF" file. It holds the username, password and the two
	 * checkbox flags under the "loginactivity.pref.*" keys.
	 */
	private SharedPreferences mLoginSharedPreferences ;
	
	/**
	 * Is true from login() until the matching HTTP event is handled, and onStart resets it to
	 * false. handlePlayerEvent reads it to choose between deferring event 1016 and showing a
	 * dialog.
	 */
	private AtomicBoolean mInLogining = new AtomicBoolean() ;
	/**
	 * Set when player event 1016 arrives while a login is in flight. A successful login then
	 * re-posts message 1012 with a 200 ms delay. It is reset after every handled HTTP event.
	 */
	private boolean mHasThirtySecondMusic = false;
    private CharSequence mChangedText;

	private int selectionStart;
	private int selectionEnd;

	private TitleBarView mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.v("onCreate() ---> Enter");
		
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or the request
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wlan_login);
		
		mController = ((MobileMusicApplication) getApplication()).getController();
		mHttpController = mController.getHttpController();
		mDispatcher = ((MobileMusicApplication) getApplication()).getEventDispatcher();
		mDBController = mController.getDBController();
		mDLController = mController.getDLController();
		
		//UI元素
		mUserNameEditText = (EditText)findViewById(R.id.login_username_edittext);
		mPswdEditText     = (EditText)findViewById(R.id.login_password_edittext);
		// Both fields share this activity as their TextWatcher, so an edit in either one makes
		// afterTextChanged recheck the lengths of both.
		mUserNameEditText.addTextChangedListener(this);
		mPswdEditText.addTextChangedListener(this);

		//标题栏
		mTitleBar = (TitleBarView) findViewById(R.id.title_view);
		mTitleBar.setCurrentActivity(this);
		mTitleBar.setTitle(R.string.login_login_activity);
		mTitleBar.setButtons(0);
        
		//自动登录 记得密码
		mRememberCheckBox     = (CheckBox)findViewById(R.id.login_remember_pwd);
		mAutoLoginCheckBox    = (CheckBox)findViewById(R.id.login_auto_login);
		
		//各种button
		mLoginButton          = (Button)findViewById(R.id.login);
		mOpenWlanButton       = (Button)findViewById(R.id.register_wlan);
		mRegisterNotice       = (Button)findViewById(R.id.register_notice);
		mResetPassword        = (Button)findViewById(R.id.reset_password);
		
		//从其他界面跳转到该界面的来源类型
		mFromType = getIntent().getIntExtra("FROMTYPE"   ,      0) ;
		// Runs before the checkbox listeners are attached below. Its setChecked calls therefore do
		// not reach onCheckedChanged and do not rewrite the saved preferences.
		InitConfig();								//初始化登录和注册的显示内容
		
		mRememberCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mAutoLoginCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mLoginButton.setOnClickListener(mOnClickListener);
		mOpenWlanButton.setOnClickListener(mOnClickListener);
		mRegisterNotice.setOnClickListener(mOnClickListener);
		mResetPassword.setOnClickListener(mOnClickListener);
		
		//监听退出程序的系统事件
		mController.addSystemEventListener(22, this);
		logger.v("onCreate() ---> Exit");

	}
	
	/**
	 * activity销毁的时候调用这个函数
	 */
	@Override
	public void onDestroy() {
		logger.v("onDestroy() ---> Enter");
		super.onDestroy();
		mController.removeSystemEventListener(22, this);
		logger.v("onDestroy() ---> Exit");
	}

	/**
	 * activity重新启动时调用
	 */
	@Override
	public void onResume() {
		// If a global user account already exists, for example after a successful login here, the
		// screen closes as soon as it returns to the foreground. Otherwise it registers the HTTP
		// listeners and may resend the login.
		logger.v("onResume() ---> Enter");
		
		super.onResume();
		if(GlobalSettingParameter.useraccount != null)
		{
			finish();
			return ;
		}
		else
		{
			//增加对http消息事件的监控
			mController.addHttpEventListener(3003, 	  this);
			mController.addHttpEventListener(3004,	      this);
			mController.addHttpEventListener(3006,	  this);
			mController.addHttpEventListener(3008,	  this);
			mController.addHttpEventListener(3007,	  this);
					
			// If any dialog in the slot is still showing on resume, including an error dialog, the
			// login is resent with the current field text. That replaces mCurrentTask, so only the
			// new request's response is accepted.
			if(mCurrentDialog != null && mCurrentDialog.isShowing())
			{
				if (mUserNameEditText == null || mPswdEditText == null) {
					return;
				}
				
				// An empty username shows a toast and sends nothing; the password gets the same
				// check below.
				if(mUserNameEditText.getText().toString().trim() == null || mUserNameEditText.getText().toString().trim().length() == 0)
				{
			        Toast.makeText(LoginActivity.this, R.string.username_empty_common, Toast.LENGTH_SHORT).show();
			        
			        return ;
				}
				
				if(mPswdEditText.getText().toString().trim() == null || mPswdEditText.getText().toString().trim().length() == 0)
				{
			        Toast.makeText(LoginActivity.this, R.string.password_empty_common, Toast.LENGTH_SHORT).show();
			        
			        return ;
				}
				
				// Both fields are non-empty at this point, because the two checks above returned
				// otherwise.
				if (mUserNameEditText.getText().toString().trim() != null && mPswdEditText.getText().toString().trim() != null && 
					  mUserNameEditText.getText().toString().trim().length() > 0 && mPswdEditText.getText().toString().trim().length() > 0)
				{
					login(mUserNameEditText.getText().toString().trim(), mPswdEditText.getText().toString().trim());
				}
			}
		}
		logger.v("onResume() ---> Exit");
	}

	/**
	 * activity暂停时调用
	 */
	@Override
	public void onPause() {
		logger.v("onPause() ---> Enter");
		super.onPause();
		setProgressBarIndeterminateVisibility(false) ;
		//begin 反注册http消息事件的监控
		mController.removeHttpEventListener(3003, 	  this);
		mController.removeHttpEventListener(3004,	      this);
		mController.removeHttpEventListener(3006,	  this);
		mController.removeHttpEventListener(3008,	  this);
		mController.removeHttpEventListener(3007,	  this);
		//end 反注册http消息事件的监控
		logger.v("onPause() ---> Exit");
	}

	@Override
	protected void onStop() {
		logger.v("onStop() ---> Enter");
		// The application-wide in-login flag is true only between onStart and onStop.
		MobileMusicApplication.setIsInLogin(false) ;
		mController.removePlayerEventListener(1016, this);
		super.onStop();
		logger.v("onStop() ---> Exit");
	}

	@Override
	protected void onStart() {
		logger.v("onStart() ---> Enter");
		MobileMusicApplication.setIsInLogin(true) ;
		// Clears any login state left from an earlier visible period. Until login() sets it again,
		// event 1016 shows the need-login dialog.
		mInLogining.set(false) ;
		mController.addPlayerEventListener(1016, this);
		super.onStart();
		logger.v("onStart() ---> Exit");
	}

	public CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		// Saves the changed box's state under its preference key and links the two boxes.
		// Unticking "remember" unticks "auto login", and ticking "auto login" ticks "remember",
		// but only while the remember box is clickable, which afterTextChanged enables. Each
		// linked setChecked calls this listener again for the other box.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			logger.v("onCheckedChanged() ---> Enter");
			
			if (buttonView == mRememberCheckBox)
			{
				mLoginSharedPreferences.edit().putBoolean("loginactivity.pref.remember.pswd",  isChecked).commit() ;
				if (mRememberCheckBox.isClickable() == true && isChecked == false)
				{
					mAutoLoginCheckBox.setChecked(isChecked);
				}
			}
			
			if (buttonView == mAutoLoginCheckBox)
			{
				mLoginSharedPreferences.edit().putBoolean("loginactivity.pref.auto.login",    isChecked).commit() ;
				if (mRememberCheckBox.isClickable() == true && isChecked == true)
				{
					mRememberCheckBox.setChecked(isChecked);
				}
					
			}

			// Runs after a change to either box. When "remember" is ticked, the current trimmed
			// field text is saved. Otherwise clearPreferences wipes the whole file, including the
			// boolean flags just written above.
			if (mRememberCheckBox.isChecked())
			{
				mLoginSharedPreferences.edit().putString("loginactivity.pref.username" , mUserNameEditText.getText().toString().trim()).commit();
				mLoginSharedPreferences.edit().putString("loginactivity.pref.pswd"     , mPswdEditText.getText().toString().trim()).commit();
			}else {
				clearPreferences();
			}
			
			logger.v("onCheckedChanged() ---> Exit");
		}
	};
	
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		// Handles the four buttons by view id. Only the login button sends a request; the others
		// open another screen or an information dialog.
		@Override
		public void onClick(View v) {
			
			logger.v("onClick() ---> Enter : ");
			
			Intent mIntent = null ;
			String username = null ;
			String password = null ;
			TextView mTextView = null ;
			
			switch (v.getId()) {
			case R.id.login:
				
				logger.i("onClick_login");

				username = mUserNameEditText.getText().toString().trim();
				
				if(username == null || username.length() == 0)
				{
			        Toast.makeText(LoginActivity.this, R.string.username_empty_common, Toast.LENGTH_SHORT).show();
			        return;
				}
				
				password = mPswdEditText.getText().toString().trim();
				
				if(password == null || password.length() == 0)
				{
			        Toast.makeText(LoginActivity.this, R.string.password_empty_common, Toast.LENGTH_SHORT).show();
			        return;
				}
				
				// Adds the length and space rules to the empty checks above. Only input that
				// passes gets a progress dialog and a request.
				if (checkLoginParameters(username , password))
				{
					// The dialog is shown before login() runs, but its cancel button reads
					// mCurrentTask only when pressed, so it cancels the task that login() stores.
					mCurrentDialog = DialogUtil.show1BtnProgressDialog(LoginActivity.this, R.string.logining_login_activity, R.string.cancel, 
							                                    new View.OnClickListener() 
							                                    {
				                                                     @Override
				                                                     public void onClick(View v) 
				                                                     {
				                                                         // 实现对话框“取消”键的响应处理
				                                                    	 mHttpController.cancelTask(mCurrentTask);
					                                                	 mCurrentDialog.dismiss();
					
					                                              }
					
				                                                 }        
					                                         );
					login(username , password);
					logger.i("Account:"+mUserNameEditText.getText().toString());
				}
				else
				{
					return;
				}
				
				break;
			case R.id.register_wlan:
				
				logger.i("onClick_register");
				
				//直接跳转到注册界面
				mIntent = new Intent(getApplicationContext(), RegisterActvity.class);
				mIntent.putExtra("cmccwm.mobilemusic.ui.activity.registeractivity.spec", "register");
				mIntent.putExtra("FROMTYPE", mFromType);
				startActivity(mIntent);
				
				break;
			case R.id.register_notice:
				
				logger.i("onClick_register_notice");
				
				mTextView = new TextView(LoginActivity.this);
				mTextView.setText(R.string.opend_wlan_notice_login_activity);
				
				// An information dialog whose only button dismisses it.
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
						                                               LoginActivity.this.getText(R.string.login_notice_login_activity),
							                                           LoginActivity.this.getText(R.string.opend_wlan_notice_login_activity),
									                                   new View.OnClickListener() 
					                                                   {
					
						                                                    @Override
						                                                    public void onClick(View v) 
						                                                    {
						                                                        // 实现对话框“取消”键的响应处理
											        	                        mCurrentDialog.dismiss();
											        	
						                                                    }
						
					                                                    }        
						                                               );
				break;
			case R.id.reset_password:
				
				logger.i("onClick_reset_password");
				
				//直接跳转到重置密码界面
				mIntent = new Intent(getApplicationContext(), RegisterActvity.class);
				mIntent.putExtra("cmccwm.mobilemusic.ui.activity.registeractivity.spec", "reset");
				startActivity(mIntent);
				
				break;
			default:
				break;
			}
			
			logger.v("onClick() ---> Exit : ");
			
		}
	};
	
	/**
	 * Writes a true flag for each ticked box (false is written only by the checkbox listener),
	 * marks the login as in flight, and sends request 5003. The request carries the username and
	 * the password encrypted with NetUtil.encryptDES under a key constant. The result arrives
	 * later through handleMMHttpEvent.
	 */
	private void login(String username , String password)
	{
		logger.v("login() ---> Enter : ");
		if (mAutoLoginCheckBox.isChecked())
		{
			logger.v("nw-------->mAutoLoginCheckBox");
			mLoginSharedPreferences.edit().putBoolean("loginactivity.pref.auto.login",    true).commit() ;
		}
		if (mRememberCheckBox.isChecked())
		{
			logger.v("nw-------->mRememberCheckBox");
			mLoginSharedPreferences.edit().putBoolean("loginactivity.pref.remember.pswd",  true).commit() ;
		}
		// Set before sending, so a player event 1016 that arrives while the request is in flight
		// is deferred instead of showing a dialog.
		mInLogining.set(true) ;
        //向服务器发送请求
 		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(5003);  
		req.addUrlParams("username",  username);
		req.addUrlParams("password",   NetUtil.encryptDES(password , MusicBusinessDefine_Net.DES_ENCRYPTION_KEY));

		//保存发送的http请求，以处理response
		mCurrentTask = mHttpController.sendRequest(req) ;
		
		logger.v("login() ---> Exit : ");
	}

	/**
	 * The first rule that fails shows its toast and returns false. The rules are: a non-empty
	 * username of 3 to 20 chars with no space, and a non-empty password of 6 to 12 chars. For
	 * example, "ab"/"secret1" fails the username length rule. "abc d"/"123456" passes the length
	 * rule (5) but fails the space rule.
	 */
	private boolean checkLoginParameters(String userName, String pswd) {
		
		logger.v("checkLoginParameters() ---> Enter");
		
		boolean bReturn = true;

		if(userName == null || userName.length() == 0)
		{
	        Toast.makeText(LoginActivity.this, R.string.username_empty_common, Toast.LENGTH_SHORT).show();
	        
	        bReturn = false ;
		}
        else if(pswd == null || pswd.length() == 0)
		{
	        Toast.makeText(LoginActivity.this, R.string.password_empty_common, Toast.LENGTH_SHORT).show();
	        
	        bReturn = false ;
		}
        else if(userName.length()<3 || userName.length()>20)
		{
	        Toast.makeText(LoginActivity.this, R.string.username_length_wrong_common, Toast.LENGTH_SHORT).show();
	        
	        bReturn = false ;
		}
        else if(userName.indexOf(" ")!=-1)
		{
	        Toast.makeText(LoginActivity.this, R.string.username_space_common, Toast.LENGTH_SHORT).show();
	        
	        bReturn = false ;
		}
        else if(pswd.length()<6 || pswd.length()>12)
		{
	        Toast.makeText(LoginActivity.this, R.string.password_length_wrong_common, Toast.LENGTH_SHORT).show();
	        
	        bReturn = false ;
		}
		
		if (bReturn)
		{
			logger.v("checkLoginParameters() ---> Exit");
		}
		
		return bReturn;
	}
	
	/**
	 * Opens the preferences and sets the boxes: both are ticked when no username is saved,
	 * otherwise the saved flags are restored. The fields are filled from the saved credentials,
	 * and an auto login may start, all before any listener is attached.
	 */
	private void InitConfig() {
		
		logger.v("InitConfig() ---> Enter : ");
		
		mLoginSharedPreferences = getSharedPreferences("LOGIN-PREF", MODE_PRIVATE);			
		// No saved username is treated as a first run. The ticks set here are not written to the
		// preferences, because the listeners are not attached yet.
		if (mLoginSharedPreferences.getString("loginactivity.pref.username", null) == null)
		{
			mAutoLoginCheckBox.setChecked(true);
			mRememberCheckBox.setChecked(true);
		}
		else 
		{
			mAutoLoginCheckBox.setChecked(mLoginSharedPreferences.getBoolean("loginactivity.pref.auto.login", false));				
			mRememberCheckBox.setChecked(mLoginSharedPreferences.getBoolean("loginactivity.pref.remember.pswd", false));
		}
					
		String username = mLoginSharedPreferences.getString("loginactivity.pref.username", null);
		String password = mLoginSharedPreferences.getString("loginactivity.pref.pswd", null);

		// Uses the stored flag, not the box. On a first run the box is ticked, but the stored flag
		// reads false, so the fields stay empty.
		if (mLoginSharedPreferences.getBoolean("loginactivity.pref.remember.pswd", false))
		{
			//从SharedPreferences恢复账号和密码
			mUserNameEditText.setText(username);
			mPswdEditText.setText(password);
		}
		
		// Auto login needs the stored flag and any launch source except FROMTYPE 7.
		if (mLoginSharedPreferences.getBoolean("loginactivity.pref.auto.login", false) == true && 
			mFromType != 7)//如果登录自动登录的话，直接显示正在登陆圈圈
		{
			// The fields hold text only if the remember flag was stored true. If they are empty, a
			// toast is shown and no request is sent.
			if(mUserNameEditText.getText().toString().trim() == null || mUserNameEditText.getText().toString().trim().length() == 0)
			{
		        Toast.makeText(LoginActivity.this, R.string.username_empty_common, Toast.LENGTH_SHORT).show();
		        
		        return ;
			}
			
			if(mPswdEditText.getText().toString().trim() == null || mPswdEditText.getText().toString().trim().length() == 0)
			{
		        Toast.makeText(LoginActivity.this, R.string.password_empty_common, Toast.LENGTH_SHORT).show();
		        
		        return ;
			}
			
			// Sends the stored values, which are the same ones just placed in the fields.
			if (username != null && password != null && username.length() > 0 && password.length() > 0)
			{
				// Unlike the login-button dialog, this cancel button also empties the dialog slot.
				mCurrentDialog = DialogUtil.show1BtnProgressDialog(LoginActivity.this, R.string.login_auto_login_login_activity, R.string.cancel, 
						                                    new View.OnClickListener() 
		                                            {
		                                                 @Override
		                                                 public void onClick(View v) 
		                                                 {
		                                                     // 实现对话框“取消”键的响应处理
                                                        	 mHttpController.cancelTask(mCurrentTask);
	                                                    	 if (mCurrentDialog != null)
	                                                    	 {
	                                                    		 mCurrentDialog.dismiss();
	                                                    		 mCurrentDialog = null ;
	                                                    	 }
		
		                                                  }
		
	                                                 }        
		                                         );
				
				login(username , password);
			}
		}

		logger.v("InitConfig() ---> Exit : ");
	}
	
	/**
	 * Clears every key in LOGIN-PREF: username, password and both flags. On the next InitConfig no
	 * username is found, so both boxes start ticked as on a first run.
	 */
	public void clearPreferences()
	{
		logger.v("clearPreferences() ---> Enter");
		mLoginSharedPreferences = getSharedPreferences("LOGIN-PREF", MODE_PRIVATE);
		mLoginSharedPreferences.edit().clear().commit();
		logger.v("clearPreferences() ---> Exit");
	}
	
	/**
	 * Every handled outcome first ends the login: it dismisses the progress dialog, clears
	 * mInLogining and mCurrentTask, and hides the title progress. Only then does it branch on the
	 * event code, so the handlers can put their own dialog in the slot.
	 */
	@Override
	public void handleMMHttpEvent(Message msg) {
		
		logger.v("handleMMHttpEvent() ---> Enter");
		
		MMHttpTask task = (MMHttpTask) msg.obj;

		// Only the event for the task in mCurrentTask is handled. An event that arrives when
		// mCurrentTask is null, such as a second event for an already-handled task, is dropped.
		if (task == null || mCurrentTask == null || task.getTransId() != mCurrentTask.getTransId()) 
		{
			logger.v("Thus http message is not for this activity");
			return ;
		}
		if (mCurrentDialog != null)
		{
			mCurrentDialog.dismiss() ;
			mCurrentDialog = null ;
		}
		mInLogining.set(false) ;
		mCurrentTask = null ;
		setProgressBarIndeterminateVisibility(false) ;
		switch (msg.what) {
		case 3003: // http请求成功
			onHttpResponse(task);
			break;
		case 3004:	   // http请求失败
			onSendHttpRequestFail(task);
			break;
		case 3006: // http请求超时
			onSendHttpRequestTimeOut(task);
			break;
		// Codes 3007 and 3008 share one handler in Uiutil.
		case 3007:
		case 3008:
			Uiutil.ifSwitchToWapDialog(this) ;
			break;
		default:
			break;
		}
		// Reset after every outcome, so a deferred player event affects only the success path that
		// may have just run.
		mHasThirtySecondMusic = false;
		logger.v("handleMMHttpEvent() ---> Exit");
	}
	
	/**
	 * Shows a network-error dialog whose button dismisses it and empties the slot.
	 */
	private void onSendHttpRequestClose() {
		
		logger.v("onSendHttpRequestClose() ---> Enter");
		
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
				                                               getText(R.string.title_information_common),
				                                               getText(R.string.network_error_common),
								                               new View.OnClickListener() 
                                                               {
				
				                                                    @Override
				                                                    public void onClick(View v) 
				                                                    {
				                                                        // 实现对话框“取消”键的响应处理
				                                                    	if (mCurrentDialog != null)
				                                                    	{
				                                                    		mCurrentDialog.dismiss();
				                                                    		mCurrentDialog = null ;
				                                                    	}
				
				                                                    }
				
			                                                    }        
					                                               );
		
		logger.v("onSendHttpRequestClose() ---> Exit");
	}
	
	/**
	 * Parses the body as XML and needs both a root and a "code" tag, or it shows a parse-failure
	 * dialog. Codes outside the three known ones show the server's "info" text. Known codes with a
	 * null "info" show a generic empty-data message. Otherwise the code picks success, register or
	 * reset-failure handling.
	 */
	private void onHttpResponse(MMHttpTask task) {
		
		logger.v("onHttpResponse() ---> Enter");
		
		// The request type is only logged.
		int type = task.getRequest().getReqType()  ;
		logger.i("Response type is: " + type);
		byte[] data = task.getResponseBody();
		XMLParser xml = new XMLParser(data);
		if(xml.getRoot() != null && xml.getValueByTag("code") != null)
		{
			// the codes handled below (unregistered user, reset failure) pass on to their branches
			if(xml.getValueByTag("code")!= null && !xml.getValueByTag("code").equals(RETCODE_SUCCESS)
					&& !xml.getValueByTag("code").equals(RETCODE_UESER_UREGISTERED) && !xml.getValueByTag("code").equals(RETCODE_RESET_FAIL))
			{
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
						                                               getText(R.string.title_information_common),
						                                               xml.getValueByTag("info"),
												                       new View.OnClickListener() 
	                                                                   {
						
						                                                    @Override
						                                                    public void onClick(View v) 
						                                                    {
						                                                        // 实现对话框“取消”键的响应处理
											        	                        mCurrentDialog.dismiss();
											
						                                                    }
						
					                                                    }        
						                                               );
			}
			else 
			{
				//获取具体的code代码和description
				String returncode = xml.getValueByTag("code");
				String returndes = xml.getValueByTag("info");
				if(returndes != null)
				{
					if(returncode.equals(RETCODE_SUCCESS))
					{
						// Credentials are saved from the current fields on every success, whether
						// or not "remember" is ticked. The saved username makes the next
						// InitConfig skip the first-run defaults.
						String username = mUserNameEditText.getText().toString().trim();
						String password = mPswdEditText.getText().toString().trim();
				        
						//保存登录信息
						mLoginSharedPreferences.edit().putString("loginactivity.pref.username", username).commit();	  		  
						mLoginSharedPreferences.edit().putString("loginactivity.pref.pswd", password).commit();			   	
				 		
						// 接收服务器返回数据，初始化全局参数
						GlobalSettingParameter.initLoginParam(data);	
				
						//用户登录
						if(GlobalSettingParameter.SERVER_INIT_PARAM_MDN != null)
						{
							//检查并更新用户信息
							if(GlobalSettingParameter.useraccount == null)
							{
								UserAccount useraccount = new UserAccount() ;
								useraccount.mMDN = GlobalSettingParameter.SERVER_INIT_PARAM_MDN ;
								useraccount.mName = mUserNameEditText.getText().toString().trim();
								useraccount.mPassword = mPswdEditText.getText().toString().trim();
								useraccount.mId = mDBController.addUserAccount(useraccount) ;
								if(useraccount.mId != 0L)
								{
									GlobalSettingParameter.useraccount = useraccount ;
								}
								
								//设置初始歌单
								Playlist pl = mDBController.getPlaylistByName(
										"cmccwm.mobilemusic.database.default.online.playlist.favorite", 0);
								if (pl == null) {
									mDBController.createPlaylist("cmccwm.mobilemusic.database.default.online.playlist.favorite", 0);
								}
							}
							
							if(mFromType == 1)
							{
		        				mDispatcher.sendMessageDelayed(mDispatcher.obtainMessage(1012), 0L);
							}

							// Reloads the download list, then posts message 2008 with no delay.
							mDLController.initDownloadListFromDB() ;
							
							mDispatcher.sendMessageDelayed(mDispatcher.obtainMessage(2008), 0L);
							
							// Any pending 1012, including the one posted just above when mFromType
							// is 1, is removed, and a single 1012 is posted 200 ms later.
							if (mHasThirtySecondMusic)
							{
								mDispatcher.removeMessages(1012);
								mDispatcher.sendMessageDelayed(mDispatcher.obtainMessage(1012), 200L);
							}
	 				   		// finish() only schedules the close. Execution continues below and may
	 				   		// still show a dialog or a toast.
	 				   		finish();
						}
					
						
						//登录成功获取其他参数
						GlobalSettingParameter.loginMobileNum = xml.getValueByTag("mdn");
						GlobalSettingParameter.loginRadomNum = xml.getValueByTag("randomsessionkey");
						logger.i("Response phone number: " + GlobalSettingParameter.loginMobileNum + "radom number: " + GlobalSettingParameter.loginRadomNum);
						if(GlobalSettingParameter.loginMobileNum == null || GlobalSettingParameter.loginRadomNum == null)
						{
							mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
							                                                       getText(R.string.title_information_common),
							                                                       getText(R.string.getfail_data_error_common),
										                                           new View.OnClickListener() 
				                                                                   {
							
								                                                       @Override
								                                                       public void onClick(View v) 
								                                                       {
								                                                           // 实现对话框“取消”键的响应处理
														        	                       mCurrentDialog.dismiss();
														
								                                                       }
								
			                                                                       }        
							                                                   );
							
							return;
						}
				
				        Toast.makeText(LoginActivity.this, returndes, Toast.LENGTH_SHORT).show();
				        GlobalSettingParameter.isWlanLogined = true ;
					}
					else if(returncode.equals(RETCODE_UESER_UREGISTERED))
					{					
						logger.i("register");	
						
				        Toast.makeText(LoginActivity.this, returndes, Toast.LENGTH_SHORT).show();
						
			        	Intent mIntent = new Intent(getApplicationContext(), RegisterActvity.class);
						mIntent.putExtra("cmccwm.mobilemusic.ui.activity.registeractivity.spec", "register");
						startActivity(mIntent);
					}
					else if(returncode.equals(RETCODE_RESET_FAIL))
					{
						mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
								                                               getText(R.string.title_information_common),
								                                               returndes,
												                               new View.OnClickListener() 
                                                                               {
								
								                                                    @Override
								                                                    public void onClick(View v) 
								                                                    {
								                                                        // 实现对话框“取消”键的响应处理
													        	                        mCurrentDialog.dismiss();
													
								                                                    }
								
			                                                                   }        
								                                               );					
					}
				}
				else
				{
					mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
							                                               getText(R.string.title_information_common),
							                                               getText(R.string.server_data_empty_common),
									                                       new View.OnClickListener() 
			                                                               {
							
							                                                    @Override
							                                                    public void onClick(View v) 
							                                                    {
							                                                        // 实现对话框“取消”键的响应处理
												        	                        mCurrentDialog.dismiss();
												
							                                                    }
							
		                                                                   }        
							                                               );
				}
			}
			
			logger.v("onHttpResponse() ---> Exit");
		}
		else
		{
			// Reached when the body has no XML root or no "code" tag.
			mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
					                                               getText(R.string.title_information_common),
					                                               getText(R.string.fail_to_parse_xml_common),
							                                       new View.OnClickListener() 
	                                                               {
					
					                                                    @Override
					                                                    public void onClick(View v) 
					                                                    {
					                                                        // 实现对话框“取消”键的响应处理
						        	                                        mCurrentDialog.dismiss();
						
					                                                    }
					
				                                                    }        
					                                               );
		}		
	}
	
	/**
	 * Shows a fixed data-error dialog; the task argument is not read.
	 */
	private void onSendHttpRequestFail(MMHttpTask task) {
		
		logger.v("onSendHttpRequestFail() ---> Enter");
		
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
				                                               getText(R.string.title_information_common),
				                                               getText(R.string.getfail_data_error_common),
								                               new View.OnClickListener() 
                                                               {
				
				                                                    @Override
				                                                    public void onClick(View v) 
				                                                    {
				                                                        // 实现对话框“取消”键的响应处理
					        	                                        mCurrentDialog.dismiss();
					
				                                                    }
				
			                                                    }        
					                                               );
		
		logger.v("onSendHttpRequestFail() ---> Enter");
	}
	
	/**
	 * Shows a connection-timeout dialog whose button dismisses it.
	 */
	private void onSendHttpRequestTimeOut(MMHttpTask task) {
		
		logger.v("onSendHttpRequestTimeOut() ---> Enter");
		
		mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
				                                               getText(R.string.title_information_common),
				                                               getText(R.string.connect_timeout_common),
								                               new View.OnClickListener() 
                                                               {
				
				                                                    @Override
				                                                    public void onClick(View v) 
				                                                    {
				                                                        // 实现对话框“取消”键的响应处理
					        	                                        mCurrentDialog.dismiss();
					
				                                                    }
				
			                                                    }        
					                                               );
		
		logger.v("onSendHttpRequestTimeOut() ---> Exit");
	}
	

	/**
	 * 输入框输入时调用的函数
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps the text last reported by either field.
        mChangedText = s;
	}

	@Override
	public void afterTextChanged(Editable s) {

	    // The boxes become clickable once both lengths fall in the ranges checkLoginParameters
	    // uses, for example "abc" and "123456". Lengths here include spaces that
	    // checkLoginParameters trims away. Nothing in this class makes the boxes unclickable
	    // again.
	    if (mUserNameEditText.length()>=3 && mUserNameEditText.length()<=20 && mPswdEditText.length()>=6 && mPswdEditText.length()<=12) {
			mRememberCheckBox.setClickable(true);
	    	mAutoLoginCheckBox.setClickable(true);
		}
	}

	/**
	 * 处理系统消息
	 */
	@Override
	public void handleSystemEvent(Message msg) {
		
		logger.v("handleSystemEvent() ---> Enter");
		
		// Only event 22 is acted on, and it closes the screen.
		switch(msg.what)
		{
		case 22:
			
			finish() ;
			
			break;
		default:
			break;
		}
		logger.v("handleSystemEvent() ---> Exit");
	
	}

	/**
	 * 处理音乐播放消息
	 */
	@Override
	public void handlePlayerEvent(Message msg) {
		
		// Event 1016 during a login in flight only sets the deferral flag for the success path.
		// Otherwise it shows a need-login dialog in the shared slot, whose button dismisses it and
		// empties the slot.
		switch (msg.what) 
		{
		case 1016:
			
			if (mInLogining.get())
			{
				mHasThirtySecondMusic = true ;
			}else {
				//显示需要登录的提示对话框
				mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(LoginActivity.this, 
				                                                       getText(R.string.title_information_common),
				                                                       getText(R.string.play_need_login),
						                                               new View.OnClickListener() 
                                                                       {
						
						                                                    @Override
						                                                    public void onClick(View v) 
						                                                    {
						                                                        // 实现对话框“取消”键的响应处理
						                                                    	if (mCurrentDialog != null)
						                                                    	{
						                                                    		mCurrentDialog.dismiss();
						                                                    		mCurrentDialog = null ;
						                                                    	}
						
						                                                    }
						
					                                                    }        
						                                               );
			}
			
			break;
		default:
			break;
		}
		
	}
}
