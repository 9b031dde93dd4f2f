/*
 * Empty event type, posted on EventBus to signal that an update is available.
 */
package com.evvivo.nthbe.android.event;

public class UpdateVersionEvent {
}
