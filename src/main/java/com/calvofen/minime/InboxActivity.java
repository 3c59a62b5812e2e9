/*
 * Shows an inbox with two tabs, New and Collected, each shown both as a FragmentTabHost tab and as
 * a ViewPager page. The tab listener and the page listener each move the other, so tab index i and
 * page index i always mean the same fragment. On every resume, the singleton
 * MiniMeOAuthClientHelper fetches new gifts into the New fragment. Only after that answer arrives
 * does it fetch collected gifts into the Collected fragment. The selected tab is marked by a teal
 * title and a disabled indicator view; currentView and currentTabId track which indicator that is.
 */
package com.calvofen.minime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calvofen.minime.adapter.FragmentViewPagerAdapter;
import com.calvofen.minime.fragment.InboxCollectedFragment;
import com.calvofen.minime.fragment.InboxNewFragment;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.model.InboxItem;

import java.util.ArrayList;
import java.util.List;

public class InboxActivity extends FragmentActivity {

	// UI Elements
	private FragmentTabHost tabHost;
	private ViewPager viewPager;
	
	// Fragments
	private InboxNewFragment mInboxNewFragment;
	private InboxCollectedFragment mInboxCollectedFragment;
	
	// Variables
	private View currentView;
	/**
	 * Tag of the selected tab. onTabChanged compares against it so that restyling runs only when
	 * the tab really changes.
	 */
	private String currentTabId;
	private ArrayList<InboxItem> mInboxItemList;
	private List<Fragment> fragmentList;

	// Tag
	private static final String TAG = "InboxActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_inbox);
		
		// Both fragments must exist before initTabHost, because it puts them into fragmentList and
		// the pager adapter reads that list.
		mInboxNewFragment = new InboxNewFragment();
		mInboxCollectedFragment = new InboxCollectedFragment();
		
