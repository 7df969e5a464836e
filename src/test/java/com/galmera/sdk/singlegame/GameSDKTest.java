/*
 * Drives GameSDK through a MainActivity started by UnityHost. It covers initialisation, network
 * state, login, orders and awards, and save-data upload and download against UnityHost.backend().
 * Callbacks passed straight to GameSDK go through record, while host lines are checked through
 * UnityPlayer.sentMessages, which setUp clears after start. Each asynchronous GameSDK call is
 * followed by host.settle() before its answer is read.
 */
package com.galmera.sdk.singlegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galmera.sdk.gameplus.callback.GameSDKCallback;
import com.nornetia.tinker.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.UnityHost;
import testing.ReplyServer;

/** GameSDK's jobs as MainActivity joins them, against the game backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameSDKTest {

    private final UnityHost host = new UnityHost();
    private MainActivity main;
    private final List<String> answers = new ArrayList<>();
    private final List<Map<String, String>> data = new ArrayList<>();
    /**
     * Keeps answers and data at matching indexes, so data.get(1) is the map of the second answer.
     */
    private final GameSDKCallback record = (code, msg, map) -> {
        answers.add(code + " " + msg);
        data.add(map);
    };

    @Before
    public void setUp() throws Exception {
        main = host.start();
        UnityPlayer.sentMessages.clear();
    }

    /**
     * Logs in through the Login line and returns the text after the SetUserid prefix. It throws an
     * AssertionError listing every message if the game login never happened.
     */
    private String userid() throws Exception {
        host.line("Login");
        for (String message : UnityPlayer.sentMessages) {
            if (message.startsWith("GHomeManager SetUserid ")) {
                return message.substring("GHomeManager SetUserid ".length());
            }
        }
        throw new AssertionError("no game login: " + UnityPlayer.sentMessages);
    }

    @Test
    public void initializeNeedsAnAppIdAndTheNetworkStateIsReported() {
        // An empty appId is refused with -1.
        GameSDK.getInstance().initialize(main, "", record);
        GameSDK.getInstance().isNetworkAvailable(main, record);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next check answers -1 and reports "noNetwork".
        shadowOf(cm).setActiveNetworkInfo(null);
        GameSDK.getInstance().isNetworkAvailable(main, record);
        assertEquals(List.of("-1 appId do not exit.", "0 Network Is Available", "-1 Network Is Not Available"), answers);
        assertTrue(data.get(1).get("networkState").matches("WiFi|WWAN"));
        assertEquals("noNetwork", data.get(2).get("networkState"));
    }

    @Test
    public void ordersAndAwardsAreFetchedAfterLoginAndGoneOnceReported() throws Exception {
        String userid = userid();
        // A new or existing role is both accepted, since the backend may already know this user.
        assertTrue(UnityPlayer.sentMessages.contains("GHomeManager CreateRole true")
                || UnityPlayer.sentMessages.contains("GHomeManager CreateRole false"));
        // The backend hands out the order and award ids, and they go straight into the expected
        // JSON below.
        String order = UnityHost.backend().addUndeliveredOrder(userid, "p0002");
        String award = UnityHost.backend().addAward(userid, "p0003");
        UnityPlayer.sentMessages.clear();
        host.line("RequestUndeliveredOrderInfo");
        host.line("RequestAwardInfo");
        assertEquals(List.of(
                "DaoyuSDKManager UndeliveredOrderInfoResult [{\"orderId\":\"" + order + "\",\"productId\":\"p0002\"}]",
                "DaoyuSDKManager UndeliveredAwardInfoResult [{\"orderId\":\"" + award + "\",\"productId\":\"p0003\"}]"),
                UnityPlayer.sentMessages);

        // Reporting an id removes it, so the next two requests return empty arrays.
        host.line("ReportOrderResult " + order);
        host.line("ReportAwardResult " + award);
        UnityPlayer.sentMessages.clear();
        host.line("RequestUndeliveredOrderInfo");
        host.line("RequestAwardInfo");
        assertEquals(List.of("DaoyuSDKManager UndeliveredOrderInfoResult []", "DaoyuSDKManager UndeliveredAwardInfoResult []"),
                UnityPlayer.sentMessages);
    }

    @Test
    public void aTicketTheBackendDidNotIssueIsRefusedWithoutUnityMessages() throws Exception {
        // A ticket put straight on the activity sends Unity nothing. The direct login with the
        // same ticket answers 40.
        main.ticket = "T-not-issued";
        host.line("GHomeAddOnLogin");
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        GameSDK.getInstance().login(main, "1000", "1", "0", "T-not-issued", record);
        host.settle();
        assertEquals(List.of("40 ticket invalid"), answers);
    }

    @Test
    public void theLoginQuerySendsTicketAndIdsWhole() throws Exception {
        // LOGIN_URL is a static field. The finally block restores it so later tests reach the
        // backend even if the assertion fails.
        String backend = Config.LOGIN_URL;
        try (ReplyServer server = new ReplyServer()) {
            Config.LOGIN_URL = server.url("/v1/user/login");
            // The appid holds & and the ticket holds +, / and =. The expected query shows each one
            // percent-encoded as a whole value, with ticket, appid and areaid first in that order.
            // Later parameters are not checked.
            GameSDK.getInstance().login(main, "10&00", "1", "0", "a+b/c==", record);
            host.settle();
            // The query itself is the failure message, so a mismatch shows what was actually sent.
            assertTrue(server.query, server.query.startsWith("ticket=a%2Bb%2Fc%3D%3D&appid=10%2600&areaid=1&"));
        } finally {
            Config.LOGIN_URL = backend;
        }
    }

    @Test
    public void saveDataGoesUpAndComesBackOnlyWhileLoggedIn() throws Exception {
        userid();
        File save = new File(main.getFilesDir(), "save.bin");
        // The 0 and the 200 (negative as a signed byte) show that binary content survives the
        // round trip.
        byte[] bytes = {1, 2, 3, 0, (byte) 200};
        Files.write(save.toPath(), bytes);
        GameSDK.getInstance().uploadSavedata(main, save.getPath(), record);
        host.settle();
        GameSDK.getInstance().downloadSavedata(main, record);
        host.settle();
        GameSDK.getInstance().uploadSavedata(main, new File(main.getFilesDir(), "missing").getPath(), record);
        host.settle();
        assertEquals(List.of("0 file upload success", "0 down success", "-1 Your file is not exists"), answers);
        // Index 1 is the download answer, and its filePath names the downloaded copy.
        assertArrayEquals(bytes, Files.readAllBytes(new File(data.get(1).get("filePath")).toPath()));

        // The logout answer is index 3, after the upload, the download and the missing-file
        // upload. The three calls after it answer at indexes 4 to 6 with the same message, without
        // any settle.
        GameSDK.getInstance().logout(record);
        GameSDK.getInstance().downloadSavedata(main, record);
        GameSDK.getInstance().requestAwardInfo(main, record);
        GameSDK.getInstance().reportOrderResult(main, List.of("O1"), record);
        assertEquals("-1 user not login,please login before any operation", answers.get(4));
        assertEquals(answers.get(4), answers.get(5));
        assertEquals(answers.get(4), answers.get(6));
    }
}
