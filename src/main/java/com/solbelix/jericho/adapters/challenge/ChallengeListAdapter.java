/*
 * Binds ChallengeBean items to the rows of a list: it inflates the row layout once and then reuses
 * its ViewHolder, which is kept in the row's tag. getView fills the texts, the profile link spans,
 * the media area and the action buttons, then calls setStyle, setDifficulty and setSolvedBy to
 * finish the row. The media area shows either a picture loaded through ImageLoader or a video
 * played through the application's caching proxy. A cache listener kept on the holder means a
 * reused row reports progress only for its current video. Whether each position's media region is
 * open or closed is stored in mChallengeStates and applied again by toggleState each time a row is
 * bound.
 */
package com.solbelix.jericho.adapters.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.solbelix.jericho.JerichoApplication;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.SolvedByActivity;
import com.solbelix.jericho.activities.challenge.SubmitSolutionActivity;
import com.solbelix.jericho.activities.profile.FullScreenImageActivity;
import com.solbelix.jericho.activities.profile.MyProfileActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.adapters.SimplifiedBaseArrayAdapter;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.CommonUtils;
import com.solbelix.jericho.widget.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.List;

/**
 * Adapter for list_challenge_item rows. The bean list, mContext and mInflater are not declared
 * here and are inherited from SimplifiedBaseArrayAdapter.
 */
public class ChallengeListAdapter extends SimplifiedBaseArrayAdapter<ChallengeBean> {

    public static final String TAG = "ChallengeListAdapter";

    /**
     * Options for the first solver's avatar in setSolvedBy: cached in memory and on disk, with
     * profile_picture shown while loading, on failure and for an empty URL.
     */
    private DisplayImageOptions mProfileImageOptions;

    /**
     * Side length in pixels of the square image and video views. It is also the media region's
     * height when a row is open; a closed row uses a quarter of it. Set once in init.
     */
    private int preferredSize;

    /**
     * Name of the hosting screen, compared with "TodayFragment" for the accept button and with
     * "DareZoneFragment" in setStyle. setStyle calls equals on it, so it must not be null.
     */
    private final String mFragment;

    /**
     * Codes matched against challengeBean.difficulty in setDifficulty; any other value matches
     * none of them.
     */
    private final int DIFFICULTY_HARD = 3;
    private final int DIFFICULTY_MEDIUM = 2;
    private final int DIFFICULTY_EASY = 1;

