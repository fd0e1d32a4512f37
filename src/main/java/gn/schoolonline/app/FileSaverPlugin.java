/*
 * Receives a file from the script as base64 chunks, stages it in a cache file, then either writes
 * it to a document the user picks in the system create-document window or opens a PDF in another
 * app. The sequence is begin (token plus empty staging file with a declared size), append for each
 * chunk, then save or open; discard abandons a token. The staged map is shared between the bridge
 * thread and the single io thread, which runs all disk work in order. The saving flag allows one
 * picker at a time, and saveResult copies the staged bytes, removing the document on any failure.
 */
package gn.schoolonline.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Enregistre et affiche des fichiers (PDF, sauvegarde .sobak, Excel) sur le téléphone,
 * en chunks acceptés par le pont JavaScript de Capacitor.
 *
 * Les chunks sont écrits dans un fichier de travail unique sous « outgoing », jamais
 * empilés en mémoire. L'écriture vers l'URI choisie par l'utilisateur est TOUJOURS
 * tronquante : on n'ajoute jamais par-dessus un contenu existant.
 */
@CapacitorPlugin(name = "FileSaver")
public class FileSaverPlugin extends Plugin {

    private static final String TAG = "FileSaver";
    private static final String LEFTOVER =
        " Un fichier vide ou incomplet a pu rester à l'emplacement choisi : supprimez-le.";
    private static final String STAGING = "outgoing";
    private static final String DOCUMENTS = "documents";
    /**
     * Six hours (21,600,000 ms); purgeDocuments removes opened-document folders older than this on
     * load and before each open.
     */
    private static final long DOCUMENTS_TTL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Counted after expired tokens are dropped; begin rejects once three entries remain.
     */
    private static final int MAX_STAGED = 3;
    /**
     * Ten minutes (600,000 ms); begin drops older tokens, but only when no save picker is open.
     */
    private static final long STAGED_TTL_MS = 10L * 60L * 1000L;
    // Chunk base64 maximal accepté (≈ 768 Ko de données) par appel.
    private static final int MAX_CHUNK_CHARS = 1 << 20;

    /**
     * One thread, so disk tasks run one at a time in submission order; appends for a token apply
     * in the order they were received.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Concurrent because the bridge thread removes entries while io tasks add and read them.
     */
    private final Map<String, Staged> staged = new ConcurrentHashMap<>();
    /**
     * Set by compareAndSet in save; reset by save's own failure paths or by saveResult.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);

    /** Exécute une écriture sur disque hors du thread pont, avec un échec toujours explicite. */
    private void run(final PluginCall call, final String failure, final Runnable work) {
        // The outer catch handles execute itself throwing, as after handleOnDestroy shut io down;
        // the inner one handles work that throws. On its normal path, work must resolve or reject
        // the call itself.
        try {
            io.execute(() -> {
                try {
                    work.run();
                } catch (Throwable t) {
                    Logger.error(TAG, failure, t);
                    call.reject(failure + " : " + SafeFileName.reason(t));
                }
            });
        } catch (Throwable t) {
            call.reject(failure + " : " + SafeFileName.reason(t));
        }
    }

    private File dir(File parent, String name) {
        File d = new File(parent, name);
        // The directory is returned even if mkdirs fails; creating a file in it then fails and is
        // reported by the caller.
        if (!d.exists() && !d.mkdirs()) {
            Logger.warn(TAG, "Dossier impossible à créer : " + name);
        }
        return d;
    }

    private File cache(String name) {
        return dir(getContext().getCacheDir(), name);
    }

