/*
 * Backs a checkable list of songs. Each row shows track and artist, a checkbox reflecting whether
 * the song's id is in a selection list, and a marker that is visible only when both that song and
 * the player's current item are local music with matching URLs. Selection is kept as song ids
 * rather than positions, so it survives view reuse. Each row's checkbox carries its position as a
 * tag, so the click listener set earlier can call setChecked. setSelectedMusic seeds the selection
 * and remembers the starting ids, which getDeSelectedMusic later compares against the current
 * selection.
 */
package mobi.dravavex.mobilemusic.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.database.MusicType;
import com.cylevia.lib.database.Song;
import com.cylevia.lib.player.PlayerController;
import com.cylevia.lib.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;

public class LocalAddMusicListAdapter extends BaseAdapter {
	
	private static final MyLogger logger = MyLogger.getLogger("LocalAddMusicListAdapter");
	
	private LayoutInflater mInflater;
	private Controller mController;
	private List<Song> mSongList;
	private View.OnClickListener mBtnClicker; 
	/**
	 * Ids of checked songs. setAllChecked and setChecked add an id only when it is absent, so
	 * their own additions never duplicate.
	 */
	private List<Long> mSelectIdList = new ArrayList<Long>();
	/**
	 * Ids passed to setSelectedMusic. This stays null until that call, and while null
	 * getDeSelectedMusic returns null.
	 */
	private List<Long> mOrigilSelectIdList = null;
	private PlayerController mPlayerController = null;

	public LocalAddMusicListAdapter(Context context,
			List<Song> songList) {
		mInflater = LayoutInflater.from(context);
		mSongList = songList;
		mController = Controller.getInstance(MobileMusicApplication
				.getInstance());
		// Fetched once here so getView can ask for the current playing item on every bind.
		mPlayerController = mController.getPlayerController();
	}
	
	@Override
	public int getCount() {
		return mSongList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSongList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across changes to the song
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		logger.v("getView() ---> Enter");
		ViewHolder holder;
		// A recycled row already holds its ViewHolder in its tag, so findViewById runs only for
		// newly inflated rows.
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_cell_local_addmusic, null);
			holder.song_name = (TextView)convertView.findViewById(R.id.song_name);
			holder.songer_name = (TextView) convertView.findViewById(R.id.songer_name);
			holder.btn_recommend_state = (ImageView) convertView.findViewById(R.id.play_state);
			holder.btn_recommend_add = (CheckBox) convertView.findViewById(R.id.btn_addmusic_add);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.song_name.setText(mSongList.get(position).mTrack);
		holder.songer_name.setText(mSongList.get(position).mArtist);
		
		Song song = mPlayerController.getCurrentPlayingItem();
        Song tempsong = mSongList.get(position);
		
		// The checked state is set on every bind, because a recycled checkbox would otherwise keep
		// the previous row's state.
		if(mSelectIdList.contains(tempsong.mId)) {
			
            holder.btn_recommend_add.setChecked(true);
        } else {
        	
            holder.btn_recommend_add.setChecked(false);
        } 
		
		if(song != null) {
			
            // The playing marker is matched by URL only when both songs are local music, and
            // hidden otherwise.
            if(tempsong.mMusicType == MusicType.LOCALMUSIC.ordinal() && song.mMusicType == MusicType.LOCALMUSIC.ordinal()){
            	
                if(tempsong.mUrl.equalsIgnoreCase(song.mUrl)) {
                	
                    holder.btn_recommend_state.setVisibility(View.VISIBLE);
                    
                } else {
                	
                    holder.btn_recommend_state.setVisibility(View.GONE);
                }
            } else {
            	
                holder.btn_recommend_state.setVisibility(View.GONE);
            }
        } else {
        	
            holder.btn_recommend_state.setVisibility(View.GONE);
        }
		// The listener is whatever was stored when the row was bound. Rows bound before
		// OnClickListener was called get null.
		holder.btn_recommend_add.setOnClickListener(mBtnClicker);
		// The position tag tells the shared listener which song was clicked, for passing to
		// setChecked.
		holder.btn_recommend_add.setTag(position);
		
		logger.v("getView() ---> Exit");
		return convertView;
	}
	   
	public void OnClickListener(View.OnClickListener clicker) {
		
		logger.v("OnClickListener() ---> Enter");
		mBtnClicker = clicker;
		logger.v("OnClickListener() ---> Exit");
	}

	/**
	 * For example, with songs whose ids are 4 and 8 and a selection of [8], selecting all gives
	 * [8, 4], while deselecting empties the list.
	 */
	public void setAllChecked(boolean isSelectAll) {
		
		logger.v("setAllChecked() ---> Enter");
		if (isSelectAll) {
			
			for(Song song : mSongList) {
				
				if(!mSelectIdList.contains(song.mId)) {
					mSelectIdList.add(song.mId);
				}
 			}
		} else {
			
			mSelectIdList.clear();
		}
		logger.v("setAllChecked() ---> Exit");
	}
	
	public void setChecked(int pos) {
		
		logger.v("setChecked() ---> Enter");
		long id = mSongList.get(pos).mId;
		if(mSelectIdList.contains(id)) {
			
			// Long.valueOf makes this call remove(Object), removing the id itself rather than
			// treating it as an index.
			mSelectIdList.remove(Long.valueOf(id));
			
		} else {
			
			mSelectIdList.add(id);
		}
		
		logger.v("setChecked() ---> Exit");
	}

	public void setSelectedMusic(List<Long> selectedids) {
		
		logger.v("setSelectedMusic() ---> Enter");
		mSelectIdList.addAll(selectedids);
		mOrigilSelectIdList = selectedids;
		logger.v("setSelectedMusic() ---> Exit");
	}

	public long[] getSelectedMusic() {
		
		logger.v("getSelectedMusic() ---> Enter");
		int i = 0;
		long[] ids = new long[mSelectIdList.size()];
		for(Long id : mSelectIdList) {
			
			ids[i] = id;
			 i++;
		}
		logger.v("getSelectedMusic() ---> Exit");
		return ids;
	}
	
	public long[] getDeSelectedMusic() {
		
		if(mOrigilSelectIdList != null) {
			
			logger.v("getSelectedMusic() ---> Enter");
			int i = 0;
			// The array keeps the original list's length, and ids that are still selected are
			// skipped. For example, an original list of [5, 7, 9] with 7 still selected yields [5,
			// 9, 0].
			long[] ids = new long[mOrigilSelectIdList.size()];
			for(Long id : mOrigilSelectIdList) {
				
				if(!mSelectIdList.contains(id))
					ids[i++] = id;
			}
			logger.v("getSelectedMusic() ---> Exit");
			return ids;
		} else 
			return null;
	}

	public final class ViewHolder {
		
		public TextView song_name;
		public TextView songer_name;
		public ImageView btn_recommend_state;
		public CheckBox btn_recommend_add;
	}
	
	public boolean isAllChecked() {
		
		boolean isAllChecked;
		// This compares counts only, so it relies on the selection holding ids from this song list
		// without repeats.
		if(mSelectIdList.size() == mSongList.size()) {
			
			isAllChecked = true;
		}else {
			
			isAllChecked = false;
		}
		return isAllChecked;
	}
}
