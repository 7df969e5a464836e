/*
 * Robolectric tests of the request classes, the ObjectMapper JSON binding and the Log adapters.
 * Requests run against a local ReplyServer: a test sets its status and body, then reads the
 * method, body and signature it received.
 */
package com.galmera.gameplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galmera.gameplus.utils.json.ObjectMapper;
import com.galmera.gameplus.utils.log.ConsoleAdapter;
import com.galmera.gameplus.utils.log.Log;
import com.galmera.gameplus.utils.network.GLGetRequest;
import com.galmera.gameplus.utils.network.GLPostRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testing.ReplyServer;

/** The helpers GHome's requests rest on: the request rules, JSON binding and the log. */
@RunWith(RobolectricTestRunner.class)
public class GHomeHelpersTest {

    /**
     * Each callback appends one line here, so assertions compare plain strings.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final ReplyServer server;

    /**
     * Each test instance gets a fresh server, which tearDown closes.
     */
    public GHomeHelpersTest() throws Exception {
        server = new ReplyServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Runs a GET on the test thread and returns its outcome line; this relies on the callback
     * having run by the time run returns.
     */
    private String get(int status, String body) {
        server.status = status;
        server.body = body;
        new GLGetRequest(RuntimeEnvironment.getApplication(), server.url("/v1/x")) {
            @Override
            protected void onSuccess(int code, Map<?, ?> result) {
                outcomes.add("success " + code + " " + result.get("data"));
            }

            @Override
            protected void onFailure(Map<?, ?> result) {
                outcomes.add("failure " + (result == null ? null : result.get("code")));
            }
        }.run();
        return outcomes.remove(outcomes.size() - 1);
    }

    @Test
    public void getSucceedsOnCodeZeroOrANextActionAndFailsOnEverythingElse() {
        assertEquals("success 0 abc", get(200, "{\"code\":0,\"data\":\"abc\"}"));
        assertEquals("GET", server.method);
        // Non-ASCII data survives the round trip unchanged.
        assertEquals("success 0 é天", get(200, "{\"code\":0,\"data\":\"é天\"}"));
        // A nextAction of "0" counts as none, so code 5 fails.
        assertEquals("failure 5", get(200, "{\"code\":5,\"nextAction\":\"0\"}"));
        assertEquals("failure 5", get(200, "{\"code\":5}"));
        // A real nextAction turns a non-zero code into success, here with empty data.
        assertEquals("success 5 ", get(200, "{\"code\":5,\"nextAction\":\"relogin\"}"));
        // Unparseable bodies and non-200 statuses both fail with no result map.
        assertEquals("failure null", get(200, "not json"));
        assertEquals("failure null", get(500, "{\"code\":0}"));
        // With the server closed the connection fails the same way.
        server.close();
        assertEquals("failure null", get(200, "{\"code\":0}"));
    }

    @Test
    public void postSendsBodyAndSignatureAndAnswersOnTheMainLooper() {
        // The failure reply's code and message come from return_code and return_message, not from
        // code and msg.
        server.body = "{\"return_code\":\"7\",\"code\":\"0\",\"msg\":\"m\",\"return_message\":\"rmé\"}";
        new GLPostRequest(RuntimeEnvironment.getApplication(), server.url("/v1/y"), "{\"a\":1}", "sig") {
            @Override
            protected void onFailure(Map<?, ?> result) {
                outcomes.add(result.get("code") + " " + result.get("message") + " " + Looper.myLooper().equals(Looper.getMainLooper()));
            }
        }.run();
        // Nothing is recorded until the main looper runs, so onFailure is posted there rather than
        // called inside run.
        assertTrue(outcomes.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7 rmé true"), outcomes);
        // The server saw a POST with the body verbatim and the signature sent separately.
        assertEquals("POST {\"a\":1} sig", server.method + " " + server.received + " " + server.signature);
    }

    /**
     * Binding target with private fields and public setters; the test reads the fields directly.
     */
    public static class Item {
        private String name;
        private List<Item> children;
        private Map<String, String> reply;

        public void setName(String name) {
            this.name = name;
        }

        public void setChildren(List<Item> children) {
            this.children = children;
        }

        public void setReply(Map<String, String> reply) {
            this.reply = reply;
        }
    }

    @Test
    public void objectMapperBindsModelsListsAndEnvelopes() {
        // The unknown key is ignored, the non-object list element 3 is dropped, and the nested map
        // is read as a response envelope.
        Item item = ObjectMapper.bindModel("{\"name\":\"a\",\"unknown\":1,\"children\":[{\"name\":\"b\"},3],"
                + "\"reply\":{\"message\":\"hi\",\"msg\":\"lo\"}}", Item.class);
        assertEquals("a", item.name);
        assertEquals(1, item.children.size());
        assertEquals("b", item.children.get(0).name);
        // In that envelope code defaults to "0", message wins over msg, and a missing nextAction
        // becomes empty.
        assertEquals("0 hi ", item.reply.get("code") + " " + item.reply.get("message") + " " + item.reply.get("nextAction"));
        // Wrong JSON shapes give null rather than throwing: an array for a model, an object for a
        // list, plain text for an envelope.
        assertNull(ObjectMapper.bindModel("[1]", Item.class));
        assertNull(ObjectMapper.bindModelList("{}", Item.class));
        assertNull(ObjectMapper.bindDataToMap("plain"));
    }

    @Test
    public void logHandsLinesToItsAdaptersAtOrAboveTheirLevel() {
        ConsoleAdapter first = new ConsoleAdapter(10);
        ConsoleAdapter warnOnly = new ConsoleAdapter(30);
        Log.addAdapter(first);
        Log.addAdapter(warnOnly);
        Log.info("T", "dropped");
        Log.warn("T", "kept");
        // The error line is logged only after warnOnly has been removed.
        Log.removeAdapter(warnOnly);
        Log.error("T", "gone");
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            lines.add(item.type + " " + item.msg);
        }
        // Exactly one line reaches the platform log, the warn line; neither the info line nor the
        // later error line appears.
        assertEquals(List.of(android.util.Log.WARN + " kept"), lines);
    }
}
