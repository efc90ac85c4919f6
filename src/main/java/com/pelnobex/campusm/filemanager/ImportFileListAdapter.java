package com.pelnobex.campusm.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Folder rows for the import destination picker: one line with the folder's name. The resource
 * argument is ignored (callers pass -1).
 */
public class ImportFileListAdapter extends ArrayAdapter<FolderData> {

    public ImportFileListAdapter(Context context, int resource, List<FolderData> folders) {
        super(context, android.R.layout.simple_list_item_1, folders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        return view;
    }
}
