/*
 * Represents a bitmap shape placed on a board as a boolean fill grid at the bitmap's own pixel
 * resolution, and measures how far two such shapes overlap. The public constructor decodes the
 * image, converts the board position into grid pixels and computes the filled share. intersect
 * walks this shape's filled cells, maps each one to grid-unit board coordinates with xBoard and
 * yBoard, and asks the other shape through isFilling, building a new shape from the hits.
 * getIntersectPercentage then relates that overlap to the smaller of the two fill percentages.
 */
package com.obdavik.tech.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Arrays;

public class CShapeOnBoard {

	/**
	 * Indexed [column][row], that is [x][y], matching the argument order of Bitmap.getPixel.
	 */
	private boolean[][] m_shapeFill;
	private int m_shapeWidth;
	private int m_shapeHeight;
	private int m_columns;
	private int m_rows;
	private float m_fillingPercentage;
	/**
	 * Scale from grid cells to the positions used by xBoard and xMatrix. Every shape built here
	 * uses 1, so those conversions only add or subtract the offset.
	 */
	private float m_xPixelsFactor;
	private float m_yPixelsFactor;
	/**
	 * Top-left position in grid pixels, not in board pixels.
	 */
	private int m_x;
	private int m_y;
	
	/**
	 * create a shape by given thumb, and calculate its filling percentage
	 * 
	 * @param context activity context
	 * @param shapeThumbId thumb id matching shape in question
	 * @param widthP shape width at board
	 * @param heightP shape height at board
	 * @param x left shape position at board
	 * @param y top shape position at board
	 */
	public CShapeOnBoard(Context context, Integer shapeThumbId, int widthP, int heightP,
							int x, int y)
	{
		Bitmap shapeImage = BitmapFactory.decodeResource(context.getResources(), 
									 shapeThumbId);
		
		
		m_rows = shapeImage.getHeight();
		m_columns = shapeImage.getWidth();
		
		m_shapeWidth = widthP;
		m_shapeHeight = heightP;
		
		//calculate left top position at matrix pixels
		m_x = (int)(x * ((float)m_columns/m_shapeWidth));
		// Example: a bitmap 200 pixels wide shown 100 board pixels wide at x=30 gives m_x = 30*2 =
		// 60; y scales the same way, by rows over height.
		m_y = (int)(y * ((float)m_rows/m_shapeHeight));
		Log.i("", "create ShapeOnBoard with width = " + widthP + "; height = " + heightP +
				  "; m_columns = " + m_columns + " m_rows = " + m_rows + 
				  "; m_x = " + m_x + "; m_y = " + m_y);
		
		m_xPixelsFactor = 1;
		m_yPixelsFactor = 1;
		
		//init shape pixels grid (this is in real matrix pixels resoluations)
		m_shapeFill = new boolean[m_columns][m_rows];

		for (int x1 = 0; x1 < m_columns; x1++)
			for (int y1 = 0; y1 < m_rows; y1++)
		    {
		    	// Any non-zero ARGB value counts as filled, so only pixels that are exactly 0 are
		    	// empty.
		    	m_shapeFill[x1][y1] = shapeImage.getPixel(x1, y1) != 0? 
		    						  true : false;
		    }
		// Must run after the grid is filled, because it counts the grid's true cells.
		calculateFillingPercentage();
	}

	/**
	 * private copy constructor
	 * 
	 * @param shapesFill boolean matrix representing the shape
	 * @param rows number of matrix rows
	 * @param columns number of matrix columns
	 * @param xPixelsFactor factor between matrix and board x positions
	 * @param yPixelsFactor factor between matrix and board y positions
	 * @param x left shape position at matrix pixels
	 * @param y top shape position at matrix pixels
	 */
	private CShapeOnBoard(boolean[][] shapesFill, int rows, int columns, 
					      float xPixelsFactor, float yPixelsFactor, int x, int y)
	{
		// The grid reference is stored as given; intersect hands over a freshly built array.
		m_shapeFill = shapesFill;
		m_rows = rows;
		m_columns = columns;
		m_xPixelsFactor = xPixelsFactor;
		m_yPixelsFactor = yPixelsFactor;
		m_x = x;
		m_y = y;
		
		// m_shapeWidth and m_shapeHeight stay 0 here, so a caller must set them before
		// changePosition is used.
		calculateFillingPercentage();
	}

	/**
	 * change shape position
	 * 
	 * @param x left shape position at board
	 * @param y top shape position at board
	 */
	public void changePosition(int x, int y) 
	{
		// Same conversion as in the constructor, so it depends on m_shapeWidth and m_shapeHeight
		// being set.
		m_x = (int)(x * ((float)m_columns/m_shapeWidth));
		m_y = (int)(y * ((float)m_rows/m_shapeHeight));
	}
	
	/**
	 * transform matrix position to a board position at board 
	 * view size.
	 * @param pos matrix position
	 * @return matched board position
	 */
	private int xBoard(int pos)
	{
		// With a factor of 1, grid cell 10 of a shape at m_x=60 maps to 70.
		return (int)(m_xPixelsFactor*pos) + m_x;
	}
	private int yBoard(int pos)
	{
		return (int)(m_yPixelsFactor*pos) + m_y;
	}
	
