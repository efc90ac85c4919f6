/*
 * Checks that a file handed to FileInputActivity as a view intent is copied into the app's file
 * manager, in the folder picked in the importer dialog. The activity opens the FILE_IMPORTER
 * dialog and the test presses its place button. The test then waits for the copy to be listed and
 * checks its name, path and size, and that the activity finishes. Both a plain file URI and a
 * content URI answered by the nested media provider are covered.
 */
package com.pelnobex.campusm.activity;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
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
        // Two folders under /root give the importer a list of two rows to choose from.
        app.getFileManager().insertFolderDataToFileManager("/root", "Bins");
        app.getFileManager().insertFolderDataToFileManager("/root", "Council tax");
        File source = new File(app.getFilesDir(), "bill-2026.pdf");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // 3000 zero bytes give a size that the copy must keep exactly.
            out.write(new byte[3000]);
        }

        FileInputActivity activity = Robolectric.buildActivity(FileInputActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(source))).setup().get();
        // The test waits for the dialog's tag before touching it, as the dialog may not be added
        // by the time setup returns.
        CouncilProfile.until(() -> activity.getSupportFragmentManager().findFragmentByTag("FILE_IMPORTER") != null);
        FileImporterDialog dialog = (FileImporterDialog) activity.getSupportFragmentManager().findFragmentByTag("FILE_IMPORTER");
        ListView folders = dialog.getView().findViewById(R.id.list);
        assertEquals(2, folders.getAdapter().getCount());
        assertEquals("/root/Council tax", ((FolderData) folders.getAdapter().getItem(1)).getPath());
        // Clicking row 1 picks the second folder; the path field then shows it, proving the choice
        // reached the dialog.
        folders.performItemClick(null, 1, 1);
        assertEquals("/root/Council tax", String.valueOf(((TextView) dialog.getView().findViewById(R.id.tvFilePath)).getText()));
        dialog.getView().findViewById(R.id.btnCancel).performClick(); // the "place" button

        // The copy is not done by the time the click returns, so the checks wait until the chosen
        // folder lists a file.
        CouncilProfile.until(() -> !app.getFileManager().getAllFileByPath("/root/Council tax").isEmpty());
        List<FileData> files = app.getFileManager().getAllFileByPath("/root/Council tax");
        assertEquals("bill-2026.pdf", files.get(0).getFileName());
        assertEquals("/root/Council tax/bill-2026.pdf", files.get(0).getPath());
        assertEquals(3000, new File(files.get(0).getCachePath()).length());
        // The unchosen folder staying empty shows the file went to one place only.
        assertTrue(app.getFileManager().getAllFileByPath("/root/Bins").isEmpty());
        assertEquals(app.getString(R.string.lp_file_imported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** The device's media store: a content URI whose data column names the file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by the test before the provider is queried; it is static because Robolectric creates
         * the provider instance itself.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI or projection, answers one row whose DATA column is
            // the file's path, so a media content URI leads to a real file on disk.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{file.getPath()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void fileViewedThroughAContentUriIsCopied() throws Exception {
        cmApp app = CouncilProfile.setUp();
        MediaStoreProvider.file = new File(app.getFilesDir(), "rota.pdf");
        try (FileOutputStream out = new FileOutputStream(MediaStoreProvider.file)) {
            out.write(new byte[1200]);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        FileInputActivity activity = Robolectric.buildActivity(FileInputActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/file/7"))).setup().get();
        CouncilProfile.until(() -> activity.getSupportFragmentManager().findFragmentByTag("FILE_IMPORTER") != null);
        FileImporterDialog dialog = (FileImporterDialog) activity.getSupportFragmentManager().findFragmentByTag("FILE_IMPORTER");
        // No folder is chosen, so the file lands in /root.
        dialog.getView().findViewById(R.id.btnCancel).performClick(); // the "place" button, at /root

        CouncilProfile.until(() -> !app.getFileManager().getAllFileByPath("/root").isEmpty());
        FileData file = app.getFileManager().getAllFileByPath("/root").get(0);
        assertEquals("rota.pdf", file.getFileName());
        assertEquals(1200, new File(file.getCachePath()).length());
    }
}
