/*
 * Runs one scripted session against the module through JavaScriptSide and prints each call beside
 * what its promise settled to, asserting nothing. Two slots are created and loaded. They are then
 * driven through play, volume, pause, replace and stop, and the unknown slot 'wind' is played. The
 * timer is started, the clock is moved two seconds, and the emitted events are printed before the
 * timer is stopped. Finally invalidate tears everything down, and one more query shows what
 * remains of the 'rain' slot.
 */
package com.bellatia.pomocat.audiolooper

import com.facebook.react.bridge.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.JavaScriptSide
import stubs.ShadowArguments

/**
 * The React Native side of one session, as an app's JavaScript would run it:
 * ./build.sh -Dtest=AudioLooperExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class AudioLooperExample {
    private val js = JavaScriptSide(RuntimeEnvironment.getApplication())

    /**
     * js.await makes the call, lets the loopers run and returns the resolved value or the
     * rejection code, so each printed line reads like an awaited JavaScript promise.
     */
    private fun call(name: String, method: (Promise) -> Unit) =
            println("await AudioLooper.$name -> ${js.await(method)}")

    @Test
    fun session() {
        // Robolectric's MediaPlayer plays any asset as 5 s of sound
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val audioLooper =
                AudioLooperPackage().createNativeModules(js.context).single() as AudioLooperModule
        println("NativeModules.${audioLooper.name}")

        call("createPlayer('rain')") { audioLooper.createPlayer("rain", it) }
        call("createPlayer('bell')") { audioLooper.createPlayer("bell", it) }
        call("load('rain', 'rain.wav')") { audioLooper.load("rain", "rain.wav", it) }
        call("load('bell', 'bell.wav')") { audioLooper.load("bell", "bell.wav", it) }
        call("play('rain')") { audioLooper.play("rain", it) }
        call("setVolume('rain', 0.5)") { audioLooper.setVolume("rain", 0.5, it) }
        call("isPlaying('rain')") { audioLooper.isPlaying("rain", it) }
        call("play('bell')") { audioLooper.play("bell", it) }
        call("pause('bell')") { audioLooper.pause("bell", it) }
        call("isPlaying('bell')") { audioLooper.isPlaying("bell", it) }
        call("replace('rain', 'bell.wav')") { audioLooper.replace("rain", "bell.wav", it) }
        call("isPlaying('rain')") { audioLooper.isPlaying("rain", it) }
        call("stop('rain')") { audioLooper.stop("rain", it) }
        call("play('wind')") { audioLooper.play("wind", it) }

        println("AudioLooper.startTimer(1000)")
        audioLooper.startTimer(1000)
        // advance(0) runs only the work already queued, before the clock moves; each advance(1000)
        // then moves it by one timer interval.
        js.advance(0)
        repeat(2) { js.advance(1000) }
        js.events.forEach { (name, data) -> println("event $name $data") }
        call("isTimerRunning()") { audioLooper.isTimerRunning(it) }
        println("AudioLooper.stopTimer()")
        audioLooper.stopTimer()
        call("isTimerRunning()") { audioLooper.isTimerRunning(it) }

        println("React Native tears down: invalidate()")
        audioLooper.invalidate()
        call("isPlaying('rain')") { audioLooper.isPlaying("rain", it) }
    }
}
