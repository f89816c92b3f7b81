/*
 * Tap handlers for the options and username views of a submission card.
 */
package com.selvono.goosechase.listeners;

import android.view.View;

public interface SubmissionCardListener {

    void optionsTap(View v);
    void usernameTap(View v);
}
