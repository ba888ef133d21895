/*
 * Binds each item of an ActivationPagerContent to a page that shows an illustration and a text.
 * setContent replaces the content and refreshes every page. Until it is called the item count is
 * zero, so no page is bound.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.torlatro.sdk.feature.qrc.R

internal class ViewPagerAdapter : RecyclerView.Adapter<ViewPagerAdapter.ViewHolder>() {

    /**
     * Null until setContent is first called.
     */
    internal var content: ActivationPagerContent? = null

    override fun getItemCount() = content?.items?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The item's text is a string resource id, resolved through the page view's context.
        val text = holder.itemView.context.getString(content!!.items[position].text)

        holder.image.setImageAndStyle(content!!.items[position].image, OttoIllustrationStyles.DEFAULT)
        holder.text.text = text
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activation_page_content, parent, false)
        return ViewHolder(view)
    }

    fun setContent(content: ActivationPagerContent) {
        this.content = content
        // The whole data set is refreshed because the content is replaced as a whole.
        notifyDataSetChanged()
    }

    /**
     * Looks up both views once for each inflated page.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.activation_fragment_page_content_text)
        val image: OttoIllustration = view.findViewById(R.id.activation_fragment_page_content_image)
    }
}
