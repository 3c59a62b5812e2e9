/*
 * Shows a two-page swipeable tutorial, a profile page and then a share page, served from a
 * prebuilt fragment list by a state pager adapter. Back and next buttons move the pager one page;
 * the button on the share page closes the activity.
 */
package com.calvofen.minime;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calvofen.minime.fragment.TutorialProfileFragment;
import com.calvofen.minime.fragment.TutorialShareFragment;
import com.calvofen.minime.util.LBLog;

import java.util.List;
import java.util.Vector;

/**
 * Tutorial screen
 * Currently only include tutorial fragments
 */
public class TutorialActivity extends FragmentActivity {

    private static final String TAG = TutorialActivity.class.getSimpleName();

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // The order of adds fixes the page order: profile at position 0, share at position 1.
        List<Fragment> fragments = new Vector<>();

        fragments.add(Fragment.instantiate(this, TutorialProfileFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, TutorialShareFragment.class.getName()));

        mPager = (ViewPager)findViewById(R.id.pager);
        // The framework fragment manager matches the v13 adapter, which works with android.app
        // fragments like the ones in the list.
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager(), fragments);
        mPager.setAdapter(mPagerAdapter);
    }

    public void onClickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                LBLog.v(TAG, "button back");
                // ViewPager clamps the target to the valid range, so back on the first page or
                // next on the last one leaves the page unchanged.
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                break;
            case R.id.next_button:
                LBLog.v(TAG, "button next");
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                break;
            case R.id.button_tutorial_share:
                // Finishing returns to the screen that started the tutorial.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * PagerAdapter for this Activity
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> myFragments;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> myFrags) {
            super(fm);
            myFragments = myFrags;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instances from the list; position runs from 0 to getCount() -
            // 1.
            return myFragments.get(position);
        }

        @Override
        public int getCount() {
            // myFragments is initialized with two fragments
            return myFragments.size();
        }
    }
}
