package com.pelnobex.campusm.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnobex.campusm.CouncilProfile;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.FileImporterDialog;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileInputActivityTest {

    @Test
    public void viewedFileIsCopiedIntoTheChosenFolder() throws Exception {
        cmApp app = CouncilProfile.setUp();
        app.getFileManager().insertFolderDataToFileManager("/root", "Bins");
        app.getFileManager().insertFolderDataToFileManager("/root", "Council tax");
        File source = new File(app.getFilesDir(), "bill-2026.pdf");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[3000]);
        }

        FileInputActivity activity = Robolectric.buildActivity(FileInputActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(source))).setup().get();
        CouncilProfile.until(() -> activity.getSupportFragmentManager().findFragmentByTag("FILE_IMPORTER") != null);
        FileImporterDialog dialog = (FileImporterDialog) activity.getSupportFragmentManager().findFragmentByTag("FILE_IMPORTER");
        ListView folders = dialog.getView().findViewById(R.id.list);
        assertEquals(2, folders.getAdapter().getCount());
        assertEquals("/root/Council tax", ((FolderData) folders.getAdapter().getItem(1)).getPath());
        folders.performItemClick(null, 1, 1);
        assertEquals("/root/Council tax", String.valueOf(((TextView) dialog.getView().findViewById(R.id.tvFilePath)).getText()));
        dialog.getView().findViewById(R.id.btnCancel).performClick(); // the "place" button

        CouncilProfile.until(() -> !app.getFileManager().getAllFileByPath("/root/Council tax").isEmpty());
        List<FileData> files = app.getFileManager().getAllFileByPath("/root/Council tax");
        assertEquals("bill-2026.pdf", files.get(0).getFileName());
        assertEquals("/root/Council tax/bill-2026.pdf", files.get(0).getPath());
        assertEquals(3000, new File(files.get(0).getCachePath()).length());
        assertTrue(app.getFileManager().getAllFileByPath("/root/Bins").isEmpty());
        assertEquals(app.getString(R.string.lp_file_imported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
