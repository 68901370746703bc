/*
 * Forms the base of the sound-button chain. It holds the context and resources that every
 * decorator uses, sizes each sound button and places it in the table. Its own loadSoundButtons and
 * releaseSoundFx do nothing, so it can end a decorator chain.
 */
package com.ixdetia.lightningbug.scenes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixdetia.lightningbug.Global;
import com.ixdetia.lightningbug.common.WindowManagerUtil;

public class SoundsLayoutHandler {
    protected final Context mContext;
    protected final Resources mResources;

    public SoundsLayoutHandler(Context context) {
        mContext = context;
        mResources = context.getResources();
    }

    /**
     * Makes an 86dp square with -4dp margins on every side so that neighbouring buttons overlap
     * slightly; at density 2.0 that is 172 by 172 pixels with -8 pixel margins. The
     * TableRow.LayoutParams object is returned through its LinearLayout parent type.
     */
    protected final LinearLayout.LayoutParams getSoundButtonLayoutParams(Context context)
    {
        TableRow.LayoutParams soundParams = new TableRow.LayoutParams();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        soundParams.width = (int)(86 * dm.density);
        soundParams.height = (int)(86 * dm.density);

        int em4 = (int)(-4 * dm.density);
        soundParams.topMargin = em4;
        soundParams.rightMargin = em4;
        soundParams.bottomMargin = em4;
        soundParams.leftMargin = em4;

        return soundParams;
    }

    protected void addSoundButtonToLayout(Context context, TableLayout layout, View btnSound)
    {
        // The context must be an Activity for this cast. Portrait passes 2 and 4 to the
        // column-order helper, and any other orientation passes 3 and 3.
        if (WindowManagerUtil.getActualOrientation((Activity)context) == Configuration.ORIENTATION_PORTRAIT) {
            Global.addViewToTableInColumnOrder(context, layout, btnSound, 2, 4);
        } else {
            Global.addViewToTableInColumnOrder(context, layout, btnSound, 3, 3);
        }
    }

    public void loadSoundButtons(TableLayout layout) {

    }

    public void releaseSoundFx() {

    }
}
