/*
 * Requests an ad for one slot index from several ad network groups at once and hands the caller
 * the first displayer that fills. The groups are built lazily on the first request, one
 * AdRequesterStatus per entry of a config list that comes from AppProperties or from a built-in
 * JSON default. Each request gets its own RequestSetStatus, and every group that is not already
 * busy is asked to fill through a WrapperAdResult. That wrapper delivers the first fill and parks
 * any later fill in readyToFill under the slot index, so the next request for that index is
 * answered from there without a network call. The caller hears noFill only when every group has
 * either failed or been skipped for that request.
 */
package com.fennevel.ads

import android.util.Log
import app.core.ActivityHolder
import app.core.JsonConverter
import app.feed.AppProperties
import com.google.android.gms.ads.AdSize

/**
 * adSize is given to every loader that loadRequesters builds. useFallback is copied onto each
 * group before it requests, and when true it turns off preload wrapping.
 */
class ComboAdRequester(private var adSize: AdSize, val useFallback: Boolean)  {
    private val logTag = "ComboAdRequester"
    /**
     * Counts the requests that reach the cache check, including those answered from readyToFill;
     * it is used only as the request number in logs.
     */
    private var requestSerial = 0
    /**
     * Filled by loadRequesters. It is read in requestAdFill and in WrapperAdResult.noFill as the
     * total number of groups that a no-fill count must reach.
     */
    var requesters = mutableListOf<AdRequesterStatus>()
    /**
     * Keyed by slot index. It holds a group whose displayer arrived after another group had
     * already answered the request. WrapperAdResult writes it while synchronized on this object,
     * and requestAdFill reads and removes entries under the same lock.
     */
    var readyToFill = mutableMapOf<Int,AdRequesterStatus>()

    init {
        Log.i(logTag, "Init Combo: ")
    }

    private fun loadRequesters() {
        // Maps the config value "t" to a factory that takes one ad unit id. The first five
        // factories dereference the current activity with !!, so they throw if there is none. The
        // last one can return null, and that id is then skipped.
        val typeToAdRequester: Map<String, (id: String) -> AdRequester?> = mapOf(
            "admob" to  {id -> AdmobAdLoader(ActivityHolder.getActivity()!!, id, adSize)},
            "fb" to  {id -> FacebookAdLoader(ActivityHolder.getActivity()!!, id, adSize)},
            "smaato" to  {id -> SmaatoAdLoader(ActivityHolder.getActivity()!!, id, adSize)},
            "pubmatic" to  {id -> PubmaticAdLoader(ActivityHolder.getActivity()!!, id, adSize)},
            "applovin" to  {id -> ApplovinAdLoader(ActivityHolder.getActivity()!!, id, adSize)},
            "adcolony" to  {id -> AdDisplayChooser.getAdRequesterProvider("adcolony")?.getRequester(adSize, id)},
        )

        // If the property is missing or is not a list, the built-in default below is parsed
        // instead; the element casts are unchecked.
        var config = AppProperties.getObject("ComboAdRequester.config.v2") as? List<Map<String, Any?>>
        if (config == null) {
            // The default has three groups, each with five ids in "order" and a fallback "f" that
            // repeats the last id; only the second group sets preload.
            config = JsonConverter.deserialize(
                """[
    {"t":"admob", "f":"ADMOB_AD_UNIT_5", "order":
        [
            "ADMOB_AD_UNIT_1",
            "ADMOB_AD_UNIT_2",
            "ADMOB_AD_UNIT_3",
            "ADMOB_AD_UNIT_4",
            "ADMOB_AD_UNIT_5",
        ]
    },
    {"preload":true, "t":"applovin", "f":"APPLOVIN_AD_UNIT_5", "order":
        [
            "APPLOVIN_AD_UNIT_1", 
            "APPLOVIN_AD_UNIT_2", 
            "APPLOVIN_AD_UNIT_3", 
            "APPLOVIN_AD_UNIT_4",
            "APPLOVIN_AD_UNIT_5"
        ]
    },
    {"t":"smaato", "f":"SMAATO_AD_SPACE_5", "order":[
        "SMAATO_AD_SPACE_1",
        "SMAATO_AD_SPACE_2",
        "SMAATO_AD_SPACE_3",
        "SMAATO_AD_SPACE_4",
        "SMAATO_AD_SPACE_5",
    ]}                    
]"""
            ) as? List<Map<String, Any?>>
            Log.i(logTag, "config: ${config}")
        }

        // Entries without "order" or "t", or with an unknown type, are dropped; "f" and "preload"
        // are optional.
        for (configItem in config ?: listOf<Map<String, Any?>>()) {
            val order = configItem["order"] as? List<String> ?: continue
            val fallbackId = configItem["f"] as? String
            val type = configItem["t"] as? String ?: continue
            val preload =  configItem["preload"] as? Boolean?
            val loadAdFunc = typeToAdRequester[type] ?: continue

            var requesters: MutableList<AdRequester> = mutableListOf()
            for (id in order) {
                val adRequester = loadAdFunc(id) ?: continue
                requesters.add(adRequester)
            }

            // Example: a preload group with five ids becomes one PreloadWrapperAdRequester that
            // owns all five loaders. The group's list then holds that same wrapper five times, so
            // the list length is unchanged.
            if (!useFallback && (preload == true)) {
                val preloader = PreloadWrapperAdRequester(requesters)

                //discard real requesters and replace with proxy to PreloadWrapperAdRequester
                val proxies: MutableList<AdRequester> = mutableListOf()
                for (i in requesters.indices) {
                    proxies.add(preloader) //just use one
                }
                requesters = proxies
            }

            // The fallback requester comes from the same factory but is kept apart from the
            // ordered list, inside AdRequesterStatus.
            var fallback: AdRequester? = null
            if (fallbackId != null) {
                fallback = loadAdFunc(fallbackId)
            }

            var requesterStatus = AdRequesterStatus(type, requesters, fallback)
            this.requesters.add(requesterStatus)
        }
    }

