package com.velderel.bugstick;

/**
 * Callbacks for {@link Joystick} motion events.
 */
public interface JoystickListener {
    /**
     * Invoked when the {@link Joystick} is pressed down.
     */
    void onDown();

    /**
     * Invoked when the {@link Joystick} is dragged.
     * @param xPercent horizontal drag amount.
     * @param yPercent vertical drag amount.
     */
    void onDrag(float xPercent, float yPercent);

    /**
     * Invoked when the {@link Joystick} is released.
     */
    void onUp();
}
