/*
 * Abstract base view holder that looks up three text views once, when the holder is created, so
 * subclasses can bind rows without repeated lookups.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.sdk.R

/**
 * The item layout must contain ids text1, text1_sub and text2; a missing id throws when the holder
 * is constructed.
 */
abstract class ListTextTwoLineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val text1: TextView = itemView.findViewById(R.id.text1)
    val text1Sub: TextView = itemView.findViewById(R.id.text1_sub)
    val text2: TextView = itemView.findViewById(R.id.text2)
}
