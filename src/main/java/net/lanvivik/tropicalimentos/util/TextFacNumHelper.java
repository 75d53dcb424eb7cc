package net.lanvivik.tropicalimentos.util;

/**
 * The sequence part of an invoice number codest-codemi-N.
 */
public class TextFacNumHelper {

    /**
     * The number zero-padded to 9 digits: 42 gives "000000042".
     */
    public static String getNumeroFactura(int numero) {
        return String.format("%09d", numero);
    }
}
