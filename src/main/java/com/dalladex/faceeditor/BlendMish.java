/*
 * Shows the image named by the "image_Uri" extra in an ImageDemo view, scaled to fit the screen. A
 * seek bar sets the brush radius of that view. Done saves the layout's pixels as a PNG and returns
 * its Uri. Back asks whether to reset, and a one-time help overlay is hidden by a saved preference
 * flag. The scaled `bitmap` is shared by the first view and every view made on reset.
 */
package com.dalladex.faceeditor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BlendMish extends AppCompatActivity {

    /**
     * `bitmap` holds the scaled source image. ImageDemo paints on its own copy, so this one keeps
     * the unpainted picture for later resets.
     */
    Bitmap bitmap, screenshot;
    /**
     * The button container that is currently highlighted, so ResetColour can put its background
     * back when another button is chosen.
     */
    RelativeLayout paintlayout, currentSeletedLayout;
    ImageDemo imageDemo;
    ImageButton back, done, closeHelp;
    SeekBar seek_thresold;
    /**
     * Screen size in pixels, used together with density to pick the box the image is fitted into.
     */
    int width, height;
    float density;
    TextView done_text, back_text;

    ProgressDialog progressDialog;
    /**
     * Name of the preferences file that holds the help-screen flag.
     */
    String preferenceName = "FirstTimeOnly";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_blend_mish);

        // The same call is repeated in onRestart and onResume, so it runs on every return to this
        // screen.
        SharedPreferenceStore store = new SharedPreferenceStore(BlendMish.this);
        store.setTime(0);


        paintlayout = findViewById(R.id.paintlayout);
        back = findViewById(R.id.back);
        done = findViewById(R.id.done);
        seek_thresold = findViewById(R.id.seek_thresold);
        closeHelp = findViewById(R.id.help);
        done_text = findViewById(R.id.done_text);
        back_text = findViewById(R.id.back_text);


        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        density = getResources().getDisplayMetrics().density;

        // The caller must put the image's Uri string under "image_Uri".
        Uri photoUri = Uri.parse(getIntent().getStringExtra("image_Uri"));

        InputStream imageStream = null;
        try {
            imageStream = getContentResolver().openInputStream(photoUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // If the stream could not be opened it is still null here, and the bitmap ends up null,
        // which ends the activity at the check below.
        bitmap = BitmapFactory.decodeStream(imageStream);
        if (imageStream != null) {
            try {
                imageStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Fits the image inside the screen width and the screen height less 100 dp. For example,
        // at density 3 on a 1080x2340 screen the box is 1080x2040.
        bitmap = resizeImageToNewSize(bitmap, width, (int) ((height) - (100 * density)));

        // resizeImageToNewSize hands back its null input, so a failed load ends the activity
        // before any view uses the bitmap.
        if (bitmap == null) {
            super.finish();
            return;
        }

        imageDemo = new ImageDemo(BlendMish.this, bitmap);
        paintlayout.addView(imageDemo);

        // Sizes the layout to the scaled image, so the capture in getScreenShot1 has the image's
        // dimensions.
        paintlayout.getLayoutParams().width = bitmap.getWidth();
        paintlayout.getLayoutParams().height = bitmap.getHeight();


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights the back button first. The confirmation dialog then decides whether
                // anything is reset.
                ResetColour(v, true);
                resetMessage(v);
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog is shown before the work is posted. The delayed Runnable runs later
                // on the main thread, so the dialog and highlight can be drawn before capture and
                // saving block it.
                progressDialog = ProgressDialog.show(BlendMish.this, "Please Wait", "Image is processing");
                ResetColour(v, true);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Uri saveurl = saveBitmap(getScreenShot1());
                        // A result is set only when the PNG was saved and this app's activity is on
                        // top. The activity finishes either way.
                        if (saveurl != null && !isApplicationSentToBackground(BlendMish.this)) {
                            Intent intent = new Intent();
                            intent.putExtra("erase_image_blendmish", saveurl.toString());
                            setResult(Activity.RESULT_OK, intent);
                        }
                        finish();
                        ResetColour(v, false);
                        progressDialog.dismiss();
                    }
                }, 500);

            }
        });

        try {
            // When the flag was never stored this is null, `equals` throws, and the catch leaves
            // the help overlay visible.
            String helpscreen = GetSharedPreferenceHelp();
            if (helpscreen.equals("yes")) {
                closeHelp.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ee) {
        }

        closeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHelp.setVisibility(View.INVISIBLE);
                SetSharedPreferenceHelp("yes");
            }
        });

        seek_thresold.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colourBgAndSelected), PorterDuff.Mode.SRC_IN);
        seek_thresold.getThumb().setColorFilter(getResources().getColor(R.color.colourBgAndSelected), PorterDuff.Mode.SRC_IN);

        seek_thresold.setProgress(10);
        // With a maximum of 25, the progress that was set first (10) stays in range.
        seek_thresold.setMax(25);
        seek_thresold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below 5 are ignored, so the radius set from here stays between 5 and 25.
                if (progress >= 5) {
                    imageDemo.BrushSize(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    /**
     * With true, moves the highlight to the parent of `v`, which must be a RelativeLayout. With
     * false, it only clears the current highlight and keeps the reference.
     */
    public void ResetColour(View v, boolean isSelected) {
        if (isSelected) {
            if (currentSeletedLayout != null) {
                currentSeletedLayout.setBackgroundResource(R.color.button_default);
            }
            RelativeLayout parent = (RelativeLayout) v.getParent();
            currentSeletedLayout = parent;
            parent.setBackgroundResource(R.drawable.gradient_selected);
        } else {
            if (currentSeletedLayout != null) {
                currentSeletedLayout.setBackgroundResource(R.color.button_default);
            }
        }
    }


    /**
     * Draws the paint layout into a new ARGB bitmap of its measured size. Returns null if creation
     * or drawing throws, for example when the size is zero.
     */
    public Bitmap getScreenShot1() {
        Bitmap b = null;
        try {
            RelativeLayout v1 = findViewById(R.id.paintlayout);
            // Makes the layout's own background transparent, so the capture holds only the image
            // view's pixels.
            v1.setBackgroundColor(Color.TRANSPARENT);
            b = Bitmap.createBitmap(v1.getMeasuredWidth(), v1.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v1.draw(c);
        } catch (Exception e) {
            Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
        }
        // return the bitmap
        return b;
    }

    /**
     * Always writes the same file, so each save replaces the last. Returns null for a null or
     * recycled bitmap, or when the file cannot be written. Otherwise returns a file Uri, not the
     * MediaStore insert result.
     */
    public Uri saveBitmap(Bitmap bitmap) {
        Uri oriUri = null;

        if (bitmap == null || bitmap.isRecycled())
            return oriUri;

        // Every save goes to a fixed folder under external storage, which is created when missing.
        final File imageFile = new File(Environment.getExternalStorageDirectory() + "/Smarty/Temp");

        if (!imageFile.exists())
            imageFile.mkdirs();

        File mediaFile = new File(imageFile, String.format("%s_%d.png", "temp", 100));
        boolean del = false;
        // The old file is deleted and recreated. The FileOutputStream below truncates or creates
        // it either way.
        if (mediaFile.exists()) {
            del = mediaFile.delete();
        }
        if (del) {
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (FileOutputStream outputStream = new FileOutputStream(mediaFile)) {
            // PNG is lossless, so the quality argument has no effect. A false result means nothing
            // usable was written.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
                return oriUri;
        } catch (Exception e) {
            // The file could not be opened or written, so there is no Uri to hand back.
            return oriUri;
        }

        // Records the file in the MediaStore image table. The row Uri returned by insert is not
        // kept.
        final ContentValues values = new ContentValues(3);
        values.put(MediaStore.Images.Media.TITLE, "temp");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATA, mediaFile.getAbsolutePath());
        oriUri = Uri.fromFile(mediaFile.getAbsoluteFile());
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        System.out.println("imageFile" + mediaFile);

        return oriUri;
    }

    /**
     * Scales by the smaller of the two ratios, so the image fits inside the box and keeps its
     * aspect ratio. For example, 1000x2000 into 1080x2040 gives ratios 1.08 and 1.02; 1.02 wins,
     * so the result is 1020x2040.
     */
    public Bitmap resizeImageToNewSize(Bitmap mBitmap1, int screenwidth, int screenheight) {
        try {

            int width = mBitmap1.getWidth();
            int height = mBitmap1.getHeight();
            float scaleWidth = screenwidth;
            float scaleHeight = screenheight;
            // When the size already matches, the box size itself is used, and the image is copied
            // at its own size.
            if (height != screenheight || width != screenwidth) {
                scaleWidth = (float) screenwidth / width;
                scaleHeight = (float) screenheight / height;

                if (scaleWidth < scaleHeight)
                    scaleHeight = scaleWidth;
                else
                    scaleWidth = scaleHeight;

                scaleWidth = scaleWidth * width;
                scaleHeight = scaleHeight * height;
            }
            // Casts truncate, so a side can come out one pixel smaller than the exact product.
            return Bitmap.createScaledBitmap(mBitmap1, (int) scaleWidth, (int) scaleHeight, true);
        } catch (Exception imageError) {
            return mBitmap1;
        }
    }

    /**
     * Stores the help flag under "isWatchedHelpScreen". Only the value "yes" hides the overlay on
     * the next launch.
     */
    public void SetSharedPreferenceHelp(String helpscreenshow) {

        SharedPreferences shPref = getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPref.edit();

        editor.putString("isWatchedHelpScreen", helpscreenshow);
        editor.apply();
        editor.commit();
    }

    /**
     * Returns null when the flag was never stored.
     */
    public String GetSharedPreferenceHelp() {

        SharedPreferences pref = getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String checkFirst = pref.getString("isWatchedHelpScreen", null);
        System.out.println("!!!!!!!!!!!!! checkFirst " + checkFirst);
        return checkFirst;
    }

    public void resetMessage(final View v) {
        new AlertDialog.Builder(BlendMish.this)
                .setMessage("    Do you want to Reset ? ")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Adds a fresh view built from the unpainted scaled bitmap. It is
                                // added over the existing view, so the later one is what shows and
                                // gets touched.
                                imageDemo = new ImageDemo(BlendMish.this, bitmap);
                                paintlayout.addView(imageDemo);
                                // Clears the back button's highlight after 300 ms. Choosing "No"
                                // leaves it highlighted.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ResetColour(v, false);
                                    }
                                }, 300);
                            }
                        })
                .setNegativeButton("No", null)
                .show();

    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(BlendMish.this)
                .setMessage("    Do you want to exit ? ")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            // The activity finishes only after the user confirms.
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                .setNegativeButton("No", null)
                .show();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SharedPreferenceStore store = new SharedPreferenceStore(BlendMish.this);
        store.setTime(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferenceStore store = new SharedPreferenceStore(BlendMish.this);
        store.setTime(0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees both bitmaps' pixel memory and clears the fields, so nothing later draws a
        // recycled bitmap through them.
        if (screenshot != null) {
            screenshot.recycle();
            screenshot = null;
        }

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        RelativeLayout layout1 = findViewById(R.id.blendmish_layout);
        layout1.removeAllViewsInLayout();

        // Empties the app's whole cache directory, not just files made by this screen.
        deleteCache(this);

        Runtime.getRuntime().runFinalization();
        Runtime.getRuntime().gc();
    }

    /**
     * Any exception from the deletion is swallowed.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception ee) {
        }
    }

    /**
     * Deletes files and directories depth-first. Returns false for null, for a missing path, or as
     * soon as any child cannot be deleted, leaving the remaining entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }

            // The directory is now empty so delete it
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Methods for determine application is background or not of Activity
     *
     * @param context the context check project is background
     */
    public boolean isApplicationSentToBackground(final Context context) {
        // Returns true only when the top activity of the first running task reported belongs to
        // another package. An empty list or any exception gives false.
        try {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {

                final ComponentName topActivity = tasks.get(0).topActivity;
                if (!topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception ee) {
        }

        return false;
    }

}
