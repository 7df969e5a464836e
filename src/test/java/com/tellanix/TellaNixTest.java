/*
 * Tests TellaNix's event recording end to end on Robolectric. TellaNix.onEvent and the helper
 * classes write JSON records into files under FileHelper.getRecordDir, and the names of those
 * files are listed in shared preferences. RecordSaver sends full or overdue batches to the Backend
 * that UnityHost.backend() returns. The records() and last() helpers read the files back, and
 * settle() is called before the tests check what Backend received. setUp clears the static
 * TellaNix agent and RecordSaver instance by reflection so each test's first event builds them
 * again, and tearDown puts back the crash handler, upload URL and both sandbox flags.
 */
package com.tellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galmera.gameplus.utils.network.HttpUtil;
import com.tellanix.util.SPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.Backend;
import standin.UnityHost;

/** TellaNix records events to files and reports them to the report server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TellaNixTest {

    /**
     * The Robolectric application; the record directory, the preference file lists and every event
     * are reached through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any event, because the first TellaNix event
     * installs a CrashHandler as the default handler and tearDown must undo that.
     */
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Backend backend;
    private String uploadUrl;

    @Before
    public void setUp() throws Exception {
        // Backend's lists are not cleared here, so tests compare against a count taken at their
        // start rather than assuming they are empty.
        backend = UnityHost.backend();
        // Saved so a test may point UPLOAD_URL at a closed port and tearDown can restore it.
        uploadUrl = TellaNixConfig.UPLOAD_URL;
        // Nulls the static singletons so the next onEvent creates a fresh agent and RecordSaver,
        // including RecordSaver's lastReportTime, instead of reusing the previous test's.
        reset(TellaNix.class, "agent");
        reset(RecordSaver.class, "instance");
        // A batch size of 1000 keeps the header records and a few events from filling a batch, so
        // size alone does not trigger a send.
        TellaNixConfig.setMaxReportSize(1000);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        TellaNixConfig.UPLOAD_URL = uploadUrl;
        TellaNixConfig.setMaxReportSize(10);
        // The two HttpUtil classes in different packages each keep their own sandbox flag; the
        // timing test sets both, so both are cleared.
        HttpUtil.setSandbox(false);
        com.galmera.sdk.gameplus.utils.network.HttpUtil.setSandbox(false);
    }

    /**
     * Reaches private fields through setAccessible; the field must be static, since set(null, ...)
     * on an instance field throws NullPointerException.
     */
    private static void reset(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Reads every file listed for kind 0 in list order, and each file's lines in order, so indexes
     * into the result follow write order. substring(1) drops the first character of each line
     * before the JSON is parsed. A listed file that is missing makes readAllLines throw.
     */
    private List<JSONObject> records() throws Exception {
        List<JSONObject> records = new ArrayList<>();
        for (String name : FileHelper.getCanUploadFileFromSp(ctx, 0)) {
            for (String line : Files.readAllLines(new File(FileHelper.getRecordDir(ctx), name).toPath())) {
                records.add(new JSONObject(line.substring(1)));
            }
        }
        return records;
    }

    /**
     * Throws IndexOutOfBoundsException when there are no records; each call reads all the files
     * again.
     */
    private JSONObject last() throws Exception {
        List<JSONObject> records = records();
        return records.get(records.size() - 1);
    }

    private void settle() throws Exception {
        new UnityHost().settle();
    }

    @Test
    public void firstEventMakesTheAgentAndEachEventIsOneRecordInAListedFile() throws Exception {
        // The first event creates the agent, which writes appInfo, miscInfo and deviceInfo ahead
        // of it, so "plain" is record 3 and "tagged" is record 4.
        TellaNix.onEvent(ctx, "plain", Map.of("k", "v"));
        // The four-argument form, with tag "t1" and null data, is stored as type 11 with a "tag"
        // field.
        TellaNix.onEvent(ctx, "tagged", "t1", null);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        List<JSONObject> records = records();
        // Both events and the three header records land in a single listed file.
        assertEquals(1, FileHelper.getCanUploadFileFromSp(ctx, 0).size());
        assertEquals("appInfo miscInfo deviceInfo plain tagged", names(records));
        assertEquals("v", records.get(3).getJSONObject("data").getString("k"));
        assertEquals(11, records.get(4).getInt("type"));
        assertEquals("t1", records.get(4).getString("tag"));
    }

    /**
     * Joins record names with single spaces; an empty list gives "".
     */
    private static String names(List<JSONObject> records) throws Exception {
        StringBuilder names = new StringBuilder();
        for (JSONObject record : records) {
            names.append(names.length() == 0 ? "" : " ").append(record.getString("name"));
        }
        return names.toString();
    }

    @Test
    public void fullBatchesAndOldRecordsAreReportedAndRemovedAndAFailedSendKeepsThem() throws Exception {
        int before = backend.reports().size();
        // With a batch size of 5, the three header records plus e1 and e2 make exactly one full
        // batch (3 + 2 = 5). Five records therefore reach Backend with e2 last, and both the file
        // list and the record directory end up empty.
        TellaNixConfig.setMaxReportSize(5);
        TellaNix.onEvent(ctx, "e1", null);
        TellaNix.onEvent(ctx, "e2", null);
        settle();
        assertEquals(before + 5, backend.reports().size());
        assertEquals("e2", backend.reports().get(before + 4).getString("name"));
        assertTrue(FileHelper.getCanUploadFileFromSp(ctx, 0).isEmpty());
        assertEquals(0, FileHelper.getRecordDir(ctx).list().length);

        TellaNixConfig.setMaxReportSize(1000);
        TellaNix.onEvent(ctx, "early", null);
        Field lastReport = RecordSaver.class.getDeclaredField("lastReportTime");
        lastReport.setAccessible(true);
        // Backdates lastReportTime by MAX_REPORT_INTERVAL so the next event finds the interval
        // elapsed and tries to report, although the batch is far from full.
        lastReport.set(RecordSaver.getInstance(ctx), System.currentTimeMillis() - TellaNixConfig.MAX_REPORT_INTERVAL);
        // Port 9 on loopback is expected to refuse the connection, which makes this send fail so
        // that "early" and "late" stay on disk.
        TellaNixConfig.UPLOAD_URL = "http://127.0.0.1:9/closed";
        TellaNix.onEvent(ctx, "late", null);
        settle();
        assertEquals("early late", names(records()));

        TellaNixConfig.UPLOAD_URL = uploadUrl;
        // With the working URL back, one more event sends everything that was kept: the last
        // record Backend gets is "again" and no listed records remain.
        TellaNix.onEvent(ctx, "again", null);
        settle();
        assertEquals("again", backend.reports().get(backend.reports().size() - 1).getString("name"));
        assertTrue(records().isEmpty());
    }

    @Test
    public void anUncaughtCrashIsSavedAndReportedAndThePreviousHandlerStillRuns() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // Set before the first event so the CrashHandler installed then finds this lambda as the
        // handler it passes the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        TellaNix.onEvent(ctx, "start", null);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // join waits until the uncaught exception has gone through both handlers before settle and
        // the checks run.
        crashing.join();
        settle();
        assertEquals("boom", previous.get(0).getMessage());
        // The crash reaches Backend's error list as type 4 with the stack text under "error", and
        // afterwards the kind-1 file list is empty.
        JSONObject error = backend.errorReports().get(backend.errorReports().size() - 1);
        assertEquals(4, error.getInt("type"));
        assertTrue(error.getString("error").contains("IllegalStateException: boom"));
        assertTrue(FileHelper.getCanUploadExistsFile(ctx, 1).isEmpty());
    }

    @Test
    public void requestTimingsAndLogLinesAreRecordedButNotInSandboxOrBelowTheLevel() throws Exception {
        // The arguments are the URL, bizCode, a 0, httpCode and exceptionCode. methodName is the
        // last path segment with the query cut off, "ticket" here, and timeCost still comes out
        // above zero.
        HttpUtil.reportTimeCost(ctx, "http://h/v1/ticket?x=1", "0", 0, "200", -2);
        JSONObject data = last().getJSONObject("data");
        assertEquals("apiStatics ticket 0 200 -2 http://h/v1/ticket?x=1", last().getString("name") + " "
                + data.getString("methodName") + " " + data.getString("bizCode") + " " + data.getString("httpCode")
                + " " + data.getString("exceptionCode") + " " + data.getString("url"));
        assertTrue(Long.parseLong(data.getString("timeCost")) > 0);
        // The other HttpUtil names its record "ApiStatics" with a capital A, and keeps a URL that
        // has no slash whole as its methodName.
        com.galmera.sdk.gameplus.utils.network.HttpUtil.reportTimeCost(ctx, "noslash", null, 0, null, 0);
        assertEquals("ApiStatics noslash", last().getString("name") + " " + last().getJSONObject("data").getString("methodName"));

        // Once both sandbox flags are set, neither HttpUtil records timings, and an adapter built
        // with level 30 drops a level-20 line, so the record count must not change.
        int count = records().size();
        HttpUtil.setSandbox(true);
        com.galmera.sdk.gameplus.utils.network.HttpUtil.setSandbox(true);
        HttpUtil.reportTimeCost(ctx, "http://h/a", "0", 0, "200", 0);
        com.galmera.sdk.gameplus.utils.network.HttpUtil.reportTimeCost(ctx, "http://h/a", "0", 0, "200", 0);
        new com.galmera.gameplus.utils.log.TellaNixAdapter(ctx, 30).log(20, "T", "low");
        new com.galmera.sdk.gameplus.utils.log.TellaNixAdapter(ctx, 30).log(20, "T", "low");
        assertEquals(count, records().size());

        // This adapter strips double quotes from the message, so "say \"hi\"" becomes "say hi",
        // and it names the record logReport with the log tag as its tag.
        new com.galmera.gameplus.utils.log.TellaNixAdapter(ctx, 30).log(30, "T1", "say \"hi\"");
        assertEquals("logReport T1 say hi", last().getString("name") + " " + last().getString("tag") + " "
                + last().getJSONObject("data").getString("data"));
        // The adapter from the other package, logging at level 40, keeps the quotes.
        new com.galmera.sdk.gameplus.utils.log.TellaNixAdapter(ctx, 30).log(40, "T2", "say \"hi\"");
        assertEquals("T2 say \"hi\"", last().getString("tag") + " " + last().getJSONObject("data").getString("data"));
    }

    @Test
    public void durationsEndWithTheirStartAndEndAllSavesEveryOpenTimer() throws Exception {
        // Creates the agent before any timer is used.
        TellaNix.onEvent(ctx, "init", null);
        DurationManager durations = DurationManager.getInstance();
        // Ending a timer that was never started gives -1.
        assertEquals(-1, durations.endEvent("never"));
        durations.startEvent("buy", "x");
        // Timers are keyed by name and tag together: "buy" started with tag "x" is not found
        // without the tag, and it stays open for the tagged end after the 40 ms sleep.
        assertEquals(-1, durations.endEvent("buy"));
        Thread.sleep(40);
        assertTrue(durations.endEvent("buy", "x") >= 40);
        durations.startPage("shop");
        durations.startContext(this, "onResume");
        durations.startContext(this);
        durations.startEvent("open");
        durations.startEvent("pick", "y");
        // endAll saves one record per open timer, in the order asserted below. The page "shop" is
        // saved as type 8. The two context timers are type 6, named onPause, with the class name
        // as tag, plus "onResume" for the first. The events are type 10 with their tag or none.
        durations.endAll(RecordSaver.getInstance(ctx));
        List<String> saved = new ArrayList<>();
        // records() is read twice here; both reads see the same files because nothing is written
        // in between.
        for (JSONObject record : records().subList(records().size() - 5, records().size())) {
            saved.add(record.getInt("type") + " " + record.getString("name") + " " + record.optString("tag"));
        }
        assertEquals(List.of("8 shop ", "6 onPause " + getClass().getName() + "onResume",
                "6 onPause " + getClass().getName(), "10 open ", "10 pick y"), saved);
        // endAll also closes the timers, so ending the page afterwards finds nothing.
        assertEquals(-1, durations.endPage("shop"));

        // Another thread starting and ending a timer while endAll saves the open ones.
        for (int i = 0; i < 100; i++) {
            durations.startEvent("open" + i);
        }
        AtomicBoolean ending = new AtomicBoolean(true);
        // This part has no assertion: it passes when endAll finishes without throwing while the
        // other thread keeps adding and removing the "other" timer.
        Thread other = new Thread(() -> {
            while (ending.get()) {
                durations.startEvent("other");
                durations.endEvent("other");
            }
        });
        other.start();
        try {
            durations.endAll(RecordSaver.getInstance(ctx));
        } finally {
            // Done in finally so the loop stops and the thread is joined even if endAll throws.
            ending.set(false);
            other.join();
        }
    }

    @Test
    public void recordListSkipsEmptyPiecesDropsMissingFilesAndRemovesWhatWasSent() throws Exception {
        File dir = FileHelper.getRecordDir(ctx);
        // Files a and c exist; b is listed but has no file.
        assertTrue(new File(dir, "a").createNewFile());
        assertTrue(new File(dir, "c").createNewFile());
        // commit writes synchronously, so the reads that follow see this list, which has empty
        // pieces between and after the commas.
        SPUtils.getGAgentSP(ctx).edit().putString(FileHelper.CAN_REPORT_FILES, "a,,b,c,").commit();
        // Empty pieces are skipped and the order is kept.
        assertEquals(List.of("a", "b", "c"), FileHelper.getCanUploadFileFromSp(ctx, 0));
        // b is dropped because its file is missing.
        assertEquals(List.of("a", "c"), FileHelper.getCanUploadExistsFile(ctx, 0));
        FileHelper.removeRecordFilesAndClearSp(ctx, 0, List.of("a"));
        // Removing a deletes its file and rewrites the list. b, whose file is missing, is left out
        // too, which leaves "c".
        assertEquals("c", SPUtils.getGAgentSP(ctx).getString(FileHelper.CAN_REPORT_FILES, null));
        assertFalse(new File(dir, "a").exists());
        assertTrue(new File(dir, "c").exists());
    }

    @Test
    public void eventsWithoutAContextAreDropped() throws Exception {
        RealAgent agent = new RealAgent();
        // A RealAgent built directly has no context. Events, timer starts and onCreate with a null
        // activity are dropped without throwing, and getCtx() stays null.
        agent.onEvent(null, "lost", "t", null);
        agent.onEventStart(null, "lost");
        agent.onCreate((android.app.Activity) null);
        assertNull(agent.getCtx());
        assertTrue(records().isEmpty());
    }
}
