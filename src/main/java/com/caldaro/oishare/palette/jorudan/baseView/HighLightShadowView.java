/*
 * Draws a square tone control with three diagonal tracks: shadow in the lower-left quadrant,
 * highlight in the upper-right, and a middle track along the central half of the main diagonal.
 * Each track holds a thumb whose level runs from 7 at its upper-left end to -7 at its lower-right
 * end. The constructor derives the layout from the bitmap sizes, using lookup tables with linear
 * fallbacks, and places every thumb at its level-0 point. Touch-down selects at most one thumb,
 * moves feed dragThumb to snap it to a level and notify the listener, and up or cancel clears the
 * selection. onDraw repaints from that shared state, and refreshLevels and resetLevels set levels
 * from outside.
 */
package com.caldaro.oishare.palette.jorudan.baseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppLogger;

import geometry.GeometryUtil;

import params.EditParams;

public class HighLightShadowView extends View {

	/**
	 * Receives a level in -7..7 each time dragThumb moves a thumb to a different level;
	 * refreshLevels and resetLevels change levels without calling it.
	 */
	public static interface LevelChangeListener {
	    void onShadowLevelChanged(int level);
	    void onMiddleLevelChanged(int level);
	    void onHighLightLevelChanged(int level);
	}
	
	/**
	 * normalBitmap and pressedBitmap are the base image for the idle and touched states;
	 * normalBitmap's width also drives gap, topGap and half.
	 */
	private Bitmap normalBitmap;  
    private Bitmap pressedBitmap;  
    private Bitmap ringBitmap;
    private Bitmap thumbBitmap;

    /**
     * All of these rects are fixed in the constructor except zeroMarkRect, which onDraw rebuilds
     * whenever the middle level is 0.
     */
    private RectF imageRect;
    private RectF shadowRingRect;
    private RectF highLightRingRect;
    private RectF middleRingRect;
    private RectF shadowRect;
    private RectF middleRect;
    private RectF highLightRect;
    private RectF zeroMarkRect;
    private Bitmap shadowLevelBitmap;
    private Bitmap highLightLevelBitmap;
    private Bitmap middleLevelBitmap;
    
    /**
     * Cap on contentWidth, which feeds only onMeasure; the track geometry uses the base bitmap's
     * full width.
     */
    private int maxWidth = 700;
    private int padding = 0;
    private int gap = 0;  
    private float minMoveDistance;
    private int topGap = 0; 
    private float half = 0;
    private float quarter = 0;
    private float levelStep;
    private float circleRadius;
    private int dotWidth;
    private int contentWidth;
    
    private String logTag = "HighLightShadowView";
    /**
     * Position of the last accepted drag point, or of the touch-down; dragThumb measures
     * minMoveDistance from it.
     */
    private PointF lastTouch = new PointF();
    private PointF centerPoint = new PointF();
    /**
     * Thumb centres in view coordinates. For nonzero levels they hold the halved and nudged drawn
     * position, not the snapped step position.
     */
    private PointF shadowThumb = new PointF();
    private PointF highLightThumb = new PointF();
    private PointF middleThumb = new PointF();
    private float thumbHalfSize;
    private Paint ringPaint = new Paint();
    private Paint bitmapPaint = new Paint();
    private Paint extraPaint = new Paint();
    private Paint circlePaint;
    /**
     * At most one of these is true: touch-down sets exactly one when a thumb is hit and leaves
     * them unchanged otherwise, and up or cancel clears all three.
     */
    private boolean shadowSelected = false;
    private boolean highLightSelected = false;
    private boolean middleSelected = false;
    /**
     * Levels lie in -7..7, and positive values sit toward the upper-left end of a track.
     */
    private int shadowLevel = 0;
    private int highLightLevel = 0;
    private int middleLevel = 0;
    /**
     * While true, onTouchEvent neither selects nor drags, but it still consumes events and
     * invalidates.
     */
    private boolean compareMode = false;
    private LevelChangeListener callback;
    private int defaultColor = Color.rgb(0x55, 0x55, 0x55);
    /**
     * True from touch-down until up or cancel, outside compare mode; drawBase uses it to pick
     * pressedBitmap.
     */
    private boolean pressed = false;
    private int dotSize;
    private float hitTolerance = 0;
    
