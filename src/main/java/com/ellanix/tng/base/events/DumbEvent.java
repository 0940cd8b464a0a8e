/*
 * Empty marker class with no state and no base type.
 */
package com.ellanix.tng.base.events;

public class DumbEvent {

    public DumbEvent() {
    }
}
