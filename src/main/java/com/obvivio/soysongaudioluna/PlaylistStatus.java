/*
 * Statuses the playlist manager reports: UNKNOWN, then loading, expanding and saving, each with
 * its in-progress and ending values.
 */
package com.obvivio.soysongaudioluna;

/**
 * What the playlist manager is doing, or how its last request ended.
 */
enum PlaylistStatus
{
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
