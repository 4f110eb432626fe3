/*
 * Base fragment for one step of a photo editing flow that gets the shared PhotoData from its host
 * activity, shows progress while data loads or a landscape saves, and shows transient hints over a
 * container. In onCreate it gets the activity-scoped PhotoDataViewModel and points its landscape
 * events and its error, update and retry callbacks at this fragment; onDestroy undoes that.
 * onViewCreated either asks the host's data holder to load data, with progress shown until
 * onPhotoDataLoaded hides it, or posts onPhotoDataLoaded when complete data is already present.
 * Saving goes through loadLandscape, which asks for write-storage permission unless scoped storage
 * is on, then calls the view model's saveLandscape. Different methods cast the host to
 * SkyEraserActivity, AppCompatActivity and SkyEraserDataHolder, so it must be all three.
 */
package app.rotate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import logging.Logger;
import kotlin.Unit;
import statusbar.StatusBarHelper;
import platform.ResourceUtils;
import viewmodel.PhotoDataViewModel;
import features.FeatureFlags;
import callbacks.CallbackHolder;
import navigation.NavigationClickListener;
import resources.AnimRes;
import resources.TextIds;
import collections.ArrayUtils;
import photo.PhotoData;
import i18n.Strings;
import permissions.ActivityResultHelper;
import permissions.PermissionHelper;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.EventListener;
import messages.ToastMessage;
import data.SkyEraserDataHolder;

import java.util.Objects;

import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.saf.LandscapeStorage;
import yo.lib.mp.model.storage.YoStorage;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.view.TransientNotification;
import yo.ui.view.ProgressView;

public abstract class PhotoDataFragment extends Fragment {
	/**
	 * Called at once with true when the permission is already held or the API level is below 23;
	 * otherwise called later from onRequestPermissionsResult.
	 */
	public interface PermissionCallback {
		public void onResult(boolean isGranted);
	}

	/**
	 * The hint view now on screen, or null; hideToast sets it to null as soon as the exit
	 * animation starts.
	 */
	private View toastView;
	/**
	 * Time the latest hint was shown, used as a token by HideToastTask; hideToast sets it to 0 so
	 * pending tasks do nothing.
	 */
	private long toastShownAt;
	/**
	 * True only when the saved state holds the extra_restored flag that onSaveInstanceState
	 * writes.
	 */
	private boolean restored;
	private Handler handler;
	/**
	 * Used only when the host gives no progress view; created once and set back to null when
	 * dismissed.
	 */
	private ProgressDialog progressDialog;
	private ProgressView progressView;
	/**
	 * Read from the fragment arguments in onCreate; both default to false when there are no
	 * arguments.
	 */
	private boolean saveOnExit;
	private boolean finishOnExit;
	/**
	 * Set when the view model reports a landscape update, read through isUpdated.
	 */
	private boolean updated;
	private CallbackHolder backPressHandler;
	private PhotoDataViewModel viewModel;
	protected final String logTag;

	/**
	 * Request code 11 matches the one requestStoragePermission uses.
	 */
	public PhotoDataFragment(String id) {
		this.logTag = id;
		this.activityResultLauncher = new ActivityResultHelper(11);
		this.permissionHelper = new PermissionHelper(this, this.activityResultLauncher);
	}

	/**
	 * Landscape events carry a Boolean: true shows progress and false hides it.
	 */
	private EventListener landscapeListener = value -> updateProgressState((Boolean) value);

	/**
	 * Set as the view model's retry callback; it runs the save path again with isUpdated true.
	 */
	private final Function0 retryLoader = this::requestLandscapeLoad;

	/**
	 * The Kotlin Function1 type needs a return value, so these lambdas return null after doing
	 * their work.
	 */
	private final Function1 errorListener = message -> {
		handleLoadError((ToastMessage) message);
		return null;
	};

	private final Function1 updateListener = updated -> {
		handleLandscapeUpdated((Boolean) updated);
		return null;
	};

