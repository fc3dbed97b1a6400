// A small working replacement of the rosuh file picker's FilePickerManager, written from its
// caller (apk_installer.ApkInstallerActivity): from(activity).enableSingleChoice()
// .registerFileType(types, detect).forResult(code) starts the picker; obtainData gives the pick.
package me.rosuh.filepicker.config;

import android.app.Activity;
import android.content.Intent;

import me.rosuh.filepicker.FilePickerActivity;
import me.rosuh.filepicker.filetype.FileType;

import java.util.ArrayList;
import java.util.List;

public class FilePickerManager {
    /**
     * Shared with FilePickerActivity: the types it lists and the paths it picked.
     */
    public static List<FileType> fileTypes = new ArrayList<>();
    public static List<String> selectedPaths = new ArrayList<>();

    private final Activity activity;

    private FilePickerManager(Activity activity) {
        this.activity = activity;
    }

    public static FilePickerManager from(Activity activity) {
        return new FilePickerManager(activity);
    }

    /**
     * The picker here always picks one file.
     */
    public FilePickerManager enableSingleChoice() {
        return this;
    }

    public FilePickerManager registerFileType(List<FileType> types, boolean detectDefaultType) {
        fileTypes = types;
        return this;
    }

    public void forResult(int requestCode) {
        selectedPaths = new ArrayList<>();
        activity.startActivityForResult(new Intent(activity, FilePickerActivity.class), requestCode);
    }

    /**
     * The picked paths (empty when nothing was picked); release forgets them.
     */
    public static List<String> obtainData(boolean release) {
        List<String> paths = selectedPaths;
        if (release) {
            selectedPaths = new ArrayList<>();
        }
        return paths;
    }
}
