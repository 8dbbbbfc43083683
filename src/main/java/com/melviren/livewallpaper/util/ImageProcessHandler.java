/*
 * Loads wallpaper images on a background thread and pushes them into native code. Rescan messages
 * rebuild the shared image list, either by scanning directory Files or by querying the photo
 * provider. Load messages repeatedly decode the next usable image, draw its caption into a pixel
 * array and hand both to the native helper while it reports a need. The list and its read cursor
 * are shared with other threads, so both are only swapped or moved under mImagePathsLock. A
 * provider rescan resets the cursor, clears unused native images and then queues a load; after ten
 * failed loads, warning images fill whatever the native helper still needs.
 */
package com.melviren.livewallpaper.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.db.ImageData;
import com.melviren.livewallpaper.db.PhotoProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

class ImageProcessHandler extends FullThreadHandler {

    private static final String TAG = "ImageProcessHandler";
    /**
     * Message codes are zero or negative, because handleMessage sends every positive what straight
     * to the load loop.
     */
    public static final int MSG_RESCAN_IMAGE = -1;
    public static final int MSG_RESCAN_IMAGE_FROM_PROVIDER = -3;
    private static final int MSG_START_LOAD_IMAGE = -2;
    /**
     * Replaced as a whole under mImagePathsLock, never edited in place, so a reader holding the
     * lock sees one complete list.
     */
    private ArrayList<ImageData> mImagePaths = new ArrayList<>();
    private final Object mImagePathsLock = new Object();
    /**
     * Index of the next entry getNextImagePath reads; it may point past the end after a rescan and
     * is wrapped there.
     */
    private int mCurrentImage = 0;
    private DrawCore mDrawCore;

    private ImageProcessHandler(HandlerThread handlerThread, DrawCore drawCore) {
        super(handlerThread);
        mDrawCore = drawCore;
    }

    public static ImageProcessHandler newHandler(DrawCore drawCore, String handlerName, int priority) {
        return new ImageProcessHandler(createThread(handlerName, priority), drawCore);
    }

    public void sendLoadImageMessage() {
        // Removing first collapses repeated requests into a single pending load.
        removeMessages(MSG_START_LOAD_IMAGE);
        sendEmptyMessage(MSG_START_LOAD_IMAGE);
    }