	/**
	 * The dialog can't be cancelled; the OK handler does nothing, and AlertDialog dismisses itself
	 * when a button is clicked.
	 */
	public static void showOutOfMemoryDialog(Activity activity) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setMessage(Strings.localize("Not enough memory.") + "\n" + Strings.localize("Editing is not available."));
		builder.setCancelable(false);
		builder.setPositiveButton("OK", (dialog, which) -> dismissDialog(dialog, which));
		builder.show();
	}

	private Unit requestLandscapeLoad() {
		loadLandscapeIfInitialized(true);
		return null;
	}

	private Unit handleLoadError(ToastMessage message) {
		showToast(message);
		return null;
	}

	private void showToast(ToastMessage toastMessage) {
		String messageText = toastMessage.text;
		int durationType = toastMessage.durationType;

		// ToastMessage keeps its own duration type, which ResourceUtils maps to a Toast length.
		Toast.makeText(getActivity(), messageText, ResourceUtils.toToastDuration(durationType)).show();
	}

	/**
	 * Persists the update flags before notifying subclasses. getSettings() returns null when the
	 * host is not a SettingsStore, and then no flags are persisted.
	 */
	private Unit handleLandscapeUpdated(Boolean booleanValue) {
		// Only a true result is handled; false leaves the stored flags and the updated state as
		// they were.
		if (booleanValue) {
			if (getSettings() != null) {
				getSettings().setBoolean("param_landscape_updated", true);
				if (viewModel != null) {
					// Stores whether the landscape holder reports a new landscape, next to the
					// update flag.
					getSettings().setBoolean("param_new_landscape", viewModel.landscapeHolder.isNewLandscape());
				}
			}
			setUpdated(true);
			// The base onLandscapeUpdated only hides progress; subclasses may extend it.
			onLandscapeUpdated();
		}
		return null;
	}

	private void updateProgressState(Boolean isLoading) {
		if (isLoading) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	private void setProgressVisible(boolean visible) {
		if (visible) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	/**
	 * Used by the back-press handler's callback so that its Boolean result turns progress on or
	 * off.
	 */
	private Unit handleUpdateResult(Boolean result) {
		setProgressVisible(result);
		return null;
	}

	// Hides the hint only if no newer hint was shown since this task was scheduled.
	private class HideToastTask implements Runnable {
		/**
		 * The toastShownAt value at the time the task was posted. For example, hint A at t=1000
		 * posts a task with 1000; hint B at t=1800 sets toastShownAt to 1800; when A's task runs,
		 * 1000 differs from 1800, so B stays.
		 */
		private long scheduledTime;

		private HideToastTask(long scheduledTime) {
			this.scheduledTime = scheduledTime;
		}

		@Override
		public void run() {
			if (PhotoDataFragment.this.toastShownAt == this.scheduledTime && PhotoDataFragment.this.toastView != null) {
				PhotoDataFragment.this.hideToast();
			}
		}
	}

	/**
	 * Posted through the handler from onViewCreated, so it runs after view setup has finished.
	 */
	private void loadPhotoDataLater() {
		loadPhotoDataIfReady();
	}

	protected void setUpdated(boolean updated) {
		this.updated = updated;
	}

	protected boolean isFinishOnExit() {
		return this.finishOnExit;
	}

	protected boolean isSaveOnExit() {
		return this.saveOnExit;
	}

	/**
	 * A duration of -1 posts no timed hide, so the hint stays until hideToast runs or the next
	 * hint replaces it.
	 */
	protected void showHint(ViewGroup container, String message) {
		showHintInternal(container, message, false, -1);
	}

	protected void showHintForDuration(ViewGroup container, String message, long duration) {
		showHintInternal(container, message, false, duration);
	}

	/**
	 * autoHide chooses between the view's autoHide and keepVisible when the enter animation
	 * starts; a positive duration also posts a HideToastTask. Both helpers above pass false for
	 * autoHide.
	 */
	protected void showHintInternal(ViewGroup container, String message, boolean autoHide, long duration) {
		Logger.debug(this.logTag, "showHint: message=%s", message);
		// Only one hint is tracked at a time, so the old one is animated out first.
		if (this.toastView != null) {
			hideToast();
		}
		Activity activity = getActivity();
		if (activity != null) {
			TransientNotification hintView;
			// The container's first child is reused and must be a TransientNotification, or the
			// cast throws; inflation happens only when the container is empty.
			if (container.getChildCount() == 0) {
				hintView = (TransientNotification) ((LayoutInflater) activity.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_transient_notification, container, false);
				container.addView(hintView);
			} else {
				hintView = (TransientNotification) container.getChildAt(0);
			}
			((TextView) hintView.findViewById(R.id.message)).setText(message);
			this.toastView = hintView;
			// A 500 ms linear enter animation; the view is made VISIBLE when it ends.
			Animation animation = AnimationUtils.loadAnimation(hintView.getContext(), AnimRes.enter);
			animation.setDuration(500L);
			animation.setInterpolator(new LinearInterpolator());
			TransientNotification view = hintView;
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					if (autoHide) {
						view.autoHide();
					} else {
						view.keepVisible();
					}
				}
			});
			hintView.startAnimation(animation);
			// Taken after the animation starts; this value is the token any HideToastTask compares
			// against.
			this.toastShownAt = System.currentTimeMillis();
			// A zero or negative duration posts nothing.
			if (duration > 0) {
				this.handler.postDelayed(new HideToastTask(this.toastShownAt), duration);
			}
		}
	}

	/**
	 * Cancel does nothing; Retry asks for the storage permission again and passes isUpdated
	 * through.
	 */
	public void showPermissionRationale(boolean isUpdated) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = Strings.localize(Strings.localize("New landscape"));
		builder.setMessage(Strings.localize("YoWindow requires a permission to store the landscape before using it."))
				.setCancelable(true).setTitle(title)
				.setNegativeButton(Strings.localize("Cancel"), (dialog, id) -> ignoreDialog(dialog, id))
				.setPositiveButton(Strings.localize("Retry"), (dialog, id) -> onRetryPermission(isUpdated, dialog, id));
		builder.create().show();
	}

	private static void ignoreDialog(DialogInterface dialog, int id) {
	}

	private void onRetryPermission(boolean isUpdated, DialogInterface dialog, int id) {
		requestStoragePermission(isUpdated);
	}

	/**
	 * Throws NullPointerException when there is no PhotoData or it has no landscapeInfo.
	 */
	protected LandscapeInfo getLandscapeInfo() {
		LandscapeInfo info = getPhotoData().landscapeInfo;
		Objects.requireNonNull(info);
		return info;
	}

	/**
	 * Prefers the host's progress view and falls back to a modal dialog.
	 */
	protected void showProgress() {
		Logger.info(this.logTag, "showProgress");
		if (this.progressView != null) {
			showProgressView();
		} else {
			showProgressDialog();
		}
	}

	public SettingsStore getSettings() {
		Activity activity = getActivity();
		if (activity instanceof SettingsStore) {
			return (SettingsStore) activity;
		}
		return null;
	}

	protected void showProgressDialog() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// While a dialog exists, repeated calls don't create a second one.
			if (this.progressDialog == null) {
				this.progressDialog = new ProgressDialog(activity);
				this.progressDialog.setMessage(Strings.localize("Please wait..."));
				this.progressDialog.setCancelable(false);
				this.progressDialog.setIndeterminate(true);
				this.progressDialog.show();
			}
		}
	}

	/**
	 * Returns null when the fragment is detached or the host is not a SkyEraserDataHolder.
	 */
	protected PhotoData getPhotoData() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (activity instanceof SkyEraserDataHolder) {
				return ((SkyEraserDataHolder) activity).getData();
			}
		}
		return null;
	}

	private void loadPhotoDataIfReady() {
		PhotoData photoData = getPhotoData();
		if (photoData != null) {
			onPhotoDataLoaded(photoData);
		}
	}

	/**
	 * Sets the bar and the text again each time, so the view always shows the wait state.
	 */
	protected void showProgressView() {
		if (this.progressView != null) {
			this.progressView.setVisibility(View.VISIBLE);
			((ProgressBar) this.progressView.findViewById(R.id.progress_bar)).setIndeterminate(true);
			((TextView) this.progressView.findViewById(TextIds.progressText)).setText(Strings.localize("Please wait..."));
		}
	}

	protected SkyEraserActivity getSkyEraserActivity() {
		return (SkyEraserActivity) getActivity();
	}

	/**
	 * Returns null when detached, since casting null succeeds; a host of the wrong type gets a
	 * ClassCastException naming its class.
	 */
	public synchronized SkyEraserDataHolder getDataHolder() {
		Activity activity = getActivity();
		try {
			return (SkyEraserDataHolder) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName() + " must implement SkyEraserDataHolder");
		}
	}

	protected abstract String getTitle();

	/** Returns true when the step took the back press. */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Does nothing when detached or when the host has no support action bar.
	 */
	protected void updateTitle() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			if (!(activity.getSupportActionBar() == null)) {
				activity.getSupportActionBar().setTitle(getTitle());
			}
		}
	}

	protected PhotoDataViewModel getViewModel() {
		return this.viewModel;
	}

	/**
	 * Looks only at the progress view, not at the progress dialog.
	 */
	public boolean isBusy() {
		if (isProgressViewVisible()) {
			return true;
		}
		return false;
	}

	public boolean isUpdated() {
		return this.updated;
	}

	protected void hideToast() {
		// Reset first, so no pending HideToastTask can match; task tokens come from
		// currentTimeMillis and are never 0.
		this.toastShownAt = 0;
		if (this.toastView != null) {
			Logger.debug(this.logTag, "hideToast");
			View view = this.toastView;
			Animation animation = AnimationUtils.loadAnimation(view.getContext(), AnimRes.exit);
			animation.setDuration(500L);
			animation.setInterpolator(new LinearInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			view.startAnimation(animation);
			// Cleared at once; the view itself turns INVISIBLE only when the 500 ms exit animation
			// ends.
			this.toastView = null;
		}
	}

	protected void hideProgress() {
		Logger.info(this.logTag, "hideProgress");
		if (this.progressView != null) {
			hideProgressView();
		}
		// Always dismisses the dialog too, so one call covers both progress modes.
		dismissProgressDialog();
	}

	protected void dismissProgressDialog() {
		if (this.progressDialog != null) {
			this.progressDialog.cancel();
			// Set to null so the next showProgressDialog builds a new dialog.
			this.progressDialog = null;
		}
	}

	protected void hideProgressView() {
		if (this.progressView != null) {
			// GONE rather than INVISIBLE; isProgressViewVisible and isBusy then return false.
			this.progressView.setVisibility(View.GONE);
		}
	}

	protected boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	protected boolean isProgressViewVisible() {
		return this.progressView != null && this.progressView.getVisibility() == View.VISIBLE;
	}

	public boolean isRestored() {
		return this.restored;
	}

	/**
	 * The callbacks are single fields on the shared view model, so the fragment that registers
	 * last owns them; called from onCreate and when the fragment is shown again.
	 */
	protected void registerObservers() {
		this.viewModel.landscapeEvents.add(landscapeListener);
		this.viewModel.errorCallback = errorListener;
		this.viewModel.updateCallback = updateListener;
		this.viewModel.retryCallback = retryLoader;
	}

	protected void onLandscapeUpdated() {
		hideProgress();
	}

	/**
	 * Subclasses override this to use the data; the base version ends the progress that
	 * requestPhotoData started.
	 */
	public void onPhotoDataLoaded(PhotoData result) {
		Logger.info(this.logTag, "onPhotoDataLoaded");
		hideProgress();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results go to the ActivityResultHelper created with request code 11.
		this.activityResultLauncher.handleResult(requestCode, resultCode, data, null);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fetched on attach, so showProgress can pick the view before onCreate runs.
		this.progressView = ((SkyEraserActivity) requireActivity()).getProgressView();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(this.logTag, "onCreate: state=%s", savedInstanceState);
		FragmentActivity activity = requireActivity();
		// Scoped to the activity, so every fragment of the same host shares this view model and
		// its landscape holder.
		this.viewModel = new ViewModelProvider(activity).get(PhotoDataViewModel.class);
		registerObservers();
		// Created with no arguments, so it uses the looper of the thread that runs onCreate.
		this.handler = new Handler();
		Bundle args = getArguments();
		if (args != null) {
			this.saveOnExit = args.getBoolean("arg_save_on_exit", false);
			this.finishOnExit = args.getBoolean("arg_finish_on_exit", false);
		}
		this.restored = savedInstanceState != null && savedInstanceState.getBoolean("extra_restored", false);
		this.backPressHandler = new CallbackHolder();
		// The callback's Boolean result turns progress on or off through handleUpdateResult.
		this.backPressHandler.callback = result -> {
			handleUpdateResult((Boolean) result);
			return null;
		};
	}

	public void onDestroy() {
		Logger.debug(this.logTag, "onDestroy");
		this.activityResultLauncher.unregister();
		// Cleared before the reference is dropped.
		this.backPressHandler.clear();
		this.backPressHandler = null;
		// Must pair with the listener add and the callbacks set in registerObservers so that the
		// activity-scoped view model does not keep this fragment reachable. Callbacks that a newer
		// fragment has set are left to it.
		this.viewModel.landscapeEvents.remove(landscapeListener);
		if (this.viewModel.errorCallback == errorListener) {
			this.viewModel.errorCallback = null;
		}
		if (this.viewModel.updateCallback == updateListener) {
			this.viewModel.updateCallback = null;
		}
		if (this.viewModel.retryCallback == retryLoader) {
			this.viewModel.retryCallback = null;
		}
		super.onDestroy();
	}

	public void onDestroyView() {
		Logger.debug(this.logTag, "onDestroyView");
		// Progress is hidden here so no dialog outlives the view.
		recycle();
		hideProgress();
		super.onDestroyView();
	}

	public void onHiddenChanged(boolean isHidden) {
		Logger.debug(this.logTag, "onHiddenChanged: hidden=%s", isHidden);
		super.onHiddenChanged(isHidden);
		if (isHidden) {
			// A hidden fragment stops getting landscape events; its callbacks stay set until
			// another fragment registers or onDestroy runs.
			this.viewModel.landscapeEvents.remove(this.landscapeListener);
		} else {
			registerObservers();
			updateTitle();
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The pending request is kept unless the result names its permission and has its request
		// code.
		if (this.pendingPermission != null) {
			if (ArrayUtils.contains(permissions, this.pendingPermission.permission)) {
				if (this.pendingPermission.requestCode == requestCode) {
					boolean isGranted;
					// Only the first result is read
					// because a single permission is requested at a time.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						isGranted = true;
					} else {
						isGranted = false;
					}
					this.pendingPermission.callback.onResult(isGranted);
					// Cleared after the callback, so a repeated result for the same code is
					// ignored.
					this.pendingPermission = null;
				}
			}
		}
	}

	public void onResume() {
		super.onResume();
		Logger.info(this.logTag, "onResume");
	}

	public void onSaveInstanceState(Bundle outState) {
		Logger.debug(this.logTag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Makes isRestored true when the fragment is created again from this state.
		outState.putBoolean("extra_restored", true);
	}

	public void onStart() {
		super.onStart();
		Logger.info(this.logTag, "onStart");
		updateTitle();
	}

	public void onStop() {
		Logger.info(this.logTag, "onStop");
		super.onStop();
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		boolean needsReload;
		if (requiresPhotoData()) {
			needsReload = true;
		} else {
			needsReload = false;
		}
		Logger.info(this.logTag, "onViewCreated: requiresPhotoData=%b", Boolean.valueOf(needsReload));
		// Missing or incomplete data is loaded through the data holder; complete data is handed to
		// onPhotoDataLoaded on the next handler turn.
		if (needsReload) {
			requestInitialPhotoData();
		} else {
			this.handler.post(() -> loadPhotoDataLater());
		}
		FragmentActivity activity = getActivity();
		// The status bar setting depends on shouldUseStatusBar, which the base class returns as
		// false.
		StatusBarHelper.apply(activity,
				(ViewGroup) activity.getWindow().getDecorView(),
				shouldUseStatusBar(), false);
		setupToolbar();
	}

	/**
	 * Needs a view with an R.id.toolbar and an AppCompatActivity host; the navigation click goes
	 * to NavigationClickListener.
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new NavigationClickListener(getActivity()));
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setHasOptionsMenu(true);
	}

	public void applyStatusBar(boolean show) {
		// Does nothing unless a subclass makes shouldUseStatusBar return true.
		if (shouldUseStatusBar()) {
			FragmentActivity activity = getActivity();
			StatusBarHelper.apply(activity,
					(ViewGroup) activity.getWindow().getDecorView(), show, false);
		}
	}

	protected boolean shouldUseStatusBar() {
		return false;
	}

	/**
	 * At most one request is pending; a new requestPermission that has to ask replaces the old
	 * one.
	 */
	private class PermissionRequest {
		private PermissionCallback callback;
		private int requestCode;
		private final String permission;

		public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
			this.callback = callback;
			this.requestCode = requestCode;
			this.permission = permission;
		}
	}

	protected boolean requiresPhotoData() {
		PhotoData data = getPhotoData();
		// Data must be reloaded when it is absent, recycled or has no mask bitmap.
		return data == null || data.isRecycled() || (data.maskBitmap == null);
	}

	private PermissionRequest pendingPermission;
	private final PermissionHelper permissionHelper;
	private ActivityResultHelper activityResultLauncher;

	public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
		// Below API 23 permissions are granted at install, so the callback gets true at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			callback.onResult(true);
			return;
		}
		if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
		} else {
			this.pendingPermission = new PermissionRequest(requestCode, callback, permission);
			// The result comes back through onRequestPermissionsResult, which matches it against
			// pendingPermission.
			requestPermissions(new String[]{permission}, requestCode);
		}
	}

	/**
	 * A grant saves through waitForLandscape; a denial shows the rationale dialog, whose Retry
	 * comes back here.
	 */
	private void requestStoragePermission(boolean isRetry) {
		requestPermission(granted -> requestStorageOrLoad(isRetry, granted),
				"android.permission.WRITE_EXTERNAL_STORAGE", 11);
	}

	protected void loadLandscape(boolean isUpdated) {
		// With scoped storage no runtime permission is asked for before saving.
		if (FeatureFlags.isScopedStorage()) {
			loadLandscapeIfInitialized(isUpdated);
		} else {
			requestStoragePermission(isUpdated);
		}
	}

	/**
	 * Both branches currently save the landscape; the isUpdated argument has no effect here.
	 */
	private void loadLandscapeIfInitialized(boolean isUpdated) {
		if (((LandscapeStorage) YoStorage.getLandscapeStorageAccess()).isInitialized()) {
			waitForLandscape(isUpdated);
		} else {
			viewModel.saveLandscape();
		}
	}

	private void waitForLandscape(boolean isUpdated) {
		viewModel.saveLandscape();
	}

	private void requestStorageOrLoad(boolean isUpdated, boolean result) {
		if (!result) {
			showPermissionRationale(isUpdated);
		} else {
			waitForLandscape(isUpdated);
		}
	}

	protected void recycle() {
		Logger.debug(this.logTag, "recycle");
	}

	/**
	 * Passed to the data holder's loadData to say whether landscape data must be loaded too.
	 */
	public abstract boolean needsLandscapeData();

	private static void dismissDialog(DialogInterface dialog, int which) {
	}

	public final void requestInitialPhotoData() {
		// Starts with landscape source order 0.
		requestPhotoData(0);
	}

	public void requestPhotoData(int landscapeSourceOrder) {
		Logger.info(this.logTag, "requestPhotoData");
		// Progress is shown before loading, and the base onPhotoDataLoaded hides it when loadData
		// reports back.
		showProgress();
		getDataHolder().loadData(landscapeSourceOrder, needsLandscapeData(),
				photoData -> onPhotoDataFinished(photoData));
	}

	private void onPhotoDataFinished(PhotoData photoData) {
		Logger.info(this.logTag, "onRequestFinished");
		onPhotoDataLoaded(photoData);
	}
}
