package com.lorrelio.sniper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.lorrelio.sniper.backend.BackendServer;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.tencent.imsdk.ImLocalStore;
import com.tencent.imsdk.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for every test: the backend stand-in on the port of the app's base-URL setting,
 * a device with an ANDROID_ID, and the process-wide state of the app and the IM stand-in cleared,
 * as a fresh process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer backend;

    @Before
    public void startHost() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f1c2a9e7b3d4c60");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        clearStatic(UserInfoFromService.class, "instance");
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
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            field.set(null, null);
        }
    }
}
