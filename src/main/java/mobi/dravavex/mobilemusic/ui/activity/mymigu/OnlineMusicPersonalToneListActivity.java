/*
 * Shows the user's personal ring-tone list and lets them set a default tone or delete one. If the
 * login flag says the service is not ordered, it offers to order it instead. onResume registers
 * for HTTP events and either starts the list fetch or shows the order dialog. Each action builds
 * an MMHttpRequest, keeps the returned task in mCurrentTask and shows a progress dialog held in
 * mCurrentDialog. handleMMHttpEvent accepts only the event whose transaction id matches
 * mCurrentTask, clears both, then dispatches by event code and request type, and successful set,
 * delete and order responses lead back to a list fetch whose raw body stays in mSelfContent.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.GlobalSettingParameter;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.http.HttpController;
import com.cylevia.lib.http.MMHttpEventListener;
import com.cylevia.lib.http.MMHttpRequest;
import com.cylevia.lib.http.MMHttpRequestBuilder;
import com.cylevia.lib.http.MMHttpTask;
import com.cylevia.lib.http.item.ToneItem;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.system.SystemEventListener;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;
import com.cylevia.lib.util.XMLParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.activity.AnimationListActivity;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.util.Uiutil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

/**
 * Function Name: 彩铃设置&个人彩铃列表activity.
 */

