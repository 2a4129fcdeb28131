package com.melleria.and.helpers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Every page is drawn at MIN_SCALE and grows only near the centre, where 1 - |position| exceeds
 * MIN_SCALE.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
   private static final float MIN_ALPHA = 1F;
   /**
    * Static, so the most recently constructed transformer sets the scale for every instance.
    */
   private static float MIN_SCALE = 1f;

   public ZoomOutPageTransformer(boolean shrinkAnimation) {
      if (shrinkAnimation) {
         MIN_SCALE = 0.95f;
      } else {
         MIN_SCALE = 1f;
      }
   }

   @Override
   public void transformPage(View view, float position) {

      int pageWidth = view.getWidth();
      int pageHeight = view.getHeight();
      // For a 1080x1920 page at scale 0.95: x = 27, y = 48, so off-screen pages shift by 27 - 24 =
      // 3 px.
      float actualScalePercent = 1 - MIN_SCALE;
      float y = (actualScalePercent * pageHeight / 2);
      float x = (actualScalePercent * pageWidth / 2);
      view.setScaleX(MIN_SCALE);
      view.setScaleY(MIN_SCALE);

      if (position < -1) { // [-Infinity,-1)
         // This page is way off-screen to the left.
         view.setAlpha(1);
         view.setTranslationX(x - y / 2);

      } else if (position <= 1) { // [-1,1]
         // Modify the default slide transition to shrink the page as well
         float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
         float scaleProgress = 1 - scaleFactor;
         float verticalMargin = scaleProgress * pageHeight / 2;
         float horizontalMargin = scaleProgress * pageWidth / 2;
         // Pages left of centre move right and pages right of centre move left, pulling the shrunk
         // pages toward the centre.
         if (position < 0) {
            view.setTranslationX(horizontalMargin - verticalMargin / 2);
         } else {
            view.setTranslationX(-horizontalMargin + verticalMargin / 2);
         }

         // Scale the page down (between MIN_SCALE and 1)
         view.setScaleX(scaleFactor);
         view.setScaleY(scaleFactor);

         // Fade the page relative to its size; pages that never shrink stay opaque.
         view.setAlpha(MIN_SCALE < 1 ? MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA) : 1);

      } else { // (1,+Infinity]
         // This page is way off-screen to the right.
         view.setAlpha(1);

         view.setTranslationX(-x + (y) / 2);
      }
   }
}
