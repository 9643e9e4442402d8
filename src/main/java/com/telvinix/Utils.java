/*
 * Static helpers for small files bundled with the app: they open the installed APK as a zip
 * archive and read entries under "assets/" directly, or compare a number stored at the start of a
 * file with an expected value.
 */
package com.telvinix;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {
	
	/**
	 * Copies the entry to dest under the same name and overwrites any existing file; if the entry
	 * is missing, the zip is closed and an IOException is thrown.
	 */
	public static void unpackAssetsFile(String fileName, Activity context, File dest) throws IOException {
		 ZipFile apk = new ZipFile(context.getPackageResourcePath());
		 ZipEntry resource = apk.getEntry("assets/"+fileName);		 		 
		 if(resource == null) {
			 apk.close();
			 throw new IOException("apk not contains file '"+fileName+"'");
		 }
		 InputStream in = apk.getInputStream(resource);
		 try {
			 OutputStream out = new FileOutputStream(new File(dest,fileName));
			 try{
				 byte[] buf = new byte[4096];
				 int len;
				 while ((len = in.read(buf)) != -1) {
					 out.write(buf, 0, len);
				 }
			 }finally {
				 out.close();
			 }
		 }finally {
			 in.close();
			 apk.close();
		 }
	}
	/**
	 * True only when the file exists and its first token is a long equal to value; a missing file,
	 * non-numeric content or an IOException all give false.
	 */
	public static boolean checkFileValue(File file, long value) {
		boolean result = false;					
		if(!file.exists())
			result = false;
		else
		{
			try {
				FileInputStream in = new FileInputStream(file);
				try{
					Scanner scan = new Scanner(in);
					if(scan.hasNextLong())
					{
						long version = scan.nextLong();
						result = value == version;
					}
					scan.close();
				}
				finally{
					in.close();
				}
			} catch (IOException e) {
				
			}
		}
		
		return result;
	}
	/**
	 * Reads the whole entry, trims it and parses it as a long. Because every exception is
	 * swallowed, a missing, empty or non-numeric entry gives -1, the same as a stored -1.
	 */
	public static long getAssetsFileValue(String fileName,
			Activity context) {
		long value=-1;
		try {
			 ZipFile apk = new ZipFile(context.getPackageResourcePath());
			try {
				 ZipEntry resource = apk.getEntry("assets/"+fileName);
				 StringWriter writer = new StringWriter();
				 
				 char[] buf = new char[256];
				 Reader reader = new BufferedReader(new InputStreamReader(apk.getInputStream(resource), "UTF-8"));

		         int len;
		         while ((len = reader.read(buf, 0, buf.length)) > 0) {
		                 writer.write(buf, 0, len);
		         }
		         String str = writer.toString();
				 if(str.length()>0)
					 value = Long.parseLong(str.trim());
				 
			}
			finally {
				 apk.close();
			 }
			
		} catch (Exception e) {
			
		}
		return value;
	}

}