		initTabHost();
		// Must follow initTabHost, since the adapter built here takes the fragmentList that
		// initTabHost fills.
		initViewPager();
	}
	
	@Override
	protected void onResumeFragments() 
	{
		// The helper is given a listener for the false (New) request. That listener's callback
		// installs a second listener and only then starts the true (Collected) request. The first
		// answer therefore goes to the New fragment and the later answer to the Collected
		// fragment, and the two requests never overlap.
		super.onResumeFragments();
		
		// Setup OnGiftReceivedListener for New fragment
		MiniMeOAuthClientHelper.getInstance(this).setOnGiftReceivedListener(
		new MiniMeOAuthClientHelper.OnGiftReceivedListener() {

			@Override
			public void OnGiftReceived(ArrayList<InboxItem> inboxItems) 
			{
				// InboxNewFragment
				mInboxNewFragment.getInboxAdapter().setInboxItemList(inboxItems);
				mInboxNewFragment.getInboxAdapter().notifyDataSetChanged();
				// The adapter gets the list for display, and the fragment keeps its own copy for
				// setupView to rebuild its view from.
				mInboxNewFragment.setInboxItemList(inboxItems);
				mInboxNewFragment.setupView();
				
				// Setup OnGiftReceivedListener for Collected fragment
				MiniMeOAuthClientHelper.getInstance(InboxActivity.this).setOnGiftReceivedListener(
				new MiniMeOAuthClientHelper.OnGiftReceivedListener() {

					@Override
					public void OnGiftReceived(ArrayList<InboxItem> inboxItems) 
					{
						// InboxCollectedFragment
						mInboxCollectedFragment.getInboxCollectedAdapter().setInboxItemList(inboxItems);
						mInboxCollectedFragment.getInboxCollectedAdapter().notifyDataSetChanged();
					}
				});
				
				// Get Gifts (Collected)
				MiniMeOAuthClientHelper.getInstance(InboxActivity.this).getReceivedGifts(true).execute();
			}
		});
		
		// Get Gifts (New)
		MiniMeOAuthClientHelper.getInstance(this).getReceivedGifts(false).execute();
	}

	@Override
	public void onBackPressed() 
	{
		// Back closes the inbox directly instead of popping any fragment back stack.
		finish();
	}
	
	/**
	 * Init fragment tab host
	 */
	private void initTabHost() 
	{
		fragmentList = new ArrayList<Fragment>();
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The tab host's own content container is set up here, but the visible pages come from the
		// separate ViewPager.
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		final LayoutInflater inflater = LayoutInflater.from(this);
		View tabNew = inflater.inflate(R.layout.fragment_inbox_new, null);
		View tabCollected = inflater.inflate(R.layout.fragment_inbox_collected, null);

		// These inflated views are never attached to the tab widget. The loop below replaces
		// currentView with the real first indicator.
		tabNew.setEnabled(false);
		tabCollected.setEnabled(true);

		fragmentList.add(mInboxNewFragment);
		fragmentList.add(mInboxCollectedFragment);

		// Each tab's tag is its indicator string, so the tabId values passed to onTabChanged are
		// these strings. Tab order (New, then Collected) matches the fragmentList order.
		tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.inbox_tab_new))
					.setIndicator(getResources().getString(R.string.inbox_tab_new)),
				InboxNewFragment.class, null);
		
		tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.inbox_tab_collected))
					.setIndicator(getResources().getString(R.string.inbox_tab_collected)),
				InboxCollectedFragment.class, null);

		// Starting on the New tag means a change event for New at start-up skips restyling and
		// only syncs the pager.
		currentTabId = getResources().getString(R.string.inbox_tab_new);
		currentView = tabNew;

		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getTabCount(); i++) 
		{
			View tab = tabWidget.getChildTabViewAt(i);
			// Every indicator gets the same background; selection is shown by the enabled state
			// and the title colour.
			tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.inbox_tab_background));
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(
					android.R.id.title);

			// Index 0 (New) starts selected: it is disabled, tracked as currentView and given the
			// teal title, while index 1 gets the plain tab colour.
			if (i == 0) 
			{
				// The real New indicator, not the inflated tabNew, is the current one to disable.
				currentView = tab;
				tab.setEnabled(false);
				tv.setTextColor(getResources().getColor(R.color.HomeTeal));
			} else 
			{
				tv.setTextColor(getResources().getColor(R.color.InboxTabTextColor));
			}

			tv.setTextSize(20);

		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
		{
			@Override
			public void onTabChanged(String tabId) 
			{
				// Restyling happens only for a real change; the pager sync after this block runs
				// on every call.
				if (!currentTabId.equals(tabId)) 
				{
					TabWidget tabWidget = tabHost.getTabWidget();

					int tabPosition = tabHost.getCurrentTab();
					// Only positions 0 and 1 exist. For example, choosing position 1 turns title 1
					// teal and title 0 back to the plain tab colour.
					switch (tabPosition) 
					{
						case 0:
						{
							TextView textView = (TextView) tabWidget
									.getChildAt(tabPosition).findViewById(
											android.R.id.title);
							textView.setTextColor(getResources().getColor(
									R.color.HomeTeal));
	
							TextView otherTextView = (TextView) tabWidget.getChildAt(1)
									.findViewById(android.R.id.title);
	
							otherTextView.setTextColor(getResources().getColor(
									R.color.InboxTabTextColor));
	
							break;
						}
						case 1:
						{
							TextView textView = (TextView) tabWidget
									.getChildAt(tabPosition).findViewById(
											android.R.id.title);
							textView.setTextColor(getResources().getColor(R.color.HomeTeal));
							
							TextView otherTextView = (TextView) tabWidget.getChildAt(0)
									.findViewById(android.R.id.title);
	
							otherTextView.setTextColor(getResources().getColor(R.color.InboxTabTextColor));
	
							break;
						}
					}
					// Re-enables the previously selected indicator before disabling the new one,
					// so exactly one indicator stays disabled.
					currentView.setEnabled(true);

					View newTabView = tabHost.getCurrentTabView();
					currentView = newTabView;
					newTabView.setEnabled(false);

					currentTabId = tabId;
				}

				// Moves the pager to the tab's index. onPageSelected does the reverse, keeping
				// both widgets on the same position.
				viewPager.setCurrentItem(tabHost.getCurrentTab());
			}
		});
	}
	
	/**
	 * Init viewpager
	 */
	private void initViewPager()
	{
		viewPager = (ViewPager) findViewById(R.id.itemViewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// Swiping to page n selects tab n, which runs the tab listener above for
				// restyling.
				tabHost.setCurrentTab(position);
			}
		});
		
		// The adapter pages through fragmentList in its stored order, New at 0 and Collected at 1,
		// matching the tab indices.
		viewPager.setAdapter(new FragmentViewPagerAdapter(
										getSupportFragmentManager(),
										fragmentList));
	}
	
	/**
	 * Click handler for the layout's buttons; only back_button has an action, and it closes the
	 * screen.
	 */
	public void onClickHandler(View view) 
	{
		switch(view.getId())
		{
			case R.id.back_button:
				finish();
				break;
		}
	}
}
