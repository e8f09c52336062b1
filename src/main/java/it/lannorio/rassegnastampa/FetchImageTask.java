/*
 * Downloads in the background a thumbnail whose URL is the ImageView's String tag, sized to 99
 * pixels times the scale factor. For URLs on the cdn-alpha host the size is requested in the URL;
 * other images are downsampled locally by a power of two. onPostExecute caches the bitmap under
 * the reversed URL as a SoftReference in the shared map, then shows it with padding.
 */
package it.lannorio.rassegnastampa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class FetchImageTask extends AsyncTask<ImageView, Void, Bitmap>  {
	ImageView imageView = null;
	float scale;
	/**
	 * Cache map supplied by the caller; keys are reversed URLs and values SoftReferences, so the
	 * GC may reclaim the bitmaps.
	 */
	private HashMap hashMap;
	
	public FetchImageTask(float ascale, HashMap ahashMap){
		scale = ascale;
		hashMap = ahashMap;
	}

    @Override
    protected Bitmap doInBackground(ImageView... imageViews) {
    	this.imageView = imageViews[0];
    	return downloadImage((String) imageView.getTag());      
    }

    @Override
    protected void onPostExecute(Bitmap result) {
    	// A null result from a failed download is cached too, and it clears the image.
    	hashMap.put(new StringBuffer( (String) imageView.getTag() ).reverse().toString(), new SoftReference<Bitmap>(result) );
    	
   		imageView.setImageBitmap(result);
   		imageView.setVisibility(View.VISIBLE);
   		// Padding is 5 times scale on the left, top and bottom, none on the right.
   		imageView.setPadding( (int)( 5 * scale), (int)( 5 * scale), 0, (int)( 5 * scale) ); 
   		imageView.invalidate();
    }

    	   
    public Bitmap downloadImage(String URL) {
        Bitmap bitmap = null;
        boolean resample = false;

        try {
            // With scale 2 the size is 198, so .../img/$abc becomes .../img/198/abc, and a URL
            // without $ gets &size=198 appended.
            if( URL.contains(".cdn-alpha.example") ) {
	            if( URL.contains("$") )  {
	            	int idx =  URL.indexOf("$");
	            	URL = URL.substring(0, idx ) + Integer.toString( (int)(99 * scale) ) + "/" + URL.substring(idx+1, URL.length()); 
	            } else {
	            	URL = URL + "&size="+ Integer.toString( (int)(99 * scale) ) ;
	           
	            }
	            
            } else {
            	resample = true;
            }
            
            URL url = new URL(URL);
            URLConnection conn = url.openConnection();
            conn.setUseCaches(true);
            conn.connect();
            BufferedInputStream bis;
            
            if (resample) {
                int sampleSize = 1;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                bis = new BufferedInputStream(conn.getInputStream());
                BitmapFactory.decodeStream(bis, null, options);
                int h = (int) (99 * scale);

               // Calculate a power of two sampling of the image.
               int reqWidth = h;
               int reqHeight = h; 
               int height = options.outHeight;
               int width = options.outWidth;
                   
                   // Compute the largest inSampleSize value that is a power of 2 and keeps the image
               while (width/2 >= reqWidth || height/2 >= reqHeight) {
                    width /= 2;
                   height /= 2;
                    sampleSize *= 2;
               }

                // Decode bitmap with inSampleSize set    
                final BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = sampleSize;
                try {
                	// The first pass used up the stream; when it cannot be reset, it is closed and
                	// the image is fetched again.
                	bis.reset();
                } catch (IOException e) {
                	bis.close();
                	conn = url.openConnection();
                    conn.setUseCaches(true);
                    conn.connect();
                    bis = new BufferedInputStream(conn.getInputStream());
                }
                bitmap = BitmapFactory.decodeStream(bis, null, options2);
            } else {
            // Decode full size
                bis = new BufferedInputStream(conn.getInputStream());
                bitmap = BitmapFactory.decodeStream(bis);
            }
            bis.close();
        } catch (IOException e) {
        }
        	
        // Any I/O failure leaves bitmap null, and null is returned.
        return bitmap;
    }
    

}
