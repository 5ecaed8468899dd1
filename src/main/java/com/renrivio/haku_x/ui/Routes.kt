package com.renrivio.haku_x.ui

import android.net.Uri

/** Builders for nav routes. */
object Routes {
    // helpers for building arg routes (encode String args; keep int in path)
    fun advanced(key: String = "") = "advanced?key=" + Uri.encode(key)

    /**
     * Empty defaults still produce well-formed routes, with blank key and title values.
     */
    fun patches(key: String = "", title: String = "") =
        "patches?key=" + Uri.encode(key) + "&title=" + Uri.encode(title)

    fun trainers(key: String = "", title: String = "") =
        "trainers?key=" + Uri.encode(key) + "&title=" + Uri.encode(title)

    fun mods(key: String, title: String) =
        "mods?key=" + Uri.encode(key) + "&title=" + Uri.encode(title)

    /**
     * The int id stays a path segment and needs no encoding; the string args are encoded so '&' or
     * '=' in a title can't split the query.
     */
    fun mapping(id: Int) = "mapping/$id"

    fun game(key: String, title: String) =
        "game?key=" + Uri.encode(key) + "&title=" + Uri.encode(title)
}
