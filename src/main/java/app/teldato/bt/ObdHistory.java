/*
 * Hosts two swipeable pages, the OBD data history and the fault code history, in a ViewPager with
 * a TabLayout whose tab titles come from PagerAdapter.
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

public class ObdHistory extends FragmentActivity {
    private PagerAdapter mPagerAdapter;
    private TabLayout tabLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.obd_history);
        this.initialisePaging();

    }

    /**
     * The order of the list sets the page positions: 0 is ObdDataHistory and 1 is ErrorHistory,
     * matching getPageTitle.
     */
    private void initialisePaging() {
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, ObdDataHistory.class.getName()));
        fragments.add(Fragment.instantiate(this, ErrorHistory.class.getName()));
        this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
        this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
        pager.setAdapter(this.mPagerAdapter);
        // This is called after the adapter is set, so the tabs are built from the adapter's page
        // count and titles.
        tabLayout.setupWithViewPager(pager);
    }

    public class PagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Any position other than 1 falls back to the OBD History title.
            switch (position) {
                case 0:
                    return ("OBD History");
                case 1:
                    return ("Fault Code History");
                default:
                    return ("OBD History");
            }
        }
    }
}
