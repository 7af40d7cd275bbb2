/*
 * Filters incoming in-app push messages and, for banner messages, builds, lays out, shows and
 * dismisses them as a window over the foreground activity. Work starts in processMessage, which
 * queues an InAppMessageAction on a background executor. Its checks cover show frequency,
 * foreground state, repeated content, a receiver veto, mini-program rules and the target package;
 * each check either drops the message with a report code or lets an arrival broadcast go out.
 * Display is a separate path through showInAppMessage: buildAppMessage makes a BannerMessage and
 * caches its layout configs, showActiveFiam picks the config for the current orientation and may
 * wait, inflateBinding wires listeners and loads the image, and showWithWindowManager adds the
 * view and starts the auto-dismiss timer. The singleton's windowManager, layoutConfigs,
 * dismissTimer and main-thread handler are shared across these steps, and a new message is turned
 * away while windowManager reports one showing.
 */
package cn.jpush.android.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.binding.BindingWrapper;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.dispatch.MessageDispatcher;
import cn.jpush.android.display.ActivityLifecycleMonitor;
import cn.jpush.android.display.DismissTimer;
import cn.jpush.android.display.ImageLoadListener;
import cn.jpush.android.display.ImageLoader;
import cn.jpush.android.display.InAppAnimator;
import cn.jpush.android.display.InAppShowHistory;
import cn.jpush.android.display.InAppWindowManager;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.model.BannerMessage;
import cn.jpush.android.model.ImageStyle;
import cn.jpush.android.model.InAppAction;
import cn.jpush.android.model.InAppMessage;
import cn.jpush.android.model.LayoutConfigFactory;
import cn.jpush.android.model.TextStyle;
import cn.jpush.android.service.JPushMessageReceiver;
import cn.jpush.android.util.CommonUtils;
import cn.jpush.android.util.NamedRunnable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ActivityLifecycleMonitor, from which it inherits getCurrentActivity and the static
 * getLastActivityResumeTime; these supply the host activity and the reference time for the show
 * delay.
 */
public class InAppMessagingHelper extends ActivityLifecycleMonitor {
    /**
     * Keyed by LayoutConfigFactory.getConfigKey(messageType, orientation). buildBannerMessage
     * writes the entries and showActiveFiam reads the one for the screen orientation at show time,
     * so the map only ever holds configs of the latest banner.
     */
    private Map<String, InAppLayoutConfig> layoutConfigs;
    /**
     * Created lazily by buildBannerMessage and then reused for every later message;
     * removeDisplayedFiam cancels it when the window goes away.
     */
    private DismissTimer dismissTimer;
    /**
     * Owns the single in-app view on screen; its isShowing state is what blocks a second message
     * in showInAppMessage and in the image-load callback.
     */
    private InAppWindowManager windowManager = new InAppWindowManager();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-constructed helper.
     */
    private static volatile InAppMessagingHelper instance;
    /**
     * Used to hop back to the main thread from image-load callbacks and to schedule the delayed
     * show in showActiveFiam.
     */
    private Handler handler;


