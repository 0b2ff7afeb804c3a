package com.obdavik.tech.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * This view draw a path over figure template using normal red pencil and touch 
 * Only right touch movements can add to the drawing
 */
public class CDrawView  extends View implements View.OnTouchListener {
	private static final String TAG = "DrawView";
	
    CPoint[] drawPoints = null;
    List<CPoint> points = new ArrayList<CPoint>();
    Paint paint = null;
    CPoint lastDrawnPoint = null;
    Path2D cuurentDrawnPath;
    Path2D currentReferencePath;
    int currPointIndex;
    int checkedPointsCount = 0;
    
    Region tracingRegion;
        
    public CDrawView(Context context, CPoint[] points, Region region) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);            
 
            setOnTouchListener(this);
            
            drawPoints = points;
            // points must hold at least two entries, since drawPoints[1] is read.
            lastDrawnPoint = drawPoints[0];
            // The drawn segment starts with zero length at the first reference point.
            cuurentDrawnPath = new Path2D(lastDrawnPoint, lastDrawnPoint);
            currentReferencePath = new Path2D(drawPoints[0], drawPoints[1]);
            currPointIndex = 1;
            
            tracingRegion = region;
           
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/sewer.ttf");
            paint.setTypeface(tf);
            
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(15f);
            // stroke color
            paint.setColor(Color.RED);
    }
    
    
    /**
     * Define a path that will start at the first touched point, and has a line
     * drawn to each successive point, and draw it.
     */
    public void onDraw(Canvas canvas) {
		Path path = new Path();
		boolean first = true; 		
		float currentReferencePathLength = getLength(currentReferencePath);
		int pointIndex = 0;
		
		// Every stored point is replayed on each draw. lastDrawnPoint ends as the newest point,
		// which onTouch uses for its jump check.
		for( CPoint point : points ) {
			if ( first ) {
				first = false;
				path.moveTo(point.x, point.y);								
			} else {
				path.lineTo( point.x, point.y);			
			}
			
			lastDrawnPoint = point;
			// a point checked on an earlier draw has already advanced the reference segment
			if ( pointIndex++ < checkedPointsCount ) {
				continue;
			}
			checkedPointsCount = pointIndex;
			cuurentDrawnPath.end = point;
			float currentPathLength = getLength(cuurentDrawnPath);
			if ( currentPathLength >=  currentReferencePathLength ) {
				Log.d(TAG, "point = "+point+"; is closing current drawn path " + cuurentDrawnPath + "; the reference one is " + currentReferencePath+
						"; reference length  = " + currentReferencePathLength +
						"; current length = " + getLength(cuurentDrawnPath));				
				// the drawn segment is long enough, advance to the next reference segment
				currPointIndex = ++currPointIndex%drawPoints.length;
				// The Path2D fields are reassigned in place, so segment endpoints share CPoint
				// objects with drawPoints.
				currentReferencePath.start = currentReferencePath.end;
				currentReferencePath.end = drawPoints[currPointIndex];
				cuurentDrawnPath.start = point;
				Log.d(TAG, "new reference path : " + currentReferencePath);
			}
		}
			
		canvas.drawPath(path, paint);
	}



	float getLength(Path2D path) {
		return getDistance(path.start, path.end);
	}

	float getDistance(CPoint pointA, CPoint pointB) {
		float x1 = pointA.x;
		float x2 = pointB.x;
		float y1 = pointA.y;
		float y2 = pointB.y;
		// Euclidean distance. For example, (0,0) to (3,4) is 5.
		float distance = (float)Math.sqrt( (x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
		return distance;
	}


	public boolean isPointOnPath(Path2D path, CPoint point, float accuracy) {
		CPoint pathStart = path.start;
		CPoint pathEnd = path.end;
		// A segment with equal x (or, for the perpendicular, equal y) values gives an infinite or NaN
		// slope; float division does not throw, and a NaN distance makes the check false.
		float a1 = (pathEnd.y-pathStart.y)/(pathEnd.x-pathStart.x);
		float b1 = pathStart.y-pathStart.x*a1;
		float a2 = -1/a1;
		float b2 = point.y-point.x*a2;
		
		CPoint intersection = new CPoint();
		intersection.x = (b2-b1)/(a1-a2);
		intersection.y = intersection.x*a1+b1;
		float distance = getDistance(point, intersection);
		
		return distance <= accuracy;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		CPoint point = new CPoint();
        // The stored point uses view coordinates cut to int. The checks below use raw coordinates
        // minus the view's position on the screen.
        point.x = (int)event.getX();
        point.y = (int)event.getY();
        
        
		// The background must be a BitmapDrawable, or this cast throws.
		BitmapDrawable currentDrawableObject = (BitmapDrawable)v.getBackground();		
		currentDrawableObject.getBitmap();
		
		final int[] location = new int[2];		
		v.getLocationOnScreen(location);
		
		float x = event.getRawX() - location[0];
		float y = event.getRawY() - location[1];
		
        CPoint tochuedPoint = new CPoint();
        tochuedPoint.x = x;
        tochuedPoint.y = y;
        
		boolean eventHandled = true;
        
        // it may be too much jump between last drawn point and new one which user touched
        if ( getDistance(lastDrawnPoint, tochuedPoint) > 30 ) {
            Log.d(TAG, "Stop draw: Last drawn point = "+lastDrawnPoint+
            		"; while touchedPoint = "+
            		tochuedPoint+"; distance is too big " + getDistance(lastDrawnPoint, tochuedPoint) );
        	// don't interact
            eventHandled = false;
		} else
		// is current touched point within the drawable region ?
		if ( !tracingRegion.contains((int)tochuedPoint.x, (int)tochuedPoint.y) ) {
            Log.d(TAG, "X point = "+tochuedPoint+"; is NOT inside Draw Region");            
        	// don't interact
            eventHandled = false;
            
        } else {        // draw a segment only when current point is within the drawable region
            Log.d(TAG, "V point = "+tochuedPoint+"is inside Draw Region");    	            
	        points.add(point);
	        // cause re-draw
	        invalidate();
	        Log.d(TAG,"point: " + point);
		}
		return eventHandled;
	}
}
