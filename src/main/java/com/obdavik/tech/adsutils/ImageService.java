package com.obdavik.tech.adsutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * ImageService provides some important functions to return some sort of scalled images for
 * any rquired width & height
 * it also add the images to the required layout in a sort of satisfying format for the layout shape
 * and the required attributes
 */


public class ImageService
{

    /**
     * @param context this is the context for which the number will covert the number to a drawable
     * @param number gets the number Integer from 0 to 9
     * @return the Integer drawable identifier (assumes the num_x drawables exists in thr drawable folder
     * where x is a Integer from 0 to 9
     * returns the drawable identifier (-1) if doesn't exists
     */


    static public Integer getNumberIcon(Context context, int number) {
        // -1 is returned only for numbers outside 0..9.
        Integer numberIcon = -1;
        // Inside 0..9 the result comes from getIdentifier. That returns 0 when no drawable has
        // this name, so a missing num_x gives 0, not -1.
        if (number <= 9 && number >= 0) numberIcon = getImageThumbId(context, "num_" + number);

        return numberIcon;
    }

    /**
     * @param context    within the context
     * @param thumbName  gets the image name you wanted the id for
     *                   returns the Drawable icon identifier from the given name
     */


    static public Integer getImageThumbId(Context context, String thumbName) {
        //returns the ID as an integer from the image name by the context
        return context.getResources().getIdentifier(thumbName, "drawable", context.getPackageName());
    }

    /**
     *
     * @param context the context for the image
     * @param imageThumbId the Id for the Drawable on the context
     * @param layoutHeight the height for the layout without padding
     * @return the image size keeping the ratio for the given height
     *
     * returns a scalled width according to a constant height that will be satisfying (e.g if the Width
     * for the image's bg should be equal the height of the layout which is constant)
     * keeps the ratio between the old and new image height & width
     *
     */

    static public int getScalledWidth(Context context, Integer imageThumbId, int layoutHeight) {
        Drawable drawableImage = context.getResources().getDrawable(imageThumbId);
        // Float math keeps the aspect ratio, and the cast truncates toward zero. For example, a
        // 200x100 drawable at height 50 gives width 100. Drawables without an intrinsic size
        // report -1, which makes the result negative.
        float scaledWidth = (float) layoutHeight * drawableImage.getIntrinsicWidth() / drawableImage.getIntrinsicHeight();
        return (int) scaledWidth;
    }

    /**
     *
     * @param context the context for the image
     * @param imageThumbId the Id for the Drawable on the context
     * @param layoutWidth the width for the layout without padding
     * @return the image size keeping the ratio for the given width
     *
     * will return a scalled height according to a constant width, keeps the ratio between the old
     * and new image height & width
     * example of use is if the Height for the image's Bg should be equal the height of the layout
     * which is constant
     */

    static public int getScalledHeight(Context context, Integer imageThumbId, int layoutWidth) {
        Drawable drawableImage = context.getResources().getDrawable(imageThumbId);
        // Mirror of getScalledWidth. A 300x600 drawable at width 100 gives height 200. The cast
        // truncates, and a drawable with no intrinsic width yields a negative value.
        float scaledHeight = (float) layoutWidth * drawableImage.getIntrinsicHeight() / drawableImage.getIntrinsicWidth();
        return (int) scaledHeight;
    }

    /**
     *
     *
     * @param context the context for the image
     * @param imageThumbId the Id for the Drawable on the context
     * @param backgroundId the Id for the background Drawable on the context
     * @param backGroundWidth the width for the background
     * @return the image width according to the given back ground Width if a layout was created for
     * the background
     */

    static public int getImageWidthOnBackground(Context context, Integer imageThumbId, Integer backgroundId, int backGroundWidth) {
        Drawable drawableImage = context.getResources().getDrawable(imageThumbId);
        Drawable background = context.getResources().getDrawable(backgroundId);
        // Integer math that multiplies before dividing, so small ratios are not lost. For example,
        // a 100 px image on a 400 px background drawn 300 px wide gives 75.
        return drawableImage.getIntrinsicWidth() * backGroundWidth / background.getIntrinsicWidth();
    }

    /**
     *
     * @param context the context for the image
     * @param imageThumbId the Id for the Drawable on the context
     * @param backgroundId the Id for the background Drawable on the context
     * @param backGroundHeight the height for the background
     * @return the image Height according to the given back ground height if a layout was created for
     * the background
     */

