/*
 * Exercises multipart uploads against a local MockWebServer under Robolectric. One shared
 * UploadListener turns each callback into a string event, keeps progress triples and parsed
 * responses, and notes whether every callback ran on the main looper. Each test enqueues canned
 * responses, starts an upload, and waits in Hosts.await until a success or error event appears. It
 * then checks the events and the multipart body the server recorded. The last test writes
 * PartUploadRequestBody straight into an okio Buffer to check its start and end arithmetic.
 */
package com.quanotro.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.quanotro.Hosts;
import com.quanotro.listener.UploadListener;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, started in
     * setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();
    /**
     * Each entry is {bytes written, total, 1 when the listener was told done, else 0}.
     */
    private final List<long[]> progress = new ArrayList<>();
    private final List<BaseResponse> answers = new ArrayList<>();
    /**
     * Starts true and can only turn false, so it stays true only if every callback so far ran on
     * the main looper.
     */
    private boolean allOnMain = true;
    private String url;
    /**
     * The 10000-byte file that setUp fills; the range tests cut slices out of it.
     */
    private File big;

    private final UploadListener listener = new UploadListener() {
        private void heard(String event) {
            // The &= keeps the flag false once any single callback has run on another thread.
            allOnMain &= Looper.myLooper() == Looper.getMainLooper();
            events.add(event);
        }

        @Override
        public void start(String file) {
            // Keeps only the base name, so the assertion does not depend on where the temporary
            // folder lives.
            heard("start " + new File(file).getName());
        }

        @Override
        public void onProgressChanged(long progress, long total, boolean done) {
            heard("progress");
            UploadTest.this.progress.add(new long[]{progress, total, done ? 1 : 0});
        }

        @Override
        public void onSuccess(String file, BaseResponse baseResponse) {
            // The tests expect this argument to be the request URL rather than a file path.
            heard("success " + file);
            answers.add(baseResponse);
        }

        @Override
        public void onError(String file, int code, String msg) {
            heard("error " + code);
        }

        @Override
        public void cancel(String file) {
            heard("cancel " + file);
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        url = server.url("/upload").toString();
        Hosts.init(Hosts.config());
        big = tmp.newFile("big.bin");
        byte[] data = new byte[10000];
        // Byte i holds (byte)(i * 31), so neighbouring offsets differ: byte 1 is 31, and byte 9 is
        // 279 truncated to 23. A slice taken from the wrong offset then fails assertArrayEquals.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        Files.write(big.toPath(), data);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void ok() {
        // One successful envelope with code 0 whose data parses into a Foo with name "got" and age
        // 2; every test that expects success enqueues one of these per request.
        server.enqueue(new MockResponse().setBody(Hosts.envelope(0, "{\"name\":\"got\",\"age\":2}")));
    }

    private Request upload() {
        // The {"k": "v"} map gives the request a non-empty params part.
        return SunmiHttp.request(url, Collections.singletonMap("k", "v")).uploadListener(listener).build();
    }

    /**
     * The stop condition for Hosts.await. A cancel event does not count, so the cancel test waits
     * on its own condition.
     */
    private boolean ended() {
        return events.stream().anyMatch(e -> e.startsWith("success") || e.startsWith("error"));
    }

    /** Each part of the multipart body the server received, as "name[/filename]" and its bytes. */
    private static List<Object[]> parts(RecordedRequest r) throws Exception {
        // MultipartReader can only split the body with the boundary taken from the request's
        // Content-Type.
        String boundary = MediaType.get(r.getHeader("Content-Type")).parameter("boundary");
        List<Object[]> parts = new ArrayList<>();
        try (MultipartReader reader = new MultipartReader(r.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                // Reduces the disposition to "name/filename", leaving the filename empty when
                // there is none: `form-data; name="file"; filename="a.txt"` becomes "file/a.txt",
                // and `form-data; name="sign"` becomes "sign/".
                String name = disposition.replaceAll(".*; name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?.*", "$1/$3");
                // The body is read at once, because moving the reader to the next part ends the
                // previous part's source.
                parts.add(new Object[]{name, part.body().readByteArray()});
            }
        }
        return parts;
    }

    private static byte[] fileBytes(RecordedRequest r) throws Exception {
        for (Object[] part : parts(r)) {
            // Matches on the field name "file" alone, so any filename works. The first such part
            // wins.
            if (((String) part[0]).startsWith("file/")) return (byte[]) part[1];
        }
        throw new AssertionError("no file part");
    }

    @Test
    public void uploadsFilesWithProgress() throws Exception {
        File small = tmp.newFile("a.txt");
        Files.write(small.toPath(), "hello".getBytes());
        ok();
        // Both files go in one request, and the start event names only the first file.
        upload().uploadFile(RequestTest.Foo.class, small.getPath(), big.getPath());
        Hosts.await(this::ended);

        assertEquals("start a.txt", events.get(0));
        assertEquals("success " + url, events.get(events.size() - 1));
        assertEquals("got", ((RequestTest.Foo) answers.get(0).data).name);
        assertTrue(allOnMain);
        long[] last = progress.get(progress.size() - 1);
        // The last progress report must have written equal to total, with the done flag set.
        assertEquals(last[1], last[0]);
        assertEquals(1, last[2]);
        // Strict increase rules out repeated or backward progress values across both files.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i)[0] > progress.get(i - 1)[0]);

        List<String> names = new ArrayList<>();
        List<Object[]> parts = parts(server.takeRequest());
        parts.forEach(p -> names.add((String) p[0]));
        // containsAll leaves out order and extra parts. The params, sign and version fields carry
        // no filename, hence the trailing slash.
        assertTrue(names.containsAll(Arrays.asList("params/", "sign/", "version/", "file/a.txt", "file/big.bin")));
        assertArrayEquals("hello".getBytes(), (byte[]) parts.get(names.indexOf("file/a.txt"))[1]);
        assertArrayEquals(Files.readAllBytes(big.toPath()), (byte[]) parts.get(names.indexOf("file/big.bin"))[1]);
    }

    @Test
    public void serverErrorAndRetryHandler() throws Exception {
        // With no retry handler, the HTTP status 500 itself arrives as the error code.
        server.enqueue(new MockResponse().setResponseCode(500));
        upload().uploadFile(RequestTest.Foo.class, big.getPath());
        Hosts.await(this::ended);
        assertEquals("error 500", events.get(events.size() - 1));

        events.clear();
        server.enqueue(new MockResponse().setResponseCode(500));
        ok();
        int[] retries = {0};
        // The handler re-emits the first error, which resubscribes, and passes later errors
        // through. The queued 500 then success therefore need one retry. The 3 requests are 1 from
        // the first upload and 2 here.
        SunmiHttp.request(url, null).uploadListener(listener)
                .retryHandler(errors -> errors.flatMap(e -> retries[0]++ < 1 ? Flowable.just(e) : Flowable.error(e))).build()
                .uploadFile(RequestTest.Foo.class, big.getPath());
        Hosts.await(this::ended);
        assertEquals("success " + url, events.get(events.size() - 1));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void uploadsAByteRange() throws Exception {
        byte[] all = Files.readAllBytes(big.toPath());
        ok();
        // Start 4000 and end 9000 send exactly 5000 bytes.
        upload().uploadFile(AndroidSchedulers.mainThread(), RequestTest.Foo.class, big.getPath(), 4000, 9000);
        Hosts.await(this::ended);
        assertArrayEquals(Arrays.copyOfRange(all, 4000, 9000), fileBytes(server.takeRequest()));

        events.clear();
        ok();
        // An end of 20000 past the 10000-byte file is clipped to the file end, so only bytes 9000
        // to 9999 are sent.
        upload().uploadFile(AndroidSchedulers.mainThread(), RequestTest.Foo.class, big.getPath(), 9000, 20000);
        Hosts.await(this::ended);
        assertArrayEquals(Arrays.copyOfRange(all, 9000, 10000), fileBytes(server.takeRequest()));

        events.clear();
        // No response is enqueued: a missing file must end in ERROR_INIT_HELPER_EXCEPTION without
        // reaching the server.
        upload().uploadFile(AndroidSchedulers.mainThread(), RequestTest.Foo.class, tmp.getRoot() + "/missing.bin", 0, 10);
        Hosts.await(this::ended);
        assertEquals("error " + ErrorCode.ERROR_INIT_HELPER_EXCEPTION, events.get(events.size() - 1));
    }

    @Test
    public void blockingUpload() throws Exception {
        ok();
        // The blocking variant returns the parsed response directly, so no listener wait is
        // needed.
        BaseResponse<RequestTest.Foo> answer = upload().synuploadFile(RequestTest.Foo.class, big.getPath());
        assertEquals(2, answer.data.age);
        assertArrayEquals(Files.readAllBytes(big.toPath()), fileBytes(server.takeRequest()));

        // A response with no body comes back as a BaseResponse carrying ERROR_RESPONSE_BODY_NULL,
        // not as a thrown exception.
        server.enqueue(new MockResponse());
        assertEquals(ErrorCode.ERROR_RESPONSE_BODY_NULL, upload().synuploadFile(RequestTest.Foo.class, big.getPath()).code);
    }

    @Test
    public void cancelEndsTheUpload() throws Exception {
        // Delaying the response headers by one second leaves a window after the body is fully sent
        // and before any answer arrives.
        server.enqueue(new MockResponse().setBody(Hosts.envelope(0, "1")).setHeadersDelay(1, TimeUnit.SECONDS));
        Request request = upload();
        request.uploadFile(RequestTest.Foo.class, big.getPath());
        // The done flag on the last progress report means the whole body has been written. Only
        // then is cancel called.
        Hosts.await(() -> !progress.isEmpty() && progress.get(progress.size() - 1)[2] == 1);
        request.cancel();
        // Waiting past the one-second header delay means a late success would already have been
        // recorded; the last event must still be the cancel.
        long end = System.currentTimeMillis() + 1500;
        Hosts.await(() -> System.currentTimeMillis() > end);
        assertEquals("cancel " + url, events.get(events.size() - 1));
    }

    /**
     * Renders the body into memory so its bytes can be compared, and so writeTo can be called more
     * than once.
     */
    private static byte[] written(PartUploadRequestBody body) throws Exception {
        Buffer sink = new Buffer();
        body.writeTo(sink);
        return sink.readByteArray();
    }

    @Test
    public void partBodyRangeRules() throws Exception {
        byte[] all = Files.readAllBytes(big.toPath());
        // With end 0 the body runs to the end of the file: 10000 - 4096 = 5904 bytes.
        PartUploadRequestBody tail = new PartUploadRequestBody(null, big, 4096, 0);
        assertEquals(5904, tail.contentLength());
        assertArrayEquals(Arrays.copyOfRange(all, 4096, 10000), written(tail));
        // Written again, as on a retry or by an interceptor that reads the body first.
        assertArrayEquals(Arrays.copyOfRange(all, 4096, 10000), written(tail));
        // A negative start counts as 0, so start -5 with end 100 gives bytes 0 to 99.
        assertArrayEquals(Arrays.copyOfRange(all, 0, 100), written(new PartUploadRequestBody(null, big, -5, 100)));

        // A start equal to the file length, and a file that does not exist, both report length 0
        // and make writeTo throw IOException.
        for (PartUploadRequestBody empty : new PartUploadRequestBody[]{
                new PartUploadRequestBody(null, big, 10000, 0), new PartUploadRequestBody(null, new File(tmp.getRoot(), "none"), 0, 10)}) {
            assertEquals(0, empty.contentLength());
            assertThrows(IOException.class, () -> written(empty));
        }
    }
}
