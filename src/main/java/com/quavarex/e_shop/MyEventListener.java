package com.quavarex.e_shop;

import android.view.View;

/**
 * Callback invoked when an operation tied to a view completes or fails.
 */
public interface MyEventListener {

    public void onEventCompleted(View views);

    /**
     * The failure counterpart, given the same view as onEventCompleted.
     */
    public void onEventFailed(View views);

}