    fun requestAdFill(index: Int, callback: AdResultCallback?) {
        Log.i(logTag, "requestAdFill: index: ${index} requesters.size: ${requesters.size}")

        // Loading happens lazily; if the config yields no usable group, every later call tries
        // loading again.
        if (requesters.isEmpty()) {
            loadRequesters()
        }

        if (requesters.isEmpty()) {
            Log.i(logTag, "requestAdFill: no requesters, usefallback ${useFallback}")
            callback?.noFill()
            return
        }

        requestSerial += 1
        val status = RequestSetStatus(requestSerial, this)

        // This takes the same lock as WrapperAdResult, so the check and removal of a parked group
        // cannot interleave with a callback storing one.
        synchronized(this) {
            val existing = readyToFill[index]

            // The parked entry is removed even when it has no displayer; in that case the request
            // falls through to normal loading.
            if (existing != null) {
                readyToFill.remove(index)

                val requesterType = AdRequesterStatus::class.simpleName
                val filledName = existing.filledDisplayer?.let {
                    it::class.simpleName
                } ?: "UNKNOWN"
                if (existing.filledDisplayer == null) {
                    Log.i(logTag, "requestAdFill: index: ${index} filledDisplayer not available for ${requesterType}")
                } else {
                    val displayer = existing.filledDisplayer!!
                    Log.i(logTag, "requestAdFill: index: ${index} ${existing} COMBOFILL readyToFill displayer ${filledName} requester ${requesterType} ")
                    callback?.filled(displayer)
                    // Resetting the group after handing over its saved displayer lets it be
                    // requested again.
                    existing.resetInProgress()
                    return
                }
            }
        }

        //LOAD: as many as we can
        for (requesterStatus in requesters) {
            val requesterType = requesterStatus.type
            val wrapperCallback = WrapperAdResult(index, requesterType, status, requesterStatus, callback, this)

            // After more than five skips, resetInProgress runs before inProgress is checked.
            // Example: skipCount reaches 6 on the sixth skip, and the next request resets the
            // group first.
            if (requesterStatus.skipCount > 5) {
                requesterStatus.resetInProgress()
            }
            if (requesterStatus.inProgress) {
                requesterStatus.skipCount += 1
                Log.i(logTag, "requestAdFill: index: ${index} Already have an ad in progress for requester ${requesterType} skips: ${requesterStatus.skipCount}")
                // A skipped group counts as a no-fill of this request, so the caller still hears
                // noFill when no group fills.
                synchronized(this) {
                    // Example: with three groups, if two are busy and the third later reports
                    // noFill, the shared count reaches 3 and noFill fires once.
                    status.noFillCount += 1
                    if (status.noFillCount == requesters.size) {
                        callback?.noFill()
                    }
                }
                continue
            }
            // The flag is set before requesting so that overlapping calls skip this group;
            // WrapperAdResult clears it on either result.
            requesterStatus.inProgress = true
            requesterStatus.useFallback = useFallback
            Log.i(logTag, "requestAdFill: index: ${index} Requesting: ${requesterType} useFallback ${useFallback}")
            requesterStatus.requestAdFill(wrapperCallback, index)
        }
    }
}
