/*
 * Abstract base view holder that caches an icon and three text views from the row layout at
 * construction, so subclasses only fill them in when binding.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.sdk.R

/**
 * The item layout must contain ids icon, text1, text1_sub and text2, since a null lookup fails the
 * non-null property initialisers.
 */
abstract class ListTextTwoLineWithIconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.icon)
    val text1: TextView = itemView.findViewById(R.id.text1)
    val text1Sub: TextView = itemView.findViewById(R.id.text1_sub)
    val text2: TextView = itemView.findViewById(R.id.text2)
}