public class OnlineMusicPersonalToneListActivity extends AnimationListActivity implements MMHttpEventListener,
        SystemEventListener {
    /**
     * logger
     */
    public static final MyLogger logger = MyLogger.getLogger("OnlineMusicPersonalToneListActivity");
    /**
     * 成功的返回码
     */
    public static final String RETCODE_SUCCESS = "000000";
    /**
     * mToneItemList:该集合用于显示
     */
    private List<ToneItem> mToneItemList = new ArrayList<ToneItem>();
    /**
     * 个人彩铃列表的响应内容
     */
    private String mSelfContent = null;
    /**
     * <p>
     * Description:controller
     * </p>
     */
    private Controller mController = null;
    /**
     * <p>
     * Description:HttpController
     * </p>
     */
    private HttpController mHttpController = null;
    /**
     * <p>
     * Description:Http当前任务
     * </p>
     */
    private MMHttpTask mCurrentTask = null;
    /**
     * 设置或者删除彩铃的Dialog
     */
    private Dialog mSetOrDeleteToneDialog = null;
    /**
     * adapter
     */
    private ColorRingListItemAdapter mColorRingListItemAdapter;
    /**
     * mIsInital
     */
    private boolean mIsInital = false;

    /**
     * mRetryLayout
     */
    private LinearLayout mRetryLayout;
    /**
     * mPlayerStatusBar
     */
    private PlayerStatusBar mPlayerStatusBar = null;

    /**
     * Adapter position of the row whose context menu opened last, taken from the menu info id
     * (getItemId returns the position), and reset to -1 on each onResume.
     */
    private int mCurLongPressSelectedItem = -1;
    // dialog
    private Dialog mCurrentDialog = null;
    /**
     * Confirmation dialogs are kept in fields so their own button listeners can dismiss them.
     */
    private Dialog mDelToneDialog = null;
    /**
     * showDialogColourfulBell dismisses any earlier order dialog before it builds a new one, so
     * repeated resumes do not stack them.
     */
    private Dialog mToneDialog = null;
    private Dialog mSetDefaultToneDialog = null;

    /**
     * Builds the view and takes the HTTP controller from the application's Controller. Only the
     * system event listener is registered here; HTTP listeners are added and removed per resume
     * and pause.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.v("onCreate() ---> Enter");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // view init
        setContentView(R.layout.activity_my_migu_music_personal_tone_list_layout);
        mPlayerStatusBar = (PlayerStatusBar) findViewById(R.id.playerStatusBar);
        // net init
        mController = ((MobileMusicApplication) getApplication()).getController();
        mHttpController = mController.getHttpController();
        // A long press records the pressed row's position and offers a single delete item.
        // onContextItemSelected then opens the delete confirmation for that recorded row.
        getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                mCurLongPressSelectedItem = (int) info.id;
                menu.add(0, 0, 0, R.string.delete_common);
            }
        });
        mRetryLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        // register SystemEvent
        mController.addSystemEventListener(22, this);
        logger.v("onCreate() ---> Exit");
    }

    /**
     * 
     * <p>
     * Description:获取个人彩铃操作
     * </p>
     */
    private void beginGetPersonalToneList() {
        logger.v("beginGetPersonalToneList --> Enter");
        // The list is fetched only when no task is pending and no list has been loaded yet. So
        // onResume does not fetch again after the first success, and onToneDelResponse and the
        // retry button clear mIsInital before they reload.
        if (mCurrentTask == null && !mIsInital) {
            // Any dialog still held in mCurrentDialog is closed first, so only one progress dialog
            // is tracked at a time.
            if (mCurrentDialog != null) {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
            // Dialogs are shown on getParent(), the activity embedding this one. The progress
            // dialog cannot be cancelled and stays until handleMMHttpEvent or CancelPreviousReq
            // dismisses it.
            mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(getParent(), R.string.loading);
            mCurrentDialog.setCancelable(false);
            // http操作
            MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() ? 1044
                    : 5047);
            // The task is kept so handleMMHttpEvent can match the response by transaction id and
            // onPause can cancel it.
            mCurrentTask = mHttpController.sendRequest(req);
        }
        logger.v("beginGetPersonalToneList --> Exit");
    }

    /**
     * 
     * <p>
     * Description:处理“尚未订购彩铃业务”时的显示业务。显示一个Dialog，然后用户通过该Dialog进行彩铃订购业务。
     * </p>
     * 
     * @param message
     */
    private void showDialogColourfulBell(String message) {
        logger.v("showDialogColourfulBell --> Enter");
        // onResume calls this on every resume while the service flag is not 1, so an old dialog is
        // closed before a new one is shown.
        if (mToneDialog != null) {
            mToneDialog.dismiss();
            mToneDialog = null;
        }
        // The confirm button sends the order request. The other button only closes the dialog and
        // leaves the list empty.
        mToneDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(getParent(), getText(R.string.title_order_tone_atdcontroller), message,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mToneDialog != null) {
                            mToneDialog.dismiss();
                        }
                        // 构造请求
                        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() ? 1047
                                : 5050);
                        // 加密的因子
                        String mdn = GlobalSettingParameter.SERVER_INIT_PARAM_MDN;
                        // The mode header is fixed, and the same value is sent by the set-default
                        // and delete requests.
                        String mode = "chinamobile";
                        String randKey;
                        long time = System.currentTimeMillis();
                        String s_time;
                        // s_time feeds both Util.getRandKey and the timestep header, so both carry
                        // the same string. For example, the time part of 21:05:07 becomes 210507.
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                        s_time = df.format(time);
                        randKey = Util.getRandKey(mdn, s_time);

                        // 供服务器验证
                        req.addHeader("mdn", mdn);
                        req.addHeader("mode", mode);
                        req.addHeader("randkey", randKey);
                        req.addHeader("timestep", s_time);

                        // The order response comes back through handleMMHttpEvent to
                        // onOrderColorToneServiceResponse, which on success marks the service
                        // ordered and loads the list.
                        mCurrentTask = mHttpController.sendRequest(req);
                        // This dialog is stored after the send, so handleMMHttpEvent closes it
                        // when the matching response or failure arrives.
                        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(getParent(), R.string.loading);
                        mCurrentDialog.setCancelable(false);
                    };
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mToneDialog != null) {
                            mToneDialog.dismiss();
                        }
                    }
                });
        logger.v("beginGetPersonalToneList --> Exit");
    }

    /**
     * Resets the long-press position, re-registers the status bar and the five HTTP event codes,
     * then either loads the list or offers to order the service.
     */
    @Override
    public void onResume() {
        logger.v("onResume() ---> Enter");
        super.onResume();
        mCurLongPressSelectedItem = -1;
        mPlayerStatusBar.registEventListener();

        // Every code registered here is removed in onPause, keeping registration balanced across
        // resume and pause cycles.
        mController.addHttpEventListener(3003, this);
        mController.addHttpEventListener(3004, this);
        mController.addHttpEventListener(3006, this);
        mController.addHttpEventListener(3007, this);
        mController.addHttpEventListener(3008, this);

        // Only the exact string 1 counts as ordered. Any other value shows the order dialog with
        // the text held in LOGIN_PARAM_FOR_COLOR_TONE_INFO.
        if (GlobalSettingParameter.LOGIN_PARAM_FOR_COLOR_TONE.equals("1")) { // 已订购彩铃业务
            // 获取个人彩铃操作
            beginGetPersonalToneList();
        } else { // 尚未订购彩铃业务
            String message = GlobalSettingParameter.LOGIN_PARAM_FOR_COLOR_TONE_INFO;
            showDialogColourfulBell(message);
        }

        logger.v("onResume() ---> Exit");

    }

    /**
     * Cancels the pending request with its dialog, then unregisters the status bar and the HTTP
     * listeners added in onResume.
     */
    @Override
    public void onPause() {
        logger.v("onPause() ---> Enter");
        super.onPause();
        // Cancelling clears mCurrentTask. If the list had not loaded yet, mIsInital is still
        // false, so the next onResume fetches again.
        CancelPreviousReq();
        if (mCurrentDialog != null) {
            mCurrentDialog.dismiss();
        }
        mPlayerStatusBar.unRegistEventListener();
        // unregister eventListener
        mController.removeHttpEventListener(3003, this);
        mController.removeHttpEventListener(3004, this);
        mController.removeHttpEventListener(3006, this);
        mController.removeHttpEventListener(3007, this);
        mController.removeHttpEventListener(3008, this);
        logger.v("onPause() ---> Exit");
    }

    /**
     * Cancels mCurrentTask through the HTTP controller and drops its progress dialog. With no
     * pending task it does nothing, and mCurrentDialog is left as it is.
     */
    public void CancelPreviousReq() {
        if (mCurrentTask != null) {
            mHttpController.cancelTask(mCurrentTask);
            mCurrentTask = null;
            if (mCurrentDialog != null) {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        logger.v("onDestroy() ---> Enter");
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        mController.removeSystemEventListener(22, this);
        logger.v("onDestroy() ---> Exit");
    }

    /**
     * Parses mSelfContent for tone elements and shows them through a new adapter. A null parse
     * result gives an empty list and a toast.
     */
    private void refreshUI() {
        logger.v("refreshUI() ---> Enter");
        // mSelfContent must be set before this runs; onGetToneListResponse assigns it just before
        // the call.
        XMLParser xml = new XMLParser(mSelfContent.getBytes());
        // listview data init
        mToneItemList = xml.getListByTag("tone", ToneItem.class);
        if (mToneItemList != null) {
            mColorRingListItemAdapter = new ColorRingListItemAdapter(this, mToneItemList);
            mColorRingListItemAdapter.notifyDataSetChanged();
            setListAdapter(mColorRingListItemAdapter);
        } else { // 显示列表中没有彩铃数据
            // An empty list keeps getCount at zero instead of leaving the adapter with a null
            // list.
            mToneItemList = new ArrayList<ToneItem>();
            mColorRingListItemAdapter = new ColorRingListItemAdapter(this, mToneItemList);
            mColorRingListItemAdapter.notifyDataSetChanged();
            setListAdapter(mColorRingListItemAdapter);
            Toast.makeText(this, R.string.no_tone_personal_tone_activity, Toast.LENGTH_SHORT).show();
        }
        logger.v("refreshUI() ---> Exit");
    }

    /**
     * 显示设置默认彩铃的确认框
     */
    private void showSetDefaultToneDialog(final int selectId) {
        logger.v("showSetDefaultToneDialog() ---> Enter");
        // selectId is the row position captured when getView bound the set button. Confirm starts
        // the request and closes the dialog; cancel only closes it and clears the field.
        mSetDefaultToneDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(getParent(),
                getText(R.string.set_default_tone_personal_tone_activity), getText(R.string.sure_default_tone_personal_tone_activity),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is sent before this dialog closes, and BeginToSetDefaultTone
                        // shows its own progress dialog.
                        BeginToSetDefaultTone(selectId);
                        mSetDefaultToneDialog.dismiss();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSetDefaultToneDialog != null) {
                            mSetDefaultToneDialog.dismiss();
                            mSetDefaultToneDialog = null;
                        }
                    }
                });
        logger.v("showSetDefaultToneDialog() ---> Exit");
    }

    /**
     * 处理设置默认彩铃的开始
     */
    private void BeginToSetDefaultTone(int selectId) {
        logger.v("BeginToSetDefaultTone() ---> Enter");
        // Parses mSelfContent again instead of reading mToneItemList, so selectId indexes the same
        // tone elements refreshUI listed. For example, row 2 sends the toneid of the third tone
        // element.
        XMLParser xml = new XMLParser(mSelfContent.getBytes());
        // listview data init
        List<ToneItem> list = xml.getListByTag("tone", ToneItem.class);
        // http操作
        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() ? 1042
                : 5045);
        // Headers follow the order request: mdn, the fixed mode, and a randkey that
        // Util.getRandKey derives from mdn and the yyyyMMddHHmmss timestamp, which is also sent as
        // timestep.
        String mdn = GlobalSettingParameter.SERVER_INIT_PARAM_MDN;
        req.addHeader("mdn", mdn);
        // The tone id goes as a URL parameter, not as a header.
        req.addUrlParams("toneid", list.get(selectId).toneid);
        // http操作
        long time = System.currentTimeMillis();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String s_time = df.format(time);
        String randKey = Util.getRandKey(mdn, s_time);
        req.addHeader("mode", "chinamobile");
        req.addHeader("randkey", randKey);
        req.addHeader("timestep", s_time);

        // This progress dialog goes into mCurrentDialog, so handleMMHttpEvent closes it on any
        // outcome of the set request and onPause closes it with the cancelled request. On success
        // refreshPersonalToneList shows its own until the list is back.
        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(getParent(), R.string.setting_tone_personal_tone_activity);
        mCurrentDialog.setCancelable(false);

        // The set response returns through handleMMHttpEvent as request type 5045 or 1042 and is
        // handled inline in onHttpResponse.
        mCurrentTask = mHttpController.sendRequest(req);
        logger.v("BeginToSetDefaultTone() ---> Exit");
    }

    /**
     * The context menu holds one item, so any selection opens the delete confirmation for the row
     * recorded at long press.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        logger.v("onContextItemSelected() ---> Enter");
        showDelToneDialog(mCurLongPressSelectedItem);
        logger.v("onContextItemSelected() ---> Exit");
        return super.onContextItemSelected(item);
    }

    /**
     * 显示删除彩铃的确定框
     */
    private void showDelToneDialog(final int selectId) {
        logger.v("showDelToneDialog() ---> Enter");
        // Confirm runs BeginDelTone for the captured position and then closes the dialog. Cancel
        // closes it and clears the field.
        mDelToneDialog = DialogUtil.show2BtnDialogWithIconTitleMsg(getParent(),
                getText(R.string.title_del_tone_personal_tone_activity), getText(R.string.sure_del_tone_personal_tone_activity),
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BeginDelTone(selectId);
                        mDelToneDialog.dismiss();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDelToneDialog != null) {
                            mDelToneDialog.dismiss();
                            mDelToneDialog = null;
                        }
                    }
                });
        logger.v("showDelToneDialog() ---> Exit");
    }

    // http操作
    /**
     * 开始删除彩铃
     */
    private void BeginDelTone(int selectId) {
        logger.v("BeginDelTone() ---> Enter");
        // Same re-parse as BeginToSetDefaultTone, so the position selects the tone element at that
        // index in mSelfContent.
        XMLParser xml = new XMLParser(mSelfContent.getBytes());
        // listview data init
        List<ToneItem> list = xml.getListByTag("tone", ToneItem.class);
        // http操作
        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(NetUtil.isNetStateWap() ? 1043
                : 5046);
        String mdn = GlobalSettingParameter.SERVER_INIT_PARAM_MDN;
        req.addHeader("mdn", mdn);
        // selectId is the adapter position of the long press, taken when the confirmation opened
        // (a resume resets mCurLongPressSelectedItem). It matches a tone only while mSelfContent
        // is the body the list was built from.
        req.addUrlParams("toneid", list.get(selectId).toneid);
        // http操作
        long time = System.currentTimeMillis();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String s_time = df.format(time);
        String randKey = Util.getRandKey(mdn, s_time);
        req.addHeader("mode", "chinamobile");
        req.addHeader("randkey", randKey);
        req.addHeader("timestep", s_time);
        // The delete response is routed by request type 1043 or 5046 to onToneDelResponse.
        mCurrentTask = mHttpController.sendRequest(req);
        // Like the set-default progress dialog, this one goes into mCurrentDialog, so
        // handleMMHttpEvent closes it as soon as the delete response arrives.
        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(getParent(), R.string.deleting_tone_personal_tone_activity);
        logger.v("BeginDelTone() ---> Enter");
    }

    /**
     * Receives every HTTP event under the codes registered in onResume. Only an event whose task
     * transaction id equals mCurrentTask's is handled; others are logged and dropped.
     */
    @Override
    public void handleMMHttpEvent(Message msg) {
        logger.v("handleMMHttpEvent() ---> Enter");
        MMHttpTask task = (MMHttpTask) msg.obj;

        // For example, after onPause cancels a task mCurrentTask is null, so a late event for it
        // fails this test and changes nothing.
        if (task != null && mCurrentTask != null && task.getTransId() == mCurrentTask.getTransId()) {
            if (mRetryLayout != null && mRetryLayout.getVisibility() != View.GONE) {
                mRetryLayout.setVisibility(View.GONE);
            }

            // The progress dialog and pending task are cleared before dispatch, so any handler can
            // start a new request and store its own task and dialog.
            if (mCurrentDialog != null) {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
            if (mCurrentTask != null) {
                mCurrentTask = null;
            }
            // The type is read here because the retry choice after the switch depends on which
            // request this was.
            int type = task.getRequest().getReqType();
            // 3003 goes to the response parser, 3004 and 3006 show the failure and timeout
            // notices, and 3007 and 3008 both call Uiutil.ifSwitchToWapDialog.
            switch (msg.what) {
            case 3003: {
                onHttpResponse(task);
                break;
            }
            case 3004: {
                onSendHttpRequestFail(task);
                break;
            }
            case 3006: {
                onSendHttpRequestTimeOut(task);
                break;
            }
            case 3007: {
                Uiutil.ifSwitchToWapDialog(getParent());
                break;
            }
            case 3008: {
                Uiutil.ifSwitchToWapDialog(getParent());
                break;
            }
            default:
                break;
            }
            // The retry button appears only for list, set-default and order requests; a failed
            // delete gets the notice alone. Retrying clears mIsInital so beginGetPersonalToneList
            // fetches even if a list was shown before.
            if ((type == 1044 || type == 5047 || type == 1042 || type == 5045 || type == 1047 || type == 5050)
                    && (msg.what == 3004 || msg.what == 3006 || msg.what == 3005)) {
                mRetryLayout.setVisibility(View.VISIBLE);
                Button retryButton = (Button) mRetryLayout.findViewById(R.id.refresh_btn);
                // A new listener replaces the earlier one each time, and a retry always restarts
                // the list fetch, not the failed set or order request.
                retryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mRetryLayout.setVisibility(View.GONE);
                        mIsInital = false;
                        beginGetPersonalToneList();
                    }
                });
            }
            logger.v("handleMMHttpEvent() ---> Exit");
        } else {
            logger.v("Thus http message is not for this activity");
        }
    }

    /**
     * Parses the body once to check it. A missing XML root shows a parse-error notice and no
     * handler runs, so a bad list body leaves mSelfContent and mIsInital unchanged.
     */
    private void onHttpResponse(MMHttpTask task) {
        logger.v("onHttpResponse() ---> Enter");
        int type = task.getRequest().getReqType();
        logger.i("Response type is: " + type);
        byte[] data = task.getResponseBody();
        XMLParser xml = new XMLParser(data);
        if (xml.getRoot() == null) {
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(), getText(R.string.title_information_common),
                    getText(R.string.fail_to_parse_xml_common), new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mCurrentDialog != null) {
                                mCurrentDialog.dismiss();
                                mCurrentDialog = null;
                            }
                        }
                    });
        } else {
            // List, delete and order types go to their handlers, which parse the body again. The
            // two set-default types are handled inline here.
            switch (type) {
            case 5047: {
                onGetToneListResponse(task);
                break;
            }
            case 1044: {
                onGetToneListResponse(task);
                break;
            }
            case 5045: {
                // The code is compared against RETCODE_SUCCESS ignoring case, and a missing code
                // tag counts as failure.
                String retCode = xml.getValueByTag("code");
                if (retCode != null && retCode.equalsIgnoreCase(RETCODE_SUCCESS)) {
                    // 彩铃设置成功提示
                    String msg = xml.getValueByTag("info");
                    if (msg == null) {
                        msg = getString(R.string.default_msg_set_defalut_personal_tone_ok_atdcontroller);
                    }

                    // On success the list is fetched again so the rows show which tone is now the
                    // default.
                    refreshPersonalToneList();
                } else {
                    String msg = xml.getValueByTag("info");
                    // A missing info tag falls back to the local failure text.
                    if (msg == null) {
                        msg = getString(R.string.default_msg_set_default_personal_tone_fail_atdcontroller);
                    }
                    mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(), getText(R.string.title_information_common), msg,
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (mCurrentDialog != null) {
                                        mCurrentDialog.dismiss();
                                        mCurrentDialog = null;
                                    }
                                }
                            });
                }
                break;
            }
            // Same handling as the 5045 branch: success refetches the list, and failure shows info
            // or the local failure text.
            case 1042: {
                String retCode = xml.getValueByTag("code");
                if (retCode != null && retCode.equalsIgnoreCase(RETCODE_SUCCESS)) {
                    refreshPersonalToneList();
                } else {
                    String msg = xml.getValueByTag("info");
                    if (msg == null) {
                        msg = getString(R.string.default_msg_set_default_personal_tone_fail_atdcontroller);
                    }
                    mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(), getText(R.string.title_information_common), msg,
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (mCurrentDialog != null) {
                                        mCurrentDialog.dismiss();
                                        mCurrentDialog = null;
                                    }
                                }
                            });
                }
                break;
            }
            case 5046: {
                onToneDelResponse(task);
                break;
            }
            case 1043: {
                onToneDelResponse(task);
                break;
            }
            case 5050: { // 针对点击“开通彩铃”按钮的请求
                onOrderColorToneServiceResponse(task);
                break;
            }
            case 1047: {
                onOrderColorToneServiceResponse(task);
                break;
            }
            default:
                break;
            }
            logger.v("onGotHttpResponse() ---> Exit");
        }
    }

    /**
     * Shows a one-button timeout notice in mCurrentDialog; its button dismisses the notice and
     * clears the field.
     */
    private void onSendHttpRequestTimeOut(MMHttpTask task) {
        logger.v("onSendHttpRequestTimeOut() ---> Enter");
        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(), getText(R.string.title_information_common),
                getText(R.string.connect_timeout_common), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mCurrentDialog != null) {
                            mCurrentDialog.dismiss();
                            mCurrentDialog = null;
                        }
                    }
                });
        logger.v("onSendHttpRequestTimeOut() ---> Exit");

    }

    /**
     * Shows a one-button failure notice in mCurrentDialog, closed the same way as the timeout
     * notice.
     */
    private void onSendHttpRequestFail(MMHttpTask task) {
        logger.v("onSendHttpRequestFail() ---> Enter");
        mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(), getText(R.string.title_information_common),
                getText(R.string.getfail_sent_memberapp_activity), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mCurrentDialog != null) {
                            mCurrentDialog.dismiss();
                            mCurrentDialog = null;
                        }
                    }
                });
        logger.v("onSendHttpRequestFail() ---> Exit");
    }

    /**
     * 针对点击“开通彩铃”按钮的请求
     * 
     * @param task
     */
    private void onOrderColorToneServiceResponse(MMHttpTask task) {
        logger.v("onOrderColorToneServiceResponse() ---> Enter");
        // Success here needs an exact match with RETCODE_SUCCESS, unlike the case-insensitive
        // set-default check.
        byte[] data = task.getResponseBody();
        XMLParser xml = new XMLParser(data);
        String returnCode = xml.getValueByTag("code");
        if (returnCode != null && returnCode.equals(RETCODE_SUCCESS)) {
            // 彩铃服务开通成功
            Toast.makeText(this, R.string.order_color_tone_success_content_list_activity, Toast.LENGTH_SHORT).show();
            // With the flag set to 1, later resumes take the list path instead of reopening the
            // order dialog.
            GlobalSettingParameter.LOGIN_PARAM_FOR_COLOR_TONE = "1";
            // handleMMHttpEvent already cleared mCurrentTask, so this fetches unless a list had
            // loaded before.
            beginGetPersonalToneList();
        } else {
            // On failure the info tag text is shown as the message.
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(), getText(R.string.title_information_common),
                    xml.getValueByTag("info"), new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mCurrentDialog != null) {
                                mCurrentDialog.dismiss();
                                mCurrentDialog = null;
                            }
                        }
                    });
        }
        logger.v("onOrderColorToneServiceResponse() ---> Exit");
    }

    /**
     * 获取个人彩铃操作的回调处理
     * 
     * @param task
     */
    private void onGetToneListResponse(MMHttpTask task) {
        logger.v("onGetToneListResponse() ---> Enter");
        if (mSetOrDeleteToneDialog != null) {
            mSetOrDeleteToneDialog.dismiss();
            mSetOrDeleteToneDialog = null;
        }
        byte[] data = task.getResponseBody();
        // The raw body is decoded with the platform default charset and kept, so set and delete
        // can parse it again and line positions up with the shown rows.
        mSelfContent = new String(data);
        refreshUI();
        // Set only after the list is shown. Later beginGetPersonalToneList calls then do nothing
        // until a delete or a retry clears the flag.
        mIsInital = true;
        logger.v("onGetToneListResponse() ---> Exit");
    }

    private void onToneDelResponse(MMHttpTask task) {
        logger.v("onToneSettingResponse() ---> Enter");
        // A missing code tag counts as success here; only a present code that differs from
        // RETCODE_SUCCESS shows the failure notice.
        byte[] data = task.getResponseBody();
        XMLParser xml = new XMLParser(data);
        String code = xml.getValueByTag("code");
        if (code != null && !code.equals(RETCODE_SUCCESS)) {
            // 删除失败
            mCurrentDialog = DialogUtil.show1BtnDialogWithTitleMsg(getParent(), getText(R.string.title_information_common),
                    xml.getValueByTag("info"), new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mCurrentDialog != null) {
                                mCurrentDialog.dismiss();
                                mCurrentDialog = null;
                            }
                        }
                    });
        } else {
            // Clearing mIsInital lets a later beginGetPersonalToneList fetch again. The reload
            // here goes through refreshPersonalToneList, which has no guard.
            mIsInital = false;
            refreshPersonalToneList();
        }
        logger.v("onToneSettingResponse() ---> exit");
    }

    /**
     * 
     * <p>
     * Description:刷新个人彩铃列表
     * </p>
     */
    private void refreshPersonalToneList() {
        // Sends the list request unconditionally, skipping the mCurrentTask and mIsInital checks
        // of beginGetPersonalToneList. The refresh progress dialog is closed by handleMMHttpEvent.
        logger.v("onGetPersonalToneClick --> Enter");
        // The request type follows the same WAP check used by every other request here.
        int reqType = NetUtil.isNetStateWap() ? 1044 : 5047;
        mCurrentDialog = DialogUtil.showIndeterminateProgressDialog(getParent(), R.string.refresh_list);
        mCurrentDialog.setCancelable(false);
        // http操作
        MMHttpRequest req = MMHttpRequestBuilder.buildRequest(reqType);
        mCurrentTask = mHttpController.sendRequest(req);
        logger.v("onGetPersonalToneClick --> Exit");
    }

    /**
     * Binds tone items to list rows. Item ids are positions, and the context menu turns them into
     * mCurLongPressSelectedItem.
     */
    class ColorRingListItemAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        // 用于显示数据
        private List<ToneItem> mShowToneItemList = new ArrayList<ToneItem>();

        public ColorRingListItemAdapter(Context context, List<ToneItem> toneItemList) {
            mInflater = LayoutInflater.from(context);
            // Keeps the caller's list reference as given; refreshUI builds a new adapter for each
            // new list.
            mShowToneItemList = toneItemList;
        }

        @Override
        public int getCount() {
            return mShowToneItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mShowToneItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled through the ViewHolder tag, so each bind must set every view that
            // can differ between rows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_cell_my_migu_my_set_color_ring, null);
                holder.mColorRingTitle = (TextView) convertView.findViewById(R.id.text1);
                holder.mColorRingDes = (TextView) convertView.findViewById(R.id.text2);
                holder.mDefaulColorRing = (TextView) convertView.findViewById(R.id.text3);
                holder.mSetColorRingButton = (Button) convertView.findViewById(R.id.set_color_ring_button);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            holder.mColorRingTitle.setText(mShowToneItemList.get(position).title);
            holder.mColorRingDes.setText(mShowToneItemList.get(position).des);

            // isdefault 1 shows the default label and hides the set button. 0 hides the label and
            // shows the button bound to this position.
            if (mShowToneItemList.get(position).isdefault.equals("1")) {
                holder.mDefaulColorRing.setVisibility(View.VISIBLE);
                holder.mSetColorRingButton.setVisibility(View.GONE);
            } else if (mShowToneItemList.get(position).isdefault.equals("0")) {
                holder.mDefaulColorRing.setVisibility(View.GONE);
                holder.mSetColorRingButton.setVisibility(View.VISIBLE);
                // A new listener on each bind replaces the one left by the recycled row, so the
                // click always uses the current position.
                holder.mSetColorRingButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSetDefaultToneDialog(position);
                    }
                });
            }
            return convertView;
        }

        /**
         * Caches the four row views found when the cell is inflated, so later binds skip
         * findViewById.
         */
        public final class ViewHolder {
            public TextView mColorRingTitle;
            public TextView mColorRingDes;
            public TextView mDefaulColorRing;
            public Button mSetColorRingButton;
        }
    }

    /**
     * Handles only event 22, registered in onCreate, by finishing the activity.
     */
    @Override
    public void handleSystemEvent(Message msg) {
        logger.v("handleSystemEvent() ---> Enter");
        switch (msg.what) {
        case 22: {
            finish();
            break;
        }
        default:
            break;
        }
        logger.v("handleSystemEvent() ---> Exit");
    }
}
