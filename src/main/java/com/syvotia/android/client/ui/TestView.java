/*
 * Frame layout that paints its whole area red beneath its children and takes every touch event.
 * Each click starts a new background task that opens an HTTP connection to a fixed page and writes
 * the response body to the debug log in chunks. The task holds its own connection and disconnects
 * it when the download ends or fails, so each task is used once.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestView extends FrameLayout {

    public TestView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Each click creates a new task, because an AsyncTask instance can be executed only once.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DIDI", "onClick()");

                HttpAsyncTask task = new HttpAsyncTask();
                task.execute();
            }
        });
    }

    class HttpAsyncTask extends AsyncTask {

        /**
         * Opened in the constructor on the calling thread and used by doInBackground on a worker
         * thread.
         */
        HttpURLConnection urlConnection;

        HttpAsyncTask() {
            try {
                URL url = new URL("http://www.android.com/");
                // openConnection only creates the connection object; the network request happens
                // at the first getInputStream call in doInBackground.
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                byte[] b = new byte[1024];
                // Logs the body in chunks of up to 1024 bytes and stops at the end of the
                // stream.
                while (true)
                {
                    // read returns the number of bytes placed in b, at most 1024, or -1 at the end
                    // of the stream.
                    int bytesRead = urlConnection.getInputStream().read(b);
                    if (bytesRead == -1)
                        break;
                    // Each chunk is decoded on its own with the platform default charset, so a
                    // multi-byte character split across two chunks is logged as two halves.
                    String s = new String(b, 0, bytesRead);
                    Log.d("DIDI", String.format("%s", s));
                }
            } catch (IOException e) {
                Log.e("DIDI", "Fetching the page failed", e);
            } finally {
                // Runs after success and after an IOException alike, releasing the connection.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return null;
        }

        /**
         * Reader built on the connection's input stream; close() closes that stream.
         */
        class MyReader extends Reader {

            final int BUFFER_SIZE = 1024;
            byte[] b = new byte[BUFFER_SIZE];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            @Override
            public void close() throws IOException {
                urlConnection.getInputStream().close();
            }

            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                int n1 = 0;

                // Call read(...,1024) until we can't call it again
                while (len > BUFFER_SIZE) {
                    int n2 = read(cbuf, off, BUFFER_SIZE);
                    if (n2 == -1)
                        return -1;
                    n1 += n2 != -1 ? n2 : 0;
                    if (n2 < BUFFER_SIZE)
                        return n1;
                    off += BUFFER_SIZE;
                    len -= BUFFER_SIZE;
                }

                // Drains the rest of the stream into bos and adds each chunk's byte count to n1,
                // which is returned.
                while (true)
                {
                    int bytesRead = urlConnection.getInputStream().read(b);
                    if (bytesRead == -1)
                        break;
                    n1 += bytesRead;
                    bos.write(b,0, bytesRead);
                }

                return n1;
            }
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The red fill is drawn before super.dispatchDraw, so children paint over it.
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true whatever the superclass returns claims every gesture for this view.
        super.onTouchEvent(event);
        return true;
    }
}
