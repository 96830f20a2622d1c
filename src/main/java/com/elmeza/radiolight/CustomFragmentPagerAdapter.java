/*
 * Supplies ViewPager pages as fragments and keeps them for reuse. instantiateItem and destroyItem
 * only queue add, attach or detach steps in one shared transaction, which finishUpdate commits at
 * the end of each pager update. A fragment is first looked up by its position tag, so getItem runs
 * only when the fragment manager holds no fragment for that position.
 */
package com.elmeza.radiolight;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment pager adapter that tags each page's fragment "android:switcher:" + position, the tag
 * MainActivity.onKeyDown looks up. Pages that leave the pager are detached, not destroyed.
 */
public abstract class CustomFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * Null between updates; opened by the first instantiateItem or destroyItem of an update.
     */
    private FragmentTransaction mCurTransaction = null;

    public CustomFragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String tag = "android:switcher:" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Allowing state loss keeps a page change after the activity saved its state from
            // throwing; executePendingTransactions then runs the commit at once instead of on a
            // later pass.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
