// A small working replacement of the rosuh file picker's FilePickerActivity, written from its
// caller (config.FilePickerManager): lists the files of the registered types under the external
// storage root; a tap picks one and finishes with RESULT_OK.
package me.rosuh.filepicker;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import me.rosuh.filepicker.config.FilePickerManager;
import me.rosuh.filepicker.filetype.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerActivity extends ListActivity {
    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFiles(Environment.getExternalStorageDirectory());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
    }

    private void addFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(file);
                continue;
            }
            for (FileType type : FilePickerManager.fileTypes) {
                if (file.getName().toLowerCase().endsWith("." + type.getFileType())
                        && type.verify(file.getPath())) {
                    paths.add(file.getPath());
                    break;
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        FilePickerManager.selectedPaths.add(paths.get(position));
        setResult(RESULT_OK);
        finish();
    }
}
