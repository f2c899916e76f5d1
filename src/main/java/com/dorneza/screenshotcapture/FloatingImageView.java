package com.dorneza.screenshotcapture;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Draggable overlay window holding one icon. A drag moves the window, a double tap asks the
 * listener for a capture, and size, color, alpha and icon come from the stored preferences.
 */
public class FloatingImageView extends RelativeLayout implements View.OnTouchListener {
    private static String TAG = "ScreenShot_FloatingIV";
    FloatingImageViewListener floatingImageViewListener;
    RelativeLayout parent;
    ImageView iconIv;
    ScreenShotWidgetService screenShotWidgetService;
    WindowManager windowManager;
    Context mContext;
    long time;
    public static int sizeTimes;
    private Activity activity;
    public final static int viewSizeMinPressed = 30;
    public final static int viewSizeMin = 50;
    public final static int viewSizeFactor = 10;

    WindowManager.LayoutParams params, paramsF;
    RelativeLayout.LayoutParams ivParams;

    int initialX;
    int initialY;
    float initialTouchX;
    float initialTouchY;

    GestureDetector gestureDetector;
    SharedPreference SP;

    public FloatingImageView(Context context) {
        super(context);
        mContext = context;
        SP = new SharedPreference(mContext);
        iconIv = new ImageView(mContext);

        // The stored "overlayIcon" index must lie inside AppUtils.overlayIconImgs.
        // OverlayIconChoser only writes indexes from that array.
        iconIv.setImageResource(AppUtils.overlayIconImgs[SP.getInt("overlayIcon")]);
        //listen touch event
        iconIv.setOnTouchListener(this);

        gestureDetector = new GestureDetector(mContext, new GestureListener());

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                PixelFormat.TRANSLUCENT);
        // NOT_FOCUSABLE keeps key input going to the app underneath while the icon floats above
        // it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        // From Android O onward, overlays must use TYPE_APPLICATION_OVERLAY. Older releases get
        // the system error layer instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // With CENTER_VERTICAL gravity, y is an offset from the screen's vertical center. So 120
        // puts the icon 120 px below center on the left edge.
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        params.x = 0;
        params.y = 120;

        // This equals (seekbar + 10) / 10 in integer math. Seekbar 0 gives 1 (60 px icon), 25
        // gives 3 (80 px) and 90 gives 10 (150 px).
        sizeTimes = (1 + SP.getInt("overlaySizeSeekbarValue") + 9) / 10;
        ivParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivParams.height = viewSizeMin + viewSizeFactor * sizeTimes;
        // The window and the icon get the same square size, so the touch area matches the visible
        // icon.
        params.height = viewSizeMin + viewSizeFactor * sizeTimes;
        ivParams.width = viewSizeMin + viewSizeFactor * sizeTimes;
        params.width = viewSizeMin + viewSizeFactor * sizeTimes;
        ivParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.iconIv.setLayoutParams(ivParams);
        this.setLayoutParams(params);
        iconIv.setColorFilter(SP.getInt("overlayColor"));
        addView(this.iconIv);

