/*
 * Static helpers with no shared state: one turns text into a hex MD5 digest, the other places text
 * on the system clipboard.
 */
package com.ralvenia.actx;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TUtils {
    private static final String LogKey = "actx_utils";

    /**
     * The MD5 of the text's UTF-8 bytes as 32 lowercase hex digits, leading zeros kept.
     */
    public static String EncoderByMd5(String str) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Test case: "jk8ssl" hashes to 0000000018e6137ac2caab16074784a6, whose eight leading
        // zeros survive only because of the padding.
        return String.format("%032x", new BigInteger(1, md5.digest(str.getBytes(StandardCharsets.UTF_8))));
    }

    // Coloca o texto como clip principal (texto simples) do Clipboard do Sistema
    public static void CopyToSystem(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is only the clip's label, not its content. A later call replaces this clip.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        Log.v(LogKey, "CopyToSystem-->"+text);
    }
}
