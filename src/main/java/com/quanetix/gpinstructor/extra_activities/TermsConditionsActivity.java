package com.quanetix.gpinstructor.extra_activities;

/**
 * Shows the terms and conditions stored at Others/TermsConditions/GPInstructor, as PrivacyPolicyActivity shows its own.
 */
public class TermsConditionsActivity extends PrivacyPolicyActivity {

    @Override
    protected String getPageNode() {
        return "TermsConditions";
    }
}
