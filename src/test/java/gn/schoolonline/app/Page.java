/*
 * Plays the page's script: launches MainActivity as Android starts the app, posts the script's
 * JSON messages to the bridge's androidBridge interface and reads the answers the bridge sends back
 * to the page.
 */
package gn.schoolonline.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Supplier;

final class Page {
    final MainActivity activity;
    private final ShadowWebView webView;
    private final MessageHandler androidBridge;
    private int callbacks;

    Page() {
        try {
            // FileProvider caches its roots by authority across tests, each of which has its own
            // cache folder.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("gn.schoolonline.app");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView view = activity.getBridge().getWebView();
        webView = shadowOf(view);
        androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Posts one call as the script does and returns its callback id. */
    String post(String pluginId, String methodName, JSObject options) {
        String callbackId = "cb" + (++callbacks);
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options);
        androidBridge.postMessage(message.toString());
        return callbackId;
    }

    /** The message window.Capacitor.fromNative received for this call: success, data, error. */
    JSONObject answer(String callbackId) {
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        String js = await(() -> {
            String last = webView.getLastEvaluatedJavascript();
            return last != null && last.contains(marker) ? last : null;
        });
        try {
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    JSONObject call(String pluginId, String methodName, JSObject options) {
        return answer(post(pluginId, methodName, options));
    }

    /** Idles the main looper until the plugin's threads have produced a value. */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("nothing came within 10 s");
        return null;
    }
}
