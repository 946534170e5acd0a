/*
 * Downloads one lesson's zip archive on its own thread, resumes a partly downloaded file, then
 * unpacks the archive into a folder and deletes it, reporting each stage to a Handler. run()
 * streams the HTTP body into a RandomAccessFile starting at the resume offset and posts progress
 * messages. It then opens the archive with zip4j, checks each entry with isInsideFolder before
 * extracting it, and posts success or failure. Calling setRun(false) from another thread stops the
 * loop after the current chunk, while the static getFileSize makes its own blocking request for a
 * URL's length. The handler is cleared when run() ends, so each instance serves one download.
 */
package com.syrarel.leitea.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DownloadUtil extends Thread
{

    private String filePath;
    private String destPath;
    private String extractPath;
    private Handler handler;
    private StoreCourse storeCourse;
    /**
     * Checked after each chunk is written; false makes run() close the file and return without
     * posting a completion or failure message.
     */
    private boolean run = true;
    /**
     * One-based lesson number; run() reads entry lessonIndex - 1 of the course's lesson list.
     */
    private int lessonIndex;
    /**
     * Kept as a field so setRun can disconnect it from another thread while run() is reading.
     */
    private HttpURLConnection connection;

    public DownloadUtil(int lessonIndex, StoreCourse storeCourse,
            String destPath, String filePath, String extractPath,
            Handler handler)
    {
        this.lessonIndex = lessonIndex;
        this.storeCourse = storeCourse;
        this.destPath = destPath;
        this.filePath = filePath;
        this.extractPath = extractPath;
        this.handler = handler;

    }

    public boolean isRun()
    {
        return run;
    }

    @Override
    public void run()
    {
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        try
        {
            // The expected total size comes from the lesson metadata; a value of 0 or less makes
            // the code below fall back to the server's Content-Length.
            long fileSize = ((Lesson) storeCourse.getCourse().getLessons()
                    .get(lessonIndex - 1)).getLength();
            connection = (HttpURLConnection) new URL(filePath).openConnection();
            randomAccessFile = new RandomAccessFile(destPath, "rw");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5 * 1000);
            connection
                    .setRequestProperty("User-Agent",
                            " Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
            // Every request property, including Range below, has to be set before getContentLength
            // or getInputStream opens the connection.
            connection.setRequestProperty("Accept-Encoding", "identity");

            File file = new File(destPath);
            long tempStartPos = 0;
            // resume from the end of a partially downloaded file
            if (file.length() > 0 && fileSize > file.length())
            {
                // Example: 4000 bytes already on disk of a 10000-byte lesson gives Range
                // bytes=4000-10000, and writing starts at offset 4000. An empty file, or one at
                // least as long as the expected size, restarts from offset 0 and is written over
                // in place.
                tempStartPos = file.length();
                connection.addRequestProperty("Range", "bytes=" + tempStartPos
                        + "-" + fileSize);
            }
            randomAccessFile.seek(tempStartPos);
            // pos starts at the resume offset, so progress counts the bytes kept from before.
            long pos = tempStartPos;
            if (fileSize <= 0)
            {
                // Message 4 passes the length learned from the response; getContentLength returns
                // -1 when the server sends no length.
                fileSize = connection.getContentLength();
                Message message = Message.obtain();
                message.what = 4;
                message.obj = fileSize;
                handler.sendMessage(message);
            }
            byte[] buffer = new byte[1024];
            int len;
            inputStream = connection.getInputStream();
            while ((len = inputStream.read(buffer)) != -1)
            {
                pos += len;
                randomAccessFile.write(buffer, 0, len);
                if (run)
                {
                    Message message = Message.obtain();
                    message.what = 2;
                    // Message 2 carries the whole percent in arg1 and the bytes so far in arg2;
                    // for example, pos 5000 of 10000 gives 50.
                    float tempPercent = (float) pos / (float) fileSize * 100f;
                    int percent = (int) tempPercent;
                    message.arg1 = percent;
                    message.arg2 = (int) pos;
                    handler.sendMessage(message);
                }
                else
                {
                    randomAccessFile.close();
                    return;
                }
            }
            // Message 5 marks the end of the transfer and the start of extraction.
            Message message = Message.obtain();
            message.what = 5;
            handler.sendMessage(message);
            ZipFile zipFile = new ZipFile(destPath);
            if (zipFile.isEncrypted())
            {
                zipFile.setPassword("syrarel");
            }
            List<?> fileHeaders = zipFile.getFileHeaders();
            for (int i = 0; i < fileHeaders.size(); i++)
            {
                FileHeader fileHeadelocale = (FileHeader) fileHeaders.get(i);
                // Every entry is checked before it is written, so one entry that resolves outside
                // extractPath stops the loop with an IOException and leads to message 0; entries
                // extracted before it stay on disk.
                if (!isInsideFolder(extractPath, fileHeadelocale.getFileName()))
                {
                    throw new IOException("Zip entry outside of extract folder: "
                            + fileHeadelocale.getFileName());
                }
                zipFile.extractFile(fileHeadelocale, extractPath);
            }
            // The archive is removed after a full extraction, so only the unpacked files remain; a
            // failed delete is only logged.
            file = new File(destPath);
            if (file.exists())
            {
                try
                {
                    file.delete();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            message = Message.obtain();
            // Message 1 signals success after extraction and cleanup.
            message.what = 1;
            handler.sendMessage(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Message message = Message.obtain();
            // Any failure, whether in the network, the file, the zip or the entry check, reports
            // message 0.
            message.what = 0;
            handler.sendMessage(message);
        }
        finally
        {
            try
            {
                connection.disconnect();
                randomAccessFile.close();
                inputStream.close();
                // Clearing the handler means this thread object cannot report again once run()
                // returns.
                handler = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    static public long getFileSize(String path)
    {
        HttpURLConnection connection = null;
        try
        {
            // Permitting everything in the calling thread's StrictMode policy lets this network
            // request run there even on the main thread; the policy stays changed for that thread
            // after return.
            if (Build.VERSION.SDK_INT >= 9)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5 * 1000);
            connection
                    .setRequestProperty("User-Agent",
                            " Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
            connection.setRequestProperty("Accept-Encoding", "identity");
            // This is -1 when the server gives no length; the method returns 0 when the request
            // throws.
            long contentLength = connection.getContentLength();
            return contentLength;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return 0;
    }

    private static boolean isInsideFolder(String baseDir, String entryName)
            throws IOException
    {
        // Both paths are made canonical so that .. segments resolve before the comparison; for
        // example, base /data/x with entry ../y gives /data/y, which fails the check.
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        String basePath = base.getPath();
        // Adding the separator keeps a sibling such as /data/xy from matching the base /data/x by
        // plain prefix.
        String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        return target.getPath().equals(basePath)
                || target.getPath().startsWith(prefix);
    }

    public void setRun(boolean run)
    {
        // The connection is disconnected as well as the flag changed, since run() only looks at
        // the flag after a read returns.
        if (connection!=null)
        {
            connection.disconnect();
        }
        this.run = run;
    }
}
