/*
 * Decides when to ask the user to rate the app and shows the matching prompt. Creating an instance
 * loads per-version counters from the shared preferences named after the package. onAppLaunched
 * updates and saves those counters. If the caller allows it, shouldShowPrompt passes and the
 * device is online, it posts showRatePrompt to the held activity's UI thread. showRatePrompt picks
 * a feedback fragment, the Play in-app review flow, or a custom star dialog. The star dialog's
 * handlers open the store, decline, or snooze. A separate last-rate timestamp and star rating live
 * in AppProperties, and shouldShowPrompt reads both kinds of state.
 */
package app.rater

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.core.ActivityHolder
import app.core.NumberUtils
import app.feed.AppProperties
import app.ui.AlertResIds
import app.ui.FeedbackFragment
import app.ui.LayoutResources
import app.ui.StringIds
import app.util.InternetChecker
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import java.util.Date

/**
 * Holds one in-memory copy of the rating state. Every change goes through saveState, so a later
 * instance's init sees what this one stored.
 */
class AppRater(private val context: Context) {

    // ==================== PROPERTIES ====================
    private var firstUseDate: Date? = null
    /**
     * Set by the later button; null means no snooze is pending, so shouldShowPrompt returns true
     * once every other check passes.
     */
    private var reminderRequestDate: Date? = null
    /**
     * Launch count for the current version: incremented on each tracked launch and reset to 1 when
     * the version changes.
     */
    private var useCount = 0
    private var sigEventCount = 0
    /**
     * The versionCode that the counters belong to; it stays 0 when no saved state exists.
     */
    private var currentVersion = 0
    /**
     * Either flag blocks the prompt until a version change clears both.
     */
    private var ratedCurrentVersion = false
    private var declinedToRate = false

    // ==================== CONSTANTS & CONFIGURATION ====================
    companion object {
        // Configuration read from AppProperties once, when the class is first loaded
        private val DAYS_UNTIL_PROMPT: Int =
            NumberUtils.parseInt(AppProperties.getStringOrDefault("appirater.DAYS_UNTIL_PROMPT.v2", "0"))
        /**
         * Minimum gap after the last star rating or review request, in days. It is converted to
         * milliseconds by getTimeUntilRate.
         */
        private val DAYS_UNTIL_PROMPT_SINCE_LAST_RATE: Int =
            NumberUtils.parseInt(AppProperties.getStringOrDefault("appirater.DAYS_UNTIL_PROMPT_SINCE_LAST_RATE.v2", "15"))
        private val USES_UNTIL_PROMPT: Int =
            NumberUtils.parseInt(AppProperties.getStringOrDefault("appirater.USES_UNTIL_PROMPT.v2", "5"))
        /**
         * With the default -1, a count of 0 already meets the threshold.
         */
        private val SIG_EVENTS_UNTIL_PROMPT: Int =
            NumberUtils.parseInt(AppProperties.getStringOrDefault("appirater.SIG_EVENTS_UNTIL_PROMPT.v2", "-1"))
        /**
         * Days to wait after the later button before asking again; with the default 5 that is
         * 432,000,000 ms.
         */
        private val TIME_BEFORE_REMINDING: Int =
            NumberUtils.parseInt(AppProperties.getStringOrDefault("appirater.TIME_BEFORE_REMINDING.v2", "5"))
    }

    /**
     * Runs once per instance; if no state was ever saved, every field keeps its declared default.
     */
    init {
        // Load persistent state at creation time
        loadState()
    }

    // ==================== PUBLIC API METHODS ====================

    fun onAppLaunched(show: Boolean) {
        // Even with show false the launch is still counted and saved, because tracking runs before
        // the flag is checked.
        checkAndPrompt(show)
    }

    // ==================== PRIVATE UTILITY METHODS ====================

