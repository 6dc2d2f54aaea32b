package com.quanotro.manager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

/**
 * Serves files by path, honouring "RANGE: bytes=N-": 206 with the rest, 416 at or past the end.
 * Codes queued with fail() are answered first; throttled files go out 8 KiB each 100 ms.
 */
class FileServer extends Dispatcher {
    final Map<String, byte[]> files = new HashMap<>();
    final Queue<Integer> failures = new ArrayDeque<>();
    /** The last Range header asked for each path. */
    final Map<String, String> ranges = new HashMap<>();
    boolean throttle;

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String range = request.getHeader("Range");
        ranges.put(request.getPath(), range);
        if (!failures.isEmpty()) return new MockResponse().setResponseCode(failures.poll());
        byte[] file = files.get(request.getPath());
        if (file == null) return new MockResponse().setResponseCode(404);
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
        if (start >= file.length) return new MockResponse().setResponseCode(416);
        MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                .setBody(new Buffer().write(Arrays.copyOfRange(file, start, file.length)));
        return throttle ? response.throttleBody(8192, 100, TimeUnit.MILLISECONDS) : response;
    }
}
