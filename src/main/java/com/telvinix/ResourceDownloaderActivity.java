/*
 * Downloads a resource pack and then its version file into a directory, checks the pack's MD5
 * against the hash in the version file, and returns RESULT_OK or RESULT_CANCELED to the activity
 * that started it through downloadResources. FileDownload reports to the downloadState callbacks:
 * the first completion starts the version-file download, and the second runs OnFinishDownload. A
 * hash mismatch deletes both files and restarts from the pack; a match renames the pack to
 * game.pack. Progress updates and error dialogs are posted to the layout view so they run on the
 * UI thread, and stopUnpacking lets the back key abort verification.
 */
package com.telvinix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StatFs;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Scanner;

// for packs
public class ResourceDownloaderActivity extends Activity {
	
	final static int    MEGABYTE = 1024 * 1024;
	
	public static final int RESULT_OK = Activity.RESULT_OK;
	public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
	
	/**
	 * Set by the back key; the hashing loop checks it, and downloadComplete checks it to hide the
	 * error after a cancel. It is volatile so the loop's thread sees the key handler's write.
	 */
	private volatile boolean stopUnpacking;
	private String downloadLink;
	private String resourcesFile;
	private final String GAME_PACK = "game.pack";
	private File filesDir;
	private FileDownload fileDownloader;
	
	FileDownload.DownloadState downloadState = new FileDownload.DownloadState() {

		@Override
		public void startDownload(long fileSize) {
			// The announced size sets the progress bar maximum and is checked against storage
			// before the transfer goes on.
			initProgressBar(fileSize);
			checkMemory(fileSize);
		}

		@Override
		public void downloadProgress(long bytes, long all) {
			// Bytes so far and the total are passed as ints to drive both the bar and the "x/y MB"
			// text.
			ResourceDownloaderActivity.this.downloadProgress((int)bytes,(int) all);
		}

		@Override
		public void downloadError(String error) {
			onError(error);
		}

		@Override
		public void downloadComplete() {
			try {
				// packDownloaded false means the pack has just finished, so the version file is
				// fetched next from the same base link, with the last flag false instead of true;
				// the second completion verifies.
				if(!packDownloaded) {
					packDownloaded = true;
					fileDownloader = FileDownload.startDownload(downloadLink + "/" + versionFile.getName(), filesDir, downloadState,false);		
				}
				else 
					OnFinishDownload();
			} catch (Exception e) {
				// не показываем ошибку, если отменен процесс загрузки
				if(!stopUnpacking)
					onError(e.getMessage());
			}			
		}
	};

	/**
	 * Tells which of the two downloads is running; downloadResources sets it back to false each
	 * time it starts over.
	 */
	private boolean packDownloaded;
	private TextView percentsView;
	private ProgressBar progressBar;
	private File versionFile;
	private LinearLayout layout;

	/**
	 * Packs the arguments into the extras that onCreate reads back; the result reaches the
	 * caller's onActivityResult under requestCode.
	 */
	public static void downloadResources(Activity context, String link, String resFile, String versionFileName, File filesDir, boolean isWifiRequired, int requestCode) {
		Intent intent = new Intent(context, ResourceDownloaderActivity.class);	
		intent.putExtra("filesDir", filesDir.getPath());
		intent.putExtra("resourcesFile", resFile);
		intent.putExtra("versionFile", versionFileName);
		intent.putExtra("link", link);		
		intent.putExtra("checkWiFi", isWifiRequired);
	    context.startActivityForResult(intent, requestCode);	
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
	    // The filesDir and versionFile extras are required: a missing one throws when the File is
	    // built.
	    filesDir = new File(extras.getString("filesDir"));
	    resourcesFile = extras.getString("resourcesFile");
	    versionFile = new File(filesDir, extras.getString("versionFile"));
	    downloadLink = extras.getString("link");	    
	    setContentView(R.layout.download_resources);
	    layout = (LinearLayout) findViewById(R.id.download_layout);
	    progressBar = (ProgressBar) findViewById(R.id.progressBarDownload);	    
	    progressBar.setProgress(0);
	    percentsView = (TextView) findViewById(R.id.textDownloadPercents);
	    
	    // If Wi-Fi is required but not connected, only the error dialog appears; cancelling it
	    // ends the activity with RESULT_CANCELED.
	    if(extras.getBoolean("checkWiFi") && !checkWiFi()) {
	    	onError(getString(R.string.no_wifi_connection));
	    }
	    else
	    	downloadResources(); 
	}
	

	private void unpackComplete() {
		setResult(RESULT_OK);
		finish();
	}

	private void initProgressBar(final long max) {
		layout.post(new Runnable() {			
			@Override
			public void run() {
				progressBar.setProgress(0);
				progressBar.setMax((int) max);				
			}
		});
	}


