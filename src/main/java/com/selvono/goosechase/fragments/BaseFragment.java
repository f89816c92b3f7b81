/*
 * Gives each subclass a Realm instance and the application object, both obtained in onCreate, and
 * closes that Realm in onDestroy.
 */
package com.selvono.goosechase.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.analytics.Analytics;

import io.realm.Realm;

public class BaseFragment extends Fragment {

    protected GooseChaseApplication application;
    protected Realm realm;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        if (application == null) {
            application = (GooseChaseApplication)getActivity().getApplication();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        Analytics.getInstance().endTimingMissionsTab();
        // Assumes onCreate has already opened realm; otherwise this call throws.
        realm.close();
    }
}
