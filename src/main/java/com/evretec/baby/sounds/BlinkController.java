package com.evretec.baby.sounds;

/**
 * Holds the action that shows or hides the current time text each time it runs, so that the text
 * can blink.
 */
public class BlinkController {
    private final Runnable blinkAction;

    public BlinkController(Runnable blinkAction) {
        this.blinkAction = blinkAction;
    }
}
