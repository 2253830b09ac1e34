package org.ralvetra.podcast;

/**
 * Where the playlist manager is in its work. Travels by name in the manager's STATUS extra.
 */
public enum PlaylistManagerStatus {
    NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_EXPANDING, ERROR_SAVING
}
