/*
 * Inflates the sharing page of the tutorial, as a platform android.app.Fragment rather than a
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
 * Last tutorial page: sharing. Its button_tutorial_share closes the tutorial (TutorialActivity).
 */
public class TutorialShareFragment extends Fragment {

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public TutorialShareFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_share, container, false);
    }
}
