// Stand-in for the image selector library's picker screen: lists the jpg/jpeg/png files of the
// configured folder (else of the Pictures directory); a tap returns the path in "select_result".
package com.yancy.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageSelectorActivity extends Activity {
    public static final String EXTRA_RESULT = "select_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImageConfig config = (ImageConfig) getIntent().getSerializableExtra("config");
        List<String> paths = new ArrayList<>();
        if (config.filePath != null) {
            paths = images(new File(Environment.getExternalStorageDirectory(), config.filePath));
        }
        if (paths.isEmpty()) {
            paths = images(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Select a picture");
        title.setBackgroundColor(config.titleBgColor);
        title.setTextColor(config.titleTextColor);
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 24);
        root.addView(title);
        ListView list = new ListView(this);
        root.addView(list);
        setContentView(root);

        // Each row is a 160-pixel thumbnail plus the file name in a plain list, where the library
        // shows pictures in a grid.
        list.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(getContext());
                row.setPadding(16, 16, 16, 16);
                ImageView image = new ImageView(getContext());
                row.addView(image, new LinearLayout.LayoutParams(160, 160));
                TextView name = new TextView(getContext());
                name.setText(new File(getItem(position)).getName());
                name.setPadding(24, 0, 0, 0);
                row.addView(name);
                if (config.loader != null) {
                    config.loader.displayImage(getContext(), getItem(position), image);
                }
                return row;
            }
        });
        final List<String> picked = paths;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> result = new ArrayList<>();
                result.add(picked.get(position));
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
                finish();
            }
        });
    }

    /**
     * This lists only the folder's own files, without subfolders, sorted by path, while the
     * library collects pictures from the device's media store.
     */
    private static List<String> images(File dir) {
        List<String> paths = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName().toLowerCase();
                if (f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png"))) {
                    paths.add(f.getAbsolutePath());
                }
            }
        }
        Collections.sort(paths);
        return paths;
    }
}
