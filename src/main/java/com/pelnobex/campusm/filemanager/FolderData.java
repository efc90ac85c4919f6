package com.pelnobex.campusm.filemanager;

/**
 * A folder of the in-app file manager, e.g. path "/root/Docs" with name "Docs".
 */
public class FolderData {

    private final String path;
    private final String name;

    public FolderData(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
