// Stand-in for React Native's native bridge maps: Arguments.createMap builds a WritableNativeMap
// through React Native's JNI library, which can't load on the JVM. This Robolectric shadow hands out
// React Native's own JavaOnlyMap instead. Used with
// @Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"]).
package stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
