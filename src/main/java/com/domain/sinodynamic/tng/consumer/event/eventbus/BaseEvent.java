/*
 * Empty base type that event classes such as LogoutEvent extend.
 */
package com.domain.sinodynamic.tng.consumer.event.eventbus;

public class BaseEvent {
}
