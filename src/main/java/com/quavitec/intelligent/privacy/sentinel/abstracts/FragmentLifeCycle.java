package com.quavitec.intelligent.privacy.sentinel.abstracts;

/**
 * Implemented by the fragments of a pager; the activity calls onResumeFragment when the page
 * becomes the selected one.
 */
public interface FragmentLifeCycle {
    void onResumeFragment();
}
