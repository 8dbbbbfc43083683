/*
 * Holds one image file's path, name, folder, date and optional GPS fix, and converts it between
 * files, provider rows and display text. getImageData builds it from a file and reads EXIF for the
 * date and location. getTempImageData skips EXIF, so the date stays 0 and there is no GPS fix.
 * getImageDataFromCursor rebuilds objects from provider rows. toContentValues and
 * generateContentValues turn them back into rows tagged with a draw-core order. getExtraInfo
 * formats selected fields as lines of text, chosen by flag bits.
 */
package com.melviren.livewallpaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.util.FileUtils;
import com.melviren.livewallpaper.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class ImageData {
    private static final String TAG = ImageData.class.getSimpleName();
    private String mFileName;
    private String mFilePath;
    private String mFileFolder;
    private long mDate;
    private String mAddress;
    /**
     * Set only when EXIF yields a full latitude/longitude pair, or when a row's gps_valid column
     * is nonzero. Until then both coordinates stay at -1.
     */
    private boolean mGetCorrectGPS = false;
    private double mLatitude = -1;
    private double mLongitude = -1;
    /**
     * Taken from the testExif argument when built from a file. Objects rebuilt from a cursor keep
     * the default true.
     */
    private boolean mHasExif = true;

    private ImageData() {

    }

    private ImageData(File file, boolean testExif) {
        mFilePath = file.getAbsolutePath();
        mFileName = file.getName();
        mFileFolder = file.getParent();
        this.mHasExif = testExif;
        if(mHasExif) {
            ExifInterface ei = null;
            try {
                // If EXIF cannot be read, ei stays null. The date is then still asked of
                // ImageUtils.getDate, which is also given the file, and the location is skipped.
                ei = new ExifInterface(mFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mDate = ImageUtils.getDate(ei, file);
            if (ei != null) {
                getGPSLocation(ei);
            }
        }
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public long getDate() {
        return mDate;
    }

    public boolean hasExif(){
        return mHasExif;
    }

    public boolean isValid() {
        // Checks the stored path against the file system at call time, so an object loaded from
        // the database can be found to be stale.
        File file = new File(mFilePath);
        return file.exists() && file.canRead();
    }

    public String getDateString(Context context) {
        // A date of 0, as from getTempImageData, gives null. Otherwise the result joins the
        // device's date format and time format with a space.
        if (mDate > 0) {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

            Date date = new Date(mDate);
            return dateFormat.format(date) + " " + timeFormat.format(date);
        }
        return null;
    }

    public String getAddress() {
        // An address is returned only when the GPS fix is valid and the address is non-empty, and
        // null otherwise.
        if (mGetCorrectGPS && !TextUtils.isEmpty(mAddress)) {
            return mAddress;
        }
        return null;
    }

    /**
     * 做了文件合法性检查
     */
    public static ImageData getImageData(File file) {
        // Anything other than an existing, readable regular file that FileUtils.isImage accepts
        // gives null, which the scanner uses to skip such files.
        if (file != null && file.exists() && file.canRead() && file.isFile() && FileUtils.isImage(file)) {
            return new ImageData(file,true);
        }
        return null;
    }

    public static ImageData getTempImageData(File file) {
        // Same checks as getImageData, but EXIF is not opened, so the object has no date and no
        // location.
        if (file != null && file.exists() && file.canRead() && file.isFile() && FileUtils.isImage(file)) {
            return new ImageData(file,false);
        }
        return null;
    }

    /**
     * Never returns null: a null, closed or empty cursor gives an empty list. The cursor is left
     * open and positioned past its last row. The altitude column is read into the latitude,
     * matching how toContentValues writes it.
     */
    public static ArrayList<ImageData> getImageDataFromCursor(Cursor cursor) {
        ArrayList<ImageData> result = new ArrayList<>();
        if (cursor == null || cursor.isClosed()) {
            Log.w(TAG, "getImageDataFromCursor fail because can't find anything from cursor!");
            return result;
        } else {
            int count = cursor.getCount();
            if (count <= 0) {
                Log.w(TAG, "getImageDataFromCursor fail because count <= 0!");
                return result;
            }
            if (!cursor.moveToFirst()) {
                Log.w(TAG, "getImageDataFromCursor fail because cursor.moveToFirst() failed!");
                return result;
            }

            int column_name = cursor.getColumnIndex("file_name");
            int column_path = cursor.getColumnIndex("file_path");
            int column_folder = cursor.getColumnIndex("file_folder");
            int column_date = cursor.getColumnIndex("date");
            int column_gpsValid = cursor.getColumnIndex("gps_valid");
            int column_altitude = cursor.getColumnIndex("altitude");
            int column_longitude = cursor.getColumnIndex("longitude");
            int column_address = cursor.getColumnIndex("address");

            ArrayList<ImageData> datas = new ArrayList<>(cursor.getCount());

            do {
                ImageData data = new ImageData();
                data.mFileName = cursor.getString(column_name);
                data.mFilePath = cursor.getString(column_path);
                data.mFileFolder = cursor.getString(column_folder);
                data.mDate = cursor.getLong(column_date);
                // Any nonzero gps_valid counts as valid. The coordinates and address are read only
                // in that case, so rows without a valid fix keep -1 and a null address.
                data.mGetCorrectGPS = cursor.getInt(column_gpsValid) == 0 ? false : true;
                if (data.mGetCorrectGPS) {
                    data.mLatitude = cursor.getDouble(column_altitude);
                    data.mLongitude = cursor.getDouble(column_longitude);
                    data.mAddress = cursor.getString(column_address);
                }

                datas.add(data);
            } while (cursor.moveToNext());

            if (Constants.DEBUG) {
                Log.i(TAG, "getImageDataFromCursor finished with data : " + datas.size());
            }
            return datas;
        }
    }

    private void getGPSLocation(ExifInterface ei) {
        if (ei != null) {
            String latitudeStr = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String longitudeStr = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            // Both values are needed. EXIF keeps each as degree, minute and second rationals with
            // an N/S or E/W reference; getLatLong turns them into signed degrees, and the latitude
            // goes into mLatitude. Without a valid pair mGetCorrectGPS stays false.
            if (!TextUtils.isEmpty(latitudeStr) && !TextUtils.isEmpty(longitudeStr)) {
                // Any exception from getLatLong is swallowed, leaving mGetCorrectGPS false and the
                // coordinates unchanged.
                try {
                    float[] latLong = new float[2];
                    if (ei.getLatLong(latLong)) {
                        mLatitude = latLong[0];
                        mLongitude = latLong[1];
                        mGetCorrectGPS = true;
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * The address is not written. The coordinate columns are left out entirely when GPS is not
     * valid. The latitude is kept in the altitude column.
     */
    public ContentValues toContentValues(int order) {
        ContentValues result = new ContentValues();
        result.put("file_name", mFileName);
        result.put("file_path", mFilePath);
        result.put("file_folder", mFileFolder);
        result.put("date", mDate);
        // The order tags the row so that the scanner's per-order query and delete select it.
        result.put("_order", order);
        result.put("gps_valid", mGetCorrectGPS ? 1 : 0);
        if (mGetCorrectGPS) {
            result.put("altitude", mLatitude);
            result.put("longitude", mLongitude);
        }
        return result;
    }

    /**
     * Null entries are skipped. When nothing usable is left, the result is null rather than an
     * empty array.
     */
    public static ContentValues[] generateContentValues(ArrayList<ImageData> datas, int order) {
        if (datas != null && datas.size() > 0) {
            ArrayList<ContentValues> cvs = new ArrayList<>(datas.size());
            for (ImageData data : datas) {
                if (data != null) {
                    ContentValues cv = data.toContentValues(order);
                    if (cv != null) {
                        cvs.add(cv);
                    }
                }
            }
            if (cvs != null && cvs.size() > 0) {
                return cvs.toArray(new ContentValues[cvs.size()]);
            }
        }
        return null;
    }

    public String getExtraInfo(int flagShowInfo) {
        String result = "";
        // Each set bit adds one line ending in "\r\n", in a fixed order. For example, DATE and
        // FILEPATH together give the time string, a line break, then the path and a line break.
        // The location line uses mAddress even when the GPS flag is false.
        if (flagShowInfo == 0) {
            return result;
        }
        if ((flagShowInfo & Constants.EXTRAINFO_DATE) != 0) {
            result += ImageUtils.getTimeString(mDate) + "\r\n";
        }

        if ((flagShowInfo & Constants.EXTRAINFO_FILEPATH) != 0) {
            result += mFilePath + "\r\n";
        }

        if ((flagShowInfo & Constants.EXTRAINFO_LOCATION) != 0) {
            if (!TextUtils.isEmpty(mAddress)) {
                result += mAddress + "\r\n";
            }
        }

        ExifInterface ei = null;
        // EXIF is opened on every call, even when the shoot-parameter bit is clear. An IOException
        // leaves ei null, and the shooting parameters are then left out.
        try {
            ei = new ExifInterface(mFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ei != null && (flagShowInfo & Constants.EXTRAINFO_SHOOTPARA) != 0) {
            result += ImageUtils.getShootingParas(ei);
        }

        return result;
    }
}
