/*
 * Gives one sound its own toggle button and volume dialog, and chains to another
 * SoundsLayoutHandler so that several sounds can stack their buttons into one table. Each
 * decorator wraps the next handler. loadSoundButtons adds this button and then hands the layout
 * on, and releaseSoundFx passes down the chain. A tap flips the enabled flag held by the settings
 * provider and rebuilds the button background. A long press opens a dialog whose seek bar writes
 * the volume back to the same provider, and moving it while the sound is disabled enables it.
 */
package com.ixdetia.lightningbug.scenes;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.BitmapCache;
import com.ixdetia.lightningbug.R;

public abstract class SoundsLayoutDecorator extends SoundsLayoutHandler
        implements
            View.OnClickListener,
            View.OnLongClickListener,
            SeekBar.OnSeekBarChangeListener
        {
    protected final Drawable mIcon;
    /**
     * Holds the enabled flag and volume that the button background, the tap handler and the dialog
     * all read or write; subclasses decide where these values are kept.
     */
    protected final SoundsLayoutSettingsProvider mSettingsProvider;
    /**
     * The next handler in the chain; it is set after construction and must be set before
     * loadSoundButtons runs.
     */
    private SoundsLayoutHandler mDecoratedHandler;
    protected Button btnSound;

    public void setDecoratedHandler(SoundsLayoutHandler handler) {
        mDecoratedHandler = handler;
    }

    public SoundsLayoutHandler getDecoratedHandler() {
        return mDecoratedHandler;
    }

    public SoundsLayoutDecorator(Context context, Drawable icon, SoundsLayoutSettingsProvider settingsProvider) {
        super(context);

        // Both fields are assigned before buildBtnSound runs, because setBackgroundDrawable reads
        // the icon and the enabled flag.
        mIcon = icon;
        mSettingsProvider = settingsProvider;

        buildBtnSound();
    }

    public Button getButton() { return btnSound; }

    protected void buildBtnSound()
    {
        btnSound = new Button(mContext);
        btnSound.setLayoutParams(getSoundButtonLayoutParams(mContext));
        btnSound.setLongClickable(true);
        btnSound.setOnLongClickListener(this);
        setBackgroundDrawable(btnSound);
        btnSound.setOnClickListener(this);
    }

    /**
     * Builds a five-layer background, painted bottom to top: base, burst, icon, on/off badge,
     * glass. The enabled flag picks either the focus base with the on badge or the normal base
     * with the off badge. The pressed variant swaps only the base for the pressed bitmap and
     * shares the other four layers. A fresh drawable is built on each call, so this must run again
     * whenever the enabled flag changes.
     */
    protected void setBackgroundDrawable(Button btn) {
        Bitmap bg_glass = BitmapCache.getBitmap(mResources, R.drawable.btn_fg_glass);

        Drawable[] normalizedShapes = new Drawable[5];
        Drawable[] pressedShapes = new Drawable[5];

        if (this.mSettingsProvider.getEnabled()) {
            normalizedShapes[0] = new BitmapDrawable(BitmapCache.getBitmap(mResources, R.drawable.btn_bg_focus));
            normalizedShapes[3] = new BitmapDrawable(BitmapCache.getBitmap(mResources, R.drawable.btn_sound_on));
        } else {
            normalizedShapes[0] = new BitmapDrawable(BitmapCache.getBitmap(mResources, R.drawable.btn_bg_normal));
            normalizedShapes[3] = new BitmapDrawable(BitmapCache.getBitmap(mResources, R.drawable.btn_sound_off));
        }

        normalizedShapes[1] = new BitmapDrawable(BitmapCache.getBitmap(mResources, R.drawable.btn_fg_burst));
        normalizedShapes[2] = mIcon;
        normalizedShapes[4] = new BitmapDrawable(bg_glass);

        pressedShapes[0] = new BitmapDrawable(BitmapCache.getBitmap(mResources, R.drawable.btn_bg_pressed));
        pressedShapes[1] = normalizedShapes[1];
        pressedShapes[2] = normalizedShapes[2];
        pressedShapes[3] = normalizedShapes[3];
        pressedShapes[4] = normalizedShapes[4];

        StateListDrawable drwSelector = new StateListDrawable();

        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the pressed entry must be added first or it would never show.
        drwSelector.addState(new int[] { android.R.attr.state_pressed }, new LayerDrawable(pressedShapes));
        drwSelector.addState(new int[] {}, new LayerDrawable(normalizedShapes));

        btn.setBackground(drwSelector);
    }

    /**
     * Adds this button before delegating, so each decorator places its button ahead of those of
     * the handlers it wraps. There is no null check here, so a handler must be set; a plain
     * SoundsLayoutHandler, whose loadSoundButtons does nothing, can close the chain.
     */
    @Override
    public void loadSoundButtons(TableLayout layout) {
        addSoundButtonToLayout(mContext, layout, btnSound);
        getDecoratedHandler().loadSoundButtons(layout);
    }

    /**
     * Fires the button's click listener, which is onClick, so the call toggles the flag and
     * repaints just as a tap does.
     */
    public boolean performClick() {
        return btnSound.performClick();
    }

    /**
     * Flips the stored flag and then rebuilds the background so the badge and base match the new
     * state; the view argument is ignored.
     */
    @Override
    public void onClick(View v) {
        mSettingsProvider.setEnabled(!this.mSettingsProvider.getEnabled());
        setBackgroundDrawable(btnSound);
    }

    @Override
    public boolean onLongClick(View v) {
        showVolumeSetterDialog();
        return true;
    }

    private void showVolumeSetterDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dlgSoundSetter_title);
        // The OK button has no listener and only closes the dialog; volume changes are already
        // saved as the bar moves.
        builder.setPositiveButton(R.string.Ok, null);
        builder.setView(buildVolumeSeeker());
        builder.show();

    }

    private ViewGroup buildVolumeSeeker() {
        LinearLayout layout = new LinearLayout(mContext);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so these 8-pixel side margins do not scale with density the
        // way the 86dp button does.
        params.setMargins(8, 0, 8, 0);

        SeekBar seekBar = new SeekBar(mContext);
        seekBar.setLayoutParams(params);
        seekBar.setMax(100);
        seekBar.setProgress(mSettingsProvider.getVolume());
        // The listener is attached after setProgress, so the initial value never reaches
        // onProgressChanged and opening the dialog cannot enable a disabled sound.
        seekBar.setOnSeekBarChangeListener(this);
         layout.addView(seekBar);
         return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Every change, whether it comes from the user or not, is written straight to the
        // provider.
        this.mSettingsProvider.setVolume(progress);

        // Changing the volume switches a disabled sound on
        if (!this.mSettingsProvider.getEnabled())
            onClick(btnSound);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public final SoundsLayoutSettingsProvider getSettingsProvider() {
        return mSettingsProvider;
    }

    /**
     * Only forwards to the next handler; the null check lets a chain end here without a handler
     * set.
     */
    @Override
    public void releaseSoundFx() {
        SoundsLayoutHandler nextInQueue = getDecoratedHandler();
        if (nextInQueue != null)
            nextInQueue.releaseSoundFx();
    }
}
