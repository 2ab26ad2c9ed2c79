/*
 * Fills the rows of a notifications list and sends taps on them to other screens. getView inflates
 * or reuses a row and keeps its child views in a ViewHolder stored as the row's tag. It then has
 * setNotification pick a sentence builder by the item's numeric type, loads an icon or profile
 * picture, and picks a font by read state. The holder is also the tag of the row layout and the
 * sentence view, and its position field tells the shared click listener which item was tapped.
 * That listener marks the item read in place and starts a screen chosen by the same type codes.
 */
package com.solbelix.jericho.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.ChallengeActivity;
import com.solbelix.jericho.activities.challenge.CommentsActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.profile.BadgeActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.notifications.notifications.MentionsNotification;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.CommonUtils;
import com.solbelix.jericho.utils.TimeUtils;
import com.solbelix.jericho.utils.font.CustomTextView;
import com.solbelix.jericho.widget.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Items come from the SimplifiedBaseArrayAdapter superclass through getItem; mInflater and
 * mContext are not declared here and come from that superclass.
 */
public class NotificationsListAdapter extends SimplifiedBaseArrayAdapter<NotificationBean> {

    private static String TAG = "NotificationsListAdapter";

    /**
     * Built once in init and shared by every row, so each picture request uses the same caching
     * and placeholder settings.
     */
    private DisplayImageOptions mProfileImageOptions;

    /**
     * init runs after the superclass constructor, so the image options exist before the first
     * getView call.
     */
    public NotificationsListAdapter(Context context) {
        super(context);
        init();
    }

