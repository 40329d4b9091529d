/*
 * Wraps one InMobi banner for a single placement id so that the ad chooser can request, show and
 * destroy it through the AdRequester, AdDisplayer and Destroyable interfaces. Construction builds
 * the banner and attaches a listener. That listener forwards load results to the AdResultCallback
 * most recently given to requestAdFill. Construction also registers two app-lifecycle observers on
 * the shared EventBus. A caller calls requestAdFill, then displayAd with a ViewGroup after filled,
 * and finally destroy. registerProvider publishes a factory under the key "inmobi" that builds
 * loaders from explicit, fallback or configured unit ids.
 */
package com.fennevel.ads

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.google.android.gms.ads.AdSize
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

import app.chart.ui.DensityUtil

import com.fennevel.StockSpyApp
import app.core.JsonConverter
import app.core.Event
import app.core.EventBus
import app.core.Listener

import app.format.Destroyable

import app.feed.AppProperties

/**
 * unitId must be a decimal string that fits in a Long, because init converts it with toLong and
 * throws NumberFormatException otherwise; a null context throws NullPointerException at the !! in
 * init.
 */
class InmobiAdLoader(context: Context?, unitId: String, adSize: AdSize?) : AdRequester, AdDisplayer, Destroyable {
    private val banner: InMobiBanner
    private val adUnitId: String
    /**
     * Set by requestAdFill and read by the banner listener; while it is null, load events are only
     * logged.
     */
    private var callback: AdResultCallback? = null
    /**
     * Both listeners are kept as fields so that destroy can pass removeObserver the same instances
     * that init passed to addObserver.
     */
    private val backgroundListener: Listener
    private val foregroundListener: Listener
    private fun onAppBackground(n: Event) {
        Log.i("InmobiAL", "Inmobi adView.pause()")
    }

    private fun onAppForeground(n: Event) {
        Log.i("InmobiAL", "Inmobi adView.resume()")
    }

    /**
     * Undoes the two observer registrations made in init, using the same listeners and
     * notification names, then destroys the banner.
     */
    override fun destroy() {
        if (backgroundListener != null) EventBus.getInstance()
            .removeObserver(backgroundListener, "ApplicationDidEnterBackgroundNotification", null)
        if (foregroundListener != null) EventBus.getInstance()
            .removeObserver(foregroundListener, "ApplicationWillEnterForegroundNotification", null)
        if (banner != null) {
            banner!!.destroy()
        }
    }

    /**
     * The cast throws ClassCastException unless v is a ViewGroup; v is cleared, made visible and
     * filled with a new RelativeLayout holding the banner at its top, centred horizontally.
     */
    override fun displayAd(v: View) {
        val ll = v as ViewGroup
        ll.removeAllViews()
        ll.visibility = View.VISIBLE
        // detach the banner from any container it was shown in before
        val parent = if (banner != null) banner!!.parent else null
        // A View can have only one parent, so addView below would throw IllegalStateException if
        // the banner were still attached; clearing the old parent also removes any siblings it
        // had.
        if (parent is ViewGroup) {
            parent.removeAllViews()
        }
        val container = RelativeLayout(ll.context)
        // The box is 320x50 dp in pixels plus one pixel each way; for example, if dpToPx(320f)
        // returns 960.0 the width is 961, and 150.0 for 50 dp gives a height of 151.
        val lp = RelativeLayout.LayoutParams(
            DensityUtil.dpToPx(320f).toInt() + 1,
            DensityUtil.dpToPx(50f).toInt() + 1
        )
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        container.addView(banner, lp)
        ll.addView(container, LinearLayout.LayoutParams(-1, -1))
    }

    fun getUnitId(): String {
        return adUnitId
    }

    /**
     * The callback is stored before load so that the listener's results reach it; a later call
     * replaces it, so only the latest callback is notified. The 320x50 size matches the box used
     * in displayAd.
     */
    override fun requestAdFill(callback: AdResultCallback) {
        this.callback = callback
        if (banner != null) {
            banner!!.setBannerSize(320, 50)
        }
        if (banner != null) {
            banner!!.load()
        }
    }