    @Override
    public void handleMessage(Message msg) {
        if (Constants.DEBUG) {
            Log.d(TAG, "handleMessage what = " + msg.what);
        }
        // Any positive what starts the same load loop as MSG_START_LOAD_IMAGE.
        if (msg.what > 0) {
            tryLoadImageToNative(msg.what);
        } else {
            switch (msg.what) {
                case MSG_START_LOAD_IMAGE:
                    tryLoadImageToNative(0);
                    break;
                case MSG_RESCAN_IMAGE:
                    // obj must be a list of directory Files; other objects are ignored. The cursor
                    // is not reset here, so getNextImagePath wraps it if the new list is shorter.
                    if (msg.obj != null && msg.obj instanceof ArrayList) {
                        final long START_TIME = Constants.systemNanoTime();
                        ArrayList<ImageData> arrayList = new ArrayList<>();
                        ArrayList imagePaths = (ArrayList) msg.obj;
                        ArrayList<File> validImages = new ArrayList<>();
                        if (imagePaths != null && imagePaths.size() > 0) {
                            for (File imagePath : (ArrayList<File>) imagePaths) {
                                FileUtils.loadFileFromDir(imagePath, validImages, true, 100);
                            }
                        }
                        if (validImages.size() > 0) {
                            for (File file : validImages) {
                                // Files for which getTempImageData returns null are left out of
                                // the new list.
                                ImageData imageData = ImageData.getTempImageData(file);
                                if (imageData != null) {
                                    arrayList.add(imageData);
                                }
                            }
                        }

                        synchronized (mImagePathsLock) {
                            mImagePaths = arrayList;
                        }
                        if (Constants.DEBUG) {
                            Log.i(TAG, String.format("Scan image success via mImageLoadingThread, consume time : %.3f", (Constants.systemNanoTime() - START_TIME) / Constants.REVERSE_NANO));
                        }
                    }
                    break;
                case MSG_RESCAN_IMAGE_FROM_PROVIDER:
                    if (Constants.DEBUG) {
                        Log.d(TAG, "MSG_RESCAN_IMAGE_FROM_PROVIDER called");
                    }
                    // release() may have cleared the draw core while this message was taken.
                    if (mDrawCore == null) break;
                    ContentResolver cr = mDrawCore.getContext().getContentResolver();
                    Cursor cursor;
                    String order;

                    // The preference is stored as a string: "1" orders oldest first, anything else
                    // newest first, and the default "0" gives newest first.
                    int latestSort = 0;
                    if (mDrawCore != null && mDrawCore.mPreferenceTracker != null && mDrawCore.mPreferenceTracker.getSharedPreferences() != null) {
                        latestSort = Integer.valueOf(mDrawCore.mPreferenceTracker.getSharedPreferences().getString("pref_file_sort", "0"));
                    }
                    if (latestSort == 1) {
                        order = "date ASC";
                    } else {
                        order = "date DESC";
                    }
                    if (Constants.DEBUG) {
                        Log.i(TAG, "MSG_RESCAN_IMAGE_FROM_PROVIDER with sort : " + order);
                    }
                    cursor = cr.query(PhotoProvider.CONTENT_URI_PHOTO, null, null, null, order);
                    if (cursor != null) {
                        ArrayList<ImageData> arrayList = ImageData.getImageDataFromCursor(cursor);
                        if (cursor != null && !cursor.isClosed()) cursor.close();

                        synchronized (mImagePathsLock) {
                            mImagePaths = arrayList;
                            mCurrentImage = 0;
                            // arg1 picks the starting image only when it is a valid index; for
                            // example, arg1 5 with 20 images starts at image 5, while arg1 -1 or
                            // 25 starts at 0.
                            if (msg.arg1 >= 0 && msg.arg1 < mImagePaths.size()) {
                                mCurrentImage = msg.arg1;
                            }
                        }
                        // load new Images
                        if (mDrawCore != null) {
                            mDrawCore.logEvent("Rescan event from provider", mImagePaths.size());
                            // Native images not in use are cleared before the fresh load is
                            // queued, so slots can be filled from the new list.
                            mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_CLEAR_UNUSED_IMAGES, 0);
                            sendEmptyMessage(MSG_START_LOAD_IMAGE);
                        }
                    }
                    break;
            }
        }

