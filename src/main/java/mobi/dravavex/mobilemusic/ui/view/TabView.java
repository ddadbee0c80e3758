/*
 * Builds a horizontally scrolling row of tab labels from a list of column items and keeps one tab
 * highlighted. initData rebuilds the row: it creates the scroll container, then createBar inflates
 * one label per item and tags each label's image with its position. SetGuideBarView moves the
 * highlight by resetting the tab in mCurrentView and styling the given one. The click listener is
 * read while tabs are built, so it must be set before initData.
 */
package mobi.dravavex.mobilemusic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevia.lib.http.item.MusicListColumnItem;

import java.util.ArrayList;
import java.util.List;

import mobi.dravavex.mobilemusic.R;

public class TabView extends LinearLayout {
	/**
	 * Attached to each tab image in createBar. Later calls to setOnClickListener do not reach tabs
	 * that already exist.
	 */
	private View.OnClickListener mClicklistener;
	private LinearLayout mCurrentView;
	/**
	 * Holds the inflated tabs in item order, so a list index equals the tag on that tab's image.
	 */
	private List<LinearLayout> BtnList = new ArrayList<LinearLayout>();
	private Context mContext;
	private HorizontalScrollView mScrollview;
	private LayoutInflater mLayoutInflater;
	
	public TabView(Context context){
		super(context);
		mContext = context;
		init(context);
	}
	public TabView(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		init(context);
	}
	private void init(Context context){
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Clears the old tabs before rebuilding, so calling it again leaves no stale tabs. With a null
	 * or empty list, only an empty scroll container remains and mCurrentView keeps its earlier
	 * value. Always returns false.
	 */
	public boolean initData(List<MusicListColumnItem> info){

		this.removeAllViews();

		BtnList.clear();

		LayoutParams paramsItem = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		
		mScrollview = new HorizontalScrollView(mContext);  
		
		mScrollview.setHorizontalScrollBarEnabled(false);//要显示滚动条则将参数设置为true

        this.addView(mScrollview,paramsItem);  		

		if(info != null && info.size() > 0)
		{
			createBar(info,paramsItem);
		}
		return false;
	}

	private void createBar(final List<MusicListColumnItem> list,LayoutParams paramsItem){

		final LinearLayout titlebarlayout = new LinearLayout(mContext);
		titlebarlayout.setOrientation(LinearLayout.HORIZONTAL);
		titlebarlayout.setBackgroundResource(R.drawable.bg_main_column_navigation);

		int index = 0;

		LinearLayout mLinearLayout;
		TextView mTitle;
		LayoutParams titlebarparams ;
		ImageView mImageView;
		for(MusicListColumnItem item : list)
		{
			mLinearLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.main_column_navigation_lable, null);
			mTitle = (TextView)mLinearLayout.findViewById(R.id.main_column_navigation_lable_text);
			mTitle.setText(item.title);

			titlebarparams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			mImageView = (ImageView)mLinearLayout.findViewById(R.id.main_column_lable_recommend);
			mImageView.setBackgroundResource(R.drawable.main_column_navigation_lable_nor);
			mImageView.setOnClickListener(mClicklistener);

			// The tag is the tab's position, so a click on the third tab carries 2, which can be
			// passed to setDisplayChild(2).
			mImageView.setTag(index);
			BtnList.add(mLinearLayout);
			titlebarlayout.addView(mLinearLayout,titlebarparams);
			index++;
		}
		mScrollview.addView(titlebarlayout,paramsItem);
		// The first tab becomes the current one but is not highlighted here.
		mCurrentView = BtnList.get(0);
	}
	/**
	 * Needs mCurrentView set by an earlier initData with a non-empty list, because the old tab is
	 * reset before parentview is styled.
	 */
	public void SetGuideBarView(final LinearLayout parentview){

		TextView mTitle = (TextView)mCurrentView.findViewById(R.id.main_column_navigation_lable_text);
		ImageView mImageView = (ImageView)mCurrentView.findViewById(R.id.main_column_lable_recommend);
		mImageView.setBackgroundResource(R.drawable.main_column_navigation_lable_nor);
		mTitle.setTextColor(getResources().getColor(R.drawable.text_navigation_selector));

		mCurrentView = parentview;
		mTitle = (TextView)mCurrentView.findViewById(R.id.main_column_navigation_lable_text);
		mImageView = (ImageView)mCurrentView.findViewById(R.id.main_column_lable_recommend);
		mImageView.setBackgroundResource(R.drawable.main_column_navigation_lable_hl);
		mTitle.setTextColor(getResources().getColor(R.color.colunm_title_focus_color));
	}
	/**
	 * Only stores the listener for tabs and does not call the superclass, so the TabView itself
	 * does not get this listener.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener clicklistener){
		mClicklistener = clicklistener;		
	}
	/**
	 * The position must lie between 0 and the tab count minus one. Any other value makes
	 * BtnList.get throw.
	 */
	public void setDisplayChild(int position){
		SetGuideBarView(BtnList.get(position));
	}
}
