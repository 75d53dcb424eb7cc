package net.lanvivik.tropicalimentos.util;

/**
 * Checks the texts that come from the server's JSON.
 */
public class TextHelper {

    /**
     * True for null, blank, and "null" (org.json's text for a JSON null).
     */
    public static boolean isEmptyData(String data) {
        return data == null || data.trim().isEmpty() || data.trim().equals("null");
    }
}
