/*
 * Lists one folder of the in-app file manager at a time: its subfolders first, each shown with a
 * trailing slash, then its files. open is the single place that switches folder; it rebuilds the
 * folder list and the adapter together, so rows below folders.size() are folders and the rest are
 * files. Tapping a folder row or the parent button calls open with a new path, and file rows do
 * nothing.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;

/**
 * Page that browses the in-app file manager: the folders (tap to open, ".." to go up) and the
 * imported files of the current folder, starting at "/root".
 */
public class FileBrowserDialog extends Fragment {

    /**
     * Browsing starts at "/root" and cannot go above it, because the parent button is hidden
     * there.
     */
    private String currentPath = "/root";
    /**
     * Matches the first rows of adapter: a position below its size is folders.get(position).
     */
    private final ArrayList<FolderData> folders = new ArrayList<FolderData>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private TextView emptyView;
    private View parentButton;
    private cmApp app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_file_list, container, false);
        app = (cmApp) getActivity().getApplication();
        pathView = view.findViewById(R.id.tvFilePath);
        emptyView = view.findViewById(R.id.emptyResult);
        parentButton = view.findViewById(R.id.btnParentDirectory);
        parentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent path is everything before the last slash, e.g. "/root/Docs/Notes"
                // gives "/root/Docs".
                open(currentPath.substring(0, currentPath.lastIndexOf('/')));
            }
        });
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions past the folders are file rows, which are ignored.
                if (position < folders.size()) open(folders.get(position).getPath());
            }
        });
        open(currentPath);
        return view;
    }

    private void open(String path) {
        currentPath = path;
        folders.clear();
        adapter.clear();
        // getAllFolderByPath returns null rather than an empty list when there are no subfolders,
        // hence the check.
        ArrayList<FolderData> found = app.getFileManager().getAllFolderByPath(path, null);
        if (found != null) folders.addAll(found);
        for (FolderData folder : folders) adapter.add(folder.getName() + "/");
        for (FileData file : app.getFileManager().getAllFileByPath(path)) adapter.add(file.getFileName());
        pathView.setText(path);
        emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_fm_folder_empty)));
        // The empty message shows only when the folder has neither subfolders nor files.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        parentButton.setVisibility(path.equals("/root") ? View.GONE : View.VISIBLE);
    }
}
