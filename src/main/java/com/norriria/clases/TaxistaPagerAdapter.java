/*
 * Supplies three pages to a ViewPager, all with empty titles: a map fragment at position 0, a
 * manual services fragment at 1 and a profile fragment at 2. A position outside 0 to 2, or an
 * exception while building a fragment, falls back to a new map fragment.
 */
package com.norriria.clases;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norriria.activities.MapaFragment;
import com.norriria.activities.PerfilFragment;
import com.norriria.activities.ServiciosManualFragment;

public class TaxistaPagerAdapter extends FragmentPagerAdapter {
    public TaxistaPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public Fragment getItem(int position) {
        // The switch has no default, so unmatched positions reach the fallback return below.
        try{
            switch(position){
                case 0:return MapaFragment.newInstance();
                case 1:return new ServiciosManualFragment();
                case 2:return new PerfilFragment();
            }
        }catch(Exception e){
            e.printStackTrace();
            return MapaFragment.newInstance();
        }
        return MapaFragment.newInstance();
    }
}
