/*
 * Abstract base view holder that caches two text views from the row layout once, at construction.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.sdk.R

/**
 * Both ids, text1 and text2, must exist in the item layout, or construction throws on the non-null
 * properties.
 */
abstract class ListTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val text1: TextView = itemView.findViewById(R.id.text1)
    val text2: TextView = itemView.findViewById(R.id.text2)
}
