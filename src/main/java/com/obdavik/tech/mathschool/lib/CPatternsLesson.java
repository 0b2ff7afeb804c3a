/*
 * Runs a pattern-completion lesson as an Android activity. Each question shows three sequence
 * images and a question-mark cell in a one-row drop grid, with four shuffled candidate cards below
 * that the child drags onto the question mark. onCreate configures the shared lesson data object,
 * builds and shuffles 50 questions, and loads the first one; loadQuestion rebuilds the whole
 * screen for every question. A drop on the question mark goes through checkAnswer, which uses the
 * m_clickIsStillHandled flag to ignore further drops until feedback ends. A correct answer calls
 * finishQuestion, which after a delay ends the section, shows a gift, or calls loadNextQuestion,
 * which may show a purchase popup instead of the next question.
 */
package com.obdavik.tech.mathschool.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.obdavik.tech.utils.CApplicationController;
import com.obdavik.tech.utils.CDisplayService;
import com.obdavik.tech.utils.CImageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the ILesson callbacks used by CMultiLevelsLessonData. Several of them are empty or
 * return fixed values because this lesson has a single level and no levels page.
 */
public class CPatternsLesson extends Activity implements View.OnClickListener, ILesson{

    //fields:
    private CMultiLevelsLessonData m_data;

    /**
     * Busy flag shared by startSelection, endSelection and lockFor. While it is true, checkAnswer
     * ignores drops and does not count them as tries.
     */
    private boolean m_clickIsStillHandled;
    private boolean m_isFullVersion;

    /**
     * Filled and shuffled once in onCreate and indexed from 0, while question numbers are 1-based,
     * so loadQuestion reads entry number - 1.
     */
    private List<CPatternQuestion> m_questions;
    /**
     * 1-based number of the question on screen. It starts at 1 and is only advanced by
     * loadNextQuestion.
     */
    private int m_currentQuestionIndex;
    private static int s_questionsNumber = 50;
    /**
     * Counts accepted drops on the current question and is reset by loadQuestion. checkAnswer
     * turns it into stars as 4 minus tries, floored at 0.
     */
    private int m_solveTries;

    private LinearLayout m_currentQuestionDragLayout;

    //methods:

    private void startDrag(ImageView imageView) {
        // The clip data carries nothing. The dragged ImageView itself is passed as local state, so
        // the drop handler can read its Integer tag.
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder myShadow = new  View.DragShadowBuilder(imageView);
        imageView.startDrag(data, myShadow, imageView, 0);
        // Records that the child has interacted, which cancels the first-time instruction audio
        // scheduled in loadQuestion.
        m_dragStarted = true;
    }

