/*
 * Runs the paste editor: it loads a base picture from a share intent or an "imageURI" extra, shows
 * it in a PasteView, and lets the user add layers from saved face cutouts, gallery photos,
 * stickers, emoji and text, then adjust, flip, copy, delete or save them. The editing buttons stay
 * disabled until the base picture arrives through imageTarget, which enables them and reveals the
 * view. Three option panels share open flags that toggleOptionWindow and resetOptionPanels keep in
 * step. Results from the photo picker and the text screen come back through onActivityResult and
 * are added as layers, while banner and interstitial ads load alongside.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.adapter.GridAdapter;
import com.EvbeDor.cutoutpaste.config.Config;
import com.EvbeDor.cutoutpaste.config.Features;
import com.EvbeDor.cutoutpaste.customview.CrashReporter;
import com.EvbeDor.cutoutpaste.customview.PasteView;
import com.EvbeDor.cutoutpaste.model.OutlinedText;
import com.EvbeDor.cutoutpaste.model.StringPair;
import com.EvbeDor.cutoutpaste.util.AppHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.xw.repo.BubbleSeekBar;

import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Listens to its own buttons, the three adjustment seek bars and emoji picks, and routes each of
 * them to the PasteView.
 */
public class PasteFaceNewActivity extends BaseActivity implements View.OnClickListener, BubbleSeekBar.OnProgressChangedListener, EmojiconGridFragment.OnEmojiconClickedListener {
    private PasteView pasteView;
    private ProgressBar loadingProgress;

    private ImageButton addFaceButton;
    private ImageButton addPhotoButton;
    private ImageButton addStickerButton;
    private ImageButton addTextButton;
    private ImageButton deleteTopButton;
    private ImageButton editTopButton;
    private ImageButton copyTopButton;
    private ImageButton flipHorizontalTopButton;
    private ImageButton addFilterTopButton;
    /**
     * Open flags for the face, sticker and filter panels; toggleOptionWindow and resetOptionPanels
     * leave at most one of them true.
     */
    private boolean isFaceWindowOpen;
    private boolean isStickerWindowOpen;
    private boolean isFilterWindowOpen;
    private GridView faceGrid;
    private GridAdapter faceAdapter;
    private TextView noFaceText;
    private Button saveButton;
    private SharedPreferences prefs;
    /**
     * Read once from preferences in onCreate, with a default of true; it decides whether leaving
     * asks for confirmation first.
     */
    private boolean askBeforeLeave;
    /**
     * While true, onBackPressed ignores back presses.
     */
    private boolean isBusy;


    private View toastView;
    private TextView toastText;

    private RelativeLayout adContainer;
    private AdView adView;
    private AdRequest adRequest;

    /**
     * Replaced on every loadFaceList call, with the newest face first.
     */
    private ArrayList<StringPair> faceList;
    /**
     * The base picture; it is also sent on to AddTextActivity as its "imageURI" extra.
     */
    public Uri imageUri;
    /**
     * Screen size in pixels, used to cap the decoded size of the base picture and of photo layers.
     */
    public int screenWidth;
    public int screenHeight;

    public BubbleSeekBar brightnessSeekBar;
    public BubbleSeekBar contrastSeekBar;
    public BubbleSeekBar saturationSeekBar;

    public InterstitialAd interstitialAd;

    private RelativeLayout pasteFaceView;
    private RelativeLayout faceWindow;
    private RelativeLayout stickerWindow;
    private RelativeLayout textWindow;
    private RelativeLayout filterWindow;

