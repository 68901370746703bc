/*
 * Draws a color picker, made of a centered help line, a hue ring around a filled disc showing the
 * selected color, and a black-to-hue-to-white bar underneath. It then turns touches on those
 * regions into color changes. A down event is hit-tested against the disc, then the ring, then the
 * bar, and the chosen region is kept in tracking flags until the touch is lifted. Moves on the
 * ring set the hue and the selected color, and moves on the bar pick a shade along the bar's
 * gradient. Lifting a touch that began on the disc reports the current color to the listener, or
 * the default color if it was held at least LONGCLICKTIME ms. All sizes are computed once from
 * screen density, and drawing and hit-testing share them.
 */
package com.ixdetia.lightningbug.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * ColorPickerView is a view that allows a user to select a color from a color wheel, and control
 * its luminosity. Tap and hold the center circle of the color wheel to return to the user-
 * specified default color.
 */
public class ColorPickerView extends View {
    /**
     * Hold time in milliseconds, measured from the event's down time, at or above which the center
     * disc reports mDefaultColor instead of the current color.
     */
    private static final int LONGCLICKTIME = 2000;
    
    private static final float PI = 3.1415927f;
    
    private Paint mColorWheelPaint;
    private Paint mTextPaint;
    /**
     * mSelectedColorPaint fills the disc and also draws its press outline, so drawColorWheel
     * switches it to STROKE and back to FILL.
     */
    private Paint mSelectedColorPaint;
    private Paint mLuminosityBarPaint;
    
    // Sizemeasures, based on screen density.
    private int CONTROL_WIDTH;
    private int CONTROL_HALFWIDTH;
    private int LUMINOSITYBAR_HEIGHT;
    private int LUMINOSITYBAR_BOTTOMPADDING;
    private int LUMINOSITYBAR_SIDEPADDING;
    private int LUMINOSITYBAR_X_START;
    private int LUMINOSITYBAR_X_END;
    private int COLORWHEEL_BOTTOMPADDING;
    private int COLORWHEEL_CENTER_INNER_RADIUS;
    private int COLORWHEEL_CENTER_OUTER_RADIUS;
    private int TEXTSIZE;
    private int TEXTHEIGHT;
    private int SELECTEDCOLOR_CENTER_Y;
    private int SELECTEDCOLOR_CENTER_X;
    private int SELECTEDCOLOR_RADIUS;
    private int LUMINOSITYBAR_WIDTH;
    private int isInColorWheel_RADIAL_LBOUND;
    private int isInColorWheel_RADIAL_UBOUND;
    private int isInLuminosityBar_X_LBOUND;
    private int isInLuminosityBar_X_UBOUND;
    private int isInLuminosityBar_Y_LBOUND;
    private int isInLuminosityBar_Y_UBOUND;

    //Colors to display and track.
    private int[] mColorWheelColors;
    private int[] mLuminosityBarColors;
    private int mSelectedColor;
    private int mSelectedColorWheelColor;
    
    //Track what has been tapped by user.
    private boolean mTrackingColorWheel;
    private boolean mTrackingSelectedColor;
    private boolean mTrackingLuminosity;
    private boolean mTrackingLongClick;
    
    private String mLongClickHelp;
    private int mDefaultColor;
    
    //Notify another class when the selected color changes.
    private OnColorChangedListener mListener;

    public ColorPickerView(Context c, OnColorChangedListener l, int colorIn, int defaultColor, String hints) {
        super(c);
        mListener = l;
        mSelectedColor = colorIn;
        mSelectedColorWheelColor = colorIn;
        mDefaultColor = defaultColor;
        mLongClickHelp = hints;
        
        initializeMeasures(c);
      	initializeBrushes();
    }
    
