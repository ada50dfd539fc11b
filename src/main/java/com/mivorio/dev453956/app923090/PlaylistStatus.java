/*
 * Groups the values by operation: loading with its FRESH, STALE and NOT_FOUND outcomes, then
 * expanding and saving, each with in-progress and error values.
 */
package com.mivorio.dev453956.app923090;

/**
 * State of a playlist manager's last load, expand or save. The managers persist it with name()
 * and read it back with valueOf, so the names must not change.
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
