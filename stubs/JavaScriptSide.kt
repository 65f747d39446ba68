// Stand-in for React Native's JavaScript side, which can't run on the JVM: a ReactApplicationContext
// that reports an active React instance (while `active` is true) and hands out this object as the
// RCTDeviceEventEmitter, collecting the events that the module emits (and calling `onEmit`, as JS
// may act while a tick is being emitted); `await` settles a promise call as the JS event loop
// would; `advance` moves Robolectric's clock and lets every looper run.
package stubs

import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.spy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class JavaScriptSide(application: Application) : RCTDeviceEventEmitter {
    @Volatile var active = true
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    var onEmit = {}

    val context: ReactApplicationContext =
            spy(ReactApplicationContext(application)).also {
                // hasActiveReactInstance follows the active flag here, not the state of a real
                // React instance.
                doAnswer { active }.`when`(it).hasActiveReactInstance()
                doReturn(this).`when`(it).getJSModule(RCTDeviceEventEmitter::class.java)
            }

    /**
     * Only records the event and runs onEmit, whereas React Native's RCTDeviceEventEmitter passes
     * the event on to JavaScript listeners.
     */
    override fun emit(eventName: String, data: Any?) {
        events.add(eventName to data)
        onEmit()
    }

    /** Calls a promise method and returns what it resolved with, or the code it rejected with. */
    fun await(call: (Promise) -> Unit): Any? {
        val promise = mock(Promise::class.java)
        call(promise)
        advance(0)
        return mockingDetails(promise).invocations.single().arguments[0]
    }

    fun advance(millis: Long) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
        for (looper in ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.thread.isAlive) shadowOf(looper).idle()
        }
    }
}
