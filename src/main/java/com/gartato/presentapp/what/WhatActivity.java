/*
 * Drives a question-and-answer flow inside one FrameLayout that holds a single page at a time.
 * FirstQuestion supplies single-choice opening questions (page code 1) until it is finished; its
 * gender, age and relation results then seed a QuestionHandler, which serves later questions (page
 * code 2) through the PageHandler callbacks. Each Next click from a QuestionPage comes back to
 * ClickNext, which swaps the page for the next question, the previous one, or a GoodsPage built
 * from product info. The back key and the return button both close the activity.
 */
package com.gartato.presentapp.what;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.IDNameStruct;

import java.util.ArrayList;

public class WhatActivity extends AppCompatActivity {

    private FrameLayout container;
    private Button return_button;

    /**
     * Set only by NextClassPage and BackPage; the opening pages use a local page instead, so
     * PageHandler's callbacks need one of those two to have run first.
     */
    QuestionPage questionPage;

    FirstQuestion firstQuestion;
    QuestionHandler questionHandler;


    private PageHandleInterface PageHandler = new PageHandleInterface() {
        @Override
        public void ShowQuestionPage() {
            QuestionInfo qi = questionHandler.GetCurrentQuestion();
            // Page code 2 routes the answer to the second branch of ClickNext. A SelectType of 2
            // gives multi-choice check boxes; any other value gives a single radio group.
            questionPage.InitData(2, qi.Question, qi.GetAnswers(), qi.SelectType != 2);
        }

        @Override
        public void ShowOutPage() {
            questionPage.ShowOut();
        }

        @Override
        public void HandleException() {
            Toast.makeText(WhatActivity.this, "获得问题数据出错", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what);

        GetView();

        return_button.setOnClickListener(ReturnButtonClickListener);

        DisplayFirstQuestion();
    }

    private void GetView() {
        container = (FrameLayout) findViewById(R.id.container);
        return_button = (Button) findViewById(R.id.return_button);
    }

    private void DisplayFirstQuestion() {
        firstQuestion = new FirstQuestion();
        String question = firstQuestion.GetQuestion();
        ArrayList<IDNameStruct> options = firstQuestion.GetQuestionOptions();

        QuestionPage qp = new QuestionPage(this);
        container.addView(qp);
        qp.InitData(1, question, options, true);
    }

    public void ClickNext(int PageCode, ArrayList<Integer> ids) {
        if (PageCode == 1) {
            // Only the first ID is used. A single-choice page yields one ID, and its Next button
            // is enabled only after a radio button is clicked.
            firstQuestion.AddProperty(ids.get(0));
            if (firstQuestion.IsFinished()) {
                questionHandler = new QuestionHandler(
                        firstQuestion.ResultGender, firstQuestion.ResultAge, firstQuestion.ResultRelate);
                NextClassPage(0);
            } else {
                // 还能继续加属性
                String question = firstQuestion.GetQuestion();
                ArrayList<IDNameStruct> options = firstQuestion.GetQuestionOptions();
                // Index 0 is the current page, since the container holds only one.
                container.removeViewAt(0);
                QuestionPage qp = new QuestionPage(this);
                container.addView(qp);
                qp.InitData(1, question, options, true);
            }
        }
        else if (PageCode == 2) { // 二级问题选择要处理
            if (ids.size() > 3) {
                Toast.makeText(this, "不能太贪心哦，最多选三个就好了", Toast.LENGTH_SHORT).show();
                return;
            }else{ // 一定是小于等于3的
                QuestionInfo qi = questionHandler.GetCurrentQuestion();

                // The loop runs from the last selected ID to the first, so type ends as the result
                // of the earliest selected option whose result is not 4, or stays 4 if there is
                // none. Example: results 4, 3, 1 in selection order give type 3. Each ID is used
                // as an index into OptionList, and each chosen option is marked Selected.
                int type = 4;
                OptionInfo oi;
                for(int i = ids.size() - 1;i >= 0;i --){
                    oi = qi.OptionList.get(ids.get(i));
                    oi.Selected = true;
                    if(oi.OptionResult != 4){
                        type = oi.OptionResult;
                    }
                }

                if(type == 1){ // 此时是下一题，应当寻找那个下一题的跳转id
                    // Only the first option in list order that is Selected with result 1 is
                    // followed and marked Finished.
                    for(int i = 0;i < qi.OptionList.size();i ++){
                        oi = qi.OptionList.get(i);
                        if(oi.Selected && oi.OptionResult == 1){
                            oi.Finished = true;
                            // 跳转id由题目id左移4位加选项id组成
                            NextClassPage((qi.QusID << 4) + oi.OptionID);
                            return; // 只跳转到第一个符合的选项
                        }
                    }
                }else if(type == 2){ // 返回上一题
                    BackPage();
                }else if(type == 3){ // 直接跳转到商品界面，拼接所有ProductInfo并用;分开，显示出商品界面
                    // Example: two selected result-3 options with info A and B give "A;B"; the
                    // separator goes only before the second and later entries.
                    String ProductInfo = "";
                    for(int i = 0;i < qi.OptionList.size();i ++) {
                        oi = qi.OptionList.get(i);
                        if (oi.Selected && oi.OptionResult == 3) {
                            if(ProductInfo.length() != 0){
                                ProductInfo += ";";
                            }
                            ProductInfo += oi.ProductInfo;
                        }
                    }
                    ShowProductPage(ProductInfo);
                }else if(type == 4){ // 没有更详细要求，返回上一题
                    BackPage();
                }
            }
        }
    }

    public void GoodsNotGood(){
        BackPage();
    }


    /**
     * PageHandler's callbacks fill questionPage, so the new blank page is put in place before the
     * handler is asked for the question under parent.
     */
    private void NextClassPage(int parent){
        container.removeViewAt(0);
        questionPage = new QuestionPage(this);
        container.addView(questionPage);

        questionHandler.GetNextQuestion(PageHandler, parent);
    }

    private void BackPage(){
        container.removeViewAt(0);
        questionPage = new QuestionPage(this);
        container.addView(questionPage);

        // HandleBack reports through the same callbacks, which fill the freshly added page.
        questionHandler.HandleBack(PageHandler);
    }


    private void ShowProductPage(String ProductInfo){
        container.removeViewAt(0);

        GoodsPage gp = new GoodsPage(this);
        container.addView(gp);

        // The product page gets the opening answers kept in firstQuestion together with the joined
        // product info.
        gp.InitData(firstQuestion.ResultGender, firstQuestion.ResultAge, firstQuestion.ResultRelate, ProductInfo);
    }


    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HandleReturn();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HandleReturn();
            // Returning true consumes the back key, so the default back handling does not also
            // run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void HandleReturn() {
        finish();
        // Called after finish to replace the default exit transition with the given slide
        // animations.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
