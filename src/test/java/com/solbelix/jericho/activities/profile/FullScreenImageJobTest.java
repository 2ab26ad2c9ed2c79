package com.solbelix.jericho.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Job 34: a picture over the whole screen, here a challenge's picture tapped in a list. */
public class FullScreenImageJobTest extends JobTestCase {

    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    @Test
    public void challengePictureOpensFullScreen() {
        signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        String image = call(bob.get("token").getAsString(), "POST", "/challenge/", Map.of("name", "Sing",
                "description", "A dare that is long enough to be accepted.", "type", 1,
                "dare_zone", "true", "is_public", 1, "image", PNG)).getAsJsonObject().get("image").getAsString();
        Intent created = new Intent(app, UserChallengesActivity.class)
                .putExtra("id", bob.get("id").getAsString()).putExtra("users_name", "bob ");
        UserChallengesActivity list = Robolectric.buildActivity(UserChallengesActivity.class, created).setup().get();
        runServices();
        ListView listView = list.findViewById(R.id.listView);
        View row = ((HeaderViewListAdapter) listView.getAdapter()).getView(0, null, listView);

        row.findViewById(R.id.image).performClick();
        Intent full = shadowOf(list).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(image, full.getStringExtra("url"));

        FullScreenImageActivity activity = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        ImageView picture = activity.findViewById(R.id.image);
        waitFor(() -> picture.getDrawable() != null);
    }
}
