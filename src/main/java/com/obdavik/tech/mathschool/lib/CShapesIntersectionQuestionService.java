/*
 * Builds shape-intersection questions for three difficulty levels, each from a small set of
 * combine shapes plus a ten-shape selection set, with each random batch free of repeated colours
 * or types. Shapes travel as CShape type and colour encodings, become resource names through the
 * two enums, and then thumbnail ids, which CShapesIntersectionQuestion receives. The constructor
 * first builds the thumbnail-id lookup maps and allocates the per-type matrix array; then a
 * background task fills those matrices and pre-builds a level-1 question. getQuestionFromPool
 * hands out a level's pre-built question when one exists and schedules another in the background.
 * Every drawn batch is remembered so the same set is not drawn again.
 */
package com.obdavik.tech.mathschool.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obdavik.tech.utils.CDisplayService;
import com.obdavik.tech.utils.CImageService;
import com.obdavik.tech.utils.CRandomService;
import com.obdavik.tech.utils.CShape;
import com.obdavik.tech.utils.CShapeOnBoard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CShapesIntersectionQuestionService {

		/**
		 * The 1-based encodings in getColor and getColorEncoding follow a different order from
		 * this declaration (ORANGE is 3 there), so ordinal() cannot stand in for an encoding.
		 */
		public enum TShapeColor {
			VIOLET, RED, DARK_BLUE, GREEN, YELLOW, SKY_BLUE, PINK, ORANGE
		};

		/**
		 * Only constants mapped in getShapeType have an encoding; LEFT_CIRCLE_HALF and
		 * RIGHT_CIRCLE_HALF have none and get no prefix in getShapeTypeThumbIdString, so their
		 * names come out null.
		 */
		public enum TShapeType {
			CIRCLE, 
			HEART, 
			SIX_SIDES, 
			DIAMOND, 
			CROSS, 
			TP, 
			FIVE_CORNERS_STAR, 
			NINE_CORNERS_STAR, 
			SQUARE, 
			EQUAL_CORNERS_TRANGLE, 
			ELIPTICAL, 
			LEFT_CIRCLE_HALF,
			RIGHT_CIRCLE_HALF,
			EIGHT_CORNERS_STAR,
			EIGHT_SIDES,
			TWILV_CORNERS_STAR,
			FIVE_SIDES,
			SM,
			XS,
			CORNER_90_TRAINGLE,
			RECTANGLE,
			DALTON	
		};

		private int m_imageDimensions;
		private int m_frameDimensions;
		private Context m_context;
		/**
		 * One pre-built question per level at index level-1; a slot is null until
		 * createNextQuestion fills it and is nulled again when getQuestionFromPool hands it out.
		 */
		private CShapesIntersectionQuestion[] m_nextQuestion;
		/**
		 * Every set returned by selectRandomNonCachedShapes is appended here, and only top-up draws
		 * are removed again, so the same batch is not handed out twice while this service lives.
		 */
		private List<Set<CShape>> m_cachedQuestions;
	
		/**
		 * Keyed by thumbnail id with the 1-based type encoding as value, filled once in
		 * initShapesMetaData and read through getShapeTypeId.
		 */
		private HashMap m_shapeThumbIdToShapeId;
		/**
		 * Keyed by thumbnail id with the 1-based colour encoding as value, read through
		 * getShapeColorId.
		 */
		private HashMap m_shapeThumbIdToColorId;
		/**
		 * One board per type encoding at index encoding-1, shared by every colour of that type.
		 */
		private CShapeOnBoard[] m_shapeToFillMatrix;
		private static CRandomService s_RandService = new CRandomService();
				
		private static ArrayList<CShapeOnBoard> s_shapeFillMatrixes;
		
		private static int s_questionLevelsNumber = 3;
		/**
		 * Size of each selection set, with the combine shapes counted in it.
		 */
		private static int s_questionSelectionShapesNumber = 10;
		
		private CDisplayService m_displayService;
		
		/**
		 * Relies on initShapesMetaData having allocated m_shapeToFillMatrix, which
		 * fillShapesMatrixes writes into; the result is always true.
		 */
		private class ShapesInitializer extends AsyncTask<Object, Void, Boolean> {
		    protected Boolean doInBackground(Object... args) {
		    	boolean res = true;
				fillShapesMatrixes();
		    	createNextQuestion(1);
		      return res;
		    }
		}

		/**
		 * Each Integer argument is a level; createNextQuestion ignores levels outside 1 to 3.
		 */
		private class QuestionCreator extends AsyncTask<Integer, Void, Integer> {
		    protected Integer doInBackground(Integer... args) {
		      for (int i: args)
		    	  createNextQuestion(i);
		      return 0;
		    }
		}

		public CShapesIntersectionQuestionService(Context context, int imageDimensions, int frameDimension){
			m_context = context;
			m_cachedQuestions = new ArrayList<Set<CShape>>();
			m_nextQuestion = new CShapesIntersectionQuestion[s_questionLevelsNumber];
			m_imageDimensions = imageDimensions;
			m_displayService = new CDisplayService(m_context);
			m_frameDimensions = frameDimension;
			
			// Must run before the task starts, since it allocates the array that
			// fillShapesMatrixes fills on the background thread.
			initShapesMetaData(); 
			new ShapesInitializer().execute();
		}

		private Set<CShape> generateQuestionShapesToSelectFrom(int level, int combineShapesNumber, Set<CShape> combineShapes){
			// Colour and type are only kept distinct within one batch, not between the combine
			// shapes and these, so the union can overlap. The loop below tops it up until it holds
			// exactly s_questionSelectionShapesNumber members. The union is a copy, so the cached
			// batch stays as drawn, and top-up draws are not kept in the cache.
			Set<CShape> qSelectionShapes = new HashSet<CShape>(selectRandomNonCachedShapes(s_questionSelectionShapesNumber - combineShapes.size()));
			// For example, at level 1 two combine shapes plus eight drawn shapes give ten, or only
			// nine if a drawn shape equals a combine shape.
			qSelectionShapes.addAll(combineShapes);
			// Each pass requests only the shortfall and repeats while a top-up shape duplicates
			// one already present.
			while(qSelectionShapes.size() != s_questionSelectionShapesNumber) {
				Set<CShape> topUpShapes = selectRandomNonCachedShapes(s_questionSelectionShapesNumber - qSelectionShapes.size());
				// The just-drawn batch is the only cached set equal to itself, because
				// selectRandomNonCachedShapes only returns sets not yet cached, so this removes
				// exactly that entry.
				m_cachedQuestions.remove(topUpShapes);
				qSelectionShapes.addAll(topUpShapes);
			}
			return qSelectionShapes;
		}

		/**
		 * Generation is retried recursively with fresh random shapes whenever the question rejects
		 * the combination as too complex. There is no retry limit. Creation runs on the UI thread
		 * and on background tasks, so it holds this service's lock.
		 */
		public synchronized CShapesIntersectionQuestion createQuestion(int level, int combineShapesNumber){
			// The board size is the frame size given to the constructor.
			int boardDimensions = m_frameDimensions;
			// The number of combine shapes comes from the level alone: 2, 3 or 4.
			Set<CShape> combineShapes = generateCombineShapes(level);
			Log.i("createQuestion: ", "combine shapes number is " + combineShapes.size());
			Set<CShape> qSelectionShapes = generateQuestionShapesToSelectFrom(level, combineShapesNumber, combineShapes);
			Log.i("createQuestion: ", "selection shapes number is " + qSelectionShapes.size());
			CShapesIntersectionQuestion shapesIntersectionQuestion;
			try {
				shapesIntersectionQuestion = new CShapesIntersectionQuestion(m_context, this, shapesEncodingToThumbId(combineShapes), shapesEncodingToThumbId(qSelectionShapes), m_imageDimensions, boardDimensions, false);
			} catch (CShapesIntersectionQuestion.CComplexCombineException e) {
				// The combine batch and first selection batch of the rejected attempt stay cached,
				// so the retry cannot draw those same sets again.
				shapesIntersectionQuestion = createQuestion(level, combineShapesNumber);
			}
			return shapesIntersectionQuestion;
		}
	
		public synchronized CShapesIntersectionQuestion getQuestionFromPool(int level, int combineShapesNumber, int nextQuestionLevel) {
			CShapesIntersectionQuestion question;
			// level must be 1 to 3, as it indexes m_nextQuestion directly.
			if (m_nextQuestion[level-1] != null) {
				question = m_nextQuestion[level-1];
				// Clearing the slot keeps a pooled question from being handed out twice.
				m_nextQuestion[level-1] = null;
			}
			else
				question = createQuestion(level, combineShapesNumber);

			// Pre-create the next question in the background
			new QuestionCreator().execute(new Integer[]{nextQuestionLevel});
			return question;
		}

		public synchronized void createNextQuestion(int level) {
			// Out-of-range levels leave every slot untouched; an in-range slot is overwritten even
			// if it still holds an unused question.
			if (level >= 1 && level <= m_nextQuestion.length)
				m_nextQuestion[level-1] = createQuestion(level, 1);
		}

		/**
		 * The count must be at most 8, the number of colours, because each shape needs a colour
		 * not yet in the set. The returned set is the same object stored in m_cachedQuestions.
		 */
		private Set<CShape> selectRandomNonCachedShapes(int numberOfShapesToCombine){	
			Log.i("CCombineShapesLesson: RandSelect", "# shapes to selct " + numberOfShapesToCombine);
		    Set<CShape> chosenShapes = new HashSet<CShape>(); 
			// The whole batch is redrawn until it is not already cached; Set equality compares
			// members, so draw order does not matter.
			while(true){
				chosenShapes.clear();
				for(int i = 0; i < numberOfShapesToCombine; i++){
					Integer shapeTypeEncoding;
					Integer shapeColorEncoding;
					CShape newShapeCandidate;
					// Rejection sampling: candidates are drawn until one shares no colour or type
					// with the shapes chosen so far.
					while(true){
						shapeTypeEncoding = s_RandService.rand(1, getShapeTypesNumber());
						shapeColorEncoding = s_RandService.rand(1, getShapeColorsNumber());
						newShapeCandidate = new CShape(shapeTypeEncoding, shapeColorEncoding);
						if(isAllowedCombination(newShapeCandidate, chosenShapes)){
							break;
						}
					}
					// The enum values and name are built only for the log line.
					TShapeType randShapeType = getShapeType(shapeTypeEncoding);
					TShapeColor randShapeColor = getColor(shapeColorEncoding);
					String randShapeThumbName = getShapeImageThumbIdName(randShapeType, randShapeColor, false);
					Log.i("CCombineShapesLesson: RandSelect", "adding image " + randShapeThumbName + "; encoding = " + newShapeCandidate);
					chosenShapes.add(newShapeCandidate);
				}
				if(!m_cachedQuestions.contains(chosenShapes))
					break;
			}
			m_cachedQuestions.add(chosenShapes);
			Log.i("CCombineShapesLesson: RandSelect", "returned list with " +  chosenShapes.size() + " ids");
			return chosenShapes;
		}
		
		private Set<CShape> generateCombineShapes(int level){
						
				// Level 1 gives 2 shapes and level 2 gives 3; any other level, including 0 or
				// values above 3, gives 4.
				if(level == 1){
					return selectRandomNonCachedShapes(2);
				} else if(level == 2) {
					return selectRandomNonCachedShapes(3);
				} else {
					return selectRandomNonCachedShapes(4);
				}
			
			}
	
		// A candidate is allowed only if it shares neither color nor type with any chosen shape
		private boolean isAllowedCombination(CShape candidate, Set<CShape> chosenShapes) {
			// An empty set accepts any candidate, so the first shape of a batch is taken on its
			// first draw.
			for (CShape currentShape : chosenShapes)
				if (candidate.shareColorOrTypeWith(currentShape))
					return false;
			return true;
		}

		private Integer getShapeImageThumbId(TShapeType shapeType, TShapeColor color, boolean border){
			String thumbIdName = getShapeImageThumbIdName(shapeType, color, border);
			Integer thumbId;
			// A null name yields -1 instead of a resource lookup.
			if(thumbIdName == null)
				thumbId = -1;
			else{
				Log.i("getShapeImageThumbId", "thumbIdName: " + thumbIdName);
				thumbId = CImageService.getImageThumbId(m_context, thumbIdName);
			}
				return thumbId;
		}
		
		public String getShapeImageThumbIdName(TShapeType shapeType, TShapeColor color, boolean border){
			String shapeTypeId = getShapeTypeThumbIdString(shapeType);
			String encodedColor = getShapeColorEncodingString(color, border);
			if(shapeTypeId != null && encodedColor != null){
				// For example, HEART in RED without border gives sh_in_motion_hr, then _, then 22.
				return shapeTypeId + new String("_") + encodedColor;
			}
			return null;
		}

		private static int getShapeTypesNumber(){
			// The metadata and matrix loops cover encodings 1 to 18 only, so XS and
			// CORNER_90_TRAINGLE (19 and 20) get no thumbnail map entries or matrix.
			return 18;
		}
		
		private static TShapeType getShapeType(int typeEncodong) {
			// Encodings outside 1 to 20 fall back to CIRCLE, so they read as encoding 1.
			switch(typeEncodong){
			case 1: 
				return TShapeType.CIRCLE;
			case 2: 
				return TShapeType.HEART;
			case 3: 
				return TShapeType.SIX_SIDES;
			case 4:
				return TShapeType.EIGHT_SIDES;
			case 5:
				return TShapeType.DIAMOND;
			case 6:
				return TShapeType.CROSS;
			case 7:
				return TShapeType.TP;
			case 8:
				return TShapeType.FIVE_CORNERS_STAR;
			case 9:
				return TShapeType.EIGHT_CORNERS_STAR;
			case 10:
				return TShapeType.NINE_CORNERS_STAR;
			case 11:
				return TShapeType.TWILV_CORNERS_STAR;
			case 12:
				return TShapeType.SQUARE;
			case 13:
				return TShapeType.EQUAL_CORNERS_TRANGLE;
			case 14:
				return TShapeType.FIVE_SIDES;
			case 15:
				return TShapeType.SM;
			case 16:
				return TShapeType.DALTON;
			case 17:
				return TShapeType.RECTANGLE;
			case 18:
				return TShapeType.ELIPTICAL;	
			case 19:
				return TShapeType.XS;
			case 20:
				return TShapeType.CORNER_90_TRAINGLE;
			default:
				return TShapeType.CIRCLE;
			}
		}

		private static int getColorEncoding(TShapeColor color) {
			// This is the inverse of getColor: getColor(getColorEncoding(c)) returns c for every
			// colour.
			switch(color)
			{
				case VIOLET:
					return 1;
				case RED:
					return 2;
				case ORANGE:
					return 3;
				case DARK_BLUE:
					return 4;
				case GREEN:
					return 5;
				case YELLOW:
					return 6;
				case SKY_BLUE:
					return 7;
				case PINK:
					return 8;
				default:
					return 1;
			}
		}

		private String getShapeColorEncodingString(TShapeColor color, boolean border) {
			int singleDigit = getColorEncoding(color);
			// Without a border the digit is repeated, so RED (2) gives 22; with a border it is the
			// single digit 2.
			int tensDigit = border ? 0 : singleDigit * 10;
			return new Integer(tensDigit + singleDigit).toString();
		}

		private static String getShapeTypeThumbIdString(TShapeType shapeType){
			String res;
			// Every constant except the two circle halves gets a prefix; those two reach the
			// default and give null.
			switch(shapeType){
				case CIRCLE:
					res = new String("sh_in_motion_cr");
					break;
				case HEART:
					res = new  String("sh_in_motion_hr");
					break;
				case SIX_SIDES:
					res = new  String("sh_in_motion_hx");
					break;				
				case DIAMOND:
					res = new  String("sh_in_motion_ma");
					break;
				case CROSS:
					res = new  String("sh_in_motion_pl");
					break;
				case TP:
					res = new  String("sh_in_motion_tp");					
					break;
				case FIVE_CORNERS_STAR:
					res = new  String("sh_in_motion_st");
					break;
				case NINE_CORNERS_STAR:
					res = new  String("sh_in_motion_rs");
					break;
				case SQUARE:
					res = new  String("sh_in_motion_sq");
					break;
				case EQUAL_CORNERS_TRANGLE:
					res = new  String("sh_in_motion_tr");
					break;
				case ELIPTICAL:
					res = new  String("sh_in_motion_bd");
					break;
				case EIGHT_CORNERS_STAR:
					res = new  String("sh_in_motion_nj");
					break;
				case EIGHT_SIDES:
					res = new  String("sh_in_motion_oc");
					break;
				case TWILV_CORNERS_STAR:
					res = new  String("sh_in_motion_bf");
					break;
				case FIVE_SIDES:
					res = new  String("sh_in_motion_pn");
					break;
				case SM:
					res = new  String("sh_in_motion_sm");
					break;
				case XS:
					res = new  String("sh_in_motion_xs");
					break;
				case CORNER_90_TRAINGLE:
					res = new  String("sh_in_motion_nt");
					break;
				case RECTANGLE:
					res = new  String("sh_in_motion_rc");
					break;
				case DALTON:
					res = new  String("sh_in_motion_dl");
					break;
					
				default:
					res = null;					
		}
		return res;
	}

	private static TShapeColor getColor(int colorEncodong) {
		// Out-of-range encodings fall back to VIOLET, the same as encoding 1.
		switch(colorEncodong){
		case 1: 
			return 	TShapeColor.VIOLET;
		case 2: 
			return  TShapeColor.RED;
		case 3: 
			return TShapeColor.ORANGE;
		case 4:
			return  TShapeColor.DARK_BLUE;
		case 5:
			return  TShapeColor.GREEN;
		case 6:
			return TShapeColor.YELLOW;
		case 7:
			return  TShapeColor.SKY_BLUE;
		case 8:
			return TShapeColor.PINK;
		default:
			return TShapeColor.VIOLET; 		
		}
	}
	
	private static int getShapeColorsNumber(){
		// Matches the eight TShapeColor constants and so caps any batch at eight shapes.
		return 8;
	}

	/**
	 * Runs on the background initializer thread. Each entry is built from the violet thumbnail at
	 * image size and replaces any board that getShapeMatrixRepresntation may already have created
	 * for that type.
	 */
	private void fillShapesMatrixes(){
		int shapeTypesNum = getShapeTypesNumber();
		int itemWidth = m_imageDimensions;
		int itemHeight = m_imageDimensions;
		for(int shapeTypeEncoding = 1; shapeTypeEncoding <= shapeTypesNum; shapeTypeEncoding++) {
			TShapeType type = getShapeType(shapeTypeEncoding);
			Integer violetShapeThumbId = getShapeImageThumbId(type, TShapeColor.VIOLET, false);
			m_shapeToFillMatrix[shapeTypeEncoding-1] = new CShapeOnBoard(m_context, violetShapeThumbId, itemWidth, itemHeight, 0, 0);
		}
	}
	
		/**
		 * Builds both reverse maps over 18 types times 8 colours, up to 144 keys; the matrix array
		 * is only allocated here and its boards come later.
		 */
		public void initShapesMetaData() {
		int shapeTypesNum = getShapeTypesNumber();
		int shapeColorsNum = getShapeColorsNumber();
		m_shapeToFillMatrix = new CShapeOnBoard[shapeTypesNum];

		m_shapeThumbIdToShapeId = new HashMap();
		m_shapeThumbIdToColorId = new HashMap();
		Integer violetShapeThumbId;
		Integer currentColorThumbid;
		for(int shapeTypeEncoding = 1; shapeTypeEncoding <= shapeTypesNum; shapeTypeEncoding++) {
			TShapeType type = getShapeType(shapeTypeEncoding);
			violetShapeThumbId = getShapeImageThumbId(type, TShapeColor.VIOLET, false);
			for(int i = 1; i<=shapeColorsNum; i++){
				// For i in 1 to 8, i % 9 equals i, so every colour encoding from 1 to 8 is
				// visited.
				int currentColorEncoding = i%(shapeColorsNum+1); 
				currentColorThumbid = getShapeImageThumbId(type, getColor(currentColorEncoding), false);
				m_shapeThumbIdToShapeId.put(currentColorThumbid, shapeTypeEncoding);
				m_shapeThumbIdToColorId.put(currentColorThumbid, currentColorEncoding);
				// Only the violet entry of each type is logged.
				if(currentColorEncoding == 1)
					Log.i("", "color " + getColor(currentColorEncoding) + " of shape " + type + "; thumbId=" + currentColorThumbid + "; shapeName=" + getShapeName(currentColorThumbid));
			}
		}			
	}

	/**
	 * Returns null for an id missing from the maps. Otherwise it returns the type's shared board,
	 * created at the given size only if none exists yet, so once a board is cached later sizes and
	 * the id's colour are ignored.
	 */
	public CShapeOnBoard getShapeMatrixRepresntation(Integer thumbId, int shapeWidth, int shapeHeight) {
		Integer shapeEncoding  = getShapeTypeId(thumbId);
		if(shapeEncoding.intValue() == -1){
			Log.i("getShapeMatrix", "m_shapeThumbIdToShapeId doesn't contain matrix for shape: " + getShapeName(thumbId));
			return null;
		} else {
			if(m_shapeToFillMatrix[shapeEncoding.intValue()-1] == null){
				m_shapeToFillMatrix[shapeEncoding.intValue()-1] = new CShapeOnBoard(m_context, thumbId, shapeWidth, shapeHeight, 0, 0);					
			}				
			return m_shapeToFillMatrix[shapeEncoding.intValue()-1];
		}
	}

	public String getShapeName(Integer thumbId) {
		// Rebuilds the non-border resource name from the reverse maps, or returns a marker string
		// naming which map lacked the id.
		Integer shapeEncoding  = getShapeTypeId(thumbId);
		if(shapeEncoding.intValue() == -1){
			return new String("not-found-in-thumbIdToShapeId");
		} else {
			Integer colorEncoding = getShapeColorId(thumbId);
			if(colorEncoding.intValue() == -1){
				return new String("not-found-in-thumbIdToColorId");
			} else {
				return getShapeImageThumbIdName(getShapeType(shapeEncoding.intValue()), getColor(colorEncoding.intValue()), false);				
			}
		}
	}
	
	/**
	 * -1 marks an id absent from the map, the same convention as getShapeTypeId.
	 */
	public Integer getShapeColorId(Integer thumbId) {
		if(!m_shapeThumbIdToColorId.containsKey(thumbId))
			return -1;
		else
			return (Integer)m_shapeThumbIdToColorId.get(thumbId);
	}

	public Integer getShapeTypeId(Integer thumbId) {
		if(!m_shapeThumbIdToShapeId.containsKey(thumbId))
			return -1;
		else
			return (Integer)m_shapeThumbIdToShapeId.get(thumbId);
	}

	/**
	 * Each CShape's type and colour encodings go through the enums to a non-border thumbnail id.
	 * Equal ids collapse in the HashSet, so the result can be smaller than the input, which the
	 * two size logs show.
	 */
	private Set<Integer> shapesEncodingToThumbId(Set<CShape> shapesEncoding){
		Set<Integer> shapesThumbId = new HashSet<Integer>();
		Log.i("shapesEncodingToThumbId", "start shapesEncodingToThumbId with " + shapesEncoding.size() + " shapes!");
		// counter only marks the first log line with an arrow.
		int counter = 0;
		for(CShape shapeEncoding : shapesEncoding){
			TShapeType shape = getShapeType(shapeEncoding.m_type);
			TShapeColor color = getColor(shapeEncoding.m_color);
			Integer shapeImageId = getShapeImageThumbId(shape, color, false);
			Log.i("shapesEncodingToThumbId: ",  (counter == 0? "----> " : "") + "shape: " + shape + "; color: "+ color + " ==> shapeImageId = " + shapeImageId);
			counter++;
			shapesThumbId.add(shapeImageId);
		}	
		Log.i("shapesEncodingToThumbId", "end shapesEncodingToThumbId with " + shapesThumbId.size() + " thumbs!");
		return shapesThumbId;
	}	
}
