/*
 * Base for the app's activities. onCreate stores the application and opens a Realm instance that
 * subclasses read through realm; onDestroy closes it and strips the content view tree. onCreate
 * also runs a remote minimum-version check while a persisted flag is on. The no-update branch and
 * both dialog buttons turn that flag off, so later activities skip the check.
 */
package com.selvono.goosechase.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cc.soham.toggle.CheckResponse;
import cc.soham.toggle.Toggle;
import cc.soham.toggle.callbacks.Callback;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.persistence.PersistenceController;

import io.realm.Realm;

public class GooseChaseActivity extends AppCompatActivity {

    protected GooseChaseApplication application;
    protected Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (GooseChaseApplication) getApplication();
        // Each activity opens its own Realm instance here and closes it in onDestroy. Subclasses
        // must be done with realm before they call super.onDestroy.
        realm = Realm.getDefaultInstance();
        checkIfAppUpdateRequired();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();

        View v = getWindow().getDecorView().findViewById(android.R.id.content);
        unbindDrawables(v);
        System.gc();
    }

    private void unbindDrawables(View v) {
        // Clearing the callback unlinks the drawable from the view being discarded.
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }

        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        // Children are visited first and then removed, so the whole subtree is detached.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) v).getChildAt(i));
            }

            ((ViewGroup) v).removeAllViews();
        }
    }

    private void checkIfAppUpdateRequired() {
        if (PersistenceController.getInstance().isEnabled("CHECK_IF_APP_UPDATE_REQUIRED", false)) {
            Toggle.with(this)
                    .check("min_version")
                    .defaultState("0")
                    .start(new Callback() {
                        @Override
                        public void onStatusChecked(final CheckResponse response) {
                            int version = Integer.valueOf(Integer.parseInt(response.state));
                            // The dialog appears only when the parsed state is greater than 141.
                            // For example, "150" shows it, while "141" or lower clears the flag
                            // instead.
                            if (141 < version) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(GooseChaseActivity.this);
                                builder.setTitle(R.string.alertTitleAppUpdateRequired);
                                builder.setMessage(R.string.alertMessageAppUpdateRequired);
                                builder.setPositiveButton(R.string.alertButtonUpdate, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The flag is cleared before leaving for the store page,
                                        // so activities created on return do not raise the dialog
                                        // again.
                                        dismissAppUpdateCheckUntilNextLaunch();

                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                                        // Opens the app's listing through the market: scheme,
                                        // which an installed store app handles.
                                        goToMarket.setData(Uri.parse("market://details?id=com.selvono.goosechase"));
                                        startActivity(goToMarket);
                                    }
                                });
                                builder.setNegativeButton(R.string.alertButtonNotNow, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dismissAppUpdateCheckUntilNextLaunch();
                                    }
                                });

                                builder.create().show();
                            } else {
                                dismissAppUpdateCheckUntilNextLaunch();
                            }
                        }
                    });
        }

    }

    private void dismissAppUpdateCheckUntilNextLaunch() {
        // Don't check again until next launch
        PersistenceController.getInstance().setEnabled("CHECK_IF_APP_UPDATE_REQUIRED", false);
    }

}
