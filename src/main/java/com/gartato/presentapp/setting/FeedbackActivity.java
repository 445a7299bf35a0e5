/*
 * Sends the feedback text and an optional contact to the basic service's AddFeedback call. Empty
 * text is rejected with a hint, and an empty contact is sent as "no". The send button is disabled
 * while the request is open and enabled again by either callback; on success both fields are
 * cleared.
 */
package com.gartato.presentapp.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartato.presentapp.R;
import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    private Button return_button;
    private TextView send_button;
    private EditText feedback_content;
    private EditText feedback_contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        GetView();

        return_button.setOnClickListener(ReturnButtonClickListener);
        send_button.setOnClickListener(ClickSendButton);
    }

    private void GetView(){
        return_button = (Button) findViewById(R.id.return_button);
        send_button = (TextView) findViewById(R.id.send_button);
        feedback_content = (EditText) findViewById(R.id.feedback_content);
        feedback_contact = (EditText) findViewById(R.id.feedback_contact);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HandleReturn();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private View.OnClickListener ClickSendButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String content = feedback_content.getText().toString();
            String contact = feedback_contact.getText().toString();
            // No trimming is done, so text made only of spaces is still sent.
            if (content.length() == 0){
                Toast.makeText(FeedbackActivity.this, "给我们写点东西吧", Toast.LENGTH_SHORT).show();
            }else{
                if (contact.length() == 0) contact = "no";
                // Blocks repeat sends while a request is open; both callbacks turn the button back
                // on.
                send_button.setEnabled(false);
                ServiceInterface si = new ServiceInterface() {
                    @Override
                    public void HandleData(JSONObject JsonData) {
                        send_button.setEnabled(true);
                        feedback_content.setText("");
                        feedback_contact.setText("");
                        Toast.makeText(FeedbackActivity.this, "您的意见已成功提交，感谢您的支持！", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void HandleException() {
                        send_button.setEnabled(true);
                        Toast.makeText(FeedbackActivity.this, "提交意见反馈出现问题", Toast.LENGTH_LONG).show();
                    }
                };
                ServiceManager sm = new ServiceManager("Services/BasicService.ashx","AddFeedback",si);
                // Parameter "n" carries the feedback text and "t" the contact.
                sm.AddParam("n",content);
                sm.AddParam("t",contact);
                sm.run();
            }
        }
    };

    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HandleReturn();
        }
    };

    private void HandleReturn() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
