/*
 * Lets the user type text over a scaled-down copy of an image, choose a font, fill colour, outline
 * colour, outline width and alignment, and returns those settings to the caller as result extras.
 * Each control listener stores its value in a field and calls updatePreview, which recycles the
 * old preview and renders a new one through createTextBitmap. Two paints share typeface, size and
 * alignment: strokePaint draws the outline and fillPaint draws the text over it. When started with
 * type 1, the fields are filled from the incoming extras before the first render. The font list is
 * read from the app's fonts asset folder each time the screen resumes.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.adapter.FontListAdapter;
import com.EvbeDor.cutoutpaste.customview.CrashReporter;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;

import yuku.ambilwarna.AmbilWarnaDialog;

public class AddTextActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private Paint fillPaint;
    private Paint strokePaint;
    private SeekBar borderSeekBar;
    private EditText textInput;
    private ImageView previewImageView;
    private ImageView backgroundImageView;
    private ImageButton alignLeftButton;
    private ImageButton alignCenterButton;
    private ImageButton alignRightButton;
    private ImageButton textColorButton;
    private ImageButton borderColorButton;
    private FloatingActionButton fabAddText;
    /**
     * Bitmap shown in previewImageView; after each render it is the same object as textBitmap, and
     * it is recycled before the next render, so no other code should keep drawing it.
     */
    private Bitmap previewBitmap;
    private ListView fontListView;
    private FontListAdapter fontAdapter;

    private String text;
    /**
     * Alignment code sent back to the caller: 1 is the initial centre value, 2 left, 3 centre, 4
     * right; the preview itself is laid out only by the paints' Align.
     */
    private int textAlign;
    /**
     * File name under assets/fonts, or "0" for the default typeface.
     */
    private String textFont;
    private int textColor;
    private int borderColor;
    /**
     * Outline width in pixels, taken from the seek bar progress; 0 means no outline is drawn.
     */
    private float strokeWidth;
    private Uri imageUri;
    /**
     * Pixel size used for rendering and for line advance; the initial 180 is replaced in onCreate
     * before any preview is drawn.
     */
    private int textSize = 180;
    /**
     * 1 means existing text is being edited and its settings arrive as extras; any other value
     * starts from the defaults. The value is echoed back in the result.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_add_text);
        }
        // Converts 40 dp to pixels, rounding to nearest: at density 2.0 this is 80 + 0.5 = 80.5,
        // truncated to 80.
        textSize = (int) (getResources().getDisplayMetrics().density * 40 + 0.5f);
        Intent intent = getIntent();
        imageUri = intent.getParcelableExtra("imageURI");
        type = intent.getIntExtra("type", 0);
        text = "";
        textAlign = 1; // center
        textFont = "0"; //default
        textColor = Color.WHITE;
        borderColor = Color.BLACK;
        fontListView = (ListView) findViewById(R.id.listViewFont);
        textInput = (EditText) findViewById(R.id.editTextAddFont);
        previewImageView = (ImageView) findViewById(R.id.textPreviewImageView);
        backgroundImageView = (ImageView) findViewById(R.id.imageViewBackgroundText);
        borderSeekBar = (SeekBar) findViewById(R.id.seekBarBorder);
        textColorButton = (ImageButton) findViewById(R.id.imageButtonTextColor);
        borderColorButton = (ImageButton) findViewById(R.id.imageButtonBorderTextColor);
        alignLeftButton = (ImageButton) findViewById(R.id.imageButtonAlignLeft);
        alignCenterButton = (ImageButton) findViewById(R.id.imageButtonAlignCenter);
        alignRightButton = (ImageButton) findViewById(R.id.imageButtonAlignRight);
        fabAddText = (FloatingActionButton) findViewById(R.id.fabAddText);

        fabAddText.setOnClickListener(this);
        textColorButton.setOnClickListener(this);
        borderColorButton.setOnClickListener(this);
        alignLeftButton.setOnClickListener(this);
        alignCenterButton.setOnClickListener(this);
        alignRightButton.setOnClickListener(this);
        // extract border width from seekbar
        strokeWidth = borderSeekBar.getProgress();

        // Both paints must stay in step on typeface and alignment, because createTextBitmap reads
        // the alignment only from fillPaint but draws with both.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextAlign(Paint.Align.CENTER);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Loads the image at no more than half the screen width and height, fitted inside the
        // view, as a backdrop behind the preview.
        Glide.with(getApplicationContext())
                .load(imageUri)
                .override(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2)
                .fitCenter()
                .into(backgroundImageView);

        fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String font = (String) fontListView.getItemAtPosition(position);
                // Uses the same assets path FontListAdapter uses for its row preview, so the
                // chosen entry and the rendered text match.
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + font);
                fillPaint.setTypeface(typeface);
                strokePaint.setTypeface(typeface);
                textFont = font;

                updatePreview();
            }
        });

        borderSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as the outline width in pixels.
                strokeWidth = progress;
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stored on every edit, including down to empty, so the add button checks the
                // current value.
                AddTextActivity.this.text = s.toString();
                // An empty field clears the preview and recycles its bitmap; updatePreview skips
                // empty text and would otherwise leave the last rendering visible.
                if (s.length() != 0) {
                    updatePreview();
                } else {
                    previewImageView.setImageBitmap(null);
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                        previewBitmap = null;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Expects all param to be there.
        if (type == 1) {
            text = intent.getStringExtra("text");
            textAlign = intent.getIntExtra("textAlign", 1);
            textFont = intent.getStringExtra("textFont");
            textColor = intent.getIntExtra("textColor", Color.WHITE);
            borderColor = intent.getIntExtra("borderColor", Color.WHITE);
            strokeWidth = intent.getFloatExtra("strokeWidth", 0.0f);
            getSupportActionBar().setTitle(R.string.title_edit_text);

            // Appending fires onTextChanged, which sets text and draws a first preview before the
            // font and alignment below are applied; the updatePreview call at the end of this
            // block redraws with the full settings.
            textInput.append(text);

            if (!textFont.equals("0")) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + textFont);
                fillPaint.setTypeface(typeface);
                strokePaint.setTypeface(typeface);
            }
            // Codes 1 and 3 and any unknown code all map to centre.
            switch (textAlign) {
                case 2:
                    fillPaint.setTextAlign(Paint.Align.LEFT);
                    strokePaint.setTextAlign(Paint.Align.LEFT);
                    break;
                case 3:
                    fillPaint.setTextAlign(Paint.Align.CENTER);
                    strokePaint.setTextAlign(Paint.Align.CENTER);
                    break;
                case 4:
                    fillPaint.setTextAlign(Paint.Align.RIGHT);
                    strokePaint.setTextAlign(Paint.Align.RIGHT);
                    break;
                default:
                    fillPaint.setTextAlign(Paint.Align.CENTER);
                    strokePaint.setTextAlign(Paint.Align.CENTER);
            }
            // Setting the progress also fires onProgressChanged when the value differs, which
            // stores the whole-number progress back into strokeWidth and redraws.
            borderSeekBar.setProgress(Math.round(strokeWidth));
            updatePreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt from the asset folder on every resume, so the list reflects the bundled fonts.
        fontAdapter = new FontListAdapter(this, R.layout.list_view_font_item, loadFontNames());
        fontListView.setAdapter(fontAdapter);
    }

    /**
     * Last bitmap created by createTextBitmap; updatePreview keeps the same object in
     * previewBitmap.
     */
    Bitmap textBitmap;

    /**
     * Renders each line into a new bitmap sized to the widest line and the line count, padded for
     * the outline, and returns null after closing the screen if the bitmap cannot be allocated.
     * The size argument sets the paints, but line advance uses the textSize field.
     */
    public Bitmap createTextBitmap(String text, float size) {
        // Gap between lines is one eighth of textSize: 80 gives 10.
        int lineSpace = textSize / 8;
        // split drops trailing empty strings, so "a\n\n" yields one line and text made only of
        // newlines yields an empty array.
        String[] textArray = text.split("\n");
        fillPaint.setTextSize(size);
        fillPaint.setColor(textColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setTextSize(size);
        strokePaint.setColor(borderColor);

        // ascent is negative above the baseline, so negating it gives the distance from the top of
        // the tallest glyph to the baseline.
        float textHeight = -fillPaint.ascent();
        float greatestLineWidth = 0;
        String longestLine = text;
        for (int i = 0; i < textArray.length; i++) {
            float w = fillPaint.measureText(textArray[i]);
            if (w > greatestLineWidth) {
                longestLine = textArray[i];
                greatestLineWidth = w;
            }
        }
        // Four outline widths of horizontal padding: a widest line of 300 px with strokeWidth 5
        // gives a bitmap 320 px wide.
        int textWidth = (int) (fillPaint.measureText(longestLine) + (strokeWidth * 4));

        // Single-line height, kept only when the split produced no lines.
        int textHeightInt = (int) (textHeight + fillPaint.descent() + 1 + (strokeWidth * 2));

        if (textArray.length > 0) {
            // Each line takes ascent + descent + lineSpace, plus one pixel and one outline width
            // above and below: ascent 74, descent 20, lineSpace 10, two lines and strokeWidth 5
            // give 104 * 2 + 1 + 10 = 219.
            textHeightInt = (int) ((textHeight + fillPaint.descent() + lineSpace) * textArray.length + 1 + (strokeWidth * 2));
        }

        try {
            // ARGB_4444 uses two bytes per pixel, half of ARGB_8888.
            textBitmap = Bitmap.createBitmap(textWidth, textHeightInt, Bitmap.Config.ARGB_4444);
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            CrashReporter.logError("error processing text", outOfMemoryError);
            Toast.makeText(this, getString(R.string.error_processing_text), Toast.LENGTH_SHORT).show();
            // On allocation failure the screen closes and null is returned, so updatePreview then
            // shows an empty image.
            finish();
            return null;
        }

        Canvas textCanvas = new Canvas(textBitmap);

        // The outline is drawn before the fill so the fill covers the inner half of the stroke and
        // only the border remains visible. The baseline of line i is the ascent plus strokeWidth
        // plus i times (textSize + lineSpace); with textSize 80, each line sits 90 px below the
        // previous one.
        for (int i = 0; i < textArray.length; i++) {
            // The x origin follows the paint alignment: left edge offset by one outline width,
            // horizontal centre, or right edge less two outline widths.
            if (fillPaint.getTextAlign() == Paint.Align.LEFT) {
                if (strokeWidth > 0) {
                    textCanvas.drawText(textArray[i], strokeWidth, textHeight + strokeWidth + (textSize + lineSpace) * i, strokePaint);
                }

                textCanvas.drawText(textArray[i], strokeWidth, textHeight + strokeWidth + (textSize + lineSpace) * i, fillPaint);
            } else if (fillPaint.getTextAlign() == Paint.Align.CENTER) {
                if (strokeWidth > 0) {
                    // textWidth / 2 is integer division, so an odd width puts the centre half a
                    // pixel left.
                    textCanvas.drawText(textArray[i], textWidth / 2, textHeight + strokeWidth + (textSize + lineSpace) * i, strokePaint);
                }

                textCanvas.drawText(textArray[i], textWidth / 2, textHeight + strokeWidth + (textSize + lineSpace) * i, fillPaint);
            } else if (fillPaint.getTextAlign() == Paint.Align.RIGHT) {
                if (strokeWidth > 0) {
                    textCanvas.drawText(textArray[i], textWidth - (strokeWidth * 2), textHeight + strokeWidth + (textSize + lineSpace) * i, strokePaint);
                }

                textCanvas.drawText(textArray[i], textWidth - (strokeWidth * 2), textHeight + strokeWidth + (textSize + lineSpace) * i, fillPaint);
            }
        }
        return textBitmap;
    }

    /**
     * Lists file names directly under assets/fonts; if the folder cannot be read, the list is
     * empty and no fonts are offered.
     */
    private ArrayList<String> loadFontNames() {
        AssetManager assetM = getApplicationContext().getAssets();
        String[] files = null;

        try {

            files = assetM.list("fonts");

        } catch (IOException e1) {
            files = new String[0];
        }

        ArrayList<String> list = new ArrayList<String>();

        for (String f : files) {
            list.add(f);
        }
        return list;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAddText:
                // Text must be non-empty; otherwise a notice is shown and the screen stays open.
                if (text != null && !text.isEmpty()) {
                    Intent intent = new Intent();
                    // Keys match those onCreate reads for type 1, so a returned result can be
                    // passed back in unchanged to edit the text again.
                    intent.putExtra("type", type);
                    intent.putExtra("text", text);
                    intent.putExtra("textAlign", textAlign);
                    intent.putExtra("textFont", textFont);
                    intent.putExtra("textColor", textColor);
                    intent.putExtra("borderColor", borderColor);
                    intent.putExtra("strokeWidth", strokeWidth);

                    setResult(RESULT_OK, intent);
                    finish();
                    Toast.makeText(this, getString(R.string.notice_text_added), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.notice_add_text_first), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imageButtonTextColor:
                // The dialog opens at the current colour; cancelling leaves it unchanged.
                new AmbilWarnaDialog(this, textColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    public void onOk(AmbilWarnaDialog dialog, int colorPicked) {
                        textColor = colorPicked;
                        updatePreview();
                    }

                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                }).show();
                break;
            case R.id.imageButtonBorderTextColor:
                new AmbilWarnaDialog(this, borderColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    public void onOk(AmbilWarnaDialog dialog, int colorPicked) {
                        borderColor = colorPicked;
                        updatePreview();
                    }

                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                }).show();
                break;
            case R.id.imageButtonAlignRight:
                // Each alignment button sets both paints plus the code returned to the caller.
                fillPaint.setTextAlign(Paint.Align.RIGHT);
                strokePaint.setTextAlign(Paint.Align.RIGHT);
                textAlign = 4;
                updatePreview();
                break;
            case R.id.imageButtonAlignLeft:
                fillPaint.setTextAlign(Paint.Align.LEFT);
                strokePaint.setTextAlign(Paint.Align.LEFT);
                textAlign = 2;
                updatePreview();
                break;
            case R.id.imageButtonAlignCenter:
                fillPaint.setTextAlign(Paint.Align.CENTER);
                strokePaint.setTextAlign(Paint.Align.CENTER);
                textAlign = 3;
                updatePreview();
                break;
        }
    }

    /**
     * Does nothing for null or empty text. The old bitmap is recycled before the new one is
     * created, and on allocation failure previewBitmap becomes null.
     */
    private void updatePreview() {
        if (text != null && text.length() != 0) {
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                previewBitmap.recycle();
            }

            previewBitmap = createTextBitmap(text, textSize);
            previewImageView.setImageBitmap(previewBitmap);
        }
    }
}
