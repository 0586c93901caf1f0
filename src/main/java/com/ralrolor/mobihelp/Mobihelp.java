/*
 * Static entry point for the library: init() validates the config, builds the shared AppConfig,
 * counts the launch for the rating dialog, checks components and permissions, and queues a
 * SetupRequest before recording the application context. Data calls such as custom data,
 * breadcrumbs, user name, email and the clears only build request objects and hand them to
 * MessageStore.enqueue. Screen calls build intents or ArticleListLauncher chains and start
 * activities. The static preferences and appContext fields are shared state. appContext is set
 * only at the very end of init(), so addCustomData() and leaveBreadCrumb() drop their input until
 * init() has completed, while the unread-count and user-info calls create preferences lazily from
 * whatever context they get.
 */
package com.ralrolor.mobihelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.InterstitialActivity;
import com.ralrolor.mobihelp.activity.TicketListActivity;
import com.ralrolor.mobihelp.config.ArticleListLauncher;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.config.ServerErrorCode;
import com.ralrolor.mobihelp.exception.MissingPermissionException;
import com.ralrolor.mobihelp.service.store.MessageStore;
import com.ralrolor.mobihelp.service.request.SetUserIdRequest;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.SetupRequest;
import com.ralrolor.mobihelp.service.request.UserInfoRequest;

import java.util.ArrayList;

/**
 * Class handles all the APIs available by which developer can control the
 * mobihelp behaviour
 * 
 */
public class Mobihelp {

	/**
	 * Private, so the class is reached only through its static methods.
	 */
	private Mobihelp() {

	}

	/**
	 * Null until init() completes; used as the enqueue context by the calls that take no Context
	 * parameter, and as their proof that init() ran.
	 */
	private static Context appContext = null;

	/**
	 * Package-visible so UnreadCountTask can pass it to MobihelpService; assigned by init() or
	 * lazily by the unread-count and user-info methods, and never cleared.
	 */
	static AppConfig preferences;

	/**
	 * Initialize mobihelp service with the developer's account information
	 * 
	 * @param context
	 * @param mobihelpConfig
	 */
	public static final void init(Context context, MobihelpConfig mobihelpConfig) {
		if (context == null) {
			throw new IllegalArgumentException(
					"Mobihelp.init() requires a valid context");
		}
		// Validation comes first so a bad config throws IllegalArgumentException before any launch
		// is counted or any request is queued.
		validateConfig(context, mobihelpConfig);
		// A fresh AppConfig replaces any lazily created one, so every init() call rebuilds the
		// shared preferences.
		preferences = new AppConfig(context);
		// Counts this launch and may show the rating dialog; it relies on preferences having been
		// assigned on the line above.
		maybeShowAppRateDialog(context);
		MobihelpUtils.verifyComponents(context);
		// Suspended and deleted states only log a warning; the setup request below is still
		// queued.
		if (preferences.isAccountSuspended()) {
			Log.w("MOBIHELP",
					ServerErrorCode.ACCOUNT_SUSPENDED.getMessage());
		} else if (preferences.isAppStatusDeleted()) {
			Log.w("MOBIHELP", ServerErrorCode.APP_DELETED.getMessage());
		}
		// A missing permission is logged rather than rethrown, so init() carries on.
		try {
			MobihelpUtils.checkPermissions(context);
		} catch (MissingPermissionException mpe) {
			Log.e("MOBIHELP_WARNING",
					"Permission required for Mobihelp is missing!", mpe);
		}
		// Setup is queued before appContext is set; if any earlier step throws, appContext stays
		// null and the context-free calls keep refusing input.
		MessageStore.enqueue(context, new SetupRequest(mobihelpConfig));
		// Keeps the application context rather than the caller's, so an Activity passed to init()
		// is not held by this static field.
		appContext = context.getApplicationContext();
	}

	/**
	 * Used to launch the solutions home page through the interstitial screen
	 * 
	 * @param context
	 */
	public static final void showSupport(Context context) {
		showSupport(context, null);
	}

	/**
	 * Used to launch the solutions home page with the selected tags through
	 * the interstitial screen
	 * 
	 * @param context
	 * @param tags
	 *            different categories of messages to be shown
	 */
	@SuppressWarnings("rawtypes")
	public static final void showSupport(Context context, ArrayList tags) {
		if (context == null) {
			throw new IllegalArgumentException(
					"showSupport() requires a valid context");
		}
		// Goes through InterstitialActivity without setting show-all, unlike
		// showSolutions(Context).
		new ArticleListLauncher(context).setTags(tags)
				.setActivityClass(InterstitialActivity.class).launch();
	}

