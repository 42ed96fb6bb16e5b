/*
 * File helpers for external storage: finding its root path, hashing a file as a hex MD5 string,
 * reading a text file into one string, making files and directories, copying a stream to a file,
 * and deleting files or whole directory trees. The cached storage path is the only state the
 * instance keeps. write2SDFromInput builds on createSDDir and createSDFile, and deleteDir calls
 * itself for each child.
 */
package com.jalrilix.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

public class FileUtil  {

	private static final String TAG = "FileUtil";
	/**
	 * Last resolved storage root, with a trailing slash; keeps its earlier value (null at first)
	 * while storage is not mounted.
	 */
	private String SDPath;
	public String getSDPath(){
		if(isHasUsableSDCard()){
			SDPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
		}
		return SDPath;
	}

	/**
	 * True only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as not
	 * usable.
	 */
	private boolean isHasUsableSDCard(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Feeds the file to MD5 in 1024-byte chunks and returns the 32-character lowercase hex digest;
	 * gives null for null input, a path that is not a regular file, or any read or algorithm
	 * error.
	 */
	public String getFileMD5(File file) {
		if (file == null){
			Log.d(TAG, "getFileMD5, file is null");
			return null;
		}
		if (!file.isFile()) {
			return null;
		}
	    MessageDigest digest = null;
	    byte[] buffer = new byte[1024];
	    int len;
	    try (FileInputStream in = new FileInputStream(file)) {
	        digest = MessageDigest.getInstance("MD5");
	        // The last read may fill less than the buffer, so only the first len bytes go to the
	        // digest.
	        while ((len = in.read(buffer, 0, 1024)) != -1) {
	            digest.update(buffer, 0, len);
	        }
	    } catch (Exception e) {
	    	Log.d(TAG, "getFileMD5 is error, errorMsg is " + e.getMessage());
	    	return null;
	    }
	    return new String(Hex.encodeHex(digest.digest()));
	}
	/**
	 * Reads lines in the platform charset and joins them with no separator, so "ab\ncd" yields
	 * "abcd". Returns an empty string for null input, a path that is not a regular file, or a read
	 * error, because the result is assigned only after the whole file is read.
	 */
	public String getFile2Str(File file){
		String md5Str = "";
		if (file == null) {
			return md5Str;
		}
		if (!file.isFile()) {
			return md5Str;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			BufferedReader bf = new BufferedReader(new InputStreamReader(in));
			StringBuilder sbui  = new StringBuilder();
			String line;
			while ((line = bf.readLine()) != null) {
				sbui.append(line);
			}
			md5Str = sbui.toString();
		} catch (IOException e) {
			Log.d(TAG, "getFile2Str is error, errorMsg is " + e.getMessage());
		}
		
		return md5Str;
	}
	
	/**
	 * Creates the file only if it is absent and returns an existing file as it is; createNewFile
	 * throws IOException when the parent directory does not exist.
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * mkdirs also makes any missing parents; the File is returned whether or not anything was
	 * created.
	 */
	public File createSDDir(String dirName){
		File file = new File(dirName);
		file.mkdirs();
		return file;
	}
	
	
	public boolean isFileExist(String fileName){
		File file = new File(fileName);
		return file.exists();
	}
    
	/**
	 * Copies the stream one byte at a time into path + fileName, so path must end with a
	 * separator: "/sdcard/a/" and "b.txt" give "/sdcard/a/b.txt". Errors are logged, not thrown.
	 * The result is null if the file could not be created. The input stream is left open for the
	 * caller.
	 */
	public File write2SDFromInput(String path, String fileName, InputStream stream){
		OutputStream output = null;
		File file = null;
		try{
			createSDDir(path);
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			int temp = stream.read();
			while (temp != -1) {
				output.write(temp);
				temp = stream.read();
			}
			output.flush();
		}catch(Exception e){
			Log.d(TAG, "write2SDFromInputis error, errorMsg is " + e.getMessage());
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				Log.d(TAG, "next write2SDFromInputis error, errorMsg is " + e.getMessage());
			}
		}
		return file;
	}

	/**
	 * Returns true only when a regular file was found; the result of delete is not checked.
	 */
	public boolean deleteFile(String fileName){
		File file = new File(fileName);
		if(file.isFile() && file.exists()){
			file.delete();
			return true;
		}
		return false;
	}

	/**
	 * Deletes depth first, because File.delete fails on a directory that is not empty. It stops at
	 * the first child that cannot be deleted and returns false, leaving the rest in place;
	 * exceptions are logged and also give false.
	 */
	public static boolean deleteDir(File dir) { 
		try{
			if (dir.isDirectory()) { 
				String[] children = dir.list();
				//递归遍历目录中的子项
				for (int i=0; i<children.length; i++) { 
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) { 
						return false; 
					} 
				} 
			} 
			// Reached directly for a plain file, and for a directory once all its children are
			// gone.
			return dir.delete(); 
		}catch(Exception e){
			Log.d(TAG, "deleteDir error, errogMsg is " + e.getMessage());
			return false;
		}
	} 
}
