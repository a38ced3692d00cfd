/*
 * Callback for a list reaching its bottom, giving the reported position.
 */
package com.quanetix.gpinstructor.interfaces;

public interface OnBottomReachListener {
    void onBottomReached(int position);
}
