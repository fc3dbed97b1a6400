// A small working replacement of the file browser's Constants, written from its callers
// (PririvexRemoteApplication, remote_video.RemoteVideoActivity, remote_images.ImagesGalleryActivity):
// the FileChooser intent extras and the storage root it lists.
package com.aditya.filebrowser;

import android.os.Environment;

import java.io.File;

public class Constants {
    public static final String SELECTION_MODE = "SELECTION_MODE";
    public static final String ALLOWED_FILE_EXTENSIONS = "ALLOWED_FILE_EXTENSIONS";

    public enum SELECTION_MODES {
        SINGLE_SELECTION, MULTIPLE_SELECTION
    }

    static File externalStorageRoot = Environment.getExternalStorageDirectory();

    public static void setExternalStorageRoot(File root) {
        externalStorageRoot = root;
    }
}