    private void initializeMeasures(Context c) {
      	float mScreenDensity = c.getResources().getDisplayMetrics().density;
        CONTROL_WIDTH = (int)(220 * mScreenDensity);
        CONTROL_HALFWIDTH = CONTROL_WIDTH / 2;
        TEXTSIZE = (int)(10 * mScreenDensity);
        TEXTHEIGHT = TEXTSIZE + (int)(4 * mScreenDensity);
        SELECTEDCOLOR_RADIUS = (int)(36 * mScreenDensity);
        SELECTEDCOLOR_CENTER_X = CONTROL_HALFWIDTH;
        SELECTEDCOLOR_CENTER_Y = TEXTHEIGHT + CONTROL_HALFWIDTH;
        // The ring is stroked along a circle of this radius, so at density 1 it is 46 + 36 = 82
        // px, and the band spans 82 ± 18, or 64 to 100 px.
        COLORWHEEL_CENTER_INNER_RADIUS = (int)(46 * mScreenDensity) + SELECTEDCOLOR_RADIUS;
        COLORWHEEL_CENTER_OUTER_RADIUS = SELECTEDCOLOR_RADIUS + COLORWHEEL_CENTER_INNER_RADIUS;
        COLORWHEEL_BOTTOMPADDING = (int)(12 * mScreenDensity);
        LUMINOSITYBAR_WIDTH = (int)(200 * mScreenDensity);
        LUMINOSITYBAR_HEIGHT = SELECTEDCOLOR_RADIUS;
        LUMINOSITYBAR_BOTTOMPADDING = 0;
        LUMINOSITYBAR_SIDEPADDING = (int)(8 * mScreenDensity);
        LUMINOSITYBAR_X_START = (SELECTEDCOLOR_RADIUS / 2) + LUMINOSITYBAR_SIDEPADDING;
        LUMINOSITYBAR_X_END = LUMINOSITYBAR_WIDTH - LUMINOSITYBAR_X_START - LUMINOSITYBAR_SIDEPADDING;
        // The hit band matches the drawn ring: inner radius ± half the stroke width, which is 64
        // to 100 px at density 1.
        isInColorWheel_RADIAL_LBOUND = COLORWHEEL_CENTER_INNER_RADIUS - SELECTEDCOLOR_RADIUS / 2;
        isInColorWheel_RADIAL_UBOUND = COLORWHEEL_CENTER_INNER_RADIUS + SELECTEDCOLOR_RADIUS / 2;
        isInLuminosityBar_X_LBOUND = LUMINOSITYBAR_SIDEPADDING;
        isInLuminosityBar_X_UBOUND = CONTROL_WIDTH - LUMINOSITYBAR_SIDEPADDING;
        // At density 1 the bar's centerline sits at 2 × 124 + 12 = 260 px, while this hit band
        // runs from 254 to 290 px.
        isInLuminosityBar_Y_LBOUND = (2 * SELECTEDCOLOR_CENTER_Y) + COLORWHEEL_BOTTOMPADDING / 2;
        isInLuminosityBar_Y_UBOUND = isInLuminosityBar_Y_LBOUND + SELECTEDCOLOR_RADIUS;
    }

    private void initializeBrushes() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(TEXTSIZE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
      	
        // The last entry repeats the first, so the sweep has no seam at angle 0. The same array is
        // reused by interpolateColorWheelAngle, so touch results follow these stops.
        mColorWheelColors = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFFFFFFFF, 
            0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
        // The gradient is centered at the origin, which works because drawColorWheel moves the
        // origin to the wheel center before drawing.
        Shader colorWheelShader = new SweepGradient(0, 0, mColorWheelColors, null);
        mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorWheelPaint.setShader(colorWheelShader);
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        mColorWheelPaint.setStrokeWidth(COLORWHEEL_CENTER_OUTER_RADIUS - COLORWHEEL_CENTER_INNER_RADIUS);

        mSelectedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedColorPaint.setStrokeWidth(4);
        mSelectedColorPaint.setStyle(Paint.Style.FILL);
        mSelectedColorPaint.setColor(mSelectedColor);
        
        // The middle stop is overwritten with the current wheel color before every draw, and
        // interpolateLuminosityBarPosition reads the same array.
        mLuminosityBarColors = new int[] {
            Color.BLACK, mSelectedColorWheelColor, Color.WHITE
        };
        mLuminosityBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLuminosityBarPaint.setStyle(Paint.Style.FILL);
        // The bar is drawn as a line, so this stroke width sets its thickness, and the round caps
        // add half of it past each end.
        mLuminosityBarPaint.setStrokeWidth(LUMINOSITYBAR_HEIGHT);
        mLuminosityBarPaint.setStrokeCap(Paint.Cap.ROUND);        
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored and the size is fixed. At density 1 the height is 14 + 248
        // + 12 + 18 + 0 = 292 px.
        setMeasuredDimension(
        	CONTROL_WIDTH,
            TEXTHEIGHT + (2 * SELECTEDCOLOR_CENTER_Y) + 
             COLORWHEEL_BOTTOMPADDING + 
             (LUMINOSITYBAR_HEIGHT / 2) + LUMINOSITYBAR_BOTTOMPADDING);
    }

    @Override 
    protected void onDraw(Canvas canvas) {
    	// Each helper undoes its own translate, so every one starts from the view's origin.
    	drawHelpText(canvas);
    	drawColorWheel(canvas);
    	drawLuminosityBar(canvas);
    }
    
    private void drawHelpText(Canvas canvas) {
    	// The baseline sits at TEXTHEIGHT and the text is centered on the half width because the
    	// paint aligns to CENTER.
    	canvas.translate(CONTROL_HALFWIDTH, TEXTHEIGHT);
    	canvas.drawText(mLongClickHelp, 0, 0, mTextPaint);        
    	canvas.translate(-CONTROL_HALFWIDTH, -TEXTHEIGHT);
    }

