/*
 * Builds a shape-intersection question: it places the combine shapes on a square board so that
 * they overlap, and it serves the candidate answer images as a grid adapter. The constructor first
 * sorts the combine shapes, then shuffles which board quarter each shape is drawn toward, and
 * finally computes each shape's left and top margin. That order matters because placement reads
 * both the sorted array and the shuffled quarters. Two shapes get a fixed diagonal offset;
 * otherwise shapes are placed at random, and each try is checked through CShapeOnBoard
 * intersection and filling percentages, with a budget of 50 tries before CComplexCombineException
 * is thrown. The resulting margins, keyed by thumb ID, are read back through
 * getAnswerShapeLeftMargin and getAnswerShapeTopMargin.
 */
package com.obdavik.tech.mathschool.lib;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdavik.tech.utils.CPair;
import com.obdavik.tech.utils.CRandomService;
import com.obdavik.tech.utils.CShapeOnBoard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class CShapesIntersectionQuestion extends BaseAdapter
{
	/**
	 * Each margin range is cut into this many equal steps, and a margin is drawn as a whole number
	 * of steps.
	 */
	private static int s_marginDivisionsNumber = 10;
	private CShapesIntersectionQuestionService m_questionService;
	private Context m_context;
	private int m_imageDimensions;
	private int m_boardDimensions;
	private Integer[] m_combineThumbIds;
	private Integer[] m_answerThumbIds;
	/**
	 * Quarter per shape: 1 is top-left, 2 top-right, 3 bottom-left and 4 bottom-right. The shape
	 * with 1-based index i uses entry i-1, so at most four shapes can be placed this way.
	 */
	private Integer[] m_shapePositionQuarter = { 1, 2, 3, 4 };
	
	private static int s_possibleAnswersNumber = 10;
	
	/**
	 * Static, so all questions share one random service.
	 */
	private static CRandomService s_randService = new CRandomService();

	/**
	 * Raw maps from each combine thumb ID to its Integer margin; both maps receive the same keys.
	 */
	private HashMap m_shapeLeftMargin;
	private HashMap m_shapeTopMargin;
	
	private boolean m_enableRotation;
	
	/**
	 * Thrown when no placement that satisfies the overlap rules is found within the try budget.
	 */
	public class CComplexCombineException extends Exception
	{
		
	}
	// Constructor
	public CShapesIntersectionQuestion( Context context, CShapesIntersectionQuestionService questionService, Set<Integer> combineThumbIds, Set<Integer> selectionThumbIds, int imageDimensions, int boardDimensions, boolean enableRotation )
	throws CComplexCombineException
	{
	   m_context = context;
	   m_enableRotation = enableRotation;
	   m_imageDimensions = imageDimensions;
	   m_boardDimensions = boardDimensions;
	   m_questionService = questionService;
	   
	   Log.i( "", "CShapesIntersectionQuestion: m_boardDimensions = " + m_boardDimensions + "; m_imageDimensions = " + m_imageDimensions );
			   
	   addCombineShapes( combineThumbIds );
	   
	   m_answerThumbIds = new Integer[ selectionThumbIds.size() ];
	   selectionThumbIds.toArray( m_answerThumbIds );

	   // Shuffled after the shapes are added and before the margins are calculated, because the
	   // margin calculation reads these quarters.
	   s_randService.shuffle( m_shapePositionQuarter );
	   calculateAnswerShapeMargins();
	}

	private CShapeOnBoard getShapeMatrixRepresntation( Integer thumbId ) {

		// Width and height are both m_imageDimensions, since the shape images are square.
		return m_questionService.getShapeMatrixRepresntation( thumbId, m_imageDimensions, m_imageDimensions );
	}

	private void addCombineShapes( Set<Integer> set ) {

		ArrayList<Integer> combinnedShapes = new ArrayList<Integer>( set.size() );
		combinnedShapes.addAll( set );

		//sorting only if there are more than 2 shapes. For 2 shapes there is a special treatmentment during the combining of the shapes
		if( set.size() > 2 ) {
		    Collections.sort( combinnedShapes, new Comparator<Integer>() {		

			@Override
			public int compare(Integer thumb1, Integer thumb2) {
	             
				CShapeOnBoard shape1 = getShapeMatrixRepresntation( thumb1 );
				CShapeOnBoard shape2 = getShapeMatrixRepresntation( thumb2 );

				float percentage1 = shape1.getFillingPercentage();
				float percentage2 = shape2.getFillingPercentage();

				Log.i( "sorting ", "shape #1 " + m_questionService.getShapeName( thumb1 ) + " with filling " + percentage1 + 
						   "; shape #2 " + m_questionService.getShapeName( thumb2 ) + " with filling " + percentage2 );

				// Orders shapes by filling percentage, largest first. For fillings 30 and 60,
				// compare(30, 60) returns 1, so the 60 shape comes first.
				return percentage1 < percentage2 ? 1 : (percentage1 > percentage2) ? -1 : 0;
			}
		    } );
		}

		m_combineThumbIds = new Integer[ combinnedShapes.size() ];
		combinnedShapes.toArray( m_combineThumbIds );
	}

	private CPair getShapeLeftMarginRange( int shapeIdx ) {
		
		int shapeQuarter = m_shapePositionQuarter[ shapeIdx - 1 ]; 
		// Free space along one axis: the board size minus the image size is the largest margin
		// that keeps the image on the board.
		int overAllSplitSpace = m_boardDimensions - m_imageDimensions;
		
		// Odd quarters (1 and 3) take the left half of the free space and even quarters the right
		// half. With a 300 board and a 100 image, the ranges are 0..100 and 100..200.
		return shapeQuarter % 2 == 1 ? CPair.of( 0, overAllSplitSpace / 2 ) : CPair.of( overAllSplitSpace / 2, overAllSplitSpace );
	}
	
	private CPair getShapeTopMarginRange( int shapeIdx ) {
		
		int shapeQuarter = m_shapePositionQuarter[ shapeIdx - 1 ]; 
		int overAllSplitSpace = m_boardDimensions - m_imageDimensions;
		
		// Quarters 1 and 2 take the upper half of the free space, and quarters 3 and 4 the lower
		// half.
		return shapeQuarter < 3 ? CPair.of( 0, overAllSplitSpace / 2 ) : CPair.of( overAllSplitSpace / 2, overAllSplitSpace );
	}


	//get left margin for shapeIdx
	int getRandomLeftMargin( int shapeIdx ) {
		
		CPair range = getShapeLeftMarginRange( shapeIdx );
		
		int start = (Integer)range.first;
		int end = (Integer)range.second;
		int overAllSplitSpace = end - start;
		
		int divisionSize = overAllSplitSpace / s_marginDivisionsNumber;
		
		int randomMultiplicationsNumber = s_randService.rand( 0, s_marginDivisionsNumber );
		
		// The margin is a whole number of steps from the range start. For range 100..200 the step
		// is 10, so a draw of 4 gives 140. For a range narrower than 10 the step is 0, and every
		// draw lands on the start.
		return randomMultiplicationsNumber * divisionSize + start;
	}

	private int getRandomMargin() {
		int overAllSplitSpace = m_boardDimensions - m_imageDimensions;

		int divisionSize = overAllSplitSpace / s_marginDivisionsNumber;

		int randomMultiplicationsNumber = s_randService.rand( 0, s_marginDivisionsNumber );

		return randomMultiplicationsNumber * divisionSize;
	}

	//get top margin for shapeIdx
	int getRandomTopMargin( int shapeIdx ) {

		CPair range = getShapeTopMarginRange( shapeIdx );

		int start = (Integer)range.first;
		int end = (Integer)range.second;
		
		int overAllSplitSpace = end - start;

		int divisionSize = overAllSplitSpace / s_marginDivisionsNumber;

		int randomMultiplicationsNumber = s_randService.rand( 0, s_marginDivisionsNumber );

		// Uses the same stepping as getRandomLeftMargin, over the top range.
		return randomMultiplicationsNumber * divisionSize + start;
    }


	//calcualting shapesIntersection near top left/right , bottom left/right
	private void calculateAnswerShapeMargins()
	throws CComplexCombineException
	{
		  m_shapeLeftMargin = new HashMap();
		  m_shapeTopMargin = new HashMap();
		  
		  int[] shapesLeftMargins = new int[ m_combineThumbIds.length ];
		  int[] shapesTopMargins = new int[ m_combineThumbIds.length ];
		  
		  // Random placement handles one shape and three or more. With one shape the loop below
		  // does not run, and only the first shape's random margins are kept.
		  if( m_combineThumbIds.length != 2 ) { 
			  int overAllTries = 0;
			  
			  //Setting the first shape margins
			  int currLeftMargin = getRandomLeftMargin( 1 );
			  int currTopMargin = getRandomTopMargin( 1 );
			  shapesLeftMargins[ 0 ] = currLeftMargin;
			  shapesTopMargins[ 0 ] = currTopMargin;
			  
			  CShapeOnBoard[] curShapes = new CShapeOnBoard[ m_combineThumbIds.length ];
			  curShapes[ 0 ] = getShapeMatrixRepresntation( m_combineThumbIds[ 0 ] );
			  curShapes[ 0 ].changePosition( currLeftMargin, currTopMargin );
			  
			  // prevIntersections[i] holds the intersection of shapes 0..i, so entry 0 is the
			  // first shape itself and later entries narrow step by step.
			  CShapeOnBoard[] prevIntersections = new CShapeOnBoard[ m_combineThumbIds.length ];
			  prevIntersections[ 0 ] = curShapes[ 0 ];
			  float filling; 
			  for( int i = 1; i < m_combineThumbIds.length; i++ ) {
				  boolean foundPosition = false;
				  CShapeOnBoard currenShape = getShapeMatrixRepresntation( m_combineThumbIds[ i ] );
				  int tryNum = 0;
				  while( true ) {
					  ++tryNum;
					  ++overAllTries;
					  // The try budget of 50 is shared by all shapes, and reaching it throws.
					  if( overAllTries == 50 ) {
						  String errorMsg = "failed to combine the following shapes in 50 tries: (";
						  
						  for( int s = 0; s < m_combineThumbIds.length; s++ ) {
							  if( s != 0 ) {
								  errorMsg += ", ";
							  }
							  
							  errorMsg += m_questionService.getShapeName( m_combineThumbIds[ s ] );
						  }
						  errorMsg += ")";
						  throw new  CComplexCombineException();
					  }
					  
					  
				      // Shape i is the (i+1)-th shape, so it draws within quarter
				      // m_shapePositionQuarter[i].
				      currLeftMargin = getRandomLeftMargin( i + 1);
					  currTopMargin = getRandomTopMargin( i + 1);
					  // The same shape object is moved on every try, so only the last accepted
					  // position remains in it.
					  currenShape.changePosition( currLeftMargin, currTopMargin );
					  foundPosition = true;
					  
					  //First checking the interesction with the previous shapes (indices 0..i-1)
					  for( CShapeOnBoard prevShape : curShapes ) {
						  if( prevShape == null ) {
							  continue;							  
						  }
						  
						  float intersectPercentage = currenShape.getIntersectPercentage( prevShape );
						  // Each placed shape must overlap the new one by 20 to 70 percent
						  // inclusive; an overlap of 15 or 75 rejects the try.
						  if( intersectPercentage > 70 || intersectPercentage < 20 ) {
							  Log.i( "Shape #" + i, "Find position failed due to " + intersectPercentage + "% intersection with prev shape" );
							  foundPosition = false;
							  break;
						  } else {
							  Log.i( "Find Position", "intersection percentage with prevShape is " + intersectPercentage );
						  }
					  } 
					  
					  //Then checking with previous intersections
					  if( foundPosition ) {
						  Log.i( "Find Position", "with prev fount at try #" + tryNum );
						  for( CShapeOnBoard prevIntersection : prevIntersections ) {
							  if( prevIntersection == null ){
								  continue;
							  }
							  
							  CShapeOnBoard currentIntersectio = currenShape.intersect( prevIntersection );
							  filling = prevIntersection.getFillingPercentage();
							  float currentFilling = currentIntersectio.getFillingPercentage();

							  // The running intersection must keep at least 40 - 10*i percent
							  // filling (30 for i = 1, 20 for i = 2, 10 for i = 3), yet fall to at
							  // most 80 percent of the earlier intersection's filling. With an
							  // earlier filling of 50, a new filling of 45 exceeds the limit of 40
							  // and is rejected.
							  if( currentFilling < 40 - 10 * i || currentFilling > 0.8 * filling ) {
								  foundPosition = false;
								  Log.i( "Find Position", "failed: intersection with prevIntersection is filling " + currentFilling + "; filling percentage of the prevIntersection is " + filling );
								  break;
							  }
							  Log.i( "Find Position", "found at try #" + tryNum + " intersection with prevIntersection is filling " + currentFilling + "; filling of the prevIntersection is " + filling );
						  }
					  } else {
						  //After too many tries the current shape is restarted with a fresh try counter
						  if( tryNum > 2 && i > 1 ) {
							  // The for loop's i++ undoes this decrement, so the same shape is
							  // retried while overAllTries keeps counting toward the budget.
							  // Because of i > 1, shape 1 is never restarted.
							  i--;
							  break;
						  }
						  
						  Log.i( "Shape #" + i, "Find position failed due to collision with other shape" );
						  continue;
					  }

					  //After too many tries the current shape is restarted with a fresh try counter
					  if( ! foundPosition ) {
						  if( tryNum > 2 && i > 1 ) {
							  i--;
							  break;
						  }
						  
						  Log.i( "Shape #" + i, "Find position failed due to collision with prev intersections" );
						  continue;
					  }

					  //At this point we must found a valid position!!
					  if( foundPosition ) {
						  Log.i( "Shape #" + i, "A postion was found: currLeftMargin=" + currLeftMargin + "; currTopMargin=" + currTopMargin );
						  shapesLeftMargins[ i ] = currLeftMargin;
						  shapesTopMargins[ i ] = currTopMargin;
						  curShapes[ i ] = currenShape;
						  // The accepted shape narrows the running intersection of all shapes
						  // placed so far.
						  CShapeOnBoard intersection = currenShape.intersect( prevIntersections[ i - 1 ] );
						  prevIntersections[ i ] = intersection;
					  }
					  // Leaves the retry loop once the shape is stored, and the for loop moves on
					  // to the next shape.
					  break;
				  }
			  }	
			  Log.i( "find position", "Had for overall " + overAllTries + " tries!" );			  

		} else {		
		//else we calculate the margins for 2 shapes differently, i.e. a simplified alignment of the shapes
		
		//shapes alignment locations
		boolean isFirstCombineShapeLeft = s_randService.rand( 0, 1000 ) % 2 == 1;
		boolean isFirstCombineShapeTop = s_randService.rand( 0, 1000 ) % 2 == 1;

		// Shapes are offset by half an image, capped by the free space, and minimalShapeDistance
		// centres the pair. A board of 300 and an image of 100 give an offset of 50 and a start of
		// 75, so the margins are 75 and 125 on each axis.
		int shapeDistance = Math.min( m_boardDimensions - m_imageDimensions, m_imageDimensions / 2 );
		int minimalShapeDistance = Math.max( 0, ( m_boardDimensions -  ( m_imageDimensions + shapeDistance ) ) / 2 );
		
		if( isFirstCombineShapeLeft ) {
			shapesLeftMargins[ 0 ] = minimalShapeDistance;
			shapesLeftMargins[ 1 ] = shapeDistance + minimalShapeDistance;
		} else {
			shapesLeftMargins[ 0 ] = shapeDistance + minimalShapeDistance;
			shapesLeftMargins[ 1 ] = minimalShapeDistance;
		}

		if( isFirstCombineShapeTop ) {
			shapesTopMargins[ 0 ] = minimalShapeDistance;
			shapesTopMargins[ 1 ] = shapeDistance + minimalShapeDistance;
		} else {
			shapesTopMargins[ 0 ] = shapeDistance + minimalShapeDistance;
			shapesTopMargins[ 1 ] = minimalShapeDistance;
		}			
	}

		// The IDs come from a Set, so each thumb ID gets exactly one margin pair.
		for (int i = 0; i < m_combineThumbIds.length; i++) {
			m_shapeLeftMargin.put( m_combineThumbIds[i], shapesLeftMargins[ i ] );
			m_shapeTopMargin.put( m_combineThumbIds[i], shapesTopMargins[ i ] );
		}
	}	

	public Integer[] getCombinedThumbIds() {
		return m_combineThumbIds;
	}

	public boolean isRotationEnabled() {
		return m_enableRotation;
	}
	//get the number of thumbnail-table elements
		
	@Override
	public int getCount()
	{
		// Counts the answer images, not the combined shapes.
		return m_answerThumbIds.length;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        ImageView imageView = null;
             
		if (convertView == null) 
		{  
			imageView = new ImageView(m_context);
		    imageView.setPadding( 0, 0, 0, 0 );
		    imageView.setLayoutParams(new AbsListView.LayoutParams( m_imageDimensions, m_imageDimensions ));
		    
			// Only a newly created view plays the shrink-then-grow flip, chained through the
			// listener below; recycled views change their image without animating.
			Animation shrinkRight = AnimationUtils.loadAnimation( m_context, R.anim.shrink_horizontally_to_middle );
			final Animation enlargeLeft = AnimationUtils.loadAnimation( m_context, R.anim.grow_horizontally_from_middle ); 
			final ImageView flippedView = imageView;

			// Start animation: the view shrinks to its middle, then grows back
			shrinkRight.setAnimationListener( new Animation.AnimationListener() {
				public void onAnimationStart( Animation animation ) {}
				public void onAnimationRepeat( Animation animation ) {}
				public void onAnimationEnd( Animation animation ) { flippedView.startAnimation( enlargeLeft ); }
			} );
			imageView.startAnimation(shrinkRight);
		} 
	 	else 
	 	    imageView = (ImageView)convertView;
	 	
	 	// A recycled view shows the image of its new position
	 	imageView.setImageResource(m_answerThumbIds[ position ]);
		return imageView;
	}
	
	public int getImageHeight(){
	    return m_imageDimensions;		
	}
	
	public int getImageWidth(){
	    return m_imageDimensions;
	}
	
	public Integer getAnswersThumbId( Integer position){
		Integer ansThumb;
		// Positions 0 through 10 index the answer array; any other position is logged and yields
		// 0.
		if (position >= 0 && position <= s_possibleAnswersNumber)
			ansThumb = m_answerThumbIds[ position ];
		else {
			Log.i( "", "Invalid position was sent to getAnswersThumbId" );
			ansThumb = 0;
		}
		return ansThumb;
	}
	
	public Integer getAnswerShapeLeftMargin( Integer thumbId ) {
		// A thumb that is not a combine shape gets margin 0.
		return m_shapeLeftMargin.containsKey(thumbId) ? (Integer) m_shapeLeftMargin.get( thumbId ) : 0;		
	}

	public Integer getAnswerShapeTopMargin( Integer thumbId ) {
		return m_shapeTopMargin.containsKey( thumbId ) ? (Integer)m_shapeTopMargin.get( thumbId ) : 0;		
	}
	
	public boolean isCombinedShape( Integer thumbId ) {
		// Both margin maps hold the same keys, so testing the top map tells whether a thumb is one
		// of the combine shapes.
		return m_shapeTopMargin.containsKey( thumbId );
	}
}
