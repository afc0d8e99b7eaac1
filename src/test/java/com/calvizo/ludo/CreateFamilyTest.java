/*
 * Checks the create-family screen against what the server then lists: a blank name is refused on
 * the device, a valid form is stored with trimmed text, and a double tap while the request runs
 * stores one family. Each test signs in under its own owner name, and familiesOf filters the
 * server's family list by that owner's id, so a count of zero or one belongs to that test alone.
 * Finishing of the activity marks a successful create.
 */
package com.calvizo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateFamilyTest {
    /** The families that the stand-in lists with this owner. */
    private static JSONArray familiesOf(String ownerId) {
        // all may come back null from optJSONArray if the answer has no families key, and the loop
        // would then throw.
        JSONArray all = TestServer.get("/api/families").optJSONArray("families"), mine = new JSONArray();
        // Filtering by owner keeps families made by other tests out of the counts.
        for (int i = 0; i < all.length(); i++) if (ownerId.equals(all.optJSONObject(i).optString("ownerId"))) mine.put(all.opt(i));
        return mine;
    }

    @Test
    public void blankNameIsRefusedWithoutRequest() throws Exception {
        JSONObject me = TestApp.signIn("Blank Family Owner");
        CreateFamilyActivity a = Robolectric.buildActivity(CreateFamilyActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // A name of spaces only counts as blank, so it is trimmed before the empty check.
        TestApp.find(root, EditText.class, e -> true).setText("   ");
        TestApp.text(root, "CREATE FAMILY").performClick();
        TestApp.await(() -> "Enter a family name".equals(ShadowToast.getTextOfLatestToast()));
        // A refused form keeps the screen open so the user can correct it.
        assertFalse(a.isFinishing());
        // Nothing was stored for this owner, so no request reached the server.
        assertEquals(0, familiesOf(me.getString("id")).length());
    }

    @Test
    public void createdFamilyIsTheOneTheServerLists() throws Exception {
        JSONObject me = TestApp.signIn("Family Owner");
        CreateFamilyActivity a = Robolectric.buildActivity(CreateFamilyActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The padding around the name is stripped before saving, as the check for "The Owls"
        // shows.
        TestApp.find(root, EditText.class, e -> "Family name".contentEquals(e.getHint())).setText(" The Owls ");
        TestApp.find(root, EditText.class, e -> e.getHint().toString().startsWith("Short description")).setText("Night birds");
        TestApp.find(root, android.widget.TextView.class, t -> t.getText().toString().contains("Public")).performClick();
        TestApp.text(root, "CREATE FAMILY").performClick();
        // The screen finishes only after a successful create, so this wait covers the round trip.
        TestApp.await(a::isFinishing);
        assertEquals("Family created", ShadowToast.getTextOfLatestToast());

        JSONArray listed = familiesOf(me.getString("id"));
        assertEquals(1, listed.length());
        JSONObject family = listed.getJSONObject(0);
        assertEquals("The Owls", family.getString("name"));
        assertEquals("Night birds", family.getString("description"));
        assertEquals("private", family.getString("privacy"));
    }

    @Test
    public void aSecondTapWhileCreatingMakesNoSecondFamily() throws Exception {
        JSONObject me = TestApp.signIn("Twice Family Owner");
        CreateFamilyActivity a = Robolectric.buildActivity(CreateFamilyActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        TestApp.find(root, EditText.class, e -> "Family name".contentEquals(e.getHint())).setText("The Larks");
        TestApp.text(root, "CREATE FAMILY").performClick();
        TestApp.text(root, "CREATE FAMILY").performClick();
        TestApp.await(a::isFinishing);
        // A task queued on the screen's worker runs after every request that the taps sent.
        Field io = CreateFamilyActivity.class.getDeclaredField("io");
        io.setAccessible(true);
        ((ExecutorService) io.get(a)).submit(() -> { }).get();
        // With the executor drained, one family shows that the second tap sent no second create.
        assertEquals(1, familiesOf(me.getString("id")).length());
    }
}
