/*
 * Defines two immutable value types built from ad JSON: Image holds a URL with width and height,
 * and Rating holds a value with its scale. Each type's static factory returns null instead of an
 * instance when the JSON is missing or incomplete. The outer class also keeps a static weak map
 * from views to ads.
 */
package com.facebook.ads;

import android.view.View;

import com.facebook.ads.internal.AdRequestType;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class NativeAd implements Ad {
   private static final AdRequestType REQUEST_TYPE;
   private static final String TAG;
   /**
    * Weak keys and weak values, so an entry keeps neither the view nor the ad reachable.
    */
   private static WeakHashMap<View, WeakReference<NativeAd>> adsByView;

   static {
      REQUEST_TYPE = AdRequestType.ADS;
      TAG = NativeAd.class.getSimpleName();
      adsByView = new WeakHashMap<View, WeakReference<NativeAd>>();
   }

   public static class Image {
      private final String url;
      private final int width;
      private final int height;

      private Image(String url, int width, int height) {
         this.url = url;
         this.width = width;
         this.height = height;
      }

       /**
        * Returns null only when object is null or no URL string is obtained; a missing width or
        * height becomes 0 rather than a failure.
        */
       public static Image fromJSONObject(JSONObject object) {
         Image result = null;
         if(object != null) {
            String url = object.optString("url");
            if(url != null) {
               int width = object.optInt("width", 0);
               int height = object.optInt("height", 0);
               result = new Image(url, width, height);
            }
         }

         return result;
      }
   }

   public static class Rating {
      private final double value;
      private final double scale;

      private Rating(double value, double scale) {
         this.value = value;
         this.scale = scale;
      }

      /**
       * Both fields must be nonzero: {"value":4.5,"scale":5} yields a Rating, while a missing
       * scale defaults to 0.0 and the method returns null.
       */
      public static Rating fromJSONObject(JSONObject object) {
         Rating result = null;
         if(object != null) {
            double value = object.optDouble("value", 0.0D);
            double scale = object.optDouble("scale", 0.0D);
            if(value != 0.0D && scale != 0.0D) {
               result = new Rating(value, scale);
            }
         }

         return result;
      }
   }
}
