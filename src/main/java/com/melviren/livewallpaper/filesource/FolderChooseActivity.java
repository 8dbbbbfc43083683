/*
 * Lets the user pick which storage folders supply wallpaper images, saving the checked set to
 * preferences under the order given by the launching intent. onCreate inflates the layout and
 * starts AsyncLoadingProgress, which scans storage off the main thread and pre-checks folders
 * already saved for that order. When the scan ends, onGetFolderList builds a FolderAdapter
 * (checkable list) and an ImageAdapter (thumbnail grid) and binds both through setupAdapter.
 * Clicking a folder row points the grid at that folder. ImageAdapter hands thumbnail decoding to a
 * background handler thread, which posts finished bitmaps back to the main thread. Checkbox
 * changes report back through onSelectChange, which shows the confirm button and marks unsaved
 * changes for the back-press dialog.
 */
package com.melviren.livewallpaper.filesource;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.util.AnalysisUtils;
import com.melviren.livewallpaper.util.FileUtils;
import com.melviren.livewallpaper.util.FullThreadHandler;
import com.melviren.livewallpaper.util.ImageUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the int extra "extra_drawcore_order" from its intent; that order keys both the saved
 * folder preference and the logged analytics event.
 */
public class FolderChooseActivity extends Activity {

    private static final String TAG = "FolderChooseActivity";

    /**
     * Both adapters stay null until the folder scan delivers a non-empty list, so setupUI and
     * confirmSelection check mFolderAdapter before using them.
     */
    private FolderAdapter mFolderAdapter = null;
    private ImageAdapter mImageAdapter = null;
    private ImageView mConfirm;
    /**
     * Defaults to 0 when the extra is absent; the same value is used to read the saved folders in
     * doInBackground and to write them in confirmSelection.
     */
    private int mOrder;

    private AnalysisUtils mAnalysisUtils = null;
    /**
     * Set on every checkbox or select-all change and never cleared, so once anything changes, back
     * always asks before leaving.
     */
    private boolean mAnyChange = false;

