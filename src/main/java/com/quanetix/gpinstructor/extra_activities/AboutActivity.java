package com.quanetix.gpinstructor.extra_activities;

/**
 * Shows the about text stored at Others/About/GPInstructor, as PrivacyPolicyActivity shows its own.
 */
public class AboutActivity extends PrivacyPolicyActivity {

    @Override
    protected String getPageNode() {
        return "About";
    }
}
