/*
 * Shows a grid of PC keys and forwards each press to the tool's device through a FullKeyboard,
 * which is opened in onCreateView and stopped in onDestroy. Taps send a key's tag (image keys) or
 * text (text keys); for two-line keys the second line is sent. Shift, Ctrl, Alt and Windows taps
 * also toggle the key's highlight. A long press starts a background thread that resends the held
 * key until a touch up or cancel clears isHold. updateViews relabels text keys from string
 * resources resolved in a chosen locale.
 */
package com.renbeno.lazymouse2.Tools.FullKeyboard;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import me.grantland.widget.AutofitLayout;

public class FullKeyboardFragment extends ToolActivity.ToolFragment implements View.OnLongClickListener, View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "PCKeys";
    /**
     * These flags only record whether each modifier key is drawn as pressed. The modifier's text
     * or tag is sent on every tap either way.
     */
    private boolean isShift, isWindows, isCtrl, isAlt;
    /**
     * Written on the UI thread and read by the repeat thread.
     */
    private volatile boolean isHold;
    private GridLayout gridLayout;
    private FullKeyboard keyboard;
    /**
     * Set on the UI thread by onLongClick and read by the repeat thread, which sends whatever this
     * holds on each pass.
     */
    private String holdKey;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_full_keyboard, container, false);
        Answers.getInstance().logCustom(new
                CustomEvent("Open Full Keyboard"));
        firebaseAnalytics = FirebaseAnalytics.getInstance(inflater.getContext());
        gridLayout = (GridLayout) v.findViewById(R.id.gridlayout);
        // Expects three child shapes: a bare ImageButton, an AutofitLayout wrapping a Button, or
        // an AutofitLayout wrapping a LinearLayout whose first two children are keys.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View child = gridLayout.getChildAt(i);
            if (child instanceof ImageButton) {
                child.setOnLongClickListener(this);
                child.setOnTouchListener(this);
            } else if (child instanceof AutofitLayout) {
                View innerChild = ((AutofitLayout) child).getChildAt(0);
                if (innerChild instanceof Button) {
                    innerChild.setOnLongClickListener(this);
                    innerChild.setOnTouchListener(this);
                } else if (innerChild instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) innerChild;
                    linearLayout.getChildAt(0).setOnLongClickListener(this);
                    linearLayout.getChildAt(1).setOnLongClickListener(this);
                    linearLayout.getChildAt(0).setOnTouchListener(this);
                    linearLayout.getChildAt(1).setOnTouchListener(this);
                }
            }
        }
        // Opens the keyboard connection to the device this tool was started for. The network setup
        // runs on the keyboard's own thread.
        keyboard = new FullKeyboard(getDevice().getIp());
        keyboard.start();
        updateViews("en");
        return v;
    }


    public void updateViews(String lang) {
        // Builds a separate Resources object with the requested locale so strings can be looked up
        // in that language.
        Locale locale = new Locale(lang);
        Configuration config = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getToolActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Resources resources = new Resources(getToolActivity().getAssets(), metrics, config);
        // Only Buttons wrapped directly in an AutofitLayout with a String tag are relabeled. The
        // tag is taken as a string resource name. ImageButtons and the paired keys inside a
        // LinearLayout keep their text.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View v = gridLayout.getChildAt(i);
            if (v instanceof AutofitLayout) {
                v = ((AutofitLayout) v).getChildAt(0);
                if (v instanceof Button) {
                    if (v.getTag() != null && v.getTag() instanceof String) {
                        String resName = (String) v.getTag();
                        ((Button) v).setText(resources.getString(Helper.getResId(getContext(), resName)));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.langEN || view.getId() == R.id.langAR) {
            // The button's own label, lowercased, becomes the language code; for example "EN"
            // becomes "en". Nothing is sent to the peer.
            String lang = ((Button) view).getText().toString().toLowerCase();
            Bundle bundle = new Bundle();
            bundle.putString("lang", lang);
            Helper.logEvent(firebaseAnalytics, "keyboard_change_language", bundle);
            updateViews(lang);
            return;
        }
        if (view instanceof ImageButton) {
            // The Windows key is the only image key that toggles a highlight; every image key then
            // sends its tag.
            if (view.getTag().equals(getString(R.string.windows))) {
                ImageButton imageButton = (ImageButton) view;
                if (isWindows) {
                    imageButton.setColorFilter(null);
                    imageButton.setBackgroundResource(R.drawable.key_button_white);
                } else {
                    imageButton.setColorFilter(Color.WHITE);
                    imageButton.setBackgroundResource(R.drawable.key_button_pressed);
                }
                isWindows = !isWindows;
            }
            keyboard.sendKey((String) view.getTag());
        } else {
            Button button = ((Button) view);
            String text = button.getText().toString();
            // Splits on "\n" or "\r\n". A key labelled "X\nA" gives two parts and sends "A";
            // single-line keys fall through to the modifier checks.
            String[] strings = text.split("\\r?\\n");
            if (strings.length == 2) {
                keyboard.sendKey(strings[1]); // Send English Value of Two Letters key.
            } else {
                if (text.equals(getString(R.string.shift))) {
                    // changeState receives the value from before the toggle, so a modifier that
                    // was on is drawn as released.
                    changeState((Button) view, isShift);
                    isShift = !isShift;
                }
                if (text.equals(getString(R.string.ctrl))) {
                    changeState((Button) view, isCtrl);
                    isCtrl = !isCtrl;
                }
                if (text.equals(getString(R.string.alt))) {
                    changeState((Button) view, isAlt);
                    isAlt = !isAlt;
                }
                keyboard.sendKey(text);
            }
        }
    }

    /**
     * Holding a key repeats it every 100 ms on a separate thread until ACTION_UP or ACTION_CANCEL
     * clears isHold.
     * Modifier keys do not repeat; returning true suppresses the click for them as well.
     */
    @Override
    public boolean onLongClick(View v) {
        // Finds the key to send the same way onClick does: the tag for image keys, the second line
        // for two-line keys, otherwise the text.
        String tag;
        if (v instanceof ImageButton) {
            tag = (String) v.getTag();
        } else {
            String text = ((Button) v).getText().toString();
            String[] strings = text.split("\\r?\\n");
            if (strings.length == 2) {
                tag = strings[1]; //English
            } else {
                tag = text;
            }
        }
        if (tag.equals(getString(R.string.shift)) || tag.equals(getString(R.string.alt))
                || tag.equals(getString(R.string.ctrl)))
            return true;
        else
            holdKey = tag;
        // Only one repeat thread runs at a time. A new long press while one is running just
        // replaces holdKey.
        if (!isHold) {
            isHold = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass queues one key on the keyboard's sending thread, about ten a
                    // second, until onTouch clears isHold.
                    while (isHold) {
                        keyboard.sendKey(holdKey);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false so that the click and long-click listeners still receive the gesture.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL)
            isHold = false;
        return false;
    }

    /**
     * isOn is the state before the caller toggles it: true draws the released look (white
     * background, black text), false the pressed look.
     */
    private void changeState(Button button, boolean isOn) {
        if (isOn) {
            button.setBackgroundResource(R.drawable.key_button_white);
            button.setTextColor(Color.BLACK);
        } else {
            button.setBackgroundResource(R.drawable.key_button_pressed);
            button.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the keyboard closes the connection and ends its sending thread when the
        // fragment is destroyed.
        if (keyboard != null)
            keyboard.stop();
    }

}
