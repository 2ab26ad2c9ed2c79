/*
 * An AutoCompleteTextView whose whole text is sent as a user search each time it changes and
 * passes the filter threshold. Results are loaded into an AutoCompleteSearchUsersAdapter through
 * searchUsersCallback. The text watcher that drives the search is attached in setAdapter, so
 * searching begins only after an adapter is set. Choosing a suggestion empties the field instead
 * of filling it in.
 */
package com.solbelix.jericho.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.solbelix.jericho.adapters.challenge.AutoCompleteSearchUsersAdapter;
import com.solbelix.jericho.network.asyncTasks.SearchUsersTask;
import com.solbelix.jericho.network.beans.response.ResponseBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.service.ErrorCodes;

import java.util.ArrayList;

public class AutoCompleteSearchUsersTextView extends AutoCompleteTextView {

    private SearchUsersTask searchUsersTask;

    private SearchUsersTask.Callback searchUsersCallback = new SearchUsersTask.Callback() {
        @Override
        public void searchUsersResponse(ResponseBean<ArrayList<UserBean>> response) {
            // A response without a result leaves the adapter as it is; errors go to
            // ErrorCodes.showToast with their code.
            if(response.result != null) {
                AutoCompleteSearchUsersAdapter adapter = (AutoCompleteSearchUsersAdapter)getAdapter();
                if(adapter != null) {
                    adapter.setObjects(response.result);
                }
            }
        }

        @Override
        public void searchUserError(int error) {
            ErrorCodes.showToast(getContext(), error);
        }
    };

    public AutoCompleteSearchUsersTextView(Context context) {
        super(context);
    }

    public AutoCompleteSearchUsersTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteSearchUsersTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        // Attaches the search watcher together with the adapter that will receive the results.
        super.setAdapter(adapter);
        defaultImpl();
    }

    @Override
    protected void replaceText(CharSequence text) {
        // The base class would insert the chosen item's text; passing an empty string clears the
        // field instead.
        super.replaceText("");
    }

    private void defaultImpl() {
        addTextChangedListener(new TriggerSearchTextWatcher());
    }

    private class TriggerSearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Uses the base threshold check on the whole text, so text shorter than the threshold
            // starts no search.
            if (enoughToFilter()) {
                // Same rule as the mentions field, with the whole text as the query. A running
                // task that reports isLoopFinished is replaced, and a running one that does not
                // gets the new query and time. Otherwise a fresh task starts, built with true as
                // its second argument.
                if (searchUsersTask != null
                        && !searchUsersTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

                    if (searchUsersTask.isLoopFinished()) {
                        searchUsersTask.cancel(true);

                        searchUsersTask = new SearchUsersTask(getContext(), true);
                        searchUsersTask.setCallback(searchUsersCallback);
                        searchUsersTask.setSearchString(s.toString());
                        searchUsersTask.setLastPressed(System.currentTimeMillis());
                        searchUsersTask.execute();

                    } else {
                        searchUsersTask.setSearchString(s.toString());
                        searchUsersTask.setLastPressed(System.currentTimeMillis());
                    }

                } else {
                    searchUsersTask = new SearchUsersTask(getContext(), true);
                    searchUsersTask.setCallback(searchUsersCallback);
                    searchUsersTask.setSearchString(s.toString());
                    searchUsersTask.setLastPressed(System.currentTimeMillis());
                    searchUsersTask.execute();
                }
            }
        }
    }
}
