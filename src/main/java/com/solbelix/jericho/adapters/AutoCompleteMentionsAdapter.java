package com.solbelix.jericho.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Suggestions for AutoCompleteMentionsTextView. The users come from the view's server search
 * through setObjects, so the filter keeps them as they are. Picking one inserts the user's name
 * carrying a UserBeanSpan, which getFormattedText turns into the user's {id:N} token.
 */
public class AutoCompleteMentionsAdapter extends SimplifiedBaseArrayAdapter<UserBean> implements Filterable {

    private DisplayImageOptions mProfileImageOptions;
    private MentionsFilter mFilter;

    /**
     * Rows always use R.layout.autocomplete_user; resource is not used.
     */
    public AutoCompleteMentionsAdapter(Context context, int resource) {
        super(context);
        mProfileImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.profile_picture)
                .showImageOnFail(R.drawable.profile_picture)
                .showImageForEmptyUri(R.drawable.profile_picture)
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserBean userBean = getItem(position);
        ViewHolder viewHolder;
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
        // Clears the bitmap so a recycled row does not keep the previous user's picture.
        viewHolder.mProfileImage.setImageBitmap(null);

        ImageAware profileImageAware = new ImageViewAware(viewHolder.mProfileImage, false);
        ImageLoader.getInstance().displayImage(userBean.profilePicture, profileImageAware, mProfileImageOptions);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new MentionsFilter();
        }
        return mFilter;
    }

    private int getMentionColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme());
        } else {
            return mContext.getResources().getColor(R.color.ColorPrimary);
        }
    }

    private class MentionsFilter extends Filter {

        /**
         * The text put in place of "@query": the user's name, covered by a UserBeanSpan.
         */
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            if (resultValue instanceof UserBean) {
                UserBean user = (UserBean) resultValue;
                SpannableString mention = new SpannableString(BeanUtils.getName(user));
                mention.setSpan(new UserBeanSpan(user, getMentionColor()), 0, mention.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return mention;
            }
            return super.convertResultToString(resultValue);
        }

        /**
         * The server search already matched the users, so nothing is filtered here; only the
         * count is reported, so the drop-down shows whatever the last search returned.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.count = getCount();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    }

    /**
     * Marks a mention in the text being written. getUserIdentifier gives the token that replaces
     * it when the text is sent, e.g. "{id:42}" (read back by CommonUtils.processMentionedUsers).
     */
    public static class UserBeanSpan extends ForegroundColorSpan {

        private final String mUserId;

        public UserBeanSpan(UserBean user, int color) {
            super(color);
            mUserId = user.id;
        }

        public String getUserIdentifier() {
            return "{id:" + mUserId + "}";
        }
    }

    private class ViewHolder {
        RoundedImageView mProfileImage;
        TextView mProfileName;
    }
}
