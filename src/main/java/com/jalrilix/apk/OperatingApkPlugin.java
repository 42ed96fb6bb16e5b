/*
 * Performs the Java side of three update operations and reports each outcome through
 * OperatingApkBridge. It launches the system package installer for a downloaded APK, rebuilds a
 * new APK from the installed one plus a patch file with MD5 checks on both, and extracts a zip
 * archive into a directory. The static result field is shared by install and merge; for install it
 * is written both on the calling thread and inside the UI-thread runnable. Unzip reports 1 on
 * completion and 0 on any exception, and every entry path is checked against the target directory.
 */
package com.jalrilix.apk;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;
import com.jalrilix.util.FileUtil;
import com.smartapp.update.BatchUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.cocos2dx.lua.HeRummyActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatingApkPlugin {
	private final static String TAG = "OperatingApkPlugin";
	
	/**
	 * These values are sent to Lua as the install result and the merge JSON "result".
	 */
	private final static int kResultError = -1;
	private final static int kResultSuccess = 1;
	
	private static int result;

	public void startInstallApk(final String apkPath) {
		// Starts as success and turns into an error only for an empty path, a missing file or an
		// exception while scheduling the runnable.
		result = kResultSuccess;
		
		// An empty path is reported straight away at the end of the method, without going through
		// the UI thread.
		if (TextUtils.isEmpty(apkPath)) {
			result = kResultError;
		}else {
			try {
				Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						Log.d(TAG, "startInstallApk, apkPath=" + apkPath);
						String fileDirs = HeRummyActivity.getContext().getFilesDir() + "";
						Log.d(TAG, "fileDirs:" + fileDirs);
						File file = new File(apkPath);
						Log.d(TAG, "getAbsoluteFile=" + file.getAbsolutePath() + ", length:" + file.length());
						
						try {
							// Sets the parent directory to 755 and the file to 644, so other users
							// can enter the directory and read the file. Failures are only logged,
							// and the processes are not waited for.
							String[] comm = new String[]{"chmod", "755", file.getParent()};
							ProcessBuilder builder = new ProcessBuilder(comm);
							builder.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							String[] comm = new String[]{"chmod", "644", file.getPath()};
							ProcessBuilder builder = new ProcessBuilder(comm);
							builder.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (file.exists()) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  
				                Uri contentUri = FileProvider.getUriForFile(HeRummyActivity.getContext(), "com.jalrilix.herummy.fileprovider", file);
				                Log.d(TAG, "contenUri:" + contentUri.toString() + ", version:" + Build.VERSION_CODES.N);
				                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
				                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");  
				            } else {  
				                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");  
				            } 
							HeRummyActivity.getContext().startActivity(intent);
						}else{
							result = kResultError;
						}
						OperatingApkBridge.installApkResult(result);
					}
				});
				// The runnable sends the result itself, so returning here avoids a second report.
				return;
			} catch (Exception e) {
				e.printStackTrace();
				result = kResultError;
			}
		}
		OperatingApkBridge.installApkResult(result);
	}
	
	public void startMergeApk(String patchPath, String newApkPath, String patchMd5, String newApkMd5) {
		result = kResultSuccess;
		
		// The installed APK's path is the base that the patch is applied to.
		final String oldApkPath = HeRummyActivity.getContext().getApplicationContext().getPackageResourcePath();
		File oldApkFile = new File(oldApkPath);
		if (!oldApkFile.exists()) {
			Log.d(TAG, "oldApkPath="+oldApkPath);
			result = kResultError;
			OperatingApkBridge.mergeApkResult("failed");
		}else{
			FileUtil fileUtil = new FileUtil();
			File patchFile = new File(patchPath);
			String md5 = fileUtil.getFileMD5(patchFile);
			
			Log.d(TAG, "patch md5=" + md5 + ", patchMd5=" + patchMd5);
			// The patch is applied only when the file exists and its MD5 matches patchMd5 exactly;
			// String.equals is case-sensitive.
			if(patchFile.exists() && md5.equals(patchMd5)){
				result = BatchUtils.patchApk(oldApkPath, newApkPath, patchPath);
				Log.d(TAG, "result:" + result);
				
				// Any nonzero return from patchApk is treated as failure and sends the plain word
				// failed.
				if (result != 0) {
					result = kResultError;
					OperatingApkBridge.mergeApkResult("failed");
					return;
				}
				
				File newApkFile = new File(newApkPath);
				md5 = fileUtil.getFileMD5(newApkFile);
				// A missing output or an MD5 mismatch still sends JSON, but with result -1. A good
				// merge sends, for example, {"result":1,"newApkPath":"/path/new.apk"}.
				if( !newApkFile.exists() || !md5.equals(newApkMd5) ){
					Log.d(TAG, "d5 is not match, md5=" + md5 + ", newApkMd5=" + newApkMd5);
					result = kResultError;
				}

				JSONObject respData = new JSONObject();
				try {
					respData.put("result", result);
					respData.put("newApkPath", newApkPath);
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				OperatingApkBridge.mergeApkResult(respData.toString());
			}else{
				Log.d(TAG, "or md5 is not match, patchMd5=" + patchMd5);
				result = kResultError;
				OperatingApkBridge.mergeApkResult("failed");
			}
		}
	}
	   
    // unzip zip file
    public void unZip(String zip, String desti) {
        try {
            unZipFile(zip, desti);
        } catch (Exception ex) {
        	OperatingApkBridge.unZipResult(0);
        	Log.d(TAG, "unZip, message=" + ex.getMessage());
        }
    }

    private void unZipFile(final String zipFile, final String filePath) throws ZipException, IOException {
    	Log.d(TAG, "unZipFile");
    	File source = new File(zipFile);

    	Log.d(TAG, "unZipFile, filePath=" + filePath);

    	// filePath is joined to entry names by plain concatenation, so it needs a trailing
    	// separator for entries to land inside the directory.
    	ZipFile zf = new ZipFile(source);

    	Enumeration<?> entries = zf.entries();
    	byte[] buffer = new byte[1024];
    	while (entries.hasMoreElements()) {
    		ZipEntry ze = (ZipEntry) entries.nextElement();
    		if (ze.isDirectory()) {
    			Log.d("unZipFile", "ze.getName() = " + ze.getName());
    			String dirstr = filePath + ze.getName();
    			// Directory names are re-decoded by reading the string's ISO-8859-1 bytes back as
    			// GB2312. File entries skip this step.
    			dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
    			Log.d("unZipFile", "dirstr = " + dirstr);
    			File f = new File(dirstr);
    			// Checked before mkdir, so no directory is created outside filePath; mkdir makes
    			// only the last level.
    			checkInsideDir(filePath, f);
    			f.mkdir();
    			continue;
    		}

    		Log.d("unZipFile", "filePath = " + filePath + ", ze.getName() = " + ze.getName());
    		// The raw entry path is checked before getRealFileName creates any parent directories,
    		// and the resolved File is checked again after.
    		checkInsideDir(filePath, new File(filePath + ze.getName()));
    		File outFile = getRealFileName(filePath, ze.getName());
    		checkInsideDir(filePath, outFile);
    		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
    				InputStream is = new BufferedInputStream(zf.getInputStream(ze))) {
    			int readLen = 0;
    			// Copies in chunks of up to 1024 bytes, reusing one buffer for all entries.
    			while ((readLen = is.read(buffer, 0, 1024)) != -1) {
    				os.write(buffer, 0, readLen);
    			}
    		}
    	}

    	zf.close();
    	Log.d("unZipFile", "finish");
    	OperatingApkBridge.unZipResult(1);
    }
    
    /**
     * Throws unless the canonical target equals the canonical base or lies under it. The separator
     * is added to the prefix so that a base of /data/out does not accept /data/outside/x.
     */
    private static void checkInsideDir(String baseDir, File target) throws IOException {
    	String base = new File(baseDir).getCanonicalPath();
    	String path = target.getCanonicalPath();
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	if (!path.equals(base) && !path.startsWith(prefix)) {
    		throw new IOException("Zip entry outside target directory: " + target.getPath());
    	}
    }

    /**
     * Splits the entry name on '/' and creates each missing parent under baseDir one level at a
     * time. For a/b/c.txt with baseDir /d/ it makes /d/a/ and /d/a/b/ and returns File("/d/a/b/",
     * "c.txt"). A name with no slash maps straight to File(baseDir, name).
     */
    private File getRealFileName(String baseDir, String absFileName) {
    	String[] dirs = absFileName.split("/");
    	File ret = null;
    	
    	if (dirs.length > 1){
	    	String substr = baseDir;
	    	
		    for (int i=0; i < dirs.length - 1; i++) {
				substr = substr + dirs[i] + "/";
				File subDir = new File(substr);
				
				if (!subDir.exists()) {
					subDir.mkdir();
					Log.d("getRealFileName", "create dir = " + substr + "/" + dirs[i]);
				}
		    }
			ret = new File(substr, dirs[dirs.length - 1]);
			Log.d("getRealFileName", "ret = " + ret);
			return ret;
    	} else {
    		ret = new File(baseDir, absFileName);
    		return ret;
    	}
    	
    }

}
