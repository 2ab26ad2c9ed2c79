package com.solbelix.jericho.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.SubmitSolutionActivity;
import com.solbelix.jericho.network.beans.response.ChallengeBean;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Job 31: the challenges a user created, opened from their profile. */
public class UserChallengesJobTest extends JobTestCase {

    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    @Test
    public void listsTheCreatedChallengesAndAcceptsOne() {
        signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        for (String name : new String[] {"Sing", "Dance"}) {
            call(bob.get("token").getAsString(), "POST", "/challenge/", Map.of("name", name,
                    "description", "A dare that is long enough to be accepted.", "type", 1,
                    "dare_zone", "true", "is_public", 1, "image", PNG));
        }
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("id", bob.get("id").getAsString());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        runServices();
        assertEquals(string(R.string.created_many_challenges, "2"),
                ((TextView) profile.findViewById(R.id.created)).getText().toString());
        profile.created(null);
        Intent list = shadowOf(profile).getNextStartedActivityForResult().intent;
        UserChallengesActivity activity = Robolectric.buildActivity(UserChallengesActivity.class, list).setup().get();
        runServices();

        ListView listView = activity.findViewById(R.id.listView);
        ListAdapter rows = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        assertEquals(2, rows.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_empty).getVisibility());
        View dance = rows.getView(0, null, listView);
        assertEquals("Dance", ((TextView) dance.findViewById(R.id.header_text)).getText().toString());

        dance.findViewById(R.id.accept).performClick();
        Intent submit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SubmitSolutionActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals("Dance", ((ChallengeBean) submit.getParcelableExtra("challenge")).name);
    }
}
