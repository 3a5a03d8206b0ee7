package com.velvovik.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The app's contexts as the mediation knows them.
 */
public interface ContextService {
    /** The application context, or null before the app gave any context. */
    Context getContext();

    /** @throws IllegalStateException before the app gave any context. */
    Application getApplication();

    /** The last resumed Activity. @throws android.content.ActivityNotFoundException when none. */
    Activity getActivity();
}
