/*
 * Shows a progress bar out of MAX (100) together with two text views, one reading "n/100" and one
 * reading "n%"; because MAX is 100, the count and the percentage are the same number.
 */
package com.solbelix.jericho.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solbelix.jericho.R;

/**
 * Fragment showing a progress bar with its progress and percentage
 */
public class ProgressFragment extends Fragment {
    public static final String TAG = "ProgressFragment";
    public static final int MAX = 100;

    private ProgressBar progressBar;
    private TextView percent;
    private TextView progress;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_progress, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        percent = (TextView) rootView.findViewById(R.id.percent);
        progress = (TextView) rootView.findViewById(R.id.progress);
        return rootView;
    }

    public void init(int currentProgress) {
        // Call only after onCreateView, since the views are null before it; this is also where the
        // maximum that updateProgress relies on is set.
        progressBar.setMax(MAX);
        updateProgress(currentProgress);
    }

    public void updateProgress(int currentProgress) {
        progressBar.setProgress(currentProgress);
        // For example, 42 shows "42/100" and "42%"; the bar clamps out-of-range values, but the
        // texts show them as given.
        progress.setText(currentProgress + "/" + Integer.toString(MAX));
        percent.setText(currentProgress + "%");
    }

}
