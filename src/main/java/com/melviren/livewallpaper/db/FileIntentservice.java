/*
 * An IntentService that keeps the photo provider's rows for one draw-core order in step with the
 * image files on disk. On the scan action it collects folders from the intent or from preferences
 * and lists their image files. It then loads the rows already stored for that order into a
 * path-to-id map. Files missing from the map are inserted, and rows whose paths were not found are
 * deleted. When any row changed it broadcasts a completion intent carrying the order.
 * triggerRescan starts a scan with only the order set.
 */
package com.melviren.livewallpaper.db;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FileIntentservice extends IntentService {
    public static final String ACTION_SCAN_IMAGE_FILES = "com.melviren.livewallpaper.scan_image_files";
    public static final String ACTION_SCAN_IMAGE_FILES_COMPLETE = "com.melviren.livewallpaper.scan_image_files_completed";
    public static final String ACTION_SCAN_ADDRESS = "com.melviren.livewallpaper.scan_address";
    //pass arraylist of folder pathes to scan
    public static final String EXTRA_FOLDER_LIST = "extra_folder_list";
    /**
     * Boolean extra; when true, all rows of the order are removed before scanning.
     */
    public static final String EXTRA_FORCE_DELETE = "extra_force_delete";
    /**
     * Boolean extra passed to FileUtils.scanImagePathes to choose whether subfolders are searched;
     * it defaults to false.
     */
    public static final String EXTRA_INCLUDE_SUB_FOLDER = "extra_include_subfolder";

    private static final String TAG = FileIntentservice.class.getSimpleName();

    public FileIntentservice() {
        // The name given to IntentService is used for its worker thread, where onHandleIntent runs
        // one intent at a time.
        super(FileIntentservice.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Constants.DEBUG) {
            Log.i(TAG, "FileIntentservice.onHandleIntent()");
        }
        if (intent == null) {
            Log.e(TAG, "intent is null");
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "action is null");
            return;
        }
        if (Constants.DEBUG) Log.i(TAG, "action is " + action);
        // A missing order defaults to 0. The order selects both the provider rows touched and the
        // preference folders used.
        int drawCoreOrder = intent.getIntExtra("extra_drawcore_order", 0);

        if (ACTION_SCAN_IMAGE_FILES.equals(action)) {
            long startTime = Constants.systemNanoTime();
            ArrayList<String> folderPathes = null;
            if (intent.hasExtra(EXTRA_FOLDER_LIST)) {
                folderPathes = intent.getStringArrayListExtra(EXTRA_FOLDER_LIST);
            }
            if (Constants.DEBUG) {
                Log.i(TAG, folderPathes == null ? "folderPathes is null" : ("folderPathes size = " + folderPathes.size()));
            }

            ContentResolver cr = getContentResolver();
            int deletedRowCount = 0;
            // Deletes this order's rows only, like the per-order delete below. It runs before the
            // scan, so everything found afterwards is inserted as new.
            if (intent.getBooleanExtra(EXTRA_FORCE_DELETE, false)) {
                deletedRowCount += cr.delete(PhotoProvider.CONTENT_URI_PHOTO, "_order=?", new String[]{String.valueOf(drawCoreOrder)});
            }
            ArrayList<File> folders = null;
            // Paths from the extra are kept only if they name readable directories. If the extra
            // is missing or empty, the folders saved in preferences for this order are used
            // instead. A non-empty list whose paths all fail the check gives an empty folder list
            // with no fallback.
            if (folderPathes != null && folderPathes.size() > 0) {
                folders = new ArrayList<>();
                for (String path : folderPathes) {
                    File folder = new File(path);
                    if (folder.isDirectory() && folder.exists() && folder.canRead()) {
                        folders.add(folder);
                    }
                }
            } else {
                folders = FileUtils.getSourceFoldersFromPref(this, drawCoreOrder);
            }

            if (Constants.DEBUG) {
                Log.i(TAG, String.format(Locale.US, "Check for %d folders", folders.size()));
            }

            ArrayList<File> sourceList =
                    FileUtils.scanImagePathes(folders, intent.getBooleanExtra(EXTRA_INCLUDE_SUB_FOLDER, false));

            int insertedCount = 0;
            // Maps file_path to _id for every stored row of this order. Entries are removed as
            // their files are found, so whatever remains at the end is a row with no matching
            // file.
            HashMap<String, Integer> currentImagePathes = getCurrentImagePathesFromDB(cr, drawCoreOrder);

            // Inserts and stale-row deletes happen only when the scan returned at least one file.
            if (sourceList != null && sourceList.size() > 0) {
                ArrayList<ImageData> imageDatas = new ArrayList<>(sourceList.size());
                {
                    for (File file : sourceList) {
                        if (file != null && file.canRead() && file.isFile() && file.exists()) {
                            // A file that is already stored is taken out of the map and skipped.
                            // It is therefore neither inserted again nor deleted.
                            if (currentImagePathes.containsKey(file.getAbsolutePath())) {
                                currentImagePathes.remove(file.getAbsolutePath());
                                continue;
                            }
                            // getImageData returns null for files that FileUtils.isImage rejects,
                            // so those files are dropped here.
                            ImageData imageData = ImageData.getImageData(file);
                            if (imageData != null) {
                                imageDatas.add(imageData);
                            }
                        }
                    }
                }
                if (Constants.DEBUG) {
                    Log.i(TAG, String.format(Locale.US, "Scan finished and get %d new images", imageDatas.size()));
                }

                if(currentImagePathes.size() > 0) {
                    if (Constants.DEBUG) {
                        Log.i(TAG, String.format(Locale.US, "Scan finished and get %d images need to be deleted", currentImagePathes.size()));
                    }
                    // For order 2 and ids 5 and 9 this builds "_order=2 AND _id IN (5,9)". The map
                    // is non-empty here, so there is always a trailing comma for the substring to
                    // remove. Locale.US keeps the digits ASCII for SQL whatever the device locale.
                    String deleteWhere = String.format(Locale.US, "%s=%d AND %s IN (", "_order", drawCoreOrder, "_id");
                    for(int id : currentImagePathes.values()){
                        deleteWhere += id + ",";
                    }
                    deleteWhere = deleteWhere.substring(0, deleteWhere.length() - 1) + ")";
                    if(Constants.DEBUG) {
                        Log.i(TAG, String.format(Locale.US, "Delete where " + deleteWhere, currentImagePathes.size()));
                    }
                    // Adds to any count from the force delete, so the total covers both kinds of
                    // removal.
                    deletedRowCount += cr.delete(PhotoProvider.CONTENT_URI_PHOTO, deleteWhere, null);
                }

                if (imageDatas.size() > 0) {
                    // generateContentValues returns null when no values are left, which the check
                    // below handles.
                    ContentValues[] values = ImageData.generateContentValues(imageDatas, drawCoreOrder);
                    if (values != null && values.length > 0) {
                        // bulkInsert returns the number of rows it inserted, and that number is
                        // used to decide on the broadcast.
                        insertedCount = cr.bulkInsert(PhotoProvider.CONTENT_URI_PHOTO, values);
                        if (Constants.DEBUG) {
                            Log.i(TAG, String.format(Locale.US, "%d images inserted", insertedCount));
                        }
                    }
                }
            }


            float spentTime = (Constants.systemNanoTime() - startTime) / Constants.REVERSE_NANO;//ns -> s
            if (Constants.DEBUG) {
                Log.i(TAG, String.format(Locale.US, "Scan finished, delete %d, insert %d, spent time %.3f",
                        deletedRowCount, insertedCount, spentTime));
                // onHandleIntent runs on the worker thread, so the toast is posted to the main
                // looper to be shown.
                final String toastMessage =
                        String.format("Scan finish, folders:%d, files:%d, insert:%d, deleted:%d, time:%.3f", folders == null ? 0 : folders.size(),
                                sourceList == null ? 0 : sourceList.size(), insertedCount, deletedRowCount, spentTime);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // The broadcast is sent only when rows were actually deleted or inserted. setPackage
            // limits delivery to receivers in that package, and the order extra tells the receiver
            // which core changed.
            if (deletedRowCount > 0 || insertedCount > 0) {
                Intent completeIntent = new Intent(ACTION_SCAN_IMAGE_FILES_COMPLETE);
                completeIntent.setPackage("com.melviren.livewallpaper");
                completeIntent.putExtra("extra_drawcore_order", drawCoreOrder);
                sendBroadcast(completeIntent);
                if (Constants.DEBUG) {
                    Log.i(TAG, "Send broadcast to drawcore");
                }
            }
        } else if (ACTION_SCAN_ADDRESS.equals(action)) {

        }
    }

    /**
     * Returns an empty map when the query returns no cursor or no rows. If two rows share a path,
     * the id read last wins. The cursor is closed before returning.
     */
    private HashMap<String, Integer> getCurrentImagePathesFromDB(ContentResolver cr, int order){
        HashMap<String, Integer> result = new HashMap<>();
        Cursor cursor = cr.query(PhotoProvider.CONTENT_URI_PHOTO, new String[]{"file_path", "_id"},
                "_order" + "=" + order, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_path = cursor.getColumnIndex("file_path");
                int column_id = cursor.getColumnIndex("_id");
                do {
                    String filePath = cursor.getString(column_path);
                    result.put(filePath, cursor.getInt(column_id));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
    /**
     * No folder list, force-delete or subfolder extra is set. The scan therefore uses the
     * preference folders for this order, top level only, and keeps the existing rows that still
     * match.
     */
    public static void triggerRescan(Context context, int order) {
        Intent i = new Intent(ACTION_SCAN_IMAGE_FILES);
        i.setClass(context, FileIntentservice.class);
        i.putExtra("extra_drawcore_order", order);
        context.startService(i);
    }
}
