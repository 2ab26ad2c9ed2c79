/*
 * A user-search box that lets the user pick a limited number of users from autocomplete
 * suggestions and shows each pick as a row with name, profile picture and a cancel button.
 * Clicking a suggestion records it in the shared adapter, clears the suggestions and adds a row to
 * the placeholder layout. A row's cancel button removes it from both the layout and the adapter's
 * selection. The adapter's selected count, compared with mMaxSelected, decides when the search
 * field is hidden.
 */
package com.solbelix.jericho.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.adapters.challenge.AutoCompleteSearchUsersAdapter;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.utils.BeanUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class AutoCompleteSearchUsersView extends LinearLayout {

	private LayoutInflater mInflater;
	private AutoCompleteSearchUsersAdapter mAdapter;
	private AutoCompleteSearchUsersTextView mSearchText;
	private LinearLayout mPlaceholder;
	private Context mContext;
	private int mMaxSelected;
	
	public AutoCompleteSearchUsersView(Context context) {
		this(context, null);
	}
	
	public AutoCompleteSearchUsersView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AutoCompleteSearchUsersView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		// One adapter feeds the suggestions and tracks the selections, and getAdapter hands out
		// this same instance.
		mAdapter = new AutoCompleteSearchUsersAdapter(mContext, 0);
		mInflater = LayoutInflater.from(mContext);
		
		mInflater.inflate(R.layout.autocomplete_search_users_view, this);
		
		mPlaceholder = (LinearLayout) findViewById(R.id.placeholder);
		
		mSearchText = (AutoCompleteSearchUsersTextView) findViewById(R.id.search);
		mSearchText.setAdapter(mAdapter);
		mSearchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read before clear() so that position still points at the clicked
				// suggestion.
				mAdapter.addSelected(position);
				
				UserBean userBean = mAdapter.getItem(position);
				mAdapter.clear();
				
				setupDropdownItems(userBean);
			}
		});
		
		mMaxSelected = 3;
	}
	
	public void setupDropdownItems(UserBean userBean) {
		// The parameter is copied to a final local so the cancel listener can capture it.
		final UserBean bean = userBean;
		final View convertView = mInflater.inflate(R.layout.autocomplete_user, null, false);
		RoundedImageView profileImage = ((RoundedImageView) convertView.findViewById(R.id.profileImage));
		TextView profileName = ((TextView) convertView.findViewById(R.id.profileName));
		ImageView cancelBtn = ((ImageView) convertView.findViewById(R.id.cancelBtn));
		
		profileName.setText(BeanUtils.getName(userBean));
		
		// Clears any old bitmap before the async load; the profile_picture drawable shows while
		// loading, on failure, or when profilePicture is empty.
		profileImage.setImageBitmap(null);
		DisplayImageOptions profileImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.showImageOnLoading(R.drawable.profile_picture)
			.showImageOnFail(R.drawable.profile_picture)
			.showImageForEmptyUri(R.drawable.profile_picture)
			.build();
		ImageAware imageAware = new ImageViewAware(profileImage, false);
		ImageLoader.getInstance().displayImage(userBean.profilePicture, imageAware, profileImageOptions);
		cancelBtn.setVisibility(View.VISIBLE);
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlaceholder.removeView(convertView);
				mAdapter.removeSelected(bean);
				
				// Removing any row always shows the field again, since the count has just dropped
				// below the limit.
				mSearchText.setVisibility(View.VISIBLE);
			}
		});
		mPlaceholder.addView(convertView);
		
		// Once the selection limit is reached, hide the search field and the keyboard
		if (mAdapter.getSelectedCount() == getMaxSelected()) {
			// The check is for equality: with a limit of 3, the third pick hides the field.
			mSearchText.setVisibility(View.GONE);
			
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
		}
	}
	
	public void setMaxSelected(int max) {
		// Zero or negative limits fall back to the default of 3, so setMaxSelected(0) gives 3.
		// Rows already shown are left as they are.
		mMaxSelected = (max <= 0) ? 3 : max;
	}
	
	public int getMaxSelected() {
		return mMaxSelected;
	}
	
	public AutoCompleteSearchUsersAdapter getAdapter() {
		return mAdapter;
	}
}
