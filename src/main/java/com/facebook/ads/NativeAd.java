package com.facebook.ads;

import android.view.View;

import com.facebook.ads.a.d_2;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class i implements com.facebook.ads.a_2 {
   private static final d_2 a;
   private static final String b;
   /**
    * Weak keys and values let views and their entries be garbage collected.
    */
   private static WeakHashMap<View, WeakReference<i>> c;

   static {
      a = d_2.ADS;
      b = i.class.getSimpleName();
      c = new WeakHashMap();
   }

   public static class a_2 {
      private final String a;
      private final int b;
      private final int c;

      private a_2(String url, int width, int height) {
         this.a = url;
         this.b = width;
         this.c = height;
      }

       /**
        * Returns null for a null object. Missing width or height default to 0.
        */
       public static a_2 a(JSONObject object) {
         a_2 result = null;
         if(object != null) {
            String url = object.optString("url");
            if(url != null) {
               int width = object.optInt("width", 0);
               int height = object.optInt("height", 0);
               result = new a_2(url, width, height);
            }
         }

         return result;
      }
   }

   public static class b {
      private final double a;
      private final double b;

      private b(double value, double scale) {
         this.a = value;
         this.b = scale;
      }

      /**
       * Returns null unless both value and scale are present and nonzero. For example, a scale of
       * 0 or a missing value gives null.
       */
      public static b a(JSONObject object) {
         b result = null;
         if(object != null) {
            double value = object.optDouble("value", 0.0D);
            double scale = object.optDouble("scale", 0.0D);
            if(value != 0.0D && scale != 0.0D) {
               result = new b(value, scale);
            }
         }

         return result;
      }
   }
}