    @Override
    public void load() {
        // No token in the fresh map can refer to files already under outgoing, so all of them are
        // deleted before expired documents are purged.
        io.execute(() -> {
            File[] leftovers = cache(STAGING).listFiles();
            if (leftovers != null) {
                for (File leftover : leftovers) {
                    deleteQuietly(leftover);
                }
            }
            purgeDocuments();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Queued tasks still run; later submissions through run are refused and rejected.
        io.shutdown();
    }

    private void purgeDocuments() {
        long cutoff = System.currentTimeMillis() - DOCUMENTS_TTL_MS;
        File[] entries = cache(DOCUMENTS).listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            // lastModified returns 0 for an entry it cannot read, so such an entry counts as
            // expired.
            if (entry.lastModified() < cutoff) {
                deleteTree(entry);
            }
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; listFiles is null for
     * a plain file, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        deleteQuietly(file);
    }

    static void deleteQuietly(File file) {
        if (file.exists() && !file.delete()) {
            Logger.warn(TAG, "Fichier temporaire impossible à supprimer : " + file.getName());
        }
    }

    private void drop(String token) {
        // Removing synchronously makes later lookups miss at once, while the file deletion is
        // queued behind any io task still using it.
        Staged s = staged.remove(token);
        if (s != null) {
            io.execute(() -> deleteQuietly(s.file));
        }
    }

    @PluginMethod
    public void begin(PluginCall call) {
        String kind = call.getString("kind", "");
        // optLong : absent ou illisible = -1, rejeté ci-dessous sans lever.
        long totalSize = call.getData().optLong("size", -1L);
        // Only pdf, sobak and xlsx pass; the same kind later chooses the MIME type and the
        // extension.
        if (SafeFileName.mimeType(kind) == null) {
            call.reject("Type de fichier non autorisé sur le téléphone.");
            return;
        }
        // Also catches the -1 given when size is missing.
        if (totalSize <= 0) {
            call.reject("Fichier vide : rien à enregistrer.");
            return;
        }
        // Upper bound is 50 MiB, 52,428,800 bytes.
        if (!SafeFileName.allowedSize(totalSize)) {
            call.reject(SafeFileName.TOO_LARGE);
            return;
        }
        long cutoff = System.currentTimeMillis() - STAGED_TTL_MS;
        for (Map.Entry<String, Staged> entry : staged.entrySet()) {
            // Skipped while saving is true, so the token behind an open picker is never expired
            // here.
            if (entry.getValue().created < cutoff && !saving.get()) {
                drop(entry.getKey());
            }
        }
        if (staged.size() >= MAX_STAGED) {
            call.reject("Trop de fichiers en préparation : attendez la fin du précédent, puis recommencez.");
            return;
        }
        run(call, "Préparation du fichier impossible sur le téléphone", () -> {
            // The token is only a map key; the staging path always comes from the Staged entry,
            // never from a string sent by the script.
            String token = UUID.randomUUID().toString();
            File target = new File(cache(STAGING), token);
            try {
                if (!target.createNewFile()) {
                    throw new IOException("dépôt déjà existant");
                }
            } catch (IOException e) {
                deleteQuietly(target);
                call.reject("Préparation du fichier impossible sur le téléphone : " + SafeFileName.reason(e));
                return;
            }
            // Added only after the file exists, so append never finds an entry without its file.
            staged.put(token, new Staged(target, kind, totalSize));
            JSObject result = new JSObject();
            result.put("token", token);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void append(PluginCall call) {
        String token = call.getString("token", "");
        String data = call.getString("data", "");
        // Checked before decoding: a chunk of 1,048,576 characters decodes to at most 786,432
        // bytes. An oversize chunk drops the whole token, so the script must restart at begin.
        if (data.length() > MAX_CHUNK_CHARS) {
            drop(token);
            call.reject(SafeFileName.TOO_LARGE);
            return;
        }
        run(call, "Préparation du fichier impossible sur le téléphone", () -> {
            Staged s = staged.get(token);
            if (s == null) {
                call.reject("Fichier en préparation introuvable : recommencez.");
                return;
            }
            try {
                // Invalid base64 throws IllegalArgumentException, handled below like a write
                // failure.
                byte[] chunk = Base64.decode(data, Base64.DEFAULT);
                // Example: expected 1000, written 800, chunk 300 gives 1100, rejected before
                // writing, so the staging file never exceeds the declared size.
                if (s.written + chunk.length > s.expected
                        || !SafeFileName.allowedSize(s.written + chunk.length)) {
                    throw new IllegalStateException(SafeFileName.TOO_LARGE);
                }
                // Append mode builds up the staging file; only the final document is written
                // truncating.
                try (OutputStream out = new FileOutputStream(s.file, true)) {
                    out.write(chunk);
                }
                // Counted only after the write succeeded; complete reads it on the bridge thread.
                s.written += chunk.length;
                call.resolve();
            } catch (Throwable t) {
                // Any failure ends the upload; an IllegalStateException already holds the user
                // message and is passed through unchanged.
                staged.remove(token);
                deleteQuietly(s.file);
                call.reject(t instanceof IllegalStateException
                    ? t.getMessage()
                    : "Préparation du fichier impossible sur le téléphone : " + SafeFileName.reason(t));
            }
        });
    }

    @PluginMethod
    public void discard(PluginCall call) {
        // An empty or unknown token does nothing and still resolves.
        drop(call.getString("token", ""));
        call.resolve();
    }

    /** Résout le dépôt prêt ; sinon rejette, le jette et renvoie null. */
    private Staged complete(PluginCall call, String token) {
        // The script must await every append first; a chunk still queued on io leaves written
        // below expected and the upload is dropped.
        Staged s = staged.get(token);
        if (s == null) {
            call.reject("Fichier en préparation introuvable : recommencez.");
            return null;
        }
        if (s.written != s.expected) {
            drop(token);
            call.reject("Fichier incomplet : recommencez.");
            return null;
        }
        return s;
    }

    @PluginMethod
    public void save(PluginCall call) {
        String token = call.getString("token", "");
        // Every path after a successful swap must reset the flag: the null return here, the catch,
        // or saveResult.
        if (!saving.compareAndSet(false, true)) {
            call.reject("Une fenêtre d'enregistrement est déjà ouverte.");
            return;
        }
        try {
            Staged s = complete(call, token);
            if (s == null) {
                saving.set(false);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(SafeFileName.mimeType(s.kind));
            // clean throws for an unknown kind, which the catch below turns into a rejection.
            intent.putExtra(Intent.EXTRA_TITLE, SafeFileName.clean(call.getString("filename"), s.kind));
            // The entry stays in the map; saveResult reads the token back from the saved call.
            startActivityForResult(call, intent, "saveResult");
        } catch (RuntimeException e) {
            // La fenêtre n'a pas pu s'ouvrir : on libère le verrou et le dépôt.
            saving.set(false);
            drop(token);
            call.reject("La fenêtre « Enregistrer sous » n'a pas pu s'ouvrir sur ce téléphone : "
                + SafeFileName.reason(e));
        }
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        // Cleared first so a new save can start whatever happens below.
        saving.set(false);
        try {
            Intent data = result.getData();
            Uri target = data == null ? null : data.getData();
            boolean chosen = result.getResultCode() == Activity.RESULT_OK;
            // With no call, or one whose callback id is "-1", nothing can be answered, so a
            // document the picker created is removed.
            if (call == null || "-1".equals(call.getCallbackId())) {
                // Appel orphelin : si un document arrive quand même, on nettoie.
                if (chosen && target != null) {
                    io.execute(() -> deleteDocument(target));
                }
                return;
            }
            String token = call.getString("token", "");
            // Cancelling resolves with saved false instead of rejecting.
            if (!chosen) {
                drop(token);
                JSObject cancelled = new JSObject();
                cancelled.put("saved", false);
                call.resolve(cancelled);
                return;
            }
            if (target == null) {
                drop(token);
                call.reject("Le téléphone n'a indiqué aucun emplacement : fichier non enregistré.");
                return;
            }
            // Removed before copying, so a discard or expiry cannot delete the staging file
            // mid-copy.
            Staged s = staged.remove(token);
            // The picker has already created the document, so a missing or incomplete upload
            // leaves an empty file that is deleted.
            if (s == null || s.written != s.expected) {
                if (s != null) {
                    io.execute(() -> deleteQuietly(s.file));
                }
                io.execute(() -> deleteDocument(target));
                call.reject("Fichier en préparation introuvable ou incomplet : recommencez.");
                return;
            }
            // Copy runs on io; writeDocument answers the call itself.
            run(call, "Enregistrement impossible à cet emplacement", () -> writeDocument(call, s, target));
        } catch (Throwable t) {
            Logger.error(TAG, "Retour de la fenêtre d'enregistrement", t);
            if (call != null) {
                call.reject("Enregistrement impossible : " + SafeFileName.reason(t));
            }
        }
    }

    /**
     * Écrit le dépôt vers l'URI choisie. Toujours tronquante (jamais en append) : si quoi que
     * ce soit échoue après l'ouverture du flux, on nettoie, on tente de supprimer/vider le
     * document et l'on informe explicitement si un fichier a pu rester.
     */
    private void writeDocument(PluginCall call, Staged s, Uri target) {
        // Both streams are closed before the catch and finally run, so the document is closed when
        // deleteDocument reaches it.
        try (InputStream in = new FileInputStream(s.file);
             OutputStream out = openTruncating(target)) {
            long copied = copy(in, out);
            // Example: expected 5000 but 4096 copied, so it throws and the document is removed.
            if (copied != s.expected) {
                // Flux tronqué/étendu sans exception de l'écrivain : inacceptable, on annule.
                throw new IOException("fichier écrit incomplet (" + copied + " octets sur " + s.expected + ")");
            }
        } catch (Throwable t) {
            // LEFTOVER is added whenever deletion fails, even when the file could be emptied.
            boolean removed = deleteDocument(target);
            call.reject("Enregistrement impossible à cet emplacement : " + SafeFileName.reason(t)
                + (removed ? "" : LEFTOVER));
            return;
        } finally {
            // Runs on every outcome; the entry already left the map in saveResult.
            deleteQuietly(s.file);
        }
        JSObject result = new JSObject();
        result.put("saved", true);
        call.resolve(result);
    }

    /** Ouvre l'emplacement choisi en écriture tronquante. */
    private OutputStream openTruncating(Uri target) throws IOException {
        // Only these two exceptions trigger the fallback; any IOException from the first open
        // propagates.
        OutputStream out;
        try {
            // « wt » : écriture avec troncature explicite.
            out = getContext().getContentResolver().openOutputStream(target, "wt");
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            // « wt » refusé par ce fournisseur : repli sur « w ».
            out = getContext().getContentResolver().openOutputStream(target, "w");
        }
        // openOutputStream may return null instead of throwing.
        if (out == null) {
            throw new IOException("emplacement inaccessible");
        }
        return out;
    }

    /**
     * True only when the provider deleted the document; an emptied one still returns false so the
     * caller warns.
     */
    private boolean deleteDocument(Uri target) {
        try {
            if (DocumentsContract.deleteDocument(getContext().getContentResolver(), target)) {
                return true;
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Document non supprimé : " + e.getMessage());
        }
        // Nettoyage de repli : à défaut de pouvoir supprimer, on le vide pour qu'il ne soit
        // jamais un fichier corrompu réutilisable.
        try (OutputStream out = getContext().getContentResolver().openOutputStream(target, "wt")) {
            // Opening with "wt" is what empties the file; the stream is closed without writing.
            Logger.warn(TAG, "Document vidé faute de pouvoir le supprimer : " + target);
        } catch (Exception e) {
            Logger.warn(TAG, "Document ni supprimé ni vidé : " + e.getMessage());
        }
        return false;
    }

    /**
     * Copies in 64 KiB blocks until read signals end of stream and returns the byte count that
     * writeDocument compares with the declared size.
     */
    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }

    @PluginMethod
    public void open(PluginCall call) {
        String token = call.getString("token", "");
        // complete has already rejected a missing or incomplete upload.
        Staged s = complete(call, token);
        if (s == null) {
            return;
        }
        // From here the staging file belongs to this call alone.
        staged.remove(token);
        // A finished non-PDF upload is discarded, not kept for a later save.
        if (!"pdf".equals(s.kind)) {
            io.execute(() -> deleteQuietly(s.file));
            call.reject("Seuls les PDF s'ouvrent dans une autre application.");
            return;
        }
        // Cleaned on the bridge thread; kind is pdf here, so clean does not throw.
        String name = SafeFileName.clean(call.getString("filename"), s.kind);
        run(call, "Ouverture du fichier impossible", () -> {
            purgeDocuments();
            // A new UUID folder per open lets the same name repeat, and deleteTree on failure
            // removes only this folder.
            File dir = dir(cache(DOCUMENTS), UUID.randomUUID().toString());
            File document = new File(dir, name);
            try {
                // Rejects any name whose canonical parent is not the new folder.
                if (!dir.getCanonicalPath().equals(document.getParentFile().getCanonicalPath())) {
                    throw new IOException("nom de fichier refusé");
                }
                // rename = liaison atomique du dépôt ; repli copie si inter-systèmes.
                if (!s.file.renameTo(document)) {
                    try (InputStream in = new FileInputStream(s.file);
                         OutputStream out = new FileOutputStream(document)) {
                        copy(in, out);
                    }
                }
                // getUriForFile throws IllegalArgumentException when no provider with this
                // authority covers the file, caught below.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", document);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, SafeFileName.mimeType(s.kind));
                // The read grant lets the viewer open the content URI; NEW_TASK permits starting
                // from a non-Activity context.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                // The opened copy stays until a later purge finds it older than six hours.
                call.resolve();
            } catch (ActivityNotFoundException e) {
                deleteTree(dir);
                call.reject("Aucune application ne peut ouvrir ce PDF sur ce téléphone : installez un lecteur de PDF.");
            } catch (Throwable t) {
                deleteTree(dir);
                call.reject("Ouverture du fichier impossible : " + SafeFileName.reason(t));
            } finally {
                deleteQuietly(s.file);
            }
        });
    }

    /** Dépôt en cours de réception. */
    private static final class Staged {
        final File file;
        final String kind;
        /**
         * Declared size from begin: an upper bound in append and the exact target for complete and
         * writeDocument.
         */
        final long expected;
        /**
         * Fixed at construction; begin compares it with the ten-minute cutoff.
         */
        final long created = System.currentTimeMillis();
        /**
         * Changed only on io but read on the bridge thread by complete.
         */
        volatile long written;

        Staged(File file, String kind, long expected) {
            this.file = file;
            this.kind = kind;
            this.expected = expected;
        }
    }
}
