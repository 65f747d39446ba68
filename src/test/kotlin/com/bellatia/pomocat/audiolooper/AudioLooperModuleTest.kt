/*
 * Checks the module's promise results, MediaPlayer states and timer events, with JavaScriptSide
 * settling promises and moving Robolectric's clock. JUnit builds a fresh instance, and so a fresh
 * module, for each test. The create listener records every MediaPlayer constructed, in order, so
 * tests can inspect the real players and their shadow states. tearDown invalidates the module so
 * that no player or timer outlives a test. Rejections show up as their error codes, such as
 * PLAYER_NOT_FOUND, LOAD_ERROR and REPLACE_ERROR.
 */
package com.bellatia.pomocat.audiolooper

import android.media.MediaPlayer
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.JavaScriptSide
import stubs.ShadowArguments

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class AudioLooperModuleTest {
    private val js = JavaScriptSide(RuntimeEnvironment.getApplication())
    private val module =
            AudioLooperPackage().createNativeModules(js.context).single() as AudioLooperModule
    private val mediaPlayers = mutableListOf<MediaPlayer>()

    @Before
    fun mediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        // Records players in creation order; tests that destructure mediaPlayers, such as the
        // replace test with its three players, rely on that order.
        ShadowMediaPlayer.setCreateListener { player, _ -> mediaPlayers.add(player) }
    }

    @After
    fun tearDown() = module.invalidate()

    private fun loaded(id: String, asset: String = "rain.wav") {
        assertEquals(true, js.await { module.createPlayer(id, it) })
        assertEquals(true, js.await { module.load(id, asset, it) })
    }

    private fun isPlaying(id: String) = js.await { module.isPlaying(id, it) }

    @Test
    fun packageRegistersTheModuleAsAudioLooper() {
        assertEquals("AudioLooper", module.name)
        assertTrue(AudioLooperPackage().createViewManagers(js.context).isEmpty())
    }

    @Test
    fun createPlayerKeepsAnExistingSlotAndReleaseRemovesIt() {
        loaded("rain")
        assertEquals(true, js.await { module.createPlayer("rain", it) })
        assertEquals(true, js.await { module.play("rain", it) })
        assertEquals(true, isPlaying("rain"))
        assertEquals(true, js.await { module.release("rain", it) })
        // Robolectric's shadow reports END only after MediaPlayer.release, so this proves that
        // releasing the slot ends its player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayers.single()).state)
        assertEquals("PLAYER_NOT_FOUND", isPlaying("rain"))
    }

    @Test
    fun loadRejectsAMissingAssetAndAnUnknownSlot() {
        assertEquals(true, js.await { module.createPlayer("rain", it) })
        assertEquals("LOAD_ERROR", js.await { module.load("rain", "missing.wav", it) })
        assertEquals("PLAYER_NOT_FOUND", js.await { module.load("none", "rain.wav", it) })
    }

    @Test
    fun playLoopsPauseAndStopRewind() {
        loaded("rain")
        assertEquals(true, js.await { module.play("rain", it) })
        val player = mediaPlayers.single()
        assertTrue(player.isLooping)
        assertEquals(true, isPlaying("rain"))
        // Moving the clock 1000 ms advances the playing shadow player's position by the same
        // amount; pause keeps that position and stop rewinds it to 0.
        js.advance(1000)
        assertEquals(true, js.await { module.pause("rain", it) })
        assertEquals(false, isPlaying("rain"))
        assertEquals(1000, player.currentPosition)
        assertEquals(true, js.await { module.stop("rain", it) })
        assertEquals(0, player.currentPosition)
    }

    @Test
    fun volumeSetBeforeLoadAppliesToTheLoadedSound() {
        assertEquals(true, js.await { module.createPlayer("rain", it) })
        // A volume set on an empty slot must be kept and applied once a sound is prepared, and
        // later changes must still reach that player.
        assertEquals(true, js.await { module.setVolume("rain", 0.25, it) })
        assertEquals(true, js.await { module.load("rain", "rain.wav", it) })
        assertEquals(0.25f, shadowOf(mediaPlayers.single()).leftVolume)
        assertEquals(true, js.await { module.setVolume("rain", 0.5, it) })
        assertEquals(0.5f, shadowOf(mediaPlayers.single()).rightVolume)
    }

    @Test
    fun replacePlaysOnOnlyWhenTheSlotWasPlaying() {
        loaded("rain")
        assertEquals(true, js.await { module.replace("rain", "bell.wav", it) })
        assertEquals(false, isPlaying("rain"))
        assertEquals(true, js.await { module.play("rain", it) })
        assertEquals(true, js.await { module.replace("rain", "rain.wav", it) })
        // Three players in all: the first load, then one per replace; the two superseded players
        // must be released and the newest one playing.
        val (first, second, third) = mediaPlayers
        assertTrue(listOf(first, second).all { shadowOf(it).state == ShadowMediaPlayer.State.END })
        assertTrue(third.isPlaying)
        // A failed replace rejects but must leave the sound that is already playing untouched.
        assertEquals("REPLACE_ERROR", js.await { module.replace("rain", "missing.wav", it) })
        assertEquals(true, isPlaying("rain"))
    }

    @Test
    fun timerTicksWithTimestampsUntilStopped() {
        val start = System.currentTimeMillis().toDouble()
        module.startTimer(1000)
        // A second start while the timer runs must not change its interval: a 10 ms timer would
        // give far more than two ticks over 1000 ms, where the expected count is one tick at start
        // plus one at 1000 ms.
        module.startTimer(10)
        js.advance(0)
        js.advance(1000)
        assertEquals(2, js.events.size)
        val (event, data) = js.events.last()
        assertEquals("AudioLooperTimerTick", event)
        val timestamp = (data as ReadableMap).getDouble("timestamp")
        // The tick payload carries a wall-clock timestamp, so it must fall between the test's
        // start time and now.
        assertTrue(timestamp >= start && timestamp <= System.currentTimeMillis())
        assertEquals(true, js.await { module.isTimerRunning(it) })
        module.stopTimer()
        js.advance(3000)
        assertEquals(2, js.events.size)
        assertEquals(false, js.await { module.isTimerRunning(it) })
        // JS restarts the timer while a tick is being emitted: one timer ticks on, not two
        js.onEmit = { js.onEmit = {}; module.stopTimer(); module.startTimer(1000) }
        module.startTimer(1000)
        js.advance(0)
        js.advance(1000)
        // Three new ticks: the one whose emit restarts the timer, then the restarted timer's first
        // tick and its tick after 1000 ms; a surviving first timer would push the count to six.
        assertEquals(5, js.events.size)
    }

    @Test
    fun timerEmitsNothingWithoutAnActiveReactInstance() {
        // With no active React instance, ticks must be dropped rather than emitted.
        js.active = false
        module.startTimer(1000)
        js.advance(1000)
        assertTrue(js.events.isEmpty())
    }

    @Test
    fun invalidateStopsTheTimerAndReleasesEveryPlayer() {
        loaded("rain")
        loaded("bell", "bell.wav")
        module.startTimer(1000)
        js.advance(0)
        module.invalidate()
        js.advance(3000)
        assertEquals(1, js.events.size)
        assertEquals(false, js.await { module.isTimerRunning(it) })
        // The timer runs on a thread named AudioLooperTimerThread; invalidate must let it end,
        // which is checked here with a 5 s join limit per thread.
        val timerThreads =
                Thread.getAllStackTraces().keys.filter { it.name == "AudioLooperTimerThread" }
        timerThreads.forEach { it.join(5000) }
        assertFalse(timerThreads.any { it.isAlive })
        assertTrue(mediaPlayers.all { shadowOf(it).state == ShadowMediaPlayer.State.END })
        assertEquals("PLAYER_NOT_FOUND", isPlaying("bell"))
    }
}
