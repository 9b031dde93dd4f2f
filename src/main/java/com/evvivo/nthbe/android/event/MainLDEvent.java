/*
 * Event object that carries one integer state through its public field.
 */
package com.evvivo.nthbe.android.event;

public class MainLDEvent {
    public int state;

    public MainLDEvent(int state) {
        this.state = state;
    }
}