    private InAppMessagingHelper() {
        layoutConfigs = new HashMap<>();

        try {
            // Binding to the main looper lets this handler be created from any thread and still
            // run its posts on the UI thread.
            handler = new Handler(Looper.getMainLooper());
        }catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "create handler failed,error:" + throwable);
            // The fallback no-argument Handler binds to the calling thread's looper, so it only
            // works when the constructor runs on a looper thread.
            handler = new Handler();
        }
    }

    /**
     * Lazily creates the shared helper; the second null check inside the lock stops two threads
     * that both saw null from building two instances.
     */
    public static InAppMessagingHelper getInstance() {
        if (instance == null) {
            synchronized (InAppMessagingHelper.class) {
                if (instance == null) {
                    instance = new InAppMessagingHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Reports whether getInstance has been called yet, without creating the singleton as a side
     * effect.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Entry point for a received in-app push. It does no filtering here beyond the type sign; all
     * eligibility checks run later on the executor.
     */
    public static void processMessage(Context context, PushEntity pushEntity) {
        Logger.d("InAppMessagingHelper", "[processMessage] pushEntity:" + pushEntity);

        // A negative inAppType is dropped at once, without a report, before any background work is
        // queued.
        if (pushEntity.inAppType < 0 ) {
            Logger.d("InAppMessagingHelper", "Unknown in-app message type - " + pushEntity.inAppType);
            return;
        }

        // The checks read preferences and package info, so they run on the "JPUSH" executor rather
        // than on the caller's thread.
        JCoreHelper.majorExecutor(context, "JPUSH", new InAppMessageAction(context, pushEntity));
    }

    /**
     * Shows an already-filtered message over the current activity. Every failure is logged and
     * swallowed, so callers never see an exception.
     */
    public void showInAppMessage(Context context, PushEntity pushEntity) {
        try {
            if (null == pushEntity) {
                Logger.d("InAppMessagingHelper", "[showInAppMessage] pushEntity is null");
                return;
            }

            Logger.d("InAppMessagingHelper", "[showInAppMessage] message: "
                    + "type: " + pushEntity.inAppType
                    + ", showType: " + pushEntity.inAppShowType
                    + ", showPos: " + pushEntity.inAppShowPos);

            // 获取栈顶显示Activity
            Activity activity = getCurrentActivity();
            // Without a resumed activity there is nothing to attach the window to, so the message
            // is dropped without a report.
            if (activity == null) {
                Logger.w("InAppMessagingHelper", "[showInAppMessage] activity is null");
                return;
            }

            // The application context replaces the caller's context so that the reports and
            // listeners below do not hold on to the activity.
            context = activity.getApplicationContext();

            // 判定目前是否添加显示的view
            if (null != windowManager && windowManager.isShowing()) {
                // Code 1230 marks a message refused because another in-app view is still on
                // screen; the same code is reported again after image loading.
                ReportHelper.report(pushEntity.messageId, 1230, context);
                Logger.w("InAppMessagingHelper","[showInAppMessage] in-app message has display now, this message not show");
                return;
            }

            // 构造InApp消息
            InAppMessage message = buildAppMessage(context, pushEntity);
            // buildAppMessage returns null for unsupported types and for invalid banners alike,
            // and both cases are reported as 1209.
            if (null == message) {
                Logger.w("InAppMessagingHelper", "in-app message build message failed");
                ReportHelper.report(pushEntity.messageId, 1209, context);
                return;
            }

            // 显示该条InApp消息
            this.showActiveFiam(activity, message);

        }catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "[showInAppMessage] message error, " + throwable.getMessage());
        }
    }

    /**
     * 发送给业务监听
     */
    private static void sendMessageToUser(Context context, String action, PushEntity message) {
        // Null input makes this a no-op, so the callback listeners can call it without guarding.
        if (context == null || message == null) {
            Logger.d("InAppMessagingHelper", "context or message is null, send message to user failed");
            return;
        }

        // A message whose inAppDispatchToUser is 0 stays silent; any other value lets the click,
        // dismiss, arrival and un-show broadcasts reach the app.
        if (message.inAppDispatchToUser == 0) {
            Logger.d("InAppMessagingHelper", "in-app message not send to user by service");
            return;
        }

        MessageDispatcher.sendToUser(context, action, message, null);
    }

    /**
     * Returns true only when the app's receiver explicitly declines to show the message. Null
     * input, a non-interceptable message and any exception all return false, so the message goes
     * on.
     */
    private static boolean shouldInterceptMessage(Context context, PushEntity pushEntity) {
        try {
            if (context == null || pushEntity == null) {
                return false;
            }

            // Only messages with inAppInterceptable exactly 1 are offered to the app for a veto.
            if (pushEntity.inAppInterceptable != 1) {
                return false;
            }

            String clazzName = JPushConstants.getMessageReceiverClass(context);
            // getMethod throws when the class or method cannot be found; the catch below then
            // returns false, so a receiver without onInAppMessageUnShow cannot veto. An empty
            // class name also fails in Class.forName before the emptiness check further down.
            Method method = Class.forName(clazzName).getMethod("onInAppMessageUnShow", Context.class, NotificationMessage.class);
            if (method == null) {
                Logger.dd("InAppMessagingHelper", "not found onInAppMessageUnShow method");
                return false;
            }

            // Defaults to showing, so only an explicit false from the receiver leads to
            // interception.
            boolean isShow = true;

            if (!TextUtils.isEmpty(clazzName)) {
                // A fresh receiver is created through its no-argument constructor on every check,
                // so no receiver state carries over between messages.
                JPushMessageReceiver receiver = (JPushMessageReceiver)Class.forName(clazzName).newInstance();
                isShow = receiver.isNeedShowInAppMessage(context, pushEntity.toNotificationMessage(), CommonUtils.getCurrentActivityName(context));
            }

            if (isShow) {
                return false;
            }

            Logger.dd("InAppMessagingHelper", "need not show in-app message by user");

            // need not show notification by user
            sendMessageToUser(context, "cn.jpush.android.intent.IN_APP_MSG_UN_SHOW_INTERVAL", pushEntity);
            // The un-show broadcast above goes out first, and 1206 then records that the app
            // vetoed this message.
            ReportHelper.report(pushEntity.messageId, 1206, context);

            return true;
        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "check user intercept the message show error. " + throwable.getMessage());
            return false;
        }
    }

    /**
     * 判断规定时间内是同一个ssp不同位置的通知已展示
     */
    private static boolean isSameSspAlreadyShown(Context context, PushEntity entity) {
        try {
            if (null == context) {
                Logger.d("InAppMessagingHelper", "[checkSameSSPAlreadyExists] context is null return false");
                return false;
            }
            // The key is the MD5 of title and content joined together, so two messages with the
            // same text share a key even if other fields differ. For example, a title "A" with
            // content "B" gives the same key as title "AB" with empty content.
            String md5key = CommonUtils.md5(entity.inAppTitle + entity.inAppContent);
            if (TextUtils.isEmpty(md5key)) {
                return false;
            }

            // Pairs with InAppShowHistory.saveShownSsp in showWithWindowManager, which stores a
            // key after each successful display.
            return InAppShowHistory.isSspShown(context, md5key);
        } catch (Throwable throwable) {
            // Any failure counts as "not shown", so the duplicate filter never blocks a message by
            // mistake.
            Logger.w("InAppMessagingHelper","check same ssp notification show already error， " + "err:" + throwable.getMessage());
            return false;
        }
    }

    // 校验配置的包名相关信息
    private static boolean checkTargetPackage(Context context, PushEntity pushEntity) {
        if (null == pushEntity || context == null) {
            return false;
        }

        try {
            // 判断下kit是否为web端为个人和企业提供的linkurl类型信息
            if (TextUtils.isEmpty(pushEntity.targetPkgName)) {
                // A message with no target package passes only when its deeplink is a web URL;
                // startsWith("http") accepts both http and https links.
                if (!TextUtils.isEmpty(pushEntity.deeplink) && pushEntity.deeplink.startsWith("http")) {
                    return true;
                } else { // 目前targetPkgName为空
                    Logger.d("InAppMessagingHelper", "deeplink is empty or not a http/https url");
                    // 1207 marks a message with no target package and no web deeplink.
                    ReportHelper.report(pushEntity.messageId, 1207, context);
                    return false;
                }
            } else { // targetPkgName不为空, 则判断targetPkgName是否安装
                // An installed target app always passes, whatever failedType holds.
                if (CommonUtils.isAppInstalled(context,pushEntity.targetPkgName)) {
                    return true;
                }

                // 应用未安装, 判断下当stype为0，2不显示
                if (pushEntity.failedType == 0 || pushEntity.failedType == 2) {
                    Logger.d("InAppMessagingHelper","targetPkgname:" + (pushEntity.targetPkgName)  + " not installed and failed type:" + (pushEntity.failedType) + ",need not show notification");
                    // 1208 marks a missing target app whose failedType forbids showing.
                    ReportHelper.report(pushEntity.messageId, 1208, context);
                    return false;
                }

                // Any failedType other than 0 or 2 still shows the message when the target app is
                // missing, but reports 1225 first.
                ReportHelper.report(pushEntity.messageId, 1225, context);
                return true;
            }
        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "checkTargetPackageConfig error: " + throwable.getMessage());
            return false;
        }
    }

    /**
     * 校验inapp通知中的app_singed_md5，wx_appid是否匹配
     */
    private static boolean checkWechatMiniProgram(Context context, PushEntity pushEntity) {
        // Returns whether the mini-program rules allow showing, and sets
        // pushEntity.wxMiniProgramLink as a side effect when the link is accepted by the app-id
        // step. The caller reads that flag to decide whether a false result matters.
        boolean shouldShow = true;
        try {
            if (null == pushEntity || context == null) {
                return false;
            }

            // A null or malformed notificationExtra throws here and ends in the catch, which
            // returns false.
            JSONObject notificationExtraJson = new JSONObject(pushEntity.notificationExtra);
            String inAppAppSign = notificationExtraJson.optString("app_singed_md5", "");
            //判断是否支持拉其微信小程序
            int wechatVersionCode = CommonUtils.getVersionCode(context, "com.tencent.mm");
            boolean checkAppId = true;
            boolean checkMd5 = true;
            // minVCode tracks the best matching limit found so far. Starting at 0 means entries
            // without a positive "vcode" are never used, and check_appid and check_md5 keep their
            // default of true.
            int minVCode = 0;
            JSONArray wxLimits = notificationExtraJson.optJSONArray("wx_limits");
            if (wxLimits != null) {
                for (int i = 0; i < wxLimits.length(); i++) {
                    JSONObject wxLimitJson = wxLimits.optJSONObject(i);
                    if (wxLimitJson != null) {
                        int vcode = wxLimitJson.optInt("vcode", 0);
                        // Picks the entry with the largest vcode that the installed WeChat version
                        // still meets, whatever order the array has. For example, with version
                        // 1500 and limits at vcode 1000 and 2000, only 1000 qualifies, so its
                        // flags apply.
                        if (vcode > minVCode && wechatVersionCode >= vcode) {
                            minVCode = vcode;
                            checkAppId = wxLimitJson.optBoolean("check_appid", true);
                            checkMd5 = wxLimitJson.optBoolean("check_md5", true);
                        }
                    }
                }
            }
            Logger.d("InAppMessagingHelper", "inAppWxAppId=" + pushEntity.wxAppId + ",inAppWmOriginId=" + pushEntity.wxOriginId + "," +
                    "inAppAppSign=" + inAppAppSign + ",checkappid=" + checkAppId + ", checkMd5=" + checkMd5);

            // An empty origin id means the message is not a mini-program link; false is returned
            // without a report, and the caller ignores it unless wxMiniProgramLink is already set.
            if (TextUtils.isEmpty(pushEntity.wxOriginId)) {
                Logger.d("InAppMessagingHelper", "inApp deeplink is not wx miniprogram ,sspWmOriginId is empty");
                return false;
            }
            // Reached only for mini-program messages. Each failure from here on reports its own
            // code, 1220 through 1224.
            if (TextUtils.isEmpty(pushEntity.wxAppId) || TextUtils.isEmpty(inAppAppSign)) {
                Logger.d("InAppMessagingHelper", "wechat mini program parameter is error");
                ReportHelper.report(pushEntity.messageId, 1220, context);
                return false;
            }
            if (!CommonUtils.isWechatInstalled(context)) {
                Logger.d("InAppMessagingHelper", "wechat app not install.");
                ReportHelper.report(pushEntity.messageId, 1221, context);
                return false;
            }
            if (!CommonUtils.isWechatSupportMiniProgram(context)) {
                Logger.d("InAppMessagingHelper", "this version wechat not support mini program.");
                ReportHelper.report(pushEntity.messageId, 1222, context);
                return false;
            }

            String localWxId = CommonUtils.getLocalWxAppId(context);
            Logger.d("InAppMessagingHelper", "localWxId="+localWxId);
            if (checkAppId) {
                // An empty local app id is treated as a match, so only a non-empty id that differs
                // from wxAppId fails with 1223.
                if (TextUtils.isEmpty(localWxId) || pushEntity.wxAppId.equals(localWxId)) {
                    pushEntity.wxMiniProgramLink = true;
                } else {
                    shouldShow = false;
                    ReportHelper.report(pushEntity.messageId, 1223, context);
                }
            }else {
                pushEntity.wxMiniProgramLink = true;
            }

            // The signature is checked only once the app-id step has set the link flag. The MD5
            // comparison ignores case, so an upper-case and a lower-case hex string of the same
            // digest both match.
            if (pushEntity.wxMiniProgramLink && checkMd5) {
                String localAppSign = CommonUtils.getAppSignMd5(context, context.getPackageName());

                if (inAppAppSign.equalsIgnoreCase(localAppSign)) {
                    pushEntity.wxMiniProgramLink = true;
                }else {
                    shouldShow = false;
                    ReportHelper.report(pushEntity.messageId, 1224, context);
                }
            }

            // A true result can still carry wxMiniProgramLink unset, for example when both checks
            // are skipped by a matching wx_limits entry with check_appid false, which sets the
            // flag, or when the flag was never touched.
            return shouldShow;
        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "parse inApp notificationExtra of wechat mini program failed, error:" + throwable.getMessage());
            return false;
        }
    }


    /**
     * 校验频次
     */
    private static boolean checkShowFrequency(Context context, PushEntity pushEntity) {
        // Returns false to drop the message when the stored show history exceeds the message's
        // limits; any error also drops it.
        boolean check = true;

        try {
            if (null == pushEntity || context == null) {
                return false;
            }

            // Negative limits are clamped to 0, and the interval is converted from seconds to
            // milliseconds. For example, an inAppLimitInterval of 60 gives 60000 ms, and -5 gives
            // 0.
            int limitCount = Math.max(pushEntity.inAppLimitCount, 0);
            long limitInterval = Math.max(pushEntity.inAppLimitInterval, 0L) * 1000L;

            if (limitCount > 0) {
                Logger.d("InAppMessagingHelper", "set in-app message LimitCount:" + limitCount);
            }

            if (limitInterval > 0) {
                Logger.d("InAppMessagingHelper", "set in-app message LimitInterval:" + limitInterval);
            }

            // Only -1 and -2 are treated as refusals, reported as 1202 and 1203; any other return
            // value lets the message through.
            int checkFrequency = InAppShowHistory.checkFrequency(context, limitCount, limitInterval);

            switch (checkFrequency) {
                case -1:
                    check = false;
                    ReportHelper.report(pushEntity.messageId, 1202, context);
                    break;

                case -2:
                    check = false;
                    ReportHelper.report(pushEntity.messageId, 1203, context);
                    break;
                default:
                    break;
            }

            return check;
        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "parse in-app message notificationExtra failed, error:" + throwable.getMessage());
            return false;
        }
    }

    /**
     * Banner style 1 is text-only and needs title and content but no image, style 0 is image-only
     * and needs only an image URL, and any other style needs both. For example, style 2 with an
     * image but empty content fails the second test.
     */
    private static boolean isBannerDataValid(BannerMessage banner) {
        Logger.d("InAppMessagingHelper", "start check Banner data valid.");

        if (null == banner) {
            return  false;
        }

        // 判断是否只提供文字类型
        if (banner.getBannerStyle() != 1 && TextUtils.isEmpty(banner.getImageStyle().getImageUrl())) {
            Logger.w("InAppMessagingHelper", "image message style, but not has image path");
            return false;
        }

        // Title and content must both be non-empty; one of the two is not enough.
        if (banner.getBannerStyle() != 0 &&
                (TextUtils.isEmpty(banner.getTitle().getText()) || TextUtils.isEmpty(banner.getContent().getText()))) {
            Logger.w("InAppMessagingHelper", "text message type, but not has title or content");
            return false;
        }

        return true;
    }

    /**
     * Only type 1 produces a message; types 0, 2 and 3 and unknown types return null, which
     * showInAppMessage reports as 1209.
     */
    private InAppMessage buildAppMessage(Context context, PushEntity pushEntity) {
        // This log line reads pushEntity before the null check below, so a null entity throws
        // here, outside the try.
        Logger.d("InAppMessagingHelper", "start buildAppMessage, message type: " + pushEntity.inAppType +  ", message: " + pushEntity.toString());

        try {
            if (null == pushEntity || context == null) {
                return null;
            }

            switch (pushEntity.inAppType) {
                case 0:
                case 2:
                case 3:
                    return null;
                case 1:
                    return buildBannerMessage(context, pushEntity);
                default:
                    Logger.w("InAppMessagingHelper", "sdk not support this messageType-" + pushEntity.inAppType);
            }
        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "in-app message buildAppMessage failed, " + throwable.getMessage());
        }
        return null;
    }

    /**
     * Maps the push fields one to one onto a BannerMessage, validates it, and prepares the shared
     * layout configs and dismiss timer that the display path relies on.
     */
    private InAppMessage buildBannerMessage(Context context, PushEntity pushEntity) {
        try {
            ImageStyle image = ImageStyle.builder()
                    .setImageUrl(pushEntity.inAppImageUrl)
                    .build();

            BannerMessage banner = BannerMessage.builder()
                    .setTitle(TextStyle.builder().setText(pushEntity.inAppTitle).setColor(pushEntity.inAppTitleColor)
                            .setTextSize(pushEntity.inAppTitleSize).build())
                    .setContent(TextStyle.builder().setText(pushEntity.inAppContent).setColor(pushEntity.inAppContentColor).setTextSize(pushEntity.inAppContentSize).build())
                    .setImage(image)
                    .setCornerRadius(pushEntity.inAppCornerRadius)
                    .setElevation(pushEntity.inAppElevation)
                    .setBackgroundColor(pushEntity.inAppBackgroundColor)
                    .setBorderColor(pushEntity.inAppBorderColor)
                    .setDuration(pushEntity.inAppDuration)
                    .setShowType(pushEntity.inAppShowType)
                    .setShowAnimation(pushEntity.inAppShowAnimation)
                    .setShowPos(pushEntity.inAppShowPos)
                    .setAutoDismiss(pushEntity.inAppAutoDismiss)
                    .setAction(InAppAction.builder().setActionUrl("bannerClick").build())
                    .setPushEntity(pushEntity)
                    .build(null);

            // Validation runs before the layout configs are written, so an invalid banner leaves
            // the previous configs in place.
            if (!isBannerDataValid(banner)) {
                return null;
            }

            // Both configs are prepared so that showActiveFiam finds one for whichever
            // orientation is current at show time. Each new banner overwrites the previous
            // entries.
            String portraitId = LayoutConfigFactory.getConfigKey(1, Configuration.ORIENTATION_PORTRAIT);
            if (null != portraitId && null != layoutConfigs) {
                InAppLayoutConfig portrait = new LayoutConfigFactory().createPortraitConfig(context.getResources().getDisplayMetrics(), banner);
                layoutConfigs.put(portraitId, portrait);
            }

            String landscapeId = LayoutConfigFactory.getConfigKey(1, Configuration.ORIENTATION_LANDSCAPE);
            if (null != landscapeId && null != layoutConfigs) {
                InAppLayoutConfig landscape = new LayoutConfigFactory().createLandscapeConfig(context.getResources().getDisplayMetrics(), banner);
                layoutConfigs.put(landscapeId, landscape);
            }

            // The timer must exist before showWithWindowManager calls autoDismissInAppMessage,
            // which calls dismissTimer.start without a null check.
            if (null == dismissTimer) {
                dismissTimer = new DismissTimer();
            }

            return banner;
        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "build banner style message failed, err: " + throwable.getMessage());
        }
        return null;
    }

    /**
     * Resolves the layout for the current orientation, builds the view binding, and then shows it
     * now or after a delay on the UI thread.
     */
    private void showActiveFiam(Activity activity, InAppMessage message) {
        try {
            if (message == null || layoutConfigs == null || null == activity) {
                Logger.w("InAppMessagingHelper", "there is null object not show in-app message");
                return;
            }

            Context context = activity.getApplicationContext();

            // 判断不同版本是否支持该消息显示
            if (message.getMessageType() != 1) {
                // 1226 marks a message type that this display path cannot render; only type 1
                // passes.
                Logger.w("InAppMessagingHelper", "The message being triggered is not supported by this version of the sdk.");
                ReportHelper.report(message.getPushEntity().messageId, 1226, context);
                return;
            }

            // 获取屏幕旋转方向
            int screenOrientation = getScreenOrientation(context);
            // A negative orientation only comes from a null context in getScreenOrientation.
            if (screenOrientation < 0) {
                return;
            }

            // The key is built from the message type and the live orientation, so a banner built
            // in portrait can still be shown in landscape from its stored landscape config.
            InAppLayoutConfig layoutConfig = layoutConfigs.get(LayoutConfigFactory.getConfigKey(message.getMessageType(), screenOrientation));

            if (null == layoutConfig)  {
                Logger.d("InAppMessagingHelper", "get in-app layout config failed");
                return;
            }

            switch (message.getMessageType()) {
                case 1:
                    // 根据style构建一套view业务逻辑
                    BindingWrapper bannerBindingWrapper = BindingWrapperFactory.createBannerBindingWrapper(context, layoutConfig, message);
                    if (null == bannerBindingWrapper) {
                        // A null wrapper ends the show silently, with a log line but no report.
                        Logger.w("InAppMessagingHelper", "[showActiveFiam] createBannerBindingWrapper return null, show message fail");
                        return;
                    }

                    // 判断是否需要延迟显示
                    Logger.d("InAppMessagingHelper", "check should delay to show");
                    // The delay decision and the immediate inflate both run on the activity's UI
                    // thread.
                    activity.runOnUiThread(new NamedRunnable("showActiveFiam") {
                        @Override
                        public void execute() {
                            try {
                                // 判断是否需要延迟
                                long elapsedSinceResume = System.currentTimeMillis() - InAppMessagingHelper.getLastActivityResumeTime();
                                // inAppDisplayTime is in seconds; the message must not appear
                                // sooner than that after the last activity resume.
                                long displayTime = message.getPushEntity().inAppDisplayTime * 1000;

                                // For example, with inAppDisplayTime 5 and a resume 2000 ms ago,
                                // displayTime is 5000 and the banner is posted 3000 ms later. A
                                // value of 0 shows it at once.
                                if (elapsedSinceResume < displayTime) {
                                    long needDelayTime = displayTime - elapsedSinceResume;

                                    Logger.d("InAppMessagingHelper", "in-app message should delay to show, need delay time: " + needDelayTime + ", displayTime: " + displayTime);

                                    // 1229 records that the show was deferred, not that it failed.
                                    ReportHelper.report(message.getPushEntity().messageId, 1229, context);

                                    // 需要延迟显示
                                    handler.postDelayed(new NamedRunnable("showActiveFiam#postDelayed") {
                                        @Override
                                        public void execute() {
                                            // The foreground check is repeated when the delay
                                            // expires, because the app may have gone to the
                                            // background while waiting; 1201 marks that drop.
                                            if (message.getPushEntity().inAppShowInBackground == 0 && !CommonUtils.isAppForeground(context)) {
                                                Logger.w("InAppMessagingHelper", "delay to display time up, in-app message to display failed due to now in background");
                                                ReportHelper.report(message.getPushEntity().messageId, 1201, context);
                                            } else {
                                                Logger.d("InAppMessagingHelper", "delay to display time up, show it");
                                                inflateBinding(activity, bannerBindingWrapper, message);
                                            }
                                        }
                                    }, needDelayTime);

                                } else {
                                    // 不需要延迟显示, 直接填充数据
                                    Logger.d("InAppMessagingHelper", "in-app message will display directory[not delay]");
                                    inflateBinding(activity, bannerBindingWrapper, message);
                                }
                            } catch (Throwable throwable) {
                                Logger.w("InAppMessagingHelper", "inflate binding error. " + throwable.getMessage());
                            }
                        }
                    });

                    break;
                default:
                    Logger.d("InAppMessagingHelper", "No bindings found for this message type, type: " + message.getMessageType());
            }

        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "showActiveFiam failed, ex: " + throwable.getMessage());
        }
    }

    /**
     * Records a click: reports 1219, then stores the click in InAppShowHistory using the message's
     * notification form.
     */
    private void onInAppMessageClick(Context context, InAppMessage message) {
        try {
            // invoke report API
            if (context == null || null == message) {
                Logger.w("InAppMessagingHelper", "context or inAppMessage is null");
                return;
            }

            ReportHelper.report(message.getPushEntity().messageId, 1219, context);

            // 展示了inapp且成功点击了，则记录时间信息
            InAppShowHistory.recordClick(context, message.getPushEntity().toNotificationMessage());
        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper","inAppMessageClick error " + throwable.getMessage());
        }
    }

    /**
     * Builds one click listener per action of the message. Actions with a URL get the full click
     * handling; any other action gets the plain dismiss listener passed in.
     */
    private Map<InAppAction, View.OnClickListener> getActionListeners(final Context context, View.OnClickListener dismiss,
                                                            InAppMessage message) {
        if (null == context || message == null) {
            Logger.d("InAppMessagingHelper", "[getActionListeners] context or inAppMessage is null, return");
            return null;
        }

        Map<InAppAction, View.OnClickListener> actionToOnClickHandlerMap = new HashMap<>();

        for (InAppAction action : getActions(message)) {
            View.OnClickListener actionHandler;
            // The click path sends the click broadcast, records the click, and then removes the
            // view. The order means the broadcast and report still happen even if removal fails.
            if (action != null && !TextUtils.isEmpty(action.getActionUrl())) {
                actionHandler = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            sendMessageToUser(context, "cn.jpush.android.intent.IN_APP_MSG_CLICK_INTERVAL", message.getPushEntity());

                            Logger.d("InAppMessagingHelper", "in-app message click");

                            // 上报, 记录展示且点击的记录
                            onInAppMessageClick(context, message);

                            // dismiss inapp
                            removeDisplayedFiam(context);
                        } catch (Throwable throwable) {
                            Logger.d("InAppMessagingHelper", "in-app message click exception: " + throwable.getMessage());
                        }
                    }
                };
            } else {
                Logger.w("InAppMessagingHelper", "No action url found for action.");
                actionHandler = dismiss;
            }

            // A null action is still stored as a key, mapped to the dismiss listener, since
            // HashMap allows a null key.
            actionToOnClickHandlerMap.put(action, actionHandler);
        }

        return actionToOnClickHandlerMap;
    }

    /**
     * Inflates the binding with its listeners, loads the optional image, and only then hands off
     * to showWithWindowManager on the main thread.
     */
    private void inflateBinding(Activity activity, final BindingWrapper wrapper, final InAppMessage message) {
        try {
            if (null == activity || wrapper == null) {
                Logger.w("InAppMessagingHelper", "[inflateBinding] activity or bindingWrapper is null, return");
                return;
            }

            final Context context = activity.getApplicationContext();
            // Shared by the close control and by actions without a URL: it sends the dismiss
            // broadcast and then removes the view.
            View.OnClickListener onDismiss = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessageToUser(context, "cn.jpush.android.intent.IN_APP_MSG_DISMISS_INTERVAL", message.getPushEntity());

                    dismissFiam(context);
                }
            };

            int result = wrapper.inflate(context, getActionListeners(context, onDismiss, message), onDismiss);
            // A result of 1228 is the wrapper's own failure code and is reported as-is; any other
            // negative result stops the show silently.
            if (result == 1228) {
                ReportHelper.report(message.getPushEntity().messageId, 1228, context);
                return;
            }

            if (result < 0) {
                return;
            }

            Logger.d("InAppMessagingHelper", "start Load image resource.");
            // With no image URL, the listener's onSuccess(null) runs at once on this thread, so
            // text-only banners take the same show path.
            loadNullableImage(context, wrapper, message.getPushEntity().inAppCornerRadius, getImageStyle(message), new ImageLoadListener() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    try {
                        // image loader success
                        if (wrapper == null) {
                            Logger.d("InAppMessagingHelper", "in-app message show failed, because bindingWrapper is null");
                            return;
                        }

                        // 判断目前是否添加显示的view
                        if (null != windowManager && windowManager.isShowing()) {
                            // While the image loaded, another message may have taken the window.
                            // The freshly loaded bitmap is then recycled so it is not left unused
                            // in memory.
                            if (null != bitmap && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }

                            ReportHelper.report(message.getPushEntity().messageId, 1230, context);
                            Logger.w("InAppMessagingHelper","[loadNullableImage] in-app message has display now, this message not show");
                            return;
                        }

                        // Loader callbacks may arrive off the main thread, so setting the bitmap
                        // and adding the window are posted to the main-looper handler.
                        handler.post(new NamedRunnable() {
                            @Override
                            public void execute() {
                                try {
                                    // A null bitmap means the text-only case; the image view is
                                    // left as inflated.
                                    if (null != bitmap && null != wrapper) {
                                        wrapper.getImageView().setImageBitmap(bitmap);
                                    }

                                    showWithWindowManager(activity, wrapper, message);
                                } catch (Throwable throwable) {
                                    Logger.w("InAppMessagingHelper", "[mHandler] post failed. err: " + throwable.getMessage());
                                }
                            }
                        });
                    } catch (Throwable throwable) {
                        Logger.w("InAppMessagingHelper", "loadNullableImage [onSuccess] failed, err: " + throwable.getMessage());
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // image loader fail
                    Logger.w("InAppMessagingHelper", "Image download failure ");
                    // 1204 marks a failed image download, and the banner is not shown at all in
                    // that case.
                    ReportHelper.report(message.getPushEntity().messageId, 1204, context);
                }
            });

        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "[inflateBinding] failed, " + throwable.getMessage());
        }
    }

    /**
     * Starts the countdown that dismisses the message; it runs only when the layout config asks
     * for auto-dismiss.
     */
    private void autoDismissInAppMessage(final Context context, final BindingWrapper wrapper, final InAppMessage message) {
        if (null == wrapper || context == null || message == null) {
            Logger.w("InAppMessagingHelper", "[autoDismissInAppMessage] bindingWrapper or context is null");
            return;
        }

        Logger.d("InAppMessagingHelper", "auto cancel in-app message, dismiss time: " + wrapper.getLayoutConfig().getDismissTime());

        // 展示完成后, 根据配置的时间来取消in-app消息
        try {
            if (wrapper.getLayoutConfig().isAutoDismiss()) {
                // The countdown length comes from the layout config's getDismissTime, the same
                // value logged above.
                dismissTimer.start(new DismissTimer.Callback() {
                    @Override
                    public void onTimeUp() {
                        try {
                            Logger.d("InAppMessagingHelper", "dismiss timer reach, dismiss in-app message");

                            // 在服务端判定是否需要需要透传该消息
                            sendMessageToUser(context, "cn.jpush.android.intent.IN_APP_MSG_DISMISS_INTERVAL", message.getPushEntity());

                            // 根据view的信息来判断
                            int animationType = getAnimationType(wrapper);
                            // getAnimationType returns a negative value only for a null wrapper,
                            // so for a real wrapper the view always animates out before
                            // dismissFiam removes it.
                            if (animationType >= 0) {
                                long animationTimeMills = wrapper.getLayoutConfig().getDismissAnimationDuration();
                                InAppAnimator.startDismissAnimation(context, wrapper.getRootView(), animationType, animationTimeMills, new InAppAnimator.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd() {
                                        // 动画播放完成后, 销毁InApp消息
                                        dismissFiam(context);
                                    }
                                });
                            }
                        } catch (Throwable throwable) {
                            Logger.w("InAppMessagingHelper", "in-app slide to dismiss error." + throwable.getMessage());
                        }
                    }
                }, wrapper.getLayoutConfig().getDismissTime(), 1000L);
            }
        }catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "start in-app auto dismiss timer error." + throwable.getMessage());
        }
    }

    /**
     * Adds the view to the window and records a successful display; all bookkeeping depends on
     * windowManager.show returning true.
     */
    private void showWithWindowManager(final Activity activity, final BindingWrapper wrapper, final InAppMessage message) {
        if (null == windowManager || null == activity || null == wrapper || null == message) {
            Logger.w("InAppMessagingHelper", "in-app message show failed, because windowManager or activity is null");
            return;
        }

        // The dismiss countdown starts before the view is added on the UI thread, so its time
        // includes any wait for that runnable.
        final Context context = activity.getApplicationContext();

        // 自动取消消息
        autoDismissInAppMessage(context, wrapper, message);

        // 展示该消息
        activity.runOnUiThread(new NamedRunnable("showWithWinManager") {
            @Override
            public void execute() {
                try {
                    if (null == activity) {
                        return;
                    }

                    if (windowManager == null) {
                        return;
                    }

                    // 1211 marks a failed window add; in that case neither the show history nor
                    // the SSP record is updated.
                    if  (!windowManager.show(wrapper, activity)) {
                        Logger.w("InAppMessagingHelper", "show in-app message failed.");
                        ReportHelper.report(message.getPushEntity().messageId, 1211, context);
                        return;
                    }

                    // 记录展示的次数和时间间隔
                    InAppShowHistory.recordShow(context);

                    // 存储下当前已展示的ssp
                    InAppShowHistory.saveShownSsp(context, message.getPushEntity());

                    // Show count, last show time and the shown content key are stored first, so
                    // the frequency and duplicate checks of later messages see this display before
                    // 1210 is reported.
                    ReportHelper.report(message.getPushEntity().messageId, 1210, context);

                    // 在服务端判定是否需要透传该消息
                    sendMessageToUser(context, "cn.jpush.android.intent.IN_APP_MSG_ARRIVED_INTERVAL", message.getPushEntity());

                    // 展示对应的动画效果, 根据view的属性来判断
                    if (!wrapper.getLayoutConfig().isShowAnimation()) {
                        // When show animation is off, the view simply appears; the arrival
                        // broadcast has already been sent either way.
                        Logger.d("InAppMessagingHelper", "in-app message show success directory.");
                        return;
                    }

                    int animationType = getAnimationType(wrapper);
                    if (animationType >= 0) {
                        InAppAnimator.startShowAnimation(context, wrapper.getRootView(), animationType,
                                wrapper.getLayoutConfig().getShowAnimationDuration(), new InAppAnimator.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd() {
                                        Logger.d("InAppMessagingHelper", "in-app message show success use animation.");
                                    }
                                });
                    }
                } catch (Throwable throwable) {
                    Logger.w("InAppMessagingHelper", "in-app message show failed" + throwable.getMessage());
                    ReportHelper.report(message.getPushEntity().messageId, 1211, context);
                }
            }
        });
    }

    /**
     * Maps direction 1 to 2 and direction 2 to 1. Direction 0 with Gravity.BOTTOM maps to 0.
     * Direction 0 with any other gravity, and any unknown direction, map to 3.
     */
    private int getAnimationType(BindingWrapper wrapper) {
       // A null wrapper gives -1, the only negative result, which callers use to skip animating.
       if (null == wrapper) {
           return -1;
       }

       int animationType = 3;

        switch (wrapper.getLayoutConfig().getAnimationDirection()) {
            case 1:
                animationType = 2;
                break;
            case 2:
                animationType = 1;
                break;
            case 0:
                    if (wrapper.getLayoutConfig().getGravity() == Gravity.BOTTOM) {
                        animationType = 0;
                    }
                    break;
            default:
                break;
        }

        return animationType;
    }

    /**
     * Returns the actions a message offers. A banner gives one action; other types give an empty
     * list, so getActionListeners then returns an empty map.
     */
    private List<InAppAction> getActions(InAppMessage message) {
        List<InAppAction> actions = new ArrayList<>();

        if (null == message) {
            return actions;
        }

        switch (message.getMessageType()) {
            case 1:
                BannerMessage bannerMessage = (BannerMessage)message;
                actions.add(bannerMessage.getAction());
                break;
            default:
                break;
        }

        return actions;
    }

    /**
     * Returns the Configuration orientation constant, or -1 when the context is null.
     */
    private static int getScreenOrientation(Context context) {
        if (null == context) {
            Logger.d("InAppMessagingHelper", "context is null, can not get screen orientation");
            return -1;
        }
        return context.getResources().getConfiguration().orientation;
    }

    private ImageStyle getImageStyle(InAppMessage message) {
        return message.getImageStyle();
    }

    private boolean hasImagePath(ImageStyle imageStyle) {
        // An image is loaded only when the style exists and its URL is non-empty.
        return imageStyle != null &&
                !TextUtils.isEmpty(imageStyle.getImageUrl());
    }

    /**
     * Loads the banner image into the wrapper's image view at its size with the given corner
     * radius, or reports success with no bitmap when there is nothing to load.
     */
    private void loadNullableImage(Context context, BindingWrapper wrapper,
                                   int cornerRadius,
                                   ImageStyle imageStyle,
                                   ImageLoadListener loadingListener) {
        try {
            if (hasImagePath(imageStyle)) {
                ImageLoader.with(context)
                        .load(imageStyle.getImageUrl(), cornerRadius, wrapper.getImageSize())
                        .into(wrapper.getImageView(), loadingListener)
                        .build()
                        .start();
            } else {
                if (null != loadingListener) {
                    loadingListener.onSuccess(null);
                }
            }
        } catch (Throwable throwable) {
            // An exception here is only logged, so neither listener callback runs and the banner
            // is not shown.
            Logger.w("InAppMessagingHelper", "[loadNullableImage] failed by exception: " + throwable.getMessage());
        }
    }

    /**
     * Public dismiss entry, used by the dismiss listener and the auto-dismiss animation; a null
     * context makes it a no-op.
     */
    public void dismissFiam(Context context) {
        // 进行view的销毁
        Logger.d("InAppMessagingHelper", "Dismissing fiam");
        try {
            if (null == context) {
                return;
            }

            removeDisplayedFiam(context);
        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "dismissFiam failed by " + throwable.getMessage());
        }
    }

    /**
     * Destroys the displayed view and stops the dismiss timer. It does nothing unless a view is
     * showing, so repeated calls from a click and the timer are harmless.
     */
    private void removeDisplayedFiam(Context context) {
        try {
            if (null == windowManager || context == null) {
                return;
            }

            if (windowManager.isShowing()) {
                windowManager.destroy(context);
                // Cancelling after destroy keeps a pending countdown from running its dismissal
                // against a view that is already gone.
                cancelDismissTimer();
                Logger.d("InAppMessagingHelper", "[removeDisplayedFiam] windowManager destroy completed.");
            }
        } catch (Throwable throwable) {
            Logger.w("InAppMessagingHelper", "[removeDisplayedFiam] failed, exception: " + throwable.getMessage());
        }
    }

    /**
     * A null timer means no banner was ever built, so there is nothing to cancel.
     */
    private void cancelDismissTimer() {
        if (null != dismissTimer) {
            dismissTimer.cancel();
        }
    }

    /**
     * Background task queued by processMessage; it holds the context and entity until execute runs
     * the eligibility checks.
     */
    static class InAppMessageAction extends NamedRunnable {

        private Context context;
        private PushEntity pushEntity;

        public InAppMessageAction(Context context, PushEntity pushEntity) {
            this.context = context;
            this.pushEntity = pushEntity;
            // The task name identifies this runnable to NamedRunnable, for example in logs.
            this.taskName = "InAppMessagingHelper#Action";
        }

        /**
         * Runs the checks in a fixed order, and the first failure ends processing: frequency,
         * foreground, duplicate content, receiver veto, mini-program rules, target package. Only a
         * message that passes all of them is broadcast as arrived.
         */
        public static void handleInAppMessage(Context context, PushEntity pushEntity) {
            if (null == context || null == pushEntity) {
                Logger.d("InAppMessagingHelper", "[handleInAppMessage] context or pushEntity is null");
                return;
            }

            Logger.d("InAppMessagingHelper", "[handleInAppMessage] message: "
                    + "type: " + pushEntity.inAppType
                    + ", showType: " + pushEntity.inAppShowType
                    + ", showPos: " + pushEntity.inAppShowPos);
            try {
                // frequency check
                if (!checkShowFrequency(context, pushEntity)) {
                    Logger.w("InAppMessagingHelper","in-app message frequency is too frequently, drop it[msgID: " + pushEntity.messageId + "]");
                    return;
                }

                // Messages with inAppShowInBackground set to 0 are kept only while the app is in
                // the foreground; 1200 marks that drop.
                boolean canShow = pushEntity.inAppShowInBackground != 0 || CommonUtils.isAppForeground(context);

                // not show in background
                if (!canShow) {
                    Logger.w("InAppMessagingHelper","in-app message not display in background");
                    ReportHelper.report(pushEntity.messageId, 1200, context);
                    return;
                }

                // The duplicate-content filter runs only when inAppSspFilter is 1 and
                // inAppShowType is not 0, and only for banner type 1; 1227 marks a repeat.
                if (pushEntity.inAppSspFilter == 1 && pushEntity.inAppShowType != 0) {
                    // ssp filter
                    if (pushEntity.inAppType == 1) {
                        if (isSameSspAlreadyShown(context, pushEntity)) {
                            Logger.d("InAppMessagingHelper","same content ssp notification show recently, the in-app message need not display");
                            ReportHelper.report(pushEntity.messageId, 1227, context);
                            return;
                        }
                    }else {
                        Logger.d("InAppMessagingHelper","not banner message style, need not filter ssp, in-app type: " + pushEntity.inAppType);
                    }
                }

                // user intercept
                if (shouldInterceptMessage(context, pushEntity)) {
                    // shouldInterceptMessage has already sent the un-show broadcast and report, so
                    // returning here is enough.
                    return;
                }

                // matching wx_limits
                boolean filterResult = checkWechatMiniProgram(context, pushEntity);
                // A false mini-program result stops the message only when wxMiniProgramLink is
                // set; otherwise the message continues to the target-package check.
                if (pushEntity.wxMiniProgramLink) {
                    if (!filterResult) {
                        Logger.w("InAppMessagingHelper","wx mini program link, but app sign not match, return.");
                        return;
                    }
                }

                // preDestKitCheck
                filterResult = checkTargetPackage(context, pushEntity);
                // checkTargetPackage has already reported its own reason code, so this branch only
                // logs.
                if (!filterResult) {
                    Logger.d("InAppMessagingHelper","targetPkgName is null or not install, not visit web url");
                    return;
                }

                // The arrival broadcast goes through MessageDispatcher directly, so unlike
                // sendMessageToUser it is sent even when inAppDispatchToUser is 0.
                MessageDispatcher.sendToUser(context, "cn.jpush.android.intent.INAPP_MESSAGE_ARRIVED", pushEntity, null);
            }catch (Throwable throwable) {
                Logger.w("InAppMessagingHelper", "[handleInAppMessage] error. " + throwable.getMessage());
            }
        }

        @Override
        public void execute() {
            try {
                handleInAppMessage(context, pushEntity);
            } catch (Throwable throwable) {
                Logger.w("InAppMessagingHelper", "run InAppMessageAction failed:" + throwable.getMessage());
            }
        }
    }
}