    public HighLightShadowView(Context context, AttributeSet attrs) {    
        super(context, attrs);
        
		shadowLevel = 0;
		highLightLevel = 0;
		middleLevel = 0;
		pressed = false;

		// The ring bitmap's half width sizes the three ring rects and sets the floor for topGap.
		ringBitmap = BitmapFactory.decodeResource(getResources(), 2131231423);
		float ringHalfWidth = ringBitmap.getWidth() / 2.0f;

        normalBitmap = BitmapFactory.decodeResource(getResources(), 2131231421);
        pressedBitmap = BitmapFactory.decodeResource(getResources(), 2131231422);
        
        thumbBitmap = BitmapFactory.decodeResource(getResources(), 2131230991);
        // Half the thumb bitmap height; onDraw subtracts it so the bitmap is centred on the thumb
        // point.
        thumbHalfSize = thumbBitmap.getHeight() / 2.0f;
        
        dotSize = computeDotSize(thumbBitmap.getHeight());
        padding = computePadding(thumbBitmap.getHeight());
        dotWidth = dotSize;
        // Radius of the level-colour circle drawn over the thumb: a 220 px thumb gives dotWidth 9
        // and a radius of 110 - 12.6 = 97.4.
        circleRadius = thumbHalfSize - dotWidth * 1.4f;
        
        // Clamped to maxWidth; only onMeasure reads it.
        contentWidth = normalBitmap.getWidth();
        if (contentWidth > maxWidth) contentWidth = maxWidth;
        
        // 不可小於圓環圖片的半寬
        topGap = computeTopGap(normalBitmap.getWidth());
        if (topGap <= ringHalfWidth) topGap = (int)ringHalfWidth + 2;

        // gap shifts every x coordinate of the tracks, quadrants and rings, but not imageRect,
        // which starts at padding alone.
        gap = computeGap(normalBitmap.getWidth());
        
        // A 506 px base image gives half 236 and quarter 118. An unlisted width of 400 gives half
        // (int)(400 / 506 * 236) = 186 and quarter 93.
        half = computeHalfStep(normalBitmap.getWidth());
        quarter = half / 2.0f;

        levelStep = quarter / 7.0f;	// 每一等級的間距
		minMoveDistance = quarter / 7.0f;	// 輪的數移動最小距離
		
		// 圓心
        centerPoint.set(half + padding + gap,
        		half + topGap + padding);
        
        // The base image is drawn as a square whose side equals its own width, placed below
        // topGap, so a non-square image is scaled to fit.
        imageRect = new RectF(padding, topGap + padding, 
                padding + normalBitmap.getWidth(), topGap + padding + normalBitmap.getWidth());
        
        // Shadow ring, centred on the square's lower-left corner at (padding + gap, padding +
        // topGap + 2 * half).
        shadowRingRect = new RectF(
        		padding + ( gap     ) - ringHalfWidth, 
        		half * 2  + padding + ( topGap  ) - ringHalfWidth,
        		padding + ( gap     ) + ringHalfWidth, 
        		half * 2  + padding + ( topGap  ) + ringHalfWidth);
        
        // Centre ring. onDraw draws it only when the middle level is nonzero; at level 0 the zero
        // mark takes this spot.
        middleRingRect = new RectF(centerPoint.x - ringHalfWidth,
        		centerPoint.y - ringHalfWidth,
        		centerPoint.x + ringHalfWidth,
        		centerPoint.y + ringHalfWidth
        		);

        // Highlight ring, centred on the square's upper-right corner.
        highLightRingRect = new RectF(
                half * 2 + padding + ( gap     ) - ringHalfWidth, 
                0        + padding + ( topGap  ) - ringHalfWidth,
                half * 2 + padding + ( gap     ) + ringHalfWidth, 
                0        + padding + ( topGap  ) + ringHalfWidth);
        
        // Lower-left quadrant of the 2 * half square; the shadow track runs along its down-right
        // diagonal.
        shadowRect = new RectF(
                0       + padding + ( gap      ), 
                half    + padding + ( topGap   ),
                half    + padding + ( gap      ), 
                half * 2+ padding + ( topGap   ));
        
        // Upper-right quadrant, which holds the highlight track on the same kind of diagonal.
        highLightRect = new RectF(
                half     + padding + ( gap      ), 
                0        + padding + ( topGap   ),
                half * 2 + padding + ( gap      ), 
                half     + padding + ( topGap   ));
        
        // The whole square. The middle level image is drawn first, so the two quadrant images
        // cover it.
        middleRect = new RectF(
        		0       + padding + ( gap      ), 
        		0       + padding + ( topGap   ) + half*0 + 0,
        		half*2 + padding + ( gap      ), 
                half*2 + padding + ( topGap   ));     
        
        ringPaint.setAntiAlias(true);  
        ringPaint.setStyle(Paint.Style.STROKE);  
        ringPaint.setStrokeWidth(5);
        ringPaint.setColor(Color.WHITE);

        // 指示線
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        // Stroke width is dotWidth * 1.7, so 15.3 px for a 220 px thumb.
        circlePaint.setStrokeWidth(dotWidth * 1.7f);
        circlePaint.setColor(defaultColor);
        
        bitmapPaint.setAntiAlias(true);
        extraPaint.setAntiAlias(true);
        
        // Each thumb starts at its level-0 point: the centre of the shadow quadrant, the centre of
        // the highlight quadrant and the centre of the square. resetLevels and refreshLevels use
        // the same coordinates.
        shadowThumb.set(
        		padding + gap + quarter,
        		half     + padding + ( topGap    ) + quarter
        		); 
        highLightThumb.set(
        		half + quarter + padding + gap,
        		0      + padding + ( topGap    ) + quarter);
        middleThumb.set(
        		half     + padding + gap,
        		half     + padding + ( topGap    ));
        
        // 觸控容許範圍：中間與陰影輪的數距離的一半
        hitTolerance = GeometryUtil.distance(middleThumb.x, middleThumb.y, shadowThumb.x, shadowThumb.y) / 2.0f;
    }
		
	/**
	 * Draws the base image in its pressed or idle form, chosen by the pressed flag that
	 * onTouchEvent sets.
	 */
	private void drawBase(Canvas canvas) {        

        if( pressed ) {
            canvas.drawBitmap(pressedBitmap, null, imageRect, bitmapPaint);
        } else {
            canvas.drawBitmap(normalBitmap, null, imageRect, bitmapPaint);
        }
	}

