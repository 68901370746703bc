/*
 * Renders one plugin directory entry as a list row and keeps it current while the plugin downloads
 * and installs. setPlugin detaches the observer from the previous plugin, draws the new one's
 * name, icon and status, then registers one TaskObserver with both the download and decompress
 * managers. Each update redraws the status from the item's PluginStatusInfo. While the view is
 * attached to a window, an install-complete broadcast for the same plugin id schedules a delayed
 * redraw. Each status maps to one show method that sets the cost, description and specs texts plus
 * the progress bar, including both visibilities, so a reused row shows nothing from its previous
 * item.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectoryItem;
import com.ixdetia.lightningbug.taskmanager.PluginDecompressManager;
import com.ixdetia.lightningbug.taskmanager.PluginDownloadManager;
import com.ixdetia.lightningbug.taskmanager.PluginIntent;
import com.ixdetia.lightningbug.taskmanager.TaskInfo;
import com.ixdetia.lightningbug.taskmanager.TaskObserver;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EnumSet;

public class PluginListItemView extends LinearLayout {

	/**
	 * The pattern has a literal suffix: a rate of 12.3456 formats as 12.35 KB/s, which is then
	 * placed into mDownloadingFormat.
	 */
	private static final NumberFormat mDownloadRateFormat = new DecimalFormat(
			"0.00 KB/s");

	/**
	 * Int mask of AVAILABLE plus the bits of isInstalledMask; showIcon loads the stored icon when
	 * any of them is set.
	 */
	private static final int showIconMask = Plugin.PluginStatusFlagMask
			.addToIntMask(EnumSet
					.of(Plugin.PluginStatusFlags.AVAILABLE),
					Plugin.PluginStatusFlagMask.isInstalledMask);

	private PluginDirectoryItem mPlugin;
	/**
	 * The same instance is registered with both task managers, so an update from either one
	 * triggers a redraw.
	 */
	private TaskObserver mTaskObserver = new TaskObserver() {

		@Override
		public Handler getHandler() {
			return mHandler;
		}

		@Override
		public void onUpdate(final TaskInfo taskInfo) {
			// Ignores taskInfo and redraws from the status object held by mPlugin.
			showPluginStatus();
		}
	};

	private BroadcastReceiver mPluginInstallCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Ids compare ignoring case, and a null id from the intent never matches. The redraw
			// is posted 250 ms later instead of running here.
			if (mPlugin != null
					&& mPlugin.getId().equalsIgnoreCase(
							PluginIntent.getPluginId(intent))) {
				mHandler.postDelayed(mShowPluginInstallComplete, 250);
			}
		}
	};

	/**
	 * ACTIVATED is set only on this in-memory status object, and only when the plugin does not
	 * require activation.
	 */
	private Runnable mShowPluginInstallComplete = new Runnable() {
		@Override
		public void run() {
			// Reads mPlugin when it runs, so if the view was rebound during the 250 ms delay, the
			// newly bound item is the one drawn.
			if (mPlugin.getStatus().getFlags().isSet(
					Plugin.PluginStatusFlags.MISSING_CONTENT)) {
				showMissingContent();
			} else {
				showInstalled();
				if (!mPlugin.getActivationRequired()) {
					mPlugin.getStatus().getFlags()
							.set(Plugin.PluginStatusFlags.ACTIVATED);
				}
			}
		}
	};

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the view; the
	 * observer and the delayed redraw both use it.
	 */
	private Handler mHandler = new Handler();

	// colors
	private int mAlert;
	private int mWhite;
	private int mYellow;

	private int mGrey1;
	private int mGrey2;

	// strings
	private String mInstalling;
	private String mConnecting;
	private String mError;
	private String mDownloadingFormat;
	private String mWaitingOnNetwork;
	private String mDownloadErrorRetryFormat;
	private String mDownloadError;
	private String mConfiguring;
	private String mConfigurationError;

	// subviews
	private ImageView ivIcon;
	private TextView txtName;
	private TextView txtCost;
	private TextView txtDescription;
	private ProgressBar progStatus;
	private TextView txtSpecs;

	public PluginListItemView(final Context context) {
		super(context);

		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(R.drawable.listitem_bg_icons);
		setPadding(10, 4, 10, 4);
		// The subviews looked up below come from this layout, so the inflate must run before the
		// findViewById calls.
		inflate(context, R.layout.plugin_listviewitem, this);

		final Resources resources = getContext().getResources();

		// Colors and strings are resolved once here, so each redraw only assigns cached values.
		mAlert = resources.getColor(R.color.alert);
		mWhite = resources.getColor(R.color.white);
		mYellow = resources.getColor(R.color.yellow);

		mGrey1 = resources.getColor(R.color.grey1);
		mGrey2 = resources.getColor(R.color.grey2);

		mInstalling = resources.getString(R.string.PLUGINLISTITEM_installing);
		mConnecting = resources.getString(R.string.PLUGINLISTITEM_connecting);
		mError = resources.getString(R.string.PLUGINLISTITEM_error);
		mDownloadingFormat = resources
				.getString(R.string.PLUGINLISTITEM_downloadingFormat);
		mWaitingOnNetwork = resources
				.getString(R.string.PLUGINLISTITEM_waitingOnNetwork);
		mDownloadErrorRetryFormat = resources
				.getString(R.string.PLUGINLISTITEM_downloadErrorRetryFormat);
		mDownloadError = resources
				.getString(R.string.PLUGINLISTITEM_downloadError);
		mConfiguring = resources
				.getString(R.string.PLUGINLISTITEM_configuring);
		mConfigurationError = resources
				.getString(R.string.PLUGINLISTITEM_configurationError);

		ivIcon = (ImageView) findViewById(R.id.PLUGINLISTVIEWITEM_ivIcon);
		txtName = (TextView) findViewById(R.id.PLUGINLISTVIEWITEM_txtName);
		txtCost = (TextView) findViewById(R.id.PLUGINLISTVIEWITEM_txtCost);
		txtDescription = (TextView) findViewById(R.id.PLUGINLISTVIEWITEM_txtDescription);
		progStatus = (ProgressBar) findViewById(R.id.PLUGINLISTVIEWITEM_progStatus);
		txtSpecs = (TextView) findViewById(R.id.PLUGINLISTVIEWITEM_txtSpecs);
	}

	public void setPlugin(final PluginDirectoryItem plugin) {
		// Observers are removed under the old mPlugin id before the field is replaced, then added
		// for the new one. Swapping these steps would leave the observer on the previous plugin.
		unregisterObservers();

		mPlugin = plugin;
		txtName.setText(plugin.getName());

		showIcon();
		showPluginStatus();

		registerObservers();
	}

	private void showIcon() {
		// Loads <id>.png from app storage when any showIconMask flag is set. A failed decode or
		// unavailable storage shows the not-available image, and any other status shows the
		// coming-soon image.
		if (mPlugin.getStatus().getFlags().checkMaskAny(showIconMask)) {
			try {
				File assetFile = FileUtil.getAsset(getContext(), mPlugin.getId() + ".png");
				Bitmap bitmap = BitmapFactory.decodeFile(assetFile.getPath());
				if (bitmap != null) {
					ivIcon.setImageBitmap(bitmap);
				} else {
					ivIcon.setImageResource(R.drawable.adunit_notavailable);
					LogUtil.pluginAssetNotFound(
							"PluginListViewAdapter.getView()",
							assetFile.getName());
				}
			} catch (FileUtil.StorageUnavailableException e) {
				e.printStackTrace();
				LogUtil.e("Storage error getting icon file!");
				ivIcon.setImageResource(R.drawable.adunit_notavailable);
			}
		} else {
			ivIcon.setImageResource(R.drawable.adunit_comingsoon);
		}
	}

	/**
	 * Subscribes to download and decompress progress of the current plugin
	 */
	private void registerObservers() {
		if (mPlugin != null) {
			PluginDownloadManager.instance.registerObserver(mPlugin.getId(),
					mTaskObserver);
			PluginDecompressManager.instance.registerObserver(mPlugin.getId(),
					mTaskObserver);
		}
	}

	private void unregisterObservers() {
		// Any exception from either manager is swallowed, so rebinding and detaching never fail
		// here.
		try {
			if (mPlugin != null) {
				PluginDownloadManager.instance.unregisterObserver(mPlugin
						.getId(), mTaskObserver);
				PluginDecompressManager.instance.unregisterObserver(mPlugin
						.getId(), mTaskObserver);
			}
		} catch (Exception e) {
			// swallow this
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registered on attach and removed on detach; the calls must stay paired, because
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		IntentFilter pluginInstallCompleteFilter = new IntentFilter();
		pluginInstallCompleteFilter
				.addAction(PluginIntent.ACTION_INSTALL_PLUGIN_COMPLETE);
		getContext().registerReceiver(mPluginInstallCompleteReceiver,
				pluginInstallCompleteFilter);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Task observers are added again only by setPlugin, not on reattach.
		unregisterObservers();
		getContext().unregisterReceiver(mPluginInstallCompleteReceiver);
	}

	private void showPluginStatus() {
		Plugin.PluginStatusInfo status = mPlugin.getStatus();
		Plugin.PluginStatusFlagMask flags = status.getFlags();

		// Branches are checked in priority order and the first set flag wins: with DOWNLOADING and
		// INSTALLED both set, download progress is shown. INSTALLED counts only together with
		// ACTIVATED. Otherwise an AVAILABLE plugin shows as available, and a status with none of
		// these flags shows coming soon.
		if (flags.isSet(Plugin.PluginStatusFlags.WAITING_TO_UPDATE)
				|| flags.isSet(Plugin.PluginStatusFlags.CONNECTING)) {
			showConnecting();
		} else if (flags.isSet(Plugin.PluginStatusFlags.CONNECTION_FAILURE)) {
			showCriticalFailure(status.getMessage());
		} else if (flags.isSet(Plugin.PluginStatusFlags.WAITING_ON_NETWORK)) {
			showWaitingOnNetwork();
		} else if (flags.isSet(Plugin.PluginStatusFlags.DOWNLOADING)) {
			showProgress(String.format(mDownloadingFormat, mDownloadRateFormat
					.format(status.getProgressRate())),
					status.getProgressGoal(), status.getProgressMade());
		} else if (flags.isSet(Plugin.PluginStatusFlags.RETRYING_DOWNLOAD)) {
			// The message carries the retry delay in milliseconds. A non-numeric message or a
			// value of 0 or less falls back to the text a few moments.
			int retryDurationMillis = 0;
			try {
				retryDurationMillis = Integer.parseInt(status.getMessage());
			} catch (Exception e) {
				// swallow this
			}
			final String duration = retryDurationMillis > 0 ? StringUtil
					.formatMilliseconds(retryDurationMillis)
					: "a few moments";
			showTransientFailure(String.format(mDownloadErrorRetryFormat,
					duration));
		} else if (flags.isSet(Plugin.PluginStatusFlags.DOWNLOADED)) {
			// A finished download shows a full bar captioned with the last download rate.
			showComplete(String.format(mDownloadingFormat, mDownloadRateFormat
					.format(status.getProgressRate())));
		} else if (flags.isSet(Plugin.PluginStatusFlags.DOWNLOAD_FAILURE)) {
			showCriticalFailure(mDownloadError);
		} else if (flags.isSet(Plugin.PluginStatusFlags.INSTALLING)) {
			showProgress(mConfiguring, status.getProgressGoal(),
					status.getProgressMade());
		} else if (flags.isSet(Plugin.PluginStatusFlags.MISSING_CONTENT)) {
			showMissingContent();
		} else if (flags.isSet(Plugin.PluginStatusFlags.INSTALL_FAILURE)) {
			showCriticalFailure(mConfigurationError);
		} else if (flags.isSet(Plugin.PluginStatusFlags.INSTALLED)
				&& flags.isSet(Plugin.PluginStatusFlags.ACTIVATED)) {
			if (flags.isSet(Plugin.PluginStatusFlags.UPDATESAVAILABLE)) {
				showUpdatesAvailable();
			} else {
				showInstalled();
			}
		} else if (flags.isSet(Plugin.PluginStatusFlags.AVAILABLE)) {
			showAvailable();
		} else {
			showComingSoon();
		}
	}

	private void showUpdatesAvailable() {
		txtDescription.setVisibility(VISIBLE);
		progStatus.setVisibility(GONE);

		txtCost.setTextColor(mGrey2);
		txtCost.setText(R.string.PLUGINLISTITEM_installed);

		txtDescription.setTextColor(mYellow);
		txtDescription.setText(R.string.PLUGINLISTITEM_updatesAvailable);

		txtSpecs.setTextColor(mYellow);
		txtSpecs.setText(R.string.PLUGINLISTITEM_updatesAvailableInstructions);
	}

	private void showAvailable() {
		txtDescription.setVisibility(VISIBLE);
		progStatus.setVisibility(GONE);

		txtCost.setTextColor(mYellow);
		// The cost is compared with free ignoring case; any other value shows the market label.
		if (mPlugin.getCost().equalsIgnoreCase("free")) {
			txtCost.setText(R.string.PLUGINLISTITEM_free);
		} else {
			txtCost.setText(R.string.PLUGINLISTITEM_availableInMarket);
		}

		txtDescription.setTextColor(mWhite);
		txtDescription.setText(mPlugin.getDescription());

		txtSpecs.setTextColor(mGrey1);
		txtSpecs.setText(mPlugin.getDescription2());
	}

	private void showComingSoon() {
		txtDescription.setVisibility(VISIBLE);
		progStatus.setVisibility(GONE);

		// Only the text is cleared; the color stays whatever the previous state set.
		txtCost.setText("");

		txtDescription.setTextColor(mWhite);
		txtDescription.setText(mPlugin.getDescription());

		txtSpecs.setTextColor(mGrey1);
		txtSpecs.setText(R.string.PLUGINLISTITEM_comingSoon);
	}

	private void showConnecting() {
		txtDescription.setVisibility(GONE);
		progStatus.setVisibility(VISIBLE);
		// Max 1 with progress 0 draws an empty bar.
		progStatus.setMax(1);
		progStatus.setProgress(0);

		txtCost.setTextColor(mAlert);
		txtCost.setText(mInstalling);

		txtSpecs.setTextColor(mGrey1);
		txtSpecs.setText(mConnecting);
	}

	private void showWaitingOnNetwork() {
		txtDescription.setVisibility(GONE);
		progStatus.setVisibility(VISIBLE);
		progStatus.setMax(1);
		progStatus.setProgress(0);

		txtCost.setTextColor(mAlert);
		txtCost.setText(mInstalling);

		txtSpecs.setTextColor(mGrey1);
		txtSpecs.setText(mWaitingOnNetwork);
	}

	private void showProgress(final String message, final int max,
			final int progress) {
		txtDescription.setVisibility(GONE);
		progStatus.setVisibility(VISIBLE);
		// The bar scale comes from the status: a goal of 200 with 50 made fills a quarter.
		progStatus.setMax(max);
		progStatus.setProgress(progress);

		txtCost.setTextColor(mAlert);
		txtCost.setText(mInstalling);

		txtSpecs.setTextColor(mGrey1);
		txtSpecs.setText(message);
	}

	private void showComplete(final String message) {
		txtDescription.setVisibility(GONE);
		progStatus.setVisibility(VISIBLE);
		progStatus.setMax(1);
		// Max 1 with progress 1 draws a full bar.
		progStatus.setProgress(1);

		txtCost.setTextColor(mAlert);
		txtCost.setText(mInstalling);

		txtSpecs.setTextColor(mGrey1);
		txtSpecs.setText(message);
	}

	private void showTransientFailure(final String message) {
		txtDescription.setVisibility(GONE);
		progStatus.setVisibility(VISIBLE);
		progStatus.setMax(1);
		progStatus.setProgress(0);

		txtCost.setTextColor(mAlert);
		txtCost.setText(mInstalling);

		// Unlike showProgress, the specs line uses the alert color.
		txtSpecs.setTextColor(mAlert);
		txtSpecs.setText(message);
	}

	private void showCriticalFailure(final String message) {
		// The description stays visible but greyed, the cost field shows the error label, and the
		// message goes on the specs line.
		txtDescription.setTextColor(mGrey1);
		txtDescription.setVisibility(VISIBLE);
		txtDescription.setText(mPlugin.getDescription());
		progStatus.setVisibility(GONE);

		txtCost.setTextColor(mAlert);
		txtCost.setText(mError);

		txtSpecs.setTextColor(mAlert);
		txtSpecs.setText(message);
	}

	private void showMissingContent() {
		txtDescription.setVisibility(VISIBLE);

		txtDescription.setTextColor(mYellow);
		txtDescription.setText(R.string.PLUGINLISTITEM_installError);
		progStatus.setVisibility(GONE);

		txtCost.setTextColor(mAlert);
		txtCost.setText(R.string.PLUGINLISTITEM_error);

		txtSpecs.setTextColor(mYellow);
		txtSpecs.setText(R.string.PLUGINLISTITEM_installErrorInstructions);
	}

	private void showInstalled() {
		txtDescription.setVisibility(VISIBLE);

		txtDescription.setTextColor(mWhite);
		txtDescription.setText(mPlugin.getDescription());
		progStatus.setVisibility(GONE);

		txtSpecs.setTextColor(mGrey1);
		txtSpecs.setText(mPlugin.getDescription2());

		txtCost.setTextColor(mGrey2);
		txtCost.setText(R.string.PLUGINLISTITEM_installed);
	}
}