    /**
     * Receives a gallery photo requested by loadScaledImage and adds a mutable copy of it as a new
     * layer; unlike imageTarget, a failure here only shows a message and the editor stays open.
     */
    SimpleTarget<Bitmap> layerTarget = new SimpleTarget<Bitmap>() {

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            e.printStackTrace();
            CrashReporter.logError("failed load photo layer paste using glide", e.fillInStackTrace());
            Toast.makeText(PasteFaceNewActivity.this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            try {
                // copy(..., true) makes a mutable bitmap and can run out of memory for a large
                // photo, which the catch below handles.
                addPhotoLayer(resource.copy(resource.getConfig(), true));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Tells Glide memory is low before the message is shown, so the user can try
                // again.
                Glide.with(getApplicationContext()).onLowMemory();
                Toast.makeText(getApplicationContext(), PasteFaceNewActivity.this.getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Receives the base image. If loading fails, it retries by decoding the file path directly,
     * and the screen closes only if that also fails.
     */
    SimpleTarget<Bitmap> imageTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            e.printStackTrace();
            try {
                // Full-resolution decode without sampling. No path, no picture, running out of
                // memory or any exception while showing the result ends the screen.
                Bitmap bitmap = decodeBitmap(AppHelper.getRealPathFromUri(PasteFaceNewActivity.this, imageUri));
                if (bitmap == null) throw new IllegalStateException("image could not be decoded");
                showLoadedImage(bitmap);
            } catch (Exception | OutOfMemoryError ex) {
                ex.printStackTrace();
                Toast.makeText(PasteFaceNewActivity.this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                Glide.with(getApplicationContext()).onLowMemory();
                // Set before finishing, so the next open of this screen passes the screen size
                // to the load in onCreate.
                Config.fitToScreen = true;
                finish();
            }
        }


        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            try {
                // A mutable copy is shown; running out of memory here ends the screen and sets
                // fitToScreen so that the next open caps the decode at screen size.
                showLoadedImage(resource.copy(resource.getConfig(), true));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Glide.with(getApplicationContext()).onLowMemory();
                Config.fitToScreen = true;
                Toast.makeText(getApplicationContext(), PasteFaceNewActivity.this.getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_paste_face);

        adContainer = (RelativeLayout) findViewById(R.id.relativeLayoutAdContent);
        // The banner is built in code and put into its container; Features.isSupported picks the
        // real ad unit id, otherwise the test one is used, and the interstitial below follows the
        // same rule.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        if (Features.isSupported())
            adView.setAdUnitId(getString(R.string.banner_paste_editor_unit_id));
        else
            adView.setAdUnitId(getString(R.string.tester_banner_paste_editor_unit_id));
        // Add the AdView to the view hierarchy.
        adContainer.addView(adView);
        // Start loading the ad.
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        if (Features.isSupported())
            interstitialAd.setAdUnitId(getString(R.string.interstitial_paste_editor_unit_id));
        else
            interstitialAd.setAdUnitId(getString(R.string.tester_interstitial_paste_editor_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // A new interstitial is requested after each close, so one is loaded for the next showing.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        askBeforeLeave = prefs.getBoolean("ask_before_leave", true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        loadingProgress = (ProgressBar) findViewById(R.id.progressBarPasteFace);

        pasteFaceView = (RelativeLayout) findViewById(R.id.relativeLayoutPasteFaceView);
        brightnessSeekBar = (BubbleSeekBar) findViewById(R.id.sbBrightness);
        contrastSeekBar = (BubbleSeekBar) findViewById(R.id.sbContrast);
        saturationSeekBar = (BubbleSeekBar) findViewById(R.id.sbSaturation);
        addFaceButton = (ImageButton) findViewById(R.id.optionAddFaceButton);
        addPhotoButton = (ImageButton) findViewById(R.id.optionAddPhotoButton);
        addStickerButton = (ImageButton) findViewById(R.id.optionAddStickerButton);
        addTextButton = (ImageButton) findViewById(R.id.optionAddTextButton);
        deleteTopButton = (ImageButton) findViewById(R.id.optionDeleteTopButton);
        editTopButton = (ImageButton) findViewById(R.id.optionEditTopButton);
        copyTopButton = (ImageButton) findViewById(R.id.optionCopyTopButton);

        flipHorizontalTopButton = (ImageButton) findViewById(R.id.optionFlipHorizontalTopButton);
        addFilterTopButton = (ImageButton) findViewById(R.id.optionAddFilterTopButton);

        faceWindow = (RelativeLayout) findViewById(R.id.windowAddFaceView);
        stickerWindow = (RelativeLayout) findViewById(R.id.windowAddStickerView);
        textWindow = (RelativeLayout) findViewById(R.id.windowAddTextView);
        filterWindow = (RelativeLayout) findViewById(R.id.windowAddFilterView);
        noFaceText = (TextView) findViewById(R.id.textViewNoFace);
        saveButton = (Button) findViewById(R.id.buttonPasteSave);

        toastView = findViewById(R.id.toastFilterChange);
        toastText = (TextView) findViewById(R.id.textViewToastFilterChange);

        addFaceButton.setOnClickListener(this);
        addPhotoButton.setOnClickListener(this);
        addStickerButton.setOnClickListener(this);
        addTextButton.setOnClickListener(this);
        deleteTopButton.setOnClickListener(this);
        editTopButton.setOnClickListener(this);
        copyTopButton.setOnClickListener(this);
        flipHorizontalTopButton.setOnClickListener(this);
        addFilterTopButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Adding layers and saving stay off until showLoadedImage enables them.
        addFaceButton.setEnabled(false);
        addPhotoButton.setEnabled(false);
        addStickerButton.setEnabled(false);
        addTextButton.setEnabled(false);
        saveButton.setEnabled(false);
        // A long press on delete asks the paste view to confirm clearing every layer, instead of
        // deleting just one.
        deleteTopButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                pasteView.confirmClearAll();
                return true;
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // An image shared from another app arrives in EXTRA_STREAM and marks the launch as a share
        // in Config; any other launch reads the "imageURI" extra.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image")) {
            imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Config.launchedFromShare = true;
        } else {
            imageUri = getIntent().getParcelableExtra("imageURI");
        }
        // Without a picture there is nothing to edit, so the screen closes.
        if (imageUri == null) {
            Toast.makeText(this, getString(R.string.failed_load_implicit_image), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Kept invisible until the base picture is set, so no empty canvas shows; a tap on it
            // closes any open panel.
            pasteView = new PasteView(this);
            pasteView.setVisibility(View.INVISIBLE);
            pasteFaceView.addView(pasteView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pasteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetOptionPanels();
                }
            });
            // With fitToScreen the decode is capped at the screen size, otherwise it runs at the
            // picture's own size; both skip the memory and disk caches, so each open decodes
            // afresh.
            if (Config.fitToScreen)
                Glide.with(getApplicationContext()).load(imageUri).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).fitCenter().override(screenWidth, screenHeight).into(imageTarget);
            else {
                Glide.with(getApplicationContext()).load(imageUri).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).fitCenter().into(imageTarget);
            }
            faceGrid = (GridView) findViewById(R.id.gridView);
            faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Nothing is pasted before the base image is shown.
                    if (!addFaceButton.isEnabled()) return;
                    // Each grid item holds the face file path as its key, which the paste view
                    // loads as a new layer.
                    StringPair obj = (StringPair) parent.getItemAtPosition(position);
                    pasteView.loadFromFile(obj.getKey());
                }
            });

            brightnessSeekBar.setOnProgressChangedListener(this);
            contrastSeekBar.setOnProgressChangedListener(this);
            saturationSeekBar.setOnProgressChangedListener(this);

            // Opens the face panel on start: its flag goes from false to true in
            // toggleOptionWindow.
            addFaceButton.performClick();
        }
    }

    /**
     * Returns null when the file cannot be decoded, which imageTarget turns into a failure.
     */
    public Bitmap decodeBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * Hides all three panels, restores their buttons' normal background and clears every open
     * flag; canvas taps, the photo and text buttons, and back presses use it.
     */
    public void resetOptionPanels() {
        addFaceButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        faceWindow.setVisibility(View.GONE);
        addStickerButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        stickerWindow.setVisibility(View.GONE);
        addFilterTopButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        filterWindow.setVisibility(View.GONE);
        isFaceWindowOpen = false;
        isStickerWindowOpen = false;
        isFilterWindowOpen = false;
    }

    /**
     * Accepted keys are "edit", "delete", "flip", "filter", "copy" and "all"; any other key
     * changes nothing.
     */
    public void setTopButtonVisible(String button, boolean visible) {
        switch (button) {
            case "edit":
                if (visible) {
                    editTopButton.setVisibility(View.VISIBLE);
                } else {
                    editTopButton.setVisibility(View.GONE);
                }
                break;
            case "delete":
                if (visible) {
                    deleteTopButton.setVisibility(View.VISIBLE);
                } else {
                    deleteTopButton.setVisibility(View.GONE);
                }
                break;
            case "flip":
                if (visible) {
                    flipHorizontalTopButton.setVisibility(View.VISIBLE);
                } else {
                    flipHorizontalTopButton.setVisibility(View.GONE);
                }
                break;
            case "filter":
                if (visible) {
                    addFilterTopButton.setVisibility(View.VISIBLE);
                } else {
                    addFilterTopButton.setVisibility(View.GONE);
                }
                break;
            case "copy":
                if (visible) {
                    copyTopButton.setVisibility(View.VISIBLE);
                } else {
                    copyTopButton.setVisibility(View.GONE);
                }
                break;
            case "all":
                if (visible) {
                    editTopButton.setVisibility(View.VISIBLE);
                    deleteTopButton.setVisibility(View.VISIBLE);
                    copyTopButton.setVisibility(View.VISIBLE);
                    flipHorizontalTopButton.setVisibility(View.VISIBLE);
                    addFilterTopButton.setVisibility(View.VISIBLE);
                } else {
                    editTopButton.setVisibility(View.GONE);
                    deleteTopButton.setVisibility(View.GONE);
                    copyTopButton.setVisibility(View.GONE);
                    flipHorizontalTopButton.setVisibility(View.GONE);
                    addFilterTopButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume, so faces saved while the screen was away show up on return.
        faceAdapter = new GridAdapter(this, R.layout.grid_item_paste_layout, loadFaceList());
        faceGrid.setAdapter(faceAdapter);
    }

    /**
     * Lists PNG cutouts from the cut directory on external storage, newest first, and shows the
     * no-face text when none are found.
     */
    private ArrayList<StringPair> loadFaceList() {
        ArrayList<StringPair> tempList = new ArrayList<StringPair>();

        File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.cut_directory));
        if (dir.exists()) {
            String[] pathList = dir.list();
            // list() returns null when the directory cannot be read; an empty array keeps the sort
            // and the loop working.
            if (pathList == null)
                pathList = new String[0];
            // oldest first; the list is walked backwards below so the newest face comes first
            Arrays.sort(pathList, new Comparator() {
                public int compare(Object o1, Object o2) {

                    File f1 = new File(dir.getPath() + "/" + o1);
                    File f2 = new File(dir.getPath() + "/" + o2);

                    if (f1.lastModified() > f2.lastModified()) {
                        return 1;
                    } else if (f1.lastModified() < f2.lastModified()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }

            });
            if (pathList == null || pathList.length == 0) {
                faceGrid.setVisibility(View.INVISIBLE);
                noFaceText.setVisibility(View.VISIBLE);
            }
            // Example: files a (time 1), b (time 3) and c (time 2) sort to a, c, b; walking i = 2,
            // 1, 0 adds b as Face#2, c as Face#1 and a as Face#0, so labels follow the sorted
            // index.
            for (int i = pathList.length - 1; i >= 0; i--) {
                // Any name with .png anywhere in it is taken; other names are skipped but still
                // use up an index, so labels can have gaps.
                if (pathList[i].contains(".png")) {
                    tempList.add(new StringPair(dir.getPath() + "/" + pathList[i], "Face#" + i));
                }
            }
        }
        faceList = tempList;
        // Decided from the filtered list, so a directory holding only non-PNG files also shows the
        // no-face text.
        if (faceList.size() == 0)
            noFaceText.setVisibility(View.VISIBLE);
        else {
            faceGrid.setVisibility(View.VISIBLE);
            noFaceText.setVisibility(View.GONE);
        }
        return faceList;
    }

    @Override
    public void onClick(View v) {
        // Request code 1 is the gallery pick and 2 is the text screen; onActivityResult branches
        // on these numbers.
        switch (v.getId()) {
            case R.id.optionAddFaceButton:
                toggleOptionWindow(addFaceButton, 1);
                break;
            case R.id.optionAddPhotoButton:
                resetOptionPanels();
                Intent selectPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(selectPhoto, 1);
                break;
            case R.id.optionAddStickerButton:
                toggleOptionWindow(addStickerButton, 2);
                break;
            case R.id.optionAddTextButton:
                resetOptionPanels();
                Intent textIntent = new Intent(this, AddTextActivity.class);
                textIntent.putExtra("imageURI", imageUri);
                textIntent.putExtra("type", 0);
                startActivityForResult(textIntent, 2);
                break;
            case R.id.buttonPasteSave:
                pasteView.confirmSave();
                break;
            case R.id.optionDeleteTopButton:
                pasteView.deleteSelected();
                break;
            case R.id.optionEditTopButton:
                pasteView.editSelectedText();
                break;
            case R.id.optionCopyTopButton:
                pasteView.duplicateSelected();
                break;
            case R.id.optionFlipHorizontalTopButton:
                pasteView.flipLastTouched();
                break;
            case R.id.optionAddFilterTopButton:
                toggleOptionWindow(addFilterTopButton, 3);
                break;
        }
    }

    /**
     * Hides every panel and marks b pressed, then flips the flag of the chosen panel (1 face, 2
     * sticker, 3 filter) and clears the other two. Example: with the face panel open, tapping face
     * turns its flag from true to false, so the panel stays hidden and the button returns to
     * normal; tapping sticker instead turns the sticker flag true and shows it. Any other number
     * leaves all panels hidden with b pressed.
     */
    private void toggleOptionWindow(ImageButton b, int panel) {
        addFaceButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        faceWindow.setVisibility(View.GONE);
        addStickerButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        stickerWindow.setVisibility(View.GONE);
        addFilterTopButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        filterWindow.setVisibility(View.GONE);
        b.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));

        if (panel == 1) {
            isFaceWindowOpen = !isFaceWindowOpen;
            isStickerWindowOpen = false;
            isFilterWindowOpen = false;
            if (isFaceWindowOpen) {
                faceWindow.setVisibility(View.VISIBLE);
                b.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
            } else {
                faceWindow.setVisibility(View.GONE);
                b.setBackground(getResources().getDrawable(R.drawable.round_button));
            }
        } else if (panel == 2) {
            isStickerWindowOpen = !isStickerWindowOpen;
            isFaceWindowOpen = false;
            isFilterWindowOpen = false;
            if (isStickerWindowOpen) {
                stickerWindow.setVisibility(View.VISIBLE);
                b.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
            } else {
                stickerWindow.setVisibility(View.GONE);
                b.setBackground(getResources().getDrawable(R.drawable.round_button));
            }
        } else if (panel == 3) {
            isFilterWindowOpen = !isFilterWindowOpen;
            isFaceWindowOpen = false;
            isStickerWindowOpen = false;
            if (isFilterWindowOpen) {
                filterWindow.setVisibility(View.VISIBLE);
                b.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
                // Asks the paste view to update the adjust sliders each time the filter panel
                // opens.
                pasteView.updateAdjustSliders();
            } else {
                filterWindow.setVisibility(View.GONE);
                b.setBackground(getResources().getDrawable(R.drawable.round_button));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data skip this branch.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1) {
                loadImage(data.getData());
            } else if (requestCode == 2) {
                int type = data.getIntExtra("type", 0);
                String text = data.getStringExtra("text");
                // Missing extras fall back to alignment 3, white text and border colours, and a
                // stroke width of 0.
                int alignment = data.getIntExtra("textAlign", 3);
                String font = data.getStringExtra("textFont");
                int textColor = data.getIntExtra("textColor", Color.WHITE);
                int strokeColor = data.getIntExtra("borderColor", Color.WHITE);
                float strokeWidth = data.getFloatExtra("strokeWidth", 0);
                OutlinedText result = new OutlinedText(this, text, alignment, font, textColor, strokeColor, strokeWidth);
                // A "type" of 0 adds a new text layer and 1 goes to applyText; any other value
                // adds nothing.
                if (type == 0)
                    pasteView.addTextLayer(result);
                else if (type == 1)
                    pasteView.applyText(result);
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Reached only when data is null, since an OK result that has data takes the first
            // branch.
            finishEditing();
        }
    }

    private void addPhotoLayer(Bitmap photo) {
        pasteView.addBitmapLayer(photo);
    }

    private void showLoadedImage(Bitmap bitmap) {
        pasteView.setImageBitmap(bitmap);
        addFaceButton.setEnabled(true);
        addPhotoButton.setEnabled(true);
        addStickerButton.setEnabled(true);
        addTextButton.setEnabled(true);
        saveButton.setEnabled(true);
        pasteView.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
    }

    private void loadImage(Uri imageUri) {
        loadScaledImage(imageUri);
    }

    /**
     * load scaled photo.
     *
     * @param photoUri - uri to photo
     */
    private void loadScaledImage(Uri photoUri) {
        // When both screen sides are below 3000 px, the box is half the screen; otherwise it is
        // 1000 by 1000, and fitCenter keeps the aspect ratio inside it. Example: a 1080x1920
        // screen gives 540x960, while 3200x1800 gives 1000x1000.
        Glide.with(getApplicationContext()).load(photoUri).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).fitCenter().override((screenWidth < 3000 && screenHeight < 3000) ? (screenWidth / 2) : 1000, (screenWidth < 3000 && screenHeight < 3000) ? (screenHeight / 2) : 1000).into(layerTarget);
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open panel, then either leaves directly or goes through a confirm
        // dialog, depending on askBeforeLeave.
        if (!isBusy) {
            if (isStickerWindowOpen || isFaceWindowOpen || isFilterWindowOpen) {
                resetOptionPanels();
            } else {
                if (!askBeforeLeave) {
                    super.onBackPressed();
                } else {
                    showLeaveDialog();
                }
            }
        }
    }

    private void showLeaveDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finishEditing();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes releases the paste view and closes the screen; no only dismisses the dialog.
        builder.setMessage(getString(R.string.confrim_back_main_menu)).setPositiveButton(getString(R.string.dialog_yes), dialogClickListener).setNegativeButton(getString(R.string.dialog_no), dialogClickListener).show().setCancelable(true);

    }

    private void finishEditing() {
        // Used both by the leave dialog's yes and by an OK result for request 3.
        pasteView.releaseResources();
        finish();
    }

    @Override
    public void onDestroy() {
        // Ends the Glide request manager tied to the application context, which every load in this
        // screen goes through.
        Glide.with(getApplicationContext()).onDestroy();
        super.onDestroy();
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        pasteView.addEmoji(emojicon);
    }

    @Override
    public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
        switch (bubbleSeekBar.getId()) {
            case R.id.sbBrightness:
                showToast(getString(R.string.brightness) + " " + progress);
                pasteView.setLastTouchedBitmapBrightness(progressFloat);
                break;
            case R.id.sbContrast:
                showToast(getString(R.string.contrast) + " " + progress);
                pasteView.setLastTouchedBitmapContrast(progressFloat);
                break;
            case R.id.sbSaturation:
                showToast(getString(R.string.saturation) + " " + progress);
                pasteView.setLastTouchedBitmapSaturation(progressFloat);
                break;
        }
    }

    @Override
    public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
        hideToast();
    }

    @Override
    public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
        hideToast();
    }

    /**
     * The filter panel goes INVISIBLE rather than GONE while a slider moves, so its layout space
     * is kept and hideToast can tell it apart from a closed panel.
     */
    private void showToast(String textToast) {
        toastText.setText(textToast);
        if (filterWindow.getVisibility() == View.VISIBLE) {
            filterWindow.setVisibility(View.INVISIBLE);
        }
        if (toastView.getVisibility() != View.VISIBLE) {
            toastView.setVisibility(View.VISIBLE);
        }
    }

    public void hideToast() {
        toastText.setText("");
        toastView.setVisibility(View.GONE);
        // Only a panel made INVISIBLE by showToast comes back; a panel closed in the meantime
        // stays GONE.
        if (filterWindow.getVisibility() == View.INVISIBLE) {
            filterWindow.setVisibility(View.VISIBLE);
        }
    }

}