	/**
	 * Plain Euclidean distance, used only by dragThumb's minimum-move check.
	 */
	private float distance(float x1, float y1, float x2, float y2) {

	    float deltaX = (x1 - x2);
	    float deltaY = (y1 - y2);
	    return (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}

    /**
     * Converts a drag point into a snapped level for the selected thumb. Only x is read: it falls
     * into one of five bands around the track's 15 step points, is rounded to the nearest step,
     * and the level is 7 minus the step. y is then taken from the track's diagonal and the
     * listener hears of any level change. For a nonzero level the drawn thumb is moved halfway
     * back toward the track centre and nudged by a per-level offset.
     */
    private void dragThumb(float x, float y) {		// 移動
    	// 移動距離太小就不移動
        if( distance(x, y, lastTouch.x, lastTouch.y) < minMoveDistance ) {
            return;
        }
        // lastTouch is updated before the hit test, so a rejected point still becomes the
        // reference for the next minimum-move check.
        lastTouch.set(x, y);
        int lev;
        if (shadowSelected) {
        	// The point must lie within hitTolerance of the segment from the track's level-7 end
        	// to the current thumb; otherwise the move is ignored and the level stays.
        	if(!hitShadowThumb(x, y)) {
        		return;
        	}
            float newX, newY;
            // k is the shadow diagonal's y-minus-x offset, so x = padding + gap maps to y =
            // padding + topGap + half, the quadrant's top-left corner.
            float k = half + topGap - gap;

            if ( x < padding + levelStep/2.0f + gap) {
            	newX = padding + gap;
            	lev = 7;
            } else if (  x - gap - padding >= levelStep/2.0f && x - gap - padding < quarter - levelStep/2.0f) {
        		// Rounds to the nearest step. With levelStep ≈ 16.86 and x - gap - padding = 60,
        		// the division truncates to 3, the remainder ≈ 9.43 is at least half a step, so
        		// step becomes 4 and the level 3.
        		int step = (int)((x - gap - padding) / levelStep);
                if ( (x - gap - padding) % levelStep >= levelStep/2 ) {
                	step ++;
                }            				
            	// Step 0 maps to level 7 and step 14 to level -7; this band covers steps 1 to 6,
            	// that is levels 6 to 1.
            	lev = -(step-7);
                newX = step * levelStep + gap + padding;
            } else if (  x - gap - padding >= quarter - levelStep/2.0f && x - gap - padding < quarter+ levelStep/2.0f) {
            	newX = padding + quarter + gap;
            	lev = 0;
            } else if (  x - gap - padding >= quarter+ levelStep/2.0f && x - gap - padding < levelStep*13.0f + levelStep/2.0f) {    		
        		int step = (int)((x - gap - padding) / levelStep);
                if ( (x - gap - padding) % levelStep >= levelStep/2 ) {
                	step ++;
                }
            	// This band covers steps 8 to 13, that is levels -1 to -6.
            	lev = -(step-7);
            	newX = step * levelStep + gap + padding;      
            } else if (  x - gap - padding >= levelStep*13.0f+ levelStep/2.0f) {
            	newX = levelStep*14.0f + gap + padding;
            	lev = -7;
            } else {
            	lev = 0;
            	newX = 0;
            }
            
            newY = newX + k;
            shadowThumb.set(newX, newY);
            // The listener fires only on an actual level change, not on every snapped move.
            if( lev != shadowLevel) {
                shadowLevel = lev;
                AppLogger.debugIfLoggable(logTag,"shadowLev = " + shadowLevel);
                if( callback != null ) callback.onShadowLevelChanged(shadowLevel);
            }
            
            if (shadowLevel != 0) {
                float tempX, tempY;

            	// Takes the midpoint between the track centre (padding + gap + quarter) and the
            	// snapped x, so the drawn thumb travels half as far. With quarter 118, a level-7
            	// thumb at padding + gap is drawn at padding + gap + 59, plus the 6 px nudge for a
            	// 220 px thumb.
            	tempX = padding + quarter - (padding + quarter + gap - shadowThumb.x)*0.5f + gap;
            	tempY = tempX + k;   
                
            	// The nudge is added to x and y alike, which keeps the thumb on the diagonal.
            	int ofs = levelOffset(thumbBitmap.getHeight(), shadowLevel);
            	
            	tempX += ofs;
            	tempY += ofs;
            	
                shadowThumb.x = tempX;
                shadowThumb.y = tempY;
            }
        } else if (highLightSelected) {
        	if(!hitHighLightThumb(x, y)) {
        		return;
        	}
            float newX, newY;
            // For the highlight diagonal, x = offset = padding + gap + half maps to y = padding +
            // topGap, the quadrant's top-left corner.
            float k = topGap - gap - half;
            float offset = padding + gap + half;
            
            // Same five-band snapping as the shadow track, measured from offset instead of padding
            // + gap.
            if ( x - offset < levelStep/2.0f) {
            	newX = offset;
            	lev = 7;
            } else if (  x - offset >= levelStep/2.0f && x - offset < quarter -levelStep/2.0f) {
        		int step = (int)((x - offset) / levelStep);
                if ( (x - offset) % levelStep >= levelStep/2 ) {
                	step ++;
                }            				
            	lev = -(step-7);
                newX = step * levelStep + offset;
            } else if (  x - offset >= quarter -levelStep/2.0f && x - offset < quarter+ levelStep/2.0f) {
            	newX = quarter + offset;
            	lev = 0;
            } else if (  x - offset >= quarter+ levelStep/2.0f && x - offset < levelStep*13.0f + levelStep/2.0f) {    		
        		int step = (int)((x - offset) / levelStep);
                if ( (x - offset) % levelStep >= levelStep/2 ) {
                	step ++;
                }
            	lev = -(step-7);
            	newX = step * levelStep + offset;      
            } else if (  x - offset >= levelStep*13.0f + levelStep/2.0f) {
            	newX = levelStep*14.0f + offset;
            	lev = -7;
            } else {
            	lev = 0;
            	newX = 0;
            }
            
            newY = newX + k;
            highLightThumb.set(newX, newY);
            if( lev != highLightLevel) {
                highLightLevel = lev;
                AppLogger.debugIfLoggable(logTag,"highLightLev = " + highLightLevel);
                if( callback != null ) callback.onHighLightLevelChanged(highLightLevel);
            }
            
            if (highLightLevel != 0) {
                float tempX, tempY;

            	// Same halving toward the track centre (offset + quarter) as for the shadow thumb.
            	tempX = quarter - (quarter + offset - highLightThumb.x)*0.5f + offset;
            	tempY = tempX + k; 
            	
            	int ofs = levelOffset(thumbBitmap.getHeight(), highLightLevel);
            	
            	tempX += ofs;
            	tempY += ofs;
            	
                highLightThumb.x = tempX;
                highLightThumb.y = tempY;
            }
        } else if (middleSelected) {
        	
        	if(!hitMiddleThumb(x, y)) {
        		return;
        	}
        	
        	int paddingGap = padding + gap;
        	float newX, newY;
            // The middle track starts a quarter into the square: level 7 is at padding + gap +
            // quarter, level 0 at the centre, and level -7 at padding + gap + quarter + 14 steps,
            // one half further.
            if (x < paddingGap+quarter+levelStep/2.0f) {
            	newX = paddingGap + quarter;
            	lev = 7;
            } else if ( x>= paddingGap+quarter+levelStep/2.0f && x < paddingGap + half - levelStep/2.0f) {
        		int step = (int)((x - gap - padding - quarter) / levelStep);
                if ( (x - gap - padding - quarter) % levelStep >= levelStep/2 ) {
                	step ++;
                }            				
            	lev = -(step-7);
                newX = step * levelStep + gap + padding + quarter;
            } else if (  x >= paddingGap + half - levelStep/2.0f && x < paddingGap + half + levelStep/2.0f) {
            	newX = paddingGap + half;
            	lev = 0;
            } else if (  x >= paddingGap + half + levelStep/2.0f && x < paddingGap+quarter+levelStep*13.0f + levelStep/2.0f) {    		
        		int step = (int)((x - gap - padding - quarter) / levelStep);
                if ( (x - gap - padding - quarter) % levelStep >= levelStep/2 ) {
                	step ++;
                }
            	lev = -(step-7);
            	newX = step * levelStep + gap + padding + quarter;      
            } else if (  x >= paddingGap+quarter + levelStep*13.0f + levelStep/2.0f) {
            	newX = levelStep*14.0f + gap + padding + quarter;
            	lev = -7;
            } else {
            	lev = 0;
            	newX = 0;
            }
            
            // y = x - gap + topGap keeps the thumb on the square's main diagonal through the
            // centre.
            newY = newX - gap + topGap;
            middleThumb.set(newX, newY);
            if( lev != middleLevel) {
                middleLevel = lev;
                AppLogger.debugIfLoggable(logTag,"middleLev = " + middleLevel);
                if( callback != null ) callback.onMiddleLevelChanged(middleLevel);
            }
            
            // The middle thumb is not halved; its drawn position is the snapped step plus
            // middleOffset's larger nudge.
            if (middleLevel != 0) {
            	int ofs = middleOffset(thumbBitmap.getHeight(), middleLevel);
            	
                middleThumb.x += ofs;
                middleThumb.y += ofs;
            }
        }
	}
	
    /**
     * Returns the padding for the known thumb heights and otherwise scales the 220 px entry
     * linearly: a 100 px thumb gives (int)(100 / 220 * 95) = 43.
     */
    private int computePadding(int thumbBitmapHeight) {
    	
    	switch(thumbBitmapHeight) {
		case 220:
			return 95;
		case 146:
			return 63;
		case 110:
			return 48;
		case 73:
			return 32;
		case 55:
			return 24;
		default:
			return (int)(thumbBitmapHeight / 220.0f * 95.0f);
    	}
	}

	/**
	 * Grey stroke colour for the thumb circle: lighter for positive levels, darker for negative
	 * ones, and defaultColor for 0 or any value outside -7..7.
	 */
	private int levelColor(int level) {
    	
    	int ret = defaultColor;
    	
    	switch (level) {
    	case 7:
    		ret = Color.rgb(0xf0, 0xf0, 0xf0);
    		break;
    	case 6:
    		ret = Color.rgb(0xe0, 0xe0, 0xe0);
    		break;
    	case 5:
    		ret = Color.rgb(0xd1, 0xd1, 0xd1);
    		break;
    	case 4:
    		ret = Color.rgb(0xc2, 0xc2, 0xc2);
    		break;
    	case 3:
    		ret = Color.rgb(0xb3, 0xb3, 0xb3);
    		break;
    	case 2:
    		ret = Color.rgb(0xa3, 0xa3, 0xa3);
    		break;
    	case 1:
    		ret = Color.rgb(0x94, 0x94, 0x94);
    		break;
    	case 0:
    		ret = defaultColor;
    		break;
    	case -1:
    		ret = Color.rgb(0x75, 0x75, 0x75);
    		break;
    	case -2:
    		ret = Color.rgb(0x66, 0x66, 0x66);
    		break;
    	case -3:
    		ret = Color.rgb(0x57, 0x57, 0x57);
    		break;
    	case -4:
    		ret = Color.rgb(0x47, 0x47, 0x47);
    		break;
    	case -5:
    		ret = Color.rgb(0x38, 0x38, 0x38);
    		break;
    	case -6:
    		ret = Color.rgb(0x29, 0x29, 0x29);
    		break;
    	case -7:
    		ret = Color.rgb(0x1a, 0x1a, 0x1a);
    		break;
    	}
    	
    	return ret;
    }
	
	/**
	 * Pixel nudge added to both coordinates of a halved shadow or highlight thumb. It is tabled by
	 * thumb height, and heights other than 220 and 146 use the last table. Levels -3 to 3 and
	 * unlisted levels give 0, and each negative level gets the negated value of its positive
	 * counterpart.
	 */
	private int levelOffset(int thumbBitmapHeight, int lev) {
 		
		switch(thumbBitmapHeight) {
		case 220:
	    	switch (lev) {
	    	case 7:
	    		return 6;
	    	case 6:
	    		return 5;
	    	case 5:
	    		return 3;
	    	case 4:
	    		return 3;
	    	case 3:
	    		return 0;
	    	case 2:
	    		return 0;
	    	case 1:
	    		return 0;
	    	case 0:
	    		return 0;
	    	case -1:
	    		return 0;
	    	case -2:
	    		return 0;
	    	case -3:
	    		return 0;
	    	case -4:
	    		return -3;
	    	case -5:
	    		return -3;
	    	case -6:
	    		return -5;
	    	case -7:
	    		return -6;
	    	}
	    	return 0;
        case 146:
			switch (lev) {
			case 7:
				return 4;
			case 6:
				return 3;
			case 5:
				return 2;
			case 4:
				return 2;
			case 3:
				return 0;
			case 2:
				return 0;
			case 1:
				return 0;
			case 0:
				return 0;
			case -1:
				return 0;
			case -2:
				return 0;
			case -3:
				return 0;
			case -4:
				return -2;
			case -5:
				return -2;
			case -6:
				return -3;
			case -7:
				return -4;
			}
			return 0;
		default:
			switch (lev) {
	    	case 7:
	    		return 3;
	    	case 6:
	    		return 2;
	    	case 5:
	    		return 2;
	    	case 4:
	    		return 1;
	    	case 3:
	    		return 0;
	    	case 2:
	    		return 0;
	    	case 1:
	    		return 0;
	    	case 0:
	    		return 0;
	    	case -1:
	    		return 0;
	    	case -2:
	    		return 0;
	    	case -3:
	    		return 0;
	    	case -4:
	    		return -1;
	    	case -5:
	    		return -2;
	    	case -6:
	    		return -2;
	    	case -7:
	    		return -3;
	    	}
			return 0; 
		}
	}
	
    /**
     * Maps a level to the drawable resource of its quadrant image; each call decodes a new bitmap.
     */
    private Bitmap loadLevelBitmap(int lev) {
    	
    	int id = 0;
    	switch (lev) {
    	case 7:
    		id = 2131231438;
    		break;
    	case 6:
    		id = 2131231437;
    		break;
    	case 5:
    		id = 2131231436;
    		break;
    	case 4:
    		id = 2131231435;
    		break;
    	case 3:
    		id = 2131231434;
    		break;
    	case 2:
    		id = 2131231433;
    		break;
    	case 1:
    		id = 2131231432;
    		break;
    	case 0:
    		id = 2131231424;
    		break;
    	case -1:
    		id = 2131231425;
    		break;
    	case -2:
    		id = 2131231426;
    		break;
    	case -3:
    		id = 2131231427;
    		break;
    	case -4:
    		id = 2131231428;
    		break;
    	case -5:
    		id = 2131231429;
    		break;
    	case -6:
    		id = 2131231430;
    		break;
    	case -7:
    		id = 2131231431;
    		break;
    	}
    		
    		
    	return BitmapFactory.decodeResource(getResources(), id);
    }
    
    /**
     * Same mapping for the full-square middle images, which use their own set of resource IDs.
     */
    private Bitmap loadMiddleLevelBitmap(int lev) {
    	
    	int id = 0;
    	switch (lev) {
    	case 7:
    		id = 2131231454;
    		break;
    	case 6:
    		id = 2131231453;
    		break;
    	case 5:
    		id = 2131231452;
    		break;
    	case 4:
    		id = 2131231451;
    		break;
    	case 3:
    		id = 2131231450;
    		break;
    	case 2:
    		id = 2131231449;
    		break;
    	case 1:
    		id = 2131231448;
    		break;
    	case 0:
    		id = 2131231440;
    		break;
    	case -1:
    		id = 2131231441;
    		break;
    	case -2:
    		id = 2131231442;
    		break;
    	case -3:
    		id = 2131231443;
    		break;
    	case -4:
    		id = 2131231444;
    		break;
    	case -5:
    		id = 2131231445;
    		break;
    	case -6:
    		id = 2131231446;
    		break;
    	case -7:
    		id = 2131231447;
    		break;
    	}
    		
    		
    	return BitmapFactory.decodeResource(getResources(), id);
    }
    
    /**
     * Larger nudges for the unhalved middle thumb, laid out like levelOffset and likewise negated
     * for negative levels.
     */
    private int middleOffset(int thumbBitmapHeight, int lev) {
		
		switch(thumbBitmapHeight) {
		case 220:
			switch (lev) {
			case 7:
				return 11;
			case 6:
				return 9;
			case 5:
				return 6;
			case 4:
				return 3;
			case 3:
				return 0;
			case 2:
				return 0;
			case 1:
				return 0;
			case 0:
				return 0;
			case -1:
				return 0;
			case -2:
				return 0;
			case -3:
				return 0;
			case -4:
				return -3;
			case -5:
				return -6;
			case -6:
				return -9;
			case -7:
				return -11;
			}
			return 0;
        case 146:
			switch (lev) {
			case 7:
				return 8;
			case 6:
				return 6;
			case 5:
				return 3;
			case 4:
				return 2;
			case 3:
				return 0;
			case 2:
				return 0;
			case 1:
				return 0;
			case 0:
				return 0;
			case -1:
				return 0;
			case -2:
				return 0;
			case -3:
				return 0;
			case -4:
				return -2;
			case -5:
				return -3;
			case -6:
				return -6;
			case -7:
				return -8;
			}
			return 0;
		default:
			switch (lev) {
			case 7:
				return 7;
			case 6:
				return 5;
			case 5:
				return 2;
			case 4:
				return 1;
			case 3:
				return 0;
			case 2:
				return 0;
			case 1:
				return 0;
			case 0:
				return 0;
			case -1:
				return 0;
			case -2:
				return 0;
			case -3:
				return 0;
			case -4:
				return -1;
			case -5:
				return -2;
			case -6:
				return -5;
			case -7:
				return -7;
			}
			return 0; 
		}
	}
 
    /**
     * Gap for known base widths, else scaled from the 506 px entry: width 400 gives (int)(400 /
     * 506 * 30) = 23.
     */
    private int computeGap(int normalBitmapWidth) {
    	
    	switch(normalBitmapWidth) {
		case 506:
			return 30;
		case 337:
			return 22;
		case 253:
			return 16;
		case 169:
			return 13;
		case 127:
			return 9;
		default:
			return (int)(normalBitmapWidth / 506.0f * 30.0f);
    	}
	}
    
    /**
     * Top gap before the constructor applies the ring-width floor. Widths 337 and 253 share a
     * value, and width 400 scales to (int)3.95 = 3.
     */
    private int computeTopGap(int normalBitmapWidth) {
		int ret = 0;
		
		switch(normalBitmapWidth) {
		case 506:
			ret = 5;
			break;
		case 337:
		case 253:
			ret = 3;
			break;
		case 169:
			ret = 2;
			break;
		case 127:
			ret = 1;
			break;
		default:
			ret = (int)(normalBitmapWidth / 506.0f * 5.0f);
			break;
		}

		return ret;
	}
    
    /**
     * half for known widths, else scaled from 236 at 506; the constructor derives quarter and
     * levelStep from it.
     */
    private int computeHalfStep(int normalBitmapWidth) {
    	
    	switch(normalBitmapWidth) {
		case 506:
			return 236;
		case 337:
			return 157;
		case 253:
			return 118;
		case 169:
			return 78;
		case 127:
			return 59;
		default:
			return (int)(normalBitmapWidth / 506.0f * 236.0f);
    	}
	}

    /**
     * Dot size, scaled like padding: a 100 px thumb gives (int)(100 / 220 * 9) = 4.
     */
    private int computeDotSize(int thumbBitmapHeight) {
    	
    	switch(thumbBitmapHeight) {
		case 220:
			return 9;
		case 146:
			return 7;
		case 110:
			return 6;
		case 73:
			return 5;
		case 55:
			return 3;
		default:
			return (int)(thumbBitmapHeight / 220.0f * 9.0f);
    	}
	}

	/**
	 * Hit when the touch lies within hitTolerance of the segment from the highlight track's
	 * level-7 end to the current thumb, so the hit area grows as the thumb moves away from that
	 * end.
	 */
	private boolean hitHighLightThumb(float x, float y) {
    	
        return (GeometryUtil.distanceToSegment(padding + gap + half, padding + topGap, 
                highLightThumb.x, 
                highLightThumb.y, x, y) - hitTolerance <=0.0f);
    }

	/**
	 * Unlike the other two, this segment is fixed: it runs from the square's upper-left corner to
	 * the level -7 end of the middle track, whatever the middle thumb's position.
	 */
	private boolean hitMiddleThumb(float x, float y) {
    	
		return (GeometryUtil.distanceToSegment(padding + gap, padding + topGap,
				padding + gap + quarter + half, padding + topGap + quarter + half, x, y) - hitTolerance <= 0.0f);
    }

	/**
	 * Same test for the shadow track, anchored at its level-7 end (padding + gap, padding + topGap
	 * + half).
	 */
	private boolean hitShadowThumb(float x, float y) {
    	
        return (GeometryUtil.distanceToSegment(padding + gap,            padding + topGap + half, 
                shadowThumb.x, 
                shadowThumb.y, x, y) - hitTolerance <=0.0f);
    }
	
	/**
	 * Places the thumbs for the levels stored in EditParams, using the same step-to-x mapping,
	 * halving and nudges as dragThumb. A level of 0 puts that thumb back at its track centre. With
	 * isReset the stored levels are not read and every level returns to 0.
	 */
	public void refreshLevels(boolean isReset) {
		// On this path resetLevels does the redraw itself.
		if( isReset == true) {
    		resetLevels();
			
		} else {
    		// Levels are read from the EditParams instance and assigned without notifying the
    		// listener.
    		EditParams edp = EditParams.getInstance();
    		shadowLevel = edp.getShadowLevel();
    		highLightLevel = edp.getHighLightLevel();
    		middleLevel = edp.getMiddleLevel();

            if(shadowLevel != 0) {
            	float tempX, tempY;
        		// Inverts dragThumb's level = 7 - step: level 3 gives step 4, so x is 4 *
        		// levelStep from the track start.
        		tempX = (7 - shadowLevel) * levelStep + gap + padding;
        		tempY = half + tempX + topGap - gap;
                shadowThumb.set(tempX, tempY);
                
            	// Then halves toward the track centre and nudges, exactly as dragThumb does.
            	tempX = padding + quarter - (padding + quarter + gap - shadowThumb.x)*0.5f + gap;
            	tempY = tempX + half + topGap - gap;  
                
            	int ofs = levelOffset(thumbBitmap.getHeight(), shadowLevel);
            	
            	tempX += ofs;
            	tempY += ofs;

                shadowThumb.x = tempX;
                shadowThumb.y = tempY;
            } else {
                shadowThumb.set(padding+gap+quarter, half+quarter+padding+topGap);
            }
            if (highLightLevel != 0) {
                float tempX, tempY, k, L;

                k = topGap - gap - half;
                L = gap + half + padding;
                
                // L is the highlight track's start x and k its diagonal offset, the values
                // dragThumb calls offset and k.
                tempX = (7 - highLightLevel) * levelStep + L;
                tempY = tempX + k;
                highLightThumb.set(tempX, tempY);
                
            	tempX = quarter - (quarter + L - highLightThumb.x)*0.5f;   
            	tempX += L;
            	tempY = tempX + k; 
            	
            	int ofs = levelOffset(thumbBitmap.getHeight(), highLightLevel);
            	
            	tempX += ofs;
            	tempY += ofs;
            	
            	highLightThumb.x = tempX;
                highLightThumb.y = tempY;
           } else {
                highLightThumb.set(padding+quarter+half+gap, padding + quarter+topGap);
           }
            if (middleLevel != 0) {
                float tempX, tempY;

                // Middle positions start a quarter into the square, as in dragThumb.
                tempX = (7 - middleLevel) * levelStep + gap + padding + quarter;
                tempY = tempX - gap + topGap;
                middleThumb.set(tempX, tempY);

            	int ofs = middleOffset(thumbBitmap.getHeight(), middleLevel);

            	middleThumb.x += ofs;
            	// Levels -6 and -7 move x, but not y, by a further middleLevel pixels: a 220 px
            	// thumb at level -7 shifts x by -11 - 7 = -18 and y by -11.
            	if (middleLevel < -5) {
            		middleThumb.x += middleLevel;
            	}
            	middleThumb.y += ofs;
            } else {
                middleThumb.set(padding + gap + half, padding + topGap + half);
            }
            // One redraw after all three thumbs are placed.
            invalidate();
		}    
	}

	/**
	 * These getters expose layout values fixed by the constructor.
	 */
	public int getGap() {
		return gap;
	}

	public float getHalf() {
		return half;
	}

	public float getQuarter() {
		return quarter;
	}

	public int getTopGap() {
		return topGap;
	}

	/**
	 * Paints in a fixed order so later layers cover earlier ones: base, middle image, quadrant
	 * images, zero mark, the selected thumb with its level circle, and finally the rings. Each
	 * level image is decoded again from its resource on every draw.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
		
        super.onDraw(canvas);  
        
        drawBase(canvas);
        
        middleLevelBitmap = loadMiddleLevelBitmap(middleLevel);
        canvas.drawBitmap(middleLevelBitmap, null, middleRect, bitmapPaint);
        
        shadowLevelBitmap = loadLevelBitmap(shadowLevel);
        canvas.drawBitmap(shadowLevelBitmap, null, shadowRect, bitmapPaint);
        
        highLightLevelBitmap = loadLevelBitmap(highLightLevel);
        canvas.drawBitmap(highLightLevelBitmap, null, highLightRect, bitmapPaint);
        
        if (middleLevel == 0) {

        	// At middle level 0 a mark is centred on the square's centre, where the middle ring is
        	// drawn for any other level.
        	Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), 2131231439);
            float tempHalfWidth = tempBitmap.getWidth() / 2.0f;
            float tempHalfHeight = tempBitmap.getHeight() / 2.0f;
        	
            zeroMarkRect = new RectF(
            		half      + padding + ( gap     ) - tempHalfWidth, 
            		half      + padding + ( topGap  ) - tempHalfHeight,
            		half      + padding + ( gap     ) + tempHalfWidth, 
            		half      + padding + ( topGap  ) + tempHalfHeight);

            canvas.drawBitmap(tempBitmap, null, zeroMarkRect, bitmapPaint);        	
        }
        
        // A thumb is drawn only while selected, which means during a touch; at most one flag is
        // true.
        if( shadowSelected ) {
            canvas.drawBitmap(thumbBitmap, shadowThumb.x - thumbHalfSize, 
                    shadowThumb.y - thumbHalfSize, circlePaint);

            // The circle's stroke colour follows the thumb's current level through levelColor.
            circlePaint.setColor(levelColor(shadowLevel));
            canvas.drawCircle(shadowThumb.x,shadowThumb.y, circleRadius, circlePaint);        
        }
        if( highLightSelected ) {
            canvas.drawBitmap(thumbBitmap, highLightThumb.x - thumbHalfSize, 
                    highLightThumb.y - thumbHalfSize, circlePaint);
            
            circlePaint.setColor(levelColor(highLightLevel));
            canvas.drawCircle(highLightThumb.x,highLightThumb.y, circleRadius, circlePaint);        
        }
        if( middleSelected ) {
            canvas.drawBitmap(thumbBitmap, middleThumb.x - thumbHalfSize, 
                    middleThumb.y - thumbHalfSize, circlePaint);
            
            circlePaint.setColor(levelColor(middleLevel));
            canvas.drawCircle(middleThumb.x,middleThumb.y, circleRadius, circlePaint);        
        }        
        
        // Rings are drawn last, over everything else.
        canvas.drawBitmap(ringBitmap, null, shadowRingRect, bitmapPaint);
        if (middleLevel != 0)
        	canvas.drawBitmap(ringBitmap, null, middleRingRect, bitmapPaint);
        canvas.drawBitmap(ringBitmap, null, highLightRingRect, bitmapPaint);
    }
     
    /**
     * The view is always square, sized from contentWidth, topGap and padding on both sides, and
     * the parent's specs are not read. getSize strips the mode bits and leaves a small positive
     * sum unchanged: a 506 px base, topGap 5 and padding 95 give 506 + 5 + 190 = 701.
     */
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
    
        int width = MeasureSpec.getSize(
        		contentWidth + topGap + padding * 2);  
        setMeasuredDimension(width, width);  
    } 
    
