/*
 * Tests cover the profile editor: refusing an empty first name, saving names and location, and
 * changing the picture through a gallery pick, a crop and an upload. openEditor signs in, sets the
 * ann field and opens the editor from the loaded profile's menu; storedUser reads that field, so
 * openEditor must run first. Results are checked against the user the server returns, not against
 * the screen.
 */
package com.solbelix.jericho.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.preferences.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Job 26: edit the profile and change its picture. */
public class EditProfileJobTest extends JobTestCase {

    private JsonObject ann;

    /** Opens the editor as the user does: from the own profile's menu, once the profile arrived. */
    private EditProfileActivity openEditor() {
        ann = signInAs("ann@example.com");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        runServices();
        // The edit item is clicked only after runServices, because the own profile starts nothing
        // for it until its data has arrived.
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
    }

    private JsonObject storedUser() {
        String id = ann.get("id").getAsString();
        return call(ann.get("token").getAsString(), "GET", "/user/" + id, null).getAsJsonObject();
    }

    @Test
    public void savesNamesAndLocationButNotAnEmptyFirstName() {
        EditProfileActivity activity = openEditor();
        assertEquals("ann", text(activity, R.id.first_name));

        ((EditText) activity.findViewById(R.id.first_name)).setText("");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(string(R.string.error_validation_first_name), lastToast());
        // peekNextStartedService checks that no save was started without taking anything off the
        // queue.
        assertNull(shadowOf(app).peekNextStartedService());

        ((EditText) activity.findViewById(R.id.first_name)).setText("Anna");
        ((EditText) activity.findViewById(R.id.last_name)).setText("Berg");
        ((EditText) activity.findViewById(R.id.address)).setText("Oslo");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        runServices();

        JsonObject user = storedUser();
        assertEquals("Anna", user.get("first_name").getAsString());
        assertEquals("Berg", user.get("last_name").getAsString());
        // The address field is stored under the server's "location" key.
        assertEquals("Oslo", user.get("location").getAsString());
        // A successful save returns RESULT_OK, so the profile that started the editor can react to
        // it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void pictureFromTheGalleryIsCroppedAndUploaded() throws IOException {
        EditProfileActivity activity = openEditor();
        ShadowActivity shadow = shadowOf(activity);

        activity.changePicture(null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // changePicture shows a chooser dialog, and its gallery option starts an ACTION_PICK for a
        // result.
        chooser.findViewById(R.id.photo_gallery).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File photo = jpeg(File.createTempFile("photo", ".jpg"));
        // The picked image's URI must come back as the data of the crop request.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(photo), crop.intent.getData());

        // The crop screen writes the square picture to the output it was given.
        Uri output = crop.intent.getParcelableExtra("output");
        jpeg(new File(output.getPath()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("output", output));
        // The upload finishes in the background and then sets RESULT_OK, so the test polls for
        // that result instead of running services.
        waitFor(() -> shadow.getResultCode() == Activity.RESULT_OK);

        JsonElement url = storedUser().get("profile_picture");
        assertFalse(url.isJsonNull());
        // The URL stored on the server and the one kept in the session must match.
        assertEquals(url.getAsString(), SessionManager.getInstance(app).getProfilePicture());
    }

    private static File jpeg(File file) throws IOException {
        // mkdirs is needed because the crop output's directory may not exist yet; the method
        // writes an all-black 40 by 30 RGB image as JPEG and returns the same file.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}