    private void drawColorWheel(Canvas canvas) {
      	// The color is refreshed here because touch handling and notifyChangeListener change
      	// mSelectedColor between draws.
      	mSelectedColorPaint.setColor(mSelectedColor);
        canvas.translate(SELECTEDCOLOR_CENTER_X, SELECTEDCOLOR_CENTER_Y);
        
        canvas.drawOval(new RectF(
        		-COLORWHEEL_CENTER_INNER_RADIUS, 
        		-COLORWHEEL_CENTER_INNER_RADIUS, 
        		COLORWHEEL_CENTER_INNER_RADIUS, 
        		COLORWHEEL_CENTER_INNER_RADIUS), mColorWheelPaint);
        canvas.drawCircle(0, 0, SELECTEDCOLOR_RADIUS, mSelectedColorPaint);
        // While a touch that began on the disc is held, a ring 4 px beyond the disc marks it as
        // pressed.
        if (mTrackingSelectedColor) {
            mSelectedColorPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(0,0, 
            	SELECTEDCOLOR_RADIUS + mSelectedColorPaint.getStrokeWidth(), 
            	mSelectedColorPaint);
            mSelectedColorPaint.setStyle(Paint.Style.FILL);
        }
        
        canvas.translate(-SELECTEDCOLOR_CENTER_X, -SELECTEDCOLOR_CENTER_Y);
    }
	
	private void drawLuminosityBar(Canvas canvas) {
		// The shader is rebuilt on each draw so its middle stop follows the most recently chosen
		// hue.
		mLuminosityBarColors[1] = mSelectedColorWheelColor;
        Shader luminosityBarShader = 
        	new LinearGradient(0, 0, LUMINOSITYBAR_X_END, 0, mLuminosityBarColors, null, 
        		Shader.TileMode.CLAMP);
        mLuminosityBarPaint.setShader(luminosityBarShader);
        canvas.translate(LUMINOSITYBAR_X_START, 
        	SELECTEDCOLOR_CENTER_Y * 2 + COLORWHEEL_BOTTOMPADDING);
    	canvas.drawLine(0, 0, LUMINOSITYBAR_X_END, 0, mLuminosityBarPaint);
    	canvas.translate(-LUMINOSITYBAR_X_START, 
    		-(SELECTEDCOLOR_CENTER_Y * 2 + COLORWHEEL_BOTTOMPADDING));
	}

    private boolean isInSelectedColor(float x, float y) {
        float centerX = x - SELECTEDCOLOR_CENTER_X;
        float centerY = y - SELECTEDCOLOR_CENTER_Y;
        double c = Math.sqrt(centerX * centerX + centerY * centerY);
        return c < SELECTEDCOLOR_RADIUS;
    }
    
    /**
     * Both bounds are exclusive, and distance is measured from the same center used to draw the
     * ring.
     */
    private boolean isInColorWheel(float x, float y) {
        float centerX = x - SELECTEDCOLOR_CENTER_X;
        float centerY = y - SELECTEDCOLOR_CENTER_Y;
        double c = Math.sqrt(centerX * centerX + centerY * centerY);
        return c > isInColorWheel_RADIAL_LBOUND && c < isInColorWheel_RADIAL_UBOUND;
    }
    
    private boolean isInLuminosityBar(float x, float y) {
    	return x >= isInLuminosityBar_X_LBOUND && x <= isInLuminosityBar_X_UBOUND && 
    		y >= isInLuminosityBar_Y_LBOUND && y <= isInLuminosityBar_Y_UBOUND;
    }
    
