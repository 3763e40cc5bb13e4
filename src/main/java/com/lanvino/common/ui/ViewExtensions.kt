package com.lanvino.common.ui

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.lanvino.common.R

fun View.onClick(action: () -> Unit) = setOnClickListener { action() }

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Loads the avatar; None and failures show the default one. */
fun ImageView.loadAvatar(avatar: Avatar) {
    when (avatar) {
        Avatar.None -> getGlideSafe().clear(this).also { setImageResource(R.drawable.default_avatar) }
        is Avatar.FromUri -> getGlideSafe().load(avatar.uri).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(this)
        is Avatar.FromBitmap -> getGlideSafe().load(avatar.bitmap).error(R.drawable.default_avatar).into(this)
    }
}

/** Glide for this view; the application's when its activity is gone (Glide.with(view) would throw). */
fun ImageView.getGlideSafe(): com.bumptech.glide.RequestManager {
    var c = context
    while (c is ContextWrapper && c !is Activity) c = c.baseContext
    return if ((c as? Activity)?.run { isDestroyed || isFinishing } == true) Glide.with(context.applicationContext) else Glide.with(this)
}
