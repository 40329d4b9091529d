/*
 * Reads a block of text aloud by splitting it into lines, rendering each line to a WAV file with
 * the platform TextToSpeech engine and feeding those files as media items to a Media3 MediaBrowser
 * bound to PlaybackService. startSpeaking resets the queue, connects a MediaController, splits the
 * text and hands off to a background loop that synthesizes one line at a time and adds it to the
 * browser on the main thread, keeping at most maxQueueSize items queued. Each automatic or seek
 * transition removes the head item, deletes its file and restarts the loop, so the queue refills
 * as lines play. queueGeneration lets an in-flight loop notice that the queue was cleared, and
 * PlayerState changes are reported through StateListener.
 */
package com.fennevel

import android.content.ComponentName
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.core.ActivityHolder
import app.core.CollectionUtils
import app.feed.AppProperties
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PlaybackController {
    // serializes runs of the line synthesis loop
    private val lock = kotlin.Any()

    /**
     * Maps each media id (title plus line index) to its synthesized WAV file, so queueMoreItems
     * can delete the file once its item leaves the queue.
     */
    private val fileCache: MutableMap<String, File> = LinkedHashMap()
    /**
     * Assigned once by initBrowser during construction; the browser property reads it and yields
     * null until the connection completes.
     */
    private lateinit var browserFuture: ListenableFuture<MediaBrowser>
    private var title: String? = null
    /**
     * Set by startSpeaking after splitting and trimming; null until the first successful call.
     */
    private var lines: List<String>? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Index into lines of the next line to synthesize; reset to 0 by startSpeaking and
     * cleanupQueue and advanced inside the loop's main-thread block.
     */
    private var queueIndex: Int = 0
    // Advanced on the main thread each time the queue is cleared.
    private var queueGeneration: Int = 0

    /**
     * Created lazily by getTts and then reused.
     */
    private var textToSpeech: TextToSpeech? = null

    enum class PlayerState {
        Stopped,
        Playing,
        Paused
    }

    // called with the old state and the new state
    fun interface StateListener {
        /**
         * Invoked from setState only when the state actually changes, inside its synchronized
         * block, on whichever thread called setState.
         */
        fun onStateChanged(old: PlayerState, new: PlayerState)
    }

    private var stateListener: StateListener? = null
    fun setStateListener(listener: StateListener?) {
        stateListener = listener
    }

    private var state: PlayerState = PlayerState.Stopped

    private val isPaused: Boolean
        get() = state == PlayerState.Paused

    val isPlaying: Boolean
        get() = state == PlayerState.Playing

    private val isStopped: Boolean
        get() = state == PlayerState.Stopped

    /**
     * With a null list the count is 0, so this is false; with 3 lines and queueIndex 3 it is also
     * false.
     */
    private val hasMoreLines: Boolean
        get() {
            val l = lines
            return queueIndex < (l?.size ?: 0)
        }

    /**
     * Calling getTts inside the log message creates the engine at construction, giving it time to
     * initialize before the first synthesis; initBrowser starts the asynchronous connection.
     */
    init {
        Log.i("PausableTTSExo", "init: ${getTts()}")
        initBrowser()
    }

    /**
     * Attaches a listener that only logs; if the controller future is not done yet, nothing is
     * attached.
     */
    private fun attachController() {
        val controller = controller
        if (controller == null) {
            Log.i("PausableTTSExo", "setController: controller is null")
            return
        }
        controller.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                Log.i("PausableTTSExo", "onMediaItemTransition: $mediaItem reason $reason")
            }

            override fun onTracksChanged(tracks: Tracks) {
                Log.i("PausableTTSExo", "onTracksChanged: $tracks")
            }
        })
    }

    /**
     * Returns false for a null text or title, but the title is stored first either way; otherwise
     * it returns true as soon as setup starts, before any line is synthesized.
     */
    fun startSpeaking(text: String?, title: String?): Boolean {
        this.title = title
        if (text == null || title == null) {
            Log.i("PausableTTSExo", "startSpeaking: text or title null $text $title")
            return false
        }

        log("startSpeaking browser:${browser}")

        // Setting Stopped runs cleanupQueue and releases the previous controller future, and
        // notifies the listener if the state was Playing or Paused.
        setState(PlayerState.Stopped)

        // this removes the current play queue
        browser?.stop()
        browser?.clearMediaItems()
        // Reset here as well because cleanupQueue returns early while the browser is still
        // connecting.
        queueIndex = 0

        val sessionToken =
            SessionToken(
                StockSpyApp.instance,
                ComponentName(StockSpyApp.instance, PlaybackService::class.java)
            )
        controllerFuture = MediaController.Builder(StockSpyApp.instance, sessionToken).buildAsync()
        // With the direct executor this block runs on the thread that completes the future, so
        // lines is assigned then, not when startSpeaking returns.
        controllerFuture!!.addListener({
            attachController()

            // Put a line break after a two-character word ending with `.` before splitting
            var label = text.replace("(\\w{2}\\.)(\\s)".toRegex(), "$1\n$2")

            // The pattern needs no word start, so any word of two or more characters before a
            // period and whitespace qualifies: "Go home. Then eat." becomes "Go home.\n Then eat."
            // and, with the default split pattern "\n", yields "Go home." and " Then eat."; the
            // splitRegex property can replace that pattern.
            var lines =
                label.split(
                    AppProperties.getProperty_defaultValue(
                        "PausableTextToSpeech.splitRegex",
                        "\n"
                    ).toRegex()
                )
            // remove trailing empty lines
            lines = lines.dropLastWhile { it.isEmpty() }
            // Trimming and dropping blank entries turns " Then eat." into "Then eat." and removes
            // empty paragraphs, so line indexes and progress labels count only spoken lines.
            val trimmed = CollectionUtils.map(lines.toMutableList()) { s -> (s as String).trim() }
            val nonEmpty = CollectionUtils.filter(trimmed) { s -> (s as String).isNotEmpty() }

            @Suppress("UNCHECKED_CAST")
            this.lines = ArrayList(nonEmpty as Collection<String>)

            log("startSpeaking queueLines")

            // Synthesis waits for the browser connection and is started from the main executor.
            browserFuture.addListener(
                { this.scheduleQueueLines() },
                ContextCompat.getMainExecutor(StockSpyApp.instance)
            )
        }, MoreExecutors.directExecutor())

        return true
    }

    /**
     * Called by startSpeaking and queueMoreItems; the lock keeps a second run waiting until the
     * current loop ends, and it then continues from queueIndex.
     */
    private fun scheduleQueueLines() {
        StockSpyApp.instance.executeAsync {
            synchronized(lock) { synthesizeQueuedLines() }
        }
    }

    /**
     * Each pass takes the next line on the main thread, synthesizes it on this thread and adds it
     * to the browser on the main thread; the loop ends when the browser is missing, the queue is
     * full, the generation changed, the lines run out or synthesis fails.
     */
    private fun synthesizeQueuedLines() {
        val totalCount = lines?.size ?: 0
        // -1 means the generation has not been captured; the first main-thread pass records the
        // current queueGeneration.
        var generation = -1
        while (true) {
            val b = browser
            if (b == null) {
                Log.e(
                    "PausableTTSExo",
                    "queueLines: this shouldn't happen queue should only call once browser is read"
                )
                break
            }

            var line: String? = null
            var lineIndex = 0

            // ensure we handle all queue + lines manipulation on the main thread
            // to avoid synchronization bugs
            val enqueueLatch = CountDownLatch(1)
            ActivityHolder.getActivity().runOnUiThread {
                try {

                    // At maxQueueSize items (default 5) the early return leaves line null and ends
                    // the loop; queueMoreItems restarts it after an item is removed.
                    if (b.getMediaItemCount() >= maxQueueSize) {
                        Log.i(
                            "PausableTTSExo",
                            "queueLines: mediaItemCount:${b.getMediaItemCount()} max:${maxQueueSize}"
                        )
                        return@runOnUiThread
                    }

                    // Once cleanupQueue has bumped the generation, this loop stops taking lines,
                    // even from a newly set list.
                    if (generation == -1) {
                        generation = queueGeneration
                    } else if (generation != queueGeneration) {
                        return@runOnUiThread
                    }

                    val l = lines
                    if (l == null || !hasMoreLines) {
                        Log.i(
                            "PausableTTSExo",
                            "queueLines: queueIndex >= lines.size"
                        )
                        return@runOnUiThread
                    }

                    lineIndex = queueIndex
                    queueIndex++
                    line = l[lineIndex]

                    log("queueLines synthesizeToFile ${line}")
                } finally {
                    // Counting down in finally releases the waiting thread on every early return
                    // or exception.
                    enqueueLatch.countDown()
                }
            }
            // Blocks this thread until the main-thread block finishes, so line and lineIndex hold
            // its results when read below.
            enqueueLatch.await()

            if (line == null) {
                Log.i("PausableTTSExo", "queueLines: no line available")
                break
            }

            val index = lineIndex
            // Copied into a val because line is a captured var that the later lambda cannot
            // smart-cast.
            val text = line!!
            val file = synthesizeToFile2(
                text,
                index
            )
            // Null on engine failure or after the five-second wait; the loop ends and the
            // remaining lines wait for the next scheduling.
            if (file == null) {
                Log.i("PausableTTSExo", "queueLinesOnThread: couldn't synth file")
                break
            }

            Log.i(
                "PausableTTSExo",
                "queueLinesOnThread: synthed file now sending to browser queue on main thread"
            )

            // For lineIndex 0 with three lines this gives "(1/3)"; totalCount is taken when the
            // loop starts.
            val lineProgress: String = "(${lineIndex + 1}/$totalCount)"
            ActivityHolder.getActivity().runOnUiThread {

                // For title "News" and index 2 the id is "News2".
                val id = title + index
                // A queue cleared since the loop started makes this file stale, so it is neither
                // cached nor added.
                if (generation != queueGeneration) return@runOnUiThread
                // save in cache
                fileCache[id] = file

                // The later setArtist(title) replaces the earlier artist value in the builder.
                val metadata =
                    MediaMetadata.Builder().setArtist("StockSpy").setDisplayTitle(lineProgress + " " + line)
                        .setArtist(title).setSubtitle(text).build()
                val item = MediaItem.Builder().setMediaId(id).setMediaMetadata(metadata)
                    .setUri(Uri.fromFile(file)).build()
                b.addMediaItem(item)

                log("browser.mediaItemCount ${b.getMediaItemCount()}")

                // Only an item added while Stopped starts playback; while Playing or Paused, items
                // are just appended.
                if (!isPlaying && !isPaused) {
                    setState(PlayerState.Playing)
                    playDelayed(delayBeforePlayingMs.toLong())
                }
            }

        }
    }

    /**
     * Plays from the queue after the given delay.
     *
     * @param delayMs the delay in milliseconds
     */
    fun playDelayed(delayMs: Long) {
        // A Handler built without a Looper uses the current thread's; from the loop's main-thread
        // block, play runs on the main thread after the delay (default 200 ms).
        Handler().postDelayed({
            log("queueLines playFromQueue")

            playFromQueue()
        }, delayMs)
    }

    fun resume(): Boolean {
        // playFromQueue does nothing on an empty queue, yet the state still becomes Playing and
        // true is returned.
        playFromQueue()
        setState(PlayerState.Playing)
        return true
    }

    fun pause(): Boolean {
        val b = browser
        if (b == null) {
            Log.i("PausableTTSExo", "pause: browser not initialized!")
        }
        // The state becomes Paused even when the browser is not connected; the browser later
        // reports through onIsPlayingChanged as well.
        setState(PlayerState.Paused)
        b?.pause()
        return true
    }

    fun stop(): Boolean {
        val b = browser
        if (b == null) {
            Log.i("PausableTTSExo", "pause: browser not initialized!")
        }
        Log.i("PausableTTSExo", "stop: ")
        b?.stop()
        // Stopped clears the queue, resets queueIndex, bumps the generation and releases the
        // controller future.
        setState(PlayerState.Stopped)
        return true
    }

    private fun setState(newState: PlayerState) {
        // Shares the monitor with the block in queueMoreItems, so its empty-queue check and this
        // transition do not interleave.
        synchronized(this) {
            Log.i("PausableTTSExo", "setState: $newState")
            val old = state
            state = newState
            // Cleanup runs on every Stopped call, even when the state was already Stopped.
            if (newState === PlayerState.Stopped) {
                cleanupQueue()
                if (controllerFuture != null) {
                    MediaController.releaseFuture(controllerFuture!!)
                }
            }
            if (state !== old) {
                if (stateListener != null) {
                    stateListener!!.onStateChanged(old, newState)
                }
            }
        }
    }

    private fun synthesizeToFile2(line: String, index: Int): File? {
        val utteranceId = "ssTTS:${index}"
        val outputPath =
            "${StockSpyApp.instance.cacheDir}/StockSpy-tts${index}.wav"
        val outputFile = File(outputPath)
        // An existing read-only file from an earlier run is made writable so the engine can
        // overwrite it.
        if (outputFile.exists() && !outputFile.canWrite()) {
            outputFile.setWritable(true)
        }

        // Set an OnUtteranceProgressListener to monitor the synthesis progress
        val ms = CountDownLatch(1)
        var success = false
        // The listener is replaced on every call, which works because the synthesis loop runs
        // under lock, one line at a time.
        getTts().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {
                            Log.i("PausableTTSExo", "onStart: synth wav $outputPath");
                        }

                        override fun onDone(utteranceId: String?) {
                            Log.i("PausableTTSExo", "onDone: synth wav $outputPath");

                            success = true
                            ms.countDown()
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            Log.i("PausableTTSExo", "onError: synth wav $outputPath");

                            success = false
                            ms.countDown()
                        }
                    });

        // From API 21 the File overload is used; older releases take the utterance id through the
        // params map so progress callbacks fire.
        val responseCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getTts().synthesizeToFile(line, Bundle.EMPTY, outputFile, utteranceId)
        } else {
            val params = HashMap<String, String>()
            params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = utteranceId
            @Suppress("DEPRECATION")
            getTts().synthesizeToFile(line, params, outputFile.toString())
        }
        // wait at most five seconds for the synthesis to finish
        ms.await(5, TimeUnit.SECONDS)

        // Detached so a later synthesis does not report through this call's latch and flag.
        getTts().setOnUtteranceProgressListener(null)

        // Both are required: the engine accepted the request and onDone arrived within the wait.
        if (responseCode == TextToSpeech.SUCCESS && success) {
            return outputFile
        } else {
            return null
        }
    }

    /**
     * If the browser is not connected it returns before resetting queueIndex or bumping the
     * generation.
     */
    private fun cleanupQueue() {
        val b = browser
        if (b == null) {
            Log.i("PausableTTSExo", "cleanupQueue: browser not initialized!")
            return
        }

        b.clearMediaItems()
        queueIndex = 0
        // The bump makes any running synthesis loop stop and discard its current file.
        queueGeneration++
        fileCache.clear()
    }

    private val browser: MediaBrowser?
        get() = if (browserFuture.isDone) {
            browserFuture.get()
        } else {
            Log.i("PausableTTSExo", "browserFuture is not done yet!")
            null
        }

    private val controller: MediaController?
        get() = if (controllerFuture != null && controllerFuture!!.isDone) {
            controllerFuture!!.get()
        } else {
            null
        }

    private fun getTts(): TextToSpeech {
        var tts = textToSpeech
        if (tts != null) {
            return tts
        }

        tts = TextToSpeech(
            StockSpyApp.instance,
            TextToSpeech.OnInitListener { status -> Log.i("PausableTTSExo", "TextToSpeech.getTextToSpeach: status $status") })
        textToSpeech = tts

        // An unparseable rate prints the stack trace and leaves the engine's default rate.
        try {
            val rate =
                AppProperties.getProperty_defaultValue("PausableTextToSpeech.speechRate", "1.1")

            tts.setSpeechRate(rate.toFloat());
        } catch (e: NumberFormatException) {
            e.printStackTrace();
        }

        return tts
    }

    /**
     * Registered once when the browser connects; callbacks arrive on the main executor.
     */
    private fun registerPlayerListener() {
        val b = browser
        b?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // At the end of the queue stop() sets Stopped, which clears the queue.
                if (playbackState == Player.STATE_ENDED) {
                    Log.i(
                        "PausableTTSExo",
                        "onPlaybackStateChanged: ended"
                    )
                    stop()
                }
                Log.i(
                    "PausableTTSExo",
                    "onPlaybackStateChanged: " + playbackState + " isStopped: " + isStopped
                )
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // only automatic transitions and seeks advance the queue
                if ((reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ||
                            reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
                ) {
                    queueMoreItems()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.i("PausableTTSExo", "onIsPlayingChanged: $isPlaying")

                // Mirrors the player's own play and pause into state, so any non-playing report
                // becomes Paused until the ended handling sets Stopped.
                if (isPlaying) {
                    setState(PlayerState.Playing)
                } else {
                    setState(PlayerState.Paused)
                }
            }
        })
    }

    private fun initBrowser() {
        browserFuture = MediaBrowser.Builder(
            StockSpyApp.instance,
            SessionToken(
                StockSpyApp.instance,
                ComponentName(StockSpyApp.instance, PlaybackService::class.java)
            )
        ).buildAsync()

        browserFuture.addListener({
            Log.i("PausableTTSExo", "initializeBrowser: browser initialized")
            registerPlayerListener(); }, ContextCompat.getMainExecutor(StockSpyApp.instance));
    }

    /**
     * Runs after each automatic or seek transition: drops the finished head item, stops when
     * nothing is left, then refills.
     */
    private fun queueMoreItems() {
        val b = browser
        if (b == null) {
            Log.i("PausableTTSExo", "queueMoreItems: browser is null")
            return
        }

        log("queueMoreItems $state")

        // With queue [A, B, C], when A ends and B starts, A is removed and its file deleted,
        // leaving [B, C].
        if (b.getMediaItemCount() != 0) {
            val item = b.getMediaItemAt(0)
            b.removeMediaItem(0)

            // delete the file
            val file = fileCache[item.mediaId]
            val b = file?.delete()
            fileCache.remove(item.mediaId)
            Log.i("PausableTTSExo", "queueMoreItems: Cleaned up file " + b + " path:" + file)
        }

        synchronized(this) {
            // Only a Playing or Paused controller whose queue is now empty switches to Stopped;
            // while Stopped nothing changes here.
            if (!isStopped) {
                if (b.getMediaItemCount() > 0) {
                    if (isPaused) {
                        Log.i("PausableTTSExo", "queueMoreItems: paused")
                    } else {
                        Log.i(
                            "PausableTTSExo",
                            "mediaAutoTransitionQueueMoreItems: playing next in queue"
                        )
                    }
                } else {
                    setState(PlayerState.Stopped)
                }
            }
        }

        // Restarts the synthesis loop so the freed slot is filled from queueIndex.
        scheduleQueueLines()
    }

    private fun playFromQueue() {
        val b = browser
        if (b == null) {
            Log.i("PausableTTSExo", "playFromQueue: browser not initialized!")
            return
        }

        val mediaItemCount = b.getMediaItemCount()
        Log.i("PausableTTSExo", "playFromQueue: playing $b items $mediaItemCount")

        // An empty queue returns without calling play.
        if (b.getMediaItemCount() == 0) return
        b.play()
    }

    companion object {

        /**
         * Both values are read once, when the companion object is initialized.
         */
        private val delayBeforePlayingMs =
            AppProperties.getInt("PausableTextToSpeech.delayBeforePlayingFile", 200)
        private val maxQueueSize = AppProperties.getInt("PausableTextToSpeech.maxQueueSize", 5)

        private fun log(message: String) {
            Log.i("PausableTTSExo", message)
        }
    }
}
