/*
 * Walks a caller through three kinds of call against a local server, in order: a typed request, a
 * file upload and a download. Each step registers callbacks that print what came back and set the
 * shared done flag, then await runs the main looper until that flag is set. Callbacks are
 * delivered on the main looper, which only runs inside await, so they run on the test thread. The
 * global config and the database helper are set up before the first step, and the server address,
 * file name and expected MD5 come from system properties.
 */
package com.quanotro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quanotro.bean.DownInfo;
import com.quanotro.http.BaseResponse;
import com.quanotro.http.SunmiHttp;
import com.quanotro.listener.DownLoadListener;
import com.quanotro.listener.HttpCallback;
import com.quanotro.listener.ResponseCallback;
import com.quanotro.listener.UploadListener;
import com.quanotro.manager.DownLoadManagerMaster;
import com.quanotro.service.HttpConfig;
import com.quanotro.util.DaoUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a caller writes: set the library up, make one typed request, upload one file, download one
 * file. Robolectric is the Android host here; example/run.sh starts the stand-in server and runs
 * this with -Dexample.baseUrl, -Dexample.file and -Dexample.md5.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set by whichever callback ends the current step and cleared again by await, so this one flag
     * serves all three steps in turn.
     */
    private boolean done;

    /** What the stand-in answers a request with: what it received. */
    public static class Echo implements ResponseCallback.RESPONSE {
        public String method;
        public String path;
        public Map<String, String> fields;
        public Map<String, Object> params;
    }

    /** What the stand-in answers an upload with. */
    public static class Received {
        /**
         * One map per multipart part, in the order received; the printout shows only the last one.
         */
        public List<Map<String, Object>> parts;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the app's versionName, which Robolectric leaves empty.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.48";
        // The global config must exist before any request is built; the signKey is what the sign
        // field read back below is derived from.
        HttpConfig.initSConfig(new HttpConfig.Builder().appContext(app).signKey("example-sign").build());
        DaoUtils.getInstance().init(app);
        String base = System.getProperty("example.baseUrl");

        Map<String, Object> param = new LinkedHashMap<>();
        param.put("name", "Ada");
        param.put("count", 3);
        // Echo as the callback's type argument makes the library parse data into Echo; with no
        // method chosen the request goes out as a POST form.
        SunmiHttp.request(base + "/user/greeting", param).httpCallback(new HttpCallback<Echo>() {
            @Override
            public void onSuccess(BaseResponse<Echo> r) {
                System.out.println("request: code " + r.code + ", server saw " + r.data.method + " " + r.data.path
                        + " with params " + r.data.params + ", sign " + r.data.fields.get("sign"));
                done = true;
            }

            @Override
            public void onFail(int code, String errorMessage) {
                System.out.println("request failed: " + code + " " + errorMessage);
                done = true;
            }
        }).build().asyncHttpByCallback();
        await();

        File note = File.createTempFile("note", ".txt");
        Files.write(note.toPath(), "hello from the example\n".repeat(5000).getBytes());
        SunmiHttp.request(base + "/upload", null).uploadListener(new UploadListener() {
            @Override
            public void onProgressChanged(long progress, long total, boolean finished) {
                // Prints only at the end or when progress lands in the first 8192 bytes of a
                // 32768-byte window: 36864 % 32768 = 4096 prints, 40960 % 32768 = 8192 does not.
                if (finished || progress % 32768 < 8192) System.out.println("upload: " + progress + "/" + total);
            }

            @Override
            public void onSuccess(String url, BaseResponse response) {
                // The cast holds because uploadFile below is given Received.class, which decides
                // what data is parsed into.
                Received received = (Received) response.data;
                System.out.println("upload answer: code " + response.code + ", parts " + received.parts.get(received.parts.size() - 1));
                done = true;
            }

            @Override
            public void onError(String url, int code, String msg) {
                System.out.println("upload failed: " + code + " " + msg);
                done = true;
            }
        }).build().uploadFile(Received.class, note.getPath());
        await();

        String name = System.getProperty("example.file");
        File target = new File(app.getFilesDir(), name);
        DownLoadManagerMaster.getInstance().addTask(base + "/files/" + name, target.getPath(), System.getProperty("example.md5"), null, new DownLoadListener() {
            // The last quarter printed; starting at -1 makes the first progress call, quarter 0,
            // print.
            int shown = -1;

            @Override
            public void onDownProgress(DownInfo file, long current, long total, boolean isComplete) {
                // current * 4 / total is the quarter reached: with total 1000, current 260 gives
                // 1040 / 1000 = 1, so it prints and then stays quiet until current reaches 500.
                if (current * 4 / total > shown) {
                    shown = (int) (current * 4 / total);
                    System.out.println("download: " + current + "/" + total);
                }
            }

            @Override
            public void onMd5Verify(DownInfo downInfo) {
                System.out.println("download: checking MD5");
            }

            @Override
            public void onDownComplete(DownInfo downInfo) {
                System.out.println("download complete: " + target.length() + " bytes, MD5 " + downInfo.getMd5() + " matches");
                done = true;
            }

            @Override
            public void onDownError(DownInfo downInfo) {
                System.out.println("download failed: " + downInfo.getErrorCode() + " " + downInfo.getErrorMsg());
                done = true;
            }
        });
        await();
    }

    /** Runs the main looper, where the library answers, until the step is done. */
    private void await() throws InterruptedException {
        // Each turn moves the looper clock 10 ms and sleeps 10 ms of real time so background work
        // can post its result; after 3000 turns it returns without failing.
        for (int i = 0; !done && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Reset so that the next step waits for its own callback.
        done = false;
    }
}
