/*
 * Lists pending inbox items with a collect-all button, or a pending text when the list is empty.
 * onCreate builds the item list, the database controller and the adapter once, giving the adapter
 * the same list, and onCreateView binds the views to them. Collect all writes a bought-status row
 * per item to the local table, starts a background download of each item's two SVG files, hands
 * all item ids with the adapter and list to collectGifts, then refreshes the visibility through
 * setupView. setupView also runs when each download task finishes; setInboxItemList replaces the
 * list that the button loop and setupView read.
 */
package com.calvofen.minime.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvofen.minime.R;
import com.calvofen.minime.adapter.InboxAdapter;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.model.InboxItem;
import com.calvofen.minime.util.LBUtil;

import java.util.ArrayList;

public class InboxNewFragment extends Fragment
{
    private static final String TAG = "InboxNewFragment";
    private ListView mListView;
    private Button mCollectAll;
    private TextView mPendingTextView;
    private InboxAdapter mAdapter;
    private ArrayList<InboxItem> mInboxItemList;
    private LBDataBaseController mLBDataBaseController;

    public InboxNewFragment ()
    {
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mInboxItemList = new ArrayList<InboxItem>();
        mLBDataBaseController = new LBDataBaseController(getContext());
        mAdapter = new InboxAdapter(getContext(), mInboxItemList);
    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_inbox_new, container, false);

        mListView = (ListView)view.findViewById(R.id.list_view);
        mCollectAll = (Button)view.findViewById(R.id.collect_all);
        mPendingTextView = (TextView)view.findViewById(R.id.textView_pending);
        mListView.setAdapter(mAdapter);
        mCollectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ids array matches the list size; with an empty list no rows or downloads are
                // made, and collectGifts still runs with an empty array.
                String [] ids = new String[mInboxItemList.size()];
                for (int i = 0; i < mInboxItemList.size(); i++) {

                    ids[i] = mInboxItemList.get(i).getId();
                    // Both the image and the preview get a local path made of the images directory
                    // plus the SVG name taken from the URL, stored next to the URL itself.
                    mLBDataBaseController.addValuesIntoTable(mInboxItemList.get(i).getItemId(), mInboxItemList.get(i).getPrice(), mInboxItemList.get(i).getPriority(),
                            null, 1, mInboxItemList.get(i).getCategory(), mInboxItemList.get(i).getName(), "/data/data/com.calvofen.minime/images/"+LBUtil.retrieveSVGName(mInboxItemList.get(i).getImageUrl()), mInboxItemList.get(i).getImageUrl(),
                            "/data/data/com.calvofen.minime/images/"+LBUtil.retrieveSVGName(mInboxItemList.get(i).getPreviewSVGUrl()), mInboxItemList.get(i).getPreviewSVGUrl(), LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.bought));


                    // THREAD_POOL_EXECUTOR lets each item's download run in parallel instead of
                    // waiting in the serial default queue.
                    new SaveSVGTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mInboxItemList.get(i).getImageUrl(), mInboxItemList.get(i).getPreviewSVGUrl());
                }
                // The adapter and list are passed along with the ids, and execute() starts the
                // request.
                MiniMeOAuthClientHelper.getInstance(getContext()).collectGifts(ids, mAdapter, mInboxItemList).execute();

                // This runs right away, before the downloads or the collect request finish, so it
                // reflects the list as it stands now.
                setupView();
            }
        });

        return view;
    }

    public void setupView()
    {
        // An empty list hides the button and the list and shows the pending text. A non-empty list
        // shows the button and the list again.
        if (mInboxItemList.size() > 0) {
            mCollectAll.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
            mPendingTextView.setVisibility(View.INVISIBLE);
        } else {
            mCollectAll.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.INVISIBLE);
            mPendingTextView.setVisibility(View.VISIBLE);
        }
    }

    public InboxAdapter getInboxAdapter()
    {
        return mAdapter;
    }

    public void setInboxItemList(ArrayList<InboxItem> list)
    {
        mInboxItemList = list;
    }

    /**
     * Takes exactly two URLs, image first and preview second; fewer parameters throw an index
     * error in doInBackground. The result is always true.
     */
    class SaveSVGTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            LBUtil.downloadAndSaveSVG(params[0]);
            LBUtil.downloadAndSaveSVG(params[1]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the views can be changed here.
            setupView();
        }

    }
}
