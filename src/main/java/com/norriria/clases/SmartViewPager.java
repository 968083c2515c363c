package com.norriria.clases;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.io.UnsupportedEncodingException;

/**
 * ViewPager que devuelve el fragment que su FragmentPagerAdapter creó para una página.
 */
public class SmartViewPager extends ViewPager {

    public SmartViewPager(Context context) {
        super(context);
    }

    public SmartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Fragment getActiveFragment(FragmentManager fragmentManager, int position) throws UnsupportedEncodingException {
        // FragmentPagerAdapter registra cada página con este nombre
        return fragmentManager.findFragmentByTag("android:switcher:" + getId() + ":" + position);
    }
}
