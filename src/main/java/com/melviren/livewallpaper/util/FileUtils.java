/*
 * Finds image files and folders that contain images on external storage, and keeps the user's
 * chosen source folders in shared preferences as one comma-separated string. getStorageFolders and
 * getDCIMFolders pick root directories and pass them to the recursive loadImageFoldersFromDir,
 * which builds ImageFolder entries. scanImagePathes and loadFileFromDir gather the image files
 * themselves. Both walks rely on isImage's extension test and skip hidden subdirectories. When the
 * saved string is missing, or the list saved is null or empty, the DCIM folders stand in for the
 * user's choice.
 */
package com.melviren.livewallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.melviren.livewallpaper.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Compared against lower-cased names with a leading dot, so "PHOTO.JPG" matches "jpg".
     */
    private static final String[] sImageFileExtensions = new String[]{"jpg","png","gif","jpeg","bmp"};
    /**
     * Appended to each storage root so that path is skipped during the folder scan.
     */
    public static final String IGNORE_FOLDER = "/Android/data";
    /**
     * Made on the first image found in a folder, which is why the count starts at 1 rather than 0.
     */
    public static class ImageFolder{
        File mFolder = null;
        int mImageFileNumber = 1;
        boolean mIsChecked = false;

        // constructor
        public ImageFolder(File folder){
            mFolder = folder;
            mImageFileNumber = 1;
            mIsChecked = false;
        }

        public void addImageCount(){
            mImageFileNumber++;
        }

        public int getImageCount(){
            return mImageFileNumber;
        }

        public void setCheck(boolean isChecked){
            mIsChecked = isChecked;
        }

        public boolean isCheck(){
            return mIsChecked;
        }

        public File getFile(){
            return mFolder;
        }
    }

    /**
     * Passes -1 as the limit, so nothing is capped; overlapping inputs, such as a parent and its
     * child with includeSub, add the child's files twice.
     */
    public static ArrayList<File> scanImagePathes(ArrayList<File> folders, boolean includeSub){
        if (Constants.DEBUG) Log.d(TAG, "scanImagePathes called");

        ArrayList<File> files = new ArrayList<>();
        files.clear();

        if (folders == null || folders.size() <= 0){
            return files;
        }

        for (File folder: folders){
            loadFileFromDir(folder, files, includeSub, -1);
        }
        if (Constants.DEBUG) Log.d(TAG, String.format("scanImagePathes finished with %d image files found", files.size()));
        return files;
    }

    public static void loadImageFoldersFromDir(ArrayList<File> dirs, ArrayList<ImageFolder> folders, ArrayList<String> excludeFolders){
        if (dirs == null || dirs.size() <= 0){
            return;
        }

        for (File dir:dirs){
            loadImageFoldersFromDir(dir, folders, excludeFolders);
        }
    }


    /**
     * Walks depth first and adds a folder only after its subfolders, so children come before their
     * parents in the result. Folders without a readable image are never added.
     */
    public static void loadImageFoldersFromDir(File dir, ArrayList<ImageFolder> folders, ArrayList<String> excludeFolders){
        if (dir == null || ! dir.isDirectory() || !dir.canRead()){
            return;
        }

        File[] files = dir.listFiles();
        ImageFolder folder = null;
        if(files != null && files.length > 0){
            for(File file: files){
                if (file != null && file.canRead()) {
                    if (file.isFile()) {
                        if (isImage(file)) {
                            // The first image creates the entry with count 1; each later one
                            // increments it.
                            if (folder == null) {
                                folder = new ImageFolder(dir);
                            } else {
                                folder.addImageCount();
                            }
                        }
                    } else if (file.isDirectory()) {
                        if (! file.isHidden()) {
                            boolean toScan = true;
                            if (excludeFolders != null && excludeFolders.size() > 0 ){
                                for (String folderToExclude: excludeFolders){
                                    // Only an exact path match (case-insensitive) is excluded, and
                                    // the whole subtree goes with it because the recursion never
                                    // enters it.
                                    if (file.getAbsolutePath().equalsIgnoreCase(folderToExclude)){
                                        toScan = false;
                                        break;
                                    }
                                }
                            }

                            if (toScan) {
                                loadImageFoldersFromDir(file, folders, excludeFolders);
                            }
                        }
                    }
                }
            }
        }

        if (folder != null){
            folders.add(folder);
        }
    }

    public static void loadFileFromDir(ArrayList<File> dirs, ArrayList<File> list, boolean includeSub, int maxNumber){
        if (dirs == null || dirs.size() <= 0){
            return;
        }

        for (File dir:dirs){
            loadFileFromDir(dir, list, includeSub, maxNumber);
        }
    }

    /**
     * The limit check runs before each entry and uses >, so with maxNumber 10 the list can end
     * holding 11 files; zero or a negative value means no limit.
     */
    public static void loadFileFromDir(File dir, ArrayList<File> list, boolean includeSub, int maxNumber){
        if (dir == null || ! dir.isDirectory() || !dir.canRead()){
            return;
        }

        File[] files = dir.listFiles();
        if(files != null && files.length > 0){
            for(File file: files){
                if (maxNumber > 0 && list.size() > maxNumber){
                    return;
                }
                if (file != null && file.canRead()) {
                    if (file.isFile()) {
                        if (isImage(file)) {
                            list.add(file);
                        }
                    } else if (file.isDirectory()) {
                        if (! file.isHidden()) {
                            if (includeSub) {
                                loadFileFromDir(file, list, true, maxNumber);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Names of five characters or fewer are rejected, for example "a.jpg". The rest match by
     * their extension after a dot, case-insensitively.
     */
    public static boolean isImage(File file){
        if (file == null || TextUtils.isEmpty(file.getName()) || file.getName().length() <= 5){
            return false;
        }

        String fileName = file.getName().toLowerCase();
        for (String extension: sImageFileExtensions){
            if (fileName.endsWith("." + extension)){
                return true;
            }
        }

        return false;
    }

    /**
     * Thin wrapper that reads the customised folder list.
     */
    public static ArrayList<File> getSourceFoldersFromPref(Context context, int order){
        return getCustomizedSourceFoldersFromPref(context, order);
    }

    /**
     * Scans all of primary storage, plus the SD card root when one is found, leaving out
     * Android/data on each.
     */
    public static ArrayList<ImageFolder> getStorageFolders(Context context){
        ArrayList<File> dirs = new ArrayList<>();
        ArrayList<String> excludeFolders = new ArrayList<>(2);

        dirs.add(Environment.getExternalStorageDirectory());
        excludeFolders.add(Environment.getExternalStorageDirectory().getAbsolutePath() + IGNORE_FOLDER);

        String sdCardPath = getSDCardPath(context);
        if (!TextUtils.isEmpty(sdCardPath)){
            dirs.add(new File(sdCardPath));
            excludeFolders.add(sdCardPath + IGNORE_FOLDER);
        }

        ArrayList<ImageFolder> folders = new ArrayList<>();
        loadImageFoldersFromDir(dirs, folders, excludeFolders);
        return  folders;
    }

    public static ArrayList<ImageFolder> getDCIMFolders(Context context){
        ArrayList<File> dirs = new ArrayList<>();
        // Only the DCIM trees are walked, with no exclusions.
        dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        String sdCardDCIMPath = getSDCardDCIMPath(context);
        if (!TextUtils.isEmpty(sdCardDCIMPath)){
            dirs.add(new File(sdCardDCIMPath));
        }

        ArrayList<ImageFolder> folders = new ArrayList<>();
        loadImageFoldersFromDir(dirs, folders, null);
        return  folders;
    }

    /**
     * Every path is followed by a comma, including the last, for example "/a,/b,"; no folders
     * gives "".
     */
    public static String getDCIMFoldersString(Context context){
        ArrayList<ImageFolder> folders = getDCIMFolders(context);

        if (folders == null || folders.size() <= 0){
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i=0; i< folders.size();i++){
            builder.append(folders.get(i).getFile().getAbsolutePath()).append(",");
        }

        return  builder.toString();
    }

    public static void setCustomizedSourceFoldersToPref(ArrayList<File> folders, Context context, int order){
        SharedPreferences settings = Constants.getSharedPreferences(context, order);
        String folderString = "";
        // A null or empty list saves the current DCIM folders instead, so an empty string is
        // stored only when none are found.
        if (folders != null && folders.size() > 0){
            StringBuilder builder = new StringBuilder();
            for (int i=0; i< folders.size(); i++){
                builder.append(folders.get(i).getAbsolutePath()).append(",");
            }
            folderString = builder.toString();
        }else{
            folderString = getDCIMFoldersString(context);
        }

        // Drop the trailing separator
        if (folderString.length() > 0) {
            folderString = folderString.substring(0, folderString.length() - 1);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        settings.edit().putString("pref_customize_image_folders", folderString).apply();
    }

    public static ArrayList<File> getCustomizedSourceFoldersFromPref(Context context, int order){
       ArrayList<File> folders = new ArrayList<>();
        SharedPreferences prefs = Constants.getSharedPreferences(context, order);
        // The default is computed before getString runs, so the DCIM scan happens on every call
        // even when the preference exists.
        String folderString = prefs.getString("pref_customize_image_folders", getDCIMFoldersString(context));
        if (! TextUtils.isEmpty(folderString) && folderString.length() > 0){
            String[] folderArrays = folderString.split(",");
            if (folderArrays != null && folderArrays.length > 0){
                for (String folder: folderArrays){
                    if (! TextUtils.isEmpty(folder)){
                        File folderFile = new File(folder);
                        // Saved paths that are gone, unreadable or no longer directories are
                        // dropped silently.
                        if (folderFile.exists() && folderFile.canRead() && folderFile.isDirectory()){
                            folders.add(folderFile);
                        }
                    }
                }
            }
        }

        return folders;
    }

    public static String getSDCardPath(Context context){

        // Index 1 of the external files dirs is treated as the secondary volume; its first two
        // path segments give the root, for example "/storage/sdcard1/Android/data/x/files" becomes
        // "/storage/sdcard1".
        File[] fileList = ContextCompat.getExternalFilesDirs(context, null);
        try {
            if (fileList.length >= 2 ){
                List<String> pathSegments = Uri.fromFile(fileList[1]).getPathSegments();
                // Below Lollipop the path is returned with neither the removable check nor the
                // segment-count check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
                    return "/" + pathSegments.get(0) + "/" + pathSegments.get(1);
                }

                if ( Environment.isExternalStorageRemovable(fileList[1]) && pathSegments.size() > 1){
                    return  "/" + pathSegments.get(0) + "/" + pathSegments.get(1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null when no SD card path is found; otherwise the card root followed by "/DCIM".
     */
    public static String getSDCardDCIMPath(Context context){
       String path = getSDCardPath(context);
        if (TextUtils.isEmpty(path)){
            return null;
        }

        return path + "/DCIM";
    }
}
