/*
 * Drives the download manager, the single-task DownLoadManager and DownloadSingleObserver against
 * a MockWebServer whose dispatcher is a FileServer holding byte arrays by path. Each Recorder
 * listener turns callbacks into named events, keeps progress and speed values, and adds
 * "name:event" to a shared log, so the tests can check order across tasks. setUp clears the static
 * database reference, and through reflection the manager singleton, so each test starts with a new
 * master. Tests add tasks, wait in Hosts.await for a terminal event, and then check events, files
 * on disk, stored DownloadState and the Range headers the server saw.
 */
package com.quanotro.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.quanotro.Hosts;
import com.quanotro.bean.DownInfo;
import com.quanotro.bean.DownloadState;
import com.quanotro.datebase.AppDatebase;
import com.quanotro.exception.IOException416;
import com.quanotro.listener.DownLoadListener;
import com.quanotro.observer.DownloadSingleObserver;
import com.quanotro.util.DaoUtils;
import com.quanotro.util.FileUtils;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * Tests use its files map (path to bytes), its throttle switch, its queue of failure status
     * codes and its map of the Range header seen per path.
     */
    private final FileServer files = new FileServer();
    /** Every event of every recorder, as "name:event", in order. */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Rebuilt in setUp after the singleton field is cleared.
     */
    private DownLoadManagerMaster master;

    /** Records what a download listener hears. */
    class Recorder implements DownLoadListener {
        final String name;
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Long> progress = new CopyOnWriteArrayList<>();
        final List<Long> speeds = new CopyOnWriteArrayList<>();
        /**
         * The total from the most recent progress callback.
         */
        long total;
        /**
         * The DownInfo from the latest complete or error callback; the observer test reads its
         * URL.
         */
        DownInfo last;

        Recorder(String name) {
            this.name = name;
        }

        void heard(String event) {
            events.add(event);
            log.add(name + ":" + event);
        }

        /**
         * Only complete and error are terminal; waiting, start and a paused task keep ended false.
         */
        boolean ended() {
            return events.contains("complete") || events.stream().anyMatch(e -> e.startsWith("error"));
        }

        @Override
        public void onDownStart(DownInfo downInfo) {
            heard("start");
        }

        @Override
        public void onDownWaiting(DownInfo downInfo) {
            heard("waiting");
        }

        @Override
        public void onDownProgress(DownInfo file, long current, long total, boolean isComplete) {
            // Only the first progress callback becomes an event, so event lists stay short enough
            // to compare whole. Every value still goes into progress.
            if (progress.isEmpty()) heard("progress");
            progress.add(current);
            this.total = total;
        }

        @Override
        public void onDownSpeed(DownInfo file, long speedBytes) {
            // The thread check is folded into the first speed event: a callback off the main
            // looper yields "speed off main" and breaks the list equality in the tests.
            if (speeds.isEmpty()) heard(Looper.myLooper() == Looper.getMainLooper() ? "speed" : "speed off main");
            speeds.add(speedBytes);
        }

        @Override
        public void onMd5Verify(DownInfo downInfo) {
            heard("md5");
        }

        @Override
        public void onDownComplete(DownInfo downInfo) {
            last = downInfo;
            heard("complete");
        }

        @Override
        public void onDownError(DownInfo downInfo) {
            last = downInfo;
            heard("error " + downInfo.getErrorCode());
        }
    }

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(files);
        server.start();
        // Clears the static database reference so no stored task records carry over from an
        // earlier test.
        AppDatebase.datebase = null;
        // Nulls the private static managerMaster field so getInstance builds a new master for this
        // test.
        Field single = DownLoadManagerMaster.class.getDeclaredField("managerMaster");
        single.setAccessible(true);
        single.set(null, null);
        Hosts.init(Hosts.config());
        master = DownLoadManagerMaster.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static byte[] random(int length) {
        byte[] data = new byte[length];
        // Seeding with the length makes equal lengths give equal bytes, but different lengths
        // (20000 + i, 30000 + i) give distinct files.
        new Random(length).nextBytes(data);
        return data;
    }

    private static String md5(byte[] data) throws Exception {
        return FileUtils.toHexString(MessageDigest.getInstance("MD5").digest(data));
    }

    private static String[] sliceMd5s(byte[] data, int section) throws Exception {
        // Ceiling division: 3500 bytes in slices of 1000 gives (3500 + 999) / 1000 = 4 MD5s, the
        // last covering bytes 3000 to 3499.
        String[] md5s = new String[(data.length + section - 1) / section];
        for (int i = 0; i < md5s.length; i++) {
            md5s[i] = md5(Arrays.copyOfRange(data, i * section, Math.min(data.length, (i + 1) * section)));
        }
        return md5s;
    }

    private String serve(String name, byte[] data) {
        // Files are registered under "/name", which is also the key the ranges map uses.
        files.files.put("/" + name, data);
        return server.url("/" + name).toString();
    }

    private String path(String name) {
        return new File(tmp.getRoot(), "down/" + name).getPath();
    }

    private static DownloadState state(String url) {
        // Reads the stored record for the URL; a URL with no record throws NullPointerException
        // here.
        return DaoUtils.getInstance().getByUrl(url).getState();
    }

    @Test
    public void managedDownloadIsCheckedAndRemembered() throws Exception {
        byte[] data = random(100_000);
        String url = serve("a.bin", data);
        files.throttle = true;
        Recorder first = new Recorder("first");
        master.addTask(url, path("a.bin"), md5(data), null, first);
        Hosts.await(first::ended);

        // The whole event sequence must match, with the MD5 check reported between speed and
        // complete.
        assertEquals(Arrays.asList("start", "progress", "speed", "md5", "complete"), first.events);
        assertEquals(data.length, first.total);
        assertEquals(data.length, (long) first.progress.get(first.progress.size() - 1));
        for (int i = 1; i < first.progress.size(); i++) assertTrue(first.progress.get(i) > first.progress.get(i - 1));
        assertTrue(first.speeds.get(0) > 0);
        assertArrayEquals(data, Files.readAllBytes(new File(path("a.bin")).toPath()));
        assertEquals(DownloadState.FINISH, state(url));

        // Adding a finished task again while its file exists reports complete before addTask
        // returns, with no new request: the count stays 1.
        Recorder again = new Recorder("again");
        master.addTask(url, path("a.bin"), md5(data), null, again);
        assertEquals(Arrays.asList("complete"), again.events);
        assertEquals(1, server.getRequestCount());

        // With the file deleted, the same URL is downloaded again, raising the request count to 2.
        new File(path("a.bin")).delete();
        Thread.sleep(300);
        Recorder deleted = new Recorder("deleted");
        master.addTask(url, path("a.bin"), md5(data), null, deleted);
        Hosts.await(deleted::ended);
        assertEquals("complete", deleted.events.get(deleted.events.size() - 1));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void md5RulesAndRepeatGuard() throws Exception {
        byte[] data = random(5000);
        Recorder wrong = new Recorder("wrong");
        String url = serve("w.bin", data);
        // This task's MD5 check fails. It must end in error 10003, leave no file and store ERROR.
        master.addTask(url, path("w.bin"), "00000000000000000000000000000000", null, wrong);
        Hosts.await(wrong::ended);
        assertEquals("error 10003", wrong.events.get(wrong.events.size() - 1));
        assertFalse(new File(path("w.bin")).exists());
        assertEquals(DownloadState.ERROR, state(url));

        Recorder skip = new Recorder("skip");
        Recorder repeat = new Recorder("repeat");
        // The same URL added again while the first task runs is ignored: its listener hears
        // nothing. The "-1" MD5 gives an event list with no md5 step.
        master.addTask(serve("s.bin", data), path("s.bin"), "-1", null, skip);
        master.addTask(serve("s.bin", data), path("s.bin"), "-1", null, repeat);
        Hosts.await(skip::ended);
        assertEquals(Arrays.asList("start", "progress", "speed", "complete"), skip.events);
        assertTrue(repeat.events.isEmpty());
    }

    @Test
    public void slicedDownloadChecksEachSlice() throws Exception {
        byte[] data = random(3500);
        String[] md5s = sliceMd5s(data, 1000);
        Recorder good = new Recorder("good");
        // Slice size 1000 and length 3500 go with the four slice MD5s from sliceMd5s(data, 1000).
        master.addTask(serve("g.bin", data), path("g.bin"), md5(data), md5s, 1000, 3500, null, good);
        Hosts.await(good::ended);
        assertEquals("complete", good.events.get(good.events.size() - 1));

        byte[] badThirdSlice = data.clone();
        // Flipping one bit at offset 2500 spoils the third slice (bytes 2000 to 2999), so the
        // resume must restart at 2000, that slice's start.
        badThirdSlice[2500] ^= 1;
        // A file cut at 2500 stops inside the third slice. The expected "bytes=2500-" shows the
        // partial slice is kept and the download continues from its end.
        byte[] halfThirdSlice = Arrays.copyOf(data, 2500);
        // Each row holds the file name, the bytes placed on disk before the task starts, and the
        // Range header the server must see.
        for (Object[] onDisk : new Object[][]{{"b.bin", badThirdSlice, "bytes=2000-"}, {"h.bin", halfThirdSlice, "bytes=2500-"}}) {
            String name = (String) onDisk[0];
            // Creates the down folder so Files.write can place the partial file there before the
            // task runs.
            new File(path(name)).getParentFile().mkdirs();
            Files.write(new File(path(name)).toPath(), (byte[]) onDisk[1]);
            Recorder resumed = new Recorder(name);
            master.addTask(serve(name, data), path(name), md5(data), md5s, 1000, 3500, null, resumed);
            Hosts.await(resumed::ended);
            assertEquals("complete", resumed.events.get(resumed.events.size() - 1));
            assertEquals(onDisk[2], files.ranges.get("/" + name));
            assertArrayEquals(data, Files.readAllBytes(new File(path(name)).toPath()));
        }

        Recorder served = new Recorder("served");
        // Here the server itself serves the corrupted data, so every check of the third slice
        // fails. The task ends in error 10003 after asking again from byte 2000.
        master.addTask(serve("x.bin", badThirdSlice), path("x.bin"), md5(data), md5s, 1000, 3500, null, served);
        Hosts.await(served::ended);
        assertEquals("error 10003", served.events.get(served.events.size() - 1));
        // The 3 + 4 requests count the earlier tasks' requests together with those made for x.bin.
        assertEquals(3 + 4, server.getRequestCount());
        assertEquals("bytes=2000-", files.ranges.get("/x.bin"));

        // Slice size 0 is refused, and so is a length of 2999 that does not match the 3500-byte
        // data and four slice MD5s. Both fail at once with error 10004 and store no record.
        for (long[] bad : new long[][]{{0, 3500}, {1000, 2999}}) {
            Recorder refused = new Recorder("refused");
            // A distinct URL per case lets the no-record check apply to that case alone.
            String url = serve("r" + bad[1], data);
            master.addTask(url, path("r.bin"), md5(data), md5s, bad[0], bad[1], null, refused);
            assertEquals(Arrays.asList("error 10004"), refused.events);
            assertNull(DaoUtils.getInstance().getByUrl(url));
        }
    }

    @Test
    public void atMostThreeRunTheRestWaitInOrder() throws Exception {
        files.throttle = true;
        Recorder[] recorders = new Recorder[6];
        String[] urls = new String[6];
        for (int i = 0; i < 6; i++) {
            byte[] data = random(20_000 + i);
            urls[i] = serve(i + ".bin", data);
            recorders[i] = new Recorder("" + i);
            master.addTask(urls[i], path(i + ".bin"), md5(data), null, recorders[i]);
        }
        // Only three tasks run; the fourth (index 3) gets a single waiting event and a stored
        // WAITING state.
        assertEquals(Arrays.asList("waiting"), recorders[3].events);
        assertEquals(DownloadState.WAITING, state(urls[3]));
        assertEquals(3, master.getmRunnings().size());

        // Cancelling a running task starts the first waiting task before cancel returns, while
        // index 4 keeps waiting.
        master.cancel(urls[0]);
        assertEquals(Arrays.asList("waiting", "start"), recorders[3].events);
        assertEquals(Arrays.asList("waiting"), recorders[4].events);
        Hosts.await(() -> Arrays.stream(recorders, 1, 6).allMatch(Recorder::ended));
        // Task 4 starts only after some task has completed, and before task 5, so waiting tasks
        // start in the order they were added.
        int fourth = log.indexOf("4:start");
        assertTrue(log.subList(0, fourth).stream().anyMatch(e -> e.endsWith(":complete")));
        assertTrue(fourth < log.indexOf("5:start"));
        for (int i = 1; i < 6; i++) {
            assertEquals("complete", recorders[i].events.get(recorders[i].events.size() - 1));
            assertEquals(DownloadState.FINISH, state(urls[i]));
        }
    }

    @Test
    public void tasksWithoutListenersStillFinish() throws Exception {
        files.throttle = true;
        byte[][] data = new byte[4][];
        String[] urls = new String[4];
        for (int i = 0; i < 4; i++) {
            data[i] = random(30_000 + i);
            urls[i] = serve("n" + i + ".bin", data[i]);
        }
        // Covers the three-argument overload, an explicit null listener (cast to pick an overload)
        // and a normal listener.
        master.addTask(urls[0], path("n0.bin"), null);
        master.addTask(urls[1], path("n1.bin"), md5(data[1]), null, (DownLoadListener) null);
        master.addTask(urls[2], path("n2.bin"), md5(data[2]), null, new Recorder("2"));
        Recorder waiting = new Recorder("3");
        master.addTask(urls[3], path("n3.bin"), md5(data[3]), null, waiting);
        // Unregistering a waiting task's listener leaves it with just its waiting event, yet the
        // task still runs to the end.
        master.unregisterListener(urls[3]);
        // Some tasks have no listener, so the wait polls the stored state instead of events.
        Hosts.await(() -> Arrays.stream(urls).allMatch(url -> state(url) == DownloadState.FINISH));
        assertEquals(Arrays.asList("waiting"), waiting.events);
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(data[i], Files.readAllBytes(new File(path("n" + i + ".bin")).toPath()));
        }
    }

    @Test
    public void pauseResumeCancelAndListeners() throws Exception {
        files.throttle = true;
        byte[] data = random(100_000);
        String url = serve("p.bin", data);
        Recorder paused = new Recorder("paused");
        master.addTask(url, path("p.bin"), md5(data), null, paused);
        Hosts.await(() -> paused.progress.size() > 1);
        // Pause stores PAUSE before it returns. After the sleep, the partial file length must lie
        // strictly between 0 and the full size.
        master.pause(url);
        assertEquals(DownloadState.PAUSE, state(url));
        Thread.sleep(400);
        long length = new File(path("p.bin")).length();
        assertTrue(length > 0 && length < data.length);
        assertFalse(paused.ended());

        Recorder resumed = new Recorder("resumed");
        // Adding the paused URL again with a new listener resumes it, and the request must start
        // at exactly the partial length measured above.
        master.addTask(url, path("p.bin"), md5(data), null, resumed);
        Hosts.await(resumed::ended);
        assertEquals("bytes=" + length + "-", files.ranges.get("/p.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(path("p.bin")).toPath()));

        String cancelled = serve("c.bin", data);
        Recorder gone = new Recorder("gone");
        master.addTask(cancelled, path("c.bin"), md5(data), null, gone);
        Hosts.await(() -> !gone.progress.isEmpty());
        // Cancelling a running task removes both its stored record and its partial file.
        master.cancel(cancelled);
        assertNull(DaoUtils.getInstance().getByUrl(cancelled));
        assertFalse(new File(path("c.bin")).exists());

        files.throttle = false;
        String moved = serve("m.bin", data);
        Recorder before = new Recorder("before");
        Recorder after = new Recorder("after");
        // Swapping listeners straight after addTask leaves the first with only start, which shows
        // start is delivered inside addTask. Everything after it goes to the new listener.
        master.addTask(moved, path("m.bin"), md5(data), null, before);
        master.unregisterListener(moved);
        master.registerListener(moved, after);
        Hosts.await(after::ended);
        assertEquals(Arrays.asList("start"), before.events);
        assertEquals("complete", after.events.get(after.events.size() - 1));
    }

    /**
     * A bare DownInfo carrying only the URL, local path and MD5, as DownLoadManager and
     * DownloadSingleObserver take it.
     */
    private DownInfo task(String url, String path, String md5) {
        DownInfo info = new DownInfo();
        info.setUrl(url);
        info.setLocalPath(path);
        info.setMd5(md5);
        return info;
    }

    private Recorder direct(DownInfo info, int retryCount) {
        Recorder recorder = new Recorder(info.getUrl());
        // Bypasses the master and its queue. The retry count comes from the config built here.
        new DownLoadManager(info, null, recorder, Hosts.config().retryCount(retryCount).build()).downloadFile();
        Hosts.await(recorder::ended);
        return recorder;
    }

    @Test
    public void oneDownloadRetriesAndEnds() throws Exception {
        byte[] data = random(4000);
        // Two queued 500s with 3 retries: two failures, then success, for 3 requests.
        files.failures.addAll(Arrays.asList(500, 500));
        Recorder retried = direct(task(serve("d.bin", data), path("d.bin"), md5(data)), 3);
        assertEquals("complete", retried.events.get(retried.events.size() - 1));
        assertEquals(3, server.getRequestCount());

        // The file is already complete on disk, so the request asks from its length,
        // "bytes=4000-", and the task still completes.
        Recorder complete = direct(task(serve("d.bin", data), path("d.bin"), md5(data)), 3);
        assertEquals("complete", complete.events.get(complete.events.size() - 1));
        assertEquals("bytes=4000-", files.ranges.get("/d.bin"));

        files.failures.addAll(Arrays.asList(500, 500));
        // With 1 retry the two 500s exhaust it, and the status becomes the error code. The total
        // of 6 is 3 + 1 from above plus 2 here.
        Recorder failing = direct(task(serve("f.bin", data), path("f.bin"), md5(data)), 1);
        assertEquals("error 500", failing.events.get(failing.events.size() - 1));
        assertEquals(6, server.getRequestCount());

        // A path the server does not hold fails with 404, with no retries.
        Recorder missing = direct(task(server.url("/none.bin").toString(), path("none.bin"), md5(data)), 0);
        assertEquals("error 404", missing.events.get(missing.events.size() - 1));

        // A resumed file whose first bytes were bad fails the MD5 check and is deleted; the next
        // call downloads it again from the start.
        byte[] badStart = Arrays.copyOf(data, 1000);
        badStart[0] ^= 1;
        // The down folder already exists from the downloads earlier in this test; Files.write does
        // not create it.
        Files.write(new File(path("e.bin")).toPath(), badStart);
        Recorder bad = new Recorder("bad");
        DownLoadManager manager = new DownLoadManager(task(serve("e.bin", data), path("e.bin"), md5(data)), null, bad, Hosts.config().build());
        manager.downloadFile();
        Hosts.await(bad::ended);
        assertEquals("error 10003", bad.events.get(bad.events.size() - 1));
        Recorder again = new Recorder("again");
        // The same manager is reused with a new listener. Its second run must ask from byte 0 and
        // write the full data.
        manager.setDownLoadListener(again);
        manager.downloadFile();
        Hosts.await(again::ended);
        assertEquals("bytes=0-", files.ranges.get("/e.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(path("e.bin")).toPath()));
    }

    @Test
    public void singleObserverChecksTheMd5() throws Exception {
        byte[] data = random(3000);
        File file = tmp.newFile("own.bin");
        Files.write(file.toPath(), data);
        Recorder done = new Recorder("done");
        // With a DownInfo, success means the file's MD5 is checked: a match completes, and an
        // IOException416 also counts as complete.
        Single.just("ok").subscribe(new DownloadSingleObserver(done, "u", 0, task("u", file.getPath(), md5(data))));
        Single.<String>error(new IOException416("416")).subscribe(new DownloadSingleObserver(done, "u", 0, task("u", file.getPath(), md5(data))));
        // The MD5 of a single zero byte does not match this file, so this observer reports error
        // 10003.
        Single.just("ok").subscribe(new DownloadSingleObserver(done, "u", 0, task("u", file.getPath(), md5(new byte[1]))));
        // Without a DownInfo, success completes with a DownInfo whose URL is the one passed in,
        // and a plain IOException gives error 10000.
        Single.just("ok").subscribe(new DownloadSingleObserver(done, "v", 0));
        assertEquals("v", done.last.getUrl());
        Single.<String>error(new IOException("reset")).subscribe(new DownloadSingleObserver(done, "v", 0));
        assertEquals("v", done.last.getUrl());
        assertEquals(Arrays.asList("complete", "complete", "error 10003", "complete", "error 10000"), done.events);
    }
}
