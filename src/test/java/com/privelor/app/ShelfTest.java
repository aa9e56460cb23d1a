package com.privelor.app;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    @Test
    public void listsAndSearchesNovels() throws Exception {
        TestSupport.novel("星河旅人", "第一章 出发\n很久以前。");
        TestSupport.novel("海上灯塔", "第一章 夜\n灯亮了。");
        ShelfActivity a = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        RecyclerView grid = a.findViewById(R.id.grid);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() >= 2);
        ((EditText) a.findViewById(R.id.search)).setText("灯塔");
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(TestSupport.shows(a.getWindow().getDecorView(), "AURA"));
    }
}
