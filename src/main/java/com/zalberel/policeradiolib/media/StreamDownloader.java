/*
 * Downloads an HTTP stream on a worker thread into a private temp file. When a rotation has been
 * requested and the byte count passes the threshold, it closes that file, opens a fresh one and
 * posts the filled file to the listener. Completion and errors are also posted through a Handler,
 * so listener calls run on the thread that built the downloader. The caller sets the listener, the
 * rotation flag and the running flag from other threads; only the rotation flag is guarded by
 * lock.
 */
package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.task.StreamCloser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class StreamDownloader {
    
    interface BufferListener {
        
        /**
         * Receives a finished buffer file on the handler thread; when no listener is set, the file
         * is deleted instead.
         */
        void playFile(File bufferedStreamFile);
        
        //
        // published when the current downloading stream has been fully read to the end
        //
        
        void onDownloadFinished();

        //
        // published when an unexpected error occurs opening or reading from the HTTP URL
        //
        
        void onDownloadError();
    }
    
    private static final int BYTE_BUFFER_SIZE = 0x2000; // copy buffer size for file writing
    
    /**
     * Created in the constructor, so it posts to the constructing thread's Looper, and that thread
     * must have one.
     */
    private Handler handler;
    private Context context;
    private String url;
    private File bufferFile;
    private boolean running;
    private boolean rotatePending;
    private BufferListener listener;
    private Object lock;
    /**
     * Byte threshold compared against the running download total before a requested rotation is
     * carried out.
     */
    private long rotateBytes;
    
    public StreamDownloader(Context context, String url, long rotateBytes) {
        this.context = context;
        this.url = url;
        this.rotateBytes = rotateBytes;
        handler = new Handler();
        lock = new Object();
    }
    
    /**
     * Deletes rather than leaks the file when stop has already detached the listener.
     */
    private void deliverFile(final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    file.delete();
                } else {
                    listener.playFile(file);
                }
            }
        });
    }
    
    private void downloadStream(String url, long rotateAfter) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream input = null;
        OutputStream output = null;
        try {
            connection.connect();
            input = connection.getInputStream();
            output = context.openFileOutput(bufferFile.getName(), Context.MODE_PRIVATE);
            byte[] byteBuffer = new byte[BYTE_BUFFER_SIZE];
            int readCount = 0;
            long totalBytes = 0;
            // Ends at end of stream or when stop() clears running; the flag is checked only
            // between reads, so a blocked read is not interrupted.
            while (running && (readCount = input.read(byteBuffer)) != -1) {
                output.write(byteBuffer, 0, readCount);
                totalBytes += readCount;
                synchronized (lock) {
                    if (rotatePending) {
                        // totalBytes counts the whole download and is never reset, so with
                        // rotateAfter 40,000 the first rotation waits for the read that pushes
                        // past 40,000, and every later request rotates after the next read.
                        if (totalBytes > rotateAfter) {
                            StreamCloser.close(output);
                            rotateBuffer();
                            rotatePending = false;
                            // Writing continues without a gap into the newly created buffer file.
                            output = context.openFileOutput(bufferFile.getName(), Context.MODE_PRIVATE);
                        }
                    }
                }
            }
            // Only a real end of stream reports completion; a stop ends silently.
            if (readCount == -1) {
                notifyFinished();
            }
        } finally {
            running = false;
            StreamCloser.close(output);
            StreamCloser.close(input);
            // Whatever the exit, the partly written current file is removed; delivered files
            // belong to the listener.
            if (bufferFile != null) {
                bufferFile.delete();
            }
            try {
                connection.disconnect();
            } catch (Exception e) {
                ;
            }
        }
    }
    
    private void rotateBuffer() throws IOException {
        File readFile = bufferFile;
        bufferFile = createBufferFile();
        deliverFile(readFile);
    }
    
    /**
     * Names are unique per call; the "RadioBuffer" prefix is what clearTempFiles matches.
     */
    private File createBufferFile() throws IOException {
        return File.createTempFile("RadioBuffer", ".tmp", context.getFilesDir());
    }
    
    private void notifyError() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDownloadError();
                }
            }
        });
    }
    
    private void notifyFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDownloadFinished();
                }
            }
        });
    }
    
    public void start() throws IOException {
        running = true;
        // Created before the thread starts so downloadStream always has a target; an IOException
        // here reaches the caller of start.
        bufferFile = createBufferFile();
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    downloadStream(url, rotateBytes);
                } catch (Exception e) {
                    // Any failure in connecting, reading or writing, including the first
                    // rotation's file creation, is logged and then reported through notifyError.
                    Log.w("StreamDownloader", "Error occurred while downloading stream", e);
                    notifyError();
                }
            }
        }).start();
    }
    
    public void setListener(BufferListener listener) {
        this.listener = listener;
    }

    public void requestRotate(boolean enabled) {
        // Cleared by downloadStream once a rotation has been carried out, so each request yields
        // at most one file.
        synchronized (lock) {
            rotatePending = enabled;
        }
    }
    
    public void stop() {
        // Takes effect at the download loop's next check and is not reset, so a stopped downloader
        // is not restarted.
        running = false;
    }
}
