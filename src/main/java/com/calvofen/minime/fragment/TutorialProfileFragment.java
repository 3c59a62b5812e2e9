/*
 * Inflates the profile page of the tutorial, as a platform android.app.Fragment rather than a
 * support fragment.
 */
package com.calvofen.minime.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvofen.minime.R;

/**
 * First tutorial page: the profile.
 */
public class TutorialProfileFragment extends Fragment {

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public TutorialProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_profile, container, false);
    }
}
