package com.zalnonor.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine, registered for every run in robolectric.properties: NativeInput's
 * other JNI methods answer defaults (0, false, nothing); the render-height request answers "no
 * request", as an engine with nothing to ask does.
 */
@Implements(NativeInput.class)
public class EngineStandIn {
    @Implementation protected static int renderHeightAsk() { return -1; }
}
