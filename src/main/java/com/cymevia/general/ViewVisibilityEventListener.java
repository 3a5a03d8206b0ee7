/*
 * Tracks whether one view is visible and reports each change to a single callback through a
 * three-state machine (UNKNOWN, NOT_VISIBLE, VISIBLE). The constructor adds an attach-state
 * listener to the view. Each attach re-reads the view's ViewTreeObserver and adds window-focus and
 * window-attach listeners to it, and each detach removes them from that same observer. Every
 * handler notifies only when the state actually flips, so repeated events in one direction are
 * collapsed across all three sources. Helper methods walk the activity's decor view and compare
 * sibling drawing order to decide whether another visible view covers the observed one.
 */
package com.cymevia.general;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class ViewVisibilityEventListener {

    private View                mView;
    /**
     * Re-read on every attach so that the listeners are added to, and later removed from, the same
     * observer.
     */
    private ViewTreeObserver    mViewTreeObserver;
    /**
     * May be null; events arriving while it is null still update mViewState but notify nobody.
     */
    private IViewVisibilityEventListener        mIViewVisibilityEventListener;
    /**
     * Starting at UNKNOWN lets the first event in either direction always produce a notification.
     */
    private ViewState mViewState = ViewState.UNKNOWN;
    public enum ViewState  {
        UNKNOWN, NOT_VISIBLE, VISIBLE
    }

    /**
     * These three fields hold the exact registered instances so they can be unregistered later;
     * each is null when nothing was registered.
     */
    private ViewTreeObserver.OnWindowAttachListener mOnWindowAttachListener;
    private ViewTreeObserver.OnWindowFocusChangeListener mOnWindowFocusChangeListener;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    public ViewVisibilityEventListener(View view) {
        mView = view;
        mViewTreeObserver = view.getViewTreeObserver();
        initialiseListeners();
    }

    /**
     * The field is cleared first so that, below API 18, removeViewTreeObserver sees null and skips
     * removal.
     */
    private
    void initOnWindowAttachListener(ViewTreeObserver viewTreeObserver) {
        mOnWindowAttachListener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            viewTreeObserver.addOnWindowAttachListener(mOnWindowAttachListener = new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public void onWindowAttached() {
                    // Notify only on an UNKNOWN or NOT_VISIBLE to VISIBLE transition; a second
                    // attach while already VISIBLE stays silent.
                    if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.NOT_VISIBLE) {
                        mViewState = ViewState.VISIBLE;

                        if (mIViewVisibilityEventListener != null) {
                            mIViewVisibilityEventListener.onViewBecameVisible(true);
                        }
                    }
                }

                @Override
                public void onWindowDetached() {
                    if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.VISIBLE) {
                        mViewState = ViewState.NOT_VISIBLE;

                        if (mIViewVisibilityEventListener != null) {
                            mIViewVisibilityEventListener.onViewBecameVisible(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Window focus is used as a visibility signal: losing focus reports not visible and gaining it
     * reports visible, with the same deduplication as the attach events.
     */
    private
    void initOnWindowFocusChangeListener(ViewTreeObserver viewTreeObserver) {
        mOnWindowFocusChangeListener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            viewTreeObserver.addOnWindowFocusChangeListener(mOnWindowFocusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    if (!hasFocus) {
                        if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.VISIBLE) {
                            mViewState = ViewState.NOT_VISIBLE;

                            if (mIViewVisibilityEventListener != null) {
                                mIViewVisibilityEventListener.onViewBecameVisible(false);
                            }
                        }
                    } else {
                        if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.NOT_VISIBLE) {
                            mViewState = ViewState.VISIBLE;

                            if (mIViewVisibilityEventListener != null) {
                                mIViewVisibilityEventListener.onViewBecameVisible(true);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Replacing the callback drops the previous one; passing null silences notifications without
     * stopping state tracking.
     */
    public void setViewVisibilityEventListener(IViewVisibilityEventListener listener) {
        mIViewVisibilityEventListener = listener;
    }

    private
    void initWithViewTreeObserver(ViewTreeObserver viewTreeObserver) {
        initOnWindowFocusChangeListener(viewTreeObserver);
        initOnWindowAttachListener(viewTreeObserver);
    }

    /**
     * Unregisters the stored instances from the given observer, which must be the one they were
     * added to.
     */
    private
    void removeViewTreeObserver(ViewTreeObserver viewTreeObserver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mOnWindowAttachListener != null){
                viewTreeObserver.removeOnWindowAttachListener(mOnWindowAttachListener);
            }
            if (mOnWindowFocusChangeListener != null){
                viewTreeObserver.removeOnWindowFocusChangeListener(mOnWindowFocusChangeListener);
            }
        }
    }

    /**
     * Registers only on API 18 and above; on older devices no visibility events are ever
     * delivered.
     */
    private
    void initialiseListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Re-fetch the observer on every attach and register the listeners on it
                    mViewTreeObserver = mView.getViewTreeObserver();
                    // Adding on each attach and removing on each detach keeps repeated
                    // attach/detach cycles from stacking duplicate listeners.
                    initWithViewTreeObserver(mViewTreeObserver);
                    if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.NOT_VISIBLE) {
                        mViewState = ViewState.VISIBLE;

                        if (mIViewVisibilityEventListener != null) {
                            mIViewVisibilityEventListener.onViewBecameVisible(true);
                        }
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (mViewState == ViewState.UNKNOWN || mViewState == ViewState.VISIBLE) {
                        mViewState = ViewState.NOT_VISIBLE;

                        if (mIViewVisibilityEventListener!= null) {
                            mIViewVisibilityEventListener.onViewBecameVisible(false);
                        }
                    }
                    // Runs after the notification and uses the observer saved at the last attach,
                    // not a freshly fetched one.
                    removeViewTreeObserver(mViewTreeObserver);
                }
            });
        }


    }

    /**
     * On each layout pass while the view is shown, scans every view under the activity's decor
     * view for one that overlaps the observed view and is drawn above it.
     */
    private void initOnGlobalLayoutListener(ViewTreeObserver viewTreeObserver) {
        mOnGlobalLayoutListener = null;
        viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mView.isShown()) {
                    // Any exception, including a ClassCastException when the view's context is not
                    // an Activity, is swallowed and the pass ends with no effect.
                    try {
                        View rootView = ((Activity) mView.getContext()).getWindow().getDecorView();
                        List<View> actualAllChildrenList = getAllChildren(rootView);

                        // Iterate through all the views on the page
                        for (View viewLoop : actualAllChildrenList) {
                            // Ignore this view if it is not shown, if it is fully
                            // transparent, or if it IS the observed view.
                            if (viewLoop.hashCode() != mView.hashCode()
                                    && viewLoop.isShown() // Visibility == VISIBLE
                                    && viewLoop.getAlpha() > 0) { // If alpha is 0 then it is invisible

                                // If this view overlaps the observed view...
                                if (isViewOverlapping(viewLoop, mView)) {
                                    // ...and is drawn on top of it, the observed view is blocked
                                    if (isViewBlocked(mView, viewLoop)) {
                                        // The scan stops at the first view found covering the
                                        // observed one.
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) { }
                }
            }
        });
    }


    /**
     * Builds window-coordinate rectangles for both views; for example (0,0) 100x50 gives
     * (0,0,100,50) and (80,40) 40x40 gives (80,40,120,80), which intersect, while rectangles that
     * only share an edge, such as right 100 against left 100, do not.
     */
    private boolean isViewOverlapping(View view1, View view2) {
        int[] view1Location = {0,0};
        view1.getLocationInWindow(view1Location);

        Rect rect1 = new Rect(view1Location[0], view1Location[1], view1Location[0] + view1.getWidth(), view1Location[1] + view1.getHeight());

        int[] view2Location = {0,0};
        view2.getLocationInWindow(view2Location);

        Rect rect2 = new Rect(view2Location[0], view2Location[1], view2Location[0] + view2.getWidth(), view2Location[1] + view2.getHeight());

        return rect1.intersect(rect2);
    }

    /**
     * With a background, visible means a positive product of background alpha (0 to 255) and view
     * alpha (0 to 1) on KitKat and above, otherwise a positive getOpacity(); without one, shown
     * with alpha above 0.
     */
    private boolean isViewVisible(View view) {
        boolean isVisible =  view.isShown();

        if (isVisible) {
            if(view.getBackground() != null) {
                boolean isOpaque = view.getBackground().getOpacity() > 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && view.getBackground().getAlpha() * view.getAlpha() > 0)
                    return true;

                return isOpaque;
            } else {
                isVisible = isVisible && view.getAlpha() > 0;
            }
        }
        return isVisible;
    }

    /**
     * Walks both ancestor chains, starting at the views themselves and stopping before a view
     * whose parent is null or not a ViewGroup, looking for two distinct branches under a common
     * parent. Example: parent P with children A (index 0, holding view1) and B (index 1, holding
     * view2) gives 0 < 1, so a visible B blocks view1. The cost is the product of the two chain
     * depths.
     */
    private boolean isViewBlocked(View view1, View view2) {
        // Loop upwards through the ParentID tree of view 1...
        View view1loop = view1;
        for (view1loop = view1
                 ; ((view1loop.getParent() != null) && (view1loop.getParent() instanceof ViewGroup))
                    ; view1loop = (View) view1loop.getParent()) {

            // At this point we have our first parent view,
            // let's compare it to all the parent views of view 2
            View view2loop = view2;
            for (view2loop = view2
                    ; ((view2loop.getParent() != null) && (view2loop.getParent() instanceof ViewGroup))
                    ; view2loop = (View) view2loop.getParent()) {

                // If view2loop has the same parent as view1loop, then
                // we have found a direct comparison point.
               if ((view2loop.hashCode() != (view1loop.hashCode())) // AKA the parent control views are not the same
                        && (view2loop.getParent().hashCode() == view1loop.getParent().hashCode())) {

                    // If the index of view 1's control view is lower than
                    // the index of view 2's control view, then view 1's
                    // control view is drawn first and view 2's control
                    // view is painted on top of it.
                    if (((ViewGroup) view1loop.getParent()).indexOfChild(view1loop) < ((ViewGroup) view1loop.getParent()).indexOfChild(view2loop)) {

                        // Tests the visibility of the covering sibling branch, not of view2
                        // itself.
                        if (isViewVisible(view2loop)) {
                            return true;
                        }
                    }
                }
            }
        }
        // No visible view of view 2's tree is drawn on top of view 1's tree
        return false;
    }

    /**
     * Depth-first pre-order flattening that leaves out the starting group itself. For example,
     * root R with children [A holding C, B] yields [A, C, B], while a plain view passed in returns
     * a list holding only that view.
     */
    private List<View> getAllChildren(View view) {

        if (!(view instanceof ViewGroup)) {
            ArrayList<View> viewArray = new ArrayList<View>();
            viewArray.add(view);
            return viewArray;
        }

        ArrayList<View> list = new ArrayList<View>();

        ViewGroup viewGroup = (ViewGroup)view;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            list.add(childView);
            list.addAll(getAllChildren(childView));
        }

        return list;
    }
}
