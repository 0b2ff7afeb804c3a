/*
 * Static helpers that turn resource names into drawable ids, work out image sizes, and add
 * ImageViews with a given size and margins to RelativeLayout or LinearLayout parents. The size
 * helpers either keep a drawable's aspect ratio or keep its scale relative to a background
 * drawable. All sizes come from the drawables' intrinsic dimensions, so each result is in the same
 * unit as the size passed in.
 */
package com.obdavik.tech.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CImageService {

	 /**
	  * Accepts only single digits and returns -1 otherwise; for example, 7 becomes the name
	  * "num_7", and the lookup gives 0 if that drawable is missing.
	  */
	 public static Integer getNumberIcon( Context context, int number) {
		 
		 if ( number > 9 || number < 0) return -1;
		      
		 String iconName = "num_" + number; 
		      
		 return getImageThumbId( context, iconName);
	}
	 
	 /**
	  * getIdentifier returns 0 when the app package has no drawable with this name.
	  */
	 public static Integer getImageThumbId( Context context, String imageFileName) {
		 
		 return context.getResources().getIdentifier( imageFileName, "drawable", context.getPackageName()); 
	};
	 
	 /**
	  * Example: requested height 100 with an intrinsic size of 200 wide by 400 high gives
	  * 100*200/400 = 50; the float result is truncated.
	  */
	 public static int getScalledWidth( Context context, Integer imageThumbId, int imageHeight) {
		 
		 Drawable drawableImage = context.getResources().getDrawable( imageThumbId);
		 float width = (float)imageHeight*drawableImage.getIntrinsicWidth()/drawableImage.getIntrinsicHeight();
		 
		 return (int)width;
	 }
	 
	 /**
	  * Mirror of the width helper; a requested width of 100 with an intrinsic size of 200 by 400
	  * gives a height of 200.
	  */
	 public static int getScalledHeight( Context context, Integer imageThumbId, int imageWidth) {
		 
		 Drawable drawableImage = context.getResources().getDrawable( imageThumbId);
		
		 float height = (float)imageWidth*drawableImage.getIntrinsicHeight()/drawableImage.getIntrinsicWidth();
		 
		 return (int)height;
	 }
	 
	 /**
	  * Integer math multiplies before dividing so that small ratios are not lost; example: view
	  * 720, background intrinsic 1440, image intrinsic 300 gives 150.
	  */
	 public static int getImageWidthOnBackground( Context context, Integer imageThumbId,
             Integer backgrondImageThumbId, int backgroundView_Width) {
		 
		 Drawable drawableImage = context.getResources().getDrawable( imageThumbId);
		 
		 Drawable drawableBackground = context.getResources().getDrawable( backgrondImageThumbId);
		 
		 int backgroundIntrinsicWidth = drawableBackground.getIntrinsicWidth();
		 
	     int imageIntrinsicWidth = drawableImage.getIntrinsicWidth();

	     return  backgroundView_Width * imageIntrinsicWidth / backgroundIntrinsicWidth;
	 }
	 
	 public static int getImageHeightOnBackground( Context context, Integer imageThumbId,
             Integer backgrondImageThumbId, int backgroundView_Height) {
		 
		 Drawable drawableImage = context.getResources().getDrawable( imageThumbId);
		 
		 Drawable drawableBackground = context.getResources().getDrawable( backgrondImageThumbId);
		 
		 int backgroundIntrinsicHeight = drawableBackground.getIntrinsicHeight();
		 
	     int imageIntrinsicHeight = drawableImage.getIntrinsicHeight();

	     return  backgroundView_Height * imageIntrinsicHeight / backgroundIntrinsicHeight;
	 }
	 
	 
	 
	 /**
	  * position is a RelativeLayout rule verb, or -1 for none; the image is set as the background,
	  * so it stretches to the given width and height.
	  */
	 public static ImageView addImageToLayout( Integer iconImage, int width, int height, RelativeLayout parent, int position,
                 int left, int top, int right, int bottom) {
		 
		ImageView iconImageView = new ImageView(parent.getContext());
		iconImageView.setBackgroundResource(iconImage);
		   
		RelativeLayout.LayoutParams iconImage_layoutParams = new RelativeLayout.LayoutParams( width, height);
        
		iconImage_layoutParams.setMargins(left, top, right, bottom);
		
		if (position != -1) iconImage_layoutParams.addRule(position);
		   
		parent.addView( iconImageView, iconImage_layoutParams);
		

		return iconImageView;
	}
	 
	 /**
	  * The LinearLayout variant takes no positioning rule, because the layout's own order places
	  * the view.
	  */
	 public static ImageView addImageToLayout(Integer iconImage, int width, int height,
             int left, int top, int right, int bottom, LinearLayout linearLayout) {
		 
		 ImageView iconImageView = new ImageView(linearLayout.getContext());
		 iconImageView.setBackgroundResource(iconImage);

		 LinearLayout.LayoutParams iconImageLayoutParams = new LinearLayout.LayoutParams(width, height);

		 iconImageLayoutParams.setMargins(left, top, right, bottom);

		 linearLayout.addView(iconImageView, iconImageLayoutParams);

		 return iconImageView;
	 }
	 
	 /**
	  * Height is derived from width to keep the aspect ratio; with a non-null anchor view the rule
	  * refers to that view's id, and otherwise it applies to the parent.
	  */
	 public static ImageView addImageWithWidthToLayout( Integer iconImage, int width, RelativeLayout parent,
                                                   int left, int top, int right, int bottom, int position, View addRuleRelative) {
		 
		int height = getScalledHeight( parent.getContext(), iconImage, width);
		
		ImageView iconImageView = new ImageView(parent.getContext());
		iconImageView.setBackgroundResource(iconImage);

		RelativeLayout.LayoutParams iconImage_layoutParams = new RelativeLayout.LayoutParams( width, height);
      
		iconImage_layoutParams.setMargins(left, top, right, bottom);
		
		if (position != -1)
		{
			if ( addRuleRelative != null)
				iconImage_layoutParams.addRule(position, addRuleRelative.getId());
			else
				iconImage_layoutParams.addRule(position);
		}
		 
		parent.addView( iconImageView, iconImage_layoutParams);
		

		return iconImageView;
	}
}