    /**
     * The three regions are checked without priority, so callers can decide whether to route an
     * event to this view.
     */
    public boolean willHandleMotionEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
		return isInSelectedColor(x, y) || isInColorWheel(x, y) || isInLuminosityBar(x, y);
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        return onTouchEvent(event, event.getX(), event.getY());
    }
    
    /**
     * Region priority is disc, then ring, then bar, so each point maps to at most one region. Only
     * ACTION_DOWN sets the tracking flags, and later events use those flags rather than the
     * current position's region.
     */
    public boolean onTouchEvent(MotionEvent event, float x, float y) {
        boolean isInSelectedColor = isInSelectedColor(x, y);
        boolean isInColorWheel = 
        	!isInSelectedColor && isInColorWheel(x, y);
        boolean isInLuminosityBar = 
        	!isInSelectedColor && !isInColorWheel && isInLuminosityBar(x, y);
			
        int action = event.getAction();
			
        // Actions other than these three fall to the final return, which consumes the event and
        // changes no state.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || 
    		action == MotionEvent.ACTION_MOVE) {
        		
    		// A down outside all three regions clears the flags and falls through to the move
    		// branch below, which only clears mTrackingLongClick.
    		if (action == MotionEvent.ACTION_DOWN) {
                mTrackingSelectedColor = isInSelectedColor;
                mTrackingColorWheel = isInColorWheel;
                mTrackingLuminosity = isInLuminosityBar;
            
				if (isInSelectedColor) {
            		mTrackingLongClick = true;
            	}
            
				if (isInSelectedColor || isInColorWheel || isInLuminosityBar) {
					invalidate();
            		return true;
            	}
        	}

			if (action == MotionEvent.ACTION_UP) {
				if (mTrackingSelectedColor) {
            		// Example: down at 1000 ms and up at 3500 ms gives 2500 ≥ 2000, so the default
            		// is reported. A shorter hold reports mSelectedColor unchanged.
            		if (mTrackingLongClick && event.getEventTime() - event.getDownTime()>= LONGCLICKTIME) {
                		notifyChangeListener(mDefaultColor);
            		} else {
                		notifyChangeListener(mSelectedColor);
            		}
            		mTrackingSelectedColor = false;
            	} else if (mTrackingColorWheel || mTrackingLuminosity) {
            		mTrackingSelectedColor = false;
                	mTrackingColorWheel = false;
                	mTrackingLuminosity = false;
            	}
            
				// This redraw removes the press outline after the flags are cleared.
				invalidate();
            	return true;
        	}
        
			// Only moves, and downs outside every region, reach this point. Once a held disc
			// passes the threshold, every further move reports the default color again.
			if (mTrackingSelectedColor) {
        		if (mTrackingLongClick && event.getEventTime() - event.getDownTime()>= LONGCLICKTIME) {
                	notifyChangeListener(mDefaultColor);
                	invalidate();
            	}
        	} else {
            	mTrackingLongClick = false;
            
              	if (mTrackingColorWheel) {
            		// atan2 of the offset from the wheel center gives radians in −PI..PI, measured
            		// the same way the sweep gradient runs in y-down screen coordinates.
            		mSelectedColorWheelColor = 
                		interpolateColorWheelAngle(
                			(float)Math.atan2(
                    				y - SELECTEDCOLOR_CENTER_Y,
                    				x - SELECTEDCOLOR_CENTER_X));
            		// Choosing a hue replaces any shade picked on the bar with the pure wheel
            		// color.
            		mSelectedColor = mSelectedColorWheelColor;
                	invalidate();
            	} else if (mTrackingLuminosity) {
            		// Example at density 1: x = 110 gives 102 / 204 = 0.5, the middle stop, which
            		// is the wheel color itself. x = 59 gives 0.25, halfway from black to the hue.
            		mSelectedColor = 
                		interpolateLuminosityBarPosition(x - LUMINOSITYBAR_SIDEPADDING);
                	invalidate();
            	}
            }
            return true;
        }
        return true;
    }
    
    /**
     * Storing the color first keeps getSelectedColor in step with what the listener receives. A
     * null listener only skips the callback.
     */
    private void notifyChangeListener(int newColor) {
    	mSelectedColor = newColor;
        if (mListener != null) {
            mListener.colorChanged(newColor);
        }
    }

    /**
     * Example: an angle of −PI/2 gives −0.25 + 1 = 0.75, which scales to 0.75 × 7 = 5.25, a
     * quarter of the way from entry 5 to entry 6.
     */
    private int interpolateColorWheelAngle(float angle) {
        /** Map angle between -PI and PI to a value between 0 and 1 for the color gradient
         * defined by mColorWheelColors
         */

        float x = angle / (2f * PI);
        if (x < 0) {
            x += 1f;
        }
		return interpolateRelativePosition(x, mColorWheelColors);
    }

    /**
     * Linear step from s to e, rounded. For example, s = 0, e = 255 and p = 0.25 give 63.75, which
     * rounds to 64.
     */
    private int ave(int s,int e, float p) {
        return s + Math.round(p * (e - s));
    }

    private int interpolateLuminosityBarPosition(float x) {
    	int availableRange = 
    		CONTROL_WIDTH - LUMINOSITYBAR_SIDEPADDING * 2;
        final float relativePosition = x / availableRange;
        return interpolateRelativePosition(relativePosition, mLuminosityBarColors);
    }
	
	/**
	 * Positions at or beyond either end clamp to the first or last stop. Inside, the position is
	 * split into a stop index and a fraction, so with n stops the index stays at most n − 2.
	 */
	private int interpolateRelativePosition(float relativePosition, int[] colorArray) {
		if (relativePosition <= 0) {
            return colorArray[0];
        }
        if (relativePosition >= 1) {
            return colorArray[colorArray.length - 1];
        }

        float p = relativePosition * (colorArray.length - 1);
		int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colorArray[i];
        int c1 = colorArray[i+1];
		// Each ARGB channel, alpha included, is interpolated separately between the two
		// neighboring stops.
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);

		return Color.argb(a, r, g, b);
	}
}
