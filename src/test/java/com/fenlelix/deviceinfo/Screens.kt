package com.fenlelix.deviceinfo

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every view under [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The texts that the activity shows, in order. */
fun texts(activity: Activity): List<String> =
    views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** The view that shows [text]. */
fun withText(activity: Activity, text: String): TextView =
    views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
