package com.lanvino.common.ui

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.lanvino.common.R

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

/** VISIBLE or GONE. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Loads the avatar through Glide; None and load failures show the default avatar.
 */
fun ImageView.loadAvatar(avatar: Avatar) {
    val glide = getGlideSafe()
    when (avatar) {
        Avatar.None -> {
            glide.clear(this)
            setImageResource(R.drawable.default_avatar)
        }
        is Avatar.FromUri -> glide.load(avatar.uri)
            .placeholder(R.drawable.default_avatar)
            .error(R.drawable.default_avatar)
            .into(this)
        is Avatar.FromBitmap -> glide.load(avatar.bitmap)
            .error(R.drawable.default_avatar)
            .into(this)
    }
}

/**
 * Glide for this view. Glide.with(view) throws for a view whose activity is already destroyed,
 * so that case falls back to the application context.
 */
fun ImageView.getGlideSafe(): RequestManager {
    var ctx = context
    while (ctx is android.content.ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
    val activity = ctx as? Activity
    return if (activity != null && (activity.isDestroyed || activity.isFinishing))
        Glide.with(context.applicationContext)
    else
        Glide.with(this)
}
