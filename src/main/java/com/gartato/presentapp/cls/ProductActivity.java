/*
 * Shows the web listing page for the goods id passed by GoodsActivity, in a WebView titled with
 * the goods name. JavaScript is on, and followed links open in the same view. The back key and the
 * return button both close the activity with a slide to the right.
 */
package com.gartato.presentapp.cls;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.gartato.presentapp.R;

public class ProductActivity extends AppCompatActivity {


    private Button return_button;
    private TextView title_text;
    private WebView web_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        Bundle bundle = getIntent().getExtras();
        String GoodsID = bundle.getString("GoodsID");
        String GoodsName = bundle.getString("GoodsName");

        GetView();
        return_button.setOnClickListener(ReturnButtonClickListener);

        title_text.setText(GoodsName);
        web_container.getSettings().setJavaScriptEnabled(true);
        // Loading the link here and returning true keeps each followed link in this view instead
        // of leaving the app.
        web_container.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                web_container.loadUrl(url);
                return true;
            }
        });
        // The id is appended to the query as it was received.
        web_container.loadUrl("http://item.taobao.com/item.htm?id=" + GoodsID);

    }


    private void GetView() {
        title_text = (TextView) findViewById(R.id.title_text);
        return_button = (Button) findViewById(R.id.return_button);
        web_container=(WebView)findViewById(R.id.web_container);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always closes the activity, even when the page has its own history.
            case KeyEvent.KEYCODE_BACK:
                HandleReturn();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private View.OnClickListener ReturnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HandleReturn();
        }
    };

    private void HandleReturn() {
        // The slide animation mirrors the one GoodsActivity used to open this screen.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
