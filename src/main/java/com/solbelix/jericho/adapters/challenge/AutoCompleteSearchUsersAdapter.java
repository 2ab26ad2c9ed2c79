/*
 * Supplies user suggestions for an auto-complete field: it holds the candidate users plus a
 * separate list of already-selected users, and draws each suggestion as a name and a profile
 * picture. setObjects loads a new batch and leaves out anyone whose id is already selected, while
 * the filter only snapshots the current candidates and swaps that snapshot back in. Every change
 * to the lists happens under mLock and then calls notifyDataSetChanged, unless
 * setNotifyOnChange(false) has paused it. The suggestion rows use a fixed layout, but
 * getDropDownView builds its rows from the resource and field id given to the constructor.
 */
package com.solbelix.jericho.adapters.challenge;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.widget.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AutoCompleteSearchUsersAdapter extends BaseAdapter implements Filterable {
	private DisplayImageOptions mProfileImageOptions;
	/**
	 * Live candidate list that getCount, getItem and getView read; the List constructors store the
	 * caller's list itself, and publishResults replaces it with the filter's copy.
	 */
	private List<UserBean> mObjects;
	/**
	 * Users already chosen, kept apart from mObjects; setObjects uses their ids to drop matching
	 * candidates.
	 */
	private List<UserBean> mSelectedObjects;
	/**
	 * Guards both lists, because performFiltering reads mObjects on the filter's worker thread.
	 */
	private final Object mLock = new Object();
	private int mResource;
	private int mDropDownResource;
	/**
	 * Zero means the whole drop-down resource is the TextView; otherwise it is the id of a
	 * TextView inside that resource.
	 */
	private int mFieldId = 0;
	private boolean mNotifyOnChange = true;
	private Context mContext;
	private AutoCompleteSearchFilter mFilter;
	private LayoutInflater mInflater;


	public AutoCompleteSearchUsersAdapter(Context context, int resource) {
		init(context, resource, 0, new ArrayList<UserBean>());
	}

	public AutoCompleteSearchUsersAdapter(Context context, int resource, int textViewResourceId) {
		init(context, resource, textViewResourceId, new ArrayList<UserBean>());
	}

	public AutoCompleteSearchUsersAdapter(Context context, int resource, int textViewResourceId, List<UserBean> objects) {
		init(context, resource, textViewResourceId, objects);
	}

	public AutoCompleteSearchUsersAdapter(Context context, int resource, int textViewResourceId, UserBean[] objects) {
		// Arrays.asList gives a fixed-size list, so add, insert, remove and clear throw
		// UnsupportedOperationException until publishResults replaces mObjects with an ArrayList.
		init(context, resource, textViewResourceId, Arrays.asList(objects));
	}

	public AutoCompleteSearchUsersAdapter(Context context, int resource, List<UserBean> objects) {
		init(context, resource, 0, objects);
	}

	public AutoCompleteSearchUsersAdapter(Context context, int resource, UserBean[] objects) {
		init(context, resource, 0, Arrays.asList(objects));
	}

	/**
	 * Replaces the candidates with the new batch minus any user whose id equals a selected user's
	 * id; for example, with "a" selected, a batch of a and b leaves only b.
	 */
	public void setObjects(ArrayList<UserBean> objects) {
		synchronized (mLock) {
			// clear also takes mLock, which works because Java monitors can be re-entered by the
			// thread that holds them.
			clear();

			if(mSelectedObjects.size() > 0) {
				final int count = objects.size();
				for (int i = 0 ; i < count; i++) {
					UserBean value = objects.get(i);

					boolean newValue = true;
					for(UserBean selected : mSelectedObjects) {
						// A single id match makes newValue false and keeps it false for the rest
						// of the selected users.
						newValue &= !value.id.equals(selected.id);
					}

					if(newValue)
						mObjects.add(value);
				}
			} else {
				// With nothing selected, no id checks are needed and the whole batch is added as
				// it is.
				addAll(objects);
			}
		}

		mNotifyOnChange = true;
		if (mNotifyOnChange) notifyDataSetChanged();
	}

	public void add(UserBean object) {
		synchronized (mLock) {
			mObjects.add(object);
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}


	public void addSelected(UserBean object) {
		synchronized (mLock) {
			if(mSelectedObjects != null)
				mSelectedObjects.add(object);
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}

	/**
	 * Looks the position up in the current candidate list, so the position has to come from the
	 * same list the view is showing.
	 */
	public void addSelected(int position) {
		synchronized (mLock) {
			if(mSelectedObjects != null)
				mSelectedObjects.add(getItem(position));
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}

	public void addAll(Collection<? extends UserBean> collection) {
		synchronized (mLock) {
			mObjects.addAll(collection);
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}


	public void addAll(UserBean ... items) {
		synchronized (mLock) {
			Collections.addAll(mObjects, items);
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}


	public void insert(UserBean object, int index) {
		synchronized (mLock) {
			mObjects.add(index, object);
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}


	public void remove(UserBean object) {
		synchronized (mLock) {
			mObjects.remove(object);
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}

	public void removeSelected(UserBean object) {
		synchronized (mLock) {
			if(mSelectedObjects != null)
				mSelectedObjects.remove(object);
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}


	public void clear() {
		synchronized (mLock) {
			mObjects.clear();
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}


	public void sort(Comparator<? super UserBean> comparator) {
		synchronized (mLock) {
			Collections.sort(mObjects, comparator);
		}
		if (mNotifyOnChange) notifyDataSetChanged();
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		mNotifyOnChange = true;
	}

	public void setNotifyOnChange(boolean notifyOnChange) {
		mNotifyOnChange = notifyOnChange;
	}

	private void init(Context context, int resource, int textViewResourceId, List<UserBean> objects) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDropDownResource = mResource = resource;
		mObjects = objects;
		mFieldId = textViewResourceId;
		// The selected list always starts empty whatever the constructor received, so that
		// setObjects can read its size straight away.
		mSelectedObjects = new ArrayList<UserBean>();

		// One placeholder drawable covers loading, failure and an empty URI, and pictures are
		// cached in memory and on disk.
		mProfileImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.showImageOnLoading(R.drawable.profile_picture)
			.showImageOnFail(R.drawable.profile_picture)
			.showImageForEmptyUri(R.drawable.profile_picture)
			.build();
	}


	public Context getContext() {
		return mContext;
	}


	public int getCount() {
		return mObjects.size();
	}

	public int getSelectedCount() {
		return mSelectedObjects.size();
	}

	public List<UserBean> cloneSelectedObjects() {
		return new ArrayList<UserBean>(mSelectedObjects);
	}

	public UserBean getItem(int position) {
		return mObjects.get(position);
	}


	public int getPosition(UserBean item) {
		return mObjects.indexOf(item);
	}

	/**
	 * Positions serve as ids, so an id stops matching its user whenever the list is filtered,
	 * sorted or changed.
	 */
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		RoundedImageView mProfileImage;
		TextView mProfileName;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		UserBean userBean = getItem(position);
		ViewHolder viewHolder = null;
		// Only new rows inflate the layout and look up child views; recycled rows take their
		// ViewHolder from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.autocomplete_user, parent, false);

			viewHolder = new ViewHolder();

			viewHolder.mProfileImage = (RoundedImageView) convertView.findViewById(R.id.profileImage);
			viewHolder.mProfileName = (TextView) convertView.findViewById(R.id.profileName);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.mProfileName.setText(BeanUtils.getName(userBean));
		// Clears the picture a recycled row may still show, so the previous user's face does not
		// appear while the new one loads.
		viewHolder.mProfileImage.setImageBitmap(null);

		ImageAware profileImageAware = new ImageViewAware(viewHolder.mProfileImage, false);

		ImageLoader.getInstance().displayImage(userBean.profilePicture, profileImageAware, mProfileImageOptions);

		return convertView;
	}

	/**
	 * Builds a drop-down row from a layout resource: it uses the whole view as the TextView when
	 * mFieldId is 0, otherwise the child with that id, and shows the item's toString.
	 */
	private View createViewFromResource(int position, View convertView, ViewGroup parent,
	                                    int resource) {
		View view;
		TextView text;

		if (convertView == null) {
			view = mInflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		try {
			if (mFieldId == 0) {
				text = (TextView) view;
			} else {
				text = (TextView) view.findViewById(mFieldId);
			}
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException(
				"ArrayAdapter requires the resource ID to be a TextView", e);
		}

		UserBean item = getItem(position);
		if (item instanceof CharSequence) {
			text.setText((CharSequence)item);
		} else {
			text.setText(item.toString());
		}

		return view;
	}

	public void setDropDownViewResource(int resource) {
		this.mDropDownResource = resource;
	}

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }


	/**
	 * Builds a plain ArrayAdapter of CharSequence from a string-array resource; it does not depend
	 * on any state of this adapter.
	 */
	public static ArrayAdapter<CharSequence> createFromResource(Context context,
	                                                            int textArrayResId, int textViewResId) {
		CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
		return new ArrayAdapter<CharSequence>(context, textViewResId, strings);
	}


	/**
	 * Creates the filter on first use and keeps it, so every caller gets the same instance.
	 */
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new AutoCompleteSearchFilter();
		}
		return mFilter;
	}


	private class AutoCompleteSearchFilter extends Filter {
		/**
		 * Makes a chosen suggestion fill the text field with the user's display name rather than
		 * the bean's toString.
		 */
		public CharSequence convertResultToString(Object resultValue) {
			return (resultValue instanceof UserBean) ? BeanUtils.getName((UserBean) resultValue) : super.convertResultToString(resultValue);
		}

		/**
		 * Ignores the constraint and returns a copy of every current candidate, taken under mLock
		 * so that a list being changed on the UI thread is not read mid-change.
		 */
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults results = new FilterResults();

			ArrayList<UserBean> values;
			synchronized (mLock) {
				values = new ArrayList<UserBean>(mObjects);
			}

			results.values = values;
			results.count = values.size();

			return results;
		}


		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread and swaps in the copied list; zero results invalidate the data
			// rather than just signalling a change.
			mObjects = (List<UserBean>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Keeps a copy, so later changes to the caller's list do not affect this adapter; unlike the
	 * other mutators, it does not notify.
	 */
	public void setSelectedObjects(ArrayList<UserBean> selectedObjects) {
		mSelectedObjects = new ArrayList<UserBean>(selectedObjects);
	}

	/**
	 * Returns the live list, not a copy, so changes made through it skip mLock and notification.
	 */
	public List<UserBean> getObjects() {
		return mObjects;
	}
}
