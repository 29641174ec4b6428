/*
 * Downloads an image off the main thread: doInBackground opens params[0] as a URL and decodes the
 * stream with BitmapFactory, then onPostExecute passes the result through deliverBitmap to the
 * callback on the main thread.
 */
package com.ixvora.ixvora.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

import callback.BitmapCallback;

public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
    final String tag = "IR-BIT";
    private Bitmap bitmap;
    BitmapCallback callback;

    public BitmapLoadTask(BitmapCallback callback){
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        final String imgurl = params[0];
        try {
            URL url = new URL(imgurl);
            InputStream inputStream = url.openStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }
        catch(Exception e){
            InviteLogger.log(InviteLogger.LogLevel.ERROR,tag,"Error1 = "+e,0);
        }
        // This is null when opening or decoding fails, because errors are only logged; the
        // callback still runs and receives null.
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap){
        deliverBitmap(bitmap);
    }


    protected void deliverBitmap(Bitmap bitmap){
        callback.onBitmapLoaded(bitmap);
    }
}
