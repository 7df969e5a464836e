/*
 * Tests the request, JSON, form-encoding and logging helpers against a local ReplyServer. Before
 * each request the test sets the status and body the server will answer with through reply. The
 * Get and Put subclasses turn each callback into a short string in the shared outcomes list, so a
 * test runs several requests in turn and then compares the whole list at once. Each test gets its
 * own server, which tearDown closes. The cache file named data is the download target for GET and
 * the upload source for PUT.
 */
package com.galmera.sdk.gameplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galmera.sdk.gameplus.utils.JsonUtils;
import com.galmera.sdk.gameplus.utils.json.ObjectMapper;
import com.galmera.sdk.gameplus.utils.log.Log;
import com.galmera.sdk.gameplus.utils.network.GLDownloadRequest;
import com.galmera.sdk.gameplus.utils.network.GLGetRequest;
import com.galmera.sdk.gameplus.utils.network.GLPutRequest;
import com.galmera.sdk.gameplus.utils.network.Http;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import testing.ReplyServer;

/** The helpers GameSDK's requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameSDKHelpersTest {

    /**
     * Filled in callback order. The assertions made right after run() depend on the callback
     * having fired before run() returns.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final ReplyServer server;
    /**
     * Get(true) downloads into this file and Put(String) uploads from it. Its parent directory
     * also holds the absent and dl paths used below.
     */
    private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "data");

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh server.
     */
    public GameSDKHelpersTest() throws Exception {
        server = new ReplyServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The values stay in effect until the next call. For example, the "raw text" reply answers
     * both the plain GET and the first download GET.
     */
    private void reply(int status, String body) {
        server.status = status;
        server.body = body;
    }

    /**
     * Both constructors target /g. Only the three-argument super call takes the download flag and
     * the target path.
     */
    private class Get extends GLGetRequest {
        Get(boolean download) {
            super(RuntimeEnvironment.getApplication(), null, server.url("/g"), download, file.getPath());
        }

        Get() {
            super(RuntimeEnvironment.getApplication(), server.url("/g"));
        }

        @Override
        protected void onSuccess(int code, Map<?, ?> data) {
            outcomes.add("success " + code + " " + data.get("data"));
        }

        @Override
        protected void onFailure(Map<?, ?> data) {
            // The null check turns a failure without a map into "failure null" instead of
            // throwing.
            outcomes.add("failure " + (data == null ? null : data.get("code")));
        }
    }

    @Test
    public void getParsesJsonRefusesOtherTextAndDownloadsRawBodiesToTheFile() throws Exception {
        // The two JSON replies differ only in nextAction and data, and only the first one is
        // expected to succeed. The code value 3 is what onSuccess reports.
        reply(200, "{\"code\":\"3\",\"nextAction\":\"retry\",\"data\":{\"a\":1}}");
        new Get().run();
        reply(200, "{\"code\":\"3\"}");
        new Get().run();
        reply(200, "raw text");
        new Get().run();
        // In download mode the same plain-text body succeeds with status 200, and the data entry
        // holds the file path instead of a parsed map.
        new Get(true).run();
        reply(404, "");
        new Get(true).run();
        assertEquals(List.of("success 3 {\"a\":1}", "failure 3", "failure null", "success 200 " + file.getPath(),
                "failure 404"), outcomes);
        // The file ends up empty, not holding "raw text". This pins that the 404 download replaced
        // what the earlier download wrote.
        assertEquals("", Files.readString(file.toPath()));
    }

    private class Put extends GLPutRequest {
        Put(String path) {
            // This constructor sends the file at path. The no-argument constructor below sends no
            // file.
            super(RuntimeEnvironment.getApplication(), null, server.url("/p"), path, false);
        }

        Put() {
            super(RuntimeEnvironment.getApplication(), null, server.url("/p"), true);
        }

        @Override
        protected void onSuccess(int code, Map<?, ?> data) {
            outcomes.add("success " + code + " " + data.get("data"));
        }

        @Override
        protected void onFailure(Map<?, ?> data) {
            outcomes.add("failure " + data.get("code") + " " + data.get("message"));
        }
    }

    @Test
    public void putSendsTheFileOrNothingAndSucceedsOnlyOnTwoHundreds() throws Exception {
        // Known content, so the body the server received can be compared with it.
        Files.write(file.toPath(), "save".getBytes(StandardCharsets.UTF_8));
        reply(201, "stored");
        new Put(file.getPath()).run();
        assertEquals("PUT save", server.method + " " + server.received);
        reply(500, "");
        new Put().run();
        // The trailing space shows that the PUT without a file carried an empty body.
        assertEquals("PUT ", server.method + " " + server.received);
        // Code -1 rather than the server's 500 means the missing file fails the request before any
        // server status counts.
        new Put(new File(file.getParent(), "absent").getPath()).run();
        assertEquals(List.of("success 201 stored", "failure 500 null", "failure -1 Your file is not exists"), outcomes);
    }

    @Test
    public void downloadRequestWritesTheBodyOrFails() throws Exception {
        // Nothing in this test creates the dl directory, so reading "payload" at the end shows the
        // request made it.
        File target = new File(file.getParent(), "dl/out.bin");
        reply(200, "payload");
        new GLDownloadRequest(server.url("/d"), target) {
            @Override
            protected void onSuccess(int statusCode, Map<?, ?> data) {
                outcomes.add("success " + statusCode);
            }
        }.run();
        reply(404, "");
        new GLDownloadRequest(server.url("/d"), new File(file.getParent(), "dl/missing")) {
            @Override
            protected void onFailure(int statusCode, Map<?, ?> data) {
                outcomes.add("failure " + statusCode);
            }
        }.run();
        // The callbacks get 0 and -100, not the HTTP statuses 200 and 404.
        assertEquals(List.of("success 0", "failure -100"), outcomes);
        assertEquals("payload", Files.readString(target.toPath()));
    }

    @Test
    public void formAndJsonHelpersKeepOrderEncodingAndNesting() {
        // A LinkedHashMap keeps z ahead of a, and the expected string shows getHttpPostStr keeps
        // that order without sorting. A space becomes +, & becomes %26, and the braces, quotes and
        // colon are percent-encoded.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("z", "a b&c");
        params.put("a", "{\"x\":1}");
        assertEquals("z=a+b%26c&a=%7B%22x%22%3A1%7D", Http.getHttpPostStr(params));

        assertEquals("{\"orderId\":[\"O1\",\"O2\"]}", JsonUtils.getJsonFromList("orderId", List.of("O1", "O2")));
        // Numbers and booleans come back as text, and a nested object comes back as its JSON text.
        Map<String, String> flat = JsonUtils.getMapFromJsonString("{\"n\":1,\"b\":true,\"o\":{\"k\":\"v\"}}");
        assertEquals("1 true {\"k\":\"v\"}", flat.get("n") + " " + flat.get("b") + " " + flat.get("o"));
        // A null input gives an empty map, not null.
        assertTrue(JsonUtils.getMapFromJsonString(null).isEmpty());
        // An array value comes back as JSON text. A missing key and text that isn't JSON both give
        // null.
        assertEquals("[1]", JsonUtils.getValue("{\"productList\":[1]}", "productList"));
        assertNull(JsonUtils.getValue("{}", "productList"));
        assertNull(JsonUtils.getValue("nope", "productList"));
    }

    @Test
    public void envelopeCopiesCodeAndMessageWhenNoReturnFieldsAreGiven() {
        // "message" wins over "msg", giving "5 mm".
        Map<?, ?> envelope = ObjectMapper.bindDataToMap("{\"code\":\"5\",\"msg\":\"m\",\"message\":\"mm\"}");
        assertEquals("5 mm", envelope.get("code") + " " + envelope.get("message"));
        // return_code and return_message override code and message whenever they are present.
        envelope = ObjectMapper.bindDataToMap("{\"code\":\"5\",\"return_code\":\"9\",\"return_message\":\"r\"}");
        assertEquals("9 r", envelope.get("code") + " " + envelope.get("message"));
        // Even {} gives entries, because the envelope fields are filled in regardless.
        assertFalse(ObjectMapper.bindDataToMap("{}").isEmpty());
    }

    @Test
    public void logKeepsOneAdapterAClassAndFiltersByLevel() {
        // Only this adapter, with an error threshold, stays registered. Adding it after the debug
        // adapter of the same class replaced that one, which is why "dropped" never appears.
        com.galmera.sdk.gameplus.utils.log.ConsoleAdapter adapter = new com.galmera.sdk.gameplus.utils.log.ConsoleAdapter(Log.L_Error);
        Log.addAdapter(new com.galmera.sdk.gameplus.utils.log.ConsoleAdapter(Log.L_Debug));
        Log.addAdapter(adapter);
        Log.warn("S", "dropped");
        Log.fault("S", "kept");
        Log.removeAdapter(adapter);
        // Once the adapter is removed, none is left, so this error is not logged.
        Log.error("S", "gone");
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("S")) {
            lines.add(item.type + " " + item.msg);
        }
        // fault is logged at android.util.Log.ERROR priority.
        assertEquals(List.of(android.util.Log.ERROR + " kept"), lines);
    }
}
