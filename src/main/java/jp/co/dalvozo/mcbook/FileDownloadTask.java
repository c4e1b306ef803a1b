/*
 * Downloads one URL into a local file on a background thread and reports byte progress and a final
 * integer code to an optional listener. onPreExecute arms a timeout, doInBackground runs download,
 * and download creates the parent folder and then, holding a class-wide lock, streams the HTTP
 * response into the file through downloadToFile. Progress goes through a Handler bound to the
 * thread that built the task. finish hands over a result and then drops the listener, so the
 * timeout, cancel and normal-completion paths can all call it but only the first one reaches the
 * listener.
 */
package jp.co.dalvozo.mcbook;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Result codes seen by the listener: 0 success, 1 any other exception or a null result, 2
 * cancelled, 3 FileNotFoundException, 4 other IOException, 5 when ViewerUtils.isNoSpaceLeft
 * accepts the IOException, 6 timeout or unknown host or socket error, 7 socket read or connect
 * timeout.
 */
final class FileDownloadTask extends AsyncTask<Object, Object, Integer>
{
    /**
     * The listener gets 6 first, so the onFinish(2) that onCancelled triggers afterwards finds
     * listener null and does nothing.
     */
    private final class Runnable_Timeout implements Runnable
    {
        @Override
        public final void run()
        {
            FileDownloadTask.this.finish(6);
            FileDownloadTask.this.cancel(true);
        }
    }
    
    /**
     * Runs on the handler's thread and reads progress as it is at run time, not at post time.
     */
    private final class Runnable_Progress implements Runnable
    {
        @Override
        public final void run()
        {
            // Dropping queued copies of this runnable merges a burst of posts into one update
            // carrying the latest total.
            FileDownloadTask.this.handler.removeCallbacks(FileDownloadTask.this.progressTask);
            if (FileDownloadTask.this.listener != null)
                FileDownloadTask.this.listener.onProgressUpdate(FileDownloadTask.this.progress);
        }
    }
    
    public static interface OnFileDownloadEventListener
    {
        public void onFinish(int a_result);
        public void onProgressUpdate(int a_progress);
    }
    
    /**
     * Static, so downloads from every instance in the process run one at a time even when
     * AsyncTask uses a parallel executor.
     */
    private static Object LOCK = new Object();
    
    private String url = null;
    private int port = 0;
    private String user = null;
    private String password = null;
    private String path = null;
    /**
     * Cumulative bytes written to the file, after inflation when the body is deflated, and reset
     * to 0 at the start of each transfer.
     */
    private int progress = 0;
    
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the task has to be
     * built on a thread that has one.
     */
    private final Handler handler = new Handler();
    private byte[] buffer = new byte[32768];
    private final Runnable timeoutTask = new Runnable_Timeout();
    private final Runnable progressTask = new Runnable_Progress();
    private OnFileDownloadEventListener listener;
    
    FileDownloadTask(String url, String user, String password, String path)
    {
        this.url = url;
        // -1 means no explicit port, and downloadToFile overwrites it with the URL's own port,
        // which is also -1 when none is given.
        port = -1;
        this.user = user;
        this.password = password;
        this.path = path;
    }
    
    @Override
    protected final void onPreExecute()
    {
        // After 600000 ms (10 minutes) the listener gets 6 and a still-running download is
        // cancelled.
        new Handler().postDelayed(timeoutTask, 600000);
    }
    
    @Override
    protected final Integer doInBackground(Object... params)
    {
        return download();
    }
    
    @Override
    protected final void onProgressUpdate(Object... values)
    {
    }
    
    @Override
    protected final void onPostExecute(Integer result)
    {
        finish(result);
    }
    
    @Override
    protected final void onCancelled()
    {
        finish(Integer.valueOf(2));
        super.onCancelled();
    }
    
    /**
     * A null result is reported as 1, and clearing listener afterwards makes any later call a
     * no-op.
     */
    private void finish(Integer res)
    {
        if (listener != null)
        {
            int result = (res != null) ? res.intValue() : 1; 
            listener.onFinish(result);
        }
        listener = null;
    }
    
    /**
     * Checks for cancellation between each step, so a cancel before the transfer returns 2 without
     * touching the network.
     */
    private Integer download()
    {
        if (isCancelled())
            return Integer.valueOf(2);
        
        // NOTE: バッファを作成する
        if (buffer == null)
            buffer = new byte[32768];
        
        if (isCancelled())
            return Integer.valueOf(2);
        
        // NOTE: ダウンロード先を保存するフォルダを作成する
        File folder = new File(path).getParentFile();
        // mkdirs' result is ignored; if the folder cannot be made, opening the output stream
        // throws FileNotFoundException, which becomes 3.
        if (folder != null)
            folder.mkdirs();
        
        if (isCancelled())
            return Integer.valueOf(2);
        
        // NOTE: ダウンロードを行う
        int result;
        synchronized (LOCK)
        {
            result = downloadToFile();
        }
        
        // A transfer error wins over a late cancel; only a successful transfer is downgraded to 2
        // when cancellation arrived meanwhile.
        if (result != 0)
            return Integer.valueOf(result);
        
        if (isCancelled())
            return Integer.valueOf(2);
        
        return Integer.valueOf(result);
    }
    
