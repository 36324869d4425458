/*
 * Downloads one asset over HTTP, or asks a server for its size with a HEAD request, and reports
 * each outcome to an Android Handler as a message whose what is a status number and whose obj is
 * the task. TaskQueue runs run() on a new worker thread, and the body is written to a file in the
 * downloading folder that is renamed into the downloaded folder once complete. A partial file left
 * by a pause or a short read is continued with a Range request the next time run() executes.
 * Failures go through scheduleRetry, whose Timer calls retry() through RetryTimerTask to queue the
 * task again until maxRetries is reached. pause() and cancel() abort the request from another
 * thread and join the worker.
 */
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

final class AssetDownloadTask
  implements Runnable
{
  AdLogger logger = AdLogger.getInstance();
  private String url = null;
  String preferredFileName = null;
  /**
   * Sanitized form of the url, used as the partial file's name in the downloading folder, so a
   * later run for the same url finds and continues that file.
   */
  private String localFileName = null;
  private AssetRequest assetRequest = null;
  /**
   * Taken from the response entity or the Content-Length header; the HEAD branch sets it to -1
   * until a header is parsed, and a negative value means the length is unknown.
   */
  private long contentLength = 0L;
  private int statusCode = 0;
  private String downloadedDir = null;
  private String downloadingDir = null;
  private boolean canResume = false;
  private int timeoutSeconds = 0;
  private int retryIntervalSeconds = 0;
  private int maxRetries = 0;
  /**
   * Counts retry() calls and is compared with maxRetries in scheduleRetry and retry.
   */
  private int retryCount = 0;
  /**
   * Set by pause and cancel before the abort, so the exception that the abort raises in the worker
   * is not reported as a failure.
   */
  private boolean paused = false;
  private boolean cancelled = false;
  /**
   * Bytes in the output file so far, including any resumed part; expectedBytes is the full size
   * the file must reach.
   */
  private long downloadedBytes = 0L;
  private long expectedBytes = 0L;
  private HttpGet getRequest = null;
  private HttpHead headRequest = null;
  /**
   * Set by TaskQueue before the thread starts; pause and cancel interrupt and join it.
   */
  private Thread workerThread = null;
  private FileOutputStream outputStream = null;
  private long availableBytes = 0L;
  private File outputFile;
  private String userAgent = null;
  private int taskStatus;
  private RedirectHandler redirectHandler = null;
  private Handler handler;
  private DefaultHttpClient httpClient;
  private Timer retryTimer;

  public AssetDownloadTask(String url)
  {
    this.url = url;
    this.localFileName = StringUtil.sanitize(url);
  }

  /**
   * Used by the HEAD branch: a retryable failure goes to scheduleRetry, a non-retryable one skips
   * retries and is sent as message 1 at once, and any other status stops the timer and is sent as
   * is.
   */
  private void notifyResult(int status, boolean retryable)
  {
    if (this.handler != null)
    {
      if (status == 1)
      {
        if (retryable)
        {
          scheduleRetry();
        }
        else
        {
          // A failure is never reported with 200, so a 200 with no Content-Length header reaches
          // the handler as 417.
          if (this.statusCode == 200) {
            this.statusCode = 417;
          }
          cancelRetryTimer();
          this.handler.sendMessage(Message.obtain(this.handler, 1, this));
        }
      }
      else
      {
        cancelRetryTimer();
        this.handler.sendMessage(Message.obtain(this.handler, status, this));
      }
    }
  }

  private void writeEntity(HttpEntity entity)
    throws IOException
  {
    try
    {
      if (this.downloadedDir != null)
      {
        InputStream content = entity.getContent();
        if (content != null)
        {
          // Append only when bytes are already on disk; a 200 response sets downloadedBytes to 0
          // first, so the file is overwritten from the start.
          boolean append = this.downloadedBytes > 0L;
          this.outputStream = new FileOutputStream(this.outputFile, append);
          byte[] buffer = new byte[2048];
          int bytesRead;
          while ((bytesRead = content.read(buffer)) > 0)
          {
            this.outputStream.write(buffer, 0, bytesRead);
            this.downloadedBytes += bytesRead;
          }
          // The file moves to the downloaded folder only when the byte count exactly matches, or
          // when the response gave no length and was read to its end; a short read leaves it in the
          // downloading folder and sends no status, so a later run can continue it with a Range
          // request.
          if ((this.downloadedBytes == this.expectedBytes) || (this.contentLength < 0L))
          {
            File downloadedFolder = new File(this.downloadedDir);
            String fileName = this.outputFile.getName();
            if (this.preferredFileName != null) {
              fileName = StringUtil.sanitize(this.preferredFileName);
            }
            File target = new File(downloadedFolder, fileName);
            if (!this.outputFile.renameTo(target))
            {
              this.logger.error("Error moving assetFile from \"downloading_assets\" to \"downloaded_assets\" directory.");
              // A failed rename goes through the retry path like a failed transfer.
              sendStatus(1);
            }
            else
            {
              sendStatus(2);
            }
          }
          content.close();
          this.outputStream.close();
        }
      }
    }
    catch (Exception e)
    {
      this.logger.error("Exception: " + e.toString());
      // A failed read or write is reported, and retried while retries remain, unless pause or
      // cancel caused it.
      if ((!this.paused) && (!this.cancelled)) {
        sendStatus(1);
      }
    }
  }

  /**
   * Checks disk space before writing: if the expected size fits in availableBytes the leftover
   * goes to DiskSpaceMonitor.reserveSpace, otherwise the shortfall must pass
   * DiskSpaceMonitor.hasSpaceFor, and if neither holds status 3 is sent and the partial file is
   * deleted.
   */
  private void handleEntity(HttpEntity entity)
  {
    if (this.expectedBytes <= this.availableBytes)
    {
      // Example: 5000 available and 3000 expected give a surplus of 2000; an unknown length of -1
      // always takes this branch, and its surplus is 5001.
      float surplus = this.availableBytes - this.expectedBytes;
      if (surplus > 0.0F) {
        DiskSpaceMonitor.reserveSpace(surplus);
      }
      try
      {
        writeEntity(entity);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    else if (DiskSpaceMonitor.hasSpaceFor(this.expectedBytes - this.availableBytes))
    {
      try
      {
        writeEntity(entity);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      sendStatus(3);
      this.outputFile.delete();
    }
  }

  /**
   * Every failure goes through scheduleRetry; any other status stops the retry timer and is sent
   * straight away.
   */
  private void sendStatus(int status)
  {
    if (this.handler != null) {
      if (status == 1)
      {
        scheduleRetry();
      }
      else
      {
        cancelRetryTimer();
        this.handler.sendMessage(Message.obtain(this.handler, status, this));
      }
    }
  }

  /**
   * Uses one value for both the connect and the read timeout; HttpClient treats 0, the default
   * here, as no timeout. It must run after the request object is created.
   */
  private void applyTimeouts()
  {
    HttpParams params = null;
    if (this.getRequest != null) {
      params = this.getRequest.getParams();
    } else if (this.headRequest != null) {
      params = this.headRequest.getParams();
    }
    if (params != null)
    {
      int timeoutMillis = this.timeoutSeconds * 1000;
      HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
      HttpConnectionParams.setSoTimeout(params, timeoutMillis);
    }
  }

  private void applyUserAgent()
  {
    if (this.userAgent != null) {
      if (this.headRequest != null) {
        this.headRequest.setHeader("User-Agent", this.userAgent);
      } else if (this.getRequest != null) {
        this.getRequest.setHeader("User-Agent", this.userAgent);
      }
    }
  }

  /**
   * Runs on the caller's thread, never the worker, since a thread that joins itself waits forever.
   * Closing the stream and aborting the request make the worker's blocking read fail, and join
   * then waits for run() to end. With no GET created yet, the task has not started and is only
   * removed from the pending queue.
   */
  private void abortGetRequest()
  {
    if (this.getRequest != null)
    {
      if (this.outputStream != null)
      {
        try
        {
          this.outputStream.flush();
          this.outputStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        this.outputStream = null;
      }
      this.getRequest.abort();
      this.workerThread.interrupt();
      try
      {
        this.workerThread.join();
      }
      catch (InterruptedException e) {}
    }
    else
    {
      TaskQueue.getInstance().removePending(this);
    }
  }

  /**
   * Same as abortGetRequest for a HEAD request, with no file stream to close.
   */
  private void abortHeadRequest()
  {
    if (this.headRequest != null)
    {
      this.headRequest.abort();
      this.workerThread.interrupt();
      try
      {
        this.workerThread.join();
      }
      catch (InterruptedException e)
      {
      }
    }
    else
    {
      TaskQueue.getInstance().removePending(this);
    }
  }

  /**
   * Sends message 1 at once when a zero count or interval disables retries, or when retryCount has
   * reached maxRetries.
   */
  private void scheduleRetry()
  {
    if ((this.maxRetries == 0) || (this.retryIntervalSeconds == 0))
    {
      this.handler.sendMessage(Message.obtain(this.handler, 1, this));
    }
    else if (this.retryCount == this.maxRetries)
    {
      this.handler.sendMessage(Message.obtain(this.handler, 1, this));
    }
    // The timer starts on a first failure, and again on one after a pause and resume, but not on
    // the failure that pausing causes, since resume queues the task again.
    else if ((this.retryTimer == null) && (!this.paused))
    {
      int intervalMillis = this.retryIntervalSeconds * 1000;
      this.retryTimer = new Timer();
      // The timer is periodic: with maxRetries 3 and an interval of 5 it fires at 5, 10 and 15
      // seconds, each tick calling retry(), and the third tick cancels it unless a success cancels
      // it first.
      this.retryTimer.schedule(new RetryTimerTask(this), intervalMillis, intervalMillis);
    }
  }

  /**
   * Synchronized because the Timer thread through retry, the worker, and the pause or cancel
   * caller can all reach it.
   */
  private synchronized void cancelRetryTimer()
  {
    if (this.retryTimer != null)
    {
      this.retryTimer.cancel();
      this.retryTimer = null;
    }
  }

  /**
   * cancelled is set before the abort so the worker's catch blocks stay silent, which also leaves
   * the partial file in place.
   */
  public final void cancel()
  {
    if ((this.assetRequest.type == RequestType.ASSET) || (this.assetRequest.type == RequestType.HEAD))
    {
      this.cancelled = true;
      cancelRetryTimer();
      if (this.assetRequest.type == RequestType.HEAD) {
        abortHeadRequest();
      } else if (this.assetRequest.type == RequestType.ASSET) {
        abortGetRequest();
      }
    }
  }

  public final void setTaskStatus(int taskStatus)
  {
    this.taskStatus = taskStatus;
  }

  public final void setAvailableBytes(long availableBytes)
  {
    this.availableBytes = availableBytes;
  }

  public final void setHandler(Handler handler)
  {
    this.handler = handler;
  }

  public final void setRequest(AssetRequest assetRequest)
  {
    this.assetRequest = assetRequest;
  }

  public final void setUserAgent(String userAgent)
  {
    this.userAgent = userAgent;
  }

  public final void setWorkerThread(Thread workerThread)
  {
    this.workerThread = workerThread;
  }

  public final void setHttpClient(DefaultHttpClient httpClient)
  {
    this.httpClient = httpClient;
  }

  /**
   * Takes effect only once; the partial file stays in the downloading folder so resume() can
   * continue it with a Range request.
   */
  public final void pause()
  {
    if (((this.assetRequest.type == RequestType.HEAD) || (this.assetRequest.type == RequestType.ASSET)) && (!this.paused))
    {
      this.paused = true;
      cancelRetryTimer();
      if (this.assetRequest.type == RequestType.HEAD) {
        abortHeadRequest();
      } else if (this.assetRequest.type == RequestType.ASSET) {
        abortGetRequest();
      }
    }
  }

  public final void setTimeoutSeconds(int timeoutSeconds)
  {
    this.timeoutSeconds = timeoutSeconds;
  }

  public final void setDownloadedDir(String downloadedDir)
  {
    this.downloadedDir = downloadedDir;
  }

  /**
   * Works only after enableResume(), and puts the task back on TaskQueue rather than running it
   * directly.
   */
  public final void resume()
  {
    if ((this.canResume) && ((this.assetRequest.type == RequestType.ASSET) || (this.assetRequest.type == RequestType.HEAD)) && (this.paused))
    {
      this.paused = false;
      TaskQueue.getInstance().enqueue(this);
    }
  }

  public final void setRetryIntervalSeconds(int retryIntervalSeconds)
  {
    this.retryIntervalSeconds = retryIntervalSeconds;
  }

  public final void setDownloadingDir(String downloadingDir)
  {
    this.downloadingDir = downloadingDir;
  }

  public final int getTaskStatus()
  {
    return this.taskStatus;
  }

  public final void setMaxRetries(int maxRetries)
  {
    this.maxRetries = maxRetries;
  }

  public final String getUrl()
  {
    return this.url;
  }

  public final AssetRequest getAssetRequest()
  {
    return this.assetRequest;
  }

  public final long getContentLength()
  {
    return this.contentLength;
  }

  public final int getStatusCode()
  {
    return this.statusCode;
  }

  public final void enableResume()
  {
    this.canResume = true;
  }

  /**
   * Called on the Timer thread by RetryTimerTask. Reaching maxRetries cancels the timer so no more
   * ticks arrive, and a failure of that last attempt is then reported by scheduleRetry.
   */
  final void retry()
  {
    this.retryCount += 1;
    if (this.retryCount == this.maxRetries) {
      cancelRetryTimer();
    }
    if (this.assetRequest != null) {
      if (this.assetRequest.type == RequestType.HEAD) {
        this.logger.info("Retrying Asset Size Req: " + this.url);
      } else if (this.assetRequest.type == RequestType.ASSET) {
        this.logger.info("Retrying Asset Download Req: " + this.url);
      }
    }
    TaskQueue.getInstance().enqueue(this);
  }

  @Override
  public final void run()
  {
    HttpResponse response = null;
    // A resumed task skips the start notification and redirect handler setup
    if (this.paused)
    {
      this.paused = false;
    }
    else
    {
      if (this.handler != null) {
        this.handler.sendMessage(Message.obtain(this.handler, 0));
      }
      this.redirectHandler = new RedirectHandler(this);
      this.httpClient.setRedirectHandler(this.redirectHandler);
    }
    switch (this.assetRequest.type)
    {
      case ASSET:
        try
        {
          // Both counters are reset on every run; downloadedBytes is then taken from the file on
          // disk.
          this.downloadedBytes = 0L;
          this.expectedBytes = 0L;
          // An already downloaded url is reported as status 4 with statusCode 200, and no request
          // is made.
          if (StringUtil.isDownloaded(this.downloadedDir, this.url))
          {
            this.statusCode = 200;
            sendStatus(4);
          }
          else if ((this.downloadingDir != null) && (this.downloadedDir != null))
          {
            File downloadingFolder = new File(this.downloadingDir);
            this.outputFile = new File(downloadingFolder, this.localFileName);
            if (this.outputFile != null) {
              if (!this.outputFile.exists())
              {
                this.outputFile.createNewFile();
                this.downloadedBytes = 0L;
              }
              else
              {
                // The partial file's length is the resume offset: 1000 bytes on disk sends Range:
                // bytes=1000-.
                this.downloadedBytes = this.outputFile.length();
              }
            }
            this.getRequest = new HttpGet(this.url);
            if (this.downloadedBytes > 0L) {
              this.getRequest.addHeader("Range", "bytes=" + this.downloadedBytes + "-");
            }
            applyUserAgent();
            applyTimeouts();
            response = this.httpClient.execute(this.getRequest);
            // Without a handler the response body is not written; its entity is only released
            // below.
            if (this.handler != null)
            {
              StatusLine statusLine = response.getStatusLine();
              this.statusCode = statusLine.getStatusCode();
              this.contentLength = response.getEntity().getContentLength();
              switch (this.statusCode)
              {
                case 200:
                  this.downloadedBytes = 0L;
                  this.expectedBytes = this.contentLength;
                  handleEntity(response.getEntity());
                  break;
                case 206:
                  // A 206 entity holds only the rest: 1000 bytes on disk and a 500-byte entity
                  // mean the file must reach 1500.
                  this.expectedBytes = (this.contentLength + this.downloadedBytes);
                  handleEntity(response.getEntity());
                  break;
                // Any other status, such as 404, is a failure, and the partial file is dropped so
                // a retry starts from zero.
                default:
                  sendStatus(1);
                  if (this.outputFile != null) {
                    this.outputFile.delete();
                  }
                  break;
              }
            }
            // Consuming the entity releases the connection back to the client, whether or not the
            // body was written.
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
              entity.consumeContent();
            }
          }
        }
        catch (Exception e)
        {
          // An abort from pause or cancel lands here and is ignored; any other error deletes the
          // partial file and goes through the retry path.
          if ((!this.paused) && (!this.cancelled))
          {
            e.printStackTrace();
            this.logger.error("Asset Exception: " + e.toString() + ", " + this.localFileName);
            sendStatus(1);
            if (this.outputFile != null) {
              this.outputFile.delete();
            }
            try
            {
              if ((response != null) && (response.getEntity() != null)) {
                response.getEntity().consumeContent();
              }
            }
            catch (IOException ioException) {}
          }
        }
        break;
      case HEAD:
        this.contentLength = -1L;
        try
        {
          this.headRequest = new HttpHead(this.url);
        }
        catch (Exception e)
        {
          this.logger.error("Asset Size Exception: " + e.toString() + ", " + this.localFileName);
          notifyResult(1, false);
          break;
        }
        applyUserAgent();
        applyTimeouts();
        try
        {
          HttpResponse headResponse = this.httpClient.execute(this.headRequest);
          StatusLine statusLine = headResponse.getStatusLine();
          this.statusCode = statusLine.getStatusCode();
          Header[] headers;
          switch (this.statusCode)
          {
            case 200:
              headers = headResponse.getHeaders("Content-Length");
              if ((headers != null) && (headers.length > 0))
              {
                // A non-numeric header value throws here and is caught below as a retryable
                // failure.
                this.contentLength = Long.parseLong(headers[0].getValue());
                notifyResult(2, false);
              }
              else
              {
                this.logger.error("200 OK received without Content Length: " + this.localFileName);
                notifyResult(1, false);
              }
              break;
            default:
              // Any status other than 200 is treated as transient and retried.
              notifyResult(1, true);
              break;
          }
        }
        catch (Exception e)
        {
          this.logger.error("Asset Size Exception: " + e.toString() + ", " + this.localFileName);
          notifyResult(1, true);
        }
        break;
      default:
        return;
    }
    // Takes the task off the running list and starts the next pending one; both the ASSET and HEAD
    // branches reach this.
    TaskQueue.getInstance().onTaskFinished(this);
  }
}
