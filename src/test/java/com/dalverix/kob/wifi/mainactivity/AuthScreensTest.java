package com.dalverix.kob.wifi.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalverix.kob.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J5: the authorization menu and the four screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AuthScreensTest {

    @Test
    public void eachRowOpensItsScreenAndTheVisitorPageLoads() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ListView rows = (ListView) auth.findViewById(R.id.fun_list);
        Class<?>[] screens = {ShareDeviceToUserActivity.class, BrowserActivity.class, ShareMgActivity.class, HandoverActivity.class};
        Intent visitor = null;
        for (int i = 0; i < screens.length; i++) {
            rows.performItemClick(null, i, i);
            Intent next = shadowOf(auth).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 1) visitor = next;
        }
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, visitor).setup().get();
        View web = ((com.tencent.smtt.sdk.WebView) browser.findViewById(R.id.browser_webview)).getView();
        assertEquals(visitor.getStringExtra("URL"), shadowOf((WebView) web).getLastLoadedUrl());
    }
}
