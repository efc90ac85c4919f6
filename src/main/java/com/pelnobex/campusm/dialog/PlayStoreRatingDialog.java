/*
 * Shows a titleless prompt that thanks the user for feedback and offers to open the app's store
 * listing. Its heading, body and button labels come from DataHelper lookups of string resources.
 * OK opens the store URL held by the application object in an ACTION_VIEW intent and then closes,
 * while "Not Now" just closes.
 */
package com.pelnobex.campusm.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

public class PlayStoreRatingDialog extends DialogFragment {


    private View dialogView;

    public PlayStoreRatingDialog() {

        super();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with no parent, so none of the container's layout parameters are
        // applied.
        dialogView = inflater.inflate(R.layout.dialog_rating_nag, null);

        final TextView tvRatingHeading = dialogView.findViewById(R.id.rating_header);
        final TextView tvRatingBody = dialogView.findViewById(R.id.feedbackBody);


        tvRatingHeading.setText(DataHelper.getDatabaseString(this.getContext(), R.string.lp_Thank_you_your_feedback_has_been_sent));
        tvRatingBody.setText(DataHelper.getDatabaseString(this.getContext(), R.string.lp_If_you_like_the_app_please_consider_leaving_a_review_on_the_Play_Store_ ));


        Button cancelButton = dialogView.findViewById(R.id.btnCancel);
        cancelButton.setText(DataHelper.getDatabaseString(this.getContext(), R.string.lp_Not_Now));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Button okButton = dialogView.findViewById(R.id.btnOK);
        okButton.setText(DataHelper.getDatabaseString(this.getString(R.string.lp_OK)));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cmApp app = (cmApp) getActivity().getApplication();
                // The link comes from the application object, so the store page opened depends on
                // how the app has set it.
                String appLink = app.androidMarketplaceUrl;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
                getActivity().startActivity(intent);

                getDialog().dismiss();
            }
        });

        // Runs before the view is returned, while the dialog window has not been shown yet.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialogView;
    }

}
