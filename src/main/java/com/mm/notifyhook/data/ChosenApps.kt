package com.mm.notifyhook.data

import android.content.Context

/** The apps whose notifications are captured (the apps tab), by package name. */
object ChosenApps {
    private const val KEY = "chosen"

    private fun prefs(context: Context) = context.getSharedPreferences("apps", Context.MODE_PRIVATE)

    fun get(context: Context): Set<String> = prefs(context).getStringSet(KEY, emptySet())!!.toSet()

    /** Returns the new choice. */
    fun set(context: Context, packageName: String, chosen: Boolean): Set<String> {
        val apps = if (chosen) get(context) + packageName else get(context) - packageName
        prefs(context).edit().putStringSet(KEY, apps).apply()
        return apps
    }
}