	private void downloadResources() {
		try {			
			if(downloadLink == null)
				onError("download link is absent");
			else
			{
				packDownloaded = false;
				// Also used to restart after a failed hash check, which resets packDownloaded so
				// the two-step sequence begins again.
				fileDownloader = FileDownload.startDownload(downloadLink + "/" + resourcesFile, filesDir, downloadState,true);
			}
		} catch (IOException e) {
			onError(e.getMessage());
		}			
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only cancels once a download has started. stopUnpacking is set first, so a
		// verification in progress stops with "user canceled" and its error is not shown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(fileDownloader != null)
			{
				synchronized (this) {
					stopUnpacking = true;
				}
				if(fileDownloader != null)
					fileDownloader.cancel();
		       setResult(RESULT_CANCELED);
		       finish();
			}
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The dialog has no buttons; cancelling it finishes the activity with RESULT_CANCELED.
	 */
	private void onError(final String message) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
		}		
		layout.post(new Runnable() {			
			@Override
			public void run() {
			    AlertDialog.Builder builder = new AlertDialog.Builder(ResourceDownloaderActivity.this);
			    builder.setMessage(message)
			    		.setTitle(getString(R.string.error_dialog_caption))
			           .setCancelable(true)			           
			           .setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							 setResult(RESULT_CANCELED);
						     finish();							
						}
					});			  
			    AlertDialog alertDialog = builder.create();
			    alertDialog.show();				
			}
		});
	}
	
	private void downloadProgress(final int downloaded, final int total) {		
		setProgress(getString(R.string.loader_downloading_progress) +" "+convertProgress(downloaded, total),downloaded, total);		
	}
	
	private void unpackProgress(final int downloaded, final int total) {		
		setProgress(getString(R.string.loader_checking_progress) +" "+ convertProgress(downloaded, total),downloaded, total);		
	}
	/**
	 * Changes only the text and the bar position; the maximum comes from initProgressBar.
	 */
	private void setProgress(final String text, final int progress, final int max) {
		if(percentsView != null)
		{			
			layout.post(new Runnable() {			
				@Override
				public void run() {
					percentsView.setText(text);
					progressBar.setProgress(progress);
				}
			});
		}
	}


	public void OnFinishDownload()
			throws Exception {
		
		// The pack is read under its server name, resourcesFile; it becomes game.pack only after
		// the hash matches.
		File gamepackFile = new File(filesDir, resourcesFile);
		FileInputStream in = new FileInputStream(gamepackFile);
		initProgressBar(gamepackFile.length());
		try {			
		    MessageDigest digester = MessageDigest.getInstance("MD5");
		    byte[] bytes = new byte[8192];
		    int byteCount;
		    long currentFileSize = 0;
		    // Hashes the file in 8 KB chunks and updates the "checking" progress after each chunk.
		    while ((byteCount = in.read(bytes)) > 0) {
		            digester.update(bytes, 0, byteCount);
		            currentFileSize += byteCount;
		            unpackProgress((int)currentFileSize, (int)gamepackFile.length());		            
		            // A cancel throws out of the loop, so the outer catch deletes the version file
		            // and game.pack and rethrows.
		            if(stopUnpacking)
		            	throw new Exception("user canceled");
		    }
		    byte[] digest = digester.digest();

		    // Signum 1 turns the 16-byte digest into a non-negative number, so it can be compared
		    // as a value with the base-16 number read from the version file.
		    BigInteger bi = new BigInteger(1, digest);

		    Scanner scanner = new Scanner(new FileInputStream(versionFile));
		    try {
		    	// пропускаем размер пакета
		    	scanner.nextLong();
		    	// The version file must hold a number (skipped) followed by the hash in base 16;
		    	// any other layout throws and goes to the outer catch.
		    	BigInteger hashValue = scanner.nextBigInteger(16);
		    	// A mismatch deletes both files and downloads everything again; a match renames
		    	// the pack to game.pack and finishes with RESULT_OK.
		    	if (!hashValue.equals(bi)) {
		    		gamepackFile.delete();
		    		versionFile.delete();
		    		downloadResources();
		    	}
		    	else
		    	{
		    		// переименовываем файл в game.pack и завершаем загрузку
		    		gamepackFile.renameTo(new File(filesDir, GAME_PACK));
					unpackComplete();
		    	}
		    } finally {
		    	scanner.close();
		    }

		} catch (Exception e) {
			// удаляем, чтобы запустить загрузку опять с сервера
			versionFile.delete();
			new File(filesDir, GAME_PACK).delete();
			// Rethrown to downloadComplete, which shows the message unless the user cancelled.
			throw e;
		}
		finally
		{
			in.close();
		}
	}	
	
	/**
	 * For example, 1572864 of 10485760 bytes gives "1.5/10 " followed by the megabytes label; the
	 * total is rounded to a whole number.
	 */
	private String convertProgress(int downloaded, int fsize) {
		float dl = downloaded / (float)MEGABYTE;
		float fs = fsize / (float)MEGABYTE;
		return String.format("%.1f/%.0f ", dl, fs)+getString(R.string.loader_megabytes);
	}
	
	/**
	 * Checks the download size against the filesystem's total capacity first, then against its
	 * free space. The sizes shown are whole megabytes plus one, so a 10.5 MB file shows as 11, and
	 * so does an exact 10 MB.
	 */
	private void checkMemory(long fsize) {
		StatFs stat = new StatFs(filesDir.getAbsolutePath());
	    long sdAvailSize = (long)stat.getBlockCount() * (long)stat.getBlockSize();
	    long sdFreeSize = (long)stat.getFreeBlocks() * (long)stat.getBlockSize();
	    if(sdAvailSize < fsize)
	    {
	    	String text = String.format(getString(R.string.no_memory_message), fsize / MEGABYTE + 1);						
			onError(text);
	    	try {
				// After the dialog is queued, the calling thread sleeps with no time limit, so
				// this callback does not return unless interrupted.
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
			}
    		return;
	    }
	    if(sdFreeSize < fsize)
	    {
	    	onError(String.format(getString(R.string.no_free_memory_message),
	    							(int)(sdFreeSize / MEGABYTE) + 1 ,
	    							(int)(fsize / MEGABYTE) + 1,
	    							(int)((fsize - sdFreeSize) / MEGABYTE) + 1));
	    	try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
			}
	    }
	}
	
	private boolean checkWiFi() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // True only when Wi-Fi is connected, not merely connecting, unlike InAppBilling.isOnline.
	    return wifi != null && wifi.isConnected();
	}
	
}
