package android.slidingtabsbasic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter over the fragments added to it, in the order added; a page's title is its
 * fragment's TabTitleProvider title. Callers detach it from the pager, clear it, add the pages
 * again (new or the same fragments) and attach it again. Every fragment keeps one item id for
 * good, so a fragment that comes back is attached again and a new one is added, never mixed up with
 * a fragment that had its position before. Ids count up from the clock time at which the class was
 * loaded, so they also differ from those of fragments the FragmentManager restores after a restart.
 */
public class TaskPagerAdapter extends FragmentPagerAdapter {
    private static long nextItemId = System.currentTimeMillis();

    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final Map<Fragment, Long> itemIds = new IdentityHashMap<Fragment, Long>();

    public TaskPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        if (!itemIds.containsKey(fragment)) {
            itemIds.put(fragment, nextItemId++);
        }
        notifyDataSetChanged();
    }

    public void clearFragments() {
        fragments.clear();
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return itemIds.get(fragments.get(position));
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        return fragment instanceof TabTitleProvider ? ((TabTitleProvider) fragment).getTitle() : null;
    }
}