    private fun checkAndPrompt(prompt: Boolean) {
        // Tracking runs first so the use count includes this launch; a fifth launch therefore
        // meets the default USES_UNTIL_PROMPT of 5.
        trackLaunchInternal() // Track version and use count before deciding whether to prompt
        val logicOn = prompt
        if (logicOn && shouldShowPrompt()) {
            // Connectivity is checked last, so an offline launch is still counted but shows
            // nothing.
            if (InternetChecker.getInstance().isConnected()) {
                showPromptOnUiThread()
            }
        }
    }

    // ==================== TRACKING & STATE METHODS ====================

    private fun trackLaunchInternal() {
        // Detect app version changes and increment the use count when the app launches again

        val thisVersionCode = try {
            // Looks up this app's own package; -1 stands for a failed lookup.
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }

        // A stored -1 is adopted as the running version instead of being treated as an upgrade.
        if (currentVersion == -1) {
            currentVersion = thisVersionCode
        }

        // Example: stored 12 and running 12 raises useCount from 4 to 5. Running 13 takes the else
        // branch with useCount 1, so the default threshold is met again on the fifth launch of 13.
        // A fresh install stores 0, which also lands in the else branch.
        if (currentVersion == thisVersionCode) {
            // If the first use date is not set, set it
            if (firstUseDate == null) {
                firstUseDate = Date()
            }
            useCount++
        } else {
            // App was upgraded or otherwise changed. Clear out various values.
            currentVersion = thisVersionCode
            firstUseDate = Date()
            useCount = 1
            sigEventCount = 0
            ratedCurrentVersion = false
            declinedToRate = false
            reminderRequestDate = null
        }

        // Saves on every launch, so counts survive even when no prompt is shown.
        saveState()
    }

    private fun loadState() {
        val resources = context.resources
        val sp = context.getSharedPreferences(context.packageName, 0)

        // The first-use key serves as the marker for saved state; saveState always writes it
        // together with every other key.
        if (sp.contains("APPIRATER_FIRST_USE_DATE")) {
            val defaultValue: Long = -1
            var value = sp.getLong("APPIRATER_FIRST_USE_DATE", defaultValue)

            // -1 is the sentinel that saveState writes for a null date.
            if (-1L != value) {
                firstUseDate = Date(value)
            }

            value = sp.getLong("APPIRATER_REMINDER_REQUEST_DATE", defaultValue)
            if (-1L != value) {
                reminderRequestDate = Date(value)
            }

            val uc = sp.getInt("APPIRATER_USE_COUNT", 0)
            useCount = uc

            val sig = sp.getInt("APPIRATER_SIG_EVENT_COUNT", 0)
            sigEventCount = sig

            val curVersion = sp.getInt("APPIRATER_CURRENT_VERSION", 0)
            currentVersion = curVersion

            val rated = sp.getBoolean("APPIRATER_RATED_CURRENT_VERSION", false)
            ratedCurrentVersion = rated

            val declined = sp.getBoolean("APPIRATER_DECLINED_TO_RATE", false)
            declinedToRate = declined
        }

    }

    // ==================== ALERT & UI METHODS ====================

    private fun showPromptOnUiThread() {
        // Dialogs must be built on the main thread, so the work is posted to the activity held by
        // ActivityHolder.
        ActivityHolder.getActivity().runOnUiThread { this.runShowRatePrompt() }
    }

    private fun runShowRatePrompt() {
        showRatePrompt()
    }

    /**
     * A missing showTime property is treated as the feedback dialog never having been shown.
     */
    private fun isFeedbackNeverShown(): Boolean = AppProperties.getString("feedbackmenu.showTime") == null

