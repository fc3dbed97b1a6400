// A small working replacement of the droidninja file picker's FilePickerBuilder, written from its
// caller (remote_images.ImagesGalleryActivity): the options of the next pick, then pickPhoto
// starts FilePickerActivity for FilePickerConst.REQUEST_CODE_PHOTO.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class FilePickerBuilder {
    private static final FilePickerBuilder instance = new FilePickerBuilder();

    // read by FilePickerActivity
    int theme = 0;
    String title = null;
    ArrayList<String> selectedFiles = new ArrayList<>();
    boolean selectAll = false;
    boolean gifs = false;
    boolean videos = false;
    boolean images = true;
    int maxCount = -1;

    public static FilePickerBuilder getInstance() {
        return instance;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public FilePickerBuilder setActivityTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * These paths start checked.
     */
    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        this.selectedFiles = selectedFiles;
        return this;
    }

    /**
     * Adds a "Select all" button.
     */
    public FilePickerBuilder enableSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
        return this;
    }

    public FilePickerBuilder showGifs(boolean gifs) {
        this.gifs = gifs;
        return this;
    }

    public FilePickerBuilder enableVideoPicker(boolean videos) {
        this.videos = videos;
        return this;
    }

    public FilePickerBuilder enableImagePicker(boolean images) {
        this.images = images;
        return this;
    }

    /**
     * -1 or 0: no limit.
     */
    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(new Intent(activity, FilePickerActivity.class),
                FilePickerConst.REQUEST_CODE_PHOTO);
    }
}