    companion object {
        private val testDeviceKey: String? = AppProperties.getString("Ad.testDevice")
        /**
         * Re-read and parsed from AppProperties on every access, defaulting to a one-element JSON
         * array; the unchecked cast assumes the JSON holds strings.
         */
        internal val units: List<String>?
            get() = JsonConverter.parse(AppProperties.getProperty_defaultValue("Inmobi.units", "[\"0000000000000\"]")) as List<String>?

        @JvmStatic
        fun registerProvider() {
            AdDisplayChooser.addAdRequesterProvider("inmobi",
                object : AdDisplayChooser.AdRequesterProvider {
                    override fun getRequester(size: AdSize?, unitId: String?): AdRequester {
                        var uid = unitId
                        // A null unitId falls back to the inmobiFallback property, or to the
                        // literal default when that property is absent.
                        if (uid == null) uid =
                            AppProperties.getProperty_defaultValue("AdDisplayChooser.inmobiFallback", "0000000000000")
                        return InmobiAdLoader(StockSpyApp.getInstance(), uid!!, size)
                    }

                    override fun getFallbackUnit(size: AdSize): AdRequester {
                        return InmobiAdLoader(
                            StockSpyApp.getInstance(),
                            AppProperties.getProperty_defaultValue("AdDisplayChooser.inmobiFallback", "0000000000000"),
                            size
                        )
                    }

                    // Creates one loader per configured id, in list order; a null parse result
                    // gives an empty list. Each loader subscribes its own observers, so every
                    // returned requester needs destroy.
                    override fun getUnits(size: AdSize): List<AdRequester> {
                        val units: MutableList<AdRequester> = ArrayList()
                        val unitIds: List<String>? = InmobiAdLoader.units
                        if (unitIds == null) return units
                        for (unit in unitIds) {
                            units.add(InmobiAdLoader(StockSpyApp.getInstance(), unit, size))
                        }
                        return units
                    }
                })
        }
    }

    init {
        this.adUnitId = unitId
        banner = InMobiBanner(context!!, unitId.toLong())
        // Both onAdLoadSucceeded overloads report filled, and both onAdLoadFailed and
        // onAdFetchFailed report noFill.
        banner.setListener(object : BannerAdEventListener() {
            override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner) {
                Log.i("InmobiAL", "onAdLoadSucceeded: ")
                if (callback != null) callback!!.filled(this@InmobiAdLoader)
            }

            override fun onAdLoadFailed(
                inMobiBanner: InMobiBanner,
                inMobiAdRequestStatus: InMobiAdRequestStatus
            ) {
                Log.i(
                    "InmobiAL",
                    "onAdLoadFailed: " + inMobiAdRequestStatus.message + " status:" + inMobiAdRequestStatus.statusCode
                )
                if (callback != null) callback!!.noFill()
            }

            override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
                Log.i("InmobiAL", "onAdDisplayed: ")
            }

            override fun onAdDismissed(inMobiBanner: InMobiBanner) {
                Log.i("InmobiAL", "onAdDismissed: ")
                // The banner's dismissal is passed on as adClosed.
                if (callback != null) callback!!.adClosed()
            }

            override fun onAdClicked(inMobiBanner: InMobiBanner, data: Map<Any?, Any?>?) {
                Log.i("InmobiAL", "onAdClicked: $data")
            }

            override fun onUserLeftApplication(inMobiBanner: InMobiBanner) {
                Log.i("InmobiAL", "onUserLeftApplication: ")
            }

            override fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
                Log.i("InmobiAL", "onAdFetchSuccessful: $adMetaInfo")
            }

            override fun onAdFetchFailed(
                inMobiBanner: InMobiBanner,
                inMobiAdRequestStatus: InMobiAdRequestStatus
            ) {
                Log.i("InmobiAL", "onAdFetchFailed: ")
                if (callback != null) callback!!.noFill()
            }

            override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
                Log.i("InmobiAL", "onAdLoadSucceeded: $adMetaInfo")
                if (callback != null) callback!!.filled(this@InmobiAdLoader)
            }

            override fun onRequestPayloadCreated(payload: ByteArray?) {
                Log.i("InmobiAL", "onRequestPayloadCreated:$payload")
            }

            override fun onRequestPayloadCreationFailed(inMobiAdRequestStatus: InMobiAdRequestStatus) {
                Log.i(
                    "InmobiAL",
                    "onRequestPayloadCreationFailed:"
                )
            }
        })
        backgroundListener = Listener { n -> onAppBackground(n) }
        foregroundListener = Listener { n -> onAppForeground(n) }
        // These subscriptions stay active until destroy removes them under the same two
        // notification names.
        EventBus.getInstance()
            .addObserver(backgroundListener, "ApplicationDidEnterBackgroundNotification", null)
        EventBus.getInstance()
            .addObserver(foregroundListener, "ApplicationWillEnterForegroundNotification", null)
    }
}
