package gn.schoolonline.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterPluginTest {
    private static final byte[] APK = "PK\u0003\u0004 nouvelle version".getBytes(StandardCharsets.ISO_8859_1);

    private HttpServer server;
    private Page page;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(APK);
                }
            }
        });
        server.start();
        page = new Page();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private JSONObject install(String path) {
        JSObject options = new JSObject();
        options.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        return page.call("ApkUpdater", "install", options);
    }

    @Test
    public void installHandsTheDownloadedApkToTheSystemInstaller() throws Exception {
        assertTrue(install("/app.apk").getBoolean("success"));

        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("gn.schoolonline.app.fileprovider", installer.getData().getAuthority());
        try (InputStream in = page.activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void aFailedDownloadIsRejectedAndLeavesNoFile() throws Exception {
        assertTrue(install("/app.apk").getBoolean("success"));
        JSONObject answer = install("/absent.apk");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Téléchargement de la mise à jour impossible : le serveur a répondu 404",
            answer.getJSONObject("error").getString("message"));
        assertEquals(0, new File(page.activity.getCacheDir(), "updates").listFiles().length);
    }
}
