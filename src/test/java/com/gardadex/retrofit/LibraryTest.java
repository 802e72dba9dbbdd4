/*
 * Tests the retrofit library against a MockWebServer under Robolectric: fetching and storing the
 * token, RetrofitManager signing every call while RetrofitUtils signs none, HttpFailResponse
 * messages, JsonTool, RxBus and AppOperator's lenient Gson. Before each test the process-wide
 * holders are cleared and BaseApplication.initApplication points the library at the mock server's
 * root, so every test behaves like a new process with its own server.
 */
package com.gardadex.retrofit;

import static com.gardadex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.gardadex.TestSupport;
import com.gardadex.retrofit.bean.TokenBean;
import com.gardadex.retrofit.response.HttpFailResponse;
import com.gardadex.retrofit.token.InitToken;
import com.gardadex.retrofit.utils.JsonTool;
import com.gardadex.retrofit.utils.RxBus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.functions.Consumer;
import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * One path reached three ways: GET with two query parameters declared out of order, POST with
     * a map body, and POST with a plain-text body, so the signatures of each can be compared.
     */
    interface Api {
        @GET("v1/items")
        Call<ResponseBody> list(@Query("b") String b, @Query("a") String a);

        @POST("v1/items")
        Call<ResponseBody> add(@Body Map<String, Object> body);

        @POST("v1/items")
        Call<ResponseBody> addText(@Body RequestBody body);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test instance; setUp starts it and tearDown shuts it down.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        server.start();
        BaseApplication.initApplication(app, server.url("/").toString(), "/api/uploads");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static TokenBean token(String token, String sk) {
        TokenBean bean = new TokenBean();
        bean.token = token;
        bean.sk = sk;
        return bean;
    }

    @Test
    public void initTokenFetchesOnlyWhenNoTokenIsStored() throws Exception {
        // Only one reply is queued, and the request count below shows that a second fetch never
        // reached the server.
        server.enqueue(new MockResponse().setBody("{\"token\":\"t1\",\"sk\":\"s1\"}"));
        final TokenHelper helper = TokenHelper.getInstance(app);

        new InitToken(server.url("/").toString());
        // InitToken fetches in the background; the loop idles the main looper until the shared
        // helper sees the new token.
        idleUntil(() -> "t1".equals(helper.getTokenBean().getToken()));
        assertEquals("/api/init", server.takeRequest().getPath());
        // A new TokenHelper reads the same sk, so the token is kept beyond the first helper.
        assertEquals("s1", new TokenHelper(app).getTokenBean().getSk());

        // A token is now stored, so this InitToken must not fetch. The sleep gives a fetch started
        // by mistake time to arrive.
        new InitToken(server.url("/").toString());
        Thread.sleep(300);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void tokenHelperKeepsTheTokenAcrossInstancesUntilCleared() {
        // The sk has spaces around it, and getHeaders is expected to return it trimmed.
        new TokenHelper(app).putTokenBean(token("t", " sk "));
        TokenHelper again = new TokenHelper(app);
        assertEquals("t", again.getTokenBean().getToken());
        assertEquals("sk", again.getHeaders());

        again.clearTokenBean();
        // Once cleared, new helpers see a null token and an empty header value.
        assertNull(new TokenHelper(app).getTokenBean().getToken());
        assertEquals("", new TokenHelper(app).getHeaders());
    }

    /**
     * Rebuilds the expected X-Signingkey: the MD5 of the signed text as lower-case hex, then that
     * hex's UTF-8 bytes in Base64. %02x needs no mask on a byte, because Formatter prints a
     * negative byte as its unsigned value.
     */
    private static String signature(String signed) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void assertSigned(RecordedRequest request, String signedAfterTimestamp) throws Exception {
        // The timestamp is read from the request itself, so the test does not control the clock.
        String timestamp = request.getHeader("X-Hztimestmps");
        assertEquals("1", request.getHeader("X-ISAPP"));
        assertEquals("1", request.getHeader("X-ISAPI"));
        assertEquals("tok", request.getHeader("Authorization"));
        String host = server.getHostName() + ":" + server.getPort();
        // The signed text is method, "/sk1/", timestamp, "/", host:port, then the path and the
        // sorted parameters. For a GET at localhost:1234 with timestamp T it reads
        // "GET/sk1/T/localhost:1234/v1/items?a=1&b=2".
        assertEquals(signature(request.getMethod() + "/sk1/" + timestamp + "/" + host + signedAfterTimestamp),
                request.getHeader("X-Signingkey"));
    }

    @Test
    public void retrofitManagerSignsEveryCallAndRetrofitUtilsNone() throws Exception {
        // Stores the token whose "tok" and "sk1" the signing checks expect.
        BaseApplication.saveToke(token("tok", "sk1"));
        // Three replies for the first three calls; the fourth, queued at 979, serves the
        // RetrofitUtils call.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("{}"));
        }
        // Relies on setUp's initApplication having already built the signed client.
        Api signed = RetrofitManager.getInstance(app).getApiService(Api.class);

        signed.list("2", "1").execute();
        // Declared as b=2 then a=1, the query is signed sorted, as a=1&b=2.
        assertSigned(server.takeRequest(), "/v1/items?a=1&b=2");

        Map<String, Object> body = new HashMap<>();
        body.put("name", "x");
        body.put("count", 2);
        signed.add(body).execute();
        // A JSON map body is signed as sorted query text. The 2 sent as JSON signs as 2.0, because
        // a number read back into an untyped map becomes a double.
        assertSigned(server.takeRequest(), "/v1/items?count=2.0&name=x");

        server.enqueue(new MockResponse().setBody("{}"));
        signed.addText(RequestBody.create(MediaType.parse("text/plain"), "plain text")).execute();
        // A body that is not JSON adds no parameters, so only the bare "?" follows the path.
        assertSigned(server.takeRequest(), "/v1/items?");

        RetrofitUtils.getInstance(app).getApiService(Api.class).list("2", "1").execute();
        RecordedRequest unsigned = server.takeRequest();
        // The RetrofitUtils client adds neither signature nor Authorization.
        assertNull(unsigned.getHeader("X-Signingkey"));
        assertNull(unsigned.getHeader("Authorization"));
    }

    private static HttpException httpError(int code, String body) {
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.parse("application/json"), body)));
    }

    @Test
    public void httpFailResponseMessages() {
        HttpFailResponse fail = HttpFailResponse.INSTANCE;
        // A 401 gives a fixed message whatever its body says.
        assertEquals("身份认证失败，请重新登录", fail.exceptionInfo(httpError(401, "{}"), app));
        // For other statuses the body's error_msg is used if present, and otherwise its
        // error_code.
        assertEquals("bad size", fail.exceptionInfo(httpError(400, "{\"error_msg\":\"bad size\"}"), app));
        assertEquals("E42", fail.exceptionInfo(httpError(403, "{\"error_code\":\"E42\"}"), app));
        // Even wrapped in a RuntimeException, the HttpException is found, and a 500 body that is
        // not JSON comes back unchanged.
        assertEquals("boom", fail.exceptionInfo(new RuntimeException(httpError(500, "boom")), app));
        // A 404 with an empty object gives null, while a 502 gives the fixed network text.
        assertNull(fail.exceptionInfo(httpError(404, "{}"), app));
        assertEquals("网络错误", fail.exceptionInfo(httpError(502, "{}"), app));
        assertEquals("parse Error", fail.exceptionInfo(new JsonParseException("x"), app));
        try {
            // A real Gson failure throws JsonSyntaxException, a subclass of JsonParseException,
            // and must map to the same text as a plain JsonParseException.
            new Gson().fromJson("text", TokenBean.class);
            fail();
        } catch (JsonParseException e) {
            assertEquals("parse Error", fail.exceptionInfo(e, app));
        }
    }

    @Test
    public void jsonToolRoundTripBadJsonAndSkippedField() {
        // toJSON and jsonToBean round-trip both fields.
        TokenBean bean = JsonTool.jsonToBean(TokenBean.class, JsonTool.toJSON(token("t", "s")));
        assertEquals("t", bean.getToken());
        assertEquals("s", bean.getSk());
        // Broken JSON gives null instead of throwing.
        assertNull(JsonTool.jsonToBean(TokenBean.class, "{not json"));
        assertEquals("{\"token\":\"t\"}",
                JsonTool.buildSkipFieldInstance(Collections.singletonList("sk")).toJson(token("t", "s")));
    }

    @Test
    public void rxBusDeliversByEventType() throws Exception {
        final List<String> strings = new ArrayList<>();
        final List<Integer> numbers = new ArrayList<>();
        // Each subscriber gets only posts of its own type: "a" and "b" go to strings, 7 to
        // numbers.
        RxBus.getInstance().toFlowable(String.class).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) {
                strings.add(s);
            }
        });
        RxBus.getInstance().toDefaultFlowable(Integer.class, new Consumer<Integer>() {
            @Override
            public void accept(Integer n) {
                numbers.add(n);
            }
        });
        Thread.sleep(500); // both subscribe on the io scheduler; earlier posts would be lost
        RxBus.getInstance().post("a");
        RxBus.getInstance().post(7);
        RxBus.getInstance().post("b");
        // Waits by idling the main looper, then checks that the two strings kept their posting
        // order.
        idleUntil(() -> strings.size() == 2 && numbers.size() == 1);
        assertEquals(Arrays.asList("a", "b"), strings);
        assertEquals(Collections.singletonList(7), numbers);
    }

    /**
     * One field of each kind AppOperator's Gson registers: int, double, float and boxed Integer.
     */
    static class Numbers {
        int count;
        double price;
        float rate;
        Integer boxed;
    }

    @Test
    public void appOperatorGsonReadsEmptyOrTextNumbersAsZero() {
        Numbers n = AppOperator.getGson().fromJson(
                "{\"count\":\"\",\"price\":\"abc\",\"rate\":\"\",\"boxed\":\"x\"}", Numbers.class);
        // "" and text alike read as 0 in primitive fields, and as Integer 0 in the boxed one.
        assertEquals(0, n.count);
        assertEquals(0d, n.price, 0);
        assertEquals(0f, n.rate, 0);
        assertEquals(Integer.valueOf(0), n.boxed);
        // A string that does hold a number is still read, as 1.5, so only unreadable values become
        // 0.
        assertTrue(AppOperator.getGson().fromJson("{\"price\":\"1.5\"}", Numbers.class).price == 1.5);
    }
}
