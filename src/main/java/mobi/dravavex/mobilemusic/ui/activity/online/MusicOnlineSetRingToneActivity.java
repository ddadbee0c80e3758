/*
 * Shows details of one online song and, on the done button, performs one of three actions picked
 * by an integer intent extra: setting a color ring tone, downloading a ring tone, or downloading
 * music. onStart sends a detail request, every HTTP outcome returns through handleMMHttpEvent, and
 * onHttpResponse routes parsed bodies by request type. Each request has one code for a WAP
 * connection and a second code for other networks. The download actions read the detail response
 * stored in mXMLParser. Waiting, progress and message dialogs share mCurrentDialog, which most
 * handlers dismiss and clear before showing a new one.
 */
package mobi.dravavex.mobilemusic.ui.activity.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.BindingContainer;
import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.download.DLController;
import com.cylevia.lib.download.DownloadItem;
import com.cylevia.lib.download.DownloadTask;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.PolicyItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.mymigu.MyMiGuMusicManagementDetailActivity;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.view.TitleBarView;

/**
 * Implements MMHttpEventListener so the Controller can deliver the HTTP events for the six codes
 * registered in onStart. All state lives in the fields below and is touched only on the callbacks
 * that Android and the Controller invoke.
 */
public class MusicOnlineSetRingToneActivity extends Activity implements MMHttpEventListener {

    
    /**
     * Compared case-insensitively with the response's code tag. Any other value is treated as a
     * failure, and the server's info text is shown to the user.
     */
    public static final String RETCODE_SUCCESS = "000000";
                                                              
    /**
     * Returned for a set color tone request (1033/5036). onSetColorToneResponse answers it by
     * offering to order the color ring service instead of showing a toast.
     */
    public static final String RETCODE_NOT_RING_USER = "301001";
    

    private static final MyLogger logger = MyLogger.getLogger("MusicOnlineSetRingToneActivity");
    
    private TitleBarView mTitleBar;
    private Controller mController;
    private XMLParser mXMLParser;
    private DLController mDLController;
    private HttpController mHttpController;
    /**
     * Shared slot for whichever waiting, progress or message dialog is showing. Most handlers
     * dismiss and null it before assigning a new one. Button listeners clear it before finishing,
     * so a later handler never dismisses a dialog twice.
     */
    private Dialog mCurrentDialog = null;
    /**
     * Holds the order-color-ring dialog separately. Its buttons can dismiss it without touching
     * mCurrentDialog, which the confirm button then fills with a progress dialog.
     */
    private Dialog mToneDialog = null;
    private Button mBtnDone = null;
    
    /**
     * Content and group ids from the launching intent. Both are sent as URL params with the detail
     * request, and mContentId also goes into the set color tone request and its randkey.
     */
    private String mContentId;
    private String mGroupCode;
    
    private TextView mSongName;
    private TextView mInformationTxt;
    private TextView mPromptTxt;
    
    
    /**
     * The HTTP task still awaited, or null. onStart sends the detail request only when this is
     * null. It is cleared when any event with a task arrives and when CancelPreviousReq runs.
     */
    private MMHttpTask mCurrentTask;    
    
    /**
     * Task handed to the download controller. After a failed submit, its error code decides which
     * dialog follows.
     */
    private DownloadTask mCurrentDownloadTask = null;
    private DBController mDBController = null;
    
    /**
     * Read from the intent with a default of 0. Values outside 1 to 3 reach the default branch in
     * onStart and in the button listener, which finishes the activity.
     */
    private int mBusinessType;      // 1 for 彩铃, 2 for 来电振铃, 3 for 下载
    
    /**
     * Initialize this activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        logger.v("onCreate() ---> Enter");
        
        // Android requires window features to be requested before setContentView. The layout
        // supplies its own TitleBarView instead of the system title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_online_setring);
        
        mSongName = (TextView) findViewById(R.id.songname_txt);
        mInformationTxt = (TextView) findViewById(R.id.information_txt);
        mPromptTxt = (TextView) findViewById(R.id.prompt_txt);
        // The done button runs the chosen action. For types 2 and 3 it only downloads after a
        // successful detail response has stored mXMLParser.
        mBtnDone = (Button)findViewById(R.id.btn_done);
        mBtnDone.setOnClickListener(mClickListerner);
        
        mTitleBar = (TitleBarView) findViewById(R.id.title_view);
        mTitleBar.setCurrentActivity(this);
        mTitleBar.setButtons(0);
        
        // The download, HTTP and database controllers all come from the app-wide Controller. HTTP
        // events reach this activity only through the listeners registered on that Controller in
        // onStart.
        mController = Controller.getInstance((MobileMusicApplication) getApplication());
        
        mDLController = mController.getDLController();
        
        mHttpController = mController.getHttpController();
  
        mDBController = mController.getDBController();
        
        // A missing string extra comes back as null and a missing type as 0. The ids are stored as
        // given and sent later without checks.
        Intent intent = getIntent();
        mContentId = intent.getStringExtra("mobi.dravavex.mobilemusic.MusicOnlineRecommendFriend.cotentid");
        mGroupCode = intent.getStringExtra("mobi.dravavex.mobilemusic.MusicOnlineRecommendFriend.groupcode");
        mBusinessType = intent.getIntExtra("mobi.dravavex.mobilemusic.MusicOnlineRecommendFriend.type", 0);       

        logger.v("onCreate() ---> Exit");
    }
    
    /**
     * Click listener of the done button, runs the action of the current business type
     */

