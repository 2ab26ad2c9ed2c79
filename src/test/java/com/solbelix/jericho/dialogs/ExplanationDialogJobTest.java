/*
 * Checks the first-use explanation dialogs shown by the main screen's sections. Whether an
 * explanation was read is stored as a boolean under each fragment's TAG in
 * ExplanationDialog.EXPLANATION_PREFERENCES, read through isExplanationShown. Pressing the
 * dialog's button sets that flag. One test reads the hot feed's explanation. The other presets
 * Today's flag to show that a read explanation is skipped while the dare zone page still shows its
 * own.
 */
package com.solbelix.jericho.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.widget.TextView;

import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.fragments.challenges.DareZoneFragment;
import com.solbelix.jericho.fragments.challenges.TodayFragment;
import com.solbelix.jericho.fragments.feeds.HotFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 35: first-use explanations, shown until the user has read them once. */
public class ExplanationDialogJobTest extends JobTestCase {

    /**
     * Signs in before building the main screen, and runs services so its startup requests are done
     * before a test switches section.
     */
    private JerichoActivity openApp() {
        signInAs("ann@example.com");
        JerichoActivity activity = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        runServices();
        return activity;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void hotFeedExplainsItselfUntilTheUserPressesTheButton() {
        JerichoActivity activity = openApp();
        // world is called with no view, as its button would call it, and opens the section whose
        // hot feed shows the explanation.
        activity.world(null);
        runServices();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The resource holds HTML, so it is rendered to plain text before being compared with the
        // dialog's message.
        assertEquals(Html.fromHtml(string(R.string.explanation_hot)).toString(), message(dialog));
        // Showing the dialog does not mark it read. Only the button press below does.
        assertFalse(ExplanationDialog.isExplanationShown(HotFragment.TAG, app));

        dialog.findViewById(R.id.btn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(ExplanationDialog.isExplanationShown(HotFragment.TAG, app));
    }

    @Test
    public void readExplanationIsNotShownAgainButTheDareZoneOneIs() {
        // Today's explanation was read in an earlier run of the app.
        app.getSharedPreferences(ExplanationDialog.EXPLANATION_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(TodayFragment.TAG, true).commit();
        JerichoActivity activity = openApp();
        activity.challenges(null);
        runServices();
        // Today's flag is already set, so opening the challenges section shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Switching the pager to index 1 shows the dare zone page. Services run so its explanation
        // can come up.
        runServices();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Html.fromHtml(string(R.string.explanation_darezone)).toString(), message(dialog));
        dialog.findViewById(R.id.btn).performClick();
        // Pressing the button marks the dare zone explanation read under DareZoneFragment.TAG.
        assertTrue(ExplanationDialog.isExplanationShown(DareZoneFragment.TAG, app));
    }
}
