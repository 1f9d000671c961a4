package com.zalnonor.runtime;

import com.zalnonor.engine.NativeInput;
import com.zalnonor.input.KeyMap;

/** Передаёт события ввода в NativeInput (клавиши — через KeyMap в коды evdev). */
public final class InputBridge {
    /**
     * Keys with no evdev mapping (code 0 or below) are dropped.
     */
    public void key(int vk, boolean down) {
        int code = KeyMap.vkToEvdev(vk);
        if (code > 0) NativeInput.key(code, down);
    }
    public void mouseMove(float dx, float dy) { NativeInput.mouseMove(dx, dy); }
    public void wheel(int delta) { NativeInput.scroll(delta); }
    /**
     * Holds no resources, so there is nothing to release.
     */
    public void close() { }
}
