/*
 * Checks the hits that KaniAnalytics sends to its Google tracker, read back from sentHits in send
 * order. Starting the game sends the first hit. Dimension and metric values set later are expected
 * on each following hit, and an event keeps the screen name of the view sent before it.
 */
package com.talmezo.common;

import static org.junit.Assert.assertEquals;

import com.talmezo.rope.GameHost;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KaniAnalyticsTest {
    @Test
    public void hitsCarryTheirViewEventAndCustomFields() throws Exception {
        GameServer server = GameServer.start(); // with nothing to serve; it keeps the requests on this machine
        GameHost.startGame();
        List<Map<String, String>> hits = KaniAnalytics.mGoogleTracker.sentHits;
        // Hit fields use the Measurement Protocol names: &cd is the screen name, &sc the session
        // control and &tid the tracking id.
        assertEquals("DefaultView start YOUR_ANALYTICS_TRACKING_ID",
                hits.get(0).get("&cd") + " " + hits.get(0).get("&sc") + " " + hits.get(0).get("&tid"));

        KaniAnalytics.setCustomDimension(KaniAnalytics.CustomDimensionLoggedToFacebook, "yes");
        KaniAnalytics.setCustomMetric(3, 7);
        KaniAnalytics.sendGoogleAnalyticsViewNew("Shop");
        KaniAnalytics.sendGoogleAnalyticsEventNew("shop", "buy", "coins", 5);

        Map<String, String> view = hits.get(1);
        // The dimension set through CustomDimensionLoggedToFacebook is expected under &cd2, and
        // metric 3's int 7 under &cm3 as the text 7.0.
        assertEquals("screenview Shop yes 7.0", view.get("&t") + " " + view.get("&cd") + " " + view.get("&cd2") + " " + view.get("&cm3"));
        Map<String, String> event = hits.get(2);
        // &ec, &ea, &el and &ev carry the event's category, action, label and value.
        assertEquals("event Shop shop buy coins 5 yes 7.0", event.get("&t") + " " + event.get("&cd") + " " + event.get("&ec") + " "
                + event.get("&ea") + " " + event.get("&el") + " " + event.get("&ev") + " " + event.get("&cd2") + " " + event.get("&cm3"));
        server.stop();
    }
}
