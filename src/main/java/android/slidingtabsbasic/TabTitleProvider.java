package android.slidingtabsbasic;

/**
 * Implemented by the fragments shown in a TaskPagerAdapter: the title of the fragment's tab.
 */
public interface TabTitleProvider {
    CharSequence getTitle();
}
