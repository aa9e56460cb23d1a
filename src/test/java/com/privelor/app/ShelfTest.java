/*
 * One Robolectric test of ShelfActivity. It checks that the grid lists the seeded novels and that
 * the search field filters them. It also checks that tapping "AURA" opens a menu with a scrim, and
 * that the menu's "管理后台" entry starts AdminActivity and closes the menu again.
 */
package com.privelor.app;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    @Test
    public void listsSearchesAndOpensIslandTabs() throws Exception {
        TestSupport.novel("星河旅人", "第一章 出发\n很久以前。");
        TestSupport.novel("海上灯塔", "第一章 夜\n灯亮了。");
        ShelfActivity a = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        RecyclerView grid = a.findViewById(R.id.grid);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() >= 2);
        ((EditText) a.findViewById(R.id.search)).setText("灯塔");
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
        View root = a.getWindow().getDecorView();
        ((View) TestSupport.find(root, "AURA").getParent()).performClick();
        assertTrue(TestSupport.shows(root, "书库") && a.findViewById(R.id.scrim).getVisibility() == View.VISIBLE);
        TestSupport.click(root, "管理后台");
        assertEquals(AdminActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // After starting the admin screen the menu is closed, so "AURA" shows and "管理后台" does not.
        assertTrue(TestSupport.shows(root, "AURA") && !TestSupport.shows(root, "管理后台"));
    }
}
