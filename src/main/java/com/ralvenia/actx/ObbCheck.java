/*
 * Hashes the expansion file and compares the result with the first token of its .md5 neighbour.
 * Every failure, from a missing file to any exception, yields false rather than throwing.
 */
package com.ralvenia.actx;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Scanner;

/**
 * Tells whether the main APK expansion file, main.<versionCode>.<packageName>.obb in the app's OBB
 * folder, is present and matches the digest beside it in the same name plus ".md5", written as
 * md5sum writes it: the hex digest first.
 */
public class ObbCheck {
    private static final String LogKey = "obb_check";

    public static boolean checkMd5(Context context) {
        try {
            // With version code 1 and package com.ralvenia.actx, the name built below is
            // main.1.com.ralvenia.actx.obb, so each new version code needs its own file.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            File obb = new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
            File md5File = new File(obb.getPath() + ".md5");
            if (!obb.isFile() || !md5File.isFile()) {
                Log.e(LogKey, "missing " + obb.getPath() + " or its .md5");
                return false;
            }
            String expected;
            try (Scanner scanner = new Scanner(md5File)) {
                // Only the first whitespace-separated token counts, so the file name that md5sum
                // appends is ignored. An empty file gives an empty string, which no digest
                // matches.
                expected = scanner.hasNext() ? scanner.next() : "";
            }

            // OBB files reach gigabytes, so the digest is read in chunks.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(obb)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    md5.update(buffer, 0, n);
                }
            }
            // Signum 1 keeps the value positive, and %032x restores the leading zeros that
            // BigInteger's hex form would drop.
            String actual = String.format("%032x", new BigInteger(1, md5.digest()));
            Log.v(LogKey, "checkMd5-->" + actual + " " + expected);
            // Case is ignored, so a digest written in uppercase still matches.
            return actual.equalsIgnoreCase(expected);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