    /**
     * One listener shared by the play buttons of all rows. It finds its row through the view's
     * tag, which getView sets to the holder just before attaching it. A view without a tag is
     * ignored.
     */
    View.OnClickListener mPlayOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v != null && v.getTag() != null) {
                ViewHolder viewHolder = (ViewHolder) v.getTag();

                viewHolder.mPlay.setVisibility(View.GONE);
                viewHolder.mVideo.setVisibility(View.VISIBLE);
                viewHolder.mVideo.requestFocus();
                viewHolder.mVideo.start();
            }
        }
    };

    /**
     * Open (true) or closed (false) media region, keyed by adapter position. A position without a
     * key has never been toggled and reads as false.
     */
    private SparseBooleanArray mChallengeStates = new SparseBooleanArray();

    /**
     * Constructor
     * @param context		The current context.
     *
     */
    public ChallengeListAdapter(Context context, String fragment) {
        // super runs first because init reads resources through mContext, which the superclass
        // provides. All three constructors then set mFragment and call init in the same order.
        super(context);
        mFragment = fragment;
        init();
    }

    /**
     * Constructor
     * @param context	The current context.
     * @param objects	The objects to represent in the ListView.
     */
    public ChallengeListAdapter(Context context, String fragment, ChallengeBean[] objects) {
        super(context, objects);
        mFragment = fragment;
        init();
    }

    /**
     * Constructor
     * @param context	The current context.
     * @param objects	The objects to represent in the ListView.
     */
    public ChallengeListAdapter(Context context, String fragment, List<ChallengeBean> objects) {
        super(context, objects);
        mFragment = fragment;
        init();
    }

    private void init() {
        // Starts from the screen width and subtracts a margin scaled by densityDpi / 160. For
        // example, width 1080, R.dimen.padding read as 16 and densityDpi 320 give a factor of 2, a
        // margin of 32 and preferredSize 1048.
        preferredSize = mContext.getResources().getDisplayMetrics().widthPixels;

        float marginInDp = mContext.getResources().getDimension(R.dimen.padding);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int margin = (int) ((metrics.densityDpi / 160f) * marginInDp);
        preferredSize -= margin;

        // Built once and reused for every avatar request, so each bind does not allocate a new
        // options object.
        mProfileImageOptions=new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .showImageOnLoading(R.drawable.profile_picture)
                .showImageOnFail(R.drawable.profile_picture)
                .showImageForEmptyUri(R.drawable.profile_picture)
                .build();
    }

    /**
     * Builds or reuses the row and then fills it from the bean at this position. Every listener is
     * attached again on each bind, so it captures the current bean, position and holder rather
     * than the values of the row's earlier use.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Only a new row inflates the layout and looks up its children. A recycled row gets its
        // holder back from the tag set below, so it skips all the findViewById lookups.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.list_challenge_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.mMediaRegion = (RelativeLayout) convertView.findViewById(R.id.mediaRegion);
            viewHolder.mSolvedRegion = (RelativeLayout) convertView.findViewById(R.id.solvedRegion);
            viewHolder.mDifficultyRegion = (RelativeLayout) convertView.findViewById(R.id.difficultyLayout);
            viewHolder.mSplitter = convertView.findViewById(R.id.spliter);

            viewHolder.mImage = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.mVideo = (VideoView) convertView.findViewById(R.id.video);
            viewHolder.mPlay = (ImageView) convertView.findViewById(R.id.play);
            viewHolder.mProgress = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            
            viewHolder.mHeaderText = (TextView) convertView.findViewById(R.id.header_text);
            viewHolder.mDescription = (TextView) convertView.findViewById(R.id.description);
            viewHolder.mDifficulty = (TextView) convertView.findViewById(R.id.difficulty);

            viewHolder.mChallengedBy = (TextView) convertView.findViewById(R.id.created_by);

            viewHolder.mNominatedBy = (TextView) convertView.findViewById(R.id.nominated_by);
            viewHolder.mPublic = (TextView) convertView.findViewById(R.id.isPublic);
            viewHolder.mCategories = (TextView) convertView.findViewById(R.id.categories);

            viewHolder.mProfile = (RoundedImageView) convertView.findViewById(R.id.profile_image);
            viewHolder.mSolvedBy = (TextView) convertView.findViewById(R.id.solved_by);
            viewHolder.mAccept = (TextView) convertView.findViewById(R.id.accept);

            viewHolder.mToggle = (ImageButton) convertView.findViewById(R.id.toggle);

            viewHolder.mShare = (LinearLayout) convertView.findViewById(R.id.share);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        //Common part
        viewHolder.mImage.setLayoutParams(new RelativeLayout.LayoutParams(preferredSize, preferredSize));
        // Both media views get a fresh square of preferredSize on each side on every bind.
        viewHolder.mVideo.setLayoutParams(new RelativeLayout.LayoutParams(preferredSize, preferredSize));



        final ChallengeBean challengeBean = getItem(position);

        // The accept button is hidden only on the screen named "TodayFragment" once the session
        // records today's challenge as solved; on every other screen it is shown.
        Boolean withButton = (!"TodayFragment".equals(mFragment)) ||
                !SessionManager.getInstance(mContext).getTodaysChallengeIsSolved();
        viewHolder.mAccept.setVisibility(withButton ? View.VISIBLE : View.GONE);

        // A final copy so the anonymous listeners below can capture this row's holder.
        final ViewHolder holder = viewHolder;

        // The listener captures this bind's position, so a click changes the state stored for the
        // item the row is showing now.
        viewHolder.mToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SparseBooleanArray.get returns false for a missing key, so the first click on a
                // position opens it: false becomes true, and toggleState sets the full height and
                // the up arrow.
                Boolean isOpened = ! mChallengeStates.get(position);
                mChallengeStates.put(position, isOpened);

                toggleState(holder, isOpened);
            }
        });
        // A recycled row takes the state stored for its new position. A position never toggled
        // keeps the layout's own height and the down arrow, as a new row shows them.
        if (mChallengeStates.indexOfKey(position) >= 0) {
            toggleState(viewHolder, mChallengeStates.get(position));
        } else {
            viewHolder.mMediaRegion.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.mToggle.setImageDrawable(mContext.getResources().getDrawable(R.drawable.arrow_down));
        }

        viewHolder.mHeaderText.setText(challengeBean.name);
        viewHolder.mDescription.setText(challengeBean.description);

        viewHolder.mChallengedBy.setText(mContext.getResources().getString(R.string.created_by) +" ");

            // A system challenge (isSystem == 1) shows the plain system-user string. Any other
            // value shows the creator's name as a link that opens a profile screen.
            viewHolder.mChallengedBy.append(
                    1 == challengeBean.isSystem ?
                            mContext.getResources().getString(R.string.system_user) :
                            CommonUtils.makeLinkSpan(BeanUtils.getName(challengeBean.userCreator), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    String ownUID = SessionManager.getInstance(mContext).getUserID();

                                    // The signed-in user goes to their own profile screen with no
                                    // extra. Anyone else goes to ProfileActivity with their id in
                                    // the "id" extra. The same choice is repeated for the
                                    // nominator and for every solver link below.
                                    if (ownUID.equals(challengeBean.userCreator.id)) {

                                        Intent intent = new Intent(mContext, MyProfileActivity.class);
                                        mContext.startActivity(intent);
                                    }

                                    else {

                                        Intent intent = new Intent(mContext, ProfileActivity.class);
                                        intent.putExtra("id", challengeBean.userCreator.id);
                                        mContext.startActivity(intent);
                                    }
                                }
                            }));

        // Applied after each append, so the link span just added to the text can receive clicks.
        CommonUtils.makeLinksFocusable(viewHolder.mChallengedBy);
        viewHolder.mNominatedBy.setText(mContext.getResources().getString(R.string.nominated_by)+" ");

        // A null userChallenger shows the system-user string. Otherwise the nominator's name
        // becomes a profile link, following the same rule as the creator link above.
        viewHolder.mNominatedBy.append(
                null == challengeBean.userChallenger ?
                        mContext.getResources().getString(R.string.system_user) :
                        CommonUtils.makeLinkSpan(BeanUtils.getName(challengeBean.userChallenger), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                String ownUID = SessionManager.getInstance(mContext).getUserID();

                                if (ownUID.equals(challengeBean.userChallenger.id)) {

                                    Intent intent = new Intent(mContext, MyProfileActivity.class);
                                    mContext.startActivity(intent);
                                }

                                else {

                                    Intent intent = new Intent(mContext, ProfileActivity.class);
                                    intent.putExtra("id", challengeBean.userChallenger.id);
                                    mContext.startActivity(intent);
                                }
                            }
                        }));
        CommonUtils.makeLinksFocusable(viewHolder.mNominatedBy);

        // The share area is shown only when isPublic is exactly 1. Its tag is set to this row's
        // position.
        viewHolder.mShare.setVisibility(1 == challengeBean.isPublic ? View.VISIBLE : View.GONE);
        viewHolder.mShare.setTag(position);

        // If getCategories returns an empty string, the row shows the "uncategorized" text, just
        // as it does for a null category list.
        if (null != challengeBean.categories) {
            String categories = BeanUtils.getCategories(challengeBean.categories);
            viewHolder.mCategories.setText(
                    (categories.compareTo("") == 0) ?
                            mContext.getResources().getString(R.string.uncategorized) : categories);
        } else {
            viewHolder.mCategories.setText(R.string.uncategorized);
        }

        // Clicking the whole solved region opens the solver list, passing the challenge's id and
        // name; setSolvedBy gives the solver text the same action.
        viewHolder.mSolvedRegion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, SolvedByActivity.class);
                intent.putExtra("challenge_id", challengeBean.id);
                intent.putExtra("challenge_name", challengeBean.name);

                mContext.startActivity(intent);
            }
        });

        viewHolder.mAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, SubmitSolutionActivity.class);
                // The bean itself goes into the intent under "challenge". It is started for a
                // result with request code 2, so mContext must be an Activity; the cast throws
                // ClassCastException otherwise.
                intent.putExtra("challenge", challengeBean);

                ((Activity)mContext).startActivityForResult(intent, 2);
            }
        });


        // Runs before the media and solver parts. It changes only the visibility of the
        // header-area views.
        setStyle(viewHolder, challengeBean);

        // Image challenges tag the image view with their picture URL; every other type tags it
        // with the thumbnail URL.
        boolean isImage = (BeanUtils.TYPE_IMAGE == challengeBean.type);
        final String mediaTag = isImage ?  challengeBean.image : challengeBean.thumbnail;
        viewHolder.mImage.setTag(mediaTag);

        // With false as its second argument, the loader does not measure the ImageView's actual
        // size when it decodes the image.
        ImageAware imageAware = new ImageViewAware(viewHolder.mImage, false);
        // Only an image challenge with a URL sets a full-screen listener below, so a recycled row
        // drops the one of the challenge it showed before.
        viewHolder.mImage.setOnClickListener(null);

        // Only TYPE_IMAGE and TYPE_VIDEO are handled. A bean of another type leaves the media
        // views as the row's earlier bind left them.
        if (BeanUtils.TYPE_IMAGE == challengeBean.type) {

            if (null != challengeBean.image)  {

                ImageLoader.getInstance().displayImage(
                        challengeBean.image, imageAware);

                viewHolder.mImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent fullScreenImageIntent = new Intent(mContext, FullScreenImageActivity.class);
                        fullScreenImageIntent.putExtra("url", challengeBean.image);
                        mContext.startActivity(fullScreenImageIntent);
                    }

                });
            } else {

                // An image challenge without a URL shows the default_photo placeholder and gets no
                // full-screen click.
                viewHolder.mImage.setImageDrawable(
                        mContext.getResources().getDrawable(R.drawable.default_photo));
            }

            // The video controls and the progress bar are hidden so a row reused from a video
            // challenge shows only the picture.
            viewHolder.mVideo.setVisibility(View.GONE);
            viewHolder.mPlay.setVisibility(View.GONE);
            viewHolder.mProgress.setVisibility(View.GONE);
        }

        else if (BeanUtils.TYPE_VIDEO == challengeBean.type) {

            // A video row needs both a thumbnail and a video URL. If either one is missing, the
            // else branch shows the default_video placeholder.
            if (null != challengeBean.thumbnail &&
                    null != challengeBean.video) {

                ImageLoader.getInstance().displayImage(challengeBean.thumbnail, imageAware);

                // Gives the shared play listener the holder of this row.
                viewHolder.mPlay.setTag(viewHolder);
                viewHolder.mPlay.setOnClickListener(mPlayOnClickListener);

                HttpProxyCacheServer proxy = JerichoApplication.getProxy(mContext);

                // The video view plays through the proxy URL, so playback and the cache listener
                // below work on the same cached download.
                viewHolder.mVideo.setVideoPath(proxy.getProxyUrl(challengeBean.video));

                // With autoplay on, the video is shown and starts as soon as the row is bound.
                // With it off, the play button is shown and the shared listener starts the video
                // on click.
                final boolean isAutoPlay = SessionManager.getInstance(mContext).getIsAutoPlay();

                if (isAutoPlay) {

                    viewHolder.mVideo.setVisibility(View.VISIBLE);
                    viewHolder.mPlay.setVisibility(View.GONE);

                    viewHolder.mVideo.requestFocus();
                    viewHolder.mVideo.start();
                }

                else {

                    viewHolder.mVideo.setVisibility(View.GONE);
                    viewHolder.mPlay.setVisibility(View.VISIBLE);
                }

                // The listener is registered for this video URL and keeps this holder. The holder
                // keeps the listener too, so a recycled row first drops the one of the video it
                // showed before. At 100 percent the cached file is stored on the bean and the
                // progress bar is hidden.
                // Below 100 the bar is shown only while the video view is visible, so a row still
                // showing its play button never shows download progress.
                if (holder.mCacheListener != null) {
                    proxy.unregisterCacheListener(holder.mCacheListener);
                }
                holder.mCacheListener = new CacheListener() {

                    @Override
                    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {

                        if (percentsAvailable == 100) {

                            challengeBean.cachedVideo = Uri.fromFile(cacheFile);
                            holder.mProgress.setVisibility(View.GONE);
                        } else if (View.VISIBLE == holder.mVideo.getVisibility()) {

                            holder.mProgress.setVisibility(View.VISIBLE);
                            holder.mProgress.setProgress(percentsAvailable);
                        } else {

                            holder.mProgress.setVisibility(View.GONE);
                        }
                    }
                };
                proxy.registerCacheListener(holder.mCacheListener, challengeBean.video);

                // When playback ends, the row goes back to the play button, so the user can start
                // the video again.
                viewHolder.mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        holder.mPlay.setVisibility(View.VISIBLE);
                        holder.mVideo.setVisibility(View.GONE);
                    }
                });
            } else {

                // Shown only when the thumbnail or the video URL is missing. The progress bar's
                // visibility is not set in this branch.
                viewHolder.mImage.setImageDrawable(
                        mContext.getResources().getDrawable(R.drawable.default_video));

                viewHolder.mVideo.setVisibility(View.GONE);
                viewHolder.mPlay.setVisibility(View.GONE);
            }
        }

        // Called last for every row type, so the difficulty and solver parts are always set for
        // the current bean.
        setDifficulty(viewHolder, challengeBean.difficulty);
        setSolvedBy(viewHolder, challengeBean);

        return convertView;
    }

    /**
     * Sets the difficulty icon above the text, and the text itself, for codes 3, 2 and 1. Any
     * other code leaves the TextView as it was, which on a recycled row is the value from its
     * earlier bind.
     */
    private void setDifficulty(ViewHolder viewHolder, int challengeDifficulty) {

        if (DIFFICULTY_HARD == challengeDifficulty) {

            viewHolder.mDifficulty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.difficulty_hard, 0, 0);
            viewHolder.mDifficulty.setText(R.string.difficulty_hard);
        } else if (DIFFICULTY_MEDIUM == challengeDifficulty) {

            viewHolder.mDifficulty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.difficulty_medium, 0, 0);
            viewHolder.mDifficulty.setText(R.string.difficulty_medium);
        } else if (DIFFICULTY_EASY == challengeDifficulty) {

            viewHolder.mDifficulty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.difficulty_easy, 0, 0);
            viewHolder.mDifficulty.setText(R.string.difficulty_easy);
        }
    }

    /**
     * Fills the solved region from challenge.solvers, which must not be null. The first solver's
     * avatar and a sentence of profile links depend on the count: one name, two names, three
     * names, or one name plus the number of others.
     */
    private void setSolvedBy(ViewHolder viewHolder, final ChallengeBean challenge) {

        // With no solvers, the whole region is hidden in the final else branch.
        if (challenge.solvers.size() > 0) {

            viewHolder.mSolvedRegion.setVisibility(View.VISIBLE);

            viewHolder.mSolvedBy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(mContext, SolvedByActivity.class);
                    intent.putExtra("challenge_id", challenge.id);
                    intent.putExtra("challenge_name", challenge.name);

                    mContext.startActivity(intent);
                }
            });

            //set the image
            ImageAware profileImageAware = new ImageViewAware(viewHolder.mProfile, false);
            // The avatar always shows solvers.get(0), whatever the count, and its click opens that
            // user's profile.
            ImageLoader.getInstance().displayImage(challenge.solvers.get(0).profilePicture, profileImageAware, mProfileImageOptions);
            final UserBean imageSolver = challenge.solvers.get(0);

            viewHolder.mProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String ownUID = SessionManager.getInstance(mContext).getUserID();

                    if (ownUID.equals(imageSolver.id)) {

                        Intent intent = new Intent(mContext, MyProfileActivity.class);
                        mContext.startActivity(intent);
                    }

                    else {

                        Intent intent = new Intent(mContext, ProfileActivity.class);
                        intent.putExtra("id", imageSolver.id);
                        mContext.startActivity(intent);
                    }
                }
            });

            // More than three solvers shows only the first as a link, followed by the count of the
            // rest. For example, 5 solvers give the first name, then the "and" string, then "4",
            // then the solved_others string.
            if (challenge.solvers.size() > 3) {

                final UserBean solver = challenge.solvers.get(0);

                viewHolder.mSolvedBy.setText(CommonUtils.makeLinkSpan(challenge.solvers.get(0).firstName + " " + challenge.solvers.get(0).lastName, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String ownUID = SessionManager.getInstance(mContext).getUserID();

                        if (ownUID.equals(solver.id)) {

                            Intent intent = new Intent(mContext, MyProfileActivity.class);
                            mContext.startActivity(intent);
                        }

                        else {

                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("id", solver.id);
                            mContext.startActivity(intent);
                        }
                    }
                }));

                viewHolder.mSolvedBy.append(" " + mContext.getResources().getString(R.string.and) + " " + (challenge.solvers.size()-1) + " " + mContext.getResources().getString(R.string.solved_others));
                CommonUtils.makeLinksFocusable(viewHolder.mSolvedBy);
            } else if (challenge.solvers.size() == 1) {

                // A single solver: one link, followed by the solved_challenge string.
                final UserBean solver = challenge.solvers.get(0);

                viewHolder.mSolvedBy.setText(CommonUtils.makeLinkSpan(challenge.solvers.get(0).firstName + " " + challenge.solvers.get(0).lastName, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String ownUID = SessionManager.getInstance(mContext).getUserID();

                        if (ownUID.equals(solver.id)) {

                            Intent intent = new Intent(mContext, MyProfileActivity.class);
                            mContext.startActivity(intent);
                        }

                        else {

                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("id", solver.id);
                            mContext.startActivity(intent);
                        }
                    }
                }));

                viewHolder.mSolvedBy.append(" " + mContext.getResources().getString(R.string.solved_challenge));
                CommonUtils.makeLinksFocusable(viewHolder.mSolvedBy);
            } else if (challenge.solvers.size() == 2) {

                // Two solvers: two links joined by the "and" string, then the solved_challenge
                // string.
                final UserBean solver1 = challenge.solvers.get(0);
                final UserBean solver2 = challenge.solvers.get(1);

                viewHolder.mSolvedBy.setText(CommonUtils.makeLinkSpan(challenge.solvers.get(0).firstName + " " + challenge.solvers.get(0).lastName, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String ownUID = SessionManager.getInstance(mContext).getUserID();

                        if (ownUID.equals(solver1.id)) {

                            Intent intent = new Intent(mContext, MyProfileActivity.class);
                            mContext.startActivity(intent);
                        }

                        else {

                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("id", solver1.id);
                            mContext.startActivity(intent);
                        }
                    }
                }));

                viewHolder.mSolvedBy.append(" " + mContext.getResources().getString(R.string.and) + " ");
                viewHolder.mSolvedBy.append(CommonUtils.makeLinkSpan(challenge.solvers.get(1).firstName + " " + challenge.solvers.get(1).lastName, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String ownUID = SessionManager.getInstance(mContext).getUserID();

                        if (ownUID.equals(solver2.id)) {

                            Intent intent = new Intent(mContext, MyProfileActivity.class);
                            mContext.startActivity(intent);
                        }

                        else {

                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("id", solver2.id);
                            mContext.startActivity(intent);
                        }
                    }
                }));

                viewHolder.mSolvedBy.append(" " + mContext.getResources().getString(R.string.solved_challenge));
                CommonUtils.makeLinksFocusable(viewHolder.mSolvedBy);
            } else {

                // Only exactly three solvers reach this branch, since 0, 1, 2 and more than 3 are
                // handled above. It builds "first, second and third" as three links, then adds the
                // solved_challenge string.
                final UserBean solver1 = challenge.solvers.get(0);
                final UserBean solver2 = challenge.solvers.get(1);
                final UserBean solver3 = challenge.solvers.get(2);

                viewHolder.mSolvedBy.setText(CommonUtils.makeLinkSpan(challenge.solvers.get(0).firstName + " " + challenge.solvers.get(0).lastName, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String ownUID = SessionManager.getInstance(mContext).getUserID();

                        if (ownUID.equals(solver1.id)) {

                            Intent intent = new Intent(mContext, MyProfileActivity.class);
                            mContext.startActivity(intent);
                        }

                        else {

                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("id", solver1.id);
                            mContext.startActivity(intent);
                        }
                    }
                }));

                viewHolder.mSolvedBy.append(", ");
                viewHolder.mSolvedBy.append(CommonUtils.makeLinkSpan(challenge.solvers.get(1).firstName + " " + challenge.solvers.get(1).lastName, new View.OnClickListener() {
                    public void onClick(View v) {
                        String ownUID = SessionManager.getInstance(mContext).getUserID();

                        if (ownUID.equals(solver2.id)) {

                            Intent intent = new Intent(mContext, MyProfileActivity.class);
                            mContext.startActivity(intent);
                        }

                        else {

                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("id", solver2.id);
                            mContext.startActivity(intent);
                        }
                    }
                }));

                viewHolder.mSolvedBy.append(" " + mContext.getResources().getString(R.string.and) + " ");
                viewHolder.mSolvedBy.append(CommonUtils.makeLinkSpan(challenge.solvers.get(2).firstName + " " + challenge.solvers.get(2).lastName, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String ownUID = SessionManager.getInstance(mContext).getUserID();

                        if (ownUID.equals(solver3.id)) {

                            Intent intent = new Intent(mContext, MyProfileActivity.class);
                            mContext.startActivity(intent);
                        }

                        else {

                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("id", solver3.id);
                            mContext.startActivity(intent);
                        }
                    }
                }));

                viewHolder.mSolvedBy.append(" " + mContext.getResources().getString(R.string.solved_challenge));
                CommonUtils.makeLinksFocusable(viewHolder.mSolvedBy);
            }
        } else {

            // Hidden rather than cleared, so the old solver text stays in the views but is not
            // displayed.
            viewHolder.mSolvedRegion.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the media region's height and the arrow icon for one state. For example, with
     * preferredSize 1048 an open row is 1048 pixels high with the up arrow, and a closed row is
     * 262 pixels high with the down arrow. requestLayout makes the new height take effect in the
     * next layout pass.
     */
    private void toggleState(ViewHolder viewHolder, boolean isOpened) {
        int height = (isOpened) ? preferredSize : preferredSize/4;

        viewHolder.mMediaRegion.getLayoutParams().height = height;
        viewHolder.mMediaRegion.requestLayout();

        viewHolder.mToggle.setImageDrawable(isOpened?
                mContext.getResources().getDrawable(R.drawable.arrow_up) :
                mContext.getResources().getDrawable(R.drawable.arrow_down));
    }


    /**
     * Chooses which header views are visible for the bean and the current screen. It touches only
     * visibility, never text.
     */
    private void setStyle(ViewHolder viewHolder, ChallengeBean challengeBean) {
        // Arithmetic binds before == and ?:, so the first test reads (isSystem + isDareZone == 2)
        // ? screen is DareZoneFragment : false. For example, isSystem 1 and isDareZone 1 on
        // DareZoneFragment give true, and isSystem 1 with isDareZone 0 gives false. isSystem 0
        // makes it true on any screen.
        boolean isDareZone = (2 == challengeBean.isSystem + challengeBean.isDareZone ? mFragment.equals("DareZoneFragment") : false) ||
                0 == challengeBean.isSystem ;
        boolean isPublicDareZone = isDareZone && 1 == challengeBean.isPublic;

        // Three outcomes. A non-dare-zone bean shows the categories, difficulty, splitter and
        // difficulty region. A private dare-zone bean shows the nominator and the public label and
        // hides the categories and difficulty. A public dare-zone bean hides all six of these
        // views.
        viewHolder.mNominatedBy.setVisibility(isDareZone && !isPublicDareZone ? View.VISIBLE : View.GONE);
        viewHolder.mCategories.setVisibility(isDareZone ? View.GONE : View.VISIBLE);

        viewHolder.mSplitter.setVisibility(isDareZone && isPublicDareZone ? View.GONE : View.VISIBLE);
        viewHolder.mDifficultyRegion.setVisibility(isDareZone && isPublicDareZone ? View.GONE : View.VISIBLE);

        viewHolder.mDifficulty.setVisibility(isDareZone ? View.GONE : View.VISIBLE);
        viewHolder.mPublic.setVisibility(isDareZone && !isPublicDareZone ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the looked-up child views of one inflated row. It lives in the row's tag for as long
     * as the row is reused.
     */
    class ViewHolder {

        VideoView mVideo;
        ImageView mImage;
        ImageView mPlay;
        ProgressBar mProgress;

        TextView mHeaderText;
        TextView mDescription;
        TextView mDifficulty;
        View mSplitter;

        RelativeLayout mMediaRegion;
        RelativeLayout mSolvedRegion;
        RelativeLayout mDifficultyRegion;

        TextView mCategories;
        TextView mChallengedBy;
        TextView mNominatedBy;
        TextView mPublic;

        ImageButton mToggle;
        TextView mAccept;

        TextView mSolvedBy;
        RoundedImageView mProfile;

        LinearLayout mShare;

        /**
         * The proxy listener last registered for this row, unregistered before a new one is
         * registered so that one row never reports two videos. It is null until the row first
         * shows a video with a thumbnail and a video URL.
         */
        CacheListener mCacheListener;
    }
}
