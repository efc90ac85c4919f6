/*
 * Plain holder for one file of the in-app file manager; FileManager fills it field by field from a
 * database row when listing a folder and reads it back when recording an imported file.
 */
package com.pelnobex.campusm.filemanager;

/**
 * A file of the in-app file manager: its logical path ("/root/Docs/a.pdf"), where the copy lives
 * on disk (cachePath), and its name, icon (file extension), size, time and permission.
 */
public class FileData {

    /**
     * Where the stored copy lives on disk, as opposed to path, which is the file's place in the
     * logical folder tree.
     */
    private String cachePath;
    private String fileIcon;
    /**
     * Kept as a long, like fileSize, matching the database columns they are read from with
     * getLong.
     */
    private long fileModifyTime;
    private String fileName;
    private long fileSize;
    private String path;
    /**
     * Stored and returned unchanged; nothing here interprets its values.
     */
    private int permission;

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public String getFileIcon() {
        return fileIcon;
    }

    public void setFileIcon(String fileIcon) {
        this.fileIcon = fileIcon;
    }

    public long getFileModifyTime() {
        return fileModifyTime;
    }

    public void setFileModifyTime(long fileModifyTime) {
        this.fileModifyTime = fileModifyTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }
}