    /**
     * Always consumes the event. Down sets pressed and selects a hit thumb, move drags and
     * redraws, and up or cancel clear pressed and the selection. Other actions, and every action
     * in compare mode, only trigger a redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {  

        if (compareMode == false) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                pressed = true;
                float x = event.getX();
                float y = event.getY();

                // The middle thumb is tested first, so it wins where hit areas overlap. If none is
                // hit the flags keep their state, which after an up or cancel is all false.
                if( hitMiddleThumb(x, y) ) {
                	middleSelected = true;
                	shadowSelected = false;
                	highLightSelected = false;
                }else if( hitShadowThumb(x, y)) {
                    middleSelected = false;
                    shadowSelected = true;
                    highLightSelected = false;
                }else if( hitHighLightThumb(x, y)) {
                    middleSelected = false;
                	shadowSelected = false;
                    highLightSelected = true;
                }
                // Seeds the minimum-move reference for the first ACTION_MOVE.
                lastTouch.set(x, y);
            }
            break;
            case MotionEvent.ACTION_MOVE:
                dragThumb(event.getX(), event.getY());
                invalidate();
                // Returns early, skipping the shared invalidate below; a drag's redraw is
                // requested right after dragThumb.
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pressed = false;            
                if( highLightSelected) {
                    highLightSelected = false;                    
                }
                if( shadowSelected) {
                    shadowSelected = false;                    
                }
                if( middleSelected) {
                	middleSelected = false;                    
                }
                break;
            default:
            }
        }
        invalidate();
              
        return true;
    }

    // リセット
    public void resetLevels() {
        // Only nonzero levels are moved back, to the constructor's level-0 points. No listener is
        // called and the selection flags are left as they are.
        if (shadowLevel != 0) {
            shadowLevel = 0;
            shadowThumb.set(padding+gap+quarter, half+quarter+padding+topGap);        
        }
        if (highLightLevel != 0) {
            highLightLevel = 0;
            highLightThumb.set(padding+quarter+half+gap, padding + quarter+topGap);        
        }
        if (middleLevel != 0) {
            middleLevel = 0;
            middleThumb.set(padding + gap + half, padding + topGap + half);
        }
    	invalidate();
    }
    
    /**
     * Holds one listener at a time; null stops notifications, since dragThumb checks for it.
     */
    public void setCallback(LevelChangeListener callback) {
        this.callback = callback;
    }
    
    /**
     * Takes effect on the next touch event; while set, onTouchEvent ignores every action.
     */
    public void setCompare(boolean compareMode) {
        this.compareMode = compareMode;
    }
}
