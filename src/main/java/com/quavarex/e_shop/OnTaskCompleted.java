/*
 * Callback that reports a finished task through one boolean result.
 */
package com.quavarex.e_shop;

public interface OnTaskCompleted {
    public void onTaskCompleted(boolean x);
}
