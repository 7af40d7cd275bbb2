/*
 * Drives InAppMessagingHelper end to end under Robolectric. Each test builds a PushEntity, feeds
 * it through processMessage and drains the push executor and the main looper. It then checks three
 * outputs: report codes logged under the ReportHelper tag, actions and hook calls recorded by
 * AppReceiver, and banner views added to the activity's window manager. A local HTTP server
 * supplies banner images. The helper is a singleton registered for activity lifecycle callbacks,
 * so setUp must register it before building the activity, and tearDown removes any banner left
 * behind.
 */
package cn.jpush.android.inapp;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.display.InAppShowHistory;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * The test plays the app: a resumed activity, the helper registered as lifecycle callbacks, and
 * the app's receiver subclass findable for RECEIVER_MESSAGE.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppMessagingHelperTest {
    /**
     * The action that carries a new message to the receiver; arrived looks for it among the
     * recorded calls.
     */
    private static final String ARRIVED = "cn.jpush.android.intent.INAPP_MESSAGE_ARRIVED";

    /**
     * Records every broadcast action and hook call into calls, in order, and answers the show
     * check from show. Both are static, so the registered instance and the test see the same
     * values.
     */
    public static class AppReceiver extends JPushMessageReceiver {
        /**
         * A thread-safe list, because the test reads it while background work may still be
         * delivering broadcasts.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        static boolean show;

        @Override
        public void onReceive(Context context, Intent intent) {
            calls.add(intent.getAction());
            super.onReceive(context, intent);
        }

        @Override
        public boolean isNeedShowInAppMessage(Context context, NotificationMessage message, String activityName) {
            return show;
        }

        @Override
        public void onInAppMessageShow(Context context, NotificationMessage message) {
            calls.add("show:" + message.msgId);
        }

        @Override
        public void onInAppMessageClick(Context context, NotificationMessage message) {
            calls.add("click:" + message.msgId);
        }

        @Override
        public void onInAppMessageDismiss(Context context, NotificationMessage message) {
            calls.add("dismiss:" + message.msgId);
        }

        @Override
        public void onInAppMessageUnShow(Context context, NotificationMessage message) {
            calls.add("unshow:" + message.msgId);
        }
    }

    private Application app;
    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so the helper observes that activity's creation
        // and resume.
        app.registerActivityLifecycleCallbacks(InAppMessagingHelper.getInstance());
        // Declares AppReceiver in the package manager with the RECEIVER_MESSAGE filter, so it can
        // be found as the app's receiver subclass.
        ComponentName receiver = new ComponentName(app, AppReceiver.class);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("cn.jpush.android.intent.RECEIVER_MESSAGE"));
        // A live instance is also registered for the arrival action and the four
        // IN_APP_MSG_*_INTERVAL actions, so those broadcasts are actually delivered and recorded.
        IntentFilter actions = new IntentFilter(ARRIVED);
        for (String action : new String[]{"ARRIVED", "CLICK", "DISMISS", "UN_SHOW"}) {
            actions.addAction("cn.jpush.android.intent.IN_APP_MSG_" + action + "_INTERVAL");
        }
        app.registerReceiver(new AppReceiver(), actions, Context.RECEIVER_NOT_EXPORTED);
        // Static state carries over between tests, so it is reset here; show = true lets every
        // message past the app's veto unless a test says otherwise.
        AppReceiver.calls.clear();
        AppReceiver.show = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A blank 40×20 PNG served at /icon.png; bannerShowsOverTopActivity checks these exact
        // dimensions on the loaded bitmap.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which imageUrl reads back; a backlog of 0 means
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The helper is a singleton, so a banner still on screen would leak into the next test.
        InAppMessagingHelper.getInstance().dismissFiam(app);
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }

    /** A text banner that passes every filter. */
    private static PushEntity banner(String id) {
        PushEntity entity = new PushEntity();
        entity.messageId = id;
        entity.inAppType = 1;
        entity.inAppShowType = 1;
        entity.inAppTitle = "Sale";
        entity.inAppContent = "Half price today";
        // An http(s) deeplink; targetPackageChecks shows that a custom scheme instead reports
        // 1207.
        entity.deeplink = "https://shop.example/sale";
        entity.inAppDispatchToUser = 1;
        return entity;
    }

    private String imageUrl(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** processMessage, as the push core calls it, then its executor and the broadcasts it sent. */
    private void process(PushEntity entity) throws Exception {
        // Queues a marker task on the same executor and waits up to 5 seconds for it, so the work
        // processMessage queued ahead of it has had its turn. Idling the main looper then delivers
        // the broadcasts that work sent.
        InAppMessagingHelper.processMessage(app, entity);
        CountDownLatch done = new CountDownLatch(1);
        JCoreHelper.majorExecutor(app, "JPUSH", done::countDown);
        assertTrue(done.await(5, SECONDS));
        shadowOf(getMainLooper()).idle();
    }

    private static boolean reported(String msgId, int code) {
        // Matches the whole message, so both id and code must be exact, as in report msgId=m-veto
        // code=1206.
        return ShadowLog.getLogsForTag("ReportHelper").stream()
                .anyMatch(log -> log.msg.equals("report msgId=" + msgId + " code=" + code));
    }

    private static boolean arrived() {
        return AppReceiver.calls.contains(ARRIVED);
    }

    private View shownBanner() {
        // Banners are looked for among the views added to the activity's window manager; the first
        // attached LinearLayout is taken as the banner, and removing it detaches it.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        for (View view : windowManager.getViews()) {
            if (view instanceof LinearLayout && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds; background work may be in flight. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 tries 20 ms apart, about 5 seconds of real time, idling the main looper each
        // time so posted UI work runs; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void goToBackground() {
        // A single process entry for the app at cached importance makes
        // CommonUtils.isAppForeground return false, since only IMPORTANCE_FOREGROUND counts as
        // foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private View show(PushEntity entity) throws Exception {
        process(entity);
        // The banner may depend on background image loading, so the test polls rather than idling
        // once.
        await(() -> shownBanner() != null);
        return shownBanner();
    }

    private static List<String> texts(View view) {
        // Walks depth-first in child order; Button and other TextView subclasses count as text
        // too.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof LinearLayout) {
            for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
                texts.addAll(texts(((LinearLayout) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A container matches when any descendant carries the text, and the pre-order search
        // returns the outermost match. Because the root LinearLayout is not a TextView, a search
        // for the Close TextView reaches the control itself.
        if (type.isInstance(view) && (text == null || texts(view).contains(text))) {
            return type.cast(view);
        }
        if (view instanceof LinearLayout) {
            for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
                T found = find(((LinearLayout) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void passingMessageIsBroadcastToAppReceiver() throws Exception {
        process(banner("m-filter"));
        // The recorded calls serve as the failure message, showing which actions did arrive.
        assertTrue(AppReceiver.calls.toString(), arrived());
    }

    @Test
    public void appVetoStopsMessage() throws Exception {
        // With the app's hook answering false and the message marked interceptable, the expected
        // outcome is report 1206, an UN_SHOW_INTERVAL broadcast as the very first call, its unshow
        // hook and no arrival.
        AppReceiver.show = false;
        PushEntity entity = banner("m-veto");
        entity.inAppInterceptable = 1;
        process(entity);
        assertTrue(reported("m-veto", 1206));
        assertEquals(Collections.singletonList("cn.jpush.android.intent.IN_APP_MSG_UN_SHOW_INTERVAL"),
                AppReceiver.calls.subList(0, 1));
        assertTrue(AppReceiver.calls.contains("unshow:m-veto"));
        assertFalse(arrived());
    }

    @Test
    public void bannerShowsOverTopActivity() throws Exception {
        PushEntity entity = banner("m-show");
        // Show type 2 takes an image; the URL points at the local server's 40×20 PNG.
        entity.inAppShowType = 2;
        entity.inAppImageUrl = imageUrl("/icon.png");
        entity.inAppTitleColor = "#202020";
        entity.inAppBackgroundColor = "#FFF8E1";
        entity.inAppCornerRadius = 6;
        entity.inAppShowAnimation = 1;
        View banner = show(entity);

        // Title, content and a Close control all appear as texts, and the bitmap's size shows that
        // the served image was the one decoded.
        assertTrue(texts(banner).containsAll(List.of("Sale", "Half price today", "Close")));
        BitmapDrawable image = (BitmapDrawable) find(banner, ImageView.class, null).getDrawable();
        assertEquals(40, image.getBitmap().getWidth());
        assertEquals(20, image.getBitmap().getHeight());
        assertTrue(reported("m-show", 1210));
        assertTrue(AppReceiver.calls.contains("show:m-show"));
    }

    @Test
    public void clickCallsAppAndRemovesBanner() throws Exception {
        View banner = show(banner("m-click"));
        // The click is made on the banner's root view, not on a child.
        banner.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(AppReceiver.calls.contains("click:m-click"));
        assertTrue(reported("m-click", 1219));
        assertNull(shownBanner());
    }

    @Test
    public void autoDismissAfterDuration() throws Exception {
        PushEntity entity = banner("m-auto");
        // Duration is in seconds: with 3, the banner is still present after 2 s of looper time and
        // gone after 4 s.
        entity.inAppAutoDismiss = 1;
        entity.inAppDuration = 3;
        show(entity);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(shownBanner());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppReceiver.calls.contains("dismiss:m-auto"));
        assertNull(shownBanner());
    }

    @Test
    public void closeControlAndDismissFiamRemoveBanner() throws Exception {
        View banner = show(banner("m-close"));
        // Clicking Close fires the dismiss hook rather than the click hook.
        find(banner, TextView.class, "Close").performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(AppReceiver.calls.contains("dismiss:m-close"));
        assertNull(shownBanner());

        show(banner("m-fiam"));
        // dismissFiam removes the banner without any looper idling.
        InAppMessagingHelper.getInstance().dismissFiam(app);
        assertNull(shownBanner());
    }

    @Test
    public void frequencyLimits() throws Exception {
        // With one show already recorded, a limit count of 1 is expected to report 1202, and a
        // count of 2 with a 3600-second interval to report 1203.
        InAppShowHistory.recordShow(app);
        PushEntity daily = banner("m-daily");
        daily.inAppLimitCount = 1;
        process(daily);
        assertTrue(reported("m-daily", 1202));

        PushEntity interval = banner("m-interval");
        interval.inAppLimitCount = 2;
        interval.inAppLimitInterval = 3600;
        process(interval);
        assertTrue(reported("m-interval", 1203));
        // Neither message reached the receiver.
        assertFalse(arrived());
    }

    @Test
    public void backgroundAppDropsMessageUnlessAllowed() throws Exception {
        // With the app in the background, a plain banner reports 1200; setting
        // inAppShowInBackground = 1 lets the next one through.
        goToBackground();
        process(banner("m-bg"));
        assertTrue(reported("m-bg", 1200));
        assertFalse(arrived());

        PushEntity allowed = banner("m-bg-ok");
        allowed.inAppShowInBackground = 1;
        process(allowed);
        assertTrue(arrived());
    }

    @Test
    public void sameSspShownWithinADayIsDropped() throws Exception {
        PushEntity entity = banner("m-ssp");
        entity.inAppSspFilter = 1;
        // Saving this entity as already shown makes the same entity, with inAppSspFilter set,
        // report 1227.
        InAppShowHistory.saveShownSsp(app, entity);
        process(entity);
        assertTrue(reported("m-ssp", 1227));
        assertFalse(arrived());
    }

    private static PushEntity miniProgram(String id, String appSignMd5) {
        PushEntity entity = banner(id);
        entity.wxOriginId = "gh_0123456789ab";
        entity.wxAppId = "wx_shop";
        // The expected signing-certificate hash travels in notificationExtra under the key
        // app_singed_md5.
        entity.notificationExtra = "{\"app_singed_md5\":\"" + appSignMd5 + "\"}";
        return entity;
    }

    @Test
    public void miniProgramChecks() throws Exception {
        // Each step clears one more hurdle. An empty wxAppId gives 1220, and a missing
        // WECHAT_PACKAGE app gives 1221. A local WX_APPID different from wxAppId gives 1223, and a
        // hash that does not match the app's signature gives 1224. The matching hash in upper case
        // finally arrives.
        PushEntity noAppId = miniProgram("m-wx-param", "7838496fd0586421bbb500bb6f472f13");
        noAppId.wxAppId = "";
        process(noAppId);
        assertTrue(reported("m-wx-param", 1220));

        process(miniProgram("m-wx-missing", "7838496fd0586421bbb500bb6f472f13"));
        assertTrue(reported("m-wx-missing", 1221));

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Version 2000 is at least WECHAT_MINI_PROGRAM_MIN_VERSION_CODE (1000), so the
        // mini-program support check passes.
        wechat.versionCode = 2000;
        pm.installPackage(wechat);
        // The stored PackageInfo is edited in place, so later lookups by CommonUtils.getAppSignMd5
        // and getLocalWxAppId see the new signature and meta-data.
        PackageInfo own = pm.getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[]{new Signature("abcd")};
        own.applicationInfo.metaData = new Bundle();
        own.applicationInfo.metaData.putString("WX_APPID", "wx_other");
        process(miniProgram("m-wx-appid", "7838496fd0586421bbb500bb6f472f13"));
        assertTrue(reported("m-wx-appid", 1223));

        own.applicationInfo.metaData.putString("WX_APPID", "wx_shop");
        // Cleared so that the arrival check below covers only the signature case onward.
        AppReceiver.calls.clear();
        process(miniProgram("m-wx-sign", "00000000000000000000000000000000"));
        assertTrue(reported("m-wx-sign", 1224));
        assertFalse(arrived());

        // The same value as before in upper case; CommonUtils.md5 produces lower case, so arrival
        // shows the hashes are compared without regard to case.
        process(miniProgram("m-wx-ok", "7838496FD0586421BBB500BB6F472F13"));
        assertTrue(arrived());
    }

    @Test
    public void targetPackageChecks() throws Exception {
        PushEntity noLink = banner("m-nolink");
        noLink.deeplink = "shop://sale";
        process(noLink);
        assertTrue(reported("m-nolink", 1207));

        // An uninstalled targetPkgName drops the message with 1208, while failedType 1 instead
        // reports 1225 and still delivers it.
        PushEntity missing = banner("m-pkg-drop");
        missing.targetPkgName = "com.example.shop";
        process(missing);
        assertTrue(reported("m-pkg-drop", 1208));
        assertFalse(arrived());

        PushEntity fallback = banner("m-pkg-web");
        fallback.targetPkgName = "com.example.shop";
        fallback.failedType = 1;
        process(fallback);
        assertTrue(reported("m-pkg-web", 1225));
        assertTrue(arrived());
    }

    @Test
    public void showWaitsDisplayTimeAfterResume() throws Exception {
        PushEntity entity = banner("m-delay");
        // A display time of 5 s: processing reports 1229 and defers the show, which appears only
        // after 5 s of looper time.
        entity.inAppDisplayTime = 5;
        process(entity);
        assertTrue(reported("m-delay", 1229));
        assertNull(shownBanner());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> shownBanner() != null);

        InAppMessagingHelper.getInstance().dismissFiam(app);
        PushEntity later = banner("m-delay-bg");
        later.inAppDisplayTime = 5;
        // A new resumed activity, stored so that shownBanner looks at its window manager. Going to
        // the background during the wait turns the deferred show into report 1201 with no banner.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        process(later);
        goToBackground();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(reported("m-delay-bg", 1201));
        assertNull(shownBanner());
    }

    @Test
    public void showPathFailures() throws Exception {
        show(banner("m-first"));
        // A second message that arrives while one is on screen reports 1230.
        process(banner("m-second"));
        assertTrue(reported("m-second", 1230));
        InAppMessagingHelper.getInstance().dismissFiam(app);

        PushEntity noImage = banner("m-invalid");
        // Show type 2 with no image URL reports 1209 at once.
        noImage.inAppShowType = 2;
        process(noImage);
        assertTrue(reported("m-invalid", 1209));

        PushEntity brokenImage = banner("m-image");
        brokenImage.inAppShowType = 2;
        // The server has no handler for this path, so the download fails. The 1204 report comes
        // from background work, so the test polls for it.
        brokenImage.inAppImageUrl = imageUrl("/missing.png");
        process(brokenImage);
        await(() -> reported("m-image", 1204));
        assertNull(shownBanner());
    }
}
