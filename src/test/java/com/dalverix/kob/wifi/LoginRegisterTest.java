/*
 * Drives registration and login through the real screens. Each test begins with
 * FreshStart.start(), and the LockCloudServer is started inside a test, so a test can first run
 * without it. registerThenLogIn goes through the register screen's input checks, the SMS code and
 * submit. It then follows the started intent to the login screen and tries its checks. Last, it
 * confirms what a successful login leaves in preferences, in the SDK and among registered
 * receivers. codeFailuresAreShown checks the code-request errors for a missing server and for a
 * malformed number.
 */
package com.dalverix.kob.wifi;

import static com.jalnorix.sdk.FreshStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.jalnorix.sdk.JalnoRixSDK;
import com.jalnorix.sdk.FreshStart;
import com.jalnorix.sdk.service.M2MConstants;
import com.lockcloud.stub.LockCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registering and logging in through the screens, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {
    private LockCloudServer cloud;

    @Before
    public void start() throws Exception {
        FreshStart.start();
    }

    @After
    public void stopCloud() {
        // A test may fail before it creates the server, so the null check keeps a second exception
        // from hiding the first.
        if (cloud != null) cloud.stop();
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Polls with FreshStart.await until the latest toast equals the text, for answers that
        // come after the click has returned.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerThenLogIn() throws Exception {
        cloud = new LockCloudServer().start();
        String phone = "13800000001";
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // the custom title bar gives its back button the button's whole height
        View back = register.findViewById(R.id.back_button);
        // The height is zero until the first layout pass, so the test waits for it before
        // comparing.
        await(() -> back.getHeight() > 0);
        int shown = back.getHeight();
        // An unconstrained measure gives the button's natural height; the laid-out height must be
        // at least that, or the title bar would clip it.
        back.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(shown + " < " + back.getMeasuredHeight(), shown >= back.getMeasuredHeight());
        register.findViewById(R.id.getcode_button).performClick();
        // With the phone field empty the request is refused at once, so the toast is checked
        // without waiting.
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.usernumberedittext, phone);
        register.findViewById(R.id.getcode_button).performClick();
        awaitToast("获取验证码成功");
        register.findViewById(R.id.sumbit_register_button).performClick();
        assertEquals("请输入完整的注册信息", ShadowToast.getTextOfLatestToast());
        type(register, R.id.userpassedittext, "secret1");
        // The code is the one the server last issued for this phone, read back from the server.
        type(register, R.id.uservrcodeedittext, cloud.lastCode(phone));
        register.findViewById(R.id.sumbit_register_button).performClick();
        // peekNextStartedActivity waits without consuming the intent, which getNextStartedActivity
        // then takes.
        await(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent toLogin = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginAcivity.class.getName(), toLogin.getComponent().getClassName());

        // The login screen is built with the very intent the register screen started, so it should
        // show the registered phone already filled in.
        LoginAcivity login = Robolectric.buildActivity(LoginAcivity.class, toLogin).setup().get();
        assertEquals(phone, ((EditText) login.findViewById(R.id.usernumberedittext)).getText().toString());
        // An empty password is refused on the screen before any request, so its toast is checked
        // at once.
        type(login, R.id.userpassedittext, "");
        login.findViewById(R.id.login_button).performClick();
        assertEquals("请输入手机号码和密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.userpassedittext, "wrong");
        // A wrong password reaches the server, and the toast shows the server's error message
        // after the colon.
        login.findViewById(R.id.login_button).performClick();
        awaitToast("登录失败:wrong phone or password");
        type(login, R.id.userpassedittext, "secret1");
        login.findViewById(R.id.login_button).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The preferences file name must match the one the SDK writes; the saved userId is the
        // phone number itself.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("kobsdkcommeshareperfs256432", Context.MODE_PRIVATE);
        assertEquals(phone, prefs.getString("userId", null));
        assertTrue(prefs.getString("login_accessToken", "").length() > 0);
        assertTrue(JalnoRixSDK.sharedInstance().isLogined());
        assertEquals(phone, JalnoRixSDK.sharedInstance().getLoginId());
        // LoginCompleteInit: the M2M client listens for the Wi-Fi locks
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(M2MConstants.DEVICE_BROADCAST_FILTER)).isEmpty());
    }

    @Test
    public void codeFailuresAreShown() throws Exception {
        // No server is running yet, so the code request fails and the network toast appears.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.usernumberedittext, "13800000002");
        register.findViewById(R.id.getcode_button).performClick();
        awaitToast("请检查手机网络是否畅通");
        // With the server up, a five-digit number gets the wrong-number toast instead.
        cloud = new LockCloudServer().start();
        type(register, R.id.usernumberedittext, "12345");
        register.findViewById(R.id.getcode_button).performClick();
        awaitToast("您输入的手机号码有误");
    }
}