        //Add the view to the window.
        if (windowManager != null) {
            try {
                // Adding can throw if the view is already attached; the exception is logged and
                // construction continues.
                windowManager.addView(this, params);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG, "view does not exist");
            }
            Log.i(TAG, "floating widget removed");
        }


        Log.i(TAG, "floating widget created and added");
    }

    public FloatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }




    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // paramsF is the same object as params, so positions set during a drag persist for later
        // size updates.
        paramsF = params;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //remember the initial position.
                initialX = paramsF.x;
                initialY = paramsF.y;
                //get the touch location
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                //shrink and fade the icon while it is held
                pressIcon();
                break;
            case MotionEvent.ACTION_UP:
                //restore the icon once it is released
                unpressIcon();
                break;
            case MotionEvent.ACTION_MOVE:
                //Calculate the X and Y coordinates of the view.
                paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                //Update the layout with new X & Y coordinate
                windowManager.updateViewLayout(this, paramsF);
                break;
            default:
                break;
        }

        // Every event is also fed to the detector so that it can recognise double taps. Its onDown
        // returns true so the rest of the gesture keeps arriving.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The help view is requested only on the first attach ever, because the flag is stored
        // right after.
        if (!SP.getBoolean("isFirstTimeOverlayOpened")) {
            this.highlighIconHelp();
            SP.set("isFirstTimeOverlayOpened",true);
        }
        updateTransparency();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow: ");
        // A detach not started by destroy() stops the widget service. destroy() clears the
        // reference first, so its own removal leaves the service running.
        if (screenShotWidgetService != null) {
            Log.d(TAG, "onDetachedFromWindow: screenShotWidgetService not null");
            screenShotWidgetService.stopWidgetService();
            screenShotWidgetService = null;
        }
    }

    public void destroy() {
        //Remove the view from the window.
        if (windowManager != null) {
            try {
                // Removing is only attempted while attached; otherwise WindowManager would throw.
                if (this.getWindowToken() != null) {
                    screenShotWidgetService = null;
                    windowManager.removeView(this);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG, "view does not exist");
            }
            Log.i(TAG, "floating widget removed");
        }
        Log.i(TAG, "floating widget removed confirmed");


    }





    public void setScreenShotWidgetService(ScreenShotWidgetService screenShotWidgetService) {
        this.screenShotWidgetService = screenShotWidgetService;
    }

    public void setFloatingImageViewListener(FloatingImageViewListener floatingImageViewListener) {
        this.floatingImageViewListener = floatingImageViewListener;
    }

    public interface FloatingImageViewListener {
        void onDoubleTap();
    }

    public void updateSize() {
        // Every update method needs the view to be attached, because updateViewLayout fails on a
        // view that is not in the window.
        if (this.getWindowToken() != null) {
            paramsF = params;
            sizeTimes = (1 + SP.getInt("overlaySizeSeekbarValue") + 9) / 10;
            RelativeLayout.LayoutParams layoutParams =
                    (LayoutParams) this.getChildAt(0).getLayoutParams();
            layoutParams.height = viewSizeMin + viewSizeFactor * sizeTimes;
            layoutParams.width = viewSizeMin + viewSizeFactor * sizeTimes;
            this.getChildAt(0).setLayoutParams(layoutParams);

            paramsF.height = viewSizeMin + viewSizeFactor * sizeTimes;
            paramsF.width = viewSizeMin + viewSizeFactor * sizeTimes;
            windowManager.updateViewLayout(this, paramsF);
        }
    }

    public void updateColor() {
        if (this.getWindowToken() != null) {
            ((ImageView) this.getChildAt(0)).setColorFilter(SP.getInt("overlayColor"));
        }
    }

    public void setColor(int color) {
        if (this.getWindowToken() != null) {
            ((ImageView) this.getChildAt(0)).setColorFilter(color);
        }
    }

    public void updateTransparency() {
        if (this.getWindowToken() != null) {
            // The stored transparency is 0–255 and maps to view alpha 0.0–1.0; 255 is fully
            // opaque.
            this.setAlpha((float) SP.getInt("overlayTransparency") / 255);
        }
    }

    public void setTransparency(int alpha) {
        if (this.getWindowToken() != null) {
            this.setAlpha((float) alpha / 255);
        }
    }

    public void updateOverlayIcon() {
        if (this.getWindowToken() != null) {
            ((ImageView) this.getChildAt(0)).setImageResource(AppUtils.overlayIconImgs[SP.getInt("overlayIcon")]);

        }
    }

    public void pressIcon() {

        // While pressed, the alpha drops by 50 out of 255, so a stored 200 becomes 150, about
        // 0.59. Stored values of 50 or less leave the alpha unchanged.
        int transparency = SP.getInt("overlayTransparency") - 50;
        if (transparency > 0) {
            this.setTransparency(transparency);
        }
        ivParams = (RelativeLayout.LayoutParams) iconIv.getLayoutParams();
        // The pressed icon is 20 px smaller than normal (30 versus 50 base). The window keeps its
        // size, so the drag target does not shrink.
        ivParams.height = viewSizeMinPressed + viewSizeFactor * sizeTimes;
        ivParams.width = viewSizeMinPressed + viewSizeFactor * sizeTimes;
        iconIv.setLayoutParams(ivParams);
    }

    public void unpressIcon() {
        // Reapplying the stored color and transparency undoes any preview value set through
        // setColor or setTransparency.
        updateColor();
        updateTransparency();
        ivParams = (RelativeLayout.LayoutParams) iconIv.getLayoutParams();
        ivParams.height = viewSizeMin + viewSizeFactor * sizeTimes;
        ivParams.width = viewSizeMin + viewSizeFactor * sizeTimes;
        iconIv.setLayoutParams(ivParams);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // onDoubleTapEvent fires for the down, moves and up of the second tap. The 400 ms gap
            // lets one double tap trigger only one capture. Because time starts at 0, the first
            // one always passes.
            if (System.currentTimeMillis() - time >= 400) {
                Log.d(TAG, "on Double Tap capturing...");
                time = System.currentTimeMillis();
                floatingImageViewListener.onDoubleTap();
            }
            return false;
        }
        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }


    public void highlighIconHelp() {
        if (this.getWindowToken() != null) {
            // Help can be shown only while attached and linked to a service that still has its
            // MainActivity.
            if (screenShotWidgetService != null) {
                MainActivity mainActivity = screenShotWidgetService.getMainActivity();
                if (mainActivity != null) {
                    mainActivity.showOverlayHelpView();
                }
            }
        }

    }
}
