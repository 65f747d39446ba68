/*
 * Exposes a single AudioLooperModule, built on the given React context, as the package's only
 * native module, and returns no view managers, so the package adds no native UI components.
 */
package com.bellatia.pomocat.audiolooper

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers AudioLooperModule with a React Native app. */
class AudioLooperPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
            listOf(AudioLooperModule(reactContext))

    override fun createViewManagers(
            reactContext: ReactApplicationContext
    ): List<ViewManager<*, *>> = emptyList()
}
