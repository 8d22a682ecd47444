/*
 * A plain enum with no fields or methods, stored by name; valueOf on a stored name that no
 * constant has throws IllegalArgumentException, while reordering the constants changes nothing
 * that is stored.
 */
package com.talnovo.birdsonggoldfinchnew;

/**
 * Outcome of the last step of a PlaylistManager. The PlaylistManagers persist it by name() in their
 * SharedPreferences and read it back with valueOf(), so the constant names must not change.
 */
public enum PlaylistStatus {
    /** nothing has been stored yet */
    UNKNOWN,
    LOADING,
    /** the saved list was read and is not older than the maximum age */
    FRESH,
    /** the saved list is older than the maximum age (or dated in the future) */
    STALE,
    /** there is no saved list */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
