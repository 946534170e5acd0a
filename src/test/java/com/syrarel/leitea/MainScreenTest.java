/*
 * Checks the main screen after sign-in: the class pager shows one tab per year of active classes,
 * newest first, and each page lists only that year's classes. It then checks the drawer, which is
 * open at the start, closes on a tap beside it and reopens from the title bar's menu button, and
 * that it shows the teacher's name and school. Pages are built through the adapter's
 * instantiateItem so their views can be searched for text.
 */
package com.syrarel.leitea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.syrarel.leitea.activity.MainActivity;
import com.syrarel.leitea.myclass.ClassListFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The main screen: a tab per year of the teacher's active classes, and the teacher in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public AppDriver app = new AppDriver();

    @Before
    public void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void showsOneTabPerYearOfActiveClassesAndTheTeacherInTheDrawer() {
        MainActivity main = app.signIn("teacher", "123456");
        // waitForClasses returns the pager once the classes are in, and the extra 500 ms lets the
        // pages settle before they are read.
        ViewPager pager = app.waitForClasses(main);
        app.run(500);

        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // Two tabs, 2016 before 2015; the titles are trimmed, so any spacing in them is ignored.
        assertEquals(2, adapter.getCount());
        assertEquals("2016年", adapter.getPageTitle(0).toString().trim());
        assertEquals("2015年", adapter.getPageTitle(1).toString().trim());
        List<String> year2016 = pageTexts(pager, adapter, 0);
        List<String> year2015 = pageTexts(pager, adapter, 1);
        assertTrue(year2016.contains("英语一班") && year2016.contains("英语二班"));
        assertFalse(year2016.contains("英语三班"));
        assertTrue(year2015.contains("英语三班"));
        // 英语旧班 appears on neither page, so a class that is not active gets no row.
        assertFalse(year2015.contains("英语旧班") || year2016.contains("英语旧班"));

        // a pending application shows its hint by 班级管理; the title bar's menu button still opens the drawer
        View hint = main.findViewById(R.id.class_manager_hint);
        assertTrue(app.waitUntil(() -> hint.getVisibility() == View.VISIBLE, 15000));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue("the drawer is open at the start", drawer.isDrawerOpen(Gravity.LEFT));
        // The tap lands on 班级管理 beside the drawer, which closes the drawer rather than opening
        // class management, since the main screen stays on top.
        AppDriver.tapOnScreen(main, main.findViewById(R.id.class_manager_textview)); // a tap beside it closes it
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        AppDriver.tapOnScreen(main, main.findViewById(R.id.ib_leftview));
        // The 300 ms let the drawer finish opening before it is checked.
        app.run(300);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(main, app.top());
        assertEquals("王老师", AppDriver.text(main.findViewById(R.id.username_textview)));
        assertEquals("LEI示范学校", AppDriver.text(main.findViewById(R.id.org_text)));
    }

    private static List<String> pageTexts(ViewPager pager, FragmentStatePagerAdapter adapter, int position) {
        // instantiateItem creates the fragment for that position, or returns the one already made,
        // and it must be a ClassListFragment before its view's texts are gathered.
        Fragment page = (Fragment) adapter.instantiateItem(pager, position);
        assertTrue(page instanceof ClassListFragment);
        return AppDriver.texts(page.getView());
    }
}
