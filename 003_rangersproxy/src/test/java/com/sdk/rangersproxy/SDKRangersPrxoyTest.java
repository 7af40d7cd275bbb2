/*
 * Checks that SDKRangersPrxoy forwards init and events to the analytics layer, logged under
 * AppLog, and reports back to its target, logged under Unity as target.method(text).
 */
package com.sdk.rangersproxy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SDKRangersPrxoyTest {
    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void initStartsAnalyticsAndTellsUnity() {
        new SDKRangersPrxoy("Analytics", "OnMessage").Init(RuntimeEnvironment.getApplication(), "227711", "google");
        // The reported text has two spaces before channel, and the match is on that exact format.
        assertTrue(logs("AppLog"), logs("AppLog").contains("init appId=227711 channel=google"));
        assertTrue(logs("Unity"), logs("Unity").contains("Analytics.OnMessage(SDKRangersPrxoy.Init appID=227711  channel=google)"));
    }

    @Test
    public void logEventReachesAnalyticsWithNameAsParameter() {
        SDKRangersPrxoy proxy = new SDKRangersPrxoy("Analytics", "OnMessage");
        proxy.Init(RuntimeEnvironment.getApplication(), "227711", "google");
        proxy.logEvent("level_up", 3);
        // The event name doubles as the only key in the parameter JSON, so level_up with 3 gives
        // {"level_up":3}.
        assertTrue(logs("AppLog"), logs("AppLog").contains("event=level_up params={\"level_up\":3}"));
    }

    @Test
    public void sendToUnityReachesLatestTarget() {
        SDKRangersPrxoy first = new SDKRangersPrxoy("Analytics", "OnMessage");
        // Constructing another proxy retargets every instance, so the message sent through first
        // goes to Hud.OnText.
        new SDKRangersPrxoy("Hud", "OnText");
        first.sendToUnity("hello");
        assertTrue(logs("Unity"), logs("Unity").contains("Hud.OnText(hello)"));
    }
}
