package com.bellatia.pomocat.audiolooper

import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class AudioLooperModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val NAME = "AudioLooper"
        private const val TAG = "AudioLooperModule"

        // Event name emitted to JS on every timer tick
        private const val TIMER_TICK_EVENT = "AudioLooperTimerTick"
    }

    // Dynamic player storage: playerId -> AudioPlayer
    private val players = mutableMapOf<String, AudioPlayer>()

    // Timer handling
    private var timerHandler: Handler? = null
    private var timerHandlerThread: HandlerThread? = null
    private var timerRunnable: Runnable? = null
    private var timerIntervalMs: Long = 1000L
    private var isTimerRunning: Boolean = false

    /** Ensure the timer handler thread is initialized. */
    private fun ensureTimerHandlerThread() {
        // A new thread is built only when none exists or the old one has quit, such as after
        // onCatalystInstanceDestroy. Otherwise startTimer reuses the same looper.
        if (timerHandlerThread?.isAlive != true) {
            timerHandlerThread = HandlerThread("AudioLooperTimerThread")
            timerHandlerThread?.start()
            // getLooper blocks until the started thread has created its looper, so the Handler is
            // never built on a null looper.
            timerHandler = Handler(timerHandlerThread!!.looper)
        }
    }

    /** Send timer tick event to JavaScript. */
    private fun sendTimerTickEvent() {
        // With no active React instance, the tick is dropped instead of emitted.
        if (reactApplicationContext.hasActiveReactInstance()) {
            val params =
                    Arguments.createMap().apply {
                        // Epoch milliseconds go in as a Double because the bridge map has no long
                        // setter, and the value is far past Int range.
                        putDouble("timestamp", System.currentTimeMillis().toDouble())
                    }
            reactApplicationContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(TIMER_TICK_EVENT, params)
        }
    }

    override fun getName(): String = NAME

    /** Load an audio file into a player slot. */
    @ReactMethod
    fun load(playerId: String, assetPath: String, promise: Promise) {
        val player = players[playerId]
        if (player == null) {
            promise.reject("PLAYER_NOT_FOUND", "Player $playerId not found")
            return
        }
        // Resolution happens in the callback. A false result rejects with LOAD_ERROR.
        player.load(assetPath) { success ->
            if (success) {
                Log.d(TAG, "Loaded: $playerId -> $assetPath")
                promise.resolve(true)
            } else {
                promise.reject("LOAD_ERROR", "Failed to load $assetPath")
            }
        }
    }

    /** Play a specific player. */
    @ReactMethod
    fun play(playerId: String, promise: Promise) {
        try {
            val player = players[playerId]
            if (player == null) {
                promise.reject("PLAYER_NOT_FOUND", "Player $playerId not found")
                return
            }
            Log.d(TAG, "🎵 Playing [$playerId]")
            player.play()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play: $playerId", e)
            promise.reject("PLAY_ERROR", e.message, e)
        }
    }

    /** Pause a specific player. */
    @ReactMethod
    fun pause(playerId: String, promise: Promise) {
        try {
            val player = players[playerId]
            if (player == null) {
                promise.reject("PLAYER_NOT_FOUND", "Player $playerId not found")
                return
            }
            Log.d(TAG, "⏸ Pausing [$playerId]")
            player.pause()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to pause: $playerId", e)
            promise.reject("PAUSE_ERROR", e.message, e)
        }
    }

    /** Stop a specific player. */
    @ReactMethod
    fun stop(playerId: String, promise: Promise) {
        try {
            val player = players[playerId]
            if (player == null) {
                promise.reject("PLAYER_NOT_FOUND", "Player $playerId not found")
                return
            }
            player.stop()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop: $playerId", e)
            promise.reject("STOP_ERROR", e.message, e)
        }
    }

    /** Set volume for a specific player. */
    @ReactMethod
    fun setVolume(playerId: String, volume: Double, promise: Promise) {
        try {
            val player = players[playerId]
            if (player == null) {
                promise.reject("PLAYER_NOT_FOUND", "Player $playerId not found")
                return
            }
            // The volume is narrowed to Float with no range check here.
            player.setVolume(volume.toFloat())
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set volume: $playerId", e)
            promise.reject("SET_VOLUME_ERROR", e.message, e)
        }
    }

    /** Create a new player slot (if it doesn't exist). */
    @ReactMethod
    fun createPlayer(playerId: String, promise: Promise) {
        try {
            // An existing id keeps its player and whatever it has loaded, and the call resolves
            // true as for a new player.
            if (players.containsKey(playerId)) {
                Log.d(TAG, "Player $playerId already exists, reusing")
                promise.resolve(true)
                return
            }
            players[playerId] = AudioPlayer(reactApplicationContext)
            Log.d(TAG, "Created player: $playerId")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create player: $playerId", e)
            promise.reject("CREATE_PLAYER_ERROR", e.message, e)
        }
    }

    /** Release a specific player. */
    @ReactMethod
    fun release(playerId: String, promise: Promise) {
        try {
            val player = players[playerId]
            if (player == null) {
                promise.reject("PLAYER_NOT_FOUND", "Player $playerId not found")
                return
            }
            // Release runs before removal. If it throws, the entry stays in the map and the call
            // rejects with RELEASE_ERROR.
            player.release()
            players.remove(playerId)
            Log.d(TAG, "Released player: $playerId")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release: $playerId", e)
            promise.reject("RELEASE_ERROR", e.message, e)
        }
    }

    /** Check if a player is currently playing. */
    @ReactMethod
    fun isPlaying(playerId: String, promise: Promise) {
        try {
            val player = players[playerId]
            if (player == null) {
                promise.reject("PLAYER_NOT_FOUND", "Player $playerId not found")
                return
            }
            promise.resolve(player.isPlaying())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check isPlaying: $playerId", e)
            promise.reject("IS_PLAYING_ERROR", e.message, e)
        }
    }

    /** Hot-swap: replace a player's source audio. */
    @ReactMethod
    fun replace(playerId: String, assetPath: String, promise: Promise) {
        try {
            val player = players[playerId]
            if (player == null) {
                promise.reject("PLAYER_NOT_FOUND", "Player $playerId not found")
                return
            }

            // Remember playback state to resume after the new source is loaded
            val wasPlaying = player.isPlaying()

            // The promise is settled inside the load callback, not when this method returns.
            player.load(assetPath) { success ->
                if (success) {
                    if (wasPlaying) {
                        player.play()
                    }
                    Log.d(TAG, "Replaced: $playerId -> $assetPath (wasPlaying: $wasPlaying)")
                    promise.resolve(true)
                } else {
                    promise.reject("REPLACE_ERROR", "Failed to replace $assetPath")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to replace: $playerId", e)
            promise.reject("REPLACE_ERROR", e.message, e)
        }
    }

    /** Emit a timer tick event to JavaScript every intervalMs milliseconds. */
    @ReactMethod
    fun startTimer(intervalMs: Int) {
        // A repeated call is ignored, and so is its interval. To change the rate, call stopTimer
        // first.
        if (isTimerRunning) {
            Log.d(TAG, "Timer already running")
            return
        }

        ensureTimerHandlerThread()
        // The JS Int is widened for postDelayed. A zero or negative value is treated as no delay,
        // so ticks repost back to back.
        timerIntervalMs = intervalMs.toLong()
        isTimerRunning = true

        val tick =
                object : Runnable {
                    override fun run() {
                        // Checked on every run so that a tick still running when stopTimer
                        // clears the flag, or when a new startTimer replaces it, stops at its
                        // next run. removeCallbacks only drops ticks that are still queued.
                        if (isTimerRunning && timerRunnable === this) {
                            sendTimerTickEvent()
                            // Reposting after the emit makes the gap the interval plus the emit
                            // time. With 1000 ms, ticks land a little after 1000, 2000 and so on,
                            // not on exact multiples.
                            timerHandler?.postDelayed(this, timerIntervalMs)
                        }
                    }
                }
        timerRunnable = tick
        // The first tick runs right away, not after one interval.
        timerHandler?.post(tick)
        Log.d(TAG, "Timer started with interval: ${timerIntervalMs}ms")
    }

    /** Stop event-based timer */
    @ReactMethod
    fun stopTimer() {
        // The flag is cleared before the callbacks are removed, so a tick that is running on the
        // timer thread at this moment sees false at its next run and does not post again.
        isTimerRunning = false
        timerRunnable?.let { timerHandler?.removeCallbacks(it) }
        timerRunnable = null
        Log.d(TAG, "Timer stopped")
    }

    /** Check if timer is running */
    @ReactMethod
    fun isTimerRunning(promise: Promise) {
        promise.resolve(isTimerRunning)
    }

    // No-op listener hooks for the JS event emitter
    @ReactMethod fun addListener(eventName: String) {}

    @ReactMethod fun removeListeners(count: Int) {}

    /**
     * Order matters here. The timer stops first, then its thread quits, then every player is
     * released and the map cleared. Later calls reject with PLAYER_NOT_FOUND.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        stopTimer()
        timerHandlerThread?.quitSafely()
        timerHandlerThread = null
        timerHandler = null
        for (player in players.values) {
            player.release()
        }
        players.clear()
        Log.d(TAG, "All players and timer released")
    }
}
