/*
 * Writes a Bitmap as a full-quality JPEG named by the current local time, then stamps EXIF date
 * tags and, when given, GPS tags on it. saveImage picks the route from the SDK level and whether
 * the target dir lies under the primary external storage path. On R and later every image goes
 * through MediaStore. Before R it writes a file directly, uses MediaStore on Q, or falls back to a
 * persisted document-tree grant. Each route calls writeExifLocation on the written URI and reports
 * a boolean, turning any throwable into false.
 */
package com.tallavia.ArMeasure;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class ImageSaver {

    private final Context context;
    /**
     * Primary external storage path; saveImage treats any dir containing it as the primary volume.
     */
    final String storageDir;
    final String appFolder;
    /**
     * Display rotation sampled once at construction; it is not refreshed if the device turns
     * later.
     */
    final int rotation;

    /**
     * Maps mediaType to a MediaStore images collection: 1 takes the first volume matching the
     * pattern, 0 the first that doesn't, in the set's iteration order; any other value, or no
     * volume of that kind, returns null.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private Uri getMediaContentUri(int mediaType) {
        Set<String> externalVolumeNames = MediaStore.getExternalVolumeNames(context);
        for (String volumeName : externalVolumeNames) {
            if (volumeName.matches("[0-9a-z]{4}-[0-9a-z]{4}")) {  // external card with the random alphanumeric name
                if (mediaType == 1)
                    return MediaStore.Images.Media.getContentUri(volumeName);
            } else {
                if (mediaType == 0)
                    return MediaStore.Images.Media.getContentUri(volumeName);
            }
        }
        return null;
    }

    /**
     * Pre-Q route for targets outside primary storage: it writes into the child directory named
     * appFolder of the first persisted tree grant, so that grant must already exist.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean saveViaDocumentTree(Bitmap img, Location location) {
        try {
            ContentResolver cr = context.getContentResolver();
            List<UriPermission> uriPermissions = cr.getPersistedUriPermissions();
            Uri treeUri = null;
            if (uriPermissions.size() > 0)
                treeUri = uriPermissions.get(0).getUri();
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
            DocumentFile folder = null;
            // The folder is only looked up, never created; if none matches, folder stays null,
            // createFile throws into the catch and the method returns false.
            for (DocumentFile file : pickedDir.listFiles()) {
                if (file.getName() != null && file.getName().equals(appFolder) && file.isDirectory()) {
                    folder = file;
                    break;
                }
            }
            @SuppressLint("SimpleDateFormat") String fileName = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date()) + ".jpg";
            DocumentFile file = folder.createFile("image/jpg", fileName);
            Uri uri = file.getUri();
            // The stream closes before writeExifLocation reopens the document, so the EXIF rewrite
            // sees the complete JPEG.
            try (OutputStream fos = cr.openOutputStream(uri)) {
                img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            writeExifLocation(uri, location);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Used before R when the target lies under primary storage; it writes to a path in dirPath,
     * then registers that path with MediaStore.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private boolean saveToFile(Bitmap img, String dirPath, Location location) {
        try {
            File dir = new File(dirPath);
            // mkdir creates only the last path component; if that fails, FileOutputStream throws
            // and the result is false.
            if (!dir.exists())
                //noinspection ResultOfMethodCallIgnored
                dir.mkdir();
            @SuppressLint("SimpleDateFormat") String filePath = dir + "/" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date()) + ".jpg";
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            writeExifLocation(Uri.fromFile(new File(filePath)), location);
            // Runs after EXIF is written; if this insert throws, the JPEG stays on disk but the
            // method still returns false.
            addToGallery(filePath);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean saveWithTimestampName(Bitmap img, int mediaType, Location location) {
        @SuppressLint("SimpleDateFormat") String fileName = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date()) + ".jpg";
        return saveToPictures(img, fileName, mediaType, location);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean saveToPictures(Bitmap img, String fileName, int mediaType, Location location) {
        return saveToMediaStore(img, "Pictures/" + appFolder, fileName, mediaType, location);
    }

    /**
     * Order matters: insert the pending row, stream the JPEG into it, write EXIF, then clear the
     * flag; dir is a relative path such as Pictures/ArMeasure.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean saveToMediaStore(Bitmap img, String dir, String fileName, int mediaType, Location location) {
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // A pending item stays hidden from other apps until clearPendingFlag runs. If anything
            // throws first, the item is deleted.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver resolver = context.getContentResolver();
            uri = resolver.insert(getMediaContentUri(mediaType), values);
            try (OutputStream fos = resolver.openOutputStream(uri)) {
                img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            writeExifLocation(uri, location);
            clearPendingFlag(uri);
            return true;
        } catch (Throwable e) {
            if (uri != null) context.getContentResolver().delete(uri, null, null);
        }
        return false;
    }

    /**
     * Registers an already written file by its absolute path in the DATA column of the primary
     * images collection; only the direct-file route calls it.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void addToGallery(String filePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void clearPendingFlag(Uri uri) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * The context is cast to Activity, so it must be one, or construction throws
     * ClassCastException.
     */
    ImageSaver(Context context) {
        this.context = context;
        storageDir = Environment.getExternalStorageDirectory().getPath();
        // For example, "com.tallavia.ArMeasure" becomes "ArMeasure".
        appFolder = context.getPackageName().replace("com.tallavia.", "");
        rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
    }

    // Formats a coordinate as EXIF degrees/minutes/seconds rationals
    String toExifCoordinate(double x) {
        // The sign is dropped here; writeExifLocation records the hemisphere in the REF tags
        // instead.
        if (x < 0) x = -x;
        // Example: -1.515625 gives 1/1 degrees; its fraction 0.515625 times 60 is 30.9375, giving
        // 30/1 minutes; 0.9375 times 60000 is 56250, giving 56250/1000, that is 56.25 seconds,
        // truncated rather than rounded.
        String s = (int) x + "/1,";
        x = (x % 1) * 60;
        s += (int) x + "/1,";
        x = (x % 1) * 60000;
        return s + (int) x + "/1000";
    }

    public boolean save(Bitmap img) {
        return save(img, storageDir);
    }

    public boolean save(Bitmap img, String dir) {
        return saveImage(img, dir, null);
    }

    /**
     * On R and later dir only picks the volume, and the file always lands in Pictures/appFolder.
     * Before R, a dir under storageDir is written directly; any other dir goes to the removable
     * volume on Q, or to the document tree below Q.
     */
    public boolean saveImage(Bitmap img, String dir, Location location) {
        boolean success;
        if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.R)) {
            success = dir.contains(storageDir) ? saveWithTimestampName(img, 0, location) : saveWithTimestampName(img, 1, location);

        } else {
            success = dir.contains(storageDir) ? saveToFile(img, dir, location) : (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.Q) ? saveWithTimestampName(img, 1, location) : saveViaDocumentTree(img, location));
        }
        return success;
    }

    /**
     * Opened read-write because saveAttributes rewrites the file in place through this descriptor.
     * The three date tags are set even when loc is null. Failures are swallowed, leaving the JPEG
     * saved without the new tags.
     */
    void writeExifLocation(Uri uri, Location loc) {
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw")) {
            ExifInterface exifInterface = new ExifInterface(pfd.getFileDescriptor());
            @SuppressLint("SimpleDateFormat") String dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date());
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateTime);
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
            if (loc != null) {
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(loc.getLatitude()));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(loc.getLongitude()));
                // A latitude of exactly 0 is not above 0, so it is tagged S; a longitude of 0
                // likewise gets W.
                if (loc.getLatitude() > 0)
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                else exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                if (loc.getLongitude() > 0)
                    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                else exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
            }
            exifInterface.saveAttributes();
        } catch (Throwable ignored) {}
    }

}
