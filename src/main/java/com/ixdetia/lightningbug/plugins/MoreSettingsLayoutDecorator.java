/*
 * Decorator that first lets the wrapped handler add its settings buttons, then adds a More button.
 * The button's context menu offers reload scene, screen brightness and refresh plugin directory. A
 * plain click is turned into a long click, so both gestures open the same menu. The menu item ids
 * are MainActivity constants, and this class only builds the menu without handling any selection.
 */
package com.ixdetia.lightningbug.plugins;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.MainActivity;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.scenes.SettingsLayoutDecorator;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public class MoreSettingsLayoutDecorator extends SettingsLayoutDecorator {
	
	// ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
	public MoreSettingsLayoutDecorator(Context context) {
		super(context);
	}
		
	// ------------------------------------------------------------------------
    // Method Overrides
    // ------------------------------------------------------------------------
	@Override
	public void loadSettingsButtons(TableLayout tblCommander) {
		// Delegating first puts the More button after the wrapped handler's buttons.
		getDecoratedHandler().loadSettingsButtons(tblCommander);

        // Add the More Button
        Button btn = new Button(mContext);
        SceneUiManager.setSettingsButtonBackground(mResources, btn, R.drawable.btn_ic_more);
        btn.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
        btn.setOnClickListener(mBtnMoreOnClick);
        ((Activity)mContext).registerForContextMenu(btn);
        // registerForContextMenu sets the Activity as the menu-creation listener, so this listener
        // is set afterward to replace it and build the menu here instead.
        btn.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
        	@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	            menu.setHeaderIcon(R.drawable.ic_logo);
	            menu.setHeaderTitle(R.string.MAINACTIVITY_MOREMENU_title);
	            // The order values 0, 1 and 2 fix the order in which the items appear.
	            menu.add(0, MainActivity.MOREMENU_RELOADSCENE, 0, R.string.MAINACTIVITY_MOREMENU_reloadScene);
	            menu.add(0, MainActivity.MOREMENU_SCREENBRIGHTNESS, 1, R.string.MAINACTIVITY_MOREMENU_screenBrightness);
	            menu.add(0, MainActivity.MOREMENU_REFRESHPLUGINDIRECTORY, 2, R.string.MAINACTIVITY_MOREMENU_refreshPluginDirectory);
			}
		});
        SceneUiManager.addSettingsButtonToLayout(mContext, tblCommander, btn);
	}
	
	// ----------------------------------------------------------------------
    // Event Handlers
    // ----------------------------------------------------------------------	
	/**
	 * Handles clicks to the more button by simulating a long click
	 */
	private View.OnClickListener mBtnMoreOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performLongClick();
        }
    };
}