    static public int getImageHeightOnBackground(Context context, Integer imageThumbId, Integer backgroundId, int backGroundHeight) {
        Drawable drawableImage = context.getResources().getDrawable(imageThumbId);
        Drawable background = context.getResources().getDrawable(backgroundId);
        // Same proportion as the width version, applied to heights. A 50 px image on a 200 px
        // background drawn 100 px high gives 25.
        return drawableImage.getIntrinsicHeight() * backGroundHeight / background.getIntrinsicHeight();
    }

    /**
     *
     * @param imageThumbId the Id for the Drawable on the context
     * @param width the width for the image on the layout
     * @param height the height for the image on the Layout
     * @param layout if the layout you wish to add the image to
     * @param ruleVerb if a spicific relative layout rule needed to place the image at it's position
     *                 -1 if none
     * @param leftMargin padding for left margin
     * @param topMargin padding for top margin
     * @param rightMargin padding for right margin
     * @param bottomMargin padding for bottom margin
     * @return returns the added image if needed for further uses such as OnClickListeners
     *
     * adds the image to the layout with relative layout properties and dimensions also the margin &
     * padding before the image
     */


    static public ImageView addImageToLayout(Integer imageThumbId, int width, int height, RelativeLayout layout, int ruleVerb, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        ImageView imageView = new ImageView(layout.getContext());
        // Set as a background, so the drawable is stretched to exactly width x height whatever its
        // own ratio.
        imageView.setBackgroundResource(imageThumbId);

        RelativeLayout.LayoutParams layoutParamsImage = new RelativeLayout.LayoutParams(width, height);
        layoutParamsImage.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        // -1 is the "no rule" marker. Any other value is added as a parent-relative rule.
        if (ruleVerb != -1) layoutParamsImage.addRule(ruleVerb);
        layout.addView(imageView, layoutParamsImage);

        return imageView;
    }

    /**
     *
     * @param imageThumbId the Id for the Drawable on the context
     * @param width the width for the image on the layout
     * @param height the height for the image on the Layout
     * @param leftMargin padding for left margin
     * @param topMargin padding for top margin
     * @param rightMargin padding for right margin
     * @param bottomMargin padding for bottom margin
     * @param  layout the linear layout you wish to add the image to
     * @return returns the added image if needed for further uses such as OnClickListeners
     *
     * adds the image to the layout with linear layout properties and dimensions also the margin &
     * padding before the image
     */

    static public ImageView addImageToLayout(Integer imageThumbId, int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, LinearLayout layout) {
        ImageView imageView = new ImageView(layout.getContext());
        // Same as the RelativeLayout overload, but it has no rule argument. LinearLayout places
        // the view in order after its existing children.
        imageView.setBackgroundResource(imageThumbId);

        LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(width, height);
        layoutParamsImage.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        layout.addView(imageView, layoutParamsImage);

        return imageView;
    }

    /**
     *
     * @param imageThumbId the Id for the Drawable on the context
     * @param width the width for the image on the layout
     * @param layout if the layout you wish to add the image to
     * @param ruleVerb if a spicific relative layout rule needed to place the image at it's position
     *                 -1 if none
     * @param leftMargin padding for left margin
     * @param topMargin padding for top margin
     * @param rightMargin padding for right margin
     * @param bottomMargin padding for bottom margin
     * @param ruleRelativeView if there's a relation to another relative layout parametere
     * @return returns the added image if needed for further uses such as OnClickListeners
     *
     * adds the image to the layout with relative layout properties and dimensions also the margin &
     * padding before the image
     */

    static public ImageView addImageWithWidthToLayout(Integer imageThumbId, int width, RelativeLayout layout, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int ruleVerb, View ruleRelativeView) {
        Context context = layout.getContext();
        // The height follows the drawable's aspect ratio, so callers fix only the width and the
        // image keeps its proportions.
        int scaledHeight = getScalledHeight(context, imageThumbId, width);

        ImageView imageView = new ImageView(context);
        imageView.setBackgroundResource(imageThumbId);

        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(width, scaledHeight);
        imageLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        if (ruleVerb != -1) {
            // The rule refers to the anchor view's id, so that view needs an id set with setId for
            // the rule to take effect. With no anchor, ruleVerb is added as a rule relative to the
            // parent.
            if (ruleRelativeView != null) imageLayoutParams.addRule(ruleVerb, ruleRelativeView.getId());
            else imageLayoutParams.addRule(ruleVerb);
        }
        layout.addView(imageView, imageLayoutParams);
        return imageView;
    }
}
