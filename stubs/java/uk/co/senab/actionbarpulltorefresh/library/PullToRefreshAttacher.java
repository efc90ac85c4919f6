/*
 * Stand-in for the ActionBar-PullToRefresh library's PullToRefreshAttacher (the published library
 * cannot be had from Maven Central with this API). A small working replacement: a header bar shown
 * over the top of the activity while refreshing, and a pull-down gesture on each refreshable view
 * that starts a refresh when the view is scrolled to its top.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.WeakHashMap;

public class PullToRefreshAttacher {

    /** Told when the user pulls a refreshable view far enough. */
    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    /** Says whether a view is in a state where a pull may start (usually: scrolled to the top). */
    public static abstract class ViewDelegate {
        public abstract boolean isReadyForPull(View view, float x, float y);
    }

    static final ViewDelegate DEFAULT_DELEGATE = new ViewDelegate() {
        @Override
        public boolean isReadyForPull(View view, float x, float y) {
            if (view instanceof AbsListView) {
                AbsListView list = (AbsListView) view;
                return list.getChildCount() == 0
                        || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
            }
            if (view instanceof ScrollView) {
                return view.getScrollY() <= 0;
            }
            return !view.canScrollVertically(-1);
        }
    };

    private static final WeakHashMap<Activity, PullToRefreshAttacher> ATTACHERS = new WeakHashMap<>();

    private final View headerView;
    private final WeakHashMap<View, Entry> views = new WeakHashMap<>();
    private final int touchSlop;
    private boolean refreshing;

    private static class Entry {
        final ViewDelegate delegate;
        final OnRefreshListener listener;
        float startY = -1;

        Entry(ViewDelegate delegate, OnRefreshListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }
    }

    public static PullToRefreshAttacher get(Activity activity) {
        PullToRefreshAttacher attacher = ATTACHERS.get(activity);
        if (attacher == null) {
            attacher = new PullToRefreshAttacher(activity);
            ATTACHERS.put(activity, attacher);
        }
        return attacher;
    }

    protected PullToRefreshAttacher(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        headerView = LayoutInflater.from(activity).inflate(com.pelnobex.campusm.lsbuni.R.layout.ptr_default_header, decor, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        decor.addView(headerView, lp);
        headerView.setVisibility(View.GONE);
        // A pull here needs a fixed 96 dp of finger travel, while the library measures the needed
        // distance as a share of the refreshable view's height.
        touchSlop = (int) (activity.getResources().getDisplayMetrics().density * 96);
    }

    public View getHeaderView() {
        return headerView;
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        addRefreshableView(view, null, listener);
    }

    public void addRefreshableView(final View view, ViewDelegate delegate, OnRefreshListener listener) {
        final Entry entry = new Entry(delegate != null ? delegate : DEFAULT_DELEGATE, listener);
        views.put(view, entry);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        entry.startY = entry.delegate.isReadyForPull(v, event.getX(), event.getY()) ? event.getY() : -1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (entry.startY >= 0 && !refreshing && event.getY() - entry.startY > touchSlop) {
                            entry.startY = -1;
                            // The header stays hidden during the pull and only appears once the
                            // refresh starts, unlike the library, whose header appears as the pull
                            // begins and shows how far it has gone.
                            setRefreshing(true);
                            if (entry.listener != null) {
                                entry.listener.onRefreshStarted(v);
                            }
                        }
                        break;
                    default:
                        entry.startY = -1;
                }
                return false;
            }
        });
    }

    public void removeRefreshableView(View view) {
        if (views.remove(view) != null) {
            view.setOnTouchListener(null);
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        headerView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }
}
