/*
 * Declares an empty class with no fields, constructors or methods beyond the defaults.
 */
package com.elvavo.chat.outgoing;

public class OutgoingMessageManagerFactory {
}
