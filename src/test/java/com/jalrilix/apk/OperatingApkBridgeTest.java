/*
 * Exercises the APK and file helpers that the Lua side calls for updates: installing a package,
 * patching the installed APK with a binary diff, hashing, deleting folders and unzipping
 * resources. Results come back through callback handles as strings or JSON and are read with
 * awaitLua. Each test writes its inputs into the activity's files folder. Patches are built with
 * jbsdiff against the APK the system reports as installed, so the bridge patches real bytes. The
 * codes differ by operation: install answers 1 or -1, merge gives JSON with result 0 or -1 or the
 * string failed, and unzip answers 1 or 0.
 */
package com.jalrilix.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrilix.util.FileUtil;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lua.GameTestBase;
import org.json.JSONObject;
import org.junit.Test;

public class OperatingApkBridgeTest extends GameTestBase {

    @Test
    public void installStartsThePackageInstaller() throws Exception {
        File apk = write(new File(activity.getFilesDir(), "update.apk"), "apk".getBytes(StandardCharsets.UTF_8));
        // The file and its folder start readable by the owner only, so the later check shows that
        // starting the install widens read access.
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
        Files.setPosixFilePermissions(activity.getFilesDir().toPath(), PosixFilePermissions.fromString("rwx------"));
        int handle = newHandle();
        OperatingApkBridge.setInstallResult(handle);
        OperatingApkBridge.startInstallApk(apk.getAbsolutePath());
        assertEquals("1", awaitLua(handle));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The package is handed over as a content URI through the app's file provider, with read
        // permission granted to the receiving installer.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.jalrilix.herummy.fileprovider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The installer may read the package and its folder, but no other app may write them.
        for (File readable : new File[] {apk, apk.getParentFile()}) {
            // The supplier yields the permission set only once others may read the path and null
            // before that, so the check follows the change instead of racing it.
            Set<PosixFilePermission> permissions = await(() -> {
                try {
                    Set<PosixFilePermission> now = Files.getPosixFilePermissions(readable.toPath());
                    return now.contains(PosixFilePermission.OTHERS_READ) ? now : null;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }, () -> readable + " was not made readable");
            assertFalse(permissions.contains(PosixFilePermission.OTHERS_WRITE));
            assertFalse(permissions.contains(PosixFilePermission.GROUP_WRITE));
        }
    }

    @Test
    public void installWithEmptyPathFails() {
        int handle = newHandle();
        OperatingApkBridge.setInstallResult(handle);
        // An empty path must be reported as -1.
        OperatingApkBridge.startInstallApk("");
        assertEquals("-1", awaitLua(handle));
    }

    @Test
    public void mergePatchesTheInstalledApk() throws Exception {
        byte[] oldApk = installedApk();
        // The new APK is the old one plus 64 zero bytes, with byte 10 XORed by 0x5a, so the patch
        // has both a changed and an appended region; e.g. 0x00 at index 10 becomes 0x5a.
        byte[] newApk = java.util.Arrays.copyOf(oldApk, oldApk.length + 64);
        newApk[10] ^= 0x5a;
        File patch = writePatch(oldApk, newApk);
        File target = new File(activity.getFilesDir(), "new.apk");
        FileUtil fileUtil = new FileUtil();
        // Expected MD5 of the merged output, while the patch's own MD5 goes in as the third
        // argument.
        String newMd5 = md5(newApk);

        int handle = newHandle();
        OperatingApkBridge.setMergeApkResult(handle);
        OperatingApkBridge.startMergeApk(patch.getAbsolutePath(), target.getAbsolutePath(),
                fileUtil.getFileMD5(patch), newMd5);
        // Success is JSON with result 0 and newApkPath naming the target, and the target must
        // equal newApk byte for byte.
        JSONObject result = new JSONObject(awaitLua(handle));
        assertEquals(0, result.getInt("result"));
        assertEquals(target.getAbsolutePath(), result.getString("newApkPath"));
        assertArrayEquals(newApk, Files.readAllBytes(target.toPath()));

        // Same patch with an expected hash the merged bytes can't have; the second value on the
        // handle must carry result -1.
        OperatingApkBridge.startMergeApk(patch.getAbsolutePath(), target.getAbsolutePath(),
                fileUtil.getFileMD5(patch), "0123456789abcdef0123456789abcdef");
        assertEquals(-1, new JSONObject(awaitLua(handle, 2).get(1)).getInt("result"));
    }

    @Test
    public void mergeFailsOnAWrongOrMissingPatch() throws Exception {
        byte[] oldApk = installedApk();
        File patch = writePatch(oldApk, "new apk".getBytes(StandardCharsets.UTF_8));
        String target = new File(activity.getFilesDir(), "new.apk").getAbsolutePath();
        int handle = newHandle();
        OperatingApkBridge.setMergeApkResult(handle);
        // The checksum given here is not the patch file's own, and the next call names a file that
        // doesn't exist; both share one handle and each must answer failed.
        OperatingApkBridge.startMergeApk(patch.getAbsolutePath(), target, "ffffffffffffffffffffffffffffffff", "");
        OperatingApkBridge.startMergeApk(new File(activity.getFilesDir(), "none.patch").getAbsolutePath(),
                target, "ffffffffffffffffffffffffffffffff", "");
        assertEquals(java.util.List.of("failed", "failed"), awaitLua(handle, 2));
    }

    @Test
    public void fileMd5IsLowercaseHexAndNullWhenMissing() throws Exception {
        File file = write(new File(activity.getFilesDir(), "abc.txt"), "abc".getBytes(StandardCharsets.UTF_8));
        FileUtil fileUtil = new FileUtil();
        // The MD5 of "abc" is the well-known test vector in lowercase hex; a missing file gives
        // null rather than an exception.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", fileUtil.getFileMD5(file));
        assertNull(fileUtil.getFileMD5(new File(activity.getFilesDir(), "missing.txt")));
    }

    @Test
    public void deleteDirRemovesTheWholeTree() throws Exception {
        File dir = new File(activity.getFilesDir(), "old-res");
        // write creates the nested images folder, so the tree holds both a subfolder and a file to
        // remove.
        write(new File(dir, "images/card.txt"), "ace".getBytes(StandardCharsets.UTF_8));
        assertTrue(FileUtil.deleteDir(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void unZipExtractsFilesAndFolders() throws Exception {
        File zip = new File(activity.getFilesDir(), "res.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry comes before the file inside it and a top-level file follows,
            // covering both kinds of entry.
            out.putNextEntry(new ZipEntry("images/"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("images/card.txt"));
            out.write("ace".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("version.txt"));
            out.write("7".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File dest = new File(activity.getFilesDir(), "res");
        dest.mkdirs();
        int handle = newHandle();
        OperatingApkBridge.setUnZipResult(handle);
        // The destination is passed with a trailing slash.
        OperatingApkBridge.unZipFile(zip.getAbsolutePath(), dest.getAbsolutePath() + "/");
        assertEquals("1", awaitLua(handle));
        assertEquals("ace", new String(Files.readAllBytes(new File(dest, "images/card.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("7", new String(Files.readAllBytes(new File(dest, "version.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void unZipRefusesMissingBrokenAndEscapingArchives() throws Exception {
        File dest = new File(activity.getFilesDir(), "out");
        dest.mkdirs();
        String destPath = dest.getAbsolutePath() + "/";
        File broken = write(new File(activity.getFilesDir(), "broken.zip"), "not a zip".getBytes(StandardCharsets.UTF_8));
        File escaping = new File(activity.getFilesDir(), "escaping.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(escaping))) {
            // An entry whose name starts with a parent step would land beside the destination in
            // the files folder; the unzip must refuse it and write nothing there.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        int handle = newHandle();
        OperatingApkBridge.setUnZipResult(handle);
        // Three calls on one handle: a missing archive, bytes that are not a zip, and the escaping
        // archive; each must answer 0.
        OperatingApkBridge.unZipFile(new File(activity.getFilesDir(), "none.zip").getAbsolutePath(), destPath);
        OperatingApkBridge.unZipFile(broken.getAbsolutePath(), destPath);
        OperatingApkBridge.unZipFile(escaping.getAbsolutePath(), destPath);
        assertEquals(java.util.List.of("0", "0", "0"), awaitLua(handle, 3));
        assertFalse(new File(activity.getFilesDir(), "evil.txt").exists());
    }

    /** The bytes of the APK that the system reports as installed. */
    private byte[] installedApk() throws Exception {
        return Files.readAllBytes(new File(activity.getApplicationContext().getPackageResourcePath()).toPath());
    }

    private File writePatch(byte[] oldBytes, byte[] newBytes) throws Exception {
        // Diffs the two arrays in memory with jbsdiff and stores the patch as update.patch,
        // replacing any earlier one.
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(oldBytes, newBytes, patch);
        return write(new File(activity.getFilesDir(), "update.patch"), patch.toByteArray());
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // Creates missing parent folders first, so callers may name nested paths.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
            // %02x on a byte prints its unsigned value in two digits, so -1 becomes ff and 5
            // becomes 05, matching the lowercase form FileUtil returns.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
