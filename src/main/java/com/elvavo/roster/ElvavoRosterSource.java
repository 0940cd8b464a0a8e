package com.elvavo.roster;

/**
 * Source of a roster: the native address book or a social network. The wire value is the
 * lower-case name ("native", "social").
 */
public enum ElvavoRosterSource {
    NATIVE,
    SOCIAL
}
