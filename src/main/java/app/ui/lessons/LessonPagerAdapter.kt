/*
 * Backs a ViewPager with fragments and tab titles registered through addFragment. Both are kept in
 * parallel lists, so one index gives a page's fragment and its title.
 */
package app.ui.lessons

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed, and the
 * other pages stop at STARTED.
 */
class LessonPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(
    fragmentManager,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {
    private val fragments: MutableList<Fragment> = ArrayList()
    private val titles: MutableList<String> = ArrayList()
    private val fragmentNames: MutableList<String> = ArrayList()

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments.get(position)
    }

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
        fragmentNames.add(title + "Fragment")
    }

    override fun getPageTitle(position: Int): String {
        return titles.get(position)
    }
}
