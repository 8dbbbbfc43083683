/*
 * Drives FolderChooseActivity under Robolectric against two folders made in the test storage,
 * checking its folder list, thumbnail grid, confirm button and back prompt. Each test makes its
 * photos first, then calls open, which launches the activity for draw core order 1 and waits until
 * no progress dialog is showing, so the folder scan has ended before any view is read. Rows are
 * found by their shown text rather than by a fixed index. What the activity saved is read back
 * from the order 1 preferences. tearDown destroys the controller that open built last, so every
 * test must call open at least once.
 */
package com.melviren.livewallpaper.filesource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FolderChooseActivityTest {
    /**
     * Set by open and used by tearDown, which pauses, stops and destroys only the controller from
     * the latest open.
     */
    private ActivityController<FolderChooseActivity> mController;
    private FolderChooseActivity mActivity;
    /**
     * Created in setUp right after the test host is reset; tests add photos to these folders
     * before calling open.
     */
    private File mPictures;
    private File mCamera;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        mPictures = TestHost.storageFolder("Pictures");
        mCamera = TestHost.storageFolder("Camera");
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private void open() throws Exception {
        // Order 1 is the same preference set that savedFolders reads and that the tests seed
        // through FileUtils, so the activity and the test share one store.
        Intent intent = new Intent(TestHost.app(), FolderChooseActivity.class).putExtra(Constants.EXTRA_DRAWCORE_ORDER, 1);
        mController = Robolectric.buildActivity(FolderChooseActivity.class, intent).setup();
        mActivity = mController.get();
        // The scan shows a progress dialog, and the wait ends once the latest dialog is of another
        // kind or is no longer showing. This also lets a later dialog, such as the no-image
        // message, be read straight away.
        TestHost.waitUntil("the folder scan", 5000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
        });
    }

    private ListView list() {
        return mActivity.findViewById(R.id.list);
    }

    private GridView grid() {
        return mActivity.findViewById(R.id.grid);
    }

    /**
     * Rows show paths relative to external storage, so a folder at <storage>/Pictures is shown as
     * /Pictures.
     */
    private static String shownPath(File folder) {
        return folder.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
    }

    /**
     * The row text must start with the shown path followed by " (", so /Pic cannot match a row for
     * /Pictures. It throws if no row fits.
     */
    private int position(File folder) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (text(list().getAdapter().getView(i, null, list())).startsWith(shownPath(folder) + " (")) {
                return i;
            }
        }
        throw new AssertionError("no row for " + folder);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private View row(File folder) {
        // Each call asks the adapter for a new view, so state is always read from what the adapter
        // builds now, never from a held view.
        return list().getAdapter().getView(position(folder), null, list());
    }

    private String savedFolders() {
        // This is null when nothing has been saved. The tests treat a saved value as absolute
        // paths joined by commas.
        return Constants.getSharedPreferences(TestHost.app(), 1).getString(Constants.PREF_KEY_CUSTOMIZED_IMAGE_FOLDERS, null);
    }

    private View confirm() {
        // The confirm button sits in the action bar's custom view, not in the activity layout.
        return mActivity.getActionBar().getCustomView().findViewById(R.id.confirm);
    }

    @Test
    public void gridShowsTheFolderThumbnails() throws Exception {
        // A 400 by 300 photo is larger than a grid cell, so the thumbnail width shows whether
        // decoding sampled it down.
        TestHost.photo(mPictures, "green_photo.jpg", Color.GREEN, 400, 300);
        open();
        assertFalse(mActivity.isFinishing());

        // The grid fills after the scan has ended, so the test waits for its adapter to hold the
        // single photo.
        TestHost.waitUntil("the folder's photos", 5000, () -> grid().getAdapter() != null && grid().getAdapter().getCount() == 1);
        ImageView cell = (ImageView) grid().getAdapter().getView(0, null, grid());
        // The cell view exists before its bitmap does, so the test waits again for the drawable to
        // be set.
        TestHost.waitUntil("the thumbnail", 5000, () -> cell.getDrawable() instanceof BitmapDrawable);
        Bitmap thumbnail = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        assertTrue(TestHost.near(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2), Color.GREEN));
        // Sampled down towards the cell size, not the whole photo.
        assertTrue(thumbnail.getWidth() < 400);
    }

    @Test
    public void listsTheImageFoldersWithTheSavedOnesTickedAndShowsTheTappedOne() throws Exception {
        TestHost.photo(mPictures, "green_photo.jpg", Color.GREEN, 40, 30);
        TestHost.photo(mPictures, "blue_photo.jpg", Color.BLUE, 40, 30);
        TestHost.photo(mCamera, "red_photo.jpg", Color.RED, 40, 30);
        // Camera is seeded as the only saved folder before open, so the activity must start with
        // just that row ticked.
        FileUtils.setCustomizedSourceFoldersToPref(new ArrayList<>(Arrays.asList(mCamera)), TestHost.app(), 1);
        open();

        // There is one row per folder that holds photos, and each row's text carries the photo
        // count: 2 for Pictures and 1 for Camera.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(mActivity.getString(R.string.filesource_path, shownPath(mPictures), 2), text(row(mPictures)));
        assertEquals(mActivity.getString(R.string.filesource_path, shownPath(mCamera), 1), text(row(mCamera)));
        assertFalse(((CheckBox) row(mPictures).findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) row(mCamera).findViewById(R.id.checkbox)).isChecked());

        // Tapping Camera and then Pictures gives 1 and then 2 grid items. Getting 2 rather than 3
        // shows the grid is replaced, not appended to.
        list().performItemClick(null, position(mCamera), 0);
        assertEquals(1, grid().getAdapter().getCount());
        list().performItemClick(null, position(mPictures), 0);
        assertEquals(2, grid().getAdapter().getCount());
    }

    @Test
    public void confirmSavesTheTickedFoldersAndNeedsOne() throws Exception {
        TestHost.photo(mPictures, "green_photo.jpg", Color.GREEN, 40, 30);
        TestHost.photo(mCamera, "red_photo.jpg", Color.RED, 40, 30);
        open();

        // With nothing ticked the confirm button is hidden, but performClick still runs its
        // handler. The handler must toast the no-path error, save nothing and keep the activity
        // open.
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deselect_all));
        assertEquals(View.INVISIBLE, confirm().getVisibility());
        confirm().performClick();
        assertEquals(mActivity.getString(R.string.filesource_error_no_path), ShadowToast.getTextOfLatestToast());
        assertNull(savedFolders());
        assertFalse(mActivity.isFinishing());

        // Select all ticks both folders, so confirm saves two comma-separated absolute paths and
        // then finishes.
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_all));
        assertEquals(View.VISIBLE, confirm().getVisibility());
        confirm().performClick();
        assertEquals(2, savedFolders().split(",").length);
        assertTrue(savedFolders().contains(mPictures.getAbsolutePath()));
        assertTrue(savedFolders().contains(mCamera.getAbsolutePath()));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backAfterAChangeAsksFirst() throws Exception {
        TestHost.photo(mPictures, "green_photo.jpg", Color.GREEN, 40, 30);
        open();
        // With no change made, back finishes at once without asking.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());

        // The first instance is closed by hand before open builds a second one, because tearDown
        // only destroys the last controller.
        mController.pause().stop().destroy();
        open();
        // Ticking Pictures counts as a change, so back shows the unsaved-change dialog instead of
        // finishing. The positive button saves exactly that one path, with no comma, and then
        // finishes.
        row(mPictures).findViewById(R.id.checkbox).performClick();
        mActivity.onBackPressed();
        assertFalse(mActivity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.filesource_unsaved_path_change_msg), shadowOf(dialog).getMessage().toString());
        TestHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mPictures.getAbsolutePath(), savedFolders());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void withNoImageFolderItSaysSoAndCloses() throws Exception {
        // With no photos in either folder, the scan ends with the no-image dialog, and its
        // negative button closes the activity.
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.filesource_error_no_image), shadowOf(dialog).getMessage().toString());
        TestHost.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mActivity.isFinishing());
    }
}