    /**
     * Returns the code directly and catches narrower exceptions before IOException, so a timeout
     * yields 7 rather than 4. For HttpURLConnection, a 404 or 410 response surfaces as
     * FileNotFoundException from getInputStream and yields 3.
     */
    private int downloadToFile()
    {
        HttpURLConnection conn = null;
        InputStream content = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try
        {
            URL url = new URL(this.url);
            // Rebuilding through URI keeps any explicit port and lets toASCIIString
            // percent-encode non-ASCII path and query characters. User info and fragment are
            // dropped.
            port = url.getPort();
            URI uri = new URI(url.getProtocol(), null, url.getHost(), port, url.getPath(), url.getQuery(), null);
            url = new URL(uri.toASCIIString());
            
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            // 0x7530 is 30000 ms for connecting and for each read.
            conn.setConnectTimeout(0x7530);
            conn.setReadTimeout(0x7530);
            conn.addRequestProperty("Accept-Encoding", "deflate,sdch");
            
            if (TextUtils.isEmpty(user) == false)
            {
                // This installs a process-wide authenticator that stays after this task ends but
                // answers only for this host.
                // password must be non-null whenever user is non-empty.
                final String host = url.getHost();
                Authenticator.setDefault(new Authenticator()
                {
                    @Override
                    protected final PasswordAuthentication getPasswordAuthentication()
                    {
                        if (!host.equalsIgnoreCase(getRequestingHost()))
                            return null;
                        return new PasswordAuthentication(FileDownloadTask.this.user, FileDownloadTask.this.password.toCharArray());
                    }
                });
            }
            
            conn.connect();
            
            String s = conn.getContentEncoding();
            // HTTP's deflate is zlib-wrapped, which a default Inflater reads. Any other encoding
            // is read as it arrives.
            if (s != null && s.equalsIgnoreCase("deflate"))
                content = new InflaterInputStream(conn.getInputStream(), new Inflater());
            else
                content = conn.getInputStream();
            
            bis = new BufferedInputStream(content, 32768);
            // Opening with append false truncates any existing file at path.
            bos = new BufferedOutputStream(new FileOutputStream(path, false), 32768);
            
            progress = 0;
            while (true)
            {
                // read fills at most the 32768-byte buffer. For example, chunks of 32768 and 1000
                // bytes leave progress at 33768.
                int state = bis.read(buffer);
                if (state < 0)
                    break;
                
                bos.write(buffer, 0, state);
                progress += state;
                
                // Posting only when a listener exists avoids queueing updates nobody will read.
                if (listener != null)
                    handler.post(progressTask);
                
                // Checked once per chunk, so a cancel takes effect after the current read returns
                // or after the 30 s read timeout fires.
                if (isCancelled())
                {
                    if (conn != null)
                        conn.disconnect();
                    return 2;
                }
            }
            
            // Flushing here makes buffered bytes hit the file before 0 is returned, so a write
            // failure is still reported from the IOException branch.
            bos.flush();
            
            if (conn != null)
                conn.disconnect();
            return 0;
        }
        catch (FileNotFoundException e)
        {
            if (conn != null)
                conn.disconnect();
            return 3;
        }
        catch (SocketTimeoutException e)
        {
            if (conn != null)
                conn.disconnect();
            return 7;
        }
        catch (UnknownHostException e)
        {
            if (conn != null)
                conn.disconnect();
            return 6;
        }
        catch (SocketException e)
        {
            if (conn != null)
                conn.disconnect();
            return 6;
        }
        catch (IOException e)
        {
            // Only a message holding this text maps to 5; any other IOException maps to 4.
            if (ViewerUtils.isNoSpaceLeft(e))
            {
                if (conn != null)
                    conn.disconnect();
                return 5;
            }
            else
            {
                if (conn != null)
                    conn.disconnect();
                return 4;
            }
        }
        catch (Exception e)
        {
            if (conn != null)
                conn.disconnect();
            return 1;
        }
        catch (Error e)
        {
            if (conn != null)
                conn.disconnect();
            throw e;
        }
        finally
        {
            // Nothing in this block returns when closing succeeds, so the try's code stands; if a
            // close throws, the code returned here replaces the earlier one, even 0 or 2.
            try
            {
                if (content != null)
                    content.close();
                // Closing bos flushes it as well, so a disk-full error on close is mapped the same
                // way as one during the copy.
                if (bos != null)
                    bos.close();
                if (bis != null)
                    bis.close();
            }
            catch (FileNotFoundException e)
            {
                if (conn != null)
                    conn.disconnect();
                return 3;
            }
            catch (SocketTimeoutException e)
            {
                if (conn != null)
                    conn.disconnect();
                return 7;
            }
            catch (UnknownHostException e)
            {
                if (conn != null)
                    conn.disconnect();
                return 6;
            }
            catch (SocketException e)
            {
                if (conn != null)
                    conn.disconnect();
                return 6;
            }
            catch (IOException e)
            {
                if (ViewerUtils.isNoSpaceLeft(e))
                {
                    if (conn != null)
                        conn.disconnect();
                    return 5;
                }
                else
                {
                    if (conn != null)
                        conn.disconnect();
                    return 4;
                }
            }
            catch (Exception e)
            {
                if (conn != null)
                    conn.disconnect();
                return 1;
            }
            catch (Error e)
            {
                if (conn != null)
                    conn.disconnect();
                throw e;
            }
        }
    }
    
    /**
     * Must be set before execution for progress posts and onFinish to be delivered.
     */
    public final void setListener(OnFileDownloadEventListener a_listener)
    {
        listener = a_listener;
    }
}
