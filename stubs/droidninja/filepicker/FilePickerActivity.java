// A small working replacement of the droidninja file picker's FilePickerActivity, written from its
// caller (FilePickerBuilder): in the builder's theme, lists the image (and video) files under the
// external storage root; taps check them (up to the max count), "Done" (android.R.id.button1)
// returns RESULT_OK with their paths under FilePickerConst.KEY_SELECTED_PHOTOS; "Select all"
// (android.R.id.button2) checks every file.
package droidninja.filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerActivity extends ListActivity {
    private final FilePickerBuilder builder = FilePickerBuilder.getInstance();
    private final List<String> extensions = new ArrayList<>();
    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (builder.theme != 0) {
            setTheme(builder.theme);
        }
        super.onCreate(savedInstanceState);
        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.images) {
            extensions.addAll(Arrays.asList("jpg", "jpeg", "png", "bmp", "webp"));
        }
        if (builder.images && builder.gifs) {
            extensions.add("gif");
        }
        if (builder.videos) {
            extensions.addAll(Arrays.asList("mp4", "mkv", "3gp", "webm"));
        }
        // Files are found by walking the storage tree and matching extensions, unlike the library,
        // which gathers its photos and videos from the system media store.
        addFiles(Environment.getExternalStorageDirectory());

        // The screen is a plain list of paths under two buttons, unlike the library's own media
        // grid.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("Done");
        done.setOnClickListener(v -> returnChecked());
        layout.addView(done);
        if (builder.selectAll) {
            Button all = new Button(this);
            all.setId(android.R.id.button2);
            all.setText("Select all");
            all.setOnClickListener(v -> {
                for (int i = 0; i < paths.size(); i++) {
                    getListView().setItemChecked(i, true);
                }
            });
            layout.addView(all);
        }
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        for (int i = 0; i < paths.size(); i++) {
            listView.setItemChecked(i, builder.selectedFiles.contains(paths.get(i)));
        }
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

    /**
     * A tap past the max count is undone.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (builder.maxCount > 0 && l.getCheckedItemCount() > builder.maxCount) {
            l.setItemChecked(position, false);
        }
    }

    private void returnChecked() {
        ArrayList<String> checked = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (getListView().isItemChecked(i)) {
                checked.add(paths.get(i));
            }
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(FilePickerConst.KEY_SELECTED_PHOTOS, checked));
        finish();
    }
}
