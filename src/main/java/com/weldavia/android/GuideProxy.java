/*
 * Guide screen for proxy mode that shows HTML text with clickable links. Two handlers move on from
 * it: onBack reopens Guide01 and onFinished opens MainActivity. Each handler finishes this screen
 * after starting the next one.
 */
package com.weldavia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class GuideProxy extends Activity {

    private static final String TAG = Utils.getTag(GuideProxy.class);
    private static SharedPreferences prefs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(android.R.style.Theme_Light_NoTitleBar);
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.guide_proxy);

        final TextView tvText1 = (TextView) findViewById(R.id.text1);

        tvText1.setSingleLine(false);
        // LinkMovementMethod is what makes the anchors in the HTML text respond to taps.
        tvText1.setMovementMethod(LinkMovementMethod.getInstance());
        tvText1.setText(Html.fromHtml("请下载<a href=\"http://www.guide-site.example/searchroot.php\">  一键ROOT工具 </a><br/><br/><a href=\"http://tieba.baidu.com/p/3773444313\">  网页教程 </a>"));

    }
    /**
     * Starts a new Guide01 rather than popping back, because Guide01 finished itself when it
     * opened this screen.
     */
    public void onBack(View v){
        final Intent intent = new Intent();
        intent.setClass(this, Guide01.class);
        startActivity(intent);
        finish();
    }
    /**
     * Ends the guide by opening the main screen and removing this one from the back stack.
     */
    public void onFinished(View v){
        final Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
