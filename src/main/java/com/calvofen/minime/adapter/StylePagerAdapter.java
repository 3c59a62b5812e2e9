/*
 * Pages a ViewPager over views that are built in advance, each expected to be a GridView of up to
 * 8 styles. A view is added to the container when its page is shown and removed when it is
 * dropped. The view itself is the page key, which isViewFromObject compares by identity.
 * setSelectionInViewList turns a flat style index into a page and a cell.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/**
 * Pages of style grids, 8 styles to a page.
 */
public class StylePagerAdapter extends PagerAdapter {

    /**
     * Every entry must be a GridView, because setSelectionInViewList casts each one.
     */
    private List<View> mViewList;

    public StylePagerAdapter(Context context, List<View> viewList) {
        mViewList = viewList;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same view instance is added again each time its page comes back.
        View view = mViewList.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Checks the style at this index (cell index % 8 of page index / 8) and clears the other pages.
     */
    public void setSelectionInViewList(int index) {
        for (int page = 0; page < mViewList.size(); page++) {
            GridView grid = (GridView) mViewList.get(page);
            // For index 11: 11 / 8 = 1 and 11 % 8 = 3, so cell 3 of page 1 is checked and every
            // other page is cleared.
            if (page == index / 8) {
                grid.setItemChecked(index % 8, true);
            } else {
                grid.clearChoices();
                // clearChoices alone does not redraw the grid, so a layout pass is requested.
                grid.requestLayout();
            }
        }
    }
}