    /**
     * True only when selection is "1" and showTime, in epoch milliseconds, is older than waitdays.
     * The default 4 days is 345,600,000 ms. A missing or unparsable time gives false.
     */
    private fun isFeedbackDue(): Boolean {
        if (AppProperties.getString("feedbackmenu.selection") != "1") {
            return false
        }

        val timeStr = AppProperties.getString("feedbackmenu.showTime")
        if (timeStr == null) {
            return false
        }

        var ret = false
        try {
            val timeAgo = Date(
                System.currentTimeMillis() -
                        AppProperties.getInt("feedbackmenu.waitdays", 4) * 24 * 60 * 60 * 1000L
            )
            val lastshown = Date(timeStr.toLong())
            ret = lastshown.before(timeAgo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    /**
     * Order matters: feedback first, then the Play review, and the custom dialog only when Play
     * ratings are turned off.
     */
    private fun showRatePrompt() {
        val askForFeedback = AppProperties.getBoolean("askForFeedback", true)
        // Returning here keeps a second prompt from appearing on the same launch.
        if (askForFeedback && isFeedbackNeverShown()) {
            showFeedbackDialog()
            return
        }

        // While usePlayRatings is true, the custom dialog below is never reached. The review is
        // requested only when feedback is off or feedback is due.
        if (AppProperties.getBoolean("usePlayRatings", true)) {
            if (!askForFeedback || isFeedbackDue()) {
                requestPlayReview()
            }
            return
        }

        val resources = context.resources

        // Falls back to the text "unknown" when the app's own info cannot be found.
        val appName: CharSequence = try {
            val packageManager = context.packageManager
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(
                    context.packageName,
                    0
                )
            )
        } catch (e: PackageManager.NameNotFoundException) {
            "unknown"
        }

        val inflater = LayoutInflater.from(context)
        val theView: View = inflater.inflate(LayoutResources.rateDialog, null, false)
        val dialogBuilder = AlertDialog.Builder(context)
        val customTitle = resources.getString(StringIds.rateTitle)
        // The app name is formatted into the resource text, but a set property replaces the whole
        // title, placeholder included.
        var title = String.format(customTitle, appName)
        title = AppProperties.getStringOrDefault("appirater.APPIRATER_MESSAGE_TITLE", title)
        dialogBuilder.setTitle(title).setView(theView)

        val rateDialog = dialogBuilder.create()
        val rateText = theView.findViewById<TextView>(AlertResIds.message)
        val customMessage = resources.getString(StringIds.rateMessage)
        var message = String.format(customMessage, appName)
        message = AppProperties.getStringOrDefault("appirater.APPIRATER_MESSAGE", message)
        rateText.text = message
        val laterBtn = theView.findViewById<Button>(AlertResIds.laterButton)

        val noThanksBtn = theView.findViewById<Button>(AlertResIds.noThanksButton)
        val ratingBar = theView.findViewById<RatingBar>(AlertResIds.ratingBar)
        // Every rating change is handled immediately; fromUser is passed through but not checked.
        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { _, rating, fromUser ->
                onStarRatingChanged(rateDialog, rating, fromUser)
            }
        laterBtn.setOnClickListener { view ->
            onRemindLaterClicked(rateDialog, view)
        }
        noThanksBtn.setOnClickListener { view ->
            onNoThanksClicked(rateDialog, view)
        }

        try {
            // Skips showing on an activity that is closing; any exception from show is printed
            // rather than thrown.
            if (!ActivityHolder.getActivity().isFinishing) {
                rateDialog.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onStarRatingChanged(
        rateDialog: AlertDialog,
        rating: Float,
        fromUser: Boolean,
    ) {
        // With the default minimum 4, a rating of 4.0 opens the store. A rating of 3.5 thanks the
        // user, dismisses the dialog and records a decline.
        val minRating = AppProperties.getInt("appirater.min", 4)
        if (rating >= minRating) {
            openPlayStore(rateDialog)
            Toast.makeText(
                rateDialog.context,
                "Please Rate on Google Play!\nPlease leave a comment... Thanks!",
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            Toast.makeText(rateDialog.context, "Thanks for your feedback!", Toast.LENGTH_LONG)
                .show()
            rateDialog.dismiss()
            declineToRate()
        }

        // Save the rating locally
        val thisRating = java.lang.String.format("%.0f", rating)
        AppProperties.setString("starRating", thisRating)
        setLastRateTime()
    }

    private fun onRemindLaterClicked(rateDialog: AlertDialog, view: View) {
        // Restarts the snooze, so the prompt can return after TIME_BEFORE_REMINDING days.
        reminderRequestDate = Date() // Reset Reminder timer
        saveState()
        rateDialog.dismiss()
    }

    private fun onNoThanksClicked(rateDialog: AlertDialog, view: View) {
        // The decline lasts until trackLaunchInternal sees a different version.
        declineToRate()
        rateDialog.dismiss()
    }

// ==================== RATING FLOW CONFIGURATION ====================

    private fun getLastRateTime() = AppProperties.getString("Appirater.lastRateTime")

    /**
     * With the default 15 days: 15 × 86,400,000 = 1,296,000,000 ms.
     */
    private fun getTimeUntilRate() = DAYS_UNTIL_PROMPT_SINCE_LAST_RATE * (24 * 60 * 60 * 1000L)


// ==================== MAIN RATING LOGIC ====================

    private fun shouldShowPrompt(): Boolean {

        // Logs the full condition snapshot on every check.
        Log.i("APPIRATER", getRatingConditions())

        var timeSinceLastRate: Long = 0
        val curTime = Date()

        // Check to see if Play Rating dialog shown too recently
        if (AppProperties.getBoolean("Appirater.checkLastRateTimeTooSoon", true)) {

            val lastStarRating = AppProperties.getString("starRating")
            var lastRateTime = getLastRateTime()

            // A star rating saved without a timestamp is stamped now. The window then starts now,
            // and this check returns false.
            if (lastStarRating != null && lastRateTime == null) {
                // if been in store previously, may need to initialize lastRatingTime
                setLastRateTime()
                lastRateTime = getLastRateTime()
            }

            if (lastRateTime != null) {
                try {
                    // An unparsable timestamp skips the window check and moves on to the other
                    // conditions.
                    timeSinceLastRate = curTime.time - lastRateTime.toLong()
                    if (timeSinceLastRate < getTimeUntilRate()) {
                        return false
                    }
                } catch (ignore: NumberFormatException) {
                    ignore.printStackTrace()
                }
            }
        }

        // firstUseDate is normally set by trackLaunchInternal; null blocks the prompt.
        var thisDate = firstUseDate ?: return false
        // With the default DAYS_UNTIL_PROMPT of 0, this check always passes.
        if (curTime.time - thisDate.time < DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L) {
            return false
        }

        if (useCount < USES_UNTIL_PROMPT) {
            return false
        }

        if (sigEventCount < SIG_EVENTS_UNTIL_PROMPT) {
            return false
        }

        if (declinedToRate) {
            return false
        }

        if (ratedCurrentVersion) {
            return false
        }

        // Without a pending snooze the prompt is due; otherwise the full reminder period must have
        // passed since the later button.
        thisDate = reminderRequestDate ?: return true
        return (curTime.time - thisDate.time >= TIME_BEFORE_REMINDING * 24 * 60 * 60 * 1000L)
    }

    // ==================== PREFERENCE PERSISTENCE ====================

    private fun saveState() {
        val resources = context.resources
        val ratePreferences = context.getSharedPreferences(context.packageName, 0)
        // Null dates are stored as -1, which loadState turns back into null.
        val editor = ratePreferences.edit().putLong(
            "APPIRATER_FIRST_USE_DATE", firstUseDate?.time ?: -1L
        )
            .putLong("APPIRATER_REMINDER_REQUEST_DATE", reminderRequestDate?.time ?: -1L)
            .putInt("APPIRATER_USE_COUNT", useCount)
            .putInt("APPIRATER_SIG_EVENT_COUNT", sigEventCount)
            .putInt("APPIRATER_CURRENT_VERSION", currentVersion)
            .putBoolean("APPIRATER_RATED_CURRENT_VERSION", ratedCurrentVersion)
            .putBoolean("APPIRATER_DECLINED_TO_RATE", declinedToRate)
        // apply writes asynchronously; the preferences object returns the new values right away.
        editor.apply()
    }

// ==================== TIME & VERSION METHODS ====================

    private fun setLastRateTime() {
        // Stored as epoch milliseconds in a string, which readers parse with toLong.
        AppProperties.setString("Appirater.lastRateTime", "" + Date().time)
    }

// ==================== ALERT & UI METHODS ====================

    private fun showFeedbackDialog() {

        // A new fragment is created on each call and added under the tag "show".
        val dialog: DialogFragment = FeedbackFragment()
        val activity = ActivityHolder.getActivity()
        val fm = activity.supportFragmentManager
        // Only show while the fragment manager state is not yet saved
        if (!fm.isStateSaved) {
            dialog.show(fm, "show")
        }
    }

    private fun requestPlayReview() {
        // A new manager is created per request, bound to the currently held activity.
        val manager: ReviewManager = ReviewManagerFactory.create(ActivityHolder.getActivity())
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            onReviewInfoReady(manager, task)
        }
    }

    private fun onReviewInfoReady(manager: ReviewManager, task: Task<ReviewInfo>) {
        // Record the time so the prompt is not repeated too soon
        setLastRateTime()
        if (task.isSuccessful) {
            val reviewInfo = task.result
            // Play decides whether the review card actually appears; the task only reports that
            // the flow ended.
            val flow: Task<Void> = manager.launchReviewFlow(ActivityHolder.getActivity(), reviewInfo)
            flow.addOnCompleteListener { task2 -> onReviewFlowFinished(task2) }
        }
    }

    /**
     * The Play library does not report whether a review was written, so nothing depends on this
     * result.
     */
    private fun onReviewFlowFinished(task: Task<*>) {
        // Nothing to do once the review flow has completed
    }

// ==================== PLAY STORE & RATING SUBMISSION ====================

    protected fun openPlayStore(rateDialog: Dialog) {
        val defaultMarketUrl = String.format("market://details?id=%s", context.packageName)
        val marketUrl = AppProperties.getStringOrDefault("appirater.MARKET_URL", defaultMarketUrl)
        val uri = Uri.parse(marketUrl)
        val intent = Intent(Intent.ACTION_VIEW).setData(uri)
        try {
            // When no app can open the link, the dialog closes without marking the version as
            // rated.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("APPIRATER", "No activity can open the store link", e)
            rateDialog.dismiss()
            return
        }

        // The version is marked rated only after the store activity started.
        ratedCurrentVersion = true
        saveState()
        rateDialog.dismiss()
    }

    protected fun declineToRate() {
        // Saved at once, so the flag survives a restart.
        declinedToRate = true
        saveState()
    }

    /**
     * Builds the diagnostic text logged by shouldShowPrompt. timeSinceLastRate stays 0 when no
     * timestamp exists or it cannot be parsed.
     */
    fun getRatingConditions(): String {
        var timeSinceLastRate: Long = 0
        val lastRateTimeStamp = getLastRateTime()
        if (lastRateTimeStamp != null) {
            try {
                timeSinceLastRate = Date().time - lastRateTimeStamp.toLong()
            } catch (ignore: NumberFormatException) {
                ignore.printStackTrace()
            }
        }

        val ratingConditionsSb = StringBuilder().append("Rating conditions")
            .append(" mUseCount:").append(useCount)
            .append(" \nmSignificantEventCount:").append(sigEventCount)
            .append(" \nmCurrentVersion:").append(currentVersion)
            .append(" \nmRatedCurrentVersion:").append(ratedCurrentVersion)
            .append(" \nmDeclinedToRate:").append(declinedToRate)
            .append(" \ntimeSinceLastRate:").append(timeSinceLastRate)
            .append(" \ngetTimeUntilRate:").append(getTimeUntilRate())
            .append(" \nDAYS_UNTIL_PROMPT:").append(DAYS_UNTIL_PROMPT)
            .append(" \nUSES_UNTIL_PROMPT:").append(USES_UNTIL_PROMPT)
            .append(" \nSIG_EVENTS_UNTIL_PROMPT:").append(SIG_EVENTS_UNTIL_PROMPT)
        return ratingConditionsSb.toString()
    }

}
