// Stand-in for the file picker library's br.com.thinkti.android.filechooser.FileChooser activity.
package br.com.thinkti.android.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the third-party file picker br.com.thinkti.android.filechooser.FileChooser. It lists
 * the external storage folder (or the app's files folder when that can't be read), showing
 * sub-folders and the files whose names end with one of the "filterFileExtension" extensions. A
 * tapped folder is opened; a tapped file is returned as the absolute path in the String extra
 * "fileSelected" with RESULT_OK.
 */
public class FileChooser extends Activity implements AdapterView.OnItemClickListener {

    File root;
    List<String> extensions;
    final List<File> files = new ArrayList<File>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extensions = getIntent().getStringArrayListExtra("filterFileExtension");
        root = Environment.getExternalStorageDirectory();
        if (root == null || !root.canRead()) {
            root = getFilesDir();
        }

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView lv = new ListView(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        setContentView(lv);

        showFolder(root);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            Intent data = new Intent();
            data.putExtra("fileSelected", file.getAbsolutePath());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    void showFolder(File folder) {
        files.clear();
        adapter.clear();
        setTitle(folder.getAbsolutePath());

        // Below the starting folder, the first row goes back up
        if (!folder.equals(root) && folder.getParentFile() != null) {
            files.add(folder.getParentFile());
            adapter.add("..");
        }

        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.add(child);
                    adapter.add(child.getName() + "/");
                } else if (matches(child.getName())) {
                    files.add(child);
                    adapter.add(child.getName());
                }
            }
        }
    }

    /**
     * With no extension list every file matches.
     */
    boolean matches(String name) {
        if (extensions == null || extensions.isEmpty()) {
            return true;
        }
        String lower = name.toLowerCase(Locale.US);
        for (String ext : extensions) {
            if (lower.endsWith(ext.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
