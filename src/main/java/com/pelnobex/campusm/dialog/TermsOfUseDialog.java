/*
 * Shows the terms of use in a title-less dialog holding a WebView, loaded from the termsOfUse
 * default with the org code appended. A progress bar tracks page loading, links the page follows
 * are handed to other apps, and the Done button dismisses the dialog.
 */
package com.pelnobex.campusm.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

public class TermsOfUseDialog extends DialogFragment
{
  private View rootView;
  private cmApp app;
  private ProgressBar progressBar;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    rootView = inflater.inflate(R.layout.dialog_terms, null);
    app = (cmApp)getActivity().getApplication();

    progressBar = rootView.findViewById(R.id.pbLoading);

    WebView webView = rootView.findViewById(R.id.webview);
    
    // Compatibility mode lets a secure page load some insecure subresources, and third-party
    // cookies are accepted for this WebView.
    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

    // The org code is appended directly to the configured base string, with no separator added.
    webView.loadUrl(app.defaults.getProperty("termsOfUse") + cmApp.getOrgCode(app));

    webView.setWebViewClient(new WebViewClient(){

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        progressBar.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        progressBar.setVisibility(View.GONE);
      }

      // Returning true for every URL keeps the WebView on the terms page; each link is passed to
      // an ACTION_VIEW intent instead.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          // no installed app opens this link; the page stays as it is
        }
        return true;
      }
    });

    Button ok = rootView.findViewById(R.id.btnOK);
    ok.setText(DataHelper.getDatabaseString(this.getString(R.string.lp_done)));
    ok.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismiss();
      }
    });

    // Records a page hit named Terms of Use each time the view is created.
    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Terms of Use");
    
    return rootView;
  }
}
