/*
 * Searches users page by page as the query is typed, lists them and opens a profile on tap. A text
 * change resets the offset and list, then starts or updates a SearchUsersTask. The task's callback
 * appends results, advances mOffset and decides from the page size whether more pages exist.
 * onScroll then fetches the next page as the user nears the end of the list. The list contents,
 * offset, query and spinner states are saved and restored when the activity is recreated.
 */
package com.solbelix.jericho.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.adapters.challenge.AutoCompleteSearchUsersAdapter;
import com.solbelix.jericho.network.asyncTasks.SearchUsersTask;
import com.solbelix.jericho.network.beans.response.ResponseBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.utils.font.CustomTextConstants;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements AbsListView.OnScrollListener
{
    public static final String TAG = "SearchActivity";
    //list view
    private ListView mListView;
    /**
     * Holds all loaded users; its item count drives onScroll, and its whole list is saved in
     * onSaveInstanceState.
     */
    private AutoCompleteSearchUsersAdapter mListAdapter;
    // loading bar
    private FrameLayout mProgressBar;
    private ProgressBar mProgressBarLoadMore;
    /**
     * Last state reported by onScrollStateChanged; paging runs only while it is not
     * SCROLL_STATE_IDLE, so onScroll calls made while the list is idle never load a page.
     */
    private int mCurrentScrollState;
    /**
     * Prevents a second page fetch from starting before the callback for the first one arrives.
     */
    private boolean mIsLoadingMore = false;
    private boolean mHasMoreToLoad = true;
    private SearchUsersTask searchUsersTask;
    /**
     * Number of results already received for the current query; it is the start position given to
     * each newly created task and is reset to 0 when the text changes.
     */
    private int mOffset;
    private String mSearchText;

    private SearchUsersTask.Callback searchUsersCallback = new SearchUsersTask.Callback()
    {
        @Override
        public void searchUsersResponse(ResponseBean<ArrayList<UserBean>> response)
        {
            mIsLoadingMore = false;
            if (response.result != null)
            {
                if (mListAdapter != null)
                {
                    mListAdapter.addAll(response.result);
                    mOffset += response.result.size();
                }
                // A page shorter than URLs.MAX_SIZE_30 ends paging: for example, 30 results keep
                // it on and 12 turn it off. A null result leaves the flag as it was.
                mHasMoreToLoad = response.result.size() >= URLs.MAX_SIZE_30;
            }
            if (mProgressBarLoadMore != null)
            {
                mProgressBarLoadMore.setVisibility(View.GONE);
            }
            setLoadingProgressBarVisibility(View.GONE);
        }

        @Override
        public void searchUserError(int errorId)
        {
            // Resets the same loading state as a successful response, then shows the toast for
            // errorId.
            mIsLoadingMore = false;
            mProgressBarLoadMore.setVisibility(View.GONE);
            setLoadingProgressBarVisibility(View.GONE);
            ErrorCodes.showToast(getBaseContext(), errorId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar tool_bar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(tool_bar);
        ActionBar actionBar = getSupportActionBar();
        // From API 23 the indicator drawable is resolved with the theme, and from API 18 it is set
        // by resource id; below that the default indicator stays.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        }
        else
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                actionBar.setHomeAsUpIndicator(R.drawable.home_button);
            }
        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("");

        mListAdapter = new AutoCompleteSearchUsersAdapter(getBaseContext(), 0);

        initUI();

        // A fresh start begins at offset 0 with paging allowed; a recreated activity takes these
        // values from the bundle below.
        if (savedInstanceState == null)
        {
            mOffset = 0;
            mHasMoreToLoad = true;
        }

        if (savedInstanceState != null)
        {
            ArrayList<UserBean> objects = savedInstanceState.getParcelableArrayList("search_objects");
            if (objects != null)
            {
                mListAdapter.setObjects(objects);
            }
            // Only VISIBLE is restored as visible; any other saved value, INVISIBLE included,
            // becomes GONE.
            mProgressBar.setVisibility(savedInstanceState.getInt("mProgressBar", View.GONE) == View.VISIBLE ? View.VISIBLE : View.GONE);
            mProgressBarLoadMore.setVisibility(savedInstanceState.getInt("mProgressBarLoadMore", View.GONE) == View.VISIBLE ? View.VISIBLE : View.GONE);
            mOffset = savedInstanceState.getInt("mOffset", 0);
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
            // The restored text is put back into the search view when the options menu is built.
            mSearchText = savedInstanceState.getString("mSearchText");
        }
    }


    private void initUI()
    {
        // The footer is inflated with no parent so it can be added with addFooterView. It holds
        // the load-more spinner, and its extra row is why onScroll subtracts one from
        // totalItemCount.
        LinearLayout loadingLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_load_more, null, false);
        mProgressBarLoadMore = (ProgressBar) loadingLayout.findViewById(R.id.load_more_progressBar);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mListAdapter);
        mListView.addFooterView(loadingLayout);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                UserBean user = mListAdapter.getItem(position);
                Intent intentToProfile = new Intent(getBaseContext(), ProfileActivity.class);
                intentToProfile.putExtra("id", user.id);
                startActivityForResult(intentToProfile, 1);
            }
        });
        mProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;
        if (searchItem != null)
        {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null)
        {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryHint(CustomTextConstants.getSpannableString(getBaseContext(), getString(R.string.search_hint), "regular"));
            searchView.setIconifiedByDefault(false);
            // setQuery runs before the listener is attached, so restoring the text does not fire
            // onQueryTextChange, which would clear the restored list and reset the offset.
            searchView.setQuery(mSearchText, false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Returning false leaves submit handling to the SearchView; results come only
                    // from the text-change path.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    mSearchText = newText;
                    mOffset = 0;
                    // Paging stays off until the first page's callback sets it from the page size.
                    mHasMoreToLoad = false;
                    mListAdapter.clear();
                    // Empty text only clears the list and sends no request; enoughToFilter needs
                    // one character, so any non-empty text searches.
                    if (newText.length() > 0 && enoughToFilter(newText))
                    {
                        search(newText);
                        setLoadingProgressBarVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void search(String text)
    {
        // If a task has not reached FINISHED and it reports its loop finished, it is cancelled and
        // rebuilt with the current offset. Otherwise the running task keeps going and only gets
        // the new text and timestamp; its offset is not updated in that branch.
        if (searchUsersTask != null && !searchUsersTask.getStatus().equals(AsyncTask.Status.FINISHED))
        {
            if (searchUsersTask.isLoopFinished())
            {
                searchUsersTask.cancel(true);
                searchUsersTask = new SearchUsersTask(getBaseContext(), false);
                searchUsersTask.setOffset(mOffset);
                searchUsersTask.setCallback(searchUsersCallback);
                searchUsersTask.setSearchString(text);
                searchUsersTask.setLastPressed(System.currentTimeMillis());
                searchUsersTask.execute();
            }
            else
            {
                searchUsersTask.setSearchString(text);
                searchUsersTask.setLastPressed(System.currentTimeMillis());
            }
        }
        else
        {
            searchUsersTask = new SearchUsersTask(getBaseContext(), false);
            searchUsersTask.setOffset(mOffset);
            searchUsersTask.setCallback(searchUsersCallback);
            searchUsersTask.setSearchString(text);
            searchUsersTask.setLastPressed(System.currentTimeMillis());
            searchUsersTask.execute();
        }
    }

    private void setLoadingProgressBarVisibility(int flag)
    {
        mProgressBar.setVisibility(flag);
    }

    private boolean enoughToFilter(String text)
    {
        return text.length() >= 1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The cast needs getObjects() to return an ArrayList, because putParcelableArrayList takes
        // that type.
        outState.putParcelableArrayList("search_objects", (ArrayList<UserBean>) mListAdapter.getObjects());
        outState.putInt("mProgressBar",  mProgressBar.getVisibility());
        outState.putInt("mProgressBarLoadMore", mProgressBarLoadMore.getVisibility());
        outState.putInt("mOffset", mOffset);
        outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);
        outState.putString("mSearchText", mSearchText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // overridePendingTransition must follow finish() for the slide-right exit
                // animation to apply to this closing.
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                result = true;
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // How near the end counts depends on the item count minus the footer. With up to 10 items,
        // a page loads once the visible range passes row 5; with up to 20, once it passes row 10;
        // beyond that, once fewer than 20 rows remain below it. Example: totalItemCount 51,
        // firstVisibleItem 20 and visibleItemCount 12 give 51 - 32 = 19, so a page is requested.
        boolean loadMore = mHasMoreToLoad;
        if (totalItemCount - 1 <= 10)
        {
            loadMore = loadMore && (firstVisibleItem + visibleItemCount > 5);
        }
        else if (totalItemCount - 1 <= 20)
        {
            loadMore = loadMore && (firstVisibleItem + visibleItemCount > 10);
        }
        else
        {
            loadMore = loadMore && (totalItemCount - firstVisibleItem - visibleItemCount < 20);
        }
        // The next page reuses mSearchText. When search() creates a new task, mOffset already
        // counts what was received, so that task starts after the loaded rows.
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            search(mSearchText);
        }
    }


}
