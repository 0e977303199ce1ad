/*
 * Displays either the privacy policy or the user agreement in a WebView, chosen by the "type" int
 * extra of the launching Intent. onCreate reads the type, sets a matching action bar title, and
 * then calls initView. initView wires up the WebView and loads a page picked by type and by
 * whether the device language is Chinese. Links clicked inside the page open in the same WebView,
 * and the page's own title replaces the activity title once it arrives.
 */
package com.soldavio.lianya.More;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.Locale;

import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

public class LuPrivacyActivity extends LuBasicActivity {
    /**
     * Values expected in the "type" extra. Any other value gets the service title, but neither
     * load branch in initView matches it, so no page is loaded.
     */
    public final static int LuPrivacyActivityType_privacy = 2;
    public final static int LuPrivacyActivityType_service = 1;

    private WebView mWebview = null;
    int showType = LuPrivacyActivityType_privacy;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // A missing extra falls back to the privacy page.
        showType = getIntent().getIntExtra("type",LuPrivacyActivityType_privacy);
        if(showType == LuPrivacyActivityType_privacy){
            applayCustomActionBar(getString(R.string.lu_privacy_dialog_key_privacy));
        }else{
            applayCustomActionBar(getString(R.string.lu_privacy_dialog_key_service));
        }
        LuUtil.translucentStatusBar(this,true);
        initView();
    }

    private void initView() {
        mWebview = findViewById(R.id.privacy_webview);
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // instead of passing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        mWebview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // 设置标题
                setTitle(title);
            }
        });

        if(showType == LuPrivacyActivityType_privacy){
            // Only the language code is compared, so zh with any region gets the Chinese page and
            // every other language gets the English one.
            String language = Locale.getDefault().getLanguage();
            LuLog.d(TAG, "language is " + language);
            if(language.equals("zh")){
                mWebview.loadUrl("http://www.docs-portal.example/download/loadstr/privacycn");
            }else{
                mWebview.loadUrl("http://www.docs-portal.example/download/loadstr/privacyen");
            }

        }else if(showType == LuPrivacyActivityType_service){
            String language = Locale.getDefault().getLanguage();
            LuLog.d(TAG, "language is " + language);
            if(language.equals("zh")){
                mWebview.loadUrl("http://www.docs-portal.example/download/loadstr/useragreementcn");
            }else{
                mWebview.loadUrl("http://www.docs-portal.example/download/loadstr/useragreementen");
            }
        }
    }

}
