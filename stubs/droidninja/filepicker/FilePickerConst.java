// A small working replacement of the droidninja file picker's FilePickerConst, written from its
// caller (remote_images.ImagesGalleryActivity): the request code and the result extra.
package droidninja.filepicker;

public class FilePickerConst {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
}
