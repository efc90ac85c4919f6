package com.pelnobex.campusm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.FileImporterDialog;
import com.pelnobex.campusm.lsbuni.R;

@SuppressLint("InlinedApi")
public class FileInputActivity extends AppCompatActivity {

    FileImporterDialog importerDialog;

    /**
     * Gets the real path from the URI of a content
     * Used for the fallback method of calculating the file path
     * of the intent passed URI
     *
     * @param context the context
     * @param uri the URI
     * @return the real path
     */
    public String getRealPathFromURI(Context context, Uri uri) {

        String result = null;
        Cursor cursor = null;
        try {
            // Reads the media data column, which gives a file path only for providers that fill
            // it; others yield null or throw.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // On an empty cursor moveToFirst fails and getString throws, which is caught so the
            // method returns null.
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even when the query or column lookup
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Shows an unsupported file error message
     * and finishes the activity
     */
    private void showUnsupportedFileError() {
        Toast.makeText(getApplicationContext(), getString(R.string.file_not_supported), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getIntent() != null) {
                String path;

                // An intent with data takes priority; a content URI is resolved like a shared one,
                // any other URI's path is used as is.
                if (getIntent().getData() != null) {
                    Uri data = getIntent().getData();
                    path = "content".equals(data.getScheme()) ? getRealPathFromURI(this, data) : data.getPath();
                    if (path == null) {
                        showUnsupportedFileError();
                        return;
                    }
                } else {

                    // A send intent with no stream makes sharedFile null, and the dereference
                    // below falls through to the catch handler.
                    Uri sharedFile = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

                    //File in disk
                    if (sharedFile.getScheme().equals("file")) {
                        path = sharedFile.getPath();
                    } else if (sharedFile.getScheme().equals("content")) {
                        //Compute with fallback method
                        path = getRealPathFromURI(this, sharedFile);

                        //Shared file could not be resolved
                        if (path == null) {
                            showUnsupportedFileError();
                            return;
                        }
                    } else {
                        //Unsupported scheme
                        showUnsupportedFileError();
                        return;
                    }
                }

                Bundle fragmentArguments = new Bundle();
                // The dialog reads the resolved path from the "path" argument, so the key must
                // match there.
                fragmentArguments.putString("path", path);

                importerDialog = new FileImporterDialog();
                importerDialog.setArguments(fragmentArguments);
                importerDialog.setOnFileImportedListener(new FileImporterDialog.OnFileImportedListener() {
                    @Override
                    public void onFileImported() {//File imported successfully
                        Toast.makeText(getApplicationContext(), getString(R.string.lp_file_imported), Toast.LENGTH_LONG).show();
                    }
                });
                // The activity has no layout of its own, so it ends when the dialog is dismissed.
                importerDialog.setOnDismissListener(new FileImporterDialog.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });

                importerDialog.show(getSupportFragmentManager(), "FILE_IMPORTER");
            }
        } catch (Exception exception) {
            // Any failure while resolving the file or showing the dialog ends here with a generic
            // message naming the app.
            Toast.makeText(getApplication(), ((cmApp) getApplication()).appName + " could not import this file.", Toast.LENGTH_LONG).show();
            exception.printStackTrace();
            finish();
        }
    }
}