	/**
	 * Used to launch solutions home page with all categories of messages
	 * 
	 * @param context
	 */
	public static final void showSolutions(Context context) {
		if (context == null) {
			throw new IllegalArgumentException(
					"showSolutions() requires a valid context");
		}
		// Only show-all is set here; no tags and no activity class are passed to the launcher.
		new ArticleListLauncher(context).setShowAll(true).launch();
	}

	/**
	 * Used to launch solutions home page with the selected tags
	 * 
	 * @param context
	 * @param tags
	 *            different categories of messages to be shown
	 */
	@SuppressWarnings("rawtypes")
	public static final void showSolutions(Context context, ArrayList tags) {
		if (context == null) {
			throw new IllegalArgumentException(
					"showSolutions() requires a valid context");
		}
		// Combines show-all with the tags and, unlike the one-argument overload, routes through
		// InterstitialActivity.
		new ArticleListLauncher(context).setShowAll(true).setTags(tags)
				.setActivityClass(InterstitialActivity.class).launch();
	}

	/**
	 * Used to launch the feedback screen without any pre-populated data
	 * 
	 * @param context
	 */
	public static final void showFeedback(Context context) {
		showFeedback(context, null);
	}

	/**
	 * Used to launch the feedback screen with pre populated 'Subject' and
	 * 'Description' data
	 * 
	 * @param context
	 * @param feedbackRequest
	 *            - pass the pre-populated subject and description data
	 */
	public static final void showFeedback(Context context,
			FeedbackRequest feedbackRequest) {
		if (context == null) {
			throw new IllegalArgumentException(
					"showFeedback() requires a valid context");
		}
		Intent intent = new Intent(context, FeedbackActivity.class);
		// Set on every launch from here, including when feedbackRequest is null.
		intent.putExtra("DIRECT_FEEDBACK_ONLY", true);
		// Subject and description are each added only when non-empty, and are trimmed first; e.g.
		// a subject of "  Crash " is sent as "Crash", and an empty description adds no extra.
		if (feedbackRequest != null) {
			if (!TextUtils.isEmpty(feedbackRequest.getSubject())) {
				intent.putExtra("ticket_subject",
						feedbackRequest.getSubject().trim());
			}
			if (!TextUtils.isEmpty(feedbackRequest.getDescription())) {
				intent.putExtra("ticket_desc",
						feedbackRequest.getDescription().trim());
			}
		}
		// Starting an activity from a non-Activity context such as the application context
		// requires FLAG_ACTIVITY_NEW_TASK; RatingDialogListener calls this method with the
		// application context.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Used to launch the conversation screen which contains the support tickets
	 * generated by the end user
	 * 
	 * @param context
	 */
	public static final void showConversations(Context context) {
		if (context == null) {
			throw new IllegalArgumentException(
					"showConversations() requires a valid context");
		}
		Intent intent = new Intent(context, TicketListActivity.class);
		// Same new-task rule as showFeedback for callers that pass a non-Activity context.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Used to pass meta information about the user. The data is not marked as
	 * sensitive.
	 * 
	 * @param key
	 */
	public static final void addCustomData(String key, String value) {
		addCustomData(key, value, false);
	}

	/**
	 * Used to pass meta information about the user.
	 * 
	 * @param key
	 * @param value
	 * @param isIdentifiableData
	 *            Pass true if the data is personally identifiable, otherwise
	 *            pass false
	 */
	public static final void addCustomData(String key, String value,
			boolean isIdentifiableData) {
		// Without appContext the pair is logged and discarded, not held back until init() runs.
		if (appContext != null) {
			// Null and empty strings are rejected for both key and value; whitespace-only strings
			// still pass.
			if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
				Log.e("MOBIHELP_WARNING",
						"addCustomData() requires valid key-value pair");
				return;
			}
			AddCustomDataRequest customData = new AddCustomDataRequest();
			customData.setKey(key);
			customData.setValue(value);
			// The two-argument overload always passes false here.
			customData.setSensitive(isIdentifiableData);
			MessageStore.enqueue(appContext, customData);
		} else {
			Log.e("MOBIHELP_WARNING",
					"addCustomData() possibly invoked before Mobihelp.init() was invoked");
		}
	}

	/**
	 * Used to clear all the available custom user data. All the custom data
	 * added so far will be cleared.
	 * 
	 * @param context
	 */
	public static final void clearCustomData(Context context) {
		// Unlike addCustomData, this uses the caller's context and does not need init() to have
		// run.
		if (context != null) {
			ClearDataRequest request = new ClearDataRequest();
			// Type 202 is set here, clearBreadCrumbs sets 201, and clearUserData leaves the type
			// unset.
			request.setType(202);
			MessageStore.enqueue(context, request);
		} else {
			Log.w("MOBIHELP_WARNING",
					"Mobihelp.clearCustomData() requires a valid context");
		}
	}

	/**
	 * Used to add a breadcrumb with the given text
	 * 
	 * @param crumbText
	 */
	public static final void leaveBreadCrumb(String crumbText) {
		if (appContext != null) {
			if (crumbText == null || crumbText.isEmpty()) {
				Log.e("MOBIHELP_WARNING",
						"leaveBreadCrumb() requires valid crumbText to add to breadcrumbs");
				return;
			}
			// The breadcrumb text travels in a SetUserIdRequest through its value field.
			SetUserIdRequest crumb = new SetUserIdRequest();
			crumb.setValue(crumbText);
			MessageStore.enqueue(appContext, crumb);
		} else {
			Log.e("MOBIHELP_WARNING",
					"leaveBreadCrumb() possibly invoked before Mobihelp.init() was invoked");
		}
	}

	/**
	 * Used to clear all the available breadcumbs for the device. All the
	 * available breadcrumbs so far will be removed.
	 * 
	 * @param context
	 */
	public static final void clearBreadCrumbs(Context context) {
		if (context != null) {
			ClearDataRequest request = new ClearDataRequest();
			request.setType(201);
			MessageStore.enqueue(context, request);
		} else {
			Log.w("MOBIHELP_WARNING",
					"Mobihelp.clearBreadCrumbs() requires a valid context");
		}
	}

	/**
	 * Used to fetch the stored unread count
	 * 
	 * @param context
	 * @return unread count
	 */
	public static final int getUnreadCount(Context context) {
		// Creates the shared preferences on first use, so the count can be read even if init()
		// never ran; a null context is tolerated only once preferences exist.
		if (preferences == null) {
			if (context != null) {
				preferences = new AppConfig(context);
			} else {
				Log.e("MOBIHELP_WARNING",
						"getUnreadCount() requires a valid context");
				return 0;
			}
		}
		if (preferences != null) {
			// Returns the stored count only; nothing is fetched here, unlike
			// getUnreadCountAsync().
			return preferences.getUnreadCount();
		}
		return 0;
	}

	/**
	 * Used to fetch the unread count in the background
	 * 
	 * @param context
	 * @param callback
	 *            to return the unread count to the caller
	 */
	public static final void getUnreadCountAsync(Context context,
			UnreadUpdatesCallback callback) {
		if (preferences == null) {
			if (context != null) {
				preferences = new AppConfig(context);
			} else {
				Log.e("MOBIHELP_WARNING",
						"getUnreadCountAsync() requires a valid context");
				return;
			}
		}
		if (callback == null) {
			Log.e("MOBIHELP_WARNING",
					"getUnreadCountAsync() received a invalid UnreadUpdatesCallback instance");
			return;
		}
		if (preferences != null) {
			// The task runs on a new plain thread, not the caller's; the context passed on may be
			// null when preferences already existed.
			new Thread(new UnreadCountTask(context, callback)).start();
		}
	}

	/**
	 * Used to update the current Mobihelp user's name
	 * 
	 * @param context
	 * @param name
	 *            represents user name
	 */
	public static final void setUserFullName(Context context, String name) {
		if (preferences == null) {
			if (context != null) {
				preferences = new AppConfig(context);
			} else {
				Log.e("MOBIHELP_WARNING",
						"Mobihelp.setUserFullName() requires a valid context to store the name.");
				return;
			}
		}
		if (preferences != null) {
			// Whitespace-only names are rejected, but the name is queued as passed, without
			// trimming.
			if (name == null || name.trim().isEmpty()) {
				Log.e("MOBIHELP_WARNING",
						"Mobihelp.setUserFullName() requires a valid name");
				return;
			}
			UserInfoRequest request = new UserInfoRequest();
			request.setName(name);
			MessageStore.enqueue(context, request);
		}
	}

	/**
	 * Used to update the current Mobihelp user's email id
	 * 
	 * @param context
	 * @param userEmail
	 */
	public static final void setUserEmail(Context context, String userEmail) {
		if (preferences == null) {
			if (context != null) {
				preferences = new AppConfig(context);
			} else {
				Log.e("MOBIHELP_WARNING",
						"Mobihelp.setUserEmail() requires a valid context to store the user email.");
				return;
			}
		}
		if (preferences != null) {
			if (userEmail == null || userEmail.trim().isEmpty()
					|| !android.util.Patterns.EMAIL_ADDRESS.matcher(userEmail.trim()).matches()) {
				Log.e("MOBIHELP_WARNING",
						"Mobihelp.setUserEmail() requires a valid email");
				return;
			}
			UserInfoRequest request = new UserInfoRequest();
			request.setEmail(userEmail);
			MessageStore.enqueue(context, request);
		}
	}

	/**
	 * Shows a dialog asking the user to rate the app, to give feedback or to
	 * be asked later. Requires an Activity context.
	 * 
	 * <p>
	 * Mobihelp.init() also shows this dialog on its own whenever the launch
	 * count is a multiple of the configured launch count for review, unless
	 * that count is 0 or the user chose "not now".
	 * </p>
	 * 
	 * @param context
	 */
	public static void showAppRateDialog(Context context) {
		if (context != null) {
			// An AlertDialog needs an Activity window, so any other context only logs a warning
			// and no dialog is shown.
			if (!(context instanceof Activity)) {
				Log.w("MOBIHELP_WARNING",
						"Mobihelp.init() was invoked with a non Activity Context");
				return;
			}
			// One listener serves all three buttons and tells them apart by the button id it
			// receives.
			RatingDialogListener listener = new RatingDialogListener(context);
			new AlertDialog.Builder(context)
					.setTitle(R.string.mobihelp_rating_dialog_title)
					.setMessage(R.string.mobihelp_rating_dialog_text)
					.setPositiveButton(
							R.string.mobihelp_rating_dialog_rate_button,
							listener)
					.setNeutralButton(
							R.string.mobihelp_rating_dialog_feedback_button,
							listener)
					.setNegativeButton(
							R.string.mobihelp_rating_dialog_not_now_button,
							listener).create().show();
		} else {
			throw new IllegalArgumentException(
					"showAppRater() requires a valid context");
		}
	}

	private static void maybeShowAppRateDialog(Context context) {
		if (preferences == null) {
			preferences = new AppConfig(context);
		}
		// The count is incremented before the test, so the first init() sees a launch count of 1.
		preferences.incrementAppLaunchCount();
		// The positive check both avoids a modulo by zero and disables prompting when the review
		// count is 0; e.g. with a review count of 5 the dialog appears on launches 5, 10, 15 and
		// so on, unless do-not-disturb is on.
		if (preferences.getLaunchCountForReview() > 0
				&& preferences.getAppLaunchCount()
						% preferences.getLaunchCountForReview() == 0
				&& !preferences.isDoNotDisturb()) {
			showAppRateDialog(context);
		}
	}

	private static void validateConfig(Context context,
			MobihelpConfig mobihelpConfig) {
		// Checks run in the order config, domain, app id, app secret, and the first null or empty
		// one throws.
		if (mobihelpConfig == null) {
			throw new IllegalArgumentException(
					"Mobihelp.init() requires a valid MobihelpConfig instance");
		} else if (mobihelpConfig.getDomain() == null
				|| mobihelpConfig.getDomain().isEmpty()) {
			throw new IllegalArgumentException(
					"Mobihelp.init() requires a valid MobihelpConfig instance (Domain information is missing !)");
		} else if (mobihelpConfig.getAppId() == null
				|| mobihelpConfig.getAppId().isEmpty()) {
			throw new IllegalArgumentException(
					"Mobihelp.init() requires a valid MobihelpConfig instance (AppId is missing !)");
		} else if (mobihelpConfig.getAppSecret() == null
				|| mobihelpConfig.getAppSecret().isEmpty()) {
			throw new IllegalArgumentException(
					"Mobihelp.init() requires a valid MobihelpConfig instance (AppSecret is missing !)");
		}
		if (!mobihelpConfig.getDomain().startsWith("http://")
				&& !mobihelpConfig.getDomain().startsWith("https://")) {
			Toast.makeText(
					context,
					"Warning ! Domain name in the Mobihelp config is missing protocol information",
					Toast.LENGTH_LONG).show();
		}
	}

	public static final void clearUserData(Context context) {
		if (context != null) {
			// A ClearDataRequest with no type set, unlike the typed requests from clearCustomData
			// and clearBreadCrumbs.
			MessageStore.enqueue(context, new ClearDataRequest());
		} else {
			Log.w("MOBIHELP_WARNING",
					"Mobihelp.clearUserData() requires a valid context");
		}
	}
}
