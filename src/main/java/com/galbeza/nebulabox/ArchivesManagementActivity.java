/*
 * Lists the regular files of the user data directory, sorted by path, in a ListView whose
 * positions index the files list. A click either returns the file's Uri as the activity result or
 * offers to delete the file. The intent extras are read once in onCreate, and refresh() rebuilds
 * both the file list and the adapter together, so positions and files stay in step.
 */
package com.galbeza.nebulabox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 存档管理：列出用户数据目录中的文件。
 * mode = "read" 时点击返回该文件的 Uri（供网页的文件选择使用），否则点击询问是否删除。
 * fileFilter 为带 * 通配符的文件名模式，给出时只列出匹配的文件。
 */
public class ArchivesManagementActivity extends Activity {
    private ListView listView;
    private final List<File> files = new ArrayList<>();
    private Pattern filterPattern;
    private boolean readMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("存档管理");

        Intent intent = getIntent();
        readMode = "read".equals(intent.getStringExtra("mode"));
        String filter = intent.getStringExtra("fileFilter");
        if (filter != null && !filter.isEmpty()) {
            StringBuilder regex = new StringBuilder();
            // The -1 limit keeps empty pieces, so each * becomes .* and the literal pieces are
            // quoted: sav_*.zip gives \Qsav_\E.*\Q.zip\E, and a trailing * still ends the pattern
            // with .*.
            for (String part : filter.split("\\*", -1)) {
                if (regex.length() > 0)
                    regex.append(".*");
                regex.append(Pattern.quote(part));
            }
            // matches() below needs the whole name to fit, so a filter without any * selects one
            // exact name.
            filterPattern = Pattern.compile(regex.toString());
        }

        listView = new ListView(this);
        setContentView(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> onFileClick(files.get(position)));
        refresh();
    }

    private void refresh() {
        files.clear();
        // listFiles returns null when the directory can't be read, which leaves the list empty.
        File[] all = MyApplication.getUserDataDir().listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isFile() && (filterPattern == null || filterPattern.matcher(f.getName()).matches())) {
                    files.add(f);
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (File f : files) {
            names.add(f.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void onFileClick(File file) {
        if (readMode) {
            Intent result = new Intent();
            // A file: Uri of the chosen file, handed back with RESULT_OK to the activity that
            // started this one.
            result.setData(Uri.fromFile(file));
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("确定删除存档 " + file.getName() + " 吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    file.delete();
                    // Rebuilt after the delete so list positions keep matching the files that
                    // remain.
                    refresh();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