    private View.OnClickListener mClickListerner = new View.OnClickListener()
    {
        // Every branch first needs a network connection; without one only the WAP switch dialog is
        // shown. Type 1 sets the color tone directly when the global flag is "1", and otherwise
        // asks to order the service first. Types 2 and 3 depend on mXMLParser, which is set only
        // by a successful detail response; while it is null the WAP switch dialog is offered
        // instead.
        public void onClick(View v)
        {
            logger.v("mClickListerner ---> Enter");
            if (!NetUtil.isConnection())
            {
                Uiutil.ifSwitchToWapDialog(MusicOnlineSetRingToneActivity.this, true);
            } else
            {
                switch (mBusinessType)
                {
                case 1:
                    // The flag becomes "1" once an order request succeeds in
                    // onOrderColorToneServiceResponse. A later press then goes straight to
                    // setColorTone.
                    if (GlobalSettingParameter.LOGIN_PARAM_FOR_COLOR_TONE.equals("1"))
                    {
                        setColorTone();
                    } else
                    {
                        showApplayForColorRingDialog();
                    }
                    break;
                case 2:
                    // A ring tone download needs external storage. When it is missing, the message
                    // dialog's button closes the activity and the return skips the download.
                    if (!Util.checkExternalStorage())
                    {
                        // /SD card doesn't exist;
                        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                                MusicOnlineSetRingToneActivity.this,
                                getText(R.string.title_information_common),
                                getText(R.string.sdcard_missing_message_common),
                                new View.OnClickListener()
                                {
    
                                    public void onClick(View v)
                                    {
                                        if (mCurrentDialog != null)
                                        {
                                            mCurrentDialog.dismiss();
                                            mCurrentDialog = null;
                                        }
                                        MusicOnlineSetRingToneActivity.this.finish();
                                    }
    
                                });
    
                        return;
                    }

                    // Here mXMLParser holds the 1034/5037 response. downloadVibratetone reads
                    // durl, filename, singer, filesize and the ids from it.
                    if (mXMLParser != null)
                    {
                        downloadVibratetone();
                    } else
                    {
                        Uiutil.ifSwitchToWapDialog(MusicOnlineSetRingToneActivity.this);
                    }
                    break;
                case 3:
                    if(mXMLParser != null)
                    {
                        // Only the first policy item is used, and its pid is passed to
                        // beginToDownload to go into the DownloadItem. By the List contract, an
                        // empty list throws IndexOutOfBoundsException at get(0).
                        List list = mXMLParser.getListByTag("policy", com.cylevia.lib.http.item.PolicyItem.class);
                        PolicyItem policyitem = (PolicyItem) list.get(0);
                    
                        int pid = new Integer(policyitem.pid).intValue();
                    
                        beginToDownload(mXMLParser, pid);
                    }else{
                        Uiutil.ifSwitchToWapDialog(MusicOnlineSetRingToneActivity.this);
                    }
                    break;
                default:
                    finish();
                    break;
                }
                
                logger.v("mClickListerner ---> Exit");
            }
        }
    };
    
    
    
 // Cancel listener when the dialog is closed
    private DialogInterface.OnCancelListener mOnCancelListner = new DialogInterface.OnCancelListener()
    {
        // Attached to the waiting dialog in onStart. If that dialog is cancelled, the pending
        // request is aborted and the activity closes, because nothing else on this screen can
        // proceed without the detail response.
        public void onCancel(DialogInterface dialog)
        {
            logger.v("mOnCancelListner ---> Enter");
            CancelPreviousReq();
            MusicOnlineSetRingToneActivity.this.finish();
            logger.v("mOnCancelListner ---> Enter");
        }
    };
    
    
    /**
     * Listeners are registered before the request is sent, and onStop removes the same six codes.
     * A detail request goes out only when no task is pending. mCurrentTask is cleared on every
     * event and in onPause, so each later onStart sends the request again and refreshes the text
     * views.
     */
    @Override
    protected void onStart()
    {
        logger.v("onStart() ---> Enter");
        super.onStart();

        mController.addHttpEventListener(3003, this);
        mController.addHttpEventListener(3005, this);
        mController.addHttpEventListener(3004, this);
        mController.addHttpEventListener(3006, this);
        mController.addHttpEventListener(3007, this);
        mController.addHttpEventListener(3008, this);

        if (mCurrentTask == null)
        {
            // The cancel listener passed here aborts the request and finishes the activity if the
            // waiting dialog is cancelled.
            mCurrentDialog = Uiutil.showWaitingDialog(this, mOnCancelListner);

            MMHttpRequest req = null;
            int reqType = -1;
            switch (mBusinessType)
            {
            // Each type uses one code on a WAP connection and another otherwise. For example, type
            // 1 over WAP sends 1032 and otherwise 5035, and onHttpResponse matches both codes of
            // each pair.
            case 1:
                mTitleBar.setTitle(R.string.orderwindow_settone);
                if(NetUtil.isNetStateWap()){
                    reqType = 1032;
                }else{
                    reqType = 5035;
                }
                req = MMHttpRequestBuilder.buildRequest(reqType);
                req.addUrlParams("contentid", mContentId);
                req.addUrlParams("groupcode", mGroupCode);
                break;
            case 2:
                mTitleBar.setTitle(R.string.orderwindow_setring);
                if(NetUtil.isNetStateWap()){
                    reqType = 1034;
                }else{
                    reqType = 5037;
                }
                
                req = MMHttpRequestBuilder.buildRequest(reqType);
                req.addUrlParams("contentid", mContentId);
                req.addUrlParams("groupcode", mGroupCode);
                break;
            case 3:
                mTitleBar.setTitle(R.string.orderwindow_download);
                if(NetUtil.isNetStateWap()){
                    reqType = 1046;
                }else{
                    reqType = 5049;
                }
                
                req = MMHttpRequestBuilder.buildRequest(reqType);
                req.addUrlParams("contentid", mContentId);
                req.addUrlParams("groupcode", mGroupCode);
                break;
            default:
                finish();
                break;
            }
            // The returned task is kept so CancelPreviousReq can cancel it and onStart can tell
            // that a request is pending.
            mCurrentTask = mHttpController.sendRequest(req);
        }

        logger.v("onStart() ---> Exit");
    }



    @Override
    protected void onPause()
    {
        logger.v("onPause() ---> Enter");
        super.onPause();

        // Pausing aborts any pending request and drops its waiting dialog. Because the task field
        // is cleared, the next onStart sends a fresh request.
        CancelPreviousReq();

        logger.v("onPause() ---> Exit");
    }
    
    @Override
    protected void onStop()
    {
        logger.v("onStop() ---> Enter");
        super.onStop();

        // Removes exactly the six codes added in onStart, so HTTP events stop reaching this
        // activity while it is stopped.
        mController.removeHttpEventListener(3003, this);
        mController.removeHttpEventListener(3005, this);
        mController.removeHttpEventListener(3004, this);
        mController.removeHttpEventListener(3006, this);
        mController.removeHttpEventListener(3007, this);
        mController.removeHttpEventListener(3008, this);
        
        logger.v("onStop() ---> Exit");
    }

    @Override
    protected void onResume()
    {
        logger.v("onResume() ---> Enter");
        super.onResume();

        logger.v("onResume() ---> exit");
    }

    /**
     * The Controller calls this for each registered code with the task in msg.obj, and a null task
     * is ignored. Any event that carries a task clears mCurrentTask without checking that it is
     * the task this activity sent. The code in msg.what then picks the handler.
     */
    public void handleMMHttpEvent(Message msg)
    {
        logger.v("handleMMHttpEvent() ---> Enter");
        
        MMHttpTask task = (MMHttpTask) msg.obj;
        if (task == null)
        {
            logger.v("Thus http message is not for this activity");
            return;
        }

        if (mCurrentTask != null)
        {
            mCurrentTask = null;
        }
        switch (msg.what)
        {
        case 3003:
            onHttpResponse(task);
            break;
        case 3004:
            onSendHttpRequestFail(task);
        	break;
        case 3005:
            onHttpRequestCanceled(task);
        	break;
        case 3006:
            onSendHttpRequestTimeOut(task);
            break;
        case 3007:
        // Both codes drop the current dialog and offer a switch to WAP. They leave the activity
        // open, unlike the fail and timeout handlers.
        case 3008:
        	if (mCurrentDialog != null)
            {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
            Uiutil.ifSwitchToWapDialog(this, true);
        	break;
        default:
        	break;
        }

        logger.v("handleMMHttpEvent() ---> Exit");
    }
    
    private void onSendHttpRequestClose()
    {
        logger.v("onSendHttpRequestClose() ---> Enter");

        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                MusicOnlineSetRingToneActivity.this,
                getText(R.string.title_information_common),
                getText(R.string.network_error_common),
                new View.OnClickListener()
                {

                    public void onClick(View v)
                    {
                        if (mCurrentDialog != null)
                        {
                            mCurrentDialog.dismiss();
                            mCurrentDialog = null;
                        }
                    }

                });

        logger.v("onSendHttpRequestClose() ---> Exit");
    }
    
    /**
     * When the request send is fail
     * 
     * @param task
     */
    private void onSendHttpRequestFail(MMHttpTask task)
    {
        logger.v("onSendHttpRequestFail() ---> Enter");

        if (mCurrentDialog != null)
        {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }

        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                MusicOnlineSetRingToneActivity.this,
                getText(R.string.title_information_common),
                getText(R.string.getfail_data_error_common),
                new View.OnClickListener()
                {

                    public void onClick(View v)
                    {
                        if (mCurrentDialog != null)
                        {
                            mCurrentDialog.dismiss();
                            mCurrentDialog = null;
                        }

                        MusicOnlineSetRingToneActivity.this.finish();
                    }

                });

        logger.v("onSendHttpRequestFail() ---> Enter");
    }
    
    /**
     * Works like onSendHttpRequestFail but shows the timeout message; its button also finishes the
     * activity.
     */
    private void onSendHttpRequestTimeOut(MMHttpTask task)
    {
        logger.v("onSendHttpRequestTimeOut() ---> Enter");

        if (mCurrentDialog != null)
        {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }

        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                MusicOnlineSetRingToneActivity.this,
                getText(R.string.title_information_common),
                getText(R.string.connect_timeout_common),
                new View.OnClickListener()
                {

                    public void onClick(View v)
                    {
                        if (mCurrentDialog != null)
                        {
                            mCurrentDialog.dismiss();
                            mCurrentDialog = null;
                        }

                        MusicOnlineSetRingToneActivity.this.finish();
                    }

                });

        logger.v("onSendHttpRequestTimeOut() ---> Exit");
    }
    
    
    /**
     * When the request is canceled
     */
    private void onHttpRequestCanceled(MMHttpTask task)
    {
        logger.v("onHttpRequestCanceled() ---> Enter");

        if (mCurrentDialog != null)
        {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }

        logger.v("onHttpRequestCanceled() ---> Exit");
    }
    
    /**
     * Cancel the previous request sent by this activity
     */
    public void CancelPreviousReq()
    {
        logger.v("CancelPreviousReq() ---> Enter");
        
        if (mCurrentTask != null)
        {
            mHttpController.cancelTask(mCurrentTask);
            mCurrentTask = null;

            // Dismiss the waiting progress dialog if it exists
            if (mCurrentDialog != null)
            {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
        }

        logger.v("CancelPreviousReq() ---> Enter");
    }
    
    /**
     * Handle the response come from the Server and display it
     * 
     * @param task
     */
    private void onHttpResponse(MMHttpTask task)
    {
        logger.v("onHttpResponse() ---> Enter");
        
        int type = task.getRequest().getReqType();
        byte[] data = task.getResponseBody();
        
        XMLParser xml = new XMLParser(data);
        
        // Both checks are needed. A body that parses but lacks a code tag would otherwise give a
        // null result and fail at equalsIgnoreCase below.
        if (xml.getRoot() == null || xml.getValueByTag("code") == null)
        {
            // Exception occurs when parser the xml
            if (mCurrentDialog != null)
            {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                    MusicOnlineSetRingToneActivity.this,
                    getText(R.string.title_information_common),
                    getText(R.string.fail_to_parse_xml_common),
                    new View.OnClickListener()
                    {

                        public void onClick(View v)
                        {
                            if (mCurrentDialog != null)
                            {
                                mCurrentDialog.dismiss();
                                mCurrentDialog = null;
                            }

                            MusicOnlineSetRingToneActivity.this.finish();
                        }

                    });
        } else
        {
            String result = xml.getValueByTag("code");
            switch (type)
            {
            // Color tone detail: only the summary is shown. The other two text views are hidden
            // because this response does not fill them.
            case 1032:
            case 5035:
                if(result.equalsIgnoreCase(RETCODE_SUCCESS)){
                    String summary = xml.getValueByTag("summary");
                    mSongName.setText(summary);
                    mInformationTxt.setVisibility(View.GONE);
                    mPromptTxt.setVisibility(View.GONE);
                    if (mCurrentDialog != null)
                    {
                        mCurrentDialog.dismiss();
                        mCurrentDialog = null;
                    }
                }else{
                    // For any non-success code, the server's info text is shown in a dialog whose
                    // button closes the activity. The ring tone, download and order branches below
                    // handle failures the same way.
                    if (mCurrentDialog != null)
                    {
                        mCurrentDialog.dismiss();
                        mCurrentDialog = null;
                    }

                    mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                            MusicOnlineSetRingToneActivity.this,
                            getText(R.string.title_information_common),
                            xml.getValueByTag("info"),
                            new View.OnClickListener()
                            {

                                public void onClick(View v)
                                {
                                    if (mCurrentDialog != null)
                                    {
                                        mCurrentDialog.dismiss();
                                        mCurrentDialog = null;
                                    }

                                    MusicOnlineSetRingToneActivity.this.finish();
                                }

                            });
                }
                break;
            // Set color tone results are passed on whatever the code, because
            // onSetColorToneResponse handles the not-a-ring-user code itself.
            case 1033:
            case 5036:
                onSetColorToneResponse(task);
                break;
                
            case 1034:
            case 5037:
                // Ring tone detail: each missing or empty field becomes a single space rather than
                // a formatted line with a blank value. For example, no singer tag leaves
                // mInformationTxt showing " ".
                if(result.equalsIgnoreCase(RETCODE_SUCCESS)){
                    String songName = xml.getValueByTag("songname");
                    String singername = xml.getValueByTag("singer");
                    String price = xml.getValueByTag("prompt");
                    
                    if (songName == null || songName.equals(""))
                    {
                        mSongName.setText(" ");
                    }else{
                        mSongName.setText(getString(R.string.recommend_song_name, songName));
                    }
                    
                    if (singername == null || singername.equals(""))
                    {
                        mInformationTxt.setText(" ");
                    }else{
                        mInformationTxt.setText(getString(R.string.recommend_singer, singername));
                    }
                    
                    if (price == null || price.equals(""))
                    {
                        mPromptTxt.setText(" ");
                    }else{
                        mPromptTxt.setText(getString(R.string.recommend_price, price));
                    }
                    
                    if (mCurrentDialog != null)
                    {
                        mCurrentDialog.dismiss();
                        mCurrentDialog = null;
                    }
                    // Kept only on success. This is what lets the done button start
                    // downloadVibratetone, which reads the download tags from this same response.
                    mXMLParser = xml;
                }else{
                    if (mCurrentDialog != null)
                    {
                        mCurrentDialog.dismiss();
                        mCurrentDialog = null;
                    }
                    
                    mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                            MusicOnlineSetRingToneActivity.this,
                            getText(R.string.title_information_common),
                            xml.getValueByTag("info"),
                            new View.OnClickListener()
                            {
        
                                public void onClick(View v)
                                {
                                    if (mCurrentDialog != null)
                                    {
                                        mCurrentDialog.dismiss();
                                        mCurrentDialog = null;
                                    }
        
                                    MusicOnlineSetRingToneActivity.this.finish();
                                }
        
                            });
                }
                break;
                
            case 1046:
            case 5049:
                if(result.equalsIgnoreCase(RETCODE_SUCCESS)){
                    
                        // downloadMusic parses the body again, fills the views, and stores that
                        // parser in mXMLParser for the type 3 button.
                        downloadMusic(task);
                }else{
                    if (mCurrentDialog != null)
                    {
                        mCurrentDialog.dismiss();
                        mCurrentDialog = null;
                    }

                    mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                            MusicOnlineSetRingToneActivity.this,
                            getText(R.string.title_information_common),
                            xml.getValueByTag("info"),
                            new View.OnClickListener()
                            {

                                public void onClick(View v)
                                {
                                    if (mCurrentDialog != null)
                                    {
                                        mCurrentDialog.dismiss();
                                        mCurrentDialog = null;
                                    }

                                    MusicOnlineSetRingToneActivity.this.finish();
                                }

                            });
                }
                break;
            case 1047:
            case 5050:
                if(result.equalsIgnoreCase(RETCODE_SUCCESS)){
                    // A successful order continues in onOrderColorToneServiceResponse, which also
                    // sets the color tone right away.
                    onOrderColorToneServiceResponse(task);
                }else{
                    if (mCurrentDialog != null)
                    {
                        mCurrentDialog.dismiss();
                        mCurrentDialog = null;
                    }

                    mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                            MusicOnlineSetRingToneActivity.this,
                            getText(R.string.title_information_common),
                            xml.getValueByTag("info"),
                            new View.OnClickListener()
                            {

                                public void onClick(View v)
                                {
                                    if (mCurrentDialog != null)
                                    {
                                        mCurrentDialog.dismiss();
                                        mCurrentDialog = null;
                                    }

                                    MusicOnlineSetRingToneActivity.this.finish();
                                }

                            });
                }
                break;
            default:
                // Any other request type just drops the dialog, with no message.
                if (mCurrentDialog != null)
                {
                    mCurrentDialog.dismiss();
                    mCurrentDialog = null;
                }
                break;
            }

            logger.v("onHttpResponse() ---> Exit");
        }
    }

    /**
     * Sends the set color tone request with the content id as a URL param and four headers. These
     * are the number from the global settings, a fixed mode, the formatted time, and a randkey
     * that Util.getRandKey builds from number, time and content id. The reply arrives as 1033 or
     * 5036 and is handled in onSetColorToneResponse.
     */
    private void setColorTone()
    {
        logger.v("setColorTone() ---> Enter");

        int reqType;
        if(NetUtil.isNetStateWap()){
            reqType = 1033;
        }else{
            reqType = 5036;
        }
        
        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
        req.addUrlParams("contentid", mContentId);
        
        String mdn = GlobalSettingParameter.SERVER_INIT_PARAM_MDN;
        String mode = "chinamobile";
        long time = System.currentTimeMillis();
        // "HH" is the 24-hour field, so 14:30:05 ends in "143005". The same string feeds the
        // randkey and the timestep header, so the two always agree.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String s_time = df.format(time);
        
        String randKey = Util.getRandKey(mdn, s_time, mContentId);

        req.addHeader("mdn", mdn);
        req.addHeader("mode", mode);
        req.addHeader("randkey", randKey);
        req.addHeader("timestep", s_time);
        
        // The dialog is shown before the request is sent. It is dismissed by whichever event
        // handler runs next, response or failure alike.
        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.loading);
        
        mCurrentTask = mHttpController.sendRequest(req);

        logger.v("setColorTone() ---> Exit");
    }
    
    /**
     * Handles a successful 1046/5049 detail response without starting any download. It re-parses
     * the body, stores it in mXMLParser for beginToDownload, and fills the three text views. The
     * third view uses the first policy's pdes rather than a prompt tag.
     */
    private void downloadMusic(MMHttpTask task)
    {
        logger.v("downloadMusic() ---> Enter");

        int requestType = task.getRequest().getReqType();
        logger.i("Response type is: " + requestType + " , transId is: " + task.getTransId());

        byte[] data = task.getResponseBody();
        XMLParser xml = new XMLParser(data);
        mXMLParser = xml;
        
        String songName = xml.getValueByTag("songname");
        String singername = xml.getValueByTag("singer");
        
        if (songName == null || songName.equals(""))
        {
            mSongName.setText(" ");
        }else{
            mSongName.setText(getString(R.string.recommend_song_name, songName));
        }
        
        if (singername == null || singername.equals(""))
        {
            mInformationTxt.setText(" ");
        }else{
            mInformationTxt.setText(getString(R.string.recommend_singer, singername));
        }
        
        // The first policy item supplies the price text here. The done button later reads the
        // first item again to get its pid.
        List list = xml.getListByTag("policy", com.cylevia.lib.http.item.PolicyItem.class);
        PolicyItem policyitem = (PolicyItem) list.get(0);
        
        String toneInfo = policyitem.pdes;
        
        if (toneInfo == null || toneInfo.equals(""))
        {
            mPromptTxt.setText(" ");
        }else{
            mPromptTxt.setText(getString(R.string.recommend_price, toneInfo));
        }
        
        if (mCurrentDialog != null)
        {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }

        logger.v("downloadMusic() ---> Exit");
    }
    
    /**
     * Handle the response of setting the color tone
     * 
     * @param task
     */
    private void onSetColorToneResponse(MMHttpTask task)
    {
        logger.v("nw--->onSetColorToneResponse() ---> Enter");
        
        if (mCurrentDialog != null)
        {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
        
        byte[] data = task.getResponseBody();
        XMLParser xml = new XMLParser(data);
        String messageCode = xml.getValueByTag("code");
        if (messageCode != null)
        {
            if (messageCode.equalsIgnoreCase(RETCODE_SUCCESS))
            {
                Toast.makeText(this, R.string.set_color_tone_success_content_list_activity, Toast.LENGTH_SHORT).show();
            }else if (messageCode.equalsIgnoreCase(RETCODE_NOT_RING_USER))
            {
                showApplayForColorRingDialog();
            }
            else
            {
                Toast.makeText(this, xml.getValueByTag("info"), Toast.LENGTH_SHORT).show();
            }
        } else
        {
            // Exception occurs when parser the xml
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(MusicOnlineSetRingToneActivity.this, getText(R.string.title_information_common), getText(R.string.getfail_data_error_common),
                    new View.OnClickListener()
                    {

                        public void onClick(View v)
                        {
                            if (mCurrentDialog != null)
                            {
                                mCurrentDialog.dismiss();
                                mCurrentDialog = null;
                            }

                            MusicOnlineSetRingToneActivity.this.finish();
                        }

                    });
        }
        logger.v("onSetColorToneResponse() ---> Exit");
        
    }
    
    /**
     * Asks whether to order the color ring service, using the prompt text from
     * GlobalSettingParameter. Confirming sends the 1047/5050 order request, whose randkey
     * Util.getRandKey builds from number and time only, unlike setColorTone. The reply goes to
     * onOrderColorToneServiceResponse; the cancel button only closes this dialog.
     */
    private void showApplayForColorRingDialog()
    {
        logger.v("showOrderColorRingDialog() ---> Enter");
        
        mToneDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(
                MusicOnlineSetRingToneActivity.this, 
                getText(R.string.title_order_tone_atdcontroller),
                GlobalSettingParameter.LOGIN_PARAM_FOR_COLOR_TONE_INFO,
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if(mToneDialog != null){
                            mToneDialog.dismiss();
                        }
                        int reqType;
                        if(NetUtil.isNetStateWap()){
                            reqType = 1047;
                        }else{
                            reqType = 5050;
                        }
                        
                        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
                        req.addUrlParams("ua", "MobileMusic_DefaultUA");
                        

                        String mdn = GlobalSettingParameter.SERVER_INIT_PARAM_MDN;
                        String mode = "chinamobile";
                        long time = System.currentTimeMillis();
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                        String s_time = df.format(time);
                        
                        String randKey = Util.getRandKey(mdn, s_time);

                        req.addHeader("mdn", mdn);
                        req.addHeader("mode", mode);
                        req.addHeader("randkey", randKey);
                        req.addHeader("timestep", s_time);
                        
                        // The progress dialog is made non-cancelable, so only an event handler can
                        // remove it, whether the request ends in a response or a failure.
                        mCurrentTask = mHttpController.sendRequest(req);
                        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(MusicOnlineSetRingToneActivity.this, R.string.loading);
                        mCurrentDialog.setCancelable(false);
                      
                    }
                }, 
                new View.OnClickListener() 
                {
                    public void onClick(View v)
                    {
                        if(mToneDialog != null){
                            mToneDialog.dismiss();
                        }
                    }
                });
         
        /***************色铃开通对话框结束  ********************************/
        
        logger.v("showOrderColorRingDialog() ---> Exit");
    }
    
    /**
     * On success it sets the global flag before calling setColorTone, so later presses of the done
     * button skip the order dialog. The chain then continues through the 1033/5036 reply. A
     * non-success code toasts the info text and leaves the activity open.
     */
    private void onOrderColorToneServiceResponse(MMHttpTask task)
    {
        logger.v("onOrderColorToneServiceResponse() ---> Enter");
        
        if (mCurrentDialog != null)
        {
            mCurrentDialog.dismiss();
            mCurrentDialog = null;
        }
        
        byte[] data = task.getResponseBody();
        XMLParser xml = new XMLParser(data);
        String messageCode = xml.getValueByTag("code");
        if (messageCode != null)
        {
            if (messageCode.equalsIgnoreCase(RETCODE_SUCCESS))
            {
                Toast.makeText(this, R.string.order_color_tone_success_content_list_activity, Toast.LENGTH_SHORT).show();
                GlobalSettingParameter.LOGIN_PARAM_FOR_COLOR_TONE = "1";
                setColorTone();
            }else
            {
                Toast.makeText(this, xml.getValueByTag("info"), Toast.LENGTH_SHORT).show();
            }
        } else{
            // Exception occurs when parser the xml
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(MusicOnlineSetRingToneActivity.this, getText(R.string.title_information_common), getText(R.string.getfail_data_error_common),
                    new View.OnClickListener()
                    {

                        public void onClick(View v)
                        {
                            if (mCurrentDialog != null)
                            {
                                mCurrentDialog.dismiss();
                                mCurrentDialog = null;
                            }

                            MusicOnlineSetRingToneActivity.this.finish();
                        }

                    });
        }
        logger.v("onOrderColorToneServiceResponse() ---> Exit");
        
    }
    
    
    /**
     * download Vibratetone
     */
    private void downloadVibratetone()
    {
        logger.v("downloadVibratetone() ---> Enter");

        String url = mXMLParser.getValueByTag("durl");

        String filename = mXMLParser.getValueByTag("filename");

        String singername = mXMLParser.getValueByTag("singer");
        // The pid -100 is put into the item unchanged, because this path reads no policy from the
        // response.
        int pid = -100;

        // A missing or empty filename falls back to a fixed name, so the name splitting below
        // never sees null.
        if (filename == null || filename.equals(""))
        {
            // This should be used to be replaced into a prompt info
            filename = "UnknowSong.mp3";
        }

        // The name is cut at its last "(" for the storage name, and the extension is taken from
        // the last ".". For "Song(Live).mp3", "(" is at index 4, so SDfilename is "Song". The "."
        // is at index 10, so filename becomes "Song.mp3". With no "(" both names stay as received.
        // "A.B(x).mp3" gives SDfilename "A.B" and filename "A.B.mp3".
        int index = filename.lastIndexOf("(");
        String SDfilename = filename;
        if (index != -1)
        {
            SDfilename = filename.substring(0, index);
            index = filename.lastIndexOf(".");
            if (index != -1)
            {
                filename = SDfilename + filename.substring(index);
            }
        }

        // Uses a fixed English default, whereas beginToDownload takes its default from a string
        // resource.
        if (singername == null || singername.equals(""))
        {
            // This should be used to be replaced into a prompt info
            singername = "Unknow artist";
        }

        // Long.parseLong throws NumberFormatException when filesize is missing or not a number.
        // That ends this call before anything is queued or submitted. The WAP proxy host and port
        // are passed whatever the network, alongside the download network type from NetUtil.
        DownloadItem item = new DownloadItem(
                -1, 
                3, 
                url, 
                new Date().getTime(), 
                new Date().getTime(), 
                filename, 
                filename,
                SDfilename,
                Long.parseLong(mXMLParser.getValueByTag("filesize")), 
                0,
                0,
                MusicBusinessDefine_WAP.CMCC_WAP_PROXY_HOST, 
                MusicBusinessDefine_WAP.CMCC_WAP_PROXY_PORT,
                pid, 
                mXMLParser.getValueByTag("contentid"),
                mXMLParser.getValueByTag("groupcode"), 
                singername,
                NetUtil.getDownLoadNetType());
        
        mCurrentDownloadTask = new DownloadTask(item);

        if (!BindingContainer.getInstance().isDownloadTaskListEmpty())
        {
            // A file the controller already reports as present needs no download, so the user goes
            // straight to the downloads tab.
            if (mDLController.isTheFileExist(item))
            {
                // do nothing, needn't add it to download task list
                Intent intent = new Intent(this, MyMiGuMusicManagementDetailActivity.class);
                intent.putExtra("DOWNLOADTABID", 2);
                startActivity(intent);
                
                finish();
                
            }else{

                // this file hasn't finished downloading, then
                // check whether
                DownloadItem oldItem = mDLController.isTheFileInDownloadList(item);
                // An item not yet in the list is set to status 2 before it is added.
                if (oldItem == null)
                {
                    // new download task
                    item.setStatus(2);
                    mDLController.addDownloadItem(item);
                }else{
                    // Entries in status 1 are left untouched. Any other entry is set to status 2.
                    // A status 4 entry first takes the fresh item's download size, size from
                    // start, start time and file size, so its stored file size is replaced by the
                    // value just parsed from filesize.
                    if (oldItem.getStatus() != 1)
                    {
                        if (oldItem.getStatus() == 4)
                        {
                            oldItem.setDownloadSize(item.getDownloadSize());
                            oldItem.setSizeFromStart(item.getSizeFromStart());
                            oldItem.setTimeStartDL(item.getTimeStartDL());
                            oldItem.setFileSize(item.getFileSize());
                        }

                        oldItem.setStatus(2);
                    }
                }
                
                Intent intent = new Intent(this, MyMiGuMusicManagementDetailActivity.class);
                intent.putExtra("DOWNLOADTABID", 2);
                startActivity(intent);
                
                finish();
                
            }            
        }else
        {
            // Reached only when the shared task list is empty, so the item is submitted directly
            // instead of reconciled.
            mCurrentDownloadTask = new DownloadTask(item);
            if (!mDLController.submitMediaDlTask(mCurrentDownloadTask))
            {
                // if submitDownLoadTask return false, whether there
                // are other reasons, so get the error code

                if (mCurrentDownloadTask.getErrCode() == -5)
                {
                    String path = item.getFilePath();
                    Song song = null;

                    // / If the song is already in the database, offer to set
                    // it as ringtone.

                    if (path != null)
                    {
                        song = mDBController.getSongByPath(path);
                    }
                    if (song == null)
                    {
                        // do nothing
                    } else
                    {
                        // ask the user whether to set it as ringtone
                        final long songId = song.mId;
                        mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(MusicOnlineSetRingToneActivity.this, getText(R.string.title_set_ringtone),
                                getText(R.string.msg_set_ringtone), new View.OnClickListener()
                                {
                                    public void onClick(View view)
                                    {
                                        if (mCurrentDialog != null)
                                        {
                                            mCurrentDialog.dismiss();
                                            mCurrentDialog = null;
                                        }

                                        // The result picks the toast: 0 shows the success text, -1
                                        // the failed-in-some-mode text, and anything else the
                                        // general failure text. The activity stays open
                                        // afterwards; only the second button finishes it.
                                        int result = Util.setRingTone(MusicOnlineSetRingToneActivity.this, songId);

                                        if (result == 0)
                                        {
                                            Toast.makeText(MusicOnlineSetRingToneActivity.this, R.string.set_vibrate_successed, Toast.LENGTH_SHORT).show();
                                        } else if (result == -1)
                                        {
                                            Toast.makeText(MusicOnlineSetRingToneActivity.this, R.string.set_vibrate_failed_in_some_mode, Toast.LENGTH_SHORT).show();
                                        } else
                                        {
                                            Toast.makeText(MusicOnlineSetRingToneActivity.this, R.string.set_vibrate_failed, Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }, new View.OnClickListener() {
                                    public void onClick(View v) 
                                    {
                                        if (mCurrentDialog != null)
                                        {
                                            mCurrentDialog.dismiss();
                                            mCurrentDialog = null;
                                        }
                                        
                                        MusicOnlineSetRingToneActivity.this.finish();
                                    }
                                });
                    }
                    // The task is dropped after a -5 failure whether or not a song was found.
                    mCurrentDownloadTask = null;

                }else if (mCurrentDownloadTask.getErrCode() == -2)
                {
                    // A -2 failure shows the not-enough-space message, and its button closes the
                    // activity. Any other failure code gets the unknown-error message with the
                    // same behavior.
                    mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(MusicOnlineSetRingToneActivity.this, getText(R.string.title_information_common),
                            getText(R.string.space_not_enough_common), new View.OnClickListener()
                            {

                                public void onClick(View v)
                                {
                                    if (mCurrentDialog != null)
                                    {
                                        mCurrentDialog.dismiss();
                                        mCurrentDialog = null;
                                    }
                                    MusicOnlineSetRingToneActivity.this.finish();
                                }

                            });
                    mCurrentDownloadTask = null;
                }else
                {
                    mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(MusicOnlineSetRingToneActivity.this, getText(R.string.title_information_common),
                            getText(R.string.unknow_error_common), new View.OnClickListener()
                            {

                                public void onClick(View v)
                                {
                                    if (mCurrentDialog != null)
                                    {
                                        mCurrentDialog.dismiss();
                                        mCurrentDialog = null;
                                    }
                                    MusicOnlineSetRingToneActivity.this.finish();                                }
                            });
                }
            } else{                
                // After a successful submit, the item is added to the list unless the task reports
                // -6. The downloads tab opens in both cases.
                if (mCurrentDownloadTask.getErrCode() != -6)
                {
                    mDLController.addDownloadItem(item);
                }
                
                
                Intent intent = new Intent(this, MyMiGuMusicManagementDetailActivity.class);
                intent.putExtra("DOWNLOADTABID", 2);
                startActivity(intent);
                
                finish();
            }
        }

        logger.v("downloadVibratetone() ---> Exit");
    }
    
    /**
     * this function will deal with the download
     * 
     * @param xmlPolicy
     * @param pid
     */
    private void beginToDownload(XMLParser xmlPolicy, int pid)
    {
        logger.v("beginToDownload() ---> Enter");

        // Check whether the SD card exists
        if (!Util.checkExternalStorage())
        {
            // /SD card doesn't exist;
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                    MusicOnlineSetRingToneActivity.this,
                    getText(R.string.title_information_common),
                    getText(R.string.sdcard_missing_message_common),
                    new View.OnClickListener()
                    {

                        public void onClick(View v)
                        {
                            if (mCurrentDialog != null)
                            {
                                mCurrentDialog.dismiss();
                                mCurrentDialog = null;
                            }
                            MusicOnlineSetRingToneActivity.this.finish();
                        }

                    });

            return;
        } else
        {
            String url = xmlPolicy.getValueByTag("durl");

            String filename = xmlPolicy.getValueByTag("filename");

            String singername = xmlPolicy.getValueByTag("singer");

            // Without a "." only the storage name is cut. For example, "Track(1)" gives SDfilename
            // "Track" while filename stays "Track(1)".
            int index = filename.lastIndexOf("(");
            String SDfilename = filename;
            if (index != -1)
            {
                SDfilename = filename.substring(0, index);
                index = filename.lastIndexOf(".");
                if (index != -1)
                {
                    filename = SDfilename + filename.substring(index);
                }
            }

            if (singername == null || singername.equals(""))
            {
                // This should be used to be replaced into a prompt info
                singername = getText(R.string.unknown_artist_name_db_controller).toString();
            }

            DownloadItem item = new DownloadItem(
                    -1, 
                    3, 
                    url, 
                    new Date().getTime(), 
                    new Date().getTime(), 
                    filename, 
                    filename,
                    SDfilename,
                    Long.parseLong(xmlPolicy.getValueByTag("filesize")), 
                    0,
                    0,
                    MusicBusinessDefine_WAP.CMCC_WAP_PROXY_HOST, 
                    MusicBusinessDefine_WAP.CMCC_WAP_PROXY_PORT,
                    pid, 
                    xmlPolicy.getValueByTag("contentid"),
                    xmlPolicy.getValueByTag("groupcode"), 
                    singername,
                    NetUtil.getDownLoadNetType());
            
            // With queued tasks present no submit happens here either. A file already present and
            // a reconciled entry both lead to the downloads tab.
            if (!BindingContainer.getInstance().isDownloadTaskListEmpty())
            {
                if (!mDLController.isTheFileExist(item))
                {
                    // this file hasn't finished downloading, then
                    // check whether
                    DownloadItem oldItem = mDLController.isTheFileInDownloadList(item);
                    if (oldItem == null)
                    {
                        // new download task
                        item.setStatus(2);
                        mDLController.addDownloadItem(item);
                    }else{
                        // The status handling matches downloadVibratetone: status 1 is kept,
                        // status 4 takes the fresh sizes and start time, and every other entry
                        // becomes status 2.
                        if (oldItem.getStatus() != 1)
                        {
                            if (oldItem.getStatus() == 4)
                            {
                                oldItem.setDownloadSize(item.getDownloadSize());
                                oldItem.setSizeFromStart(item.getSizeFromStart());
                                oldItem.setTimeStartDL(item.getTimeStartDL());
                                oldItem.setFileSize(item.getFileSize());
                            }

                            oldItem.setStatus(2);
                        }
                    }
                    
                    Intent intent = new Intent(this, MyMiGuMusicManagementDetailActivity.class);
                    intent.putExtra("DOWNLOADTABID", 2);
                    startActivity(intent);
                    
                    finish();
                    
                }
                else
                {
                    Intent intent = new Intent(this, MyMiGuMusicManagementDetailActivity.class);
                    intent.putExtra("DOWNLOADTABID", 2);
                    startActivity(intent);
                    
                    finish();
                }
                
            }else
            {
                mCurrentDownloadTask = new DownloadTask(item);
                if (!mDLController.submitMediaDlTask(mCurrentDownloadTask))
                {
                    // if submitDownLoadTask return false, whether there
                    // are other reasons, so get the error code

                    if (mCurrentDownloadTask.getErrCode() == -5)
                    {
                        // For error -5 the first button opens the downloads tab and the second
                        // does not. Both buttons close the dialog and finish the activity.
                        mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(MusicOnlineSetRingToneActivity.this, getText(R.string.title_information_common), 
                                getText(R.string.song_alrealdy_download_download_policy_list_activity),new View.OnClickListener() 
                        {              
                            public void onClick(View view) 
                            {                                
                                Intent intent = new Intent(MusicOnlineSetRingToneActivity.this, MyMiGuMusicManagementDetailActivity.class);
                                intent.putExtra("DOWNLOADTABID", 2);
                                MusicOnlineSetRingToneActivity.this.startActivity(intent);
                                if(mCurrentDialog!= null)
                                {
                                    mCurrentDialog.dismiss();
                                    mCurrentDialog = null;
                                }
                                MusicOnlineSetRingToneActivity.this.finish();  
                            }                        
                        },
                        new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                if (mCurrentDialog != null)
                                {
                                    mCurrentDialog.dismiss();
                                    mCurrentDialog = null;
                                }
                                MusicOnlineSetRingToneActivity.this.finish();
                            }
                        });
                        
                        
                        mCurrentDownloadTask = null;
                    }else if (mCurrentDownloadTask.getErrCode() == -2)
                    {
                        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                                MusicOnlineSetRingToneActivity.this,
                                getText(R.string.title_information_common),
                                getText(R.string.space_not_enough_common),
                                new View.OnClickListener()
                                {
    
                                    public void onClick(View v)
                                    {
                                        if (mCurrentDialog != null)
                                        {
                                            mCurrentDialog.dismiss();
                                            mCurrentDialog = null;
                                        }
                                        MusicOnlineSetRingToneActivity.this.finish();
                                    }
    
                                });
                        mCurrentDownloadTask = null;
                    }else
                    {
                        // unknown error
                        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(
                                MusicOnlineSetRingToneActivity.this,
                                getText(R.string.title_information_common),
                                getText(R.string.unknow_error_common),
                                new View.OnClickListener()
                                {

                                    public void onClick(View v)
                                    {
                                        if (mCurrentDialog != null)
                                        {
                                            mCurrentDialog.dismiss();
                                            mCurrentDialog = null;
                                        }

                                        MusicOnlineSetRingToneActivity.this.finish();
                                    }

                                });
                    }
                } else{

                    // As in downloadVibratetone, a successful submit adds the item unless the task
                    // reports -6, then opens the downloads tab and finishes.
                    if (mCurrentDownloadTask.getErrCode() != -6)
                    {
                        mDLController.addDownloadItem(item);
                    }
                    
                    Intent intent = new Intent(this, MyMiGuMusicManagementDetailActivity.class);
                    intent.putExtra("DOWNLOADTABID", 2);
                    startActivity(intent);
                    
                    finish();
                }
            }

            logger.v("beginToDownload() ---> Exit");
        }
    }
    
}
