/*
 * Lists the downloaded items that the download controller returns for type code -100, lets the
 * user set one as the ringtone, and lets a long-press delete one. onCreate looks up the
 * controllers and hides the download button bar. onResume reloads the list and builds a new
 * adapter each time the screen returns. The context-menu listener stores the pressed position in a
 * field, and onContextItemSelected reads it to find the item. The activity and adapter share one
 * list instance, so removing an entry and notifying the adapter updates the rows.
 */
package mobi.dravavex.mobilemusic.ui.activity.mymigu;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.DBController;
import com.cylevia.lib.download.DLController;
import com.cylevia.lib.download.DownloadItem;
import com.cylevia.lib.util.MyLogger;
import com.cylevia.lib.util.Util;

import java.util.ArrayList;

import mobi.dravavex.mobilemusic.R;
import mobi.dravavex.mobilemusic.ui.util.DialogUtil;
import mobi.dravavex.mobilemusic.ui.widget.PlayerStatusBar;

public class MyMiGuVibrateToneActivity extends ListActivity {

    private static final MyLogger logger = MyLogger.getLogger("MyMiGuVibrateToneActivity");
    
    private ListView mListView;
    private LinearLayout mLinearLayout;
    /**
     * Menu.FIRST is the id of the single delete entry, and onContextItemSelected matches on it.
     */
    private final int CONTEXT_MENU_DELETE_DOWNLOAD = Menu.FIRST;
    /**
     * Set by the context-menu listener just before the menu opens; it indexes mListDownloadData,
     * so it is only meaningful while that list has not been reloaded.
     */
    private int mCurLongPressSelectedItem;
    private Controller mController;
    private DBController mDBController = null;
    private DLController mDLController = null;
    private VirateToneMusicAdapter mVirateToneMusicAdapter = null;
    private ArrayList<DownloadItem> mListDownloadData = new ArrayList<DownloadItem>();
    /**
     * Keeps the open delete dialog so either button can dismiss it; both set it to null after
     * dismissing so it is not dismissed twice.
     */
    private Dialog mCurrentDialog = null;
    private PlayerStatusBar mPlayerStatusBar = null;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.v("onCreate---> Enter");
        setContentView(R.layout.activity_online_download);
        mController = Controller.getInstance((MobileMusicApplication)(this.getApplication()));
        mDBController = mController.getDBController();
        mDLController = mController.getDLController();
        mPlayerStatusBar = (PlayerStatusBar)findViewById(R.id.playerStatusBar);
        mLinearLayout = (LinearLayout)findViewById(R.id.download_operation_button_layout);
        // The layout's download operation buttons are hidden, because this screen only uses the
        // list.
        mLinearLayout.setVisibility(View.GONE);
		logger.v("onCreate---> Exit");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		logger.v("onResume---> Enter");
		// Registering here and unregistering in onPause keeps the status bar listening only while
		// the screen is in front.
		mPlayerStatusBar.registEventListener();
		mListView = getListView();
		// This replaces the list on every resume, and the adapter below is built on the same
		// instance, so later edits to mListDownloadData are what the rows show.
		mListDownloadData = mDLController.getDownloadItemByType(-100);
		mVirateToneMusicAdapter = new VirateToneMusicAdapter(this, mListDownloadData);
		mListView.setAdapter(mVirateToneMusicAdapter);
		
		getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The pressed row's position is saved for onContextItemSelected, which reads the
				// item from this field.
				mCurLongPressSelectedItem = info.position;
				menu.add(0, CONTEXT_MENU_DELETE_DOWNLOAD, 0, R.string.delete_common);
			}
		});
		logger.v("onResume---> Exit");
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		logger.v("onContextItemSelected---> Enter");
		if (item.getItemId() == CONTEXT_MENU_DELETE_DOWNLOAD) {
		     final DownloadItem song = mListDownloadData.get(mCurLongPressSelectedItem);
		     View inputView = getLayoutInflater().inflate(R.layout.online_music_check_delete, null);
			 final CheckBox checkBox = (CheckBox)inputView.findViewById(R.id.check_del);
			 checkBox.setText(R.string.delete_local_file_complete_list_activity);
			 // The confirmation dialog is shown on the activity returned by getParent(), with the
			 // checkbox view embedded in it.
			 mCurrentDialog = DialogUtil.show2BtnDialogWithIconTitleView(getParent(), getText(R.string.delete_common), getText(R.string.confirm_delete_item_common), inputView, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (mCurrentDialog != null) {
						mCurrentDialog.dismiss();
						mCurrentDialog = null;
					}
					// The checkbox decides whether the downloaded file itself is deleted; if it is
					// unchecked, only the record and the row are removed.
					if (checkBox.isChecked()) {
						mDLController.removeCompletedFile(song);
					}
					// The row and the download record are both removed through the item captured
					// when the dialog opened: a resume rebuilds the list.
					mListDownloadData.remove(song);
					mDLController.removeDownloadItem(song);
					mVirateToneMusicAdapter.notifyDataSetChanged();
				}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCurrentDialog != null) {
							mCurrentDialog.dismiss();
							mCurrentDialog = null;
						}
					}
				});
			 // Lets the back key close the dialog without either button running.
			 mCurrentDialog.setCancelable(true);
		}
		logger.v("onContextItemSelected---> Exit");
		return super.onContextItemSelected(item);
	}	
    
    @Override
	protected void onPause() {
		// Unregistered before super.onPause, mirroring the registration in onResume.
		mPlayerStatusBar.unRegistEventListener();
		super.onPause();
	}

	/**
	 * Caches a row's child views and is stored as the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private class ListViewItemHolder {
        TextView musicName;
        TextView artistName;
        TextView currentVibrate;
        Button setVibrate;
    }
    
    class VirateToneMusicAdapter  extends BaseAdapter{
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<DownloadItem> mList;

        public VirateToneMusicAdapter(Context context, ArrayList<DownloadItem> list){
            mContext = context;
            mList = list;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when an earlier item is deleted.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final DownloadItem item = mList.get(position);
            ListViewItemHolder hold;    
            // A row is inflated only when no recycled view is passed in; otherwise the holder
            // comes back from the tag.
            if (convertView == null) {
                convertView = (LinearLayout)mInflater.inflate(R.layout.list_cell_vibtatetone_list,parent, false);
                hold = new ListViewItemHolder();
                hold.musicName = (TextView) convertView.findViewById(R.id.vibrate_music_name);
                hold.artistName = (TextView) convertView.findViewById(R.id.vibrate_music_artist_name);
                hold.setVibrate = (Button) convertView.findViewById(R.id.btn_set_vibrate);
                hold.currentVibrate = (TextView) convertView.findViewById(R.id.current_vibrate);
                convertView.setTag(hold);
            } else {
                hold = (ListViewItemHolder) convertView.getTag();
            }

            hold.musicName.setText(item.getFileName());
            hold.artistName.setText(item.getArtist());
            
            // Both visibilities are set on every bind because a recycled row keeps the state of
            // the item it last showed; an item whose path is already the ringtone shows the label
            // instead of the button.
            if (mDBController.isRingTone(item.getFilePath())) {            	
            	hold.setVibrate.setVisibility(View.GONE);
            	hold.currentVibrate.setVisibility(View.VISIBLE);
            } else {
            	hold.setVibrate.setVisibility(View.VISIBLE);
            	hold.currentVibrate.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, so a recycled button acts on this row's item
            // and not the previous one.
            hold.setVibrate.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Maps the result of Util.setRingTone to a message: 0 shows success, -1 shows
                    // the failed-in-some-mode text, and any other value, for example 2, shows the
                    // generic failure.
                    int ret = Util.setRingTone(mContext, mDBController.getSongIdByPath(item.getFilePath()));
                    if (ret == 0) {
                    	Toast.makeText(VirateToneMusicAdapter.this.mContext, R.string.set_vibrate_successed, Toast.LENGTH_SHORT).show();
                    } else if (ret == -1) {
                    	Toast.makeText(VirateToneMusicAdapter.this.mContext, R.string.set_vibrate_failed_in_some_mode, Toast.LENGTH_SHORT).show();
                    } else {
                    	Toast.makeText(VirateToneMusicAdapter.this.mContext, R.string.set_vibrate_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Rebinding all rows re-runs isRingTone, so each row's button or label is
                    // checked again against the database after the change.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }  
}
