/*
 * Sends GHome commands to MainActivity as UnityHost lines and checks the messages UnityPlayer
 * records. It covers startup, login, tickets, pay, logout, extend commands, the float icon and
 * destroy. Some jobs are called straight on GHome.getInstance() with a lambda callback, and their
 * codes are read after host.settle(). The paying and login-refused flags on UCGameSdk.defaultSdk()
 * are shared singleton state, so tearDown resets both for the next test.
 */
package com.nornetia.tinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.velrizo.sdk.GHome;
import com.velrizo.sdk.common.IGHomeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.uc.gamesdk.UCGameSdk;
import standin.UnityHost;

/** GHome's jobs as Unity calls them on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final UnityHost host = new UnityHost();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = host.start();
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown() {
        UCGameSdk.defaultSdk().setPaying(false);
        UCGameSdk.defaultSdk().setLoginRefused(false);
    }

    /**
     * Keeps the matching messages in the order they were sent.
     */
    private List<String> sent(String prefix) {
        List<String> found = new ArrayList<>();
        for (String message : UnityPlayer.sentMessages) {
            if (message.startsWith(prefix)) {
                found.add(message);
            }
        }
        return found;
    }

    private int answer(String command) throws Exception {
        // Integer.MIN_VALUE marks a command whose callback never fired, since no answer code takes
        // that value.
        final int[] code = {Integer.MIN_VALUE};
        Map<String, String> none = null;
        GHome.getInstance().doExtend(main, Integer.parseInt(command), none, (c, msg, data) -> code[0] = c);
        host.settle();
        return code[0];
    }

    @Test
    public void startInitialisesTheChannelAndShowsTheSplashInTheManifestOrientation() {
        assertEquals(main, UnityPlayer.currentActivity);
        assertEquals("SplashActivity", host.front().getClass().getSimpleName());
        // The splash is opened with orientation extra 2.
        assertEquals(2, host.front().getIntent().getIntExtra("orientation", -1));
    }

    @Test
    public void loginGivesTicketThenGameLoginAndProductConfig() throws Exception {
        // A single Login line produces the result callback 0, a stored ticket, one SetUserid and
        // one CreateRole, product config that includes p0001, and empty order and award lists.
        host.line("Login");
        assertEquals(List.of("GHomeManager loginresultcallback 0"), sent("GHomeManager loginresultcallback"));
        assertNotNull(main.ticket);
        assertEquals(1, sent("GHomeManager SetUserid 1").size());
        assertEquals(1, sent("GHomeManager CreateRole ").size());
        assertTrue(sent("DaoyuSDKManager ReceiveProductConfig").get(0).contains("\"p0001\""));
        assertEquals(List.of("DaoyuSDKManager UndeliveredOrderInfoResult []"), sent("DaoyuSDKManager UndeliveredOrderInfoResult"));
        assertEquals(List.of("DaoyuSDKManager UndeliveredAwardInfoResult []"), sent("DaoyuSDKManager UndeliveredAwardInfoResult"));
    }

    @Test
    public void loginRefusedByTheChannelIsReportedWithItsCode() throws Exception {
        UCGameSdk.defaultSdk().setLoginRefused(true);
        host.line("Login");
        // The refusal sends only LoginFailed with the channel's code.
        assertEquals(List.of("GHomeManager LoginFailed -10869608"), UnityPlayer.sentMessages);
    }

    @Test
    public void getTicketStoresAFreshTicketAndNeedsALogin() throws Exception {
        host.line("Login");
        String loginTicket = main.ticket;
        // GetTicket replaces the login ticket with a new one starting with T.
        host.line("GetTicket 1000 7");
        assertNotEquals(loginTicket, main.ticket);
        assertTrue(main.ticket.startsWith("T"));

        // Logout logs in again, as logoutAnswersOnceAndLogsInAgain shows. Refusing that login
        // leaves the session closed, so getTicket answers -10869601.
        UCGameSdk.defaultSdk().setLoginRefused(true);
        host.line("Logout");
        final int[] code = {0};
        GHome.getInstance().getTicket(main, "1000", "7", (c, msg, data) -> code[0] = c);
        host.settle();
        assertEquals(-10869601, code[0]);
    }

    @Test
    public void payIsRefusedUnpaidPaidOnlyWhenTheStandInPaysAndUnknownProductsAreRefused() throws Exception {
        host.line("Login");
        UnityPlayer.sentMessages.clear();
        host.line("Pay o-1 1 p0001 x");
        // Without the paying flag the pay is refused with -10869604.
        assertEquals(List.of("GHomeManager payresultcallback -10869604"), UnityPlayer.sentMessages);

        UCGameSdk.defaultSdk().setPaying(true);
        final String[] order = {null};
        GHome.getInstance().pay(main, "o-2", "1", "p0001", "x", (c, msg, data) -> order[0] = c + " " + data.get("data"));
        host.settle();
        // The assertion message is the answer itself. The order id in data is G followed by
        // digits.
        assertTrue(order[0], order[0].matches("0 G\\d+"));

        // An app label given as plain text, not as a resource.
        ApplicationInfo app = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo;
        // labelRes 0 forces the label to come from nonLocalizedLabel. The paying flag is still
        // set, so the pay answers 0.
        app.labelRes = 0;
        app.nonLocalizedLabel = "Tinker";
        UnityPlayer.sentMessages.clear();
        host.line("Pay o-4 1 p0001 x");
        assertEquals(List.of("GHomeManager payresultcallback 0"), UnityPlayer.sentMessages);

        UnityPlayer.sentMessages.clear();
        host.line("Pay o-3 1 p9999 x");
        // An unknown product answers 10301.
        assertEquals(List.of("GHomeManager payresultcallback 10301"), UnityPlayer.sentMessages);
    }

    @Test
    public void logoutAnswersOnceAndLogsInAgain() throws Exception {
        host.line("Login");
        UnityPlayer.sentMessages.clear();
        host.line("Logout");
        // The logout brings one result callback 0 and CreateRole false from the login that
        // follows.
        assertEquals(List.of("GHomeManager loginresultcallback 0"), sent("GHomeManager loginresultcallback"));
        assertEquals(List.of("GHomeManager CreateRole false"), sent("GHomeManager CreateRole"));

        // The channel itself answers a logout once.
        Method channelLogout = GHome.class.getDeclaredMethod("channelLogoutUI", Activity.class, IGHomeApi.Callback.class);
        channelLogout.setAccessible(true);
        List<Integer> codes = new ArrayList<>();
        channelLogout.invoke(GHome.getInstance(), main, (IGHomeApi.Callback) (c, msg, data) -> codes.add(c));
        host.settle();
        assertEquals(List.of(0), codes);
    }

    @Test
    public void extendCommandsAnswerAsGHomeImplies() throws Exception {
        // ReportData sends Unity nothing. Command 1003 never calls back, while 1008 and 1004 both
        // answer -10869613.
        host.line("ReportData {\"roleId\": \"R1\"}");
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertEquals(Integer.MIN_VALUE, answer("1003"));
        assertEquals(-10869613, answer("1008"));
        assertEquals(-10869613, answer("1004"));
        host.line("KeyDownEscapeGame");
        assertEquals(List.of("GHomeManager EndGame 0"), UnityPlayer.sentMessages);
    }

    @Test
    public void floatIconShowsAndHidesOverTheActivity() throws Exception {
        host.line("showFloatIcon");
        // The icon is found by its tag on the decor view. hideFloatIcon sets that same view to
        // GONE rather than removing it.
        View icon = main.getWindow().getDecorView().findViewWithTag("ghome_float_icon");
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(shadowOf(((android.widget.ImageView) icon).getDrawable()));
        host.line("hideFloatIcon");
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void destroyUnregistersTheEventReceiver() throws Exception {
        host.line("Destroy");
        host.line("Login");
        // A Login after Destroy brings no result callback, showing the event receiver is gone.
        assertFalse(UnityPlayer.sentMessages.toString().contains("loginresultcallback"));
    }
}