    /**
     * Builds one candidate card. The drawable id serves as its background and as its tag, and the
     * tag is what checkAnswer compares against the question's answer id.
     */
    private ImageView createDragImage(Integer imageId, final CPatternsDropGrid dropGridAdapter){
        ImageView image = new ImageView(this);
        image.setBackgroundResource(imageId);
        final ImageView imageView = image;
        // A drag starts on touch without a long press, and the listener consumes the event.
        imageView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                startDrag(imageView);
                return true;
            }
        });
        image.setTag(imageId);
        return image;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.patterns);
        // The layout sizes computed in loadQuestion assume a landscape display that is wider than
        // it is tall.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        //init Data:
        m_data = new CMultiLevelsLessonData(this);
        // m_levelQuestionsNum is compared with the current question number in finishQuestion, so a
        // session ends after 40 of the 50 shuffled questions.
        m_data.m_levelQuestionsNum=40;
        m_data.m_timeOut=60;
        m_data.m_numOfSolvesToGetGift = 4;
        m_data.m_lastFreeQuestionNumber = 6;

        // Starts at 1 because loadQuestion subtracts 1 to index m_questions.
        m_currentQuestionIndex = 1;
        m_isFullVersion = m_data.m_applicationController.isFullVersion();


        // m_questions must be filled before loadCurrentQuestion, which reads from it.
        fillQuestions();
        matchDragDropIds();
        loadCurrentQuestion();
        m_data.turnOnLessonMusic();
    }

    int getBuyImage(){
        return m_data.image("buy_full_patterns");
    }

    @Override
    public void loadNextQuestion() {
        // The index is advanced before the purchase check, so both the check and the load see the
        // new number. When the popup is shown, the question is not loaded but the index stays
        // advanced.
        m_currentQuestionIndex++;
        if(m_data.isQuestionForPurchase(m_currentQuestionIndex))
            m_data.loadPurchasePopup(getBuyImage());
        else
            loadCurrentQuestion();
    }

    private void loadCurrentQuestion(){
        int questionIndex = getCurrentQuestion();
        loadQuestion(questionIndex);
    }

    /**
     * With a 1280-wide display the standard width is 780. With 203-wide thumbs, 203 * 9 / 2 = 913,
     * so 913 is used, which leaves room for four thumbs plus half a thumb of spacing.
     */
    private int getGridWidth(int imageWidth){
        int stdGridWidth = getDisplayWidth() * 780 / 1280;
        int gridWidthForImages = imageWidth * 9 / 2;
        return Math.max(stdGridWidth, gridWidthForImages);
    }

    /**
     * Sets the busy flag now and clears it on this thread's looper after time milliseconds. This
     * blocks drops while an instruction clip plays.
     */
    private void lockFor(long time){
        m_clickIsStillHandled = true;
        Handler timeToUnlockHandler = new Handler();
        timeToUnlockHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_clickIsStillHandled = false;
            }
        }, time);
    }

    private void loadQuestion(int number){
        // The lesson has a single level, so level is always 0.
        int level = 0;
        // Past the purchasable limit or past the level's question count, the timer is stopped and
        // the activity closes instead of loading a question.
        if(m_data.m_applicationController.isQuestionForPurchase(getType(), level, number) || m_data.isQuestionNumberExceedingLevelQuestionsNumber(level, number)){
            m_data.endTimer();
            finish();
            return;
        }

        final CPatternQuestion question = m_questions.get(number - 1);
        m_currentQuestionStartTime = new Date();
        m_data.m_currentLevel = level;
        m_data.m_currentQuestionNumber = number;

        // Per-question state is reset before any delayed callback below can read it.
        m_solveTries = 0;
        m_dragStarted = false;
        final Date loadTime = new Date();


        // The default delay before the help button appears. It is lengthened below on the first
        // play of the section so help does not overlap the opening instructions.
        long minimalTimeToShowHelp = 3500; // mili-seconds
        if(m_data.m_applicationController.isFirstTimeToPlaySection(getType())){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Plays the first instruction only if, 800 ms after loading, the child has not
                    // started a drag and the lesson is still on question 1.
                    if(
                            !m_dragStarted && (m_data.m_currentQuestionNumber == 1)
                            ){
                        m_data.playAudioAfterTime(new Integer[]{m_data.audio("patterns_instruction_1")}, 0, 0);
                        long timeToWait = m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("patterns_instruction_1"));
                        // Blocks drops for the duration of the instruction clip.
                        lockFor(timeToWait);
                    }
                }
            }, 800);
            // Schedules the second instruction to start when the first one ends. For example, a
            // 4000 ms clip gives 4800 ms here and a help delay of max(5300, 3500) = 5300 ms.
            long timeForOpeningInstractions = 800 + m_data.m_examAudioPlayer.getRawFileLength(m_data.audio("patterns_instruction_1"));
            minimalTimeToShowHelp = Math.max(timeForOpeningInstractions + 500, minimalTimeToShowHelp);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(
                            !m_dragStarted && m_data.isTimeAfterLessonStart(loadTime) && (m_data.m_currentQuestionNumber == 1)
                            ){
                        Log.i("", "bool dragStarted = " + m_dragStarted + "; loadTime is after start; curQuestion = " + m_data.m_currentQuestionNumber);
                        m_data.playAudioAfterTime(new Integer[] {m_data.audio("patterns_instruction_2")}, 0, 0);
                    }
                }
            }, timeForOpeningInstractions);
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.patterns_layout);
        // Removes the previous question's views, since the whole screen is rebuilt for each
        // question.
        m_data.clearWindow(layout);
        layout.setBackgroundResource(R.drawable.patterns_bg);
        final int width = m_data.m_displayService.getWidth();
        final int height = m_data.m_displayService.getHeight();

        // For a 1280x768 display: header 150, drop area 768 * 5 / 10 - 150 = 234, image width
        // min(234, 1280 / 5) = 234, and the drag area gets the remaining 768 - 150 - 234 = 384.
        int headerHeight = height * 150 / 768;
        final int imageWidth = getImageWidth(headerHeight);
        final int dropHeight = getDropHeight(headerHeight);
        int dragHeight = height - headerHeight - dropHeight;
        //margins & paddings:
        m_data.m_displayService.getRegularSideMargin();

        //Loading Layout:
        //Header Layout:
        RelativeLayout headerLayout = new RelativeLayout(this);
        // The fixed ids let the BELOW rules stack the drop area under the header and the drag area
        // under the drop area.
        headerLayout.setId(31);
        android.widget.RelativeLayout.LayoutParams headerLayoutParams = new  android.widget.RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
        headerLayoutParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP);
        //Drop-Downs Layout:
        RelativeLayout dropDownLayout = new RelativeLayout(this);
        dropDownLayout.setId(32);
        android.widget.RelativeLayout.LayoutParams dropDownLayoutParams = new  android.widget.RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dropHeight);
        dropDownLayoutParams.addRule(android.widget.RelativeLayout.BELOW, headerLayout.getId());
        //Drag layout:
        RelativeLayout dragLayout = new RelativeLayout(this);
        dragLayout.setId(33);
        android.widget.RelativeLayout.LayoutParams dragLayoutParams = new  android.widget.RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dragHeight);
        dragLayoutParams.addRule(android.widget.RelativeLayout.BELOW, dropDownLayout.getId());

        // The drag layout must be added with its params before addDragImages runs, because
        // addDragImages reads those params' height.
        layout.addView(headerLayout, headerLayoutParams);
        layout.addView(dropDownLayout, dropDownLayoutParams);
        layout.addView(dragLayout, dragLayoutParams);

        m_data.addExitQuestionButton(headerLayout, R.drawable.back_1, R.drawable.patterns_bg, true);
        m_data.addHelp(this, headerLayout, R.drawable.about_1, true, minimalTimeToShowHelp);
        int starsLayoutWidth = getStarLayoutWidth();
        int starsLayoutHeight = getStarLayoutHeight();
        int ribonLayoutWidth = getRibonLayoutWidth();
        int ribonLayoutHeight = getRibonLayoutHeight();
        // Fills the header with the exit button, the help button and the star ribbon.
        m_data.addStars(headerLayout, starsLayoutWidth, starsLayoutHeight, ribonLayoutWidth, ribonLayoutHeight);

        // Shuffles a copy, so the question's stored array keeps the answer in its last slot.
        Integer[] dragArrays = question.m_dragImages.clone();
        m_data.m_randomService.shuffle(dragArrays);
        Integer[] dropArrays = question.m_dropImages.clone();
        // Thumbs are 200/230 of the image width. For example, 234 * 200 / 230 = 203.
        int dropThumbWidth = imageWidth * 200 / 230;
        final CPatternsDropGrid dropGridAdpter = new CPatternsDropGrid(this, dropArrays,
                dropThumbWidth, dropThumbWidth, question.m_answer);
        Log.i("", "Create question with correct answer " + question.m_answer);
        // The drop grid adapter is created before the cards, though the cards find their answer
        // through the tag passed with the drag.
        m_currentQuestionDragLayout = addDragImages(dragLayout, dragArrays, imageWidth, dropGridAdpter);

        int gridWidth = getGridWidth(dropThumbWidth);
        int dropImageSideMargin = (width - gridWidth) / 2;
        // With a grid of 913 and thumbs of 203, the spacing is (913 - 812) / 3 = 33. The grid is
        // centred with side margins of (1280 - 913) / 2 = 183.
        int margin = (gridWidth - dropThumbWidth * 4) / 3;
        GridView gridView = new GridView(this);
        // Four columns put the three sequence images and the question mark in one row.
        gridView.setNumColumns(4);
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(dropGridAdpter);
        gridView.setHorizontalSpacing(margin);
        gridView.setVerticalSpacing(margin);

        android.widget.RelativeLayout.LayoutParams gridLayoutParams = new  android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
        gridLayoutParams.width = gridWidth;
        // The grid's height is a single thumb, matching its one row.
        gridLayoutParams.height = dropThumbWidth;
        gridLayoutParams.setMargins(dropImageSideMargin, 0, dropImageSideMargin, 0);
        gridLayoutParams.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);

        // A transparent selector hides the grid's touch highlight.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setId(34);
        dropDownLayout.addView(gridView, gridLayoutParams);

        m_data.startTimer();
        m_data.loadAdIfNeeded();
    }

    private int getStarLayoutWidth(){
        // The star layout is as wide as the ribbon plus one star height.
        return getStarLayoutHeight() + getRibonLayoutWidth();
    }

    private int getStarLayoutHeight(){
        int ribonHeight = getRibonLayoutHeight();
        // Keeps a 75:58 ratio to the ribbon height. A 58-pixel ribbon gives a 75-pixel star area.
        return ribonHeight * 75 / 58;
    }

    private int getRibonLayoutWidth(){
        // The ribbon takes 500/1280 of the display width, so 500 pixels on a 1280-wide display.
        return getDisplayWidth() * 500 / 1280;
    }

    private int getRibonLayoutHeight(){
        int ribonWidth = getRibonLayoutWidth();
        // The height follows the ribbon drawable's aspect ratio at that width.
        return CImageService.getScalledHeight(this, R.drawable.ribon, ribonWidth);
    }

    /**
     * Lays the four cards in a row centred in 88% of the width. For 768 height, a 384 drag area
     * and 234 images: bottom margin min(100, 150) = 100, top margin 384 - 234 - 100 = 50, row
     * width 1126, and card spacing (1126 - 936) / 5 = 38.
     */
    private LinearLayout addDragImages(RelativeLayout dragLayout, Integer[] dragImages, int imageWidth, CPatternsDropGrid dropGridAdpter) {
        int width = getDisplayWidth();
        int height = getDisplayHeight();
        // The min keeps the bottom gap small enough for a card to fit in the drag area.
        int yShiftFromGrid = Math.min(height * 100 / 768, dragLayout.getLayoutParams().height - imageWidth);
        int yShitFromSelector = dragLayout.getLayoutParams().height - imageWidth - yShiftFromGrid;
        int dragLayoutWidth = width * 88 / 100;
        //number to locate the image 5 times because quentity of images for drag is 4
        LinearLayout dragView = new LinearLayout(this);
        android.widget.RelativeLayout.LayoutParams dragViewLayoutParams = new  android.widget.RelativeLayout.LayoutParams(dragLayoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dragViewLayoutParams.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
        dragViewLayoutParams.setMargins(0, yShitFromSelector, 0, yShiftFromGrid); // MOVE up/down - select here
        dragLayout.addView(dragView, dragViewLayoutParams);

        int selectorImageWidth = imageWidth;
        int imageContainerMargin = (dragLayoutWidth - 4 * selectorImageWidth) / 5;
        int imageWidthRelativeToContainer = selectorImageWidth * 200 / 230;

        for (Integer imageId : dragImages) {
            // Each card's height follows the card drawable's aspect ratio at the image width.
            int imageContainerHeight = CImageService.getScalledHeight(this, R.drawable.patterns_card, selectorImageWidth);
            RelativeLayout dragViewMember = new RelativeLayout(this);
            LinearLayout.LayoutParams dragViewMemberLayoutParams = new LinearLayout.LayoutParams(selectorImageWidth,imageContainerHeight);
            dragViewMember.setBackgroundResource(R.drawable.patterns_card);
            // Only a left margin is set, so the fifth share of spacing remains as free space at
            // the right end of the row.
            dragViewMemberLayoutParams.setMargins(imageContainerMargin, 0, 0, 0);
            dragView.addView(dragViewMember, dragViewMemberLayoutParams);

            ImageView image = createDragImage(imageId, dropGridAdpter);
            // The picture is inset to 200/230 of the card width and centred on it.
            RelativeLayout.LayoutParams imageLayoutParams = new  android.widget.RelativeLayout.LayoutParams(imageWidthRelativeToContainer, imageWidthRelativeToContainer);
            imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            image.setId(imageId);
            dragViewMember.addView(image, imageLayoutParams);
        }
        return dragView;
    }

    private int getDisplayWidth(){
        return m_data.m_displayService.getWidth();
    }

    private int getDisplayHeight(){
        return m_data.m_displayService.getHeight();
    }

    private int getDropHeight(int headerHeight){
        int displayHeight = m_data.m_displayService.getHeight();
        // The top half of the display, less the header. For example, 768 * 5 / 10 - 150 = 234.
        return displayHeight * 5 / 10 - headerHeight;
    }

    private int getImageWidth(int headerHeight){
        int dropHeight = getDropHeight(headerHeight);
        int displayWidth = m_data.m_displayService.getWidth();
        int workedDisplayWidth = displayWidth / 5;
        // Images must fit both the drop area's height and a fifth of the display width.
        return Math.min(dropHeight, workedDisplayWidth);
    }

    private int getCurrentQuestion(){
        return m_currentQuestionIndex;
    }

    private void matchDragDropIds(){

    }

    /**
     * Loads 50 questions by drawable prefix. The order listed here is then discarded by the
     * shuffle, so play order differs each time the activity is created.
     */
    private void fillQuestions() {
        m_questions = new ArrayList<CPatternQuestion>();
        fillQuestion(1, "pt1_");
        fillQuestion(2, "pt15_");
        fillQuestion(3, "pt22_");
        fillQuestion(4, "pt40_");
        fillQuestion(5, "pt43_");
        fillQuestion(6, "pt6_");
        fillQuestion(7, "pt7_");
        fillQuestion(8, "pt2_");
        fillQuestion(9, "pt49_");
        fillQuestion(10, "pt47_");
        fillQuestion(11, "pt11_");
        fillQuestion(12, "pt4_");
        fillQuestion(13, "pt44_");
        fillQuestion(14, "pt18_");
        fillQuestion(15, "pt19_");
        fillQuestion(16, "pt27_");
        fillQuestion(17, "pt9_");
        fillQuestion(18, "pt28_");
        fillQuestion(19, "pt30_");
        fillQuestion(20, "pt32_");
        fillQuestion(21, "pt12_");
        fillQuestion(22, "pt16_");
        fillQuestion(23, "pt33_");
        fillQuestion(24, "pt34_");
        fillQuestion(25, "pt14_");
        fillQuestion(26, "pt20_");
        fillQuestion(27, "pt26_");
        fillQuestion(28, "pt25_");
        fillQuestion(29, "pt36_");
        fillQuestion(30, "pt13_");
        fillQuestion(31, "pt23_");
        fillQuestion(32, "pt37_");
        fillQuestion(33, "pt24_");
        fillQuestion(34, "pt29_");
        fillQuestion(35, "pt35_");
        fillQuestion(36, "pt31_");
        fillQuestion(37, "pt21_");
        fillQuestion(38, "pt39_");
        fillQuestion(39, "pt38_");
        fillQuestion(40, "pt5_");
        fillQuestion(41, "pt41_");
        fillQuestion(42, "pt42_");
        fillQuestion(43, "pt3_");
        fillQuestion(44, "pt17_");
        fillQuestion(45, "pt45_");
        fillQuestion(46, "pt46_");
        fillQuestion(47, "pt10_");
        fillQuestion(48, "pt48_");
        fillQuestion(49, "pt8_");
        fillQuestion(50, "pt50_");

        Collections.shuffle(m_questions);
    }


    /**
     * Test-and-set on the busy flag: it returns true and takes the flag only when no feedback is
     * in progress.
     */
    private boolean startSelection() {
        if (!m_clickIsStillHandled) {
            m_clickIsStillHandled = true;
            return true;
        }
        else
            return false;
    }
    private void endSelection() {
        m_clickIsStillHandled = false;
    }

    /**
     * Looks up the images named by the prefix followed by 1 to 7. Suffixes 1 to 3 are the
     * sequence, 4 is the correct continuation and 5 to 7 are the distractors.
     */
    private void fillQuestion(Integer questionNumber, String patternPrefix){
        int sequence1 = CImageService.getImageThumbId(this, patternPrefix + "1");
        int sequence2 = CImageService.getImageThumbId(this, patternPrefix + "2");
        int sequence3 = CImageService.getImageThumbId(this, patternPrefix + "3");
        int answer = CImageService.getImageThumbId(this, patternPrefix + "4");
        int wrong1 = CImageService.getImageThumbId(this, patternPrefix + "5");
        int wrong2 = CImageService.getImageThumbId(this, patternPrefix + "6");
        int wrong3 = CImageService.getImageThumbId(this, patternPrefix + "7");
        CPatternQuestion question = new CPatternQuestion(sequence1, sequence2, sequence3, answer, wrong1, wrong2, wrong3);
        m_questions.add(question);
    }

    /**
     * Holds one question. The drop row is the sequence followed by the question-mark drawable, and
     * the drag set is the three distractors with the answer last, which loadQuestion shuffles on a
     * copy.
     */
    private class CPatternQuestion{
        public Integer[] m_dragImages = new Integer[]{-1, -1, -1, -1};
        public Integer[] m_dropImages = new Integer[]{-1, -1, -1, -1};
        public int m_answer;

        public CPatternQuestion(int sequence1, int sequence2, int sequence3, int answer, int wrong1, int wrong2, int wrong3 ){
            m_dropImages[0] = sequence1;
            m_dropImages[1] = sequence2;
            m_dropImages[2] = sequence3;
            m_dropImages[3] = R.drawable.qm;
            m_answer = answer;
            m_dragImages[0] = wrong1;
            m_dragImages[1] = wrong2;
            m_dragImages[2] = wrong3;
            m_dragImages[3] = answer;
        }

    }

    /**
     * Adapter for the one-row drop grid. Only the question-mark cell accepts drops, and that cell
     * is also where the answer image is shown once it is solved.
     */
    private class CPatternsDropGrid extends  BaseAdapter{
        private int m_imageWidth;
        private int m_imageHeight;

        private Context m_context;
        private Integer[] m_gridThumbIds;
        private CDisplayService m_displayService;
        private Integer m_answerThumbId;
        private ImageView m_answerImageView;

        public CPatternsDropGrid(Context context, Integer[] gridThumbIds, int imageWidth, int imageHeight, Integer answerThumbId){
            m_context = context;
            m_displayService = new CDisplayService(m_context);
            m_imageWidth = imageWidth;
            m_imageHeight = imageHeight;
            // The adapter keeps its own copy of the thumb ids.
            m_gridThumbIds = gridThumbIds.clone();
            m_answerThumbId = answerThumbId;
        }

        @Override
        public int getCount() {
            return m_gridThumbIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView imageView;
            // Views are configured only when created. A recycled view is returned as is, with its
            // image and drop listener.
            if (convertView == null) {
                imageView = new ImageView(m_context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(m_imageWidth, m_imageHeight));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(m_gridThumbIds[position]);
                imageView.setId(m_gridThumbIds[position]);

                // The drop target is found by its drawable rather than its position, although the
                // question always puts it last.
                final boolean isDropPosition = (m_gridThumbIds[position] == R.drawable.qm);
                if(isDropPosition)
                    imageView.setOnDragListener(new View.OnDragListener() {
                        @Override
                        public boolean onDrag(View v, DragEvent event) {
                            // Returning true for every event, including ACTION_DRAG_STARTED, is
                            // what lets this view receive the later ACTION_DROP. Only the drop
                            // itself acts.
                            switch (event.getAction()) {
                                case DragEvent.ACTION_DRAG_STARTED:
                                    break;
                                case DragEvent.ACTION_DRAG_ENTERED:
                                    break;
                                case DragEvent.ACTION_DRAG_EXITED:
                                    break;
                                case DragEvent.ACTION_DROP:
                                    View view = (View) event.getLocalState();
                                    // The local state is the dragged card, whose tag holds its
                                    // drawable id.
                                    checkAnswer((Integer) view.getTag());
                                    break;

                            }
                            return true;
                        }
                    });

                // Keeps the question-mark view so checkAnswer can swap the answer image into it.
                if(m_gridThumbIds[position] == R.drawable.qm)
                    m_answerImageView = imageView;

            }
            else
                imageView = (ImageView) convertView;

            imageView.setTag("clickable");
            return imageView;
        }

        public void checkAnswer(Integer thumbId) {
            // A drop that arrives while feedback is running is ignored entirely and does not count
            // as a try.
            if(startSelection()) {
                m_solveTries++;
                Log.i("", "check answer " + thumbId + " while correct answer is " + m_answerThumbId);
                if (thumbId.equals(m_answerThumbId)) {
                    m_answerImageView.setImageResource(m_answerThumbId);
                    // 1 try gives 3 stars, 2 tries give 2, and 4 or more give 0.
                    int stars = Math.max(0, 4 - m_solveTries);
                    // The busy flag stays set here. finishQuestion's delayed task clears it.
                    finishQuestion(0, m_currentQuestionIndex, stars);
                }
                else // incorrect answer
                    handleIncorrectanswer();
            }
        }

        /**
         * Holds the busy flag through the X animation plus 200 ms, then frees it so the child can
         * try again.
         */
        private void handleIncorrectanswer() {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.patterns_layout);
            long timeForX = m_data.addX(layout);
            timeForX += 200; // delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endSelection();
                }
            }, timeForX);
        }

        public int getImageWidth() {
            return m_imageWidth;
        }

        public int getImageHeight() {
            return m_imageHeight;
        }
    }

    private boolean m_dragStarted;
    private HashMap<Integer, Integer> m_imageIdToDropId;
    private Date m_currentQuestionStartTime;

    //FLURRY
    @Override
    protected void onStart() {
        super.onStart();
        // Each session started here is ended in onStop.
        m_data.startFlurrySession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 4.stop flurry session
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume(){
        m_data.resumeLesson();
        super.onResume();
    }

    @Override
    public void onPause(){
        m_data.pauseLesson();
        super.onPause();
    }

    public void onDistroy(){
        super.onDestroy();
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    public CApplicationController.TSectionType getType() {
        // Read from a static field of CMultiLevelsLessonData, so the value is shared with whatever
        // set it.
        return CMultiLevelsLessonData.m_currentSectionType;
    }

    @Override
    public void handleExitQuestion(int levelToGoTo) {
        finish();
    }

    @Override
    public Date getLastQuestionStartTime() {
        return m_currentQuestionStartTime;
    }

    @Override
    public void loadQuestion(int level, int number) {

    }

    @Override
    public void finishCurrentQuestion() {
        // Completing a question this way always awards 3 stars.
        finishQuestion(m_data.m_currentLevel, m_currentQuestionIndex, 3);
    }

    /**
     * Plays the success sound, records the result, shows the V animation, and advances the star
     * ribbon. The next step waits for the longer of the animation and 1500 ms.
     */
    @Override
    public void finishQuestion(int level, int number, int stars) {
        m_data.m_examAudioPlayer.playCorrectAnswer();
        m_data.finishQuestion(level, number, stars);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.patterns_layout);
        long timeToAddVAnimation = m_data.addV(layout);
        long timeToWait = Math.max(timeToAddVAnimation, 1500);
        int strWidth = getRibonLayoutWidth();
        m_data.advanceStar(strWidth);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                endSelection();
                // The busy flag is freed first. Nothing further happens unless m_data reports the
                // lesson as active.
                if(m_data.isActive())
                    if(m_data.m_currentQuestionNumber == m_data.m_levelQuestionsNum)
                        m_data.finishSection(R.drawable.fd_2, R.layout.patterns);
                    else if(m_data.receivedANewGift())
                        m_data.showGiftAndLoadNexQuestion(R.layout.patterns);
                    else
                        loadNextQuestion();
            }
        }, timeToWait);
    }

    @Override
    public Integer getQuestionIcon(int level, int questionNumber) {
        return null;
    }

    @Override
    public void setIconView(int level, int questionNumber, ImageView icon) {

    }

    @Override
    public boolean isNewQuestion(int level, int questionNumber) {
        return false;
    }

    @Override
    public void finishLevel(int levelToUnlock) {

    }

    @Override
    public void loadLevelsPage(int focusLevel, boolean animate) {

    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    public void handleTimeOut() {

    }

    @Override
    public boolean isFinishing() {
        return false;
    }



    @Override
    public boolean isExiting() {
        return false;
    }

    @Override
    public void setComplexityLevel(int level) {

    }

    @Override
    public int getComplexityLevel() {
        return 0;
    }

    @Override
    public void purchaseFullVersion() {
        m_data.m_applicationController.purchaseFullVersion(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CShapesInMotion", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Forwards the result so the billing flow started by purchaseFullVersion can complete.
        m_data.m_applicationController.handleBillingActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public long playHelp(){
        // Plays both instruction clips in sequence and returns the value reported by
        // playAudioAfterTime.
        return m_data.playAudioAfterTime(new Integer[]{m_data.audio("patterns_instruction_1"), m_data.audio("patterns_instruction_2")}, 300, 0);
    }
}
