/*
 * Robolectric tests that start BlendMish on a generated two-colour PNG and then drive it through
 * touches, clicks, key presses, local broadcasts and lifecycle steps, checking bitmaps, layout,
 * dialogs, preferences and the returned result. Every start goes through start(Bitmap), which
 * writes the image to in.png in the files folder and passes its file Uri as a string in the
 * "image_Uri" extra. The tap, reddened and clickDialog helpers share one pattern: act on a view,
 * run the work posted to the main looper, then read a pixel or a result. Dialog clicks, broadcasts
 * and the done button post work, so each of those steps must be followed by idle or idleFor before
 * asserting.
 */
package com.dalladex.faceeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

/**
 * Each job of the paint screen, run through BlendMish as Robolectric starts it. The default screen
 * is 320x470 px at density 1, so an image is fitted into 320x370.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlendMishTest {

    /** An image whose left half is left and right half is right. */
    static Bitmap image(int width, int height, int left, int right) {
        // ARGB_8888 keeps the alpha channel, so a Color.TRANSPARENT half stays transparent through
        // the PNG file.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns below width / 2 take left: for width 320, columns 0 to 159 are left and
                // 160 onward right; for width 5, only columns 0 and 1 are left.
                image.setPixel(x, y, x < width / 2 ? left : right);
            }
        }
        return image;
    }

    /** Writes the image as a PNG file and starts BlendMish on its Uri. */
    static ActivityController<BlendMish> start(Bitmap image) throws IOException {
        // The file name never changes, so each start overwrites the input of the one before.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the decoded pixels match the built
            // ones.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return start(file);
    }

    static ActivityController<BlendMish> start(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlendMish.class)
                .putExtra("image_Uri", Uri.fromFile(file).toString());
        // setup runs the activity through create, start, resume and layout, so its views are
        // measured before a test touches them.
        return Robolectric.buildActivity(BlendMish.class, intent).setup();
    }

    /** A 320x370 image, red left of x = 160 and blue from it, that needs no scaling. */
    static BlendMish startRedBlue() throws IOException {
        // 320x370 is exactly the fitted area, so view coordinates equal image coordinates with no
        // scaling.
        return start(image(320, 370, Color.RED, Color.BLUE)).get();
    }

    /** Touches down at (x, y), waits holdMillis and lifts the finger there. */
    static void tap(ImageDemo view, float x, float y, long holdMillis) throws InterruptedException {
        // Both events carry time 0, so only the real sleep between the two dispatches separates
        // press from release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps so that the sample point (5 px right and down) is red, 3 px left of the blue border. */
    static void paintAcrossBorder(BlendMish activity) throws InterruptedException {
        tap(activity.imageDemo, 152, 100, 0);
    }

    static boolean reddened(Bitmap painted) {
        // (161, 105) is blue in the untouched image, 1 px right of the border at column 160, on
        // the same row as the sample point used by paintAcrossBorder.
        int pixel = painted.getPixel(161, 105);
        // An untouched blue pixel has red 0 and blue 255, so red above blue means red paint
        // reached it.
        return Color.red(pixel) > Color.blue(pixel);
    }

    static void clickDialog(int button) {
        // Only the most recently shown dialog is clicked, so each call must follow the click that
        // opened it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Running the looper lets the button's handler finish, for example adding a view or
        // finishing the activity, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheImageFittedIntoPaintlayout() throws IOException {
        BlendMish activity = start(image(80, 185, Color.RED, Color.BLUE)).get();

        RelativeLayout paintlayout = activity.findViewById(R.id.paintlayout);
        ImageDemo view = (ImageDemo) paintlayout.getChildAt(0);
        // 320 / 80 = 4 and 370 / 185 = 2: the smaller factor gives 160x370.
        assertEquals(160, view.bitmap.getWidth());
        // The height fills the 370 limit exactly because 185 * 2 = 370.
        assertEquals(370, view.bitmap.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, view.bitmap.getConfig());
        // The view paints on its own bitmap, so activity.bitmap keeps the unpainted pixels.
        assertNotSame(activity.bitmap, view.bitmap);
        // The layout shrinks to the fitted 160x370 image rather than filling the 320x370 area.
        assertEquals(160, paintlayout.getWidth());
        assertEquals(370, paintlayout.getHeight());
    }

    @Test
    public void aFileThatIsNotAnImageClosesTheActivity() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes());
        }

        // The text cannot be decoded as an image, so the activity has already started finishing
        // when setup returns.
        assertTrue(start(file).get().isFinishing());
    }

    @Test
    public void resizeKeepsTheAspectRatioAndTheSameSize() throws IOException {
        BlendMish activity = startRedBlue();

        // 100 / 200 = 0.5 and 100 / 100 = 1; the smaller factor 0.5 turns 200x100 into 100x50.
        Bitmap wide = activity.resizeImageToNewSize(image(200, 100, Color.RED, Color.BLUE), 100, 100);
        assertEquals(100, wide.getWidth());
        assertEquals(50, wide.getHeight());
        // Requested size equals the image size, so the factor is 1 and nothing changes.
        Bitmap same = activity.resizeImageToNewSize(image(30, 40, Color.RED, Color.BLUE), 30, 40);
        assertEquals(30, same.getWidth());
        assertEquals(40, same.getHeight());
    }

    @Test
    public void aShortTapPaintsTheSampledColourAcrossTheBorder() throws Exception {
        BlendMish activity = startRedBlue();
        assertFalse(reddened(activity.imageDemo.bitmap));

        paintAcrossBorder(activity);

        assertTrue(reddened(activity.imageDemo.bitmap));
        // The painting reached only the view's copy; the pixel in activity.bitmap is still blue.
        assertFalse(reddened(activity.bitmap));
    }

    @Test
    public void transparentPixelsLongPressesAndTapsPastTheEdgePaintNothing() throws Exception {
        BlendMish activity = start(image(320, 370, Color.TRANSPARENT, Color.BLUE)).get();
        ImageDemo view = activity.imageDemo;
        // An immutable copy taken before any touch is the reference that sameAs compares against.
        Bitmap before = view.bitmap.copy(Bitmap.Config.ARGB_8888, false);

        // (100, 100) is in the transparent left half, which shows a toast and leaves the bitmap as
        // it was.
        tap(view, 100, 100, 0);
        assertEquals("TRANSPARENT area touched", ShadowToast.getTextOfLatestToast());
        // Held past 200 ms, with blue sampled 2 px right of the transparent half.
        tap(view, 157, 100, 300);
        // x = 400 lies past the 320 px width of the image.
        tap(view, 400, 100, 0);

        assertTrue(before.sameAs(view.bitmap));
    }

    @Test
    public void theSeekBarSetsTheBrushRadiusFromFiveUp() throws IOException {
        BlendMish activity = startRedBlue();
        SeekBar seekBar = activity.findViewById(R.id.seek_thresold);
        // The starting progress of 10 matches the starting brush radius that
        // destroyEmptiesTheScreenAndTheCache reads.
        assertEquals(10, seekBar.getProgress());
        assertEquals(25, seekBar.getMax());

        seekBar.setProgress(20);
        assertEquals(20, activity.imageDemo.r);
        // Progress 3 is below 5, so the radius stays at the 20 set before.
        seekBar.setProgress(3);
        assertEquals(20, activity.imageDemo.r);
    }

    @Test
    public void aLocalBroadcastSetsTheBrushRadius() throws IOException {
        BlendMish activity = startRedBlue();

        // The radius arrives as the int extra "pos" of a "custom-message" local broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("custom-message").putExtra("pos", 17));
        // Local broadcasts are delivered through the main looper, so idle makes the receiver run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(17, activity.imageDemo.r);
    }

    @Test
    public void doneReturnsAPngOfThePaintedImage() throws Exception {
        BlendMish activity = startRedBlue();
        paintAcrossBorder(activity);

        activity.findViewById(R.id.done).performClick();
        // The save finishes within half a second of looper time, and idleFor runs the delayed work
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the file Uri as a string under "erase_image_blendmish".
        String path = Uri.parse(shadowOf(activity).getResultIntent().getStringExtra("erase_image_blendmish")).getPath();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Smarty/Temp/temp_100.png").getAbsolutePath(), path);
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(path));
        // The saved PNG keeps the full 320x370 size and the painted red pixel.
        assertEquals(320, saved.getWidth());
        assertEquals(370, saved.getHeight());
        assertTrue(reddened(saved));
    }

    @Test
    public void doneSetsNoResultWhileAnotherAppIsOnTop() throws IOException {
        BlendMish activity = startRedBlue();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("other.app", "other.app.Main");
        // The shadow ActivityManager now reports a running task whose top activity belongs to
        // another package.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        activity.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(activity.isFinishing());
        // The activity still finishes, but with RESULT_CANCELED rather than a result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void doneSetsNoResultWhenThePngCannotBeWritten() throws IOException {
        BlendMish activity = startRedBlue();
        // A file where the Smarty folder should be keeps Smarty/Temp/temp_100.png from being opened.
        new File(Environment.getExternalStorageDirectory(), "Smarty").createNewFile();

        activity.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // No result intent is set either, not even an empty one.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void resetStacksAFreshImageOnlyOnYes() throws Exception {
        BlendMish activity = startRedBlue();
        RelativeLayout paintlayout = activity.findViewById(R.id.paintlayout);
        paintAcrossBorder(activity);

        activity.findViewById(R.id.back).performClick();
        // The message is compared with its leading and trailing spaces exactly.
        assertEquals("    Do you want to Reset ? ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // Answering No leaves the painted ImageDemo as the only child.
        assertEquals(1, paintlayout.getChildCount());

        activity.findViewById(R.id.back).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Yes adds a fresh ImageDemo on top instead of replacing the painted one.
        assertEquals(2, paintlayout.getChildCount());
        ImageDemo top = (ImageDemo) paintlayout.getChildAt(1);
        assertFalse(reddened(top.bitmap));
        // The painted view beneath still holds the red paint.
        assertTrue(reddened(((ImageDemo) paintlayout.getChildAt(0)).bitmap));
    }

    @Test
    public void theHelpOverlayIsShownUntilTappedOnce() throws IOException {
        BlendMish activity = startRedBlue();
        View help = activity.findViewById(R.id.help);
        assertEquals(View.VISIBLE, help.getVisibility());

        help.performClick();

        assertEquals(View.INVISIBLE, help.getVisibility());
        // Tapping the overlay stores "yes" under "isWatchedHelpScreen" in the "FirstTimeOnly"
        // preferences.
        assertEquals("yes", activity.getSharedPreferences("FirstTimeOnly", 0).getString("isWatchedHelpScreen", null));
        // A second activity started in the same test reads that flag and opens with the overlay
        // hidden.
        assertEquals(View.INVISIBLE, startRedBlue().findViewById(R.id.help).getVisibility());
    }

    @Test
    public void theBackKeyExitsOnlyOnYes() throws IOException {
        BlendMish activity = startRedBlue();

        pressBack(activity);
        assertEquals("    Do you want to exit ? ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        pressBack(activity);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    static void pressBack(Activity activity) {
        // Both halves of the key press are sent, so the back handling runs whether it reacts to
        // the press or to the release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theStoredTimeIsResetOnCreateRestartAndResume() throws IOException {
        SharedPreferences time = RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferenceStore", 0);
        // commit writes at once, so the 5 is stored before the activity starts and can be seen
        // being reset.
        time.edit().putLong("time", 5).commit();
        ActivityController<BlendMish> controller = start(image(320, 370, Color.RED, Color.BLUE));
        // The default -1 tells a missing key apart from a stored 0.
        assertEquals(0, time.getLong("time", -1));

        // restart only applies to a stopped activity, so pause and stop come first.
        controller.pause().stop();
        time.edit().putLong("time", 5).commit();
        controller.restart();
        assertEquals(0, time.getLong("time", -1));

        // Pause alone is enough here, since resume follows directly without a stop.
        controller.pause();
        time.edit().putLong("time", 5).commit();
        controller.resume();
        assertEquals(0, time.getLong("time", -1));
    }

    @Test
    public void destroyEmptiesTheScreenAndTheCache() throws IOException {
        ActivityController<BlendMish> controller = start(image(320, 370, Color.RED, Color.BLUE));
        BlendMish activity = controller.get();
        ImageDemo view = activity.imageDemo;
        // A file inside a subfolder shows that the cache is emptied recursively, not just at its
        // top level.
        File nested = new File(activity.getCacheDir(), "a/b.tmp");
        nested.getParentFile().mkdirs();
        assertTrue(nested.createNewFile());

        controller.pause().stop().destroy();

        assertFalse(nested.exists());
        assertEquals(0, ((RelativeLayout) activity.findViewById(R.id.blendmish_layout)).getChildCount());
        assertNull(activity.bitmap);
        // The destroyed view no longer takes the radius from broadcasts.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("custom-message").putExtra("pos", 17));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy the broadcast no longer reaches the view, so its radius keeps the starting
        // 10.
        assertEquals(10, view.r);
        // deleteDir reports false for a folder that does not exist.
        assertFalse(BlendMish.deleteDir(new File(activity.getCacheDir(), "missing")));
    }
}
