/*
 * Turns a stored preference string back into text by Base64-decoding it and reading the resulting
 * bytes as UTF-8; the context argument is not used.
 */
package net.melvotor.speakingclock;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reads back a string stored by SecureAssets.encryptToString.
 */
public class PreferenceCodec {
    public String decode(Context context, String stored) {
        return new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