	/**
	 * transform board position size to matrix position at
	 * CShape matrix pixels resolution.
	 * 
	 * @param pos board position
	 * @return matched matrix position
	 */
	private int xMatrix(int pos)
	{
		// Inverse of xBoard: 70 with m_x=60 gives cell 10.
		return (int)((pos-m_x)/m_xPixelsFactor);
	}
	private int yMatrix(int pos)
	{
		return (int)((pos-m_y)/m_yPixelsFactor);
	}
	
	/**
	 * Intersect function find intersection area between two different
	 * shapes under the same board. The result shape is at this shape
	 * position at board and size at matrix resolution.
	 * 
	 * @param otherShape shape to intersect with
	 * @return the intersection shape
	 */
	public CShapeOnBoard intersect(CShapeOnBoard otherShape)
	{
		// The result grid has this shape's dimensions and offset, so the overlap is expressed in
		// this shape's cells.
		boolean[][] resultShape = new boolean[m_columns][m_rows];

		resetShape(resultShape);
		Log.i("intersect", "this.position=(" + m_x + "," + m_y + "); other.position=(" + otherShape.m_x + "," +otherShape.m_y +
						   "); m_xPixelsFactor = "+m_xPixelsFactor+"; m_yPixelsFactor = "+m_yPixelsFactor+
						   "; other.m_xPixelsFactor = "+otherShape.m_xPixelsFactor+"; other.m_yPixelsFactor = "+otherShape.m_yPixelsFactor+
						   "; this.fillingPercentage = " + getFillingPercentage() +
						   "; other.fillingPercentage=" + otherShape.getFillingPercentage());
		int count = 0;
	    for (int x = 0; x < m_columns; x++)
	    {
	    	for (int y = 0; y < m_rows; y++)
	    	{
	    		// Only this shape's filled cells are tested; filled cells of the other shape that
	    		// lie outside this grid never count.
	    		if (this.m_shapeFill[x][y])
	    		{
	    			//translate to real board size and check for fill at other shape
	    			int boardX = xBoard(x);
	    			int boardY = yBoard(y);
	    			// isFilling returns false for positions outside the other shape's grid, so
	    			// shapes that do not touch produce an empty result.
	    			if (otherShape.isFilling(boardX, boardY))
	    			{
	    				count++;
	    				resultShape[x][y] = true;
	    			}
	    		}
	    	}
	    }
	    
	    Log.i("Intersection", "shapes intersect at "+count+" positions!");
	    CShapeOnBoard intersectionShape = new CShapeOnBoard(resultShape, m_rows, m_columns, 
    											m_xPixelsFactor, m_yPixelsFactor,  
    											m_x, m_y);
	    // the intersection keeps this shape's board size, so changePosition scales it the same way
	    intersectionShape.m_shapeWidth = m_shapeWidth;
	    intersectionShape.m_shapeHeight = m_shapeHeight;
	    
	    return intersectionShape;
	}
	
	public float getFillingPercentage()
	{
		return m_fillingPercentage;
	}
	
	public void calculateFillingPercentage()
	{
		int fillingCells = 0;
		for (int x = 0; x < m_columns; x++)
	    {
	    	for (int y = 0; y < m_rows; y++)
	    	{
	    		if (m_shapeFill[x][y])
	    			fillingCells++;
	    	}
	    }
		// Gives a value from 0 to 100. Example: a 200x100 grid with 5000 true cells gives 25.0.
		m_fillingPercentage = 100f*fillingCells / (m_rows * m_columns);
	}
	
	public float getIntersectPercentage(CShapeOnBoard otherShape)
	{
		// Example: fill percentages of 25 and 40 with an intersection fill of 10 give
		// 100*10/min(25,40) = 40.
		CShapeOnBoard intersection = intersect(otherShape);
		// shapes that do not overlap intersect at 0 percent, even when one of them is empty
		return intersection.getFillingPercentage() == 0 ? 0 : 100*intersection.getFillingPercentage()/
				   Math.min(this.getFillingPercentage(), otherShape.getFillingPercentage());
	}
	
	public static float getIntersectPercentage(CShapeOnBoard shape1, CShapeOnBoard shape2)
	{
		return 0;
	}
	
	/**
	 * check if a real board position is filling the shape at matrix
	 * @param x board x position
	 * @param y board y position
	 * @return true if the position is inside the shape and filled
	 */
	private boolean isFilling(int x, int y)
	{
		// Bounds are checked first, so the grid lookup never goes out of range. The lower bounds
		// are inclusive and the upper bounds exclusive: with m_x=60 and 200 columns, only x from
		// 60 to 259 is looked up.
		return x >= xBoard(0) && y >= yBoard(0) &&
			   x <  xBoard(m_columns) && y < yBoard(m_rows)?
			   m_shapeFill[xMatrix(x)][yMatrix(y)] : false;
	}

	/**
	 * reset shape filling
	 * @param shapeToRest shape to clean
	 */
	private void resetShape(boolean[][] shapeToRest)
	{
		// Clears every column of the given grid, which must have at least m_columns columns.
		for (int x = 0; x < m_columns; x++)
			Arrays.fill(shapeToRest[x], false);
	}
}
