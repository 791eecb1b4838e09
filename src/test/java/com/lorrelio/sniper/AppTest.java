package com.lorrelio.sniper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.lorrelio.sniper.backend.BackendServer;
import com.lorrelio.sniper.main.UserInfoCache;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.UserProfile;
import com.lorrelio.sniper.utils.BusProvider;
import com.lorrelio.sniper.utils.LocationUtils;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.TLSService;
import com.tencent.imsdk.ImLocalStore;
import com.squareup.otto.Bus;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for every test: the backend stand-in on the port of the app's base-URL setting,
 * a device with an ANDROID_ID, and the process-wide state of the app and the IM stand-in cleared,
 * as a fresh process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** An IM callback that ignores the outcome. */
    protected static final TIMCallBack QUIET = new TIMCallBack() {
        @Override
        public void onError(int code, String desc) {
        }

        @Override
        public void onSuccess() {
        }
    };

    protected BackendServer backend;

    @Before
    public void startHost() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f1c2a9e7b3d4c60");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric makes manifest providers on first use; Picasso.get() needs its own at start.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.lorrelio.sniper.com.squareup.picasso").close();
        clearStatic(UserInfoFromService.class, "instance");
        clearStatic(UserInfoCache.class, "instance");
        clearStatic(LocationUtils.class, "instance");
        clearStatic(MyApplication.class, "paramsCache");
        MyApplication.pushCount = 0;
        // Screens of earlier tests stay registered on the one bus, and would answer this test's events.
        clear(Bus.class, BusProvider.getInstance(), "handlersByType");
        clear(Bus.class, BusProvider.getInstance(), "producersByType");
        clearStatic(ImLocalStore.class, "profiles");
        clearStatic(ImLocalStore.class, "conversations");
        clearStatic(ImLocalStore.class, "waiting");
        Field loginUser = TIMManager.class.getDeclaredField("loginUser");
        loginUser.setAccessible(true);
        loginUser.set(TIMManager.getInstance(), "");
        MyApplication.activities.clear();
        backend = new BackendServer();
        backend.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
    }

    @After
    public void stopHost() {
        backend.stop();
    }

    /** A GET on the backend stand-in, as the app sends it; answers the reply's JSON. */
    protected static JSONObject get(String pathAndQuery, String token) throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.base_url) + pathAndQuery
                + (token == null ? "" : (pathAndQuery.contains("?") ? "&" : "?") + "token=" + token);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** Signs a number up by SMS code; a name, gender and looking-for complete the profile. Answers {token, user}. */
    protected JSONObject signUp(String phone, String name, String gender, String lookingFor) throws Exception {
        get("login?phone=" + phone, null);
        JSONObject data = get("login?phone=" + phone + "&code=" + backend.lastSmsCode(phone), null).getJSONObject("data");
        if (name != null) {
            get("updateInfo?name=" + name + "&gender=" + gender + "&lookingFor=" + lookingFor + "&birthYear=1995",
                    data.getString("token"));
            data.put("user", get("userInfo", data.getString("token")).getJSONObject("data"));
        }
        return data;
    }

    /** Keeps a signed-in session on the device as the app does after a sign-in: token, IM identity, profile. */
    protected static void keepSession(JSONObject data) throws Exception {
        JSONObject user = data.getJSONObject("user");
        UserInfoFromService.getInstance().setToken(data.getString("token"));
        TLSService.getInstance().login(user.getString("imUsername"), user.getString("imPassword"));
        SaveUserInfoUtils.saveUserInfo(new Gson().fromJson(user.toString(), UserProfile.class));
    }

    /** A file posted to the backend's multipart endpoint as form part "file", as another device of its user sends it. */
    protected static JSONObject upload(String path, String token, String name, byte[] bytes) throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.base_url) + path + "?token=" + token;
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name,
                RequestBody.create(MediaType.parse(name.endsWith(".mp4") ? "video/mp4" : "image/png"), bytes)).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A small picture, as a PNG file holds it. */
    protected static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A condition on the screens or the backend. */
    protected interface Check {
        boolean holds() throws Exception;
    }

    /** Like waitFor, but the clock runs too: timers, animations and image loads wait on it. */
    protected static void settle(Check condition) {
        try {
            long end = System.currentTimeMillis() + 15000;
            while (!condition.holds() && System.currentTimeMillis() < end) {
                pass(50);
            }
            assertTrue("condition not met in time", condition.holds());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the clock run for the given time, the app's threads and the backend answering meanwhile. */
    protected static void pass(int millis) {
        for (int t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, as the app's threads and server answer. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        clear(type, null, name);
    }

    private static void clear(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(owner);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            field.set(owner, null);
        }
    }
}
