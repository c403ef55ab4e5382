/*
 * Converts between Base64 text and bytes in two directions. Language pack lines are read from
 * assets as text and decoded one at a time into cache files, and raw bytes are encoded into
 * one-line strings for SharedPreferences. The methods share no state; writeToCache takes a line
 * exactly as readAssetLines returns it.
 */
package net.melvotor.speakingclock;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The language packs' clips and the stored background list. A pack (assets/lang/KEY.lang) holds
 * one clip a line, Base64-encoded; the stored list is Base64 as well. No other encoding.
 */
public class SecureAssets {

    /**
     * The asset's lines in order; the lines read so far (none for a missing asset) on error.
     */
    public static ArrayList<String> readAssetLines(Context context, String assetPath) {
        ArrayList<String> lines = new ArrayList<>();
        // Try-with-resources closes the reader both after the last line and when open or readLine
        // throws, so on an error the list holds whatever was read before it.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(assetPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Writes the clip that line holds to the cache file for lang and index and returns its
     * absolute path. On a write error the path is returned all the same, and the player reports
     * the missing file when it comes to it.
     */
    public String writeToCache(Context context, String lang, int index, String line) {
        // The name depends only on lang and index, so writing the same clip again overwrites the
        // earlier file instead of adding one; for example "en" and 4 give clip_en_4 in the cache
        // directory.
        File file = new File(context.getCacheDir(), "clip_" + lang + "_" + index);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only IOException is caught here; a line that is not valid Base64 makes decode throw
            // IllegalArgumentException out of this method.
            out.write(Base64.decode(line, Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * The bytes as a string to store in SharedPreferences; PreferenceCodec.decode reverses it.
     */
    public String encryptToString(Context context, byte[] data) {
        // NO_WRAP keeps the result on one line with no trailing newline, and Base64.DEFAULT
        // decoding, as used by PreferenceCodec, reads it back.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
