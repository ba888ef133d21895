/*
 * Abstract base view holder that caches four text views, a main and a sub text for each of two
 * texts, looked up once at construction.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.sdk.R

/**
 * The layout must define text1, text1_sub, text2 and text2_sub; if any is missing, findViewById
 * returns null and the non-null property throws.
 */
abstract class ListTextTwoLinesWithDoubleTextViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    val text1: TextView = itemView.findViewById(R.id.text1)
    val text1Sub: TextView = itemView.findViewById(R.id.text1_sub)
    val text2: TextView = itemView.findViewById(R.id.text2)
    val text2Sub: TextView = itemView.findViewById(R.id.text2_sub)
}
