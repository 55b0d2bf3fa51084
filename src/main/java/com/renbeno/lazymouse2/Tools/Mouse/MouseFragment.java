/*
 * Turns the screen into a remote mouse and keyboard for the device at the IP given by getDevice().
 * The touch area, the click buttons, a hidden text field and, optionally, the accelerometer all
 * feed one Mouse object, which onStart builds and onStop stops. Touches are drawn as circles on a
 * TouchView and then passed to Mouse.onTouch; typed letters, Delete and Enter are sent as keys;
 * left-button taps are counted over a short window to tell a click from a double click. Mouse
 * calls back through the MouseThings methods, which post their view work to the Handler, and a
 * tools panel slides in and out under a rotating arrow.
 */
package com.renbeno.lazymouse2.Tools.Mouse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.renbeno.lazymouse2.Connection.Listener;
import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;
import com.renbeno.lazymouse2.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.ads.banner.banner3d.Banner3D;

import info.hoang8f.widget.FButton;

public class MouseFragment extends ToolActivity.ToolFragment implements View.OnClickListener,
                                View.OnLongClickListener,
                                SensorEventListener,
                                Mouse.MouseThings{

    private static final String TAG = "FragmentMouse";

    private Sensor sensor;
    /**
     * Set while air control is on, so it is registered again when the screen comes back.
     */
    private boolean isAirControl;
    /**
     * Set by hold() and cleared by release(); the left-click timer reads it to choose between
     * sending a release and sending a click.
     */
    private boolean isHold;
    private Context context;
    /**
     * Reread from preferences on each long press of the air button, default true; when false, the
     * sensor speed on that axis is negated before it is sent.
     */
    private boolean isInvertY;
    private boolean isInvertX;
    public static final String FIRST_TIME = "first_time_for_mouse";
    private InputMethodManager manager;


    /**
     * Both attach overloads store the host as the context used for system services, preferences
     * and the Mouse.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    // Creating And Binding Views :
    private CardView btnShowTools;
    private RelativeLayout tools;
    /**
     * Starts true because the panel is laid out visible; the post at the end of onCreateView hides
     * it without animation.
     */
    private boolean isToolsShown = true;

    // Keyboard input and mouse buttons :
    private EditText keyTxt;
    private FButton btnAirController;
    private FButton lClick;
    private FButton rClick;
    private Device device;
    /**
     * Left taps since the last timer ran; each tap posts its own 150 ms timer, and whichever timer
     * runs reads the count and resets it to zero.
     */
    private int lClicks;
    private Handler handler;
    private Mouse mouse;
    private SensorManager sensorManager;
    private TouchView myView;
    private FirebaseAnalytics firebaseAnalytics;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mouse, container, false);
        setHasOptionsMenu(true);
        Answers.getInstance().logCustom(new CustomEvent("Open Mouse"));
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Helper.logEvent(firebaseAnalytics,"mouse_start",null);
        if(getToolActivity().getSupportActionBar() != null){
            getToolActivity().getSupportActionBar().setElevation(0);
        }
        // With the StartApp flag off, the 3D banner is hidden and removed, and a Google banner is
        // requested instead; that AdView only becomes visible once an ad has loaded.
        if(!MainActivity.isStartApp){
            ((Banner3D) view.findViewById(R.id.startAppBanner)).hideBanner();
            view.findViewById(R.id.startAppBanner).setVisibility(View.GONE);
            final AdView adView =  (AdView) view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);
        }
        btnShowTools = (CardView) view.findViewById(R.id.showTools);
        tools = (RelativeLayout) view.findViewById(R.id.tools);
        btnShowTools.setOnClickListener(this);
        // Puts the shared tools fragment for the connected device into the sliding panel's
        // container.
        ToolsFragment toolsFragment = ToolsFragment.createInstance(getDevice(),"mouse_tools",3,true);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.toolsFragment,toolsFragment);
        transaction.commit();

        device = getDevice();
        handler = new Handler();

        // Initiating FragmentMouse :
        myView = (TouchView)view.findViewById(R.id.touchView);
        // Each touch is drawn first and then sent to the Mouse as plain movement, which also
        // switches it back from sensor mode; before onStart has built a Mouse, touches are only
        // drawn and not consumed.
        myView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                drawPointer(myView,event,v.getMatrix());
                if (mouse != null) {
                    mouse.setType(Operation.Types.MOUSE_MOVE);
                    return mouse.onTouch(event);
                }
                return false;

            }
        });

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new Handler();
        btnAirController = (FButton) view.findViewById(R.id.btnAirController);
        btnAirController.setOnClickListener(this);
        btnAirController.setOnLongClickListener(this);

        lClick = (FButton)view.findViewById(R.id.lClick);
        rClick = (FButton)view.findViewById(R.id.rClick);
        rClick.setOnClickListener(this);
        lClick.setOnClickListener(this);
        lClick.setOnLongClickListener(this);

        // Binding Views :
        manager = (InputMethodManager) inflater.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        keyTxt = (EditText) view.findViewById(R.id.KeyBoardView);
        // Delete makes the text shorter, which the watcher below never sends, so it is sent here
        // on key down as a named key, as is Enter; returning false lets the field handle the key
        // as well.
        keyTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Perform action on Del
                    if (mouse != null) {
                        mouse.sendKey(KeyBoard.BACK_SPACE);

                    }
                } else if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (mouse != null) {
                        mouse.sendKey(KeyBoard.ENTER);
                    }
                }
                return false;
            }
        });

        // Sends only the last character, and only when the text grew: "a" becoming "ab" sends "b",
        // pasting to turn "ab" into "abxyz" sends only "z", and deleting sends nothing.
        keyTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Text before the change, kept so onTextChanged can compare lengths.
                lastEdit = s.toString();
            }

            String lastEdit;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty text, such as the one showKeyBoard sets, sends nothing and leaves no
                // last character to take.
                if (s.length() == 0) {
                    return;
                }
                String newLetter = (s.subSequence(s.length() - 1, s.length())).toString();
                if (!TextUtils.isEmpty(s)
                        && (s.length() > lastEdit.length()) ) {
                    Helper.log(Log.ERROR,"TEXT",newLetter);
                    if (mouse != null) {

                        mouse.sendKey(newLetter);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // onStart later hands the Mouse it builds to the same Listener through setMouse.
        Listener.getInstance().mouse = this.mouse;


        // Hide Tools There
        tools.post(new Runnable() {
            @Override
            public void run() {
                hideTools(false);
            }
        });




        return view;
    }



    /**
     * Only registered after a long press on the air-controller button, and unregistered by a plain
     * click on it and while the screen is stopped.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer values are used as pointer speed
        float speedX = event.values[0];
        float speedY = event.values[1];
        float speedZ = event.values[2];
        // Both axes are scaled by the Z reading and halved: x = 2, y = 1, z = 9.8 gives SPEED_X =
        // 9.8 and SPEED_Y = 4.9.
        float scaleFactor = .5f;
        final float SPEED_X = speedZ * speedX * scaleFactor;
        final float SPEED_Y = speedY * speedZ * scaleFactor;

        Helper.log(Log.ERROR, "X", speedX + "");
        Helper.log(Log.ERROR, "Y", speedY + "");
        mouse.setType(Operation.Types.MOUSE_MOVE_SENSOR);
        // Each axis is negated unless its invert setting is on, so with the default of true the
        // speeds go out as computed.
        mouse.sendAxis(isInvertX ? SPEED_X : -1 * SPEED_X
                , isInvertY ? SPEED_Y : -1 * SPEED_Y);
    }



    /**
     * Pixel size of the default display as Display.getSize reports it; onStart passes it to the
     * Mouse.
     */
    public static Point getScreenSize(Context cx) {
        WindowManager wm = (WindowManager)
                cx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * Keeps the TouchView's two circles in step with the fingers: the pointer at index 0 moves
     * circle 1, the pointer at index 1 moves circle 2, and -1 coordinates hide a circle.
     */
    private void drawPointer(final TouchView view, MotionEvent event, Matrix matrix){
        view.setMatrix(view.getMatrix());
        int pointerCount = event.getPointerCount();
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                view.updatePos1(event.getX(0),event.getY(0));
                break;

            case MotionEvent.ACTION_MOVE:
                view.updatePos1(event.getX(0),event.getY(0));

                // Circle 2 only follows a second finger while exactly two pointers are down.
                if(pointerCount == 2)
                    view.updatePos2(event.getX(1),event.getY(1));

                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                if(pointerCount == 2)
                    view.updatePos2(event.getX(1),event.getY(1));

                break;

            case MotionEvent.ACTION_POINTER_UP:

                // On a pointer-up the count still includes the finger being lifted, so 2 means one
                // finger stays and circle 2 is hidden.
                if(pointerCount == 2)
                    view.updatePos2(-1,-1);

                break;

            // The last finger leaving hides circle 1.
            case MotionEvent.ACTION_UP:
                view.updatePos1(-1,-1);
                break;

        }

    }
    /**
     * Closes the tools panel so it does not cover the field, then clears the text so the watcher's
     * length check starts from zero, then focuses the hidden field and asks for the soft keyboard.
     */
    public void showKeyBoard() {
        if (keyTxt != null) {
            if(isToolsShown){
                hideTools(true);
            }
            keyTxt.setText("");
            keyTxt.requestFocus();
            manager.showSoftInput(keyTxt, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keyTxt.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lClick :
                onLeftClick();
                break;
            case R.id.rClick :
                onRightClick();
                break;
            case R.id.showTools:
                onShowToolsClick();
                break;
            // A plain click on the air button only turns air control off; only the long press
            // turns it on.
            case R.id.btnAirController:
                onBtnAirControllerClick();

        }
    }

    private void onShowToolsClick() {
        if(isToolsShown){
            hideTools(true);
        }else{
            showTools();
        }
    }

    /**
     * Turns the arrow 180 degrees back from its current angle and slides the panel's parent down
     * by the panel height; with hasAnimate false both take 0 ms and happen at once.
     */
    private void hideTools(boolean hasAnimate){
        float nextRotation = btnShowTools.getChildAt(0).getRotation() - 180;
        btnShowTools.getChildAt(0).animate()
                .rotation(nextRotation)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(hasAnimate ? 300 : 0)
                .start();

        ((View)tools.getParent())
                .animate()
                .translationY(tools.getHeight())
                .setDuration(hasAnimate ? 300 : 0)
                .start();

        isToolsShown = false;
    }

    /**
     * Reverses hideTools: the arrow turns 180 degrees forward and the panel returns to translation
     * 0, always over 300 ms, so alternating calls bring the arrow back to its starting angle.
     */
    private void showTools(){

        float nextRotation = btnShowTools.getChildAt(0).getRotation() + 180;
        btnShowTools.getChildAt(0).animate()
                .rotation(nextRotation)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(300)
                .start();

        ((View)tools.getParent())
                .animate()
                .translationY(0)
                .setDuration(300)
                .start();

        isToolsShown = true;
    }


    private void onBtnAirControllerClick() {
        isAirControl = false;
        sensorManager.unregisterListener(MouseFragment.this,sensor);
    }

    /**
     * One counted tap sends a left click, two send a double click and three or more send nothing;
     * if a hold is active when the timer runs, a release is sent instead. With taps at 0 and 100
     * ms, the first timer runs at 150 ms, sees 2, sends a double click and resets the count; the
     * second timer runs at 250 ms and sees 0.
     */
    private void onLeftClick() {
        Helper.log(Log.ERROR,"Event","OnLeftClick");
        final int CLICK_TIME_THRESH_HOLD = 150;
        lClicks++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isHold) {
                    if (lClicks == 1) {
                        // onClick :
                        mouse.performLeftClick();

                    } else if (lClicks == 2) {
                        // onDoubleClick:
                        mouse.performDoubleClick();
                    }
                } else {
                    // On Release after Hold :
                    mouse.release();
                }
                lClicks = 0;
            }
        }, CLICK_TIME_THRESH_HOLD);
    }

    private void onRightClick(){
        mouse.performRightClick();

    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btnAirController:
                Answers.getInstance().logCustom(new CustomEvent("Open Physical Mouse"));
                Helper.log(Log.ERROR, "Event", "LONG");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Read again on every long press, so settings changes apply the next time air
                // control is turned on.
                isInvertX = preferences.getBoolean(getString(R.string.invert_x_key), true);
                isInvertY = preferences.getBoolean(getString(R.string.invert_y_key), true);
                isAirControl = true;
                // Fastest sampling, so every accelerometer sample sends a move through
                // onSensorChanged.
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                break;
            case R.id.lClick:
                mouse.hold();
                // Returning true marks the long press as handled, so lifting the finger does not
                // also fire onClick and start a click count.
                return true;
        }
        return false;
    }

    /**
     * Uses the theme-aware overload from API 23 and the older one below it.
     */
    private int getColor(int color){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return getResources().getColor(color,null);
        else
            return getResources().getColor(color);

    }

    /**
     * The press is posted to the Handler and goes through onClick, so a left click from the Mouse
     * is counted over the same 150 ms window as a finger tap.
     */
    @Override
    public void leftClick() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                lClick.performClick();
            }
        });
    }

    @Override
    public void rightClick() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                rClick.performClick();
            }
        });
    }

    @Override
    public void hold() {
        // isHold is set at once so a pending left-click timer sees it; only the colour change is
        // posted.
        isHold = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                lClick.setButtonColor(lClick.getShadowColor());
            }
        });
    }

    @Override
    public void release() {
        // Clearing isHold here means the next left-click timer sends a click and not a release;
        // the button returns to white.
        isHold = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                lClick.setButtonColor(getColor(android.R.color.white));
            }
        });

    }

    /**
     * Opens the keyboard for the string "true" and closes it for any other value, since
     * Boolean.parseBoolean gives false for everything else, including null; nothing happens while
     * the auto-keyboard setting, on by default, is off.
     */
    @Override
    public void autoKeyboard(String isKeyboard) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAutoKeyboard = preferences.getBoolean(getString(R.string.KEYBOARD_SETTING_KEY),true);
        if(isAutoKeyboard) {
            boolean isOpen = Boolean.parseBoolean(isKeyboard);
            if (isOpen) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showKeyBoard();
                    }
                });

            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyBoard();
                    }
                });
            }
            Helper.log(Log.ERROR, "IsKeyBoard", "" + isOpen);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start builds a new Mouse with the saved sensitivity (default 10) and scroll speed
        // (default 5), read as ints and widened to float, and hands it to the shared Listener.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        float sensetivity = preferences.getInt(getString(R.string.SENS_SETTING_KEY),10);
        float scrollSpeed = preferences.getInt(getString(R.string.SCROLL_SPEED_SETTING_KEY),5);
        mouse = new Mouse(context,device.getIp(), MouseFragment.this);
        mouse.setType(Operation.Types.MOUSE_MOVE);
        mouse.setScreenSize(getScreenSize(context));
        mouse.setSpeed(sensetivity);
        mouse.setScrollSpeed(scrollSpeed);
        mouse.startControlling();
        Listener.getInstance().setMouse(mouse);
        // Turns air control back on only if it was on before the stop, which unregistered it.
        if (isAirControl)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mouse != null) {
            // The null check covers a stop that comes before any start has built a Mouse.
            mouse.stopControlling();
        }
        // No samples while the screen is stopped; onStart registers again if air control is on.
        sensorManager.unregisterListener(this, sensor);
    }


    @Override
    public void onResume() {
        super.onResume();
        Helper.log(Log.DEBUG,TAG,"OnResume");
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mouse_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the keyboard item is handled here, and every item is still passed to the
        // superclass.
        if(item.getItemId() == R.id.keyboard){
            showKeyBoard();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackClickPressed() {
        // Returns true when the back press only closed the tools panel, and false to let the host
        // handle it.
        if(isToolsShown){
            hideTools(true);
            return true;
        }else{
            return  false;
        }
    }
}
