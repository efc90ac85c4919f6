package com.pelnobex.campusm.activity;

import android.view.View;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.pelnobex.campusm.lsbuni.R;

/**
 * Updates the accessibility of the back content and the title
 * as the sliding pane opens and closes.
 */
class FragmentPanelListener implements SlidingPaneLayout.PanelSlideListener {

    final FragmentHolder holder;
    String lastTitle;
    boolean panelOpen;

    FragmentPanelListener(final FragmentHolder holder) {
        this.holder = holder;
        this.lastTitle = "";
        this.panelOpen = false;
    }

    @Override
    public void onPanelClosed(View arg0) {
        //Hide the back content from accessibility services
        holder.findViewById(R.id.fvBackContent).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    @Override
    public void onPanelOpened(View arg0) {
        //Expose the back content to accessibility services
        holder.findViewById(R.id.fvBackContent).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        boolean p = panelOpen;

        // The title switches once the pane passes 65% open, not only when it is fully open.
        if (slideOffset >= 0.65) {
            // Acts only on the closed-to-open crossing, so the title is not recomputed on every
            // slide event.
            if (!p) {
                String title = "";
                if (holder.toolbar != null && holder.toolbar.getTitle() != null) {
                    // Reads through the action bar after checking the toolbar, so both must refer
                    // to the same bar.
                    title = holder.getSupportActionBar().getTitle().toString();
                }

                // Keeps the app name and empty titles out of lastTitle so closing restores the
                // last real page title.
                if (!title.equals(holder.app.appName) && !title.equals("")) {
                    lastTitle = title;
                }
                FragmentHolder.updateTitle(holder, true, holder.app.appName);
            }
            p = true;
        } else {

            // On closing back below the threshold the saved page title is restored; it is empty
            // until an opening has saved one. A page opened while the pane was open has put up
            // its own title in place of the app name, and keeps it.
            if (p && holder.app.appName.equals(String.valueOf(holder.toolbar.getTitle()))) {
                FragmentHolder.updateTitle(holder, false, lastTitle);
            }
            p = false;
        }

        panelOpen = p;
    }

}
