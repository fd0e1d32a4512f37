/*
 * Updates the app from an APK that the script points to: install downloads it on the plugin's own
 * io thread into one file under the cache folder "updates", replaced at each install, then hands
 * it to the system package installer through the FileProvider. A failed download leaves no file.
 */
package gn.schoolonline.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Télécharge une mise à jour de l'application et la confie à l'installateur du téléphone. */
@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

    private static final String TAG = "ApkUpdater";
    private static final String UPDATES = "updates";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /** One thread, so downloads never run on the bridge thread and never overlap. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    protected void handleOnDestroy() {
        // A download already queued still runs; a later install is refused and rejected.
        io.shutdown();
    }

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url", "");
        try {
            io.execute(() -> download(call, url));
        } catch (Throwable t) {
            call.reject("Mise à jour impossible : " + SafeFileName.reason(t));
        }
    }

    private void download(PluginCall call, String url) {
        File dir = new File(getContext().getCacheDir(), UPDATES);
        File apk = new File(dir, "update.apk");
        HttpURLConnection connection = null;
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("dossier des mises à jour impossible à créer");
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("le serveur a répondu " + status);
            }
            // Écriture tronquante : le fichier d'une mise à jour précédente est remplacé.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(apk, false)) {
                FileSaverPlugin.copy(in, out);
            }
        } catch (Throwable t) {
            Logger.error(TAG, "Téléchargement de la mise à jour", t);
            FileSaverPlugin.deleteQuietly(apk);
            call.reject("Téléchargement de la mise à jour impossible : " + SafeFileName.reason(t));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        try {
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("Aucun installateur d'applications n'est disponible sur ce téléphone.");
        } catch (Throwable t) {
            call.reject("Installation de la mise à jour impossible : " + SafeFileName.reason(t));
        }
    }
}
