/*
 * Checks L: a language is set by name or by code, keys match in any case, an unknown language
 * falls back to English, and an unknown key comes back as itself.
 */
package com.talmezo.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LTest {
    @Test
    public void textFollowsTheLanguageWithEnglishForTheRest() {
        L.setLanguage("french");
        assertEquals("fr", L.getLanguage());
        assertEquals("Réussi!", L.getText("SUCCESS"));
        L.setLanguage("es");
        assertEquals("¡Correcto!!", L.getText("success"));
        L.setLanguage("german");
        assertEquals("en", L.getLanguage());
        assertEquals("Success!", L.getText("success"));
        assertEquals("nokey", L.getText("nokey"));
    }
}
