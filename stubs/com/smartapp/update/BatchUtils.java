/*
 * Stand-in for the native bsdiff patcher (com.smartapp.update.BatchUtils), which no registry here
 * serves. The patch is applied by jbsdiff, which reads BSDIFF40 patches as bsdiff makes them.
 */
package com.smartapp.update;

import android.util.Log;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BatchUtils {

    private static final String TAG = "BatchUtils";

    /** Writes newApkPath from oldApkPath and the patch; 0 on success, -1 when it cannot. */
    public static int patchApk(String oldApkPath, String newApkPath, String patchPath) {
        try {
            byte[] oldBytes = Files.readAllBytes(Paths.get(oldApkPath));
            byte[] patchBytes = Files.readAllBytes(Paths.get(patchPath));
            OutputStream out = new FileOutputStream(newApkPath);
            try {
                Patch.patch(oldBytes, patchBytes, out);
            } finally {
                out.close();
            }
            return 0;
        } catch (Exception e) {
            Log.d(TAG, "patchApk failed: " + e);
            return -1;
        }
    }
}
