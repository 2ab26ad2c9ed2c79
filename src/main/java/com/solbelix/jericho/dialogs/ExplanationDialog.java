/*
 * Shows a message in a full-screen, untitled dialog with a transparent, undimmed background and a
 * single button. Pressing the button dismisses the dialog and stores true under the owner key in
 * the ExplanationPreferences file. isExplanationShown reads that flag, so callers can show each
 * owner's explanation only once. The owner and message are passed in the fragment arguments and
 * written again into the saved instance state.
 */
package com.solbelix.jericho.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solbelix.jericho.R;

/**
 * Dialog showing app explanation
 */
public class ExplanationDialog extends DialogFragment {
    private String mOwner;
    private CharSequence mMessage;
    public static final String TAG = "ExplanationDialog";
    public static final String EXPLANATION_PREFERENCES = "ExplanationPreferences";

    public static ExplanationDialog newInstance(String owner) {
        // The one-argument form shows an empty message.
        return newInstance(owner, "");
    }

    public static ExplanationDialog newInstance(String owner, CharSequence message) {
        ExplanationDialog f = new ExplanationDialog();
        Bundle args = new Bundle();
        args.putString("tag", owner);
        args.putCharSequence("message", message);
        f.setArguments(args);
        return f;
    }

    public static boolean isExplanationShown(String owner, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(EXPLANATION_PREFERENCES, Context.MODE_PRIVATE);
        // Stays false until the button has been pressed in a dialog created with the same owner
        // string, which is used as the preference key.
        return sharedPreferences.getBoolean(owner, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore the message comes from the saved state and the owner from the arguments;
        // onSaveInstanceState writes both from the same fields, so they agree.
        if (savedInstanceState != null) {
            mOwner = getArguments().getString("tag");
            mMessage = savedInstanceState.getCharSequence("message");
        } else {
            mOwner = getArguments().getString("tag");
            mMessage = getArguments().getCharSequence("message");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_explanation, container, false);
        TextView mv = (TextView) v.findViewById(R.id.message);
        mv.setText(mMessage);
        TextView bv = (TextView) v.findViewById(R.id.btn);
        bv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The context is read from the dialog, which has just been dismissed, because the
                // fragment stores its flag in the same preferences file that isExplanationShown
                // reads.
                SharedPreferences sharedPreferences = getDialog().getContext().getSharedPreferences(EXPLANATION_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(mOwner, true);
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                editor.apply();
            }
        });
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Has to run before the dialog's content view is set, which DialogFragment does only after
        // onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume because by then the dialog's window exists and has its content, so this
        // overrides the default wrap-content size.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("tag", mOwner);
        outState.putCharSequence("message", mMessage);
        super.onSaveInstanceState(outState);
    }

}