    private void init() {
        // display options for profile pictures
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
        // Every later step dereferences this item, so the adapter must hold a non-null item at
        // each position it reports.
        NotificationBean notification = getItem(position);

        ViewHolder viewHolder = null;
        // A null convertView means there is no row to recycle. The row is inflated without
        // attaching it to parent, because the list attaches it itself, and its child views are
        // looked up once.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_notifications_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.mNotificationLayout = (LinearLayout) convertView.findViewById(R.id.notification_layout);

            viewHolder.mNotification = (CustomTextView) convertView.findViewById(R.id.notification);
            viewHolder.mImage = (RoundedImageView) convertView.findViewById(R.id.profile_image);
            viewHolder.mTime = (TextView) convertView.findViewById(R.id.time);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row carries the holder made when it was inflated, so findViewById is not
            // repeated on scroll.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both the sentence view and the row layout carry the holder, so the shared listener can
        // recover it from whichever of the two views gets the tap.
        viewHolder.mNotification.setTag(viewHolder);
        viewHolder.mNotificationLayout.setTag(viewHolder);
        // The same listener instance is set on each bind, so setting it again on a recycled row
        // changes nothing.
        viewHolder.mNotificationLayout.setOnClickListener(mNotificationClickListener);

        // The sentence is filled before the picture and font; setNotification clears any old text
        // first.
        setNotification(viewHolder, notification);

        // Types 7 and 5 always show the launcher icon. Other types load the sender's picture, and
        // show the default profile picture when there is no user or no picture URL.
        if (7 == notification.type ||
                5 == notification.type) { // no owner of the notification (system notification)
            viewHolder.mImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_launcher));
        } else {
            ImageAware profileImageAware = new ImageViewAware(viewHolder.mImage, false);
            ImageLoader.getInstance().displayImage(
                    notification.user != null ? notification.user.profilePicture : null,
                    profileImageAware, mProfileImageOptions);
        }

        // Only isRead equal to 0 counts as unread and gets the semi-bold font; any other value,
        // including the 1 set on click, gets the light font. Both branches set a font because a
        // recycled row may still carry the other one.
        if (notification.isRead == 0) {
            viewHolder.mNotification.setCustomFont(mContext, "semiBold");
        } else {
            viewHolder.mNotification.setCustomFont(mContext, "light");
        }
        // TimeUtils formats notification.time.date, so each item's time must be non-null here.
        viewHolder.mTime.setText(TimeUtils.getInstance(mContext).getTime(notification.time.date));
        // Stored on every bind, so a recycled holder always points at the item now shown; the
        // click listener reads the item back through this index.
        viewHolder.position = position;

        return convertView;
    }

    /**
     * One listener serves every row. It resolves the tapped item through the holder's position, so
     * it acts on whatever item the adapter holds at that index at tap time.
     */
    View.OnClickListener mNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view with no holder tag is ignored.
            if (v != null && v.getTag() != null) {
                boolean isFirstTime = false;

                ViewHolder viewHolder = (ViewHolder) v.getTag();
                int position = viewHolder.position;
                NotificationBean notification = getItem(position);

                // Records whether the item was unread before this tap. It must be read before
                // isRead is overwritten, and it is sent only in the badge case, as key_promoted.
                if (notification.isRead == 0) {
                    isFirstTime = true;
                }
                // The item is changed in place, so the next getView for it shows the light font
                // even after its row is recycled; the next line updates this row at once.
                notification.isRead = 1;
                viewHolder.mNotification.setCustomFont(mContext, "light");

                // Every case that starts a screen passes the notification's id as
                // notification_server_id. A type with no case does nothing beyond marking the item
                // read.
                switch (notification.type) {
                    case 1:
                        // Without its user the row shows no sentence, and the tap opens nothing.
                        if (notification.user == null) {
                            break;
                        }
                        Intent followingIntent = new Intent(mContext, ProfileActivity.class);
                        followingIntent.putExtra("notification_server_id", notification.id);
                        followingIntent.putExtra("id", notification.user.id);
                        mContext.startActivity(followingIntent);
                        break;
                    // Types 2 and 3 start the same solution screen with the same extras; they
                    // differ only in the sentence shown.
                    case 2:
                        Intent solvingIntent = new Intent(mContext, SolutionActivity.class);
                        solvingIntent.putExtra("notification_server_id", notification.id);
                        solvingIntent.putExtra("solution_id", notification.solutionId);
                        mContext.startActivity(solvingIntent);
                        break;
                    case 3:
                        Intent votingIntent = new Intent(mContext, SolutionActivity.class);
                        votingIntent.putExtra("notification_server_id", notification.id);
                        votingIntent.putExtra("solution_id", notification.solutionId);
                        mContext.startActivity(votingIntent);
                        break;
                    // comment is 1 and comments_no is 0 here and in the comment-mention intent of
                    // case 6.
                    case 4:
                        Intent commentingIntent = new Intent(mContext, CommentsActivity.class);
                        commentingIntent.putExtra("notification_server_id", notification.id);
                        commentingIntent.putExtra("solution_id", notification.solutionId);
                        commentingIntent.putExtra("comment", 1);
                        commentingIntent.putExtra("comments_no", 0);
                        mContext.startActivity(commentingIntent);
                        break;
                    case 5:
                        // Without its badge the row shows no sentence, and the tap opens nothing.
                        if (notification.badge == null) {
                            break;
                        }
                        Intent badgesIntent = new Intent(mContext, BadgeActivity.class);
                        badgesIntent.putExtra("notification_server_id", notification.id);
                        // has is set on the item's own badge object before it goes into the
                        // intent, so the bean stays changed after the tap.
                        notification.badge.has = true;
                        badgesIntent.putExtra("key_badge", notification.badge);
                        badgesIntent.putExtra("key_promoted", isFirstTime);
                        // The signed-in user's id comes from the session and is sent along with
                        // the badge.
                        String userId = SessionManager.getInstance(mContext).getUserID();
                        badgesIntent.putExtra("userId", userId);
                        mContext.startActivity(badgesIntent);
                        break;
                    case 6:
                        // A model equal to neither constant opens nothing, though the item is
                        // still marked read.
                        if (MentionsNotification.MODEL_SOLUTION == notification.model) {
                            Intent solutionIntent = new Intent(mContext, SolutionActivity.class);
                            solutionIntent.putExtra("solution_id", notification.solutionId);
                            solutionIntent.putExtra("notification_server_id", notification.id);
                            mContext.startActivity(solutionIntent);
                        } else if (MentionsNotification.MODEL_COMMENT == notification.model) {
                            Intent commentsIntent = new Intent(mContext, CommentsActivity.class);
                            commentsIntent.putExtra("solution_id", notification.solutionId);
                            commentsIntent.putExtra("comment", 1);
                            commentsIntent.putExtra("comments_no", 0);
                            commentsIntent.putExtra("notification_server_id", notification.id);
                            mContext.startActivity(commentsIntent);
                        }
                        break;
                    case 7:
                        // Types 7 and 8 start no activity here: they hand the intent, with
                        // fragment naming the screen to show, to the hosting JerichoActivity
                        // through notificationsIntent. mContext must be that activity; otherwise a
                        // new ClassCastException with a fixed message propagates out of onClick.
                        try {
                            JerichoActivity dailyThreadAct = (JerichoActivity) (mContext);
                            Intent todayIntent = new Intent(mContext, JerichoActivity.class);
                            todayIntent.putExtra("notification_server_id", notification.id);
                            todayIntent.putExtra("fragment", "TodayFragment");
                            dailyThreadAct.notificationsIntent(todayIntent);
                        } catch (ClassCastException cce) {
                            throw new ClassCastException("Unable to cast JerichoActivity.");
                        }
                        break;
                    case 8:
                        // Same hand-off as type 7, naming DareZoneFragment instead.
                        try {
                            JerichoActivity dareZoneAct = (JerichoActivity) (mContext);
                            Intent dareZoneIntent = new Intent(mContext, JerichoActivity.class);
                            dareZoneIntent.putExtra("notification_server_id", notification.id);
                            dareZoneIntent.putExtra("fragment", "DareZoneFragment");
                            dareZoneAct.notificationsIntent(dareZoneIntent);
                        } catch (ClassCastException cce) {
                            throw new ClassCastException("Unable to cast JerichoActivity.");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Picks the sentence builder for the notification type. Unknown types, and fields that fail
     * the checks, leave the text empty.
     */
    private void setNotification(ViewHolder viewHolder, NotificationBean notification) {
        // The sentence view gets the shared listener here and the holder as its tag in getView. A
        // tap that the text view takes, rather than the layout, therefore still reaches the shared
        // listener.
        viewHolder.mNotification.setOnClickListener(mNotificationClickListener);
        // A recycled row must not keep the previous item's sentence and links.
        viewHolder.mNotification.setText(null);
        // Each case checks through BeanUtils only the fields its builder reads. Type 5 needs just
        // a badge, type 7 needs nothing, and type 8 needs no solution id.
        switch (notification.type) {
            case 1:
                if (BeanUtils.isValidUser(notification.user)) {
                    setFollowingNotification(viewHolder, notification);
                }
                break;
            case 2:
                if (BeanUtils.isValidUser(notification.user) &&
                        BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName) &&
                        BeanUtils.isValidSolution(notification.solutionId)) {
                    setSolvingNotification(viewHolder, notification);
                }
                break;
            case 3:
                if (BeanUtils.isValidUser(notification.user) &&
                        BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName) &&
                        BeanUtils.isValidSolution(notification.solutionId)) {
                    setVotingNotification(viewHolder, notification);
                }
                break;
            case 4:
                if (BeanUtils.isValidUser(notification.user) &&
                        BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName) &&
                        BeanUtils.isValidSolution(notification.solutionId)) {
                    setCommentingNotification(viewHolder, notification);
                }
                break;
            case 5:
                if (notification.badge != null) {
                    setBadgeNotification(viewHolder, notification);
                }
                break;
            case 6:
                if (BeanUtils.isValidUser(notification.user) &&
                        BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName) &&
                        BeanUtils.isValidSolution(notification.solutionId)) {
                    setMentionsNotification(viewHolder, notification);
                }
                break;
            case 7:
                setTodaysChallengeNotification(viewHolder);
                break;
            case 8:
                if (BeanUtils.isValidUser(notification.user) &&
                        BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName)) {
                    setDareZoneNotification(viewHolder, notification);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The text is a link on the user's name followed by a space and the following string.
     */
    private void setFollowingNotification(ViewHolder viewHolder, final NotificationBean notification) {
        // Unlike the row listener, this link's intent carries only the user id, and tapping it
        // does not mark the item read.
        viewHolder.mNotification.setText(CommonUtils.makeLinkSpan(BeanUtils.getName(notification.user),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                        profileIntent.putExtra("id", notification.user.id);
                        mContext.startActivity(profileIntent);
                    }
                }));
        viewHolder.mNotification.append(" " + mContext.getString(R.string.notification_following_started));

        // Called once the text is complete, after the last span has been added.
        CommonUtils.makeLinksFocusable(viewHolder.mNotification);
    }

    /**
     * The text reads: name link, space, solved string, space, challenge-name link, space,
     * challenge string. The name link opens the user's profile, and the challenge link opens
     * ChallengeActivity with challenge_id.
     */
    private void setSolvingNotification(ViewHolder viewHolder, final NotificationBean notification) {
        viewHolder.mNotification.setText(CommonUtils.makeLinkSpan(BeanUtils.getName(notification.user),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                        profileIntent.putExtra("id", notification.user.id);
                        mContext.startActivity(profileIntent);
                    }
                }));
        // The spaces are added around the fixed string because the links carry no padding of their
        // own.
        viewHolder.mNotification.append(" " + mContext.getString(R.string.notification_solving_solved) + " ");
        viewHolder.mNotification.append(CommonUtils.makeLinkSpan(notification.challengeName,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent challengeIntent = new Intent(mContext, ChallengeActivity.class);
                        challengeIntent.putExtra("challenge_id", notification.challengeId);
                        mContext.startActivity(challengeIntent);
                    }
                }));
        viewHolder.mNotification.append(" " + mContext.getString(R.string.challenge));

        CommonUtils.makeLinksFocusable(viewHolder.mNotification);
    }

    /**
     * Same shape as the solving sentence, with the voted_up string in the middle, ending with the
     * solution string.
     */
    private void setVotingNotification(ViewHolder viewHolder, final NotificationBean notification) {
        viewHolder.mNotification.setText(CommonUtils.makeLinkSpan(BeanUtils.getName(notification.user),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                        profileIntent.putExtra("id", notification.user.id);
                        mContext.startActivity(profileIntent);
                    }
                }));
        viewHolder.mNotification.append(" " + mContext.getString(R.string.voted_up) + " ");

        viewHolder.mNotification.append(CommonUtils.makeLinkSpan(notification.challengeName,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent challengeIntent = new Intent(mContext, ChallengeActivity.class);
                        challengeIntent.putExtra("challenge_id", notification.challengeId);
                        mContext.startActivity(challengeIntent);
                    }
                }));

        viewHolder.mNotification.append(" " + mContext.getString(R.string.solution));

        CommonUtils.makeLinksFocusable(viewHolder.mNotification);
    }

    /**
     * Same shape with the commented string. Its challenge link opens the challenge, while only the
     * row tap opens the comments screen.
     */
    private void setCommentingNotification(ViewHolder viewHolder, final NotificationBean notification) {
        viewHolder.mNotification.setText(CommonUtils.makeLinkSpan(BeanUtils.getName(notification.user),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                        profileIntent.putExtra("id", notification.user.id);
                        mContext.startActivity(profileIntent);
                    }
                }));
        viewHolder.mNotification.append(" " + mContext.getString(R.string.commented) + " ");

        viewHolder.mNotification.append(CommonUtils.makeLinkSpan(notification.challengeName,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent challengeIntent = new Intent(mContext, ChallengeActivity.class);
                        challengeIntent.putExtra("challenge_id", notification.challengeId);
                        mContext.startActivity(challengeIntent);
                    }
                }));
        viewHolder.mNotification.append(" " + mContext.getString(R.string.solution));

        CommonUtils.makeLinksFocusable(viewHolder.mNotification);
    }

    /**
     * Plain text with no links, so makeLinksFocusable is not called. A null badge name would
     * appear as the text null, by Java string concatenation.
     */
    private void setBadgeNotification(ViewHolder viewHolder, final NotificationBean notification) {
        viewHolder.mNotification.setText(mContext.getString(R.string.notification_badges_1) + " " +
                notification.badge.name + " " + mContext.getString(R.string.notification_badge));
    }

    /**
     * Both models start with the name link. A comment mention adds only its text; a solution
     * mention adds its text, the challenge link and the solution string; any other model leaves
     * just the name.
     */
    private void setMentionsNotification(ViewHolder viewHolder, final NotificationBean notification) {
        viewHolder.mNotification.setText(CommonUtils.makeLinkSpan(BeanUtils.getName(notification.user),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                        profileIntent.putExtra("id", notification.user.id);
                        mContext.startActivity(profileIntent);
                    }
                }));

        // The row listener opens the comments screen for this model, even though the sentence has
        // no challenge link.
        if (MentionsNotification.MODEL_COMMENT == notification.model) {
            viewHolder.mNotification.append(" " + mContext.getString(R.string.notification_mentioned_comment));
        } else if (MentionsNotification.MODEL_SOLUTION == notification.model) {
            viewHolder.mNotification.append(" " + mContext.getString(R.string.notification_mentioned_solution) + " ");
            viewHolder.mNotification.append(CommonUtils.makeLinkSpan(notification.challengeName,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent challengeIntent = new Intent(mContext, ChallengeActivity.class);
                            challengeIntent.putExtra("challenge_id", notification.challengeId);
                            mContext.startActivity(challengeIntent);
                        }
                    }));
            viewHolder.mNotification.append(" " + mContext.getString(R.string.solution));
        }

        CommonUtils.makeLinksFocusable(viewHolder.mNotification);
    }

    /**
     * The only sentence that reads no item data, so setNotification calls it without any checks.
     */
    private void setTodaysChallengeNotification(ViewHolder viewHolder) {
        viewHolder.mNotification.setText(mContext.getString(R.string.notification_todays_challenge));
    }

    /**
     * Same shape as the solving sentence, with the nominated string, ending with the challenge
     * string. setNotification does not require a solution id here because the sentence never reads
     * it.
     */
    private void setDareZoneNotification(ViewHolder viewHolder, final NotificationBean notification) {
        viewHolder.mNotification.setText(CommonUtils.makeLinkSpan(BeanUtils.getName(notification.user),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                        profileIntent.putExtra("id", notification.user.id);
                        mContext.startActivity(profileIntent);
                    }
                }));
        viewHolder.mNotification.append(" " + mContext.getString(R.string.notification_dare_zone_nominated) + " ");
        viewHolder.mNotification.append(CommonUtils.makeLinkSpan(notification.challengeName,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent challengeIntent = new Intent(mContext, ChallengeActivity.class);
                        challengeIntent.putExtra("challenge_id", notification.challengeId);
                        mContext.startActivity(challengeIntent);
                    }
                }));
        viewHolder.mNotification.append(" " + mContext.getString(R.string.challenge));

        CommonUtils.makeLinksFocusable(viewHolder.mNotification);
    }

    /**
     * Per-row cache of child views, plus the index of the item last bound to the row. The same
     * instance is the tag of the row, its layout and its sentence view.
     */
    class ViewHolder {
        LinearLayout mNotificationLayout;
        RoundedImageView mImage;
        CustomTextView mNotification;
        TextView mTime;
        /**
         * Updated on every getView; the click listener trusts it to match the row's current item.
         */
        int position;
    }
}
