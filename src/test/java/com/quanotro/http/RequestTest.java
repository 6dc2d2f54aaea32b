/*
 * Tests the request path end to end against a local MockWebServer: each test builds a request
 * through the builder, sends it, and checks both what the server recorded and what reached the
 * callback. setUp starts a new server and installs a fresh global config before every test. send
 * clears the shared list, fires the async call and runs the main looper until a callback adds a
 * result. The shared strings callback records the whole BaseResponse on success and the int code
 * on failure, so tests tell outcomes apart by type; fields reads the sent fields from either a
 * form body or a query string.
 */
package com.quanotro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.quanotro.Hosts;
import com.quanotro.listener.HttpCallback;
import com.quanotro.listener.OriginResponseCallback;
import com.quanotro.listener.ResponseCallback;
import com.quanotro.listener.ResponseCallback.ArrayResponse;
import com.quanotro.listener.ResponseCallback.StringResponse;
import com.quanotro.retrofit.RetrofitFactory;
import com.quanotro.service.DESHttpServiceHelper;
import com.quanotro.service.HttpConfig;
import com.quanotro.service.HttpService;
import com.quanotro.test.MockTestHttpResponse;
import com.quanotro.util.MD5Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and its own
     * recorded requests.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by callbacks on the main looper, which Hosts.await runs on the test thread, so no
     * locking is needed.
     */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Serialised by the library as {"id":7}, the value the assertions expect in the params field.
     */
    private final Map<String, Integer> param = Collections.singletonMap("id", 7);
    private String url;

    /**
     * Implementing the marker interface lets data be parsed straight into this bean.
     */
    public static class Foo implements ResponseCallback.RESPONSE {
        public String name;
        public int age;
    }

    /**
     * A param of this kind is sent as a JSON body instead of a form; the fixed initialisers let
     * the test rebuild the expected JSON from a new instance.
     */
    public static class Bean implements GsonBean {
        public String name = "n";
        public int count = 2;
    }

    /** A caller's own helper: the DES one with one more field. */
    public static class MyHelper extends DESHttpServiceHelper {
        @Override
        public Map<String, String> getFieldMap() {
            Map<String, String> map = super.getFieldMap();
            // Added after the parent's fields, so every standard field is still sent and the test
            // looks only for this one.
            map.put("helper", "mine");
            return map;
        }
    }

    /**
     * Success and failure both end a send: success adds a BaseResponse, failure adds an Integer
     * code.
     */
    private final HttpCallback<StringResponse> strings = new HttpCallback<StringResponse>() {
        @Override
        public void onSuccess(BaseResponse<StringResponse> t) {
            heard.add(t);
        }

        @Override
        public void onFail(int code, String errorMessage) {
            heard.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        url = server.url("/api/user").toString();
        // Hosts.init clears the global config before setting it, since the global config may only
        // be set once per start.
        Hosts.init(Hosts.config());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Wraps data in an envelope with code 0; data is raw JSON, so "\"a\"" yields the string a.
     */
    private void ok(String data) {
        server.enqueue(new MockResponse().setBody(Hosts.envelope(0, data)));
    }

    /** Sends the request, waits for its one callback and returns what it heard. */
    private Object send(Request request) {
        // Cleared first so that a result from an earlier send does not end this wait at once; only
        // the first result is returned.
        heard.clear();
        request.asyncHttpByCallback();
        Hosts.await(() -> !heard.isEmpty());
        return heard.get(0);
    }

    private Object send(HttpConfig config) {
        // The config passed here overrides the global one for this request only.
        return send(SunmiHttp.request(url, param).httpConfig(config).httpCallback(strings).build());
    }

    /** The form fields of a POST, or the query of a GET. */
    private static HttpUrl fields(RecordedRequest r) {
        // readUtf8 consumes the body, so this is called once per recorded request.
        String form = r.getBody().readUtf8();
        // A GET has an empty body, so its query is used; a form body is parsed as the query of a
        // dummy URL so queryParameter decodes it, turning params=%7B%22id%22%3A7%7D into {"id":7}.
        return form.isEmpty() ? r.getRequestUrl() : HttpUrl.get("http://h/?" + form);
    }

    private static String decrypt(String transformation, SecretKeySpec key, IvParameterSpec iv, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        // ECB takes no iv, so the AES check passes null.
        if (iv == null) cipher.init(Cipher.DECRYPT_MODE, key);
        else cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
    }

    @Test
    public void configRules() throws Exception {
        // With no global config getInstance throws, a builder without appContext fails in build,
        // and an empty url is rejected when the request is built.
        Hosts.clearConfig();
        assertThrows(RuntimeException.class, HttpConfig::getInstance);
        assertThrows(RuntimeException.class, () -> new HttpConfig.Builder().build());
        Hosts.init(Hosts.config());
        assertThrows(IllegalStateException.class, () -> SunmiHttp.request("", param).build());
    }

    @Test
    public void perRequestConfigSetsInterceptorsTimeoutsAndProtocols() throws Exception {
        ok("\"a\"");
        HttpConfig local = Hosts.config().readTimeout(1)
                .interceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-Host", "demo").build()))
                .build();
        assertEquals("a", ((BaseResponse<StringResponse>) send(local)).data.response);
        assertEquals("demo", server.takeRequest().getHeader("X-Host"));

        // The 3-second header delay outlasts the read timeout set above, so the test expects the
        // network error code, not a response.
        server.enqueue(new MockResponse().setBody(Hosts.envelope(0, "1")).setHeadersDelay(3, TimeUnit.SECONDS));
        assertEquals(ErrorCode.ERROR_CODE_NETWORK_EXCEPTION, send(local));

        MockWebServer h2 = new MockWebServer();
        // Cleartext HTTP/2 with no upgrade step; OkHttp only accepts this protocol as the sole
        // entry of the list, and client and server both get it alone.
        h2.setProtocols(List.of(Protocol.H2_PRIOR_KNOWLEDGE));
        h2.enqueue(new MockResponse().setBody(Hosts.envelope(0, "\"h2\"")));
        HttpConfig http2 = Hosts.config().protocols(List.of(Protocol.H2_PRIOR_KNOWLEDGE)).build();
        Object got = send(SunmiHttp.request(h2.url("/h2").toString(), param).httpConfig(http2).httpCallback(strings).build());
        assertEquals("h2", ((BaseResponse<StringResponse>) got).data.response);
        h2.shutdown();
    }

    @Test
    public void postsFormByDefaultAndGetPutDelete() throws Exception {
        // The identity function comes first, so the first request uses the default method; the
        // expected order below follows this list.
        List<UnaryOperator<Request.Build>> methods = List.of(b -> b, Request.Build::get, Request.Build::put, Request.Build::delete);
        for (UnaryOperator<Request.Build> method : methods) {
            ok("\"done\"");
            Object got = send(method.apply(SunmiHttp.request(url, param).httpCallback(strings)).build());
            assertEquals("done", ((BaseResponse<StringResponse>) got).data.response);
        }
        // takeRequest returns requests in the order they arrived, and each one carries {"id":7}
        // either in its form or in its query.
        for (String expected : new String[]{"POST", "GET", "PUT", "DELETE"}) {
            RecordedRequest r = server.takeRequest();
            assertEquals(expected, r.getMethod());
            assertEquals("{\"id\":7}", fields(r).queryParameter("params"));
        }
        ok("\"done\"");
        // The blocking call returns the BaseResponse directly instead of reaching a callback.
        assertEquals("done", SunmiHttp.request(url, param).delete().build().synExecute(String.class).data);
        assertEquals("DELETE", server.takeRequest().getMethod());
    }

    @Test
    public void stringAndNullParamsGoAsJson() throws Exception {
        // A String param is sent as given and a null one is sent as {}, matching the two
        // assertions in that order.
        for (Object given : new Object[]{"{\"id\":7}", null}) {
            ok("1");
            SunmiHttp.request(url, given).build().synExecute(String.class);
        }
        assertEquals("{\"id\":7}", fields(server.takeRequest()).queryParameter("params"));
        assertEquals("{}", fields(server.takeRequest()).queryParameter("params"));
    }

    @Test
    public void downloadFieldsGoInTheQuery() throws Exception {
        server.enqueue(new MockResponse().setBody("file"));
        HttpService service = RetrofitFactory.getInstance().create(HttpService.class, url, HttpConfig.getInstance());
        // The service is created directly, with no request builder, to check that this GET puts
        // the params field in the query.
        assertEquals("file", service.dwonLoadFile(url, "1.0.48", "{}", "1", "1", "123456", "GMT", "en", "s").map(ResponseBody::string).blockingSingle());
        RecordedRequest r = server.takeRequest();
        assertEquals("GET", r.getMethod());
        assertEquals("{}", r.getRequestUrl().queryParameter("params"));
    }

    @Test
    public void callbackTypeDecidesTheParse() {
        // A JSON array with an ArrayResponse type fills both the array and the list views of the
        // same items.
        ok("[{\"name\":\"a\",\"age\":1},{\"name\":\"b\",\"age\":2}]");
        BaseResponse<ArrayResponse<Foo>> array = (BaseResponse<ArrayResponse<Foo>>) send(SunmiHttp.request(url, param)
                .httpCallback(new HttpCallback<ArrayResponse<Foo>>() {
                    @Override
                    public void onSuccess(BaseResponse<ArrayResponse<Foo>> t) {
                        heard.add(t);
                    }
                }).build());
        assertTrue(array.data.responses instanceof Foo[]);
        assertEquals(2, array.data.responses[1].age);
        assertEquals("a", array.data.listResponses.get(0).name);

        ok("{\"name\":\"c\",\"age\":3}");
        BaseResponse<Foo> bean = (BaseResponse<Foo>) send(SunmiHttp.request(url, param)
                .httpCallback(new HttpCallback<Foo>() {
                    @Override
                    public void onSuccess(BaseResponse<Foo> t) {
                        heard.add(t);
                    }
                }).build());
        assertEquals("c", bean.data.name);

        // The test expects an empty array parsed for a StringResponse callback to give null data
        // rather than a failure.
        ok("[]");
        assertNull(((BaseResponse<?>) send(SunmiHttp.request(url, param).httpCallback(strings).build())).data);
    }

    @Test
    public void failuresReachOnFail() throws Exception {
        // A 500 reaches onFail with the HTTP status itself, while a body that is not the envelope
        // and a stopped server both give the network error code.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(500, send(SunmiHttp.request(url, param).httpCallback(strings).build()));
        server.enqueue(new MockResponse().setBody("<html>not the envelope</html>"));
        assertEquals(ErrorCode.ERROR_CODE_NETWORK_EXCEPTION, send(SunmiHttp.request(url, param).httpCallback(strings).build()));
        server.shutdown();
        assertEquals(ErrorCode.ERROR_CODE_NETWORK_EXCEPTION, send(SunmiHttp.request(url, param).httpCallback(strings).build()));
    }

    @Test
    public void originCallbackGetsTheRawBody() throws Exception {
        // Code 3 in the envelope: the origin callback gets the raw body text whatever the code is.
        String body = Hosts.envelope(3, "{\"x\":1}");
        server.enqueue(new MockResponse().setBody(body));
        SunmiHttp.request(url, param).build().asyncHttpByCallback(new OriginResponseCallback() {
            @Override
            public void onSuccess(String response) {
                heard.add(response);
            }
        });
        Hosts.await(() -> !heard.isEmpty());
        assertEquals(body, heard.get(0));

        // The test expects no request to reach the server when the origin callback is null, so the
        // count stays at one.
        SunmiHttp.request(url, param).build().asyncHttpByCallback((OriginResponseCallback) null);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void singleAndBlockingCalls() throws Exception {
        ok("{\"name\":\"s\",\"age\":5}");
        BaseResponse<Foo> single = SunmiHttp.request(url, param).build().<Foo>asynHttpToSingle(Foo.class).blockingGet();
        assertEquals("s", single.data.name);

        ok("{\"name\":\"t\",\"age\":6}");
        BaseResponse<Foo> byClass = SunmiHttp.request(url, param).get().build().synExecute(Foo.class);
        assertEquals(6, byClass.data.age);

        ok("[{\"name\":\"u\",\"age\":7}]");
        BaseResponse<ArrayResponse<Foo>> byType = SunmiHttp.request(url, param).build()
                .synExecute(new TypeReference<ArrayResponse<Foo>>() {}.getType());
        assertEquals("u", byType.data.responses[0].name);

        // With String as the type, data is the raw JSON text of the data part, here [1,2].
        ok("[1,2]");
        assertEquals("[1,2]", SunmiHttp.request(url, param).build().<String>synExecute(String.class).data);

        // An empty body gives a BaseResponse carrying the body-null code instead of an exception.
        server.enqueue(new MockResponse());
        assertEquals(ErrorCode.ERROR_RESPONSE_BODY_NULL, SunmiHttp.request(url, param).build().synExecute(Foo.class).code);
    }

    @Test
    public void gsonBeanGoesAsJsonBody() throws Exception {
        ok("1");
        send(SunmiHttp.request(url, new Bean()).httpCallback(strings).build());
        RecordedRequest r = server.takeRequest();
        assertTrue(r.getHeader("Content-Type").startsWith("application/json"));
        assertEquals(JSON.toJSONString(new Bean()), r.getBody().readUtf8());
    }

    @Test
    public void desSignsAndEncryptsByDefault() throws Exception {
        ok("1");
        // The DES key and iv are 8 bytes each; the asserts below expect the encrypted params,
        // isEncrypted=1 and a sign built as md5(params + "1" + timeStamp + randomNum +
        // md5(signKey)).
        send(Hosts.config().encrypted(true).secretKey("k8bytes!").secretIV("12345678").signKey("sk").build());
        HttpUrl f = fields(server.takeRequest());
        String params = f.queryParameter("params");
        SecretKeySpec key = new SecretKeySpec("k8bytes!".getBytes(), "DES");
        assertEquals("{\"id\":7}", decrypt("DES/CBC/PKCS5Padding", key, new IvParameterSpec("12345678".getBytes()), params));
        assertEquals("1", f.queryParameter("isEncrypted"));
        assertEquals("1.0.48", f.queryParameter("version"));
        assertEquals(6, f.queryParameter("randomNum").length());
        for (String name : new String[]{"timeZone", "language", "region"}) {
            assertTrue(name, f.queryParameterNames().contains(name));
        }
        assertEquals(MD5Utils.md5(params + "1" + f.queryParameter("timeStamp") + f.queryParameter("randomNum") + MD5Utils.md5("sk")),
                f.queryParameter("sign"));
    }

    @Test
    public void aesEncryptsWithItsKey() throws Exception {
        ok("1");
        send(Hosts.config().encrypted(true).secretMode(HttpConfig.SecretMode.AES).secretKey("0123456789abcdef").signKey("sk").build());
        HttpUrl f = fields(server.takeRequest());
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
        assertEquals("{\"id\":7}", decrypt("AES/ECB/PKCS5Padding", key, null, f.queryParameter("params")));
        // Unlike the DES case, this sign is built from the plain params and "0", and no
        // isEncrypted field is sent.
        assertEquals(MD5Utils.md5("{\"id\":7}0" + f.queryParameter("timeStamp") + f.queryParameter("randomNum") + MD5Utils.md5("sk")),
                f.queryParameter("sign"));
        assertNull(f.queryParameter("isEncrypted"));
    }

    @Test
    public void missingKeyFailsAndOwnHelperIsUsed() throws Exception {
        // Encryption with no key fails before any request is sent, so the server count stays at 0.
        assertEquals(ErrorCode.ERROR_CODE_NETWORK_EXCEPTION, send(Hosts.config().encrypted(true).build()));
        assertEquals(0, server.getRequestCount());

        ok("1");
        send(Hosts.config().httpHelper(MyHelper.class).build());
        assertEquals("mine", fields(server.takeRequest()).queryParameter("helper"));
    }

    @Test
    public void cancelStopsTheCallback() throws Exception {
        // The 1-second header delay leaves time to cancel after the server has received the
        // request but before the answer arrives.
        server.enqueue(new MockResponse().setBody(Hosts.envelope(0, "1")).setHeadersDelay(1, TimeUnit.SECONDS));
        Request request = SunmiHttp.request(url, param).httpCallback(strings).build();
        request.asyncHttpByCallback();
        server.takeRequest();
        request.cancel();
        // Captured before the wait so the condition depends on time alone: the looper runs for
        // about 1.5 seconds, and any callback would land in heard.
        long end = System.currentTimeMillis() + 1500;
        Hosts.await(() -> System.currentTimeMillis() > end);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void mockTypeAnswersFifteenItems() {
        ok("[1]");
        // The test expects fifteen items whatever the body holds, with the last one named for
        // index 14.
        BaseResponse<ArrayResponse<MockTestHttpResponse>> got = (BaseResponse<ArrayResponse<MockTestHttpResponse>>) send(SunmiHttp.request(url, param)
                .httpCallback(new HttpCallback<ArrayResponse<MockTestHttpResponse>>() {
                    @Override
                    public void onSuccess(BaseResponse<ArrayResponse<MockTestHttpResponse>> t) {
                        heard.add(t);
                    }
                }).build());
        assertEquals(15, got.data.responses.length);
        assertEquals("GoF 14", got.data.listResponses.get(14).name);
    }

    @Test
    public void logGoesThroughLogSunmi() {
        ok("\"logged\"");
        // Logging turned on per request; ShadowLog captures the Android log, and the test looks
        // under the library's tag for the request line, the status line and the body text.
        send(Hosts.config().log(true).build());
        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag("SunmiHttp").forEach(item -> lines.add(item.msg));
        assertTrue(lines.stream().anyMatch(line -> line.contains("--> POST " + url)));
        assertTrue(lines.stream().anyMatch(line -> line.contains("<-- 200")));
        assertTrue(lines.stream().anyMatch(line -> line.contains("logged")));
    }
}
