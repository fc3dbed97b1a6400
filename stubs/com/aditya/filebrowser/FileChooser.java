// A small working replacement of the file browser's FileChooser, written from its callers
// (remote_video.RemoteVideoActivity, remote_images.ImagesGalleryActivity): lists the files under
// the storage root whose extension is in ALLOWED_FILE_EXTENSIONS ("mp4;avi" style); a tap
// finishes with RESULT_OK and the path in the "_SELECTED_PATH" extra. Only single selection:
// no caller reads a multiple-selection result.
package com.aditya.filebrowser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooser extends ListActivity {
    private List<String> extensions;
    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extensions = Arrays.asList(getIntent().getStringExtra(Constants.ALLOWED_FILE_EXTENSIONS).split(";"));
        addFiles(Constants.externalStorageRoot);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
    }

    private void addFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                addFiles(file);
            } else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1))) {
                paths.add(file.getPath());
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("_SELECTED_PATH", paths.get(position)));
        finish();
    }
}
