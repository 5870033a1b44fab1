/*
 * Builds three fragments up front in a fixed order and hands them to a FragmentPagerAdapter. The
 * ViewPager pages through them and the TabLayout mirrors them as tabs. Tab titles come from
 * getPageTitle by position, so the list order in initialisePaging and the switch there must stay
 * in step.
 */
package app.teldato.bt;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;
import java.util.Vector;

/**
 * Hosts the live dashboard's digital, gauge and graph fragments as swipeable tabs.
 */
public class ObdData extends FragmentActivity {
    private PagerAdapter mPagerAdapter;
    private TabLayout tabLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same tab strip and pager as the OBD history screen.
        super.setContentView(R.layout.obd_history);
        this.initialisePaging();

    }

    private void initialisePaging() {
        List<Fragment> fragments = new Vector<Fragment>();
        // The list order sets the tab order and must match the titles in getPageTitle.
        fragments.add(Fragment.instantiate(this, ObdDataDigital.class.getName()));
        fragments.add(Fragment.instantiate(this, ObdDataGauge.class.getName()));
        fragments.add(Fragment.instantiate(this, ObdGraph.class.getName()));
        this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
        this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
        pager.setAdapter(this.mPagerAdapter);
        // setupWithViewPager reads the adapter's page count and titles, so the adapter must
        // already be set on the pager.
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * Serves a fixed list of prebuilt fragments rather than creating them on demand.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in initialisePaging; position runs from 0 to getCount() -
            // 1.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Position 0, and any position other than 1 or 2, falls to the default and is titled
            // Digital.
            switch (position) {
                case 1:
                    return ("Gauge");
                case 2:
                    return ("Graph");
                default:
                    return ("Digital");
            }
        }
    }
}
