/*
 * Downloads an image from the URL given as the first task parameter on a background thread,
 * buffers the whole body in memory and decodes it into a Bitmap. The listener first gets the
 * content length through setMax. It then gets running byte totals through onChange, on the UI
 * thread, as each chunk is copied. On a malformed URL, an I/O failure or an out-of-memory error
 * the failure is logged and the result is null.
 */
package com.selrotix.helpers.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.cb.IUploadCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class BigDrawableFetchTask extends AsyncTask<String, Integer, Bitmap> {

	public static final String			LOG	= "BigDrawableFetchTask";
	private IUploadCallback				listener;
	private static int					IO_BUFFER_SIZE		= 0x3C00;			// 15 KB buffer for reading from streams
	private int							totalSize;
	
    public BigDrawableFetchTask(IUploadCallback listener) {
        this.listener = listener;
    }

    /**
     * Copy bytes from input stream to output stream. Progress is published each time a chunk of bytes is read.
     * @throws IOException
     */
    private void copy(final InputStream in, final OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        // Running total of bytes read, published after each read; if every read filled the
        // 15360-byte buffer, a 40000-byte body would publish 15360, 30720, then 40000.
        int total = 0;
        while ((read = in.read(b)) != -1) {
        	total += read;
        	publishProgress(total);
            out.write(b, 0, read);
        }
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
    	super.onProgressUpdate(values);
    	// Only the first value is used, since copy publishes exactly one value per call.
    	listener.onChange(values[0]);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;

        try {
        	ZLog.d(LOG, "Pobieranie: " + params[0]);
            URL aURL = new URL(params[0]);
            URLConnection conection = aURL.openConnection();
            conection.connect();
            // getting file length
            totalSize = conection.getContentLength();
            // getContentLength gives -1 when the server reports no length, and that value reaches
            // setMax unchanged.
            listener.setMax(totalSize);
            // The connection opened above is the one read, and its stream is closed however the
            // copy ends.
            final BufferedInputStream in = new BufferedInputStream(conection.getInputStream(), IO_BUFFER_SIZE);
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            final BufferedOutputStream out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            // Flushing pushes the last buffered bytes into dataStream; without it toByteArray
            // could miss up to one buffer's worth of the image.
            out.flush();

            final byte[] data = dataStream.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;

            // decodeByteArray returns null when the bytes are not a decodable image, so the task
            // can also finish with null without any exception being logged.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (MalformedURLException e) {
        	ZLog.e(LOG, "Malformed URL: " + params[0]);
        } catch (IOException e) {
        	ZLog.e(LOG, "I/O exception: " + params[0]);
        } catch (OutOfMemoryError e) {
        	ZLog.e(LOG, "Out of memory: " + params[0]);
        }
        return bitmap;
    }
}
