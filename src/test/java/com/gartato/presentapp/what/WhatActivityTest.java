/*
 * Walks WhatActivity's question flow against the local server. First questions are built from the
 * user's own sex and age, then server questions are fetched by parent through GetQuestion, and
 * finally goods come through GetQusProduct. The helpers read the shown question and the two option
 * containers, check boxes for multiple choice and radio buttons for single choice. They click
 * options by text and wait for the next question, since each fetch is asynchronous. One test also
 * drives FirstQuestion directly to check the age options it offers per relation.
 */
package com.gartato.presentapp.what;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gartato.presentapp.AppTestBase;
import com.gartato.presentapp.R;
import com.gartato.presentapp.common.IDNameStruct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class WhatActivityTest extends AppTestBase {

    /**
     * The identity is set before the activity is built because the first question's options depend
     * on both sex and age.
     */
    private WhatActivity Open(int sex, int age) {
        SetIdentity(sex, age);
        return Robolectric.buildActivity(WhatActivity.class).setup().get();
    }

    private static String Question(WhatActivity a) {
        TextView t = a.findViewById(R.id.qus_text);
        // Gives "" when no qus_text view is in the layout, so polling in Answer never meets null.
        return t == null ? "" : t.getText().toString();
    }

    private static ViewGroup Boxes(WhatActivity a) {
        return a.findViewById(R.id.option_container1);
    }

    private static ViewGroup Radios(WhatActivity a) {
        return a.findViewById(R.id.option_container2);
    }

    /** Texts of the shown options: check boxes, then radio buttons. */
    private static List<String> Options(WhatActivity a) {
        List<String> list = new ArrayList<>();
        // Every child is cast to TextView, so both containers are expected to hold only option
        // buttons.
        for (ViewGroup g : new ViewGroup[]{Boxes(a), Radios(a)})
            for (int i = 0; i < g.getChildCount(); i++) list.add(((TextView) g.getChildAt(i)).getText().toString());
        return list;
    }

    private static boolean Checked(WhatActivity a, String text) {
        // Looks the option up by its text across the whole window and reads its checked state.
        return ((CompoundButton) FindText(a.getWindow().getDecorView(), text)).isChecked();
    }

    private static View NextButton(WhatActivity a) {
        return a.findViewById(R.id.next_button);
    }

    /** Picks the options by their text, clicks Next and waits for the question that follows. */
    private static void Answer(WhatActivity a, String next, String... picks) {
        for (String p : picks) ClickText(a, p);
        // Next is clicked even when picks is empty, keeping a selection the test already made, as
        // after clicking 爸爸.
        NextButton(a).performClick();
        Until(() -> Question(a).equals(next));
    }

    /** The goods grid of the shown GoodsPage, or null while a question is shown. */
    private static ViewGroup Goods(WhatActivity a) {
        // Looks inside the first child of the outer container for its own R.id.container, the
        // goods grid; a question page has none, so the result stays null until goods are shown.
        return ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0).findViewById(R.id.container);
    }

    private static void WaitGoods(WhatActivity a) {
        // Waits for at least one goods view, not just the page, since the goods arrive after the
        // page appears.
        Until(() -> Goods(a) != null && Goods(a).getChildCount() > 0);
    }

    @Test
    public void QuestionsLeadToGoodsAndNotGoodGoesBack() {
        WhatActivity a = Open(2, 5);
        assertEquals("您希望把礼物送给谁呢？", Question(a));
        // For sex 2, age 5, choosing 男朋友/丈夫 settles the first questions, so the next one is the
        // server's hobby question, worded with 他.
        Answer(a, "他平时最喜欢做什么？(多选)", "男朋友/丈夫");
        ClickText(a, "运动健身");
        NextButton(a).performClick();
        WaitGoods(a);
        // health goods: 1007, 1010, 1011, 1012, 1017
        assertEquals(5, Goods(a).getChildCount());
        assertNotNull(FindText(Goods(a), "恒温泡脚桶"));

        // 不太合适 on the goods page returns to a question instead of ending the flow.
        ClickText(a, "不太合适");
        Until(() -> Question(a).equals("你希望礼物带给他什么？(多选)"));
    }

    @Test
    public void FirstQuestionsFollowUserAndRelation() {
        // The relation list depends on both sex and age: sex 1, age 3 lists 女朋友 and 同学/好朋友 without
        // 客户/领导. Sex 2, age 4 below lists 男朋友/丈夫, 同事/好朋友 and 客户/领导.
        WhatActivity m = Open(1, 3);
        assertEquals(Arrays.asList("女朋友", "同学/好朋友", "爸爸", "妈妈", "老师", "亲戚", "都不是"), Options(m));
        // The relation question is single choice, so the check-box container is empty and Next
        // stays disabled until one radio button is picked.
        assertEquals(0, Boxes(m).getChildCount());
        assertFalse(NextButton(m).isEnabled());
        ClickText(m, "爸爸");
        assertTrue(NextButton(m).isEnabled());
        // 爸爸 fixes the gender but not the age, so an age question follows, offering only 中年人 and
        // 老年人.
        Answer(m, "他现在大概是一个？");
        assertEquals(Arrays.asList("中年人", "老年人"), Options(m));
        Answer(m, "他平时最喜欢做什么？(多选)", "老年人");
        // 老年人 is the sixth of the age names listed further down, giving ResultAge 6, and 爸爸 is the
        // third relation option, giving ResultRelate 3.
        assertEquals(1, m.firstQuestion.ResultGender);
        assertEquals(6, m.firstQuestion.ResultAge);
        assertEquals(3, m.firstQuestion.ResultRelate);

        WhatActivity f = Open(2, 4);
        assertEquals(Arrays.asList("男朋友/丈夫", "同事/好朋友", "爸爸", "妈妈", "老师", "亲戚", "客户/领导", "都不是"), Options(f));
        // 同事/好朋友 leaves the gender open, so it is asked next, and ResultAge keeps the user's own
        // age 4.
        Answer(f, "收礼人的性别是？", "同事/好朋友");
        assertEquals(Arrays.asList("男", "女"), Options(f));
        Answer(f, "她平时最喜欢做什么？(多选)", "女");
        assertEquals(2, f.firstQuestion.ResultGender);
        assertEquals(4, f.firstQuestion.ResultAge);
        assertEquals(2, f.firstQuestion.ResultRelate);

        // 251: gender 2, age 5, relate 1
        FirstQuestion fq = new FirstQuestion();
        fq.AddProperty(251);
        assertTrue(fq.IsFinished());
        assertEquals(2, fq.ResultGender);
        assertEquals(5, fq.ResultAge);
        assertEquals(1, fq.ResultRelate);
        // teacher (4) and customer (6) are grown-ups; relatives (5) and others (9) any age
        String[] ages = {"年轻人（工作）中年人老年人", "婴幼儿儿童年轻人（学生）年轻人（工作）中年人老年人"};
        int[][] relates = {{4, 6}, {5, 9}};
        // Each relation is followed by property 100, after which the age question is expected with
        // the listed names in order.
        for (int k = 0; k < 2; k++) {
            for (int r : relates[k]) {
                fq = new FirstQuestion();
                fq.AddProperty(r);
                fq.AddProperty(100);
                assertEquals("他现在大概是一个？", fq.GetQuestion());
                StringBuilder names = new StringBuilder();
                for (IDNameStruct ins : fq.GetQuestionOptions()) names.append(ins.Name);
                assertEquals(ages[k], names.toString());
            }
        }
    }

    @Test
    public void MultipleChoiceIsExclusiveLimitedAndJoinsProductInfos() {
        // For sex 1, age 4 the partner option reads 女朋友/妻子, and the hobby question after it is
        // multiple choice, shown as four check boxes.
        WhatActivity a = Open(1, 4);
        Answer(a, "她平时最喜欢做什么？(多选)", "女朋友/妻子");
        assertEquals(4, Boxes(a).getChildCount());
        assertEquals(0, Radios(a).getChildCount());
        // result 4: the same step again without the question already shown
        Answer(a, "你希望礼物带给她什么？(多选)", "没什么特别的爱好");
        // Next stays disabled until a box is checked, and unchecking the last one disables it
        // again.
        assertFalse(NextButton(a).isEnabled());
        ClickText(a, "实用");
        assertTrue(NextButton(a).isEnabled());
        ClickText(a, "实用");
        assertFalse(NextButton(a).isEnabled());

        ClickText(a, "实用");
        ClickText(a, "浪漫");
        // 都不是 is exclusive both ways: checking it clears 实用 and 浪漫, and checking 实用 afterwards
        // clears 都不是.
        ClickText(a, "都不是");
        assertTrue(Checked(a, "都不是"));
        assertFalse(Checked(a, "实用"));
        assertFalse(Checked(a, "浪漫"));
        ClickText(a, "实用");
        assertFalse(Checked(a, "都不是"));
        assertTrue(Checked(a, "实用"));

        ClickText(a, "浪漫");
        ClickText(a, "健康");
        ClickText(a, "乐趣");
        // Four checked boxes exceed the limit of three, so a toast appears and the same question
        // stays shown.
        NextButton(a).performClick();
        assertEquals("不能太贪心哦，最多选三个就好了", ShadowToast.getTextOfLatestToast());
        assertEquals("你希望礼物带给她什么？(多选)", Question(a));

        // Unchecking 健康 and 乐趣 leaves 实用 and 浪漫. Their ProductInfos go to GetQusProduct together,
        // which returns every goods carrying either tag, in data order.
        ClickText(a, "健康");
        ClickText(a, "乐趣");
        NextButton(a).performClick();
        WaitGoods(a);
        // "daily;romance": 5 + 5 goods
        assertEquals(10, Goods(a).getChildCount());
        assertNotNull(FindText(Goods(a), "多功能工具刀"));
        assertNotNull(FindText(Goods(a), "永生花礼盒"));
    }

    @Test
    public void BackReopensUnfinishedOptionThenShowsOut() {
        WhatActivity a = Open(1, 3);
        // Two hobbies are picked so that one of them is left unfinished and comes back later in
        // the flow.
        Answer(a, "她平时最喜欢做什么？(多选)", "女朋友");
        // parent (1<<4)+1 = 17
        Answer(a, "她在家喜欢做什么？", "宅在家里", "玩数码产品");
        // The follow-up question under the picked hobby is single choice, so no check boxes are
        // shown.
        assertEquals(0, Boxes(a).getChildCount());
        // result 2, TotalNum 2: the next question under 17
        Answer(a, "她的房间是什么风格？", "都不是");
        // result 4, TotalNum 1: back to the unfinished 玩数码产品, parent 19
        Answer(a, "她最常用哪类数码产品？", "说不上来");
        // parent (6<<4)+3 = 99
        Answer(a, "她会喜欢哪种智能小物？", "各种智能小物");
        // When the last server question has been answered, the flow shows a closing text that
        // points to related strategies; 都不需要 is picked on the question before it.
        Answer(a, "唉呀，专家我都想不到还能送点什么好了。不如这样吧，看看相关的礼物攻略好了。", "都不需要");
        assertFalse(NextButton(a).isEnabled());
    }

    @Test
    public void FailedQuestionLoadShowsToast() {
        WhatActivity a = Open(2, 3);
        // 男朋友 is picked while the server is up; stopping it before Next makes the GetQuestion
        // request fail.
        ClickText(a, "男朋友");
        Server.Stop();
        NextButton(a).performClick();
        Until(() -> "获得问题数据出错".equals(ShadowToast.getTextOfLatestToast()));
    }
}