    /**
     * The grid in the current content view; setupAdapter replaces it each time the layout is
     * reinflated.
     */
    GridView mGridView;
    /**
     * Derives the square cell size on every global layout as (grid width − 2 × gap) / columns,
     * e.g. (1080 − 2 × 8) / 3 = 354.67, cast to 354. setGridWidth only refreshes the grid when the
     * value changes, so the refresh it triggers does not loop.
     */
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mGridView != null) {
                        int gridWidth =
                                (int) ((mGridView.getWidth() - 2 * mGridGap) / mGridView.getNumColumns());
                        mImageAdapter.setGridWidth(gridWidth);
                    }
                }
            };
    /**
     * Gap in pixels, read in onCreate before setupUI so the layout listener never divides with an
     * unset value.
     */
    private float mGridGap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        mGridGap = resources.getDimension(R.dimen.grid_h_gap);
        // At this point no adapters exist yet, so setupUI only inflates the layout; the list and
        // grid are bound later by onGetFolderList.
        setupUI();
        mOrder = getIntent().getIntExtra("extra_drawcore_order", 0);
        mAnalysisUtils =
                new AnalysisUtils(this, mOrder);
        // The scan runs off the main thread behind a non-cancelable progress dialog; the task
        // holds the activity only weakly.
        AsyncLoadingProgress asyncLoadingProgress = new AsyncLoadingProgress(this);
        asyncLoadingProgress.execute();
        // Replaces the action bar content with a custom view; the activity finishes if there is no
        // action bar or inflater.
        showActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mImageAdapter is null if the scan found no folders or never finished, hence the check
        // before releasing its loading handler.
        if (mImageAdapter != null) {
            mImageAdapter.release();
        }
    }

    private void showActionBar() {
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ActionBar actionBar = getActionBar();
        if (actionBar == null || inflater == null) {
            finish();
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // MATCH_PARENT on both axes lets the custom view fill the whole action bar.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        @SuppressLint("InflateParams")
        View customView = inflater.inflate(R.layout.action_bar_with_confirm, null);
        actionBar.setCustomView(customView, layout);
        mConfirm = customView.findViewById(R.id.confirm);
        ImageView back = customView.findViewById(R.id.back);
        TextView path = customView.findViewById(R.id.path);
        path.setText(R.string.settings_file_source_customize);
        // The back arrow is hidden, so leaving goes through onBackPressed and its unsaved-change
        // dialog.
        back.setVisibility(View.GONE);
        // Only the confirm button saves; onSelectChange toggles its visibility as the checked
        // count moves between zero and nonzero.
        mConfirm.setOnClickListener(v -> confirmSelection());
    }

    private void confirmSelection() {
        // Does nothing before the scan has built the folder adapter.
        if (mFolderAdapter != null) {
            ArrayList<File> selectedFolders = mFolderAdapter.getSelectedFilePaths();
            // getSelectedFilePaths returns null rather than an empty list when nothing is checked,
            // so both cases are tested; the activity stays open after the toast.
            if (selectedFolders == null || selectedFolders.size() <= 0) {
                Toast.makeText(this, R.string.filesource_error_no_path, Toast.LENGTH_SHORT).show();
            } else {
                // Saves under mOrder, the same key doInBackground reads, so reopening the screen
                // shows these folders checked.
                FileUtils.setCustomizedSourceFoldersToPref(selectedFolders, this, mOrder);
                if (mAnalysisUtils != null) {
                    mAnalysisUtils.logEvent(TAG, mOrder, "Pick folders", selectedFolders.size());
                }
                // Finishing only after the save means an empty selection never closes the screen
                // through this path.
                finish();
            }
        }
    }

    /**
     * selectCount comes from FolderAdapter.onSelectionChanged. INVISIBLE rather than GONE keeps
     * the button's space in the action bar.
     */
    private void onSelectChange(int selectCount) {
        if (mConfirm != null) {
            mConfirm.setVisibility((selectCount > 0) ? View.VISIBLE : View.INVISIBLE);
        }
        mAnyChange = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when the activity handles the change itself instead of being recreated. The layout
        // is reinflated for the new configuration, and the existing adapters are rebound, so check
        // marks and the displayed folder survive.
        setupUI();
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes, OK runs confirmSelection (which may only toast if nothing is
        // checked) and No closes without saving. The dialog cannot be dismissed any other way, so
        // the user must choose.
        if (mAnyChange) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.filesource_unsaved_path_change_title);
            builder.setMessage(R.string.filesource_unsaved_path_change_msg);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> confirmSelection());
            builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
                super.onBackPressed();
            });
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    private void setupUI() {
        // Reinflating drops the old list and grid views, so any existing adapters must be attached
        // to the new ones.
        setContentView(R.layout.layout_folder_choose);
        if (mFolderAdapter != null) {
            setupAdapter(mFolderAdapter, mImageAdapter);
        }
    }

    /**
     * Binds both adapters to the views of the current layout and moves the layout listener onto
     * the new grid. Called after the first scan and again after each reinflation.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupAdapter(FolderAdapter folderAdapter, ImageAdapter imageAdapter) {
        mFolderAdapter = folderAdapter;
        mImageAdapter = imageAdapter;

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(mFolderAdapter);
        // The folder adapter doubles as the row click listener, so a row click shows that folder
        // in the grid and highlights it.
        listView.setOnItemClickListener(mFolderAdapter);

        // Detaches the listener that the previous grid view added. setContentView has already
        // detached that grid, so the listener is taken off the window's observer, where it was
        // added, and only the current grid reports layout changes.
        if (mGridView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver()
                         .removeOnGlobalLayoutListener(mGlobalLayoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver()
                         .removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }
        }
        mGridView = findViewById(R.id.grid);
        // The image adapter is both the grid's data source and its click handler, which opens the
        // tapped image.
        mGridView.setAdapter(mImageAdapter);
        mGridView.setOnItemClickListener(mImageAdapter);
        // Makes the new grid report its size so the cell width matches the current column count
        // and gap.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    /**
     * Receives the scan result on the main thread. A null or empty list leads to a dialog whose
     * only button finishes the activity.
     */
    private void onGetFolderList(ArrayList<FileUtils.ImageFolder> folders) {
        if (folders != null && folders.size() > 0) {
            mFolderAdapter = new FolderAdapter(this, folders);
            mImageAdapter = new ImageAdapter(this);
            if (folders != null && folders.size() > 0) {
                // The grid starts on the first folder, which matches FolderAdapter's initial
                // highlighted row of 0.
                File fileFolder = folders.get(0).getFile();
                mImageAdapter.setFolderPath(fileFolder);
            }
            setupAdapter(mFolderAdapter, mImageAdapter);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(android.R.string.dialog_alert_title);
            builder.setMessage(R.string.filesource_error_no_image);
            builder.setCancelable(false);
            // Finishing from the button is the only way out, since the dialog is not cancelable
            // and ignores outside touches.
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Called from FolderAdapter when a row or its checkbox is clicked; ignored before the image
     * adapter exists.
     */
    private void setGridFolder(File path) {
        if (mImageAdapter != null) {
            mImageAdapter.setFolderPath(path);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_picker, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Select all and deselect all set every folder's check and go through onSelectChange, so
        // they also show or hide confirm and mark the screen as changed.
        if (id == R.id.menu_deselect_all || id == R.id.menu_select_all) {
            if (mFolderAdapter != null) {
                mFolderAdapter.selectAll((item.getItemId() == R.id.menu_select_all));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the image files of one folder as square thumbnails and delegates decoding to
     * ImageLoadingHandler, which writes each bitmap back into the shared SingleImageGrid item.
     */
    private static class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context mContext;
        private ArrayList<SingleImageGrid> mItems = new ArrayList<>();
        private File mFolder;
        /**
         * Static so the static ImageLoadingHandler can read it as the decode target size. It
         * starts at 500, is reset from the grid_width dimension in the constructor, and is then
         * updated by the layout listener.
         */
        static int sGridWidth = 500;
        private ImageLoadingHandler mImageLoadingHandler;

        ImageAdapter(Context context) {
            mContext = context;
            sGridWidth = (int) mContext.getResources().getDimension(R.dimen.grid_width);
            // Each adapter owns one loading thread, created with priority 5 and released in
            // onDestroy.
            mImageLoadingHandler = ImageLoadingHandler.newHandler(
                    "ImageLoadingHandlerThread", 5);
        }

        /**
         * Returns true only when the width changed; that refresh lets getView resize recycled
         * cells.
         */
        boolean setGridWidth(int width) {
            if (sGridWidth != width) {
                sGridWidth = width;
                if (Constants.DEBUG) {
                    Log.i(TAG, "ImageLoadingHandlerThread sGridWidth = " + sGridWidth);
                }
                notifyDataSetChanged();
                return true;
            }
            return false;
        }

        void release() {
            mImageLoadingHandler.release();
        }

        /**
         * Ignores null and the folder already shown, so clicking the highlighted row again does
         * not reload or drop cached thumbnails.
         */
        void setFolderPath(File path) {
            if (path == null) {
                return;
            }

            if (mFolder != null && !TextUtils.isEmpty(mFolder.getAbsolutePath()) &&
                    mFolder.getAbsolutePath().equals(path.getAbsolutePath())) {
                return;
            }

            if (Constants.DEBUG) {
                Log.i(TAG, "Change GridAdapter's folder to " + path.getAbsolutePath());
            }
            mFolder = path;
            ArrayList<File> folders = new ArrayList<>();
            // Only files that FileUtils.isImage accepts become grid items; others found in the
            // folder are skipped.
            FileUtils.loadFileFromDir(mFolder, folders, false, -1);

            mItems.clear();
            if (folders.size() > 0) {
                for (File file : folders) {
                    if (FileUtils.isImage(file)) {
                        SingleImageGrid image = new SingleImageGrid(file);
                        mItems.add(image);
                    }
                }
            }
            // Drops every queued load request for views of the previous folder before the item
            // list is replaced.
            mImageLoadingHandler.removeCallbacksAndMessages(null);
            if (Constants.DEBUG) {
                Log.d(TAG, "ImageLoadingHandler removeCallbacksAndMessages called");
            }
            // The handler gets its own copy of the list. updateItems recycles the bitmaps of the
            // previous items, which are no longer referenced after mItems was cleared.
            mImageLoadingHandler.updateItems(new ArrayList<>(mItems));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return mItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the adapters use only positions.
            return 0;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell where possible and resets its layout params when its current
            // width differs from sGridWidth. An unlaid-out view has width 0, so it also gets new
            // params.
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(sGridWidth, sGridWidth));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
                int viewWidth = imageView.getWidth();
                if (viewWidth != sGridWidth) {
                    imageView.setLayoutParams(new GridView.LayoutParams(sGridWidth, sGridWidth));
                }
            }

            SingleImageGrid item = (SingleImageGrid) getItem(position);
            // The tag links the view to its item. The loader reads it to choose the file, and the
            // UI runnable compares it to detect that the view was reused for another position.
            imageView.setTag(item);
            Bitmap bitmap = item.getBitmap();
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // Shows a placeholder and queues a load keyed by the view's hash code.
                // removeMessages drops an earlier request for the same view, and the front of the
                // queue makes the most recently bound cells load first.
                imageView.setImageResource(R.drawable.ic_file);
                Message msg = new Message();
                msg.what = imageView.hashCode();
                msg.obj = imageView;
                mImageLoadingHandler.removeMessages(msg.what);
                mImageLoadingHandler.sendMessageAtFrontOfQueue(msg);
                if (Constants.DEBUG) {
                    Log.d(TAG, "ImageLoadingHandler sendMessageAtFrontOfQueue called, what = " +
                            msg.what);
                }
            }
            return imageView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SingleImageGrid item = (SingleImageGrid) getItem(position);
            if (item != null) {
                // Opens the tapped image through ImageUtils.viewImage with 0 as its last argument.
                ImageUtils.viewImage(mContext, item.mFile.getAbsolutePath(), 0);
            }
        }

        /**
         * Cache slot for one image file. The soft reference lets the garbage collector reclaim
         * thumbnails under memory pressure, after which getBitmap returns null and the next
         * getView queues a fresh decode.
         */
        private static class SingleImageGrid {
            File mFile;
            private SoftReference<Bitmap> mBitmapReference = null;

            SingleImageGrid(File file) {
                mFile = file;
            }

            /**
             * Passing null clears the slot. A non-null bitmap is stored only when no live bitmap
             * is already held, so an existing one is kept. The argument is always returned,
             * whether or not it was stored.
             */
            Bitmap setBitmap(Bitmap bitmap) {
                if (bitmap == null) {
                    mBitmapReference = null;
                } else {
                    if (mBitmapReference == null || mBitmapReference.get() == null) {
                        mBitmapReference = new SoftReference<>(bitmap);
                    }
                }
                return bitmap;
            }

            Bitmap getBitmap() {
                return (mBitmapReference != null) ? mBitmapReference.get() : null;
            }
        }

        private static class ImageLoadingHandler extends FullThreadHandler {
            private static final int MSG_LOAD_IMAGE = 0;
            /**
             * Bytes per megabyte, used only for the debug memory estimate.
             */
            private static final float MB_RATIO = 1024.0f * 1024.0f;

            /**
             * Written from the main thread in updateItems and read on the loader thread for
             * index-based loads, so both accesses hold mItemLock.
             */
            private ArrayList<SingleImageGrid> mItems;
            private final Object mItemLock = new Object();
            private Handler mUIHandler = new Handler(Looper.getMainLooper());
            /**
             * Debug-only estimate of decoded bitmap memory, reset whenever the item list changes.
             */
            private float mAllocatedMemory = 0.0f;

            protected ImageLoadingHandler(HandlerThread thread) {
                super(thread);
            }

            public static ImageLoadingHandler newHandler(
                    String handlerThreadName, int priority) {
                return new ImageLoadingHandler(
                        FullThreadHandler.createThread(handlerThreadName, priority));
            }

            /**
             * Recycles every still-cached bitmap of the outgoing list before swapping in the new
             * one; bitmaps that were already collected are skipped because getBitmap returns null.
             */
            void updateItems(ArrayList<SingleImageGrid> items) {
                synchronized (mItemLock) {
                    mAllocatedMemory = 0.0f;
                    if (mItems != null && mItems.size() > 0) {
                        for (SingleImageGrid image : mItems) {
                            Bitmap bitmap = image.getBitmap();
                            image.setBitmap(null);
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }
                    }
                    mItems = items;
                }
                if (Constants.DEBUG) {
                    Log.d(TAG, "ImageLoadingHandler updateItems finished");
                }
            }

            /**
             * Handles two kinds of request. MSG_LOAD_IMAGE uses arg1 as an index into mItems and
             * only fills the cache. Any other what carries an ImageView in obj, decodes that
             * view's item, and then updates the view.
             */
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "ImageLoadingHandler receive message "
                                + msg.what + " arg1:" + msg.arg1 + " obj:" + msg.obj);
                    }
                    if (msg.what == MSG_LOAD_IMAGE) {
                        SingleImageGrid item = null;
                        synchronized (mItemLock) {
                            // Out-of-range indexes and an unset list are ignored.
                            if (mItems != null && (msg.arg1 >= 0 && msg.arg1 < mItems.size())) {
                                item = mItems.get(msg.arg1);
                            }
                        }
                        if (item != null) {
                            Bitmap bitmap = item.getBitmap();
                            if (bitmap == null) {
                                try {
                                    // A decode that throws OutOfMemoryError leaves the bitmap
                                    // null, so that item simply stays uncached.
                                    bitmap = item.setBitmap(
                                            ImageUtils.decodeSampledBitmapFromFile(
                                                    item.mFile.getAbsolutePath(),
                                                    sGridWidth, sGridWidth, false));
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                                if (Constants.DEBUG && bitmap != null) {
                                    // Estimates 4 bytes per pixel, e.g. 354 × 354 × 4 / 1048576 ≈
                                    // 0.478 MB added per thumbnail.
                                    mAllocatedMemory += bitmap.getWidth() *
                                            bitmap.getHeight() * 4 / MB_RATIO;
                                    Log.i(TAG, String.format(Locale.US,
                                            "ImageLoadingHandler mAllocatedMemory=%.3f",
                                            mAllocatedMemory));
                                }
                            }
                        }
                    } else {
                        ImageView imageView = (ImageView) msg.obj;
                        // The item comes from the view's tag at the moment this message runs,
                        // which may differ from the item that was bound when it was queued.
                        SingleImageGrid item = (SingleImageGrid) imageView.getTag();
                        if (item != null) {
                            Bitmap bitmap = item.getBitmap();
                            if (bitmap == null) {
                                try {
                                    // Decodes at roughly the current cell size so the grid never
                                    // holds full-resolution images.
                                    bitmap = ImageUtils.decodeSampledBitmapFromFile(
                                            item.mFile.getAbsolutePath(), sGridWidth, sGridWidth, false);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                                if (bitmap != null) {
                                    item.setBitmap(bitmap);
                                }
                                if (Constants.DEBUG && bitmap != null) {
                                    mAllocatedMemory += bitmap.getWidth() *
                                            bitmap.getHeight() * 4 / MB_RATIO;
                                    Log.i(TAG, String.format(Locale.US,
                                            "ImageLoadingHandler mAllocatedMemory=%.3f",
                                            mAllocatedMemory));
                                }
                            }
                            if (bitmap != null) {
                                // Views may only be touched on the main thread, so the result is
                                // applied there.
                                mUIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checks identity because the view may have been rebound
                                        // to another image while decoding. The bitmap is then read
                                        // again from the item, since the soft reference may have
                                        // been cleared meanwhile.
                                        if (item == imageView.getTag()) {
                                            Bitmap bitmap = item.getBitmap();
                                            if (bitmap != null) {
                                                imageView.setImageBitmap(bitmap);
                                                if (Constants.DEBUG) {
                                                    Log.w(TAG, "ImageLoadingHandler set bitmap for path:"
                                                            + item.mFile.getAbsolutePath());
                                                }
                                                return;
                                            }
                                        }
                                        if (Constants.DEBUG) {
                                            Log.w(TAG, "ImageLoadingHandler different path "
                                                    + item.mFile.getAbsolutePath()
                                                    + " " +
                                                    imageView.getTag());
                                        }
                                    }
                                });
                            }
                        }
                        // View requests are fully handled here and never reach the base handler.
                        return;
                    }
                }

                // Only MSG_LOAD_IMAGE requests and null messages reach the base handler.
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Shows scanned folders as checkable rows with an image count, tracking both which folders are
     * checked (the selection to save) and which row is highlighted (the folder shown in the grid).
     */
    private static class FolderAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private ArrayList<FileUtils.ImageFolder> mItems = null;
        private FolderChooseActivity mFolderChooseActivity;
        private int mSmallIconSize = 0;
        /**
         * Index of the highlighted row; it starts at 0 to match the first folder, which
         * onGetFolderList loads into the grid.
         */
        private int mSelectedItem = 0;
        private int mHighLightColor = 0;
        private int mNonHighLightColor = 0;
        /**
         * Maps storage root paths to icons. A matching root is stripped from the displayed path
         * and replaced by its icon.
         */
        HashMap<String, Integer> mFilePathReplacement = new HashMap<>();

        FolderAdapter(FolderChooseActivity context, ArrayList<FileUtils.ImageFolder> items) {
            mFolderChooseActivity = context;
            mItems = items;
            mSmallIconSize = mFolderChooseActivity.getResources().getDimensionPixelSize(
                    R.dimen.small_icon_size);
            File externalRoot = Environment.getExternalStorageDirectory();
            if (externalRoot != null && externalRoot.exists() &&
                    externalRoot.isDirectory()) {
                // The primary external storage root is shown with the internal-storage icon.
                mFilePathReplacement.put(externalRoot.getAbsolutePath(), R.drawable.ic_internal);
            }
            String externalSDCardPath = FileUtils.getSDCardPath(context);
            if (!TextUtils.isEmpty(externalSDCardPath)) {
                File file = new File(externalSDCardPath);
                if (file.exists() && file.isDirectory()) {
                    // The path from FileUtils.getSDCardPath is registered only if it exists as a
                    // directory.
                    mFilePathReplacement.put(file.getAbsolutePath(), R.drawable.ic_sd);
                }
            }
            mHighLightColor = mFolderChooseActivity.getResources().
                    getColor(R.color.theme_primary);
            mNonHighLightColor = mFolderChooseActivity.getResources().
                    getColor(R.color.action_item_bkg_null);
        }

        void selectAll(boolean isCheck) {
            // An empty list is left untouched, and no selection change is reported.
            if (mItems.size() > 0) {
                for (FileUtils.ImageFolder item : mItems) {
                    item.setCheck(isCheck);
                }
                onSelectionChanged();
                notifyDataSetChanged();
            }
        }

        /**
         * Returns null rather than an empty list when nothing is checked; confirmSelection relies
         * on testing for both.
         */
        ArrayList<File> getSelectedFilePaths() {
            if (mItems.size() > 0) {
                ArrayList<File> files = new ArrayList<>();
                for (FileUtils.ImageFolder file : mItems) {
                    if (file.isCheck()) {
                        files.add(file.getFile());
                    }
                }
                if (files.size() > 0) {
                    return files;
                }
            }
            return null;
        }

        /**
         * Counts checked folders and reports the count to the activity, which updates the confirm
         * button and marks the screen changed.
         */
        private void onSelectionChanged() {
            int selectionCount = 0;
            if (mItems.size() > 0) {
                for (FileUtils.ImageFolder item : mItems) {
                    if (item.isCheck()) {
                        selectionCount++;
                    }
                }
                mFolderChooseActivity.onSelectChange(selectionCount);
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return mItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private void highlightChange(int position) {
            FileUtils.ImageFolder item = (FileUtils.ImageFolder) getItem(position);
            // Ignores invalid positions and the row that is already highlighted, so redundant
            // clicks do not refresh the list.
            if (item != null && mSelectedItem != position) {
                mSelectedItem = position;
                notifyDataSetChanged();
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mFolderChooseActivity, R.layout.list_item_text_checkbox,
                        null);
            }
            final FileUtils.ImageFolder item = (FileUtils.ImageFolder) getItem(position);
            if (item != null) {
                final CheckBox checkbox = convertView.findViewById(R.id.checkbox);
                checkbox.setChecked(item.isCheck());
                // Toggling a checkbox also highlights its row and shows that folder in the grid,
                // by calling onItemClick with null parent and view.
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.setCheck(!item.isCheck());
                        checkbox.setChecked(item.isCheck());
                        onSelectionChanged();
                        onItemClick(null, null, position, 0);
                    }
                });
                checkbox.setVisibility(View.VISIBLE);

                // Width of the enlarged checkbox hit area, 1.2 × the icon size, e.g. 40 px gives
                // 48 px.
                int sizeValue = (int) (mSmallIconSize * 1.2);
                ImageView imageView = convertView.findViewById(R.id.image);
                TextView textView = convertView.findViewById(R.id.text);
                String path = item.getFile().getAbsolutePath();
                // Takes the first root that the path contains, in map iteration order, removes it
                // from the displayed text, and shows its icon.
                for (String repacementPath : mFilePathReplacement.keySet()) {
                    if (path.contains(repacementPath)) {
                        path = path.replace(repacementPath, "");
                        imageView.setImageResource(mFilePathReplacement.get(repacementPath));
                        break;
                    }
                }
                textView.setText(mFolderChooseActivity.getString(R.string.filesource_path, path,
                        item.getImageCount()));
                // The rectangle is in row coordinates from the top-left corner. Touches inside it,
                // e.g. 48 × 120 px for a 40 px icon, are forwarded to the checkbox to enlarge its
                // target.
                Rect delegateArea = new Rect(0, 0, sizeValue, mSmallIconSize * 3);
                TouchDelegate touchDelegate =
                        new TouchDelegate(delegateArea, checkbox);
                convertView.setTouchDelegate(touchDelegate);

                TextView secondTextView = convertView.findViewById(R.id.second);
                secondTextView.setVisibility(View.GONE);
                // Only the highlighted row gets the theme color; the rest use the neutral
                // background.
                convertView.setBackgroundColor(
                        (mSelectedItem == position) ? mHighLightColor : mNonHighLightColor);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileUtils.ImageFolder item = (FileUtils.ImageFolder) getItem(position);
            if (item != null) {
                mFolderChooseActivity.setGridFolder(item.getFile());
            }
            highlightChange(position);
        }
    }

    /**
     * Scans storage for image folders and pre-checks those already saved for the activity's order,
     * then hands the list to onGetFolderList on the main thread.
     */
    static class AsyncLoadingProgress extends AsyncTask<Void, Void, ArrayList<FileUtils.ImageFolder>> {
        private ProgressDialog mProgressDialog = null;
        /**
         * Weak so a running scan does not keep a finished activity alive; each step does nothing
         * if the activity is gone.
         */
        private WeakReference<FolderChooseActivity> mFolderChooseActivity = null;

        AsyncLoadingProgress(FolderChooseActivity activity) {
            mFolderChooseActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            FolderChooseActivity activity = mFolderChooseActivity.get();
            if (activity != null) {
                mProgressDialog =
                        ProgressDialog.show(activity, activity.getString(R.string.filesource_scan_title),
                                activity.getString(R.string.filesource_scan_message), true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected ArrayList<FileUtils.ImageFolder> doInBackground(Void... voids) {
            FolderChooseActivity activity = mFolderChooseActivity.get();
            if (activity != null) {
                // Indexes folders by absolute path so saved folders can be matched to scanned
                // ones. Saved folders that no longer exist or were not found by the scan are
                // skipped.
                ArrayList<FileUtils.ImageFolder> folders = FileUtils.getStorageFolders(activity);
                if (folders != null && folders.size() > 0) {
                    HashMap<String, FileUtils.ImageFolder> map = new HashMap<>(folders.size());
                    for (FileUtils.ImageFolder folder : folders) {
                        map.put(folder.getFile().getAbsolutePath(), folder);
                    }
                    ArrayList<File> checkFolders =
                            FileUtils.getCustomizedSourceFoldersFromPref(activity, activity.mOrder);
                    if (checkFolders != null && checkFolders.size() > 0) {
                        for (File file : checkFolders) {
                            if (file != null && file.exists()) {
                                FileUtils.ImageFolder imageFolder =
                                        map.get(file.getAbsolutePath());
                                if (imageFolder != null) {
                                    imageFolder.setCheck(true);
                                }
                            }
                        }
                    }
                }
                // A null or empty result is still returned; onGetFolderList then shows the
                // no-image dialog.
                return folders;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<FileUtils.ImageFolder> folders) {
            // Any exception from dismiss is printed and ignored, so the result is still delivered
            // to the activity.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mProgressDialog = null;
            }
            FolderChooseActivity activity = mFolderChooseActivity.get();
            if (activity != null) {
                activity.onGetFolderList(folders);
            }
            // Drops the reference once the result is delivered; the task does not run again.
            mFolderChooseActivity = null;
        }
    }
}
