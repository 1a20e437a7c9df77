/*
 * Watches gestures for a fixed run of eight flings and two taps, keeping the last ten in a sliding
 * window. Each tap or fling becomes a direction (null for a tap) and goes through input. After
 * every push, input compares the window with the target, so onComplete fires on the tenth matching
 * gesture and again whenever the window matches anew.
 */
package com.telvonex.gdxutils.listeners;

import com.badlogic.gdx.input.GestureDetector;
import com.telvonex.utils.Directions;

import java.util.Arrays;

/**
 * Gesture listener that watches for the code: flings up, up, down, down, left, right, left, right,
 * then two taps (the B and A): {@link #onComplete()} runs when the last ten flings and taps
 * were these. Other gestures (pans, long presses...) don't count.
 * Every handler returns false, so the gestures still reach the processors after this one.
 */
public abstract class KonamiCodeListener extends GestureDetector.GestureAdapter {

    /**
     * null stands for a tap.
     */
    private static final Directions[] SEQUENCE = {
            Directions.UP, Directions.UP, Directions.DOWN, Directions.DOWN,
            Directions.LEFT, Directions.RIGHT, Directions.LEFT, Directions.RIGHT,
            null, null
    };

    /**
     * The last gestures, oldest first. The nulls it starts with can't pass for the flings.
     */
    private final Directions[] entered = new Directions[SEQUENCE.length];

    /**
     * Called each time the whole sequence has been entered.
     */
    protected abstract void onComplete();

    @Override
    public boolean tap(float x, float y, int count, int button) {
        input(null);
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        // Gesture coordinates grow downward, so a negative y velocity is an upward fling.
        Directions d;
        // The larger velocity component wins. A tie, even a fling with both components zero,
        // counts as vertical, and a zero y velocity then gives DOWN.
        if (Math.abs(velocityX) > Math.abs(velocityY))
            d = velocityX > 0 ? Directions.RIGHT : Directions.LEFT;
        else
            d = velocityY < 0 ? Directions.UP : Directions.DOWN;
        input(d);
        return false;
    }

    private void input(Directions d) {
        // Shifts every entry one place left, dropping the oldest, so the newest gesture takes the
        // last slot.
        System.arraycopy(entered, 1, entered, 0, entered.length - 1);
        entered[entered.length - 1] = d;
        if (Arrays.equals(entered, SEQUENCE))
            onComplete();
    }
}