        super.handleMessage(msg);
    }

    /**
     * Loads while the native helper reports a nonzero need, passing that value to
     * loadImageToNative as the decode size. Each success calls onImageLoadFinished(false). Each
     * failed call counts once, and ten failures end the loop; onImageLoadFinished(true) then marks
     * the end of the batch. Exceptions are printed and swallowed, so one bad batch does not stop
     * the thread.
     */
    private void tryLoadImageToNative(int size) {
        try {
            int failedTime = 0;
            int needToLoadImage;
            while (mDrawCore != null && ((needToLoadImage = mDrawCore.mNativeHelper.isNeedToLoadImage()) != 0) && mDrawCore != null) {
                if (failedTime >= 10) {
                    break;
                }
                final long START_TIME = Constants.systemNanoTime();
                boolean loadImage = loadImageToNative(needToLoadImage);
                if (loadImage) {
                    if (Constants.DEBUG) {
                        Log.i(TAG, String.format("Load image success via mImageLoadingThread, consumpt time : %.3f", (Constants.systemNanoTime() - START_TIME) / Constants.REVERSE_NANO));
                    }
                    if (mDrawCore != null) {
                        mDrawCore.onImageLoadFinished(false);
                    }
                } else {
                    failedTime++;
                }
            }

            // This loop ends only once the native helper stops reporting a need, filling each
            // remaining slot with the warning image.
            if (failedTime >= 10) {
                while (mDrawCore.mNativeHelper.isNeedToLoadImage() != 0) {
                    insertWarningImageToNative();

                    if (mDrawCore != null) {
                        mDrawCore.onImageLoadFinished(false);
                    }
                }
            }

            if (mDrawCore != null) {
                mDrawCore.onImageLoadFinished(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies only while the skip-burst preference is on, and matches case-insensitive substrings:
     * IMG_BURST01.jpg is skipped, while img_burst_cover.jpg is kept.
     */
    private boolean isBurstAndNeedToSkip(ImageData image) {
        if (mDrawCore != null && mDrawCore.mPreferenceTracker.mSkipBurst) {
            String fileName = image.getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                String lowName = fileName.toLowerCase();
                // Skip "burst" file except "burstcover" file
                if (lowName.contains(BURST_FILE_NAME) && !lowName.contains(BURST_FILE_COVER_NAME))
                    return true;
            }
        }

        return false;
    }

    /**
     * Reads forward from mCurrentImage under the lock, passing over invalid and skipped burst
     * images, and leaves the cursor just past the image it returns. Reaching the end wraps to 0
     * once per Recursive object; a second wrap returns null, so a list with no usable image cannot
     * loop forever. For example, with 3 images and the cursor at 3, it wraps, returns image 0 and
     * saves cursor 1 through the draw core.
     */
    private ImageData getNextImagePath(Recursive recursive) {
        ImageData imageData = null;

        int size;
        synchronized (mImagePathsLock) {
            do {
                size = mImagePaths.size();
                if (size <= 0) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "Can't loadImageToNative due to mImagePaths.size() is 0");
                    }
                    return imageData;
                }
                if (mCurrentImage >= size) {
                    if (recursive.mIsRecursive) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "Can't find any useful images!");
                        }
                        return null;
                    }

                    mCurrentImage = 0;
                    recursive.mIsRecursive = true;
                }
                imageData = mImagePaths.get(mCurrentImage);
                mCurrentImage++;
            } while (!imageData.isValid() || isBurstAndNeedToSkip(imageData));
        }

        if (mDrawCore != null) {
            mDrawCore.saveCurrentImageNumber(mCurrentImage);
        }
        return imageData;
    }

    /**
     * Builds the caption for an image as a packed ARGB pixel array. Lines split on CRLF are
     * measured with the extra-info paint; the box is the widest line across and the summed line
     * heights down, plus padding on every side. Each line is then drawn right-aligned. Returns
     * null when there is no draw core or no caption text.
     */
    private Entity.ImagePack generateExtraInfo(ImageData imageData, Bitmap bitmap) {
        if (mDrawCore != null) {
            String extraInfoString = ImageUtils.getExtraInfo(imageData, mDrawCore.mPreferenceTracker.mExtraInfo);
            if (mDrawCore.mPreferenceTracker.mShowDebug && Constants.DEBUG && bitmap != null) {
                // Shows width times height times 4 bytes in mebibytes; for example, a 1000 by 1000
                // bitmap shows 3.815MB.
                extraInfoString += String.format(Locale.US, "\r\nW:%d H:%d %.3fMB", bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * bitmap.getHeight() * 4 * MB_RATIO);
            }
            if (!TextUtils.isEmpty(extraInfoString)) {
                Rect rect = new Rect();
                String[] infos = extraInfoString.split("\r\n");
                if (infos != null && infos.length > 0) {
                    Rect tempRect = new Rect();


                    for (String temp : infos) {
                        mDrawCore.mPreferenceTracker.mExtraInfoPaint.getTextBounds(temp, 0, temp.length(), tempRect);
                        // rect starts at all zeros, so its width becomes the widest line and its
                        // height the sum of all line heights.
                        if (tempRect.width() > rect.right) rect.right = tempRect.width();
                        rect.bottom += tempRect.height();
                    }

                    // The padding is five times mOneDP divided by Constants.sVipRatio, truncated
                    // to whole pixels.
                    final int PADING = (int) (mDrawCore.mOneDP * 5 / Constants.sVipRatio);

                    int width = rect.width() + PADING * 2;
                    int height = rect.height() + PADING * 2;
                    Bitmap extraInfoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(extraInfoBitmap);
                    canvas.drawARGB(0, 0, 0, 0);
                    // rect.top is still 0 here, so each line's baseline is the padding plus the
                    // heights of that line and every line above it.
                    int totalHeight = -rect.top + PADING;
                    for (String temp : infos) {
                        mDrawCore.mPreferenceTracker.mExtraInfoPaint.getTextBounds(temp, 0, temp.length(), tempRect);
                        totalHeight += tempRect.height();
                        // The x position is the box width minus this line's width, shifted by the
                        // padding, which aligns every line to the right edge.
                        canvas.drawText(temp, rect.width() - tempRect.width() + PADING, totalHeight, mDrawCore.mPreferenceTracker.mExtraInfoPaint);
                    }

                    // The array has two more ints than the bitmap has pixels; getPixels fills only
                    // the first width times height entries.
                    int[] extraInfoBits = new int[width * height + 2];
                    extraInfoBitmap.getPixels(extraInfoBits, 0, width, 0, 0, width, height);

                    extraInfoBitmap.recycle();
                    return new Entity.ImagePack(width, height, extraInfoBits);
                }
            }
        }

        return null;
    }

    /**
     * Inserts the bundled no-image warning bitmap at its own size, labelled "Error!", with no
     * caption pixels.
     */
    private void insertWarningImageToNative() {
        if (mDrawCore == null) return;

        Bitmap errorBitmap = ImageUtils.getNoImageWarningBitmap(mDrawCore.getContext());
        int resizeSizeX = errorBitmap.getWidth(), resizeSizeY = errorBitmap.getHeight();
        mDrawCore.mNativeHelper.insertImageToNative(resizeSizeX, resizeSizeY, "Error!".getBytes(), errorBitmap, 0, 0, null);
        if (Constants.DEBUG) {
            Log.d(TAG, "loadImageToNative failed, insert error image");
        }
    }

    /**
     * Synchronized on this handler, so only one thread decodes and inserts at a time. Makes up to
     * ten attempts, each decoding the next usable image via decodeSampledBitmapFromFile with size
     * as both requested dimensions. A null bitmap, a rejected insert or an exception each count as
     * one failure. Returns true on the first insert native accepts, and false when the list runs
     * out or ten attempts fail.
     */
    public boolean loadImageToNative(int size) {
        synchronized (this) {
            int failedTime = 0;
            ImageData imageData = null;
            // A single Recursive serves all attempts, so one call wraps the list at most once.
            Recursive recursive = new Recursive();
            while (failedTime < 10 && mDrawCore != null) {
                try {
                    imageData = getNextImagePath(recursive);
                    if (imageData != null) {
                        long start = Constants.systemNanoTime();

                        Bitmap bitmap = null;
                        String imagePath = imageData.getFilePath();

                        bitmap = ImageUtils.decodeSampledBitmapFromFile(imagePath, size, size, true);
                        if (Constants.DEBUG) {
                            Log.i(TAG, String.format("decodeSampledBitmapFromFile consumpt time : %.3f", (Constants.systemNanoTime() - start) / Constants.REVERSE_NANO));
                        }
                        if (bitmap != null) {
                            int originImageWidth = bitmap.getWidth();
                            int originImageHeight = bitmap.getHeight();
                            Entity.ImagePack imageExtraInfo = generateExtraInfo(imageData, bitmap);
                            boolean inserImage = false;
                            if (mDrawCore != null && originImageWidth > 0 && originImageHeight > 0) {
                                inserImage = mDrawCore.mNativeHelper.insertImageToNative(originImageWidth, originImageHeight, imageData.getFilePath().getBytes(), bitmap, imageExtraInfo != null ? imageExtraInfo.mSizeX : 0,
                                        imageExtraInfo != null ? imageExtraInfo.mSizeY : 0, imageExtraInfo != null ? imageExtraInfo.mBits : null);
                            }
                            // Recycled after the insert call whatever its outcome, so a failed
                            // attempt does not keep the decoded pixels.
                            bitmap.recycle();
                            if (inserImage) {
                                if (Constants.DEBUG) {
                                    Log.d(TAG, "loadImageToNative successful");
                                }
                                return true;
                            } else {
                                failedTime++;
                            }
                        } else {
                            failedTime++;
                        }
                    } else {
                        // A null result means no usable image is left in this pass, so there is no
                        // point retrying.
                        return false;
                    }
                } catch (Exception e) {
                    if (Constants.DEBUG) {
                        if (imageData != null) {
                            Log.d(TAG, "Load image " + imageData.getFilePath() + " meet exception");
                        }
                        e.printStackTrace();
                    }
                    failedTime++;
                }
            }

            return false;
        }
    }

    @Override
    public void release() {
        if (Constants.DEBUG) {
            Log.d(TAG, "release called");
        }
        super.release();

        mDrawCore = null;
    }

    /**
     * Mutable flag passed by reference, so getNextImagePath can record a wrap across the calls
     * made by one loadImageToNative.
     */
    private class Recursive {
        public boolean mIsRecursive = false;
    }

    /**
     * Both names are matched against the lowercased file name.
     */
    private static final String BURST_FILE_NAME = "burst";
    private static final String BURST_FILE_COVER_NAME = "cover";
    /**
     * Equals 1/1048576, turning a byte count into mebibytes.
     */
    private static final double MB_RATIO = 0.5f / (1024 * 512);
}
