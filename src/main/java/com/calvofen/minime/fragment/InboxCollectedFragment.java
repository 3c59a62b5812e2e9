/*
 * Collected-gifts list. The adapter is created once in onCreate with an empty list and attached to
 * the ListView each time the view is inflated. Other code fills it through
 * getInboxCollectedAdapter, so rows outlive the fragment's view being rebuilt.
 */
package com.calvofen.minime.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvofen.minime.R;
import com.calvofen.minime.adapter.InboxCollectedAdapter;
import com.calvofen.minime.model.InboxItem;

import java.util.ArrayList;

/**
 * Lists the gifts already collected.
 */
public class InboxCollectedFragment extends Fragment
{
    /**
     * Outlives the fragment's views, and keeps its rows when the view is recreated.
     */
    private InboxCollectedAdapter mAdapter;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public InboxCollectedFragment ()
    {
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAdapter = new InboxCollectedAdapter(getContext(), new ArrayList<InboxItem>());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_inbox_collected, container, false);
        ((ListView) view.findViewById(R.id.list_view)).setAdapter(mAdapter);
        return view;
    }

    /**
     * Null until onCreate has run.
     */
    public InboxCollectedAdapter getInboxCollectedAdapter()
    {
        return mAdapter;
    }
}
