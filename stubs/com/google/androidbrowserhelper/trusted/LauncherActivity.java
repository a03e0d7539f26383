// Stand-in for androidbrowserhelper's LauncherActivity (no registry here serves it): opens
// getLaunchingUrl() as a Custom Tab via androidx.browser and keeps that browser as the verified one.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.Token;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain Custom Tab is launched, unlike androidbrowserhelper's LauncherActivity, which
        // asks the browser for a Trusted Web Activity.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        String browser = CustomTabsClient.getPackageName(this, null);
        if (browser != null) {
            DelegationService.tokenStore(this).store(Token.create(browser, getPackageManager()));
            customTabsIntent.intent.setPackage(browser);
        }
        customTabsIntent.launchUrl(this, getLaunchingUrl());
    }

    /** The starting intent's data (a deep link), else the activity's DEFAULT_URL meta-data. */
    protected Uri getLaunchingUrl() {
        Uri deepLink = getIntent().getData();
        if (deepLink != null) return deepLink;
        try {
            Bundle metaData = getPackageManager()
                .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            return Uri.parse(metaData.getString("android.support.customtabs.trusted.DEFAULT_URL"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
