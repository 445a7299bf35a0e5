/*
 * Checks FeedbackActivity's send button against the local ShopServer in one sequence. Empty
 * content is refused with a toast. Sent content reaches the server's feedback list and clears the
 * field. With the server stopped, the typed text stays and the button is enabled again.
 */
package com.gartato.presentapp.setting;

import android.widget.EditText;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FeedbackActivityTest extends AppTestBase {

    @Test
    public void EmptyTextIsRefusedSentTextClearsTheFieldsAndAFailureKeepsThem() throws Exception {
        InitData();
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = a.findViewById(R.id.feedback_content);
        EditText contact = a.findViewById(R.id.feedback_contact);
        ClickText(a, "发送");
        assertEquals("给我们写点东西吧", ShadowToast.getTextOfLatestToast());

        content.setText("希望多一些手工礼物");
        ClickText(a, "发送");
        // The reply comes back asynchronously, so the test waits for the cleared field before
        // reading the toast.
        Until(() -> content.length() == 0);
        assertEquals("您的意见已成功提交，感谢您的支持！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Server.GetFeedbacks().size());
        // With the contact field left empty the app sends "no" as the contact, which AddFeedback
        // stores as the second element after the content.
        assertArrayEquals(new String[]{"希望多一些手工礼物", "no"}, Server.GetFeedbacks().get(0));

        // The server is stopped so that the next send fails, and the test then checks that nothing
        // the user typed is lost.
        Server.Stop();
        content.setText("再来一条");
        contact.setText("qq 12345");
        ClickText(a, "发送");
        Until(() -> "提交意见反馈出现问题".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("再来一条", content.getText().toString());
        assertEquals("qq 12345", contact.getText().toString());
        assertTrue(a.findViewById(R.id.send_button).isEnabled());
    }
}
