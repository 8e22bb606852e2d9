/*
 * Plain enum with no fields or methods; because the names are stored and read back with valueOf,
 * renaming or removing a constant breaks stored values.
 */
package quavonix.folk.radio.ws;

/**
 * States of a playlist manager's LOAD, EXPAND and SAVE work. The names are stored in preferences
 * and sent in broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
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
