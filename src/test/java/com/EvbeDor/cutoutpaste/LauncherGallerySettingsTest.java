/*
 * Drives real activities under Robolectric through button clicks, simulated activity results, list
 * taps and dialog choices, and checks the intents, views, files and preferences that follow.
 * Pictures are written as small one-colour PNG files into the cut directory on external storage.
 * Asynchronous image loading is awaited by polling the main looper.
 */
package com.EvbeDor.cutoutpaste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvbeDor.cutoutpaste.activity.CutFaceActivity;
import com.EvbeDor.cutoutpaste.activity.FaceGalleryActivity;
import com.EvbeDor.cutoutpaste.activity.FaceGalleryDetailActivity;
import com.EvbeDor.cutoutpaste.activity.MainActivity;
import com.EvbeDor.cutoutpaste.activity.PasteFaceNewActivity;
import com.EvbeDor.cutoutpaste.activity.SettingsActivity;
import com.EvbeDor.cutoutpaste.model.StringPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The launcher, the cutout gallery and the settings, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherGallerySettingsTest {

    @Test
    public void launcherAsksPermissionAndLeadsToEveryScreenWithThePickedPicture() {
        // setup runs the lifecycle through resume, so the permission request made in onCreate is
        // already recorded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);
        // Clearing here makes each later getNextStartedActivity return only what the next click
        // started.
        shadow.clearNextStartedActivities();

        main.findViewById(R.id.buttonMainGallery).performClick();
        assertEquals(FaceGalleryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.buttonMainSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        Uri picture = Uri.fromFile(writePicture("picked.png", Color.RED));
        // Each row pairs a launcher button with the editor its pick must lead to.
        Object[][] editors = {{R.id.buttonMainCutFace, CutFaceActivity.class}, {R.id.buttonMainPasteFace, PasteFaceNewActivity.class}};
        for (Object[] editor : editors) {
            main.findViewById((Integer) editor[0]).performClick();
            Intent pick = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
            // A cancelled result with null data, as a user backing out of the picker would give.
            shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
            assertNull("a cancelled pick starts nothing", shadow.getNextStartedActivity());

            main.findViewById((Integer) editor[0]).performClick();
            // receiveResult matches the pick intent to its request code and calls onActivityResult
            // with the picture Uri as data.
            shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(((Class<?>) editor[1]).getName(), started.getComponent().getClassName());
            // The Uri is passed on unchanged.
            assertEquals(picture, started.getParcelableExtra("imageURI"));
        }
    }

    @Test
    public void galleryListsCutoutsNewestFirstAndOpensTheTappedOne() {
        // No pictures have been written yet in this test, so the gallery shows its empty text.
        FaceGalleryActivity empty = Robolectric.buildActivity(FaceGalleryActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.textViewNoFaceGallery).getVisibility());

        File oldest = writePicture("a.png", Color.RED);
        File note = writePicture("b.txt", Color.GREEN);
        File newest = writePicture("c.png", Color.BLUE);
        // Timestamps rise from a to c, so c.png is newest; b.txt has a time in between but is not
        // a PNG.
        oldest.setLastModified(1_000_000_000_000L);
        note.setLastModified(1_100_000_000_000L);
        newest.setLastModified(1_200_000_000_000L);

        FaceGalleryActivity gallery = Robolectric.buildActivity(FaceGalleryActivity.class).setup().get();
        assertEquals(View.GONE, gallery.findViewById(R.id.textViewNoFaceGallery).getVisibility());
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        // Two entries: the text file is left out.
        assertEquals(2, grid.getAdapter().getCount());
        StringPair first = (StringPair) grid.getAdapter().getItem(0);
        assertEquals(newest.getPath(), first.getKey());
        // The newest of the two pictures carries the label Face#2, and that label later becomes
        // the detail title.
        assertEquals("Face#2", first.getValue());
        assertEquals(oldest.getPath(), ((StringPair) grid.getAdapter().getItem(1)).getKey());

        // Tapping the first cell starts the detail screen with that entry's extras.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FaceGalleryDetailActivity.class.getName(), open.getComponent().getClassName());

        // Building with the captured intent gives the detail activity the same extras the gallery
        // sent.
        FaceGalleryDetailActivity detail = Robolectric.buildActivity(FaceGalleryDetailActivity.class, open).setup().get();
        assertEquals("Face#2", detail.getSupportActionBar().getTitle());
        final ImageView image = (ImageView) detail.findViewById(R.id.imageViewFaceDetail);
        // Glide sets the drawable later, after work off the main thread, so the check polls.
        waitFor(() -> image.getDrawable() != null);
        Bitmap shown = drawableBitmap(image.getDrawable());
        // The centre pixel must be blue, the colour c.png was filled with.
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // A fake Up item reaches the same handler as the action bar's button.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void settingsToggleNomediaAndApplyTheChosenLanguage() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Runs pending main-thread work so the preference fragment is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

        // The summary reflects the stored quality, 90% with fresh preferences.
        assertEquals("Quality of saved pictures : 90%", fragment.findPreference("image_quality").getSummary().toString());

        File noMedia = new File(Environment.getExternalStorageDirectory() + settings.getString(R.string.cut_directory), ".nomedia");
        // Each click toggles the checkbox preference; the three clicks turn it on, off and on
        // again.
        int showCutouts = positionOf(list, "show_cut_face_on_gallery");
        list.performItemClick(null, showCutouts, 0);
        assertTrue("showing cutouts", PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("show_cut_face_on_gallery", false));
        assertFalse(noMedia.exists());
        list.performItemClick(null, showCutouts, 0);
        // The .nomedia file follows the preference, not the click count: off creates it and on
        // removes it.
        assertTrue("hiding cutouts makes .nomedia", noMedia.exists());
        list.performItemClick(null, showCutouts, 0);
        assertFalse("showing them again removes it", noMedia.exists());

        list.performItemClick(null, positionOf(list, "app_language"), 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 5, 5); // Deutsch
        dialog.dismiss();
        // Idling lets the language change take effect and the activity be made again before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(settings).getString("app_language", null));
        assertEquals(Locale.GERMAN, settings.getResources().getConfiguration().locale);
        // the screen is made again, and it and the launcher speak German
        PreferenceFragment german = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        // The recreated fragment reads its titles from German resources.
        assertEquals("Sprache", german.findPreference("app_language").getTitle().toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh launcher also picks up the German locale for its button text.
        assertEquals("Gesicht ausschneiden", ((TextView) main.findViewById(R.id.buttonMainCutFace)).getText().toString());
    }

    /**
     * Linear search over the preference list adapter; a missing key fails the test with the key as
     * its message.
     */
    private static int positionOf(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) return i;
        }
        throw new AssertionError(key);
    }

    private static File writePicture(String name, int color) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.cut_directory));
        dir.mkdirs();
        File file = new File(dir, name);
        // A 40x30 bitmap filled with one colour; PNG ignores the quality value of 100.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // try-with-resources closes the stream, and any failure becomes an AssertionError so the
        // test stops with its cause.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }

    private static Bitmap drawableBitmap(Drawable drawable) {
        // Renders the drawable at its intrinsic size so pixels can be read from the result.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 200 rounds of 50 ms, about 10 seconds. Each round first runs pending main-thread
        // tasks so posted results can arrive.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails if the condition is still false after the last round.
        assertTrue("timed out", done.getAsBoolean());
    }
}
