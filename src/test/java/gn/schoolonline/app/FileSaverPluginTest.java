/*
 * Drives the FileSaver plugin through Page as the page's script does: begin with a kind and a size
 * returns a token, append sends the bytes as base64 chunks under that token, and save, open or
 * discard then use it. The tests check the picker and viewer intents, the bytes that reach the
 * picked document or the FileProvider URI, the exact French rejection messages, and that the
 * staging folder "outgoing" under the cache ends up empty once an upload is finished, cancelled or
 * failed.
 */
package gn.schoolonline.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileSaverPluginTest {
    /**
     * Pure ASCII, so 38 bytes, which upload sends as chunks of 16, 16 and 6.
     */
    private static final byte[] PDF = "%PDF-1.4 bulletin du premier trimestre".getBytes(StandardCharsets.UTF_8);

    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    /**
     * Reads the arguments as alternating key and value, so callers pass an even count with a
     * String at each even index.
     */
    private static JSObject options(Object... pairs) {
        JSObject options = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    private JSONObject call(String method, Object... pairs) {
        return page.call("FileSaver", method, options(pairs));
    }

    /**
     * Asserts the call failed before reading its message; the whole answer is the assertion text,
     * so a wrong success shows what came back.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private String begin(String kind, long size) throws Exception {
        return call("begin", "kind", kind, "size", size).getJSONObject("data").getString("token");
    }

    /** begin, then the bytes in chunks of at most 16, as the script sends them. */
    private String upload(String kind, byte[] bytes) throws Exception {
        // The declared size is the exact byte count, which later lets save and open tell a
        // complete upload from an incomplete one.
        String token = begin(kind, bytes.length);
        for (int from = 0; from < bytes.length; from += 16) {
            // For 38 bytes the ranges are [0,16), [16,32) and [32,38); Math.min keeps the last
            // chunk from running past the end.
            byte[] chunk = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + 16));
            // NO_WRAP keeps each base64 chunk on one line with no trailing newline.
            JSONObject appended = call("append", "token", token, "data", Base64.encodeToString(chunk, Base64.NO_WRAP));
            assertTrue(appended.toString(), appended.getBoolean("success"));
        }
        return token;
    }

    private File[] staging() {
        return new File(page.activity.getCacheDir(), "outgoing").listFiles();
    }

    private IntentForResult picker() {
        // The picker is started by the plugin after the save call, so await idles the main looper
        // until the shadow reports an activity started for result.
        return Page.await(() -> shadowOf(page.activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveWritesExactlyTheSentBytesOverThePickedDocument() throws Exception {
        String token = upload("pdf", PDF);
        // Posted rather than called, since save answers only once the picker returns; the name is
        // expected trimmed, with ':' and '/' turned into '_' and the extension lowercased, giving
        // "Bulletin_ T1_2024.pdf".
        String saving = page.post("FileSaver", "save", options("token", token, "filename", " Bulletin: T1/2024.PDF "));
        IntentForResult picker = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        assertEquals("Bulletin_ T1_2024.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // While the picker is open, a second save on the same token is refused at once.
        assertEquals("Une fenêtre d'enregistrement est déjà ouverte.", error(call("save", "token", token)));

        File document = new File(page.activity.getFilesDir(), "choisi.pdf");
        // The picked document starts three times longer than the PDF and filled with 'x', so the
        // byte comparison below proves the write truncates instead of leaving a tail of old bytes.
        byte[] longer = new byte[PDF.length * 3];
        Arrays.fill(longer, (byte) 'x');
        Files.write(document.toPath(), longer);
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));

        assertTrue(page.answer(saving).getJSONObject("data").getBoolean("saved"));
        assertArrayEquals(PDF, Files.readAllBytes(document.toPath()));
        // Staging removal may finish after the answer, so it is polled rather than checked once.
        assertEquals(0, Page.await(() -> staging().length == 0 ? 0 : null).intValue());
    }

    @Test
    public void cancelledPickerAnswersNotSavedAndDropsTheUpload() throws Exception {
        // The kind alone sets the MIME type and extension, even though the bytes are a PDF;
        // "Notes" gains ".xlsx".
        String token = upload("xlsx", PDF);
        String saving = page.post("FileSaver", "save", options("token", token, "filename", "Notes"));
        IntentForResult picker = picker();
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", picker.intent.getType());
        assertEquals("Notes.xlsx", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        assertFalse(page.answer(saving).getJSONObject("data").getBoolean("saved"));
        // A cancelled save also drops the upload, so its token is unknown afterwards.
        assertEquals("Fichier en préparation introuvable : recommencez.", error(call("save", "token", token)));
    }

    @Test
    public void openHandsThePdfToAViewerThroughTheFileProvider() throws Exception {
        String token = upload("pdf", PDF);
        // "Relevé <T1>" must become "Relevé _T1_.pdf": the angle brackets are replaced while the
        // accented letter is kept.
        assertTrue(call("open", "token", token, "filename", "Relevé <T1>").getBoolean("success"));

        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        assertEquals("gn.schoolonline.app.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Relevé _T1_.pdf"));
        try (InputStream in = page.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
        // Open copies the file into one subfolder of "documents" and removes it from staging, as
        // the counts below require.
        File[] opened = new File(page.activity.getCacheDir(), "documents").listFiles();
        assertEquals(1, opened.length);
        assertTrue(new File(opened[0], "Relevé _T1_.pdf").isFile());
        assertEquals(0, staging().length);
    }

    @Test
    public void openRejectsANonPdfAndAMissingViewer() throws Exception {
        // begin accepts the kind "sobak", but open accepts only PDFs.
        assertEquals("Seuls les PDF s'ouvrent dans une autre application.",
            error(call("open", "token", upload("sobak", PDF), "filename", "Sauvegarde")));

        // With activity checking on, Robolectric's startActivity fails when nothing resolves the
        // intent, which stands for a phone without a PDF reader; the failed open must leave
        // nothing under "documents".
        shadowOf(page.activity.getApplication()).checkActivities(true);
        assertEquals("Aucune application ne peut ouvrir ce PDF sur ce téléphone : installez un lecteur de PDF.",
            error(call("open", "token", upload("pdf", PDF), "filename", "Bulletin")));
        assertEquals(0, new File(page.activity.getCacheDir(), "documents").listFiles().length);
    }

    @Test
    public void discardForgetsTheTokenAndItsStagingFile() throws Exception {
        String token = upload("pdf", PDF);
        assertEquals(1, staging().length);
        assertTrue(call("discard", "token", token).getBoolean("success"));
        // After discard the token is unknown to append as well, and its staging file is gone.
        assertEquals("Fichier en préparation introuvable : recommencez.",
            error(call("append", "token", token, "data", "AAAA")));
        assertEquals(0, staging().length);
    }

    @Test
    public void beginRejectsKindsSizesAndAFourthUpload() throws Exception {
        // A missing size counts as an empty file, one byte over MAX_BYTES is too large, and three
        // uploads of exactly MAX_BYTES are accepted, so the limit is inclusive and a fourth open
        // upload is refused whatever its size.
        assertEquals("Type de fichier non autorisé sur le téléphone.", error(call("begin", "kind", "docx", "size", 10)));
        assertEquals("Fichier vide : rien à enregistrer.", error(call("begin", "kind", "pdf")));
        assertEquals(SafeFileName.TOO_LARGE, error(call("begin", "kind", "pdf", "size", SafeFileName.MAX_BYTES + 1)));
        for (int i = 0; i < 3; i++) {
            begin("pdf", SafeFileName.MAX_BYTES);
        }
        assertEquals("Trop de fichiers en préparation : attendez la fin du précédent, puis recommencez.",
            error(call("begin", "kind", "pdf", "size", 10)));
    }

    @Test
    public void appendRejectsOversizeChunksExtraBytesAndInvalidBase64() throws Exception {
        // (1 << 20) + 4 gives 1,048,580 base64 characters, a single chunk just over 2^20
        // characters, refused as too large.
        char[] huge = new char[(1 << 20) + 4];
        Arrays.fill(huge, 'A');
        String[] tokens = {begin("pdf", 5), begin("pdf", 5), begin("pdf", 5)};
        assertEquals(SafeFileName.TOO_LARGE, error(call("append", "token", tokens[0], "data", new String(huge))));
        // "AAAAAAAA" decodes to 6 bytes, one more than the 5 declared at begin.
        assertEquals(SafeFileName.TOO_LARGE, error(call("append", "token", tokens[1], "data", "AAAAAAAA")));
        // "A=AA" puts padding in the middle, so decoding fails and only the message prefix is
        // fixed.
        assertTrue(error(call("append", "token", tokens[2], "data", "A=AA"))
            .startsWith("Préparation du fichier impossible sur le téléphone : "));
        // Each failure dropped its upload.
        assertEquals(0, Page.await(() -> staging().length == 0 ? 0 : null).intValue());
    }

    @Test
    public void saveAndOpenRejectAnIncompleteUpload() throws Exception {
        for (String method : new String[] {"save", "open"}) {
            // 100 bytes are declared and none sent; each method refuses the incomplete upload and
            // drops it, so the second call finds no token.
            String token = begin("pdf", 100);
            assertEquals("Fichier incomplet : recommencez.", error(call(method, "token", token, "filename", "x")));
            assertEquals("Fichier en préparation introuvable : recommencez.", error(call(method, "token", token)));
        }
    }
}
