package WeldeNor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GMapsStaticMethods {

  /**
   * Degrees per pixel, set only by CalculateMapCenter; while it is 0 the map URLs use zoomMax.
   */
  private static double dpLatLon;
  private static int zoomMax = 21;
  private static final String TAG = "GMAPSMETHODS";         

  /**
   * Builds the same URL that getGoogleMapThumbnail fetches, so zoom and size rules match.
   */
  public static String getGoogleMapUrl(double lati, double longi, int sizex, int sizey)
  {
    int ZoomLevel = zoomMax;    
    if(dpLatLon>0)
    {
        ZoomLevel=calcGMapsZoomLevel(sizex, sizex*dpLatLon);
    }
    String mapType = "hybrid";
    String URL = "http://maps.google.com/maps/api/staticmap?center="+lati+","+longi+"&zoom="+ZoomLevel+"&size="+sizex+"x"+sizey+"&maptype="+mapType;              
    return URL;
  }
  
  public static Bitmap getGoogleMapThumbnail(double lati, double longi, int sizex, int sizey){
    int ZoomLevel = zoomMax;    
    if(dpLatLon>0)
    {
        ZoomLevel=calcGMapsZoomLevel(sizex, sizex*dpLatLon);
    }
    String mapType = "hybrid";
    String URL = "http://maps.google.com/maps/api/staticmap?center="+lati+","+longi+"&zoom="+ZoomLevel+"&size="+sizex+"x"+sizey+"&maptype="+mapType;      
    Log.d("URL gmap", URL);
    Bitmap bmp = null;
    HttpClient httpclient = new DefaultHttpClient();
    HttpGet request = new HttpGet(URL);
    try {
      // On a request or decode failure the exception is logged and null is returned; decodeStream
      // also returns null for data it cannot decode.
      InputStream in = httpclient.execute(request).getEntity().getContent();
      bmp = BitmapFactory.decodeStream(in);
      in.close();
    } 
    catch(IllegalStateException e) {
      Log.e(TAG,e.toString());
      e.printStackTrace();
    }    
    catch (ClientProtocolException e) {
      Log.e(TAG,e.toString());
      e.printStackTrace();
    }
    catch(IOException e) {
      Log.e(TAG,e.toString());
      e.printStackTrace();
    }            
    httpclient.getConnectionManager().shutdown();
    return bmp;
  }  
  
  private static int calcGMapsZoomLevel(int deltaPx, double angle) 
  {    
    int GLOBE_WIDTH = 256; // a constant in Google's map projection
    double zoom = 0;
    if (deltaPx == 0) return zoomMax; 
    // A negative span is wrapped by adding 360 degrees.
    if (angle < 0) angle = 360 + angle;    
    // Rounds to the nearest zoom level. For example, 512 px over 1 degree gives 512*360/1/256 =
    // 720, log2(720) ≈ 9.49, so zoom 9.
    zoom = Math.round(Math.log(deltaPx * 360 / angle / GLOBE_WIDTH) / Math.log(2));
    if (zoom > zoomMax) zoom = zoomMax;
    return (int) Math.floor(zoom);
  }
  
  public static Position CalculateMapCenter(int sizex, int sizey, double latiMax, double latiMin, double longMax, double longMin, float px, float py, Position p){
        // The larger of the two axis scales is used so both spans fit. For example, 0.01 degrees
        // of latitude over 400 px gives 0.000025 degrees per px.
        dpLatLon = Math.max((latiMax-latiMin)/sizey, (longMax-longMin)/sizex);     // gradi per pixels

        // Integer halving truncates odd sizes, so the center is off by half a pixel.
        double deltaY = py - (sizey / 2); // distanza in px dal centro Y
        double deltaX = (sizex / 2) - px; // distanza in px dal centro X
        
        // Moves from p by the pixel offset of (px,py) from the view center, using one scale for
        // both axes. Screen y grows downward while latitude grows upward, so a point drawn above
        // the center puts the center south of it.
        double centerLat = p.y + dpLatLon * deltaY;    
        double centerLon = p.x + dpLatLon * deltaX;    
        
        Position mapCenter = new Position(centerLon, centerLat);
        
      return mapCenter;
  }
}
