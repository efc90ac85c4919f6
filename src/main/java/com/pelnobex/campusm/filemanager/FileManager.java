package com.pelnobex.campusm.filemanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;

/**
 * The in-app file manager: a tree of folders under "/root" and the files imported into them, kept in
 * the app database (tables council_fm_folder and council_fm_file).
 */
public class FileManager {

    private final cmApp app;

    public FileManager(cmApp app) {
        this.app = app;
    }

    private SQLiteDatabase db() {
        return app.dh.getWritableDatabase();
    }

    /**
     * The folders directly inside the folder at path, by name; null when there are none.
     * A nameFilter (may be null) keeps only the folders whose name contains it.
     */
    public ArrayList<FolderData> getAllFolderByPath(String path, String nameFilter) {
        ArrayList<FolderData> folders = new ArrayList<FolderData>();
        Cursor c = db().rawQuery("SELECT path, name FROM council_fm_folder WHERE parent = ? ORDER BY name COLLATE NOCASE",
                new String[]{path});
        try {
            while (c.moveToNext()) {
                if (nameFilter == null || c.getString(1).contains(nameFilter)) {
                    folders.add(new FolderData(c.getString(0), c.getString(1)));
                }
            }
        } finally {
            c.close();
        }
        return folders.isEmpty() ? null : folders;
    }

    /** The files in the folder at path, by name. */
    public ArrayList<FileData> getAllFileByPath(String folderPath) {
        ArrayList<FileData> files = new ArrayList<FileData>();
        Cursor c = db().rawQuery("SELECT path, name, cachePath, icon, modifyTime, size, permission FROM council_fm_file"
                + " WHERE folder = ? ORDER BY name COLLATE NOCASE", new String[]{folderPath});
        try {
            while (c.moveToNext()) {
                FileData f = new FileData();
                f.setPath(c.getString(0));
                f.setFileName(c.getString(1));
                f.setCachePath(c.getString(2));
                f.setFileIcon(c.getString(3));
                f.setFileModifyTime(c.getLong(4));
                f.setFileSize(c.getLong(5));
                f.setPermission(c.getInt(6));
                files.add(f);
            }
        } finally {
            c.close();
        }
        return files;
    }

    /** Creates the folder parentPath/name (a name with "/" or an empty one is refused). */
    public void insertFolderDataToFileManager(String parentPath, String name) {
        if (name == null) return;
        name = name.trim();
        if (name.length() == 0 || name.contains("/")) return;
        db().execSQL("INSERT OR IGNORE INTO council_fm_folder (path, parent, name) VALUES (?, ?, ?)",
                new Object[]{parentPath + "/" + name, parentPath, name});
    }

    /** Records an imported file in the folder at folderPath. */
    public void insertFileDataToFileManager(FileData file, String folderPath) {
        db().execSQL("INSERT INTO council_fm_file (path, folder, name, cachePath, icon, modifyTime, size, permission)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{file.getPath(), folderPath, file.getFileName(), file.getCachePath(), file.getFileIcon(),
                        file.getFileModifyTime(), file.getFileSize(), file.getPermission()});
    }
}
