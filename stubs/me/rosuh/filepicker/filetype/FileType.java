// A small working replacement of the rosuh file picker's FileType, written from its caller
// (apk_installer.ApkInstallerActivity): a file type the picker lists, by extension.
package me.rosuh.filepicker.filetype;

public interface FileType {
    String getFileType();

    int getFileIconResId();

    boolean verify(String path);
}
