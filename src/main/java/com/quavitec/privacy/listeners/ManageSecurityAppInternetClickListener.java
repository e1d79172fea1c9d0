/*
 * Callback for a click on the internet image shown for an app's Rule.
 */
package com.quavitec.privacy.listeners;

import com.quavitec.privacy.helpers.blocker.Rule;

public interface ManageSecurityAppInternetClickListener {
    void onAppInternetImageClicked(Rule rule);
}
