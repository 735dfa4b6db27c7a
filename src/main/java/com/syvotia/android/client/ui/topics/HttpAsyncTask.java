/*
 * Reads a fixed HTTP resource on a background thread and logs its body. The constructor opens the
 * connection, and if that fails urlConnection stays null. doInBackground reads the stream in
 * 1024-byte chunks, logs each chunk as a string, then closes the stream and disconnects in
 * finally. MyReader exposes the same stream as a Reader that maps each byte to a char.
 */
package com.syvotia.android.client.ui.topics;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpAsyncTask extends AsyncTask
{
    HttpURLConnection urlConnection;

    HttpAsyncTask() {
        URL url = null;
        try {
            url = new URL("http://www.android.com/");
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception e) { }
    }

    /**
     * Inner class sharing the outer urlConnection, so close and read act on the task's stream.
     */
    class MyReader extends Reader
    {
        final int BUFFER_SIZE = 1024;
        byte [] b = new byte[BUFFER_SIZE];


        @Override
        public void close() throws IOException {
            urlConnection.getInputStream().close();
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {

            int bytesRead, total = 0;

            // Requests longer than the buffer are split into 1024-char calls. For len 2500, two
            // full calls are made and then 452 chars are read directly. A short or empty chunk
            // ends the read with the total so far.
            while (len > BUFFER_SIZE)
            {
                int res = read(cbuf, off, BUFFER_SIZE);
                if (res == -1) {
                    return total > 0 ? total : -1;
                }

                total += res;
                if (res < BUFFER_SIZE)
                    return total;

                off += BUFFER_SIZE;
                len -= BUFFER_SIZE;
            }

            // Reads up to len bytes, stores them as chars in cbuf, and returns the running total.
            bytesRead = urlConnection.getInputStream().read(b, 0, len);
            if (bytesRead == -1) {
                return total > 0 ? total : -1;
            }
            for (int i = 0; i < bytesRead; i++)
                cbuf[off + i] = (char) (b[i] & 0xff);
            return total + bytesRead;
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try
        {
            int bytesRead;

            byte [] b = new byte[1024];


            // Each read is logged. The loop stops at end of stream, and an
            // IOException ends it silently.
            do {
                bytesRead = urlConnection.getInputStream().read(b);
                if (bytesRead == -1) break;
                String s = new String(b, 0, bytesRead);
                Log.d("DIDI", String.format("%s", s));

            } while (bytesRead >= 0);

        } catch (IOException e) {}
        finally {
            // The stream is closed before disconnect, and close errors are ignored so disconnect
            // still runs.
            try { urlConnection.getInputStream().close(); } catch (IOException e) {}
            urlConnection.disconnect();
        }

        return null;
    }

}
