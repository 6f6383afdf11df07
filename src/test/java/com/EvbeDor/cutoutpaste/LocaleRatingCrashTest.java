/*
 * Checks three app-wide behaviours through real activities built by Robolectric: the app language
 * follows the system language, a rating prompt appears after successful pastes, and uncaught
 * exceptions are written to a crash log. It also checks the AppHelper and LocaleUtils helpers
 * these rely on. Each test reads the default SharedPreferences and the dialogs that ShadowDialog
 * records, so the order of steps inside a test matters. Separate tests do not share state, because
 * Robolectric gives each test a fresh application and fresh preferences.
 */
package com.EvbeDor.cutoutpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.EvbeDor.cutoutpaste.activity.FaceGalleryActivity;
import com.EvbeDor.cutoutpaste.activity.FinalPasteActivity;
import com.EvbeDor.cutoutpaste.activity.MainActivity;
import com.EvbeDor.cutoutpaste.customview.CrashReporter;
import com.EvbeDor.cutoutpaste.util.AppHelper;
import com.EvbeDor.cutoutpaste.util.LocaleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

/** The locale, the rating prompt and crash reporting, and the AppHelper/LocaleUtils rules under them. */
@RunWith(RobolectricTestRunner.class)
public class LocaleRatingCrashTest {

    /**
     * Robolectric creates this application per test, so the preferences below start out holding
     * only what the app's own startup writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    @Config(qualifiers = "fr-rFR")
    public void systemLanguageIsSyncedAtStartAndEveryScreenAppliesTheAppLanguage() {
        // No screen has been built yet, so the "fr" value shows that the sync already ran at
        // application start, using the fr-FR qualifier from @Config.
        assertEquals("fr", prefs.getString("app_language", null));
        assertEquals(Locale.FRENCH, app.getResources().getConfiguration().locale);

        // commit() writes synchronously, so the stored "de" is in place before syncSystemLanguage
        // reads it on the next line.
        prefs.edit().putString("app_language", "de").commit();
        LocaleUtils.syncSystemLanguage(app); // same system language: the user's choice stays
        assertEquals("de", prefs.getString("app_language", null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen shows German even though the system is still French, so the activity applies
        // the stored app language rather than the system locale.
        assertEquals(Locale.GERMAN, main.getResources().getConfiguration().locale);

        // Changing the qualifiers simulates the user switching the device language between
        // launches.
        RuntimeEnvironment.setQualifiers("ja-rJP");
        LocaleUtils.syncSystemLanguage(app); // the system language changed: it wins
        assertEquals("ja", prefs.getString("app_language", null));
        FaceGalleryActivity gallery = Robolectric.buildActivity(FaceGalleryActivity.class).setup().get();
        assertEquals(Locale.JAPANESE, gallery.getResources().getConfiguration().locale);
    }

    @Test
    public void systemLanguagesMapToTheCodesTheSettingsOffer() {
        // Each pair is a system qualifier and the code the preference should hold. zh-TW and sv-SE
        // fall back to "en", and pt-BR keeps only its language, "pt".
        String[][] cases = {{"zh-rCN", "zh-CN"}, {"zh-rTW", "en"}, {"ko-rKR", "ko-KR"}, {"pt-rBR", "pt"}, {"sv-rSE", "en"}};
        // Gives the locale expected for each case, in the same order as the cases; index i is
        // compared with case i.
        Locale[] applied = {Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH, Locale.KOREA, new Locale("pt"), Locale.ENGLISH};
        for (int i = 0; i < cases.length; i++) {
            RuntimeEnvironment.setQualifiers(cases[i][0]);
            LocaleUtils.syncSystemLanguage(app);
            // The qualifier is passed as the assertion message, so a failure shows which case
            // broke.
            assertEquals(cases[i][0], cases[i][1], prefs.getString("app_language", null));
            assertEquals(cases[i][0], applied[i], LocaleUtils.getPreferredLocale(app));
            // Besides the preference and getPreferredLocale, the JVM default locale must be
            // switched to the same value.
            assertEquals(applied[i], Locale.getDefault());
        }
    }

    @Test
    public void everyThirdSuccessfulPasteAsksForARating() {
        // Each setup() is one finished paste. The count of pastes carries over between separate
        // activity instances.
        for (int paste = 1; paste <= 3; paste++) {
            Robolectric.buildActivity(FinalPasteActivity.class).setup();
            // After pastes 1 and 2 no dialog has been recorded, so the prompt appears only on the
            // third paste.
            if (paste < 3) assertNull("paste " + paste, ShadowDialog.getLatestDialog());
        }
        assertEquals("Enjoying Cut Out Paste?", messageOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void ratingChainStopsAskingOnlyOnceTheStoreIsOpened() {
        FinalPasteActivity activity = null;
        for (int paste = 1; paste <= 3; paste++) activity = Robolectric.buildActivity(FinalPasteActivity.class).setup().get();
        // Answering "not really" to the first question leads to the feedback question and not to
        // the store.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // not really
        assertEquals("Would you mind giving us some feedback?", messageOf(ShadowDialog.getLatestDialog()));
        // Declining the feedback prompt as well must not stop the asking, as paste 6 shows below.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // no thanks

        // Clears the recorded dialogs so that getLatestDialog can only return a dialog shown by
        // pastes 4 to 6.
        ShadowDialog.reset();
        for (int paste = 4; paste <= 6; paste++) activity = Robolectric.buildActivity(FinalPasteActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // yes, a lot
        assertEquals("Could you leave us a nice review?", messageOf(ShadowDialog.getLatestDialog()));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // give 5 stars
        // The store intent is read from the activity of paste 6, which owns the dialogs that were
        // clicked.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        ShadowDialog.reset();
        // Pastes 7 to 9 would make another third paste. Recording no dialog proves that opening
        // the store ends the prompts for good.
        for (int paste = 7; paste <= 9; paste++) Robolectric.buildActivity(FinalPasteActivity.class).setup();
        assertNull("rated: never asks again", ShadowDialog.getLatestDialog());
    }

    @Test
    public void uncaughtExceptionOnAThreadIsWrittenToTheCrashLog() throws Exception {
        // The manufacturer is set in lower case, and the log checked below expects it capitalised
        // and placed before the model.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960");
        // The reporter must already be the default handler, installed during application start,
        // before any thread fails.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom", new IOException("disk full"));
        });
        // The uncaught-exception handler runs on the dying worker thread before it ends, so join()
        // returns only after the log has been written.
        worker.start();
        worker.join();

        // logDir is a private static field, so it is read by reflection with a null receiver.
        Field logDir = CrashReporter.class.getDeclaredField("logDir");
        logDir.setAccessible(true);
        String log = new String(Files.readAllBytes(new File((String) logDir.get(null), "cupace.log").toPath()));
        // The log holds the exception's toString() followed by a stack-trace header. The cause
        // follows in its own section.
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom\n----- Stack trace -----\n"));
        assertTrue(log, log.contains("-------- Cause --------\njava.io.IOException: disk full\n"));
        assertTrue(log, log.contains(">Model:Samsung SM-G960\n"));
    }

    @Test
    public void sizesInDeviceInfoAreGroupedAndScaledToKbOrMb() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 bytes free of 1024 gives 50%. A size below 1024 stays in plain bytes, and exactly
        // 1024 becomes 1KB.
        memory.availMem = 512;
        memory.totalMem = 1024;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setMemoryInfo(memory);
        assertEquals("free=512(50%),size=1KB", new AppHelper(app).getMemoryInfo());

        // 1536 MiB free of 5 TiB, which is 5 × 1024 × 1024 = 5,242,880 MB. The ratio is 0.03%,
        // which is shown as 0%. Numbers are printed with thousands separators.
        memory.availMem = 1536L * 1024 * 1024;
        memory.totalMem = 5L * 1024 * 1024 * 1024 * 1024;
        shadowOf(manager).setMemoryInfo(memory);
        assertEquals("free=1,536MB(0%),size=5,242,880MB", new AppHelper(app).getMemoryInfo());

        // When the model already starts with the manufacturer name, the name is not added a second
        // time.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google Pixel");
        assertEquals("Google Pixel", AppHelper.getDeviceModel());
    }

    @Test
    public void permissionsAreRequestedOnlyWhileDenied() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the grant, the helper returns false and asks for the permission with the
        // caller's request code.
        assertFalse(AppHelper.checkWriteStoragePermission(main, 7));
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the permission granted, even MainActivity's own startup requests nothing.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(AppHelper.checkWriteStoragePermission(main, 7));
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    private static String messageOf(Dialog dialog) {
        // Fails early with a clear assertion if the dialog was created but never shown.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks the dialog button, then runs the main looper so the dialog or activity posted by the
     * click is shown before the next assertion.
     */
    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
