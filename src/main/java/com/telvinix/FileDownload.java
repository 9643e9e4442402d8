/*
 * Downloads a URL on a background thread into a file named after the text after the link's last
 * '/', and reports to a DownloadState callback. startDownload builds the object and starts the
 * worker. The worker probes the length, then either resumes an existing partial file with a Range
 * request or restarts it, optionally asks for gzip, and copies the body while updating downloaded.
 * The byte count, length and canceled flag are shared with callers under mutex, and cancel
 * disconnects the shared connection and joins the worker.
 */
package com.telvinix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public final class FileDownload
{
	public interface DownloadState
	{
		void startDownload(long contentLength);
		void downloadProgress(long position, long contentLength);
		void downloadComplete();
		void downloadError(String errorMessage);
	}
	
	static final int CONNECT_TIMEOUT = 30000;
	static final int READ_TIMEOUT = 10000;
	
	private FileDownload(DownloadState state)
	{
		if(state == null)
			throw new NullPointerException();
		this.state = state;
	}
	
	public static FileDownload startDownload(String link, File dir, DownloadState state, boolean canCompress) throws IOException
	{
		FileDownload fd = new FileDownload(state);
		fd.download(link, dir, canCompress);
		return fd;
	}
	
	public static int getFileSize(String link)
	{
		// Returns 0 on any failure, and -1 when the server sends no length header.
		int len = 0;
		try {
			HttpURLConnection conn = openConnection(link);
			// getContentLength alone hides a failed connection as -1
			conn.connect();
			len = conn.getContentLength();
			conn.disconnect();
		} catch (Throwable e){
			len = 0;
		}

		return len;
	}
	
	/**
	 * Disconnecting unblocks a pending read so the worker thread can end, and join then waits for
	 * it. A worker that has no connection yet stops at its first read.
	 */
	public void cancel()
	{
		// A repeated call returns here instead of disconnecting and joining a second time.
		if(isCanceled()){
			return;
		}
		synchronized (mutex) {	
			canceled = true;
		}
		if(conn != null)
			conn.disconnect();
		try {
			thread.join();
		} catch (InterruptedException e) {  }
	}
	
	public File getTargetFile()
	{
		return targetFile;
	}
	
	public boolean isCanceled()
	{
		synchronized (mutex) {	
			return canceled;
		}
	}
	
	public long getDownloadedLength()
	{
		synchronized (mutex) {	
			return downloaded;
		}
	}
	
	public long getContentLength()
	{
		synchronized (mutex) {	
			return contentLength;
		}
	}
	
	private void download(final String link, File dir, final boolean canCompress) throws IOException
	{
		targetFile = new File(dir, link.substring(link.lastIndexOf('/') + 1));
		thread = new Thread(new Runnable(){
			public void run() {
				try {
					conn = openConnection(link);
					conn.setRequestProperty("Accept-Encoding", "identity");
					// The first request asks for the unencoded body, so its length header gives
					// the real file size, or -1 if the server sends none.
					state.startDownload(conn.getContentLength());
					// A non-empty target file is treated as a partial download: with 400 bytes on
					// disk and a length of 1000, the second request asks for bytes=400-; with
					// exactly 1000 it reports complete without reading; with more than 1000 the
					// file is fetched again from the start.
					if(targetFile.length() > 0){
						setDownloaded(targetFile.length());
						if(getDownloadedLength() > 0){
							setContentLength(conn.getContentLength());
							conn.disconnect();
							if(downloaded == contentLength){
								state.downloadComplete();
								return;
							}
							conn = openConnection(link);
							conn.setRequestProperty("Accept-Encoding", "identity");
							if(downloaded < contentLength)
								conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
							else{
								setDownloaded(0);
								if(canCompress)
									conn.setRequestProperty("Accept-Encoding", "gzip");
							}
						}
					} else {
						// A gzip response's length would be the compressed size, so the length is
						// taken from the identity request first and the connection is then
						// reopened asking for gzip.
						if(canCompress){
							setContentLength(conn.getContentLength());
							conn.disconnect();
							conn = openConnection(link);
							conn.setRequestProperty("Accept-Encoding", "gzip");
						} else
							setContentLength(conn.getContentLength() + downloaded);
					}
					InputStream in = conn.getInputStream();
					// A server that ignores Range sends the whole file, which then replaces the part.
					if(conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
						setDownloaded(0);
					// Only gzip is accepted; any other encoding aborts the download through
					// downloadError.
					String encoding = conn.getContentEncoding();
					if(encoding != null){
						if(encoding.equals("gzip"))
							in = new GZIPInputStream(in);
						else
							throw new Exception("Undefined compression: " + encoding);
					}
					copyInputStream(new BufferedInputStream(in));
					state.downloadComplete();
				} catch (SocketTimeoutException e){
					state.downloadError("Connect timeout");
				} catch (Exception ex){
					// After cancel, the disconnect makes the read fail, so errors are not reported
					// once the download is canceled.
					if(!isCanceled())
						state.downloadError(ex.getLocalizedMessage());
				} finally {
					if(conn != null)
						conn.disconnect();
				}
			}
		});
		thread.start();
	}
	
	DownloadState state;
	File targetFile;
	
	long downloaded;
	private void setDownloaded(long size)
	{
		synchronized (mutex) {	
			downloaded = size;
		}
	}
	
	long contentLength;
	private void setContentLength(long length)
	{
		synchronized (mutex) {	
			contentLength = length;
		}
	}
	
	boolean canceled;
	/**
	 * It is volatile because cancel reads it from the caller's thread while the worker replaces
	 * it.
	 */
	volatile HttpURLConnection conn;
	Thread thread;
	
	Object mutex = new Object();
	
	private static HttpURLConnection openConnection(String link) throws IOException
	{
		URL url = new URL(link);
		HttpURLConnection c = (HttpURLConnection)url.openConnection();
		c.setDoInput(true);
		c.setConnectTimeout(CONNECT_TIMEOUT);
		c.setReadTimeout(READ_TIMEOUT);
		return c;
	}
	
	private void copyInputStream(InputStream in) throws IOException
	{
		// Appends when downloaded is nonzero, so resumed bytes follow the existing part; zero
		// truncates the file.
		FileOutputStream out = new FileOutputStream(targetFile, downloaded != 0);
		try {
			byte[] buffer = new byte[8192];
			int len;
			
			while((len = in.read(buffer)) >= 0) {
				// Cancellation is checked once per chunk of up to 8192 bytes, before that chunk is
				// written.
				if(isCanceled())
					throw new IOException("canceled");
				setDownloaded(downloaded + len);
				out.write(buffer, 0, len);
				// With gzip, downloaded counts decompressed bytes, which fits contentLength
				// because that value came from the identity request.
				state.downloadProgress(downloaded, contentLength);
			}
		}
		catch(SocketTimeoutException e){ throw new IOException("Read timeout"); }
		finally{ out.close(); in.close(); }
	}
}
