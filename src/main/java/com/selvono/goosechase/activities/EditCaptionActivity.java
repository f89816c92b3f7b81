/*
 * Lets the user rewrite a stored submission's caption and waits for the server's reply before
 * closing. The submission is looked up by id in the activity's Realm. Each edit re-checks the
 * length limit, which shows or hides the save menu item. Saving shows a progress dialog and calls
 * AppDataController.editAnswer. The controller's reply comes back through SaveSuccessful or
 * SaveFailure, and it reaches this screen only while the screen is resumed, because the screen
 * registers as the save listener in onResume and unregisters in onPause.
 */
package com.selvono.goosechase.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.SaveListener;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.TextInputField;

/**
 * Edits the caption (notes) of the submission in the "submissionId" extra. The answer is sent
 * back unchanged; the result arrives through SaveListener, as for SubmitEvidenceActivity's edits.
 */
public class EditCaptionActivity extends GooseChaseActivity implements SaveListener {

    /**
     * Inclusive limit: 140 characters keep the save item visible, while 141 hide it.
     */
    private static final int MAX_CAPTION_LENGTH = 140;

    private Submission submission;
    private EditText captionInput;
    /**
     * Null until the options menu is built, which is why updateProceedState checks it before use.
     */
    private MenuItem proceed;
    private ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_caption_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progress = new ProgressDialog(this);

        // The extra is required; nothing here handles a missing id or a submission that is not
        // stored.
        String submissionId = getIntent().getExtras().getString("submissionId");
        submission = realm.where(Submission.class).equalTo("id", submissionId).findFirst();
        getSupportActionBar().setTitle(submission.getMission().getName());

        TextInputField captionField = findViewById(R.id.editCaptionInput);
        captionField.getLabelView().setText(R.string.editCaptionLabel);
        captionInput = captionField.getInputView();
        captionInput.setText(submission.getNotes());
        // Puts the cursor after the existing caption.
        captionInput.setSelection(captionInput.getText().length());
        // The watcher is added after setText, so loading the stored caption triggers no check;
        // onCreateOptionsMenu makes the first one.
        captionInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateProceedState();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While paused no listener is set, so a reply that arrives then is not shown here.
        AppDataController.getInstance(getApplication()).setSaveListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears whatever save listener is set, not only this one.
        AppDataController.getInstance(getApplication()).removeSaveListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_proceed, menu);
        proceed = menu.findItem(R.id.menu_proceed);
        // First visibility check, made as soon as the item exists.
        updateProceedState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_proceed:
                saveCaption();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A caption may be empty or up to 140 characters; longer hides the save item.
     */
    private void updateProceedState() {
        if (proceed != null) {
            proceed.setVisible(captionInput.getText().length() <= MAX_CAPTION_LENGTH);
        }
    }

    private void saveCaption() {
        // guard against double taps
        if (progress.isShowing()) return;

        // Hides the keyboard so it does not cover the progress dialog or the message that follows.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // The current answer is sent back unchanged so that only the caption changes. A submission
        // without a text part sends no answer at all, because editAnswer adds one only when it is
        // non-null.
        String answer = submission.getTextSubmission() != null ? submission.getTextSubmission().getAnswer() : null;

        progress.setMessage(getString(R.string.progressSaving));
        progress.show();
        // The PATCH reply is parsed into Realm before SaveSuccessful or SaveFailure is called
        // here.
        AppDataController.getInstance(application).editAnswer(submission, answer, captionInput.getText().toString());
    }

    @Override
    public void SaveSuccessful() {
        progress.dismiss();
        Toast.makeText(this, R.string.toastSuccessfulEdit, Toast.LENGTH_SHORT).show();
        // The edit is stored by now, so closing returns to the screen that opened the editor.
        finish();
    }

    @Override
    public void SaveFailure(String errorMessage) {
        progress.dismiss();
        // An empty message is a network failure. Null marks an incorrect answer, which only an
        // answer edit can cause, so here it gets the general error.
        if (errorMessage == null) {
            Toast.makeText(this, R.string.toastUnknownError, Toast.LENGTH_SHORT).show();
        } else if (errorMessage.isEmpty()) {
            Util.showNetworkFailureDialog(this);
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
