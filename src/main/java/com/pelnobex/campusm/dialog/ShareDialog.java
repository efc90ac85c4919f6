/*
 * Presents a two-step share dialog. The first pair of buttons picks what to share: a promotional
 * text for the app or a screenshot of the host activity. The second pair picks email or social
 * wording and starts an ACTION_SEND chooser. The choices are kept in shareTarget, messageType and
 * shareValueType, which the static share helpers read back from the dialog. shareValueType selects
 * the rows fetched through app.dh. Sharing the screen first passes an image permission check, and
 * ARG_SKIPTO arguments can open the dialog directly on the second step.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareDialog extends DialogFragment
{
  /**
   * Bundle key read in onCreateView; a value of ARG_SKIPTO_SCREEN or ARG_SKIPTO_APP preselects the
   * share target and shows the message type step at once.
   */
  public static final String ARG_SKIPTO = "skipToAction";
  public static final int ARG_SKIPTO_SCREEN = 0;
  public static final int ARG_SKIPTO_APP = 1;
  
  private Button shareScreenButton;
  private Button shareAppButton;
  private Button emailMessageButton;
  private Button socialMessageButton;
  private View rootView;
  private cmApp app;
  /**
   * Decides which branch the message buttons take: TYPE_APP shares text, TYPE_SCREEN shares a
   * screenshot. It is set by the first-step buttons or by the skip argument.
   */
  private int shareTarget = TYPE_APP;
  private int messageType = MESSAGE_SOCIAL;
  /**
   * Created in onCreateView, so the share helpers can only run once the view exists.
   */
  private Handler handler;
  /**
   * Row type passed to getValidValueByType; one of EMAIL_APP, EMAIL_PAGE, TWITTER_APP or
   * TWITTER_PAGE, set by a message button just before a share helper runs.
   */
  private String shareValueType = "";
  public static final int TYPE_APP = 0;
  public static final int TYPE_SCREEN = 1;
  public static final int MESSAGE_SOCIAL = 0;
  public static final int MESSAGE_EMAIL = 1;

  private static final String TAG = ShareDialog.class.getSimpleName();

  /**
   * Builds a text share from database rows. For email, the MIME type becomes message/rfc822 and
   * the rows are scanned for EM_APP_SUBJECT and EM_APP_BODY. A later match overwrites an earlier
   * one, and the body's HTML is stripped to plain text. For social wording, only the first row's
   * content is used and the subject stays empty. ShareDoneRunnable is posted to the handler after
   * the chooser starts.
   */
  static void shareAppText(ShareDialog dialog){
    ArrayList<HashMap<String,String>> content = dialog.app.dh.getValidValueByType(dialog.shareValueType);

    String subject = "";
    String body = "";
    String type = "text/plain";
    if(dialog.messageType == MESSAGE_EMAIL){
      type  = "message/rfc822";
      for(int i = 0;i < content.size(); i++){
        HashMap<String,String> aContent = content.get(i);
        if(aContent.get("valuecode").equals("EM_APP_SUBJECT")) subject = aContent.get("content");
        if(aContent.get("valuecode").equals("EM_APP_BODY")) body = Html.fromHtml(aContent.get("content")).toString();
      }
    }else{
      body = content.get(0).get("content");
    }

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
    sendIntent.setType(type);
    dialog.startActivity(Intent.createChooser(sendIntent, DataHelper.getDatabaseString(dialog.getString(R.string.lp_share))));
    dialog.handler.post(new ShareDoneRunnable(dialog));
  }

  /**
   * Saves the host's root view bitmap as a JPEG, registers it with MediaStore and shares the
   * returned URI. The subject and body are picked as in shareAppText, but with EM_PAGE codes. The
   * early returns post no ShareDoneRunnable; inside the try block, finally posts it on success and
   * failure alike, and an exception shows a toast.
   */
  static void shareScreenshot(ShareDialog dialog) {

    if(dialog.getActivity() == null){
      Dbg.w(TAG, "activity is null. cannot share screenshot");
      return;
    }else if(((FragmentHolder)dialog.getActivity()).getRootViewBitmap() == null){
      return;
    }

    try{
      ArrayList<HashMap<String,String>> content = dialog.app.dh.getValidValueByType(dialog.shareValueType);

      String subject = "";
      String body = "";
      if(dialog.messageType == MESSAGE_EMAIL){
        for(int i = 0;i < content.size(); i++){
          HashMap<String,String> aContent = content.get(i);
          if(aContent.get("valuecode").equals("EM_PAGE_SUBJECT")) subject = aContent.get("content");
          if(aContent.get("valuecode").equals("EM_PAGE_BODY")) body = aContent.get("content");
        }
      }else{
        body = content.get(0).get("content");
      }

      Bitmap bitmap = ((FragmentHolder)dialog.getActivity()).getRootViewBitmap();
      // Fixed name built from the app name, so each share overwrites the previous temporary file.
      File f = new File(Utils.GetFileCacheDir(dialog.getContext(),"cmImageCacheDir").getAbsolutePath()+"/"+dialog.app.appName+"screen.jpg");
      FileOutputStream out = new FileOutputStream(f);
      // The stream is flushed and closed before insertImage reads the file back.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

      out.flush();
      out.close();

      // insertImage copies the file into the shared image store under a timestamped title and
      // returns a content URI string for the receiving app.
      String queryURL = MediaStore.Images.Media.insertImage(dialog.getActivity().getContentResolver(),f.getAbsolutePath(), dialog.app.appName+"_screen_"+System.currentTimeMillis(), "Screenshot of the "+dialog.app.appName+" app.");

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setDataAndTypeAndNormalize(Uri.parse(queryURL),"image/jpeg");
      sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(queryURL));
      sendIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
      // The body stays HTML until here and is passed as styled text, whereas shareAppText passes
      // plain text.
      sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body,Html.FROM_HTML_MODE_LEGACY));

      dialog.startActivity(Intent.createChooser(sendIntent, DataHelper.getDatabaseString(dialog.getString(R.string.lp_share))));

      // MediaStore holds its own copy by now, so the temporary file can go; the outcome is only
      // logged.
      if (f.delete()) Dbg.d("SHARE","Temporary file deleted.");
      else Dbg.d("SHARE","Temporary file NOT deleted.");

    }catch(Exception e){

      Toast.makeText(dialog.getActivity(), "Could not share your screen.", Toast.LENGTH_LONG).show();

      e.printStackTrace();

    }finally{
      dialog.handler.post(new ShareDoneRunnable(dialog));
    }
  }

  /**
   * Replaces the first step with the message type step; every path to the message buttons goes
   * through here.
   */
  private void showMessageTypeOptions(){
      rootView.findViewById(R.id.llMessage).setVisibility(View.GONE);
      rootView.findViewById(R.id.llMessageType).setVisibility(View.VISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    
    rootView = inflater.inflate(R.layout.dialog_share, null);
    app = (cmApp)getActivity().getApplication();
    handler = new Handler();
    
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    shareScreenButton = rootView.findViewById(R.id.btnShareScreen);
    shareScreenButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_share_screen)));
    shareScreenButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Runs once the permission request is answered. Clearing _shouldCheckStorage means later
        // clicks that checkPermissions does not approve show the settings prompt below.
        OnPermissionRequestListener shareListener = new OnPermissionRequestListener()
        {
          @Override
          public void onRequestPermissionsResult(String[] permissions, int[] results)
          {
            SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckStorage" , false);

            // Both the first result and a fresh check of IMAGE_PERMISSION must pass before the
            // screen target is set; a denial offers the app settings screen.
            if (results[0] == PackageManager.PERMISSION_GRANTED) {
              if (ContextCompat.checkSelfPermission(getActivity(), cmApp.IMAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED)
              {
                shareTarget = TYPE_SCREEN;
                showMessageTypeOptions();
              }
            } else {
              new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.permission_denied))
                .setMessage(getString(R.string.permission_storage_failure))
                .setPositiveButton(getString(R.string.permissions_settings), new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    ((FragmentHolder)getActivity()).launchAppSettingsIntent();
                    dialog.dismiss();
                  }
                }).setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    dialog.dismiss();
                  }
                }).show();
            }
          }
        };

        // A true result moves straight to the message type step; otherwise the settings prompt
        // appears only when _shouldCheckStorage is false.
        if (PermissionsHelper.checkPermissions(
          getActivity(), cmApp.IMAGE_PERMISSION,
          "_shouldCheckStorage",
          getString(R.string.file_default_permission_rationale),
          shareListener))
        {
          shareTarget = TYPE_SCREEN;
          showMessageTypeOptions();
        }
        else if (!SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckStorage"))
        {
          new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.permission_denied))
            .setMessage(getString(R.string.permissions_file_failure))
            .setPositiveButton(getString(R.string.permissions_settings), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              ((FragmentHolder) getActivity()).launchAppSettingsIntent();
              dialog.dismiss();
            }
          }).setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          }).show();
        }
      }
    });

    shareAppButton = rootView.findViewById(R.id.btnShareApp);
    shareAppButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_share_app)));
    shareAppButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        shareTarget = TYPE_APP;
        showMessageTypeOptions();
      }
    });
    
    emailMessageButton = rootView.findViewById(R.id.btnMessageEmail);
    emailMessageButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_via_mail)));
    emailMessageButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        messageType = MESSAGE_EMAIL;
        if(shareTarget == TYPE_APP){
          shareValueType = "EMAIL_APP";
          shareAppText(ShareDialog.this);
        }else{
          shareValueType = "EMAIL_PAGE";
          shareScreenshot(ShareDialog.this);
        }
      }
    });

    socialMessageButton = rootView.findViewById(R.id.btnMessageSocial);
    socialMessageButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_via_social_network)));
    socialMessageButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Social wording uses the TWITTER_ row types, whose first row supplies the whole body.
        messageType = MESSAGE_SOCIAL;
        if(shareTarget == TYPE_APP){
          shareValueType = "TWITTER_APP";
          shareAppText(ShareDialog.this);
        }else{
          shareValueType = "TWITTER_PAGE";
          shareScreenshot(ShareDialog.this);
        }
      }
    });

    // An absent key yields -1, which matches neither skip value, so the dialog opens on the first
    // step.
    if(getArguments() != null){
      int skipTo = getArguments().getInt(ARG_SKIPTO,-1);
      if(skipTo == ARG_SKIPTO_SCREEN){
        shareTarget = TYPE_SCREEN;
        showMessageTypeOptions();
      }
      if(skipTo == ARG_SKIPTO_APP){
        shareTarget = TYPE_APP;
        showMessageTypeOptions();
      }
    }

    // Records a page hit named Share with others each time the view is created.
    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Share with others");

    return rootView;
  }
}
