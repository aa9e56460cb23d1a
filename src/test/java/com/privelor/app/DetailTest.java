/*
 * Robolectric tests of the novel detail dialog that opens from a row in ShelfActivity's grid. They
 * cover the comment list, the rating summary, toggling the favourite, and posting or re-posting a
 * rated comment. They also cover the local, login and server refusals. Each test seeds novels,
 * users and comments through TestSupport and Api, then opens the dialog and drives its views by
 * their shown text. It checks both the dialog and the Api's view of the same data. openDetail sets
 * the shelf field, which the second test reads later to see which activities the dialog started.
 */
package com.privelor.app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.app.model.Comment;
import com.privelor.app.model.Novel;
import com.privelor.app.net.Api;
import com.privelor.app.ui.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.privelor.app.TestSupport.all;
import static com.privelor.app.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    /**
     * Set by openDetail. Its ShadowActivity records the activities that the dialog asks to start.
     */
    private ShelfActivity shelf;

    /** Opens the shelf and the detail dialog of the novel titled title; returns the dialog's root. */
    private View openDetail(String title) throws Exception {
        shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        RecyclerView grid = shelf.findViewById(R.id.grid);
        // The grid fills after the activity starts, so the test waits for the adapter to have
        // items and for the title's view to appear. The click then goes to the title view's
        // parent, not to the text itself.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0 && TestSupport.find(grid, title) != null);
        ((View) TestSupport.find(grid, title).getParent()).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        // The dialog counts as loaded once the rating line shows either the no-rating text or the
        // full-width parenthesis that wraps the count, as in "2.0（1）".
        TestSupport.waitFor(() -> TestSupport.shows(root, "暂无评分") || TestSupport.shows(root, "（"));
        return root;
    }

    @Test
    public void readsCommentsPostsRatingAndTogglesFavourite() throws Exception {
        Novel n = TestSupport.novel("评论之书", "第一章 开端\n故事开始了。");
        // Ann posts a 2-star comment, then the session switches to Bob. The dialog therefore opens
        // with one rating from someone else, and Bob's post becomes the second.
        TestSupport.user("DetailAnn");
        Api.postComment(n.id, 2, "另一位读者的看法");
        TestSupport.user("DetailBob");
        View root = openDetail("评论之书");
        TestSupport.waitFor(() -> TestSupport.shows(root, "另一位读者的看法"));
        // One 2-star rating gives two filled stars, a mean of 2.0 and a count of 1.
        assertTrue(TestSupport.shows(root, "★★☆☆☆ 2.0（1）"));

        TestSupport.click(root, "♡ 收藏");
        TestSupport.waitFor(() -> TestSupport.shows(root, "♥ 已收藏"));
        assertTrue(Api.favStatus(n.id));
        TestSupport.click(root, "♥ 已收藏");
        TestSupport.waitFor(() -> TestSupport.shows(root, "♡ 收藏"));
        assertFalse(Api.favStatus(n.id));

        Views.StarPicker stars = all(root, Views.StarPicker.class, new ArrayList<>()).get(0);
        // StarPicker child i gives i+1 stars. Child 3 gives 4, and with Ann's 2 the mean becomes
        // (2+4)/2 = 3.0 over 2 ratings, as checked below.
        stars.getChildAt(3).performClick();
        EditText input = all(root, EditText.class, new ArrayList<>()).get(0);
        input.setText("写得真好");
        TestSupport.click(root, "发表评价");
        TestSupport.waitFor(() -> TestSupport.shows(root, "3.0（2）"));
        assertEquals("评价已发表", ShadowToast.getTextOfLatestToast());
        // A successful post leaves the text in the input and switches the hint, so the same box is
        // used again to update the rating.
        assertEquals("写得真好", input.getText().toString());
        assertEquals("修改后再次发表即可更新评价", input.getHint().toString());
        stars.getChildAt(4).performClick();
        input.setText("改为五星");
        TestSupport.click(root, "发表评价");
        // Re-posting replaces Bob's rating rather than adding a third. Child 4 gives 5 stars, so
        // the count stays 2 and the mean becomes (2+5)/2 = 3.5.
        TestSupport.waitFor(() -> TestSupport.shows(root, "3.5（2）"));
        Comment mine = null;
        // Bob's own comment is picked out by the mine flag, not by its text.
        for (Comment c : Api.comments(n.id).list) if (c.mine) mine = c;
        assertEquals(5, mine.rating);
        assertEquals("改为五星", mine.content);
    }

    /**
     * No user is set before the dialog opens, so it starts logged out, and the login redirect is
     * expected.
     */
    @Test
    public void commentRulesLoginAndServerErrors() throws Exception {
        Novel n = TestSupport.novel("规则之书", "第一章 规则\n正文。");
        View root = openDetail("规则之书");
        assertTrue(TestSupport.shows(root, "还没有评价，来抢沙发吧～"));
        EditText input = all(root, EditText.class, new ArrayList<>()).get(0);
        // The baseline count of comment POSTs; the blank and over-long attempts below must leave
        // it unchanged.
        int posts = logged("POST /api/comments.php");
        input.setText("   ");
        TestSupport.click(root, "发表评价");
        assertEquals("请填写评价内容", ShadowToast.getTextOfLatestToast());
        StringBuilder longText = new StringBuilder();
        // 501 characters, one over the 500 limit named in the toast.
        for (int i = 0; i < 501; i++) longText.append('长');
        input.setText(longText);
        TestSupport.click(root, "发表评价");
        assertEquals("评价不超过 500 字", ShadowToast.getTextOfLatestToast());
        assertEquals(posts, logged("POST /api/comments.php"));
        // The local refusals do not send the user to log in.
        assertNull(shadowOf(shelf).getNextStartedActivity());

        // Valid text passes the local checks, and the logged-out post then leads to
        // AccountActivity with a login toast.
        input.setText("未登录的评价");
        TestSupport.click(root, "发表评价");
        TestSupport.waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        assertEquals(AccountActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        TestSupport.click(root, "♡ 收藏");
        TestSupport.waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so the final assertNull sees only
        // starts made after this point.
        Intent i = shadowOf(shelf).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(0, Api.comments(n.id).count);

        // A user now logs in and an admin deletes the novel. The next post passes the login check
        // and is refused by the server as not found.
        TestSupport.user("DetailCara");
        Api.adminLogin(StubServer.ADMIN_PASSWORD);
        Api.delete(n.id);
        Api.adminLogout();
        input.setText("作品已删");
        TestSupport.click(root, "发表评价");
        TestSupport.waitFor(() -> "作品不存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the server error the post button is enabled again, and no login screen is started.
        assertTrue(TestSupport.find(root, "发表评价").isEnabled());
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }
}
