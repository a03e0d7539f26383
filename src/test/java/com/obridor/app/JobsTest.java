/*
 * Robolectric tests that drive the app's launcher activity and push-messaging service, and check
 * four things: the URL handed to the browser, the saved push token, the notification posted for
 * each message, and the delegation service a browser binds to. start idles the main looper before
 * building the activity. opened grants the notification permission and returns the first activity
 * started. deliver feeds a RemoteMessage straight into the service and returns the single
 * notification posted. All tests share the app's "obridor" preferences, where the token lives
 * under "fcm_token".
 */
package com.obridor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ApplicationPackageManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.trusted.TrustedWebActivityService;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Prefix of the keys that TrustedWebActivityService reads from a notify call's Bundle, used at
     * the end of the delegation test.
     */
    private static final String TWA = "android.support.customtabs.trusted.";
    /**
     * Keys under which a delivered bundle carries the notification's own title and body; keys
     * without a gcm. or google. prefix count as data instead.
     */
    private static final String TITLE = "gcm.notification.title", BODY = "gcm.notification.body";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("obridor", Context.MODE_PRIVATE);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private String token() {
        return prefs.getString("fcm_token", null);
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private LauncherActivity start(Intent intent) {
        // Idling first runs work queued on the main looper, which is how the issued token reaches
        // the preferences (see startSavesTheIssuedToken), so the activity finds it when building
        // the URL.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /** What the browser is asked to open; granted, the permission's request is not in the way. */
    private Intent opened(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(intent);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Delivers a message of these pairs as the push client does; returns what it posted. */
    private Notification deliver(String... pairs) {
        Bundle bundle = new Bundle();
        // pairs alternate key and value, so an odd count runs past the end; deliver() with no
        // pairs gives an empty bundle.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        // Cleared first so that the size check below counts only this delivery.
        notifications.cancelAll();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        assertEquals(1, shadowOf(notifications).size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String body(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void launchOpensThePortalWithTheSavedToken() {
        Intent browser = opened(launcher());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The saved token is appended as the fcmtoken query parameter; once the preferences are
        // cleared with commit, which holds before the next launch, no parameter is added at all.
        assertEquals("https://portal.example/app?fcmtoken=" + token(), browser.getDataString());
        prefs.edit().clear().commit();
        assertEquals("https://portal.example/app", opened(launcher()).getDataString());
    }

    @Test
    public void deepLinkIsOpenedWithTheToken() {
        Intent browser = opened(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/inbox")));
        assertEquals("https://portal.example/inbox?fcmtoken=" + token(), browser.getDataString());
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhenNotGranted() {
        // Without the grant, the first launch requests exactly POST_NOTIFICATIONS; a fresh
        // activity after the grant requests nothing.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(start(launcher())).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(start(launcher())).getLastRequestedPermission());
    }

    @Test
    public void startSavesTheIssuedToken() {
        shadowOf(Looper.getMainLooper()).idle();
        // No activity is started: idling the looper alone stores the token, the same one the
        // FirebaseMessaging singleton hands out.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token());
    }

    @Test
    public void refreshedTokenIsSaved() {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fresh-token");
        assertEquals("fresh-token", token());
    }

    @Test
    public void messageIsShownAndItsTapOpensTheDeepLink() {
        Notification shown = deliver(TITLE, "News", BODY, "Hello", "url", "inbox");
        assertEquals("obridor_default", shown.getChannelId());
        assertEquals("News", title(shown));
        assertEquals("Hello", body(shown));
        assertEquals(R.drawable.ic_notification_icon, shown.getSmallIcon().getResId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://portal.example/inbox", tap.getDataString());
    }

    @Test
    public void titleAndBodyFollowTheirRules() {
        // The title prefers the data title, so "News" loses to "Data". The body prefers a
        // non-empty notification body: here that body is empty, so "Data body" wins, while in the
        // next delivery "Hello" beats the data body.
        Notification shown = deliver(TITLE, "News", BODY, "", "title", "Data", "body", "Data body");
        assertEquals("Data", title(shown));
        assertEquals("Data body", body(shown));
        assertEquals("Hello", body(deliver(BODY, "Hello", "body", "Data body")));
    }

    @Test
    public void emptyMessageGetsTheDefaults() {
        // With no keys at all, the title falls back to "Notifier", the body to "", and the tap
        // opens the portal's default page.
        Notification shown = deliver();
        assertEquals("Notifier", title(shown));
        assertEquals("", body(shown));
        assertEquals("https://portal.example/app", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    @Config(shadows = SigningPackageManager.class)
    public void delegationServesOnlyTheBrowserTheLauncherOpened() throws Exception {
        // org.browser is installed with one signer and mapped to uid 10100, so a binder call from
        // that uid can be traced to its package and certificate.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.browser";
        browser.signingInfo = new SigningInfo();
        shadowOf(browser.signingInfo).setSignatures(new Signature[]{new Signature("0102")});
        pm.installPackage(browser);
        pm.setPackagesForUid(10100, "org.browser");
        ComponentName activity = new ComponentName("org.browser", "org.browser.Browser");
        // An http VIEW activity plus a Custom Tabs service make org.browser the package
        // CustomTabsClient picks, so the launcher targets it and stores its Token.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, view);
        ComponentName tabs = new ComponentName("org.browser", "org.browser.Tabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        assertEquals("org.browser", opened(launcher()).getPackage());

        // Resolved by the TWA service action within the app's own package; the class is then
        // loaded by the name the manifest gives.
        Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(bind, 0).serviceInfo.name;
        Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), bind).create().get();
        // onBind gives a local binder, so each call runs in-process and reads the calling uid set
        // through ShadowBinder.
        ITrustedWebActivityService delegation = ITrustedWebActivityService.Stub.asInterface(service.onBind(bind));
        ShadowBinder.setCallingUid(10200);
        // Uid 10200 maps to no package, so it can't match the stored Token and the call is
        // refused; 10100 is org.browser and is served.
        assertThrows(SecurityException.class, delegation::getSmallIconId);
        ShadowBinder.setCallingUid(10100);
        assertEquals(R.drawable.ic_notification_icon, delegation.getSmallIconId());
        Bundle args = new Bundle();
        // PLATFORM_TAG and PLATFORM_ID become the posted notification's tag and id, looked up
        // below as ("site", 7).
        args.putString(TWA + "PLATFORM_TAG", "site");
        args.putInt(TWA + "PLATFORM_ID", 7);
        args.putParcelable(TWA + "NOTIFICATION", new Notification.Builder(app, "any")
            .setSmallIcon(R.drawable.ic_notification_icon).setContentTitle("Hi").build());
        args.putString(TWA + "CHANNEL_NAME", "Site");
        delegation.notifyNotificationWithChannel(args);
        assertEquals("Hi", title(shadowOf(notifications).getNotification("site", 7)));
    }

    /** Answers hasSigningCertificate (SHA-256) from the installed package's signers, as Android does. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SigningPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) throws Exception {
            // type is not read: every certificate is compared as a SHA-256 digest of each signer's
            // bytes, for org.browser those of Signature("0102").
            for (Signature signer : getPackageInfo(packageName, 0).signingInfo.getApkContentsSigners()) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray());
                if (Arrays.equals(digest, certificate)) return true;
            }
            return false;
        }
    }
}
