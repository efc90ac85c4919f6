/*
 * Lets the user browse the app's own folder tree, starting at "/root", and copy one source file
 * into the folder they choose. The source path arrives in the arguments under FILE_PATH_KEY, and
 * an optional "destination" argument skips browsing and copies straight away. While browsing,
 * currentPath and the folders list are kept in step: each path change refills the list from the
 * app's file manager, then refreshes the adapter, path label, empty view and parent button.
 * startCopy builds a FileData record, shows a progress dialog and runs CopyFileTask, which copies
 * the bytes into the cache off the main thread and, on success, registers the record and calls the
 * import listener.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.filemanager.ImportFileListAdapter;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FileImporterDialog extends DialogFragment {

    /**
     * Argument key for the absolute path of the file to import; onCreateView reads it once into
     * sourcePath.
     */
    public static final String FILE_PATH_KEY = "path";
    private View dialogView;
    /**
     * Assigned in onCreateView; folder listing, folder creation and the final file registration
     * all go through its file manager.
     */
    cmApp app;

    private TextView filePathView;
    private Button parentDirectoryButton;
    private TextView emptyView;
    /**
     * Created in onCreateView and used to run the error dialog and the automatic dismiss on a
     * later message, so anything posting to it needs the view to exist.
     */
    private Handler handler;
    private OnDismissListener dismissListener;
    private OnFileImportedListener fileImportedListener;
    private AlertDialog errorDialog;
    /**
     * Kept in a field so startCopy can close an earlier one and CopyFileTask can update and close
     * the current one.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Folder currently shown, as a "/"-separated path under "/root": going down takes the tapped
     * folder's own path, and going up cuts at the last "/".
     */
    String currentPath = "/root";
    /**
     * Backing list handed to fileListAdapter; every navigation clears and refills this same list,
     * then calls notifyDataSetChanged.
     */
    ArrayList<FolderData> folders = new ArrayList<FolderData>();
    ImportFileListAdapter fileListAdapter;

    /**
     * Absolute path of the file being imported; it stays empty until the arguments are read.
     */
    private String sourcePath = "";

    /**
     * Called from onDismiss after the fragment's own dismissal handling.
     */
    public abstract static class OnDismissListener
    {
        public abstract void onDismiss();
    }
    /**
     * Called on the main thread after a successful copy has been registered with the file manager.
     */
    public abstract static class OnFileImportedListener
    {
        public abstract void onFileImported();
    }

    public FileImporterDialog()
    {

        super();
    }

    /**
     * Shows the parent directory button unless the current folder is the root.
     */
    private void updateParentButtonVisibility()
    {
        // The root has no parent, so the button is hidden there and shown for any deeper path.
        if(currentPath.equals("/root")) {
            parentDirectoryButton.setVisibility(View.GONE);
        } else {
            parentDirectoryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the copy operation
     */
    final void startCopy()
    {
        // describe the imported file
        final FileData fileData = new FileData();
        // Its name and length are read here, before the copy starts.
        final File file = new File(this.sourcePath);
        // extract extension of file name
        String fileName = file.getName();
        // A name without a dot (index -1) or ending in a dot (index + 1 == length) gets an empty
        // extension.
        int index = fileName.lastIndexOf('.');
        String fileExtension = "";
        if (index >= 0 && index + 1 < fileName.length()) {
            // lastIndexOf takes the final dot, so "notes.v2.txt" gives "txt".
            fileExtension = fileName.substring(index + 1);
        }

        File f = Utils.GetFileCacheDir(this.getContext(), "cmCacheFileDir");
        if (!f.exists()) {
            f.mkdirs();
        }

        // With the current time in milliseconds, "report.pdf" becomes
        // ".../campusm_file_<millis>.pdf", while "README" becomes a name that ends in a bare dot.
        fileData.setCachePath(f.getAbsolutePath()
                + "/campusm_file_"
                + System.currentTimeMillis()
                + "." + fileExtension); // generate unique name for imported file
        fileData.setFileIcon(fileExtension);
        fileData.setFileModifyTime(System.currentTimeMillis());
        fileData.setFileName(file.getName());
        fileData.setFileSize(file.length());

        // Logical place in the folder tree, separate from the cache path: with currentPath
        // "/root/Docs" this gives "/root/Docs/report.pdf".
        fileData.setPath(currentPath + "/" + file.getName());
        fileData.setPermission(1);

        // Only one progress dialog is tracked, so an older one is closed before the field is
        // replaced.
        if (progressDialog!=null)
            progressDialog.dismiss();

        // configure message and show progress dialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_Copying)));
        // The range is a percentage, matching the 0 to 100 values CopyFileTask publishes.
        progressDialog.setMax(100);
        progressDialog.setProgress(0);

        progressDialog.show();

        // progressDialog must be assigned before the task starts, so that onProgressUpdate finds
        // it.
        new CopyFileTask().execute(fileData);
    }

    /**
     * Updates the folder view with the contents of the current folder.
     */
    final void updateFolderView()
    {
        // Only the path label and the empty-state view change here; callers notify the adapter
        // themselves.
        filePathView.setText(currentPath);

        if (folders.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes any open error dialog at once, then builds the new one on a later handler pass;
     * handler must already exist, so this only works after onCreateView.
     */
    public void displayErrorDialogWithMessage(final String title, final String message)
    {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        handler.post(new Runnable() {
            @Override
            public void run()
            {
                errorDialog = new AlertDialog.Builder(getActivity()).setMessage(message).setTitle(title)
                        .setPositiveButton("OK", null).show();
            }
        });
    }

    /**
     * Moves up one folder, or hands the back press to the host activity at the root; that activity
     * must be a FragmentHolder.
     */
    public void onBackPressed()
    {
        // check whether back should dismiss dialog or just take one component up in file structure
        if(currentPath.equalsIgnoreCase("/root")) {
            ((FragmentHolder) getActivity()).onBackPressed();
        } else {
            // clear current folders array
            folders.clear();
            // set new path
            int index = currentPath.lastIndexOf("/");
            // For "/root/Docs/Work" the last "/" is at index 10, so the new path is "/root/Docs".
            currentPath = currentPath.substring(0, index);
            // get sub folders of new path
            ArrayList<FolderData> f = app.getFileManager().getAllFolderByPath(currentPath, null);
            // A null listing counts as an empty folder.
            if (f != null) {
                for (FolderData i : f) folders.add(i);
            }
            // refresh view
            fileListAdapter.notifyDataSetChanged();

            updateFolderView();

            updateParentButtonVisibility();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_import, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the dialog's title bar so the layout's own title view is the only heading.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        handler = new Handler();

        // get arguments
        if (getArguments() != null)
        {
            // When "destination" is present, the copy starts at once into that folder, and dismiss
            // is posted so it runs after onCreateView returns, not during view creation.
            this.sourcePath = getArguments().getString(FILE_PATH_KEY);
            // check whether a destination was given
            if(getArguments().containsKey("destination"))
            {
                // import start immediately
                this.currentPath = getArguments().getString("destination");

                // app is only assigned further down, but CopyFileTask reads it in onPostExecute,
                // which cannot run on the main thread until this method has returned.
                startCopy();
                // close dialog
                handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        }

        dialogView = inflater.inflate(R.layout.activity_file_list, null);

        LinearLayout actionBar = dialogView.findViewById(R.id.llDialogActionBar);
        actionBar.setVisibility(View.VISIBLE);

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        // The cancel button is turned into the "place here" action, with an accept icon, the place
        // label and a click that copies into currentPath.
        btnCancel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_accept), null, null, null);
        btnCancel.setText(getString(R.string.file_place));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // copy the file into the current folder
                startCopy();
                // The copy keeps running after this dismiss, and its progress dialog was built on
                // the activity rather than inside this dialog.
                dismiss();
            }
        });

        TextView title = dialogView.findViewById(R.id.tvDialogTitle);
        title.setText(DataHelper.getDatabaseString(getString(R.string.lp_file_destination)));

        app = (cmApp) getActivity().getApplication();

        emptyView = dialogView.findViewById(R.id.emptyResult);

        filePathView = dialogView.findViewById(R.id.tvFilePath);

        parentDirectoryButton = dialogView.findViewById(R.id.btnParentDirectory);
        parentDirectoryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        ListView folderList = dialogView.findViewById(R.id.list);

        // initialise arrays
        ArrayList<FolderData> f = app.getFileManager().getAllFolderByPath(currentPath, null);
        // The first listing is for "/root", unless a destination argument replaced currentPath.
        if (f != null) folders.addAll(f);


        // fill view with data from folders arrays
        updateFolderView();

        // create adapter for folder list
        fileListAdapter = new ImportFileListAdapter(getActivity(), -1, folders);

        // adjust folder list view
        folderList.setAdapter(fileListAdapter);
        // handle folder item click
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // The tapped entry is read before folders is cleared, because position indexes the old
            // contents.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // get the path of the selected folder
                FolderData d = folders.get(position);
                // get the subfolders of the selected folder
                ArrayList<FolderData> f = app.getFileManager().getAllFolderByPath(d.getPath(), null);
                // clear list so we can fill in new sub folders arrays
                folders.clear();
                if (f != null) folders.addAll(f);
                // set new current folder path
                currentPath = d.getPath();

                // refresh folder list view (update the contents)
                fileListAdapter.notifyDataSetChanged();

                updateFolderView();

                // Needed because a tap always leaves the root, so the button has to appear.
                updateParentButtonVisibility();
            }
        });

        return dialogView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, including the automatic one after a destination copy and the
        // one after the place button.
        if (dismissListener != null) dismissListener.onDismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                // same behaviour as back button
                onBackPressed();
                break;
            // Asks for a name, creates that folder under currentPath, then reloads the listing so
            // the new folder appears.
            case R.id.action_newfolder:
                // create folder
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_input_new_folder_name)));

                EditText inputField = new EditText(getActivity());
                inputField.requestFocus();
                inputField.setHint(DataHelper.getDatabaseString(getString(R.string.lp_new_folder_name)));

                // Opens the soft keyboard as soon as the prompt's window appears.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.setView(inputField);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, DataHelper.getDatabaseString(getString(R.string.lp_create)), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // create folder
                        app.getFileManager().insertFolderDataToFileManager(currentPath, inputEdit.getText().toString());

                        folders.clear();
                        // get folder list
                        ArrayList<FolderData> folderList = app.getFileManager().getAllFolderByPath(currentPath, null);
                        if (folderList != null) {
                            // refill the current arrays
                            folders.addAll(folderList);
                        }
                        // refresh view
                        fileListAdapter.notifyDataSetChanged();
                        // reset folder path data
                        updateFolderView();
                    }

                    // Set through init, which returns the listener itself so the EditText can be
                    // bound inside the setButton call.
                    private EditText inputEdit;

                    public DialogInterface.OnClickListener init(EditText inputField)
                    {
                        inputEdit = inputField;
                        return this;
                    }
                }.init(inputField));
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // close this dialog
                        dialog.dismiss();
                    }
                });

                dialog.show();

                break;
        }

        // Returns true for every item, including items that match neither case.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The button view only exists after onCreateView, and this applies the root rule to the
        // path current at resume.
        updateParentButtonVisibility();
    }

    public void setOnDismissListener(OnDismissListener listener)
    {
        this.dismissListener = listener;
    }

    public void setOnFileImportedListener(OnFileImportedListener listener)
    {
        this.fileImportedListener = listener;
    }

    /**
     * Raw AsyncTask: the parameter is one FileData, each progress value is a one-element Integer
     * array and the result is a Boolean.
     */
    private class CopyFileTask extends AsyncTask {
        private FileData fileData;

        @Override
        protected Object doInBackground(Object... fParams) {
            fileData = (FileData) fParams[0];

            try {
                File fileIn = new File(sourcePath);
                // both streams are closed on success and on a failed read or write alike
                try (FileInputStream in = new FileInputStream(fileIn);
                     FileOutputStream out = new FileOutputStream(new File(fileData.getCachePath()))) {

                    // Copies in 1 KB chunks and publishes the percentage after each one, so a
                    // 2048-byte file reports 50 and then 100. An empty file never enters the loop,
                    // so a zero length is never divided by.
                    byte[] buf = new byte[1024];
                    float total = fileIn.length();
                    float progress = 0;
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        progress += len;
                        // The Integer[] itself becomes the varargs array, which is why
                        // onProgressUpdate can cast values back to Integer[].
                        this.publishProgress(new Integer[]{Math.round((progress / total) * 100)});
                    }//while in.read
                }
            } catch (Exception e) {
                // Any failure to open, read or write ends the task with false, which skips
                // registration and the listener.
                return false;
            }//catch exception

            return true;
        }//doIn.

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean success = (Boolean) result;

            if (progressDialog != null)
            {
                try
                {
                    // A failure while dismissing is only logged, so registration below still runs.
                    progressDialog.dismiss();
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }
            }

            if (success)
            {
                // insert file data to file manager
                app.getFileManager().insertFileDataToFileManager(fileData, currentPath);
                // action logger
                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Copy");
                // callback to parent if needed
                if (fileImportedListener != null)
                {
                    fileImportedListener.onFileImported();
                }
            }
        }//postExec

        @Override
        protected void onProgressUpdate(Object...values) {
            Integer[] v = (Integer[]) values;
            progressDialog.setProgress(v[0]);
        }//progress
    }//task

    @Override
    public String toString()
    {
        return "FILE_DROPPER";
    }

}
