/*
 * Abstract base view holder that caches an icon and two text views from the row layout once, when
 * the holder is created.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.sdk.R

/**
 * The item layout must contain ids icon, text1 and text2; a missing one throws during
 * construction.
 */
abstract class ListTextWithIconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.icon)
    val text1: TextView = itemView.findViewById(R.id.text1)
    val text2: TextView = itemView.findViewById(R.id.text2)
}
