/*
 * First setup screen, where the user picks between root mode and proxy mode using two radio
 * buttons. The radio group's listener records the choice in useProxy and highlights the chosen
 * label in blue. nextStep01 then opens the matching guide screen and closes this one.
 */
package com.weldavia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class Guide01 extends Activity {

    private static final String TAG = Utils.getTag(Guide01.class);
    private static SharedPreferences prefs = null;
    /**
     * Static, so it persists across instances. onCreate resets it to true to match the proxy
     * button that is checked by default.
     */
    private static boolean useProxy=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(android.R.style.Theme_Light_NoTitleBar);
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.guide01);
        final RadioButton rbtRoot=(RadioButton) findViewById(R.id.rbtRoot);
        final RadioButton rbtProxy=(RadioButton) findViewById(R.id.rbtProxy);

        final RadioGroup rgRootProxySettings=(RadioGroup) findViewById(R.id.rgRootProxySettings);

        final TextView tvRoot = (TextView) findViewById(R.id.textRoot);
        final TextView tvProxy = (TextView) findViewById(R.id.textProxy);

        tvRoot.setSingleLine(false);
        tvRoot.setMovementMethod(LinkMovementMethod.getInstance());

        tvProxy.setSingleLine(false);
        tvProxy.setMovementMethod(LinkMovementMethod.getInstance());

        tvRoot.setText(Html.fromHtml("优点：<br/><br/>1.可对单个APP进行特色设置，功能较多<br/><br/>2.过滤率比较高<br/><br/>    缺点: 个别手机无法ROOT<br/><br/>"));
        tvProxy.setText(Html.fromHtml("优点: 不打开奇式网盾就无法上网<br/><br/>缺点: 有时需要手动打开<br/><br/>"));

        // The default is checked before the listener is registered, so the listener does not run
        // for it and neither label starts out blue.
        rbtProxy.setChecked(true);
        useProxy=true;

        rgRootProxySettings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Both labels are reset first, so only the newly selected one ends up highlighted.
                rbtRoot.setTextColor(Color.BLACK);
                rbtProxy.setTextColor(Color.BLACK);
                if (checkedId == rbtRoot.getId()) {
                    useProxy=false;
                    rbtRoot.setTextColor(Color.BLUE);
                } else if (checkedId == rbtProxy.getId()) {
                    useProxy=true;
                    rbtProxy.setTextColor(Color.BLUE);
                }

            }
        });

    }

    /**
     * Opens GuideProxy when proxy is chosen and GuideRoot otherwise. finish removes this screen,
     * so Back does not return to it.
     */
    public void nextStep01(View v){
        final Intent intent = new Intent();
        if(useProxy)intent.setClass(this, GuideProxy.class);
        else intent.setClass(this, GuideRoot.class);

        startActivity(intent);
        finish();
    }


}
