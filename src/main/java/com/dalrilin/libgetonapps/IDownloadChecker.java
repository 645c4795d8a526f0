/*
 * Callbacks for a download's completion, its failure, and progress text.
 */
package com.dalrilin.libgetonapps;

public interface IDownloadChecker 
{
	public void onAfterDownload();
	public void onAfterDownloadError();
	public void onProgress(String txt);
}
