/*
 * Plain JUnit tests of SafeFileName.clean, with no Robolectric runner: reserved characters,
 * whitespace and dots, the byte limit on names, the fallback name and refused kinds.
 */
package gn.schoolonline.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class SafeFileNameTest {

    @Test
    public void cleanReplacesReservedCharactersAndKeepsOneExtension() {
        assertEquals("a_b_c_d_e_f_g_h_i_.pdf", SafeFileName.clean("a/b\\c:d*e?f\"g<h>i|", "pdf"));
        // The run of zero-width space, space, newline and space collapses into one space, and the
        // given extension replaces the uppercase one.
        assertEquals("Notes T1.xlsx", SafeFileName.clean("\tNotes\u200b \n T1.XLSX", "xlsx"));
        assertEquals("école.sobak", SafeFileName.clean("..école. .sobak", "sobak"));
    }

    @Test
    public void cleanCutsWholeCharactersToTheByteLimit() {
        String name = SafeFileName.clean("é".repeat(150), "pdf");
        // "é" takes 2 bytes in UTF-8, so 98 of them (196 bytes) plus ".pdf" (4) make exactly
        // MAX_NAME_BYTES.
        assertEquals("é".repeat(98) + ".pdf", name);
        assertEquals(SafeFileName.MAX_NAME_BYTES, name.getBytes(StandardCharsets.UTF_8).length);
        // Each book emoji is a surrogate pair of 4 UTF-8 bytes, so 49 fit (196 + 4) and no pair is
        // split.
        String emoji = SafeFileName.clean("\uD83D\uDCDA".repeat(60), "pdf");
        assertEquals("\uD83D\uDCDA".repeat(49) + ".pdf", emoji);
    }

    @Test
    public void cleanFallsBackToTheAppNameAndRefusesOtherKinds() {
        assertEquals("School Online.pdf", SafeFileName.clean(null, "pdf"));
        // A name left empty once dots, spaces and the extension are removed falls back like null.
        assertEquals("School Online.pdf", SafeFileName.clean(" ... .pdf", "pdf"));
        try {
            SafeFileName.clean("x", "docx");
            throw new AssertionError("docx accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("Type de fichier non autorisé : docx", expected.getMessage());
        }
    }
}
