/*
 * Gathers helpers for one app: a chain of rating and feedback dialogs, a persisted counter that
 * starts that chain, device and storage details for the feedback email, runtime permission checks,
 * a content-URI-to-path lookup and a pixel-to-dp conversion. The dialogs run in a fixed order.
 * showRatingPrompt leads either to showReviewPrompt and then openPlayStore, or to
 * showFeedbackPrompt and then showFeedbackDialog. openPlayStore stores the ALREADY_GIVE_RATING
 * preference, and checkRatingPrompt reads it to stop counting and prompting for good. Instance
 * methods share the context field, while the static helpers take a Context argument on each call.
 */
package com.EvbeDor.cutoutpaste.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.EvbeDor.cutoutpaste.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppHelper {

    /**
     * Shared by every instance method to build dialogs, read resources and display metrics, start
     * activities and reach the preference helpers.
     */
    private Context context;

    private int promptCount = 0;
    private int promptInterval = 5;

    public AppHelper(Context context) {

        this.context = context;

    }


    /**
     * Tries the store app through a market: URI first, and falls back to the web page only when no
     * activity handles that intent.
     */
    private void openPlayStore() {

        final String marketViewIntentUri = "market://details?id=" + context.getPackageName();

        Uri myUri = Uri.parse(marketViewIntentUri);

        // Create a new Intent to send to Google Play
        Intent intent = new Intent(Intent.ACTION_VIEW, myUri);

        // Save flags that will start a new Google Play activity
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it;
        // NEW_DOCUMENT together with MULTIPLE_TASK opens it in its own task rather than on top of
        // this app's task.
        intent.addFlags(flags);

        try {
            // Open the application in the Google Play app.
            // If no app handles the intent, open the application on Google Play in the browser.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ae) {

            // Use a secondary intent to open the Google Play Web page for this application.
            final String marketViewInternetUri = "http://play.google.com/store/apps/details?id=" + context.getPackageName();

            Uri marketViewInternetIntentUri = Uri.parse(marketViewInternetUri);
            context.startActivity(new Intent(Intent.ACTION_VIEW, marketViewInternetIntentUri));
        }

        // Reached only when one of the two startActivity calls returns without throwing, so the
        // flag is set even if the user leaves the store without rating; from then on
        // checkRatingPrompt neither counts nor prompts.
        putPrefBoolean(context, "ALREADY_GIVE_RATING", true);
    }

    /**
     * First step of the chain: the positive button leads to the review prompt, the negative to the
     * feedback prompt. setCancelable(false) is applied to the dialog returned by show(), so back
     * and outside touches do nothing and the user must pick a button. The app name is substituted
     * into the formatted message string.
     */
    public void showRatingPrompt() {
        // the dialog listener
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        showReviewPrompt();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        showFeedbackPrompt();
                        break;
                }
            }
        };

        // init the dialog
        new AlertDialog.Builder(context)
                .setMessage(String.format(context.getString(R.string.enjoy_using_cupace), context.getString(R.string.app_name)))
                .setPositiveButton(R.string.super_yes, listener)
                .setNegativeButton(R.string.not_really, listener)
                .show()
                .setCancelable(false);
    }

    /**
     * The positive button opens the feedback form. The negative button ends the chain without
     * storing anything, so checkRatingPrompt will show the chain again on a later multiple of
     * three.
     */
    private void showFeedbackPrompt() {
        // the dialog listener
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        showFeedbackDialog();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        // init the dialog
        new AlertDialog.Builder(context)
                .setMessage(R.string.would_you_mind_giving_some_feedback)
                .setPositiveButton(R.string.send_feedback, listener)
                .setNegativeButton(R.string.no_thanks, listener)
                .show()
                .setCancelable(false);
    }


    /**
     * Only the positive button reaches openPlayStore and records the rating flag; declining stores
     * nothing, so the prompt can return.
     */
    private void showReviewPrompt() {
        // the dialog listener
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        openPlayStore();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        // init the dialog
        new AlertDialog.Builder(context)
                .setMessage(R.string.could_you_leave_us_a_nice_review)
                .setPositiveButton(R.string.give_5_stars, listener)
                .setNegativeButton(R.string.no_thanks, listener)
                .show()
                .setCancelable(false);
    }


    public static boolean isExternalStorageMounted() {
        // Any state other than exactly MEDIA_MOUNTED, including read-only mounts, counts as not
        // mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
        // The stored value is unboxed through a cast, so a non-Boolean value under this key throws
        // ClassCastException.
        return (boolean) PrefsUtils.getPreference(context, key, defaultValue);
    }

    public static void putPrefBoolean(Context context, String key, boolean value) {
        PrefsUtils.putPreference(context, key, value);
    }

    /**
     * Each call adds one to a persisted counter and shows the rating prompt when the new value is
     * a multiple of three. For example, 2 becomes 3 and the prompt shows, 4 and 5 do not, and 6
     * shows again. Once the rating flag is true, the counter stops advancing.
     */
    public static void checkRatingPrompt(Context context) {
        boolean alreadyGiveRating = AppHelper.getPrefBoolean(context, "ALREADY_GIVE_RATING", false);

        if (!alreadyGiveRating) {
            int successPasteCounter = (int)PrefsUtils.getPreference(context, "SUCCES_PASTE_COUNTER", 0);
            successPasteCounter +=1;
            PrefsUtils.putPreference(context, "SUCCES_PASTE_COUNTER", successPasteCounter);

            boolean hitRatingPrompt = successPasteCounter % 3 == 0;
            // The positive check also rules out zero and the negative multiples of three that
            // would follow an int wraparound, since for example -3 % 3 is 0.
            if (successPasteCounter > 0 && hitRatingPrompt) {
                AppHelper appHelper = new AppHelper(context);
                appHelper.showRatingPrompt();
            }
        }
    }


    public static String getInternalFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are widened to long before multiplying, so partitions larger than 2 GB do
        // not overflow int arithmetic.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        return formatSize(bytesAvailable);
    }

    public static String getInternalTotalSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesTotal = (long)stat.getBlockSize() * (long)stat.getBlockCount();
        return formatSize(bytesTotal);
    }

    /**
     * Returns the text "NoExternal" in place of a size whenever isExternalStorageMounted is false;
     * getExternalTotalSpace follows the same rule.
     */
    public static String getExternalFreeSpace() {
        String str;
        if (isExternalStorageMounted()) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long bytesAvailable = (long)sf.getBlockSize() * (long)sf.getAvailableBlocks();
            str = formatSize(bytesAvailable);

        } else {
            str = "NoExternal";
        }
        return str;
    }

    public static String getExternalTotalSpace() {
        String str;
        if (isExternalStorageMounted()) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long bytesTotal = (long)sf.getBlockSize() * (long)sf.getBlockCount();
            str = formatSize(bytesTotal);

        } else {
            str = "NoExternal";
        }
        return str;
    }


    /**
     * Builds one comma-separated line for the feedback email body. Every part is read at call
     * time, the external-storage parts may be "NoExternal", and the version text is a literal.
     */
    public String getDeviceInfo() {
        String str = "";

        str += "Model: " + getDeviceModel();
        str += " ,OS: " + Build.VERSION.RELEASE;
        str += " ,ScreenSize: " + getScreenSize();
        str += " ,ScreenDPI: " + getScreenDpi();
        str += " ,InternalSpace: " + getInternalTotalSpace();
        str += " ,InternalFree: " + getInternalFreeSpace();
        str += " ,ExternalSpace: " + getExternalTotalSpace();
        str += " ,ExternalFree: " + getExternalFreeSpace();
        str += " ,RAM: " + getMemoryInfo();
        str += " ,V1.3.5";

        return str;
    }

    /**
     * The custom dialog is not cancelable, so it closes only through its two buttons. Send builds
     * a mailto intent addressed to the string resource, with the typed text, two blank lines and
     * then getDeviceInfo as the body, and shows a chooser of mail apps. Close drops the text
     * without sending.
     */
    public void showFeedbackDialog() {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_feedback);
        dialog.setCancelable(false);

        // init controls
        final EditText feedbackText = (EditText) dialog.findViewById(R.id.editTextFeedback);
        Button sendBtn = (Button) dialog.findViewById(R.id.buttonSubmit);
        Button closeBtn = (Button) dialog.findViewById(R.id.buttonNotNow);


        // click listeners
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // ACTION_SENDTO with a mailto: URI limits the handlers to apps that accept mailto
                // links.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", context.getString(R.string.pref_title_email), null));
                email.putExtra(Intent.EXTRA_SUBJECT, "Feedback about Cupace");
                email.putExtra(Intent.EXTRA_TEXT, feedbackText.getText().toString() + "\n\n\n" + getDeviceInfo());
                context.startActivity(Intent.createChooser(email, context.getString(R.string.send_email)));
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

        // full width, half the screen height
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,  context.getResources().getDisplayMetrics().heightPixels/2);
    }


    public String getMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // The percentage uses long integer division and truncates: 1,500 MB free of 4,000 MB gives
        // 150000/4000 = 37, shown as "(37%)".
        return "free=" + formatSize(memoryInfo.availMem) + "("+ (memoryInfo.availMem * 100 / memoryInfo.totalMem) +"%)"
                +",size=" + formatSize(memoryInfo.totalMem);
    }

    /**
     * Divides by 1024 at most twice with truncation, so MB is the largest unit and big values stay
     * in MB. For example, 5,000,000,000 bytes becomes 4,882,812 KB and then 4,768 MB, shown as
     * "4,768MB"; values under 1024 get no suffix, as in "512".
     */
    private static String formatSize(long bytes) {
        String suffix = null;

        if (bytes >= 1024) {
            suffix = "KB";
            bytes /= 1024;
            if (bytes >= 1024) {
                suffix = "MB";
                bytes /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(bytes));

        // Commas are inserted from the right every three digits; each insertion only shifts
        // characters to its right, so the next, smaller offset is still correct. For example,
        // "4882812" has length 7: offset 4 gives "4882,812", offset 1 gives "4,882,812", and
        // offset -2 ends the loop.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    public String getScreenSize() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int screenHeight = displayMetrics.heightPixels;
        final int screenWidth = displayMetrics.widthPixels;

        String screenSize = screenWidth + "x" + screenHeight;
        return screenSize;
    }

    /**
     * Prevents a doubled brand name when the model already begins with the manufacturer. The
     * startsWith test is case-sensitive. Manufacturer "vendor" with model "vendor x1" gives
     * "Vendor x1", while model "Z9" gives "Vendor Z9".
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public String getScreenDpi() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Integer.toString(displayMetrics.densityDpi);
    }

    /**
     * Changes only the first character; null and empty input both give "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * Below API 23 nothing is collected, so no request is made. From API 23 on, only the denied
     * permissions are requested in one call, and the result reaches the activity's
     * onRequestPermissionsResult with requestCode. The context must be an Activity or the cast
     * throws.
     */
    public static void requestPermissions(Context context, int requestCode, String[] permissions) {
        List<String> permissionNeed = new ArrayList<>();
        // check which permissions to request
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {

                int permissionCheck = context.checkSelfPermission(permission);
                if (permissionCheck == PackageManager.PERMISSION_DENIED) { // Permission need permit.
                    permissionNeed.add(permission);
                }
            }
        }
        // request the permissions
        if (permissionNeed.size() != 0) {

            String[] permissionNeedArray = new String[permissionNeed.size()];

            for (int i = 0; i < permissionNeed.size(); i++) {
                permissionNeedArray[i] = permissionNeed.get(i);
            }

            ActivityCompat.requestPermissions((Activity) context, permissionNeedArray, requestCode);
        }
    }

    /**
     * Returns true when permission is already granted or the device is below API 23. Otherwise it
     * starts the system request and returns false at once, before the user answers, so the caller
     * has to retry its action from the permission result callback.
     */
    public static boolean checkWriteStoragePermission(Context context, int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // check write
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestWriteStoragePermission(context, requestCode);
                return false;
            }
        }

        return true;
    }

    private static void requestWriteStoragePermission(Context context, int requestCode) {
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Follows the same contract as checkWriteStoragePermission, but for the camera: a false return
     * means a request is pending, not that the camera was refused.
     */
    public static boolean checkCameraPermission(Context context, int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // check camera
            int permissionCheck = context.checkSelfPermission(Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission(context, requestCode);
                return false;
            }
        }

        return true;
    }
    private static void requestCameraPermission(Context context, int requestCode) {
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, requestCode);
    }



    // Gets the file path from the data column
    public static String getRealPathFromUri(Context context, Uri projectUri) {
        // Reads only the DATA column of the first row. getColumnIndexOrThrow throws
        // IllegalArgumentException when the provider has no such column. The finally block closes
        // the cursor on every path, including the early null return and any exception.
        Cursor cursor = null;
        try {

            String[] projection = { MediaStore.Images.Media.DATA };

            cursor = context.getContentResolver().query(projectUri, projection, null, null, null);
            // No cursor or no row: the provider cannot name a file.
            if (cursor == null || !cursor.moveToFirst()) return null;
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) cursor.close();
        }
    }




    /**
     * Uses the physical horizontal xdpi rather than the density bucket, dividing by xdpi/160. At
     * an xdpi of 320 the factor is 2, so 300 px gives 150 dp; Math.round then rounds halves up.
     */
    public static int pxToDp(Context context, int value) {

        float xdpi = context.getResources().getDisplayMetrics().xdpi;

        // 160 dpi is the baseline density
        int logicalDensity = DisplayMetrics.DENSITY_DEFAULT;

        float dpFloat = value/(xdpi / logicalDensity);

        return Math.round(dpFloat);
    }
}
