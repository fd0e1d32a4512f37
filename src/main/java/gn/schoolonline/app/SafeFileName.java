/*
 * Static rules for the allowed kinds, their MIME type and extension, the size limit, error texts
 * and turning a requested name into a file name.
 */
package gn.schoolonline.app;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Règles de nommage et de taille des fichiers enregistrés. */
final class SafeFileName {
    /** Plafond : au-delà, la sauvegarde se fait depuis l'ordinateur. */
    static final long MAX_BYTES = 50L * 1024 * 1024;
    /**
     * Counted in UTF-8 bytes, extension included.
     */
    static final int MAX_NAME_BYTES = 200;
    static final String TOO_LARGE =
        "Fichier trop volumineux pour le téléphone : faites cette sauvegarde depuis l'ordinateur.";

    private SafeFileName() {
    }

    /**
     * null for any other kind, which callers treat as not allowed.
     */
    static String mimeType(String kind) {
        if ("pdf".equals(kind)) return "application/pdf";
        if ("sobak".equals(kind)) return "application/octet-stream";
        if ("xlsx".equals(kind)) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return null;
    }

    static String extension(String kind) {
        if ("pdf".equals(kind)) return ".pdf";
        if ("sobak".equals(kind)) return ".sobak";
        if ("xlsx".equals(kind)) return ".xlsx";
        return null;
    }

    /** Motif lisible d'un échec : ne jamais renvoyer un null ou une chaîne vide à l'utilisateur. */
    static String reason(Throwable t) {
        // Checked first, since its message may be missing.
        if (t instanceof OutOfMemoryError) {
            return "mémoire du téléphone insuffisante";
        }
        String message = t == null ? null : t.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "erreur inattendue" + (t == null ? "" : " (" + t.getClass().getSimpleName() + ")");
        }
        return message;
    }

    static String clean(String requested, String kind) {
        String extension = extension(kind);
        if (extension == null) {
            throw new IllegalArgumentException("Type de fichier non autorisé : " + kind);
        }
        String base = requested == null ? "" : requested;
        // Avant toute regex : on borne la longueur en préservant les paires de substitution.
        if (base.length() > 1000) {
            base = base.substring(0, Character.isHighSurrogate(base.charAt(999)) ? 999 : 1000);
        }
        // Removes control, format and line-separator characters, turns path and reserved
        // characters into underscores and collapses whitespace.
        base = base
            .replaceAll("[\\p{Cc}\\p{Cf}\\u2028\\u2029]", "")
            .replaceAll("[/\\\\:*?\"<>|]", "_")
            .replaceAll("\\s+", " ")
            .trim();
        // Case-insensitive, so "Bulletin.PDF" becomes "Bulletin" and gets ".pdf" back below.
        if (base.toLowerCase(Locale.ROOT).endsWith(extension)) {
            base = base.substring(0, base.length() - extension.length());
        }
        // Drops one code point at a time; 100 "é" (200 bytes) plus ".pdf" is 204, so two go,
        // leaving 196 + 4 = 200.
        while (!base.isEmpty() && (base + extension).getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
            base = base.substring(0, base.offsetByCodePoints(base.length(), -1));
        }
        // Runs after truncation, which can expose trailing dots or spaces.
        base = base.replaceAll("^[.\\s]+", "").replaceAll("[.\\s]+$", "");
        return (base.isEmpty() ? "School Online" : base) + extension;
    }

    static boolean allowedSize(long totalSize) {
        // Range is 0 to 52,428,800 inclusive.
        return totalSize >= 0 && totalSize <= MAX_BYTES;
    }
}
