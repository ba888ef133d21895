package com.zalsavel.ui.components.message

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setInlineLinkHtmlText
import com.zalsavel.ui.extentions.setInlineLinkSpannableText
import com.zalsavel.ui.extentions.setUnderline
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

class OttoMessageComponent : ConstraintLayout {
    private lateinit var componentAttributes: OttoMessageComponentAttr

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Attributes must be read first because the setters called by initUI() write into
        // componentAttributes, which is lateinit and would throw if still unset.
        initAttributes(attrs)
        // Inflation must come before initUI(), since every view getter below looks up a child of
        // the inflated layout.
        inflateView(context)
        initUI()
    }

    private fun inflateView(context: Context) {
        inflate(context, R.layout.component_message, this)
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val typeAttributes: TypedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.OttoMessageComponent
        )

        componentAttributes = OttoMessageComponentAttr(typeAttributes)
    }

    private fun initUI() {
        // Order matters: the style applies its own default leading icon and tint, and the next two
        // lines then override them with the XML values. An XML icon of 0 hides the icon even when
        // the style has a default, while an XML tint of 0 keeps the style's tint.
        setMessageTypeAndStyle(componentAttributes.messageType, componentAttributes.messageStyle)
        setLeadingMessageIconDrawable(componentAttributes.leadingMessageIconDrawableResId)
        setLeadingMessageIconTint(componentAttributes.leadingMessageIconDrawableTintResColor)
        setMessageTitleText(componentAttributes.messageTitleText)
        setMessageDescriptionText(componentAttributes.messageDescriptionText)
        setMessageDismissible(componentAttributes.dismissible)
        // No action is passed, so the link button starts with a click listener that does nothing
        // until setLinkButtonAction() is called.
        setLinkButton(componentAttributes.messageLinkBtnText)

        setLeadingMessageIconContentDescription(componentAttributes.leadingMessageIconContentDescription)
        setTrainlingMessageIconContentDescription(componentAttributes.trailingMessageIconContentDescription)
        setMessageTitleContentDescription(componentAttributes.messageTitleContentDescription)
        setMessageDescriptionContentDescription(componentAttributes.messageDescriptionContentDescription)
        setMessageLinkButtonContentDescription(componentAttributes.messageLinkBtnContentDescription)
        setMessageGroupContentDescription(componentAttributes.groupDescriptionContentDescription)
    }

    /**
     * These getters call findViewById on every access rather than caching. They only return the
     * children after inflateView() has run.
     */
    val leadingMessageIconView: ImageView
        get() = findViewById(R.id.leading_message_icon)
    val trailingMessageIconView: ImageView
        get() = findViewById(R.id.trailing_message_icon)
    val messageTextBox: ConstraintLayout
        get() = findViewById(R.id.message_text_box)
    val messageTitleView: TextView
        get() = findViewById(R.id.message_title)
    val messageDescriptionView: TextView
        get() = findViewById(R.id.message_description)
    val messageLinkButton: Button
        get() = findViewById(R.id.message_link_button)

    /**
     * This does not create a new view. It reconfigures this instance, and because the icon is set
     * after the style, it replaces the style's default leading icon.
     */
    fun newInstance(
        type: OttoMessageComponentTypes,
        style: OttoMessageComponentStyles,
        icon: Int,
        title: String,
        description: String
    ) {
        setMessageTypeAndStyle(type, style)
        setLeadingMessageIconDrawable(icon)
        setMessageTitleText(title)
        setMessageDescriptionText(description)
    }

    /**
     * Sets the message type and style. The type is only stored and does not change the design.
     *
     * @param messageType The type of message you want to create.
     * @param messageStyle The style of the message to display including background and "icons colour".
     */
    @Deprecated("There is no longer design differences for this component. Setting component type will not affect component design or behavior")
    fun setMessageTypeAndStyle(
        messageType: OttoMessageComponentTypes,
        messageStyle: OttoMessageComponentStyles
    ) {
        componentAttributes.messageType = messageType
        setMessageStyle(messageStyle)
    }

    /**
     * Sets the message style.
     * Replaces the (now deprecated) setInteractiveMessageStyle().
     *
     * @param messageStyle The style of the message to display including background, icons colour and default leading icon.
     */
    fun setMessageStyle(messageStyle: OttoMessageComponentStyles) {
        componentAttributes.messageStyle = messageStyle

        // Background, default icon and tint are applied in this order, so a caller that wants a
        // custom icon or tint must set it after this call.
        setMessageStyleDrawable(messageStyle.background)
        setLeadingMessageIconDrawable(messageStyle.defaultLeadingIcon)
        setIconTint(
            ResourcesCompat.getColor(resources, messageStyle.iconColor, context.theme)
        )
    }

    /**
     * Sets the message style.
     *
     * @param messageStyle The style of the message to display including background and icons colour.
     */
    @Deprecated("This function is deprecated, please check setMessageStyle")
    fun setInteractiveMessageStyle(messageStyle: OttoMessageComponentStyles) {
        componentAttributes.messageStyle = messageStyle

        // Neither this nor setStaticMessageStyle() touches the leading icon. Any style not listed
        // below only updates the stored style and leaves the background and tint as they were.
        when (messageStyle) {
            OttoMessageComponentStyles.DEFAULT -> {
                setDefaultStyle()
            }

            OttoMessageComponentStyles.WARNING -> {
                setWarningStyle()
            }

            OttoMessageComponentStyles.ERROR -> {
                setErrorStyle()
            }

            OttoMessageComponentStyles.INFO -> {
                setInfoStyle()
            }

            OttoMessageComponentStyles.SUCCESS -> {
                setSuccessStyle()
            }
            else -> {}
        }
    }

    /**
     * Sets the message style without changing the leading icon.
     *
     * @param messageStyle The style of the message to display including background and icons colour
     */
    @Deprecated("This function is deprecated, please check setMessageStyle")
    fun setStaticMessageStyle(messageStyle: OttoMessageComponentStyles) {
        componentAttributes.messageStyle = messageStyle

        when (messageStyle) {
            OttoMessageComponentStyles.DEFAULT -> {
                setDefaultStyle()
            }

            OttoMessageComponentStyles.WARNING -> {
                setWarningStyle()
            }

            OttoMessageComponentStyles.ERROR -> {
                setErrorStyle()
            }

            OttoMessageComponentStyles.INFO -> {
                setInfoStyle()
            }

            OttoMessageComponentStyles.SUCCESS -> {
                setSuccessStyle()
            }
            else -> {}
        }
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setDefaultStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_default)
        setIconTint(ResourcesCompat.getColor(resources, R.color.iconDefault, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setWarningStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_warning)
        setIconTint(ResourcesCompat.getColor(resources, R.color.iconWarningSmall, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setErrorStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_error)
        setIconTint(ResourcesCompat.getColor(resources, R.color.iconErrorSmall, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setInfoStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_info)
        setIconTint(ResourcesCompat.getColor(resources, R.color.iconInfo, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setSuccessStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_success)
        setIconTint(ResourcesCompat.getColor(resources, R.color.iconSuccessSmall, null))
    }

    /**
     * Sets the background drawable of the message
     *
     * @param styleDrawable The style of the message to display
     */
    private fun setMessageStyleDrawable(@DrawableRes styleDrawable: Int) {
        background = AppCompatResources.getDrawable(context, styleDrawable)
    }

    /**
     * Only the leading icon is tinted. The title, description and link text colours are not
     * changed here.
     */
    private fun setIconTint(@ColorInt drawableTintResColor: Int) {
        setLeadingMessageIconTint(drawableTintResColor)
    }

    /**
     * Sets the leading icon for the message
     *
     * @param drawableResId Id of the leading icon drawable to display
     */
    fun setLeadingMessageIconDrawable(@DrawableRes drawableResId: Int) {
        leadingMessageIconView.setImageResource(drawableResId)
        // A resource id of 0 clears the image and hides the view, so the icon takes no space in
        // the layout.
        leadingMessageIconView.setVisibilityVisibleOrGone(drawableResId != 0)
    }

    /**
     * Sets the tint of the leading icon
     *
     * @param drawableTintResColor Color of the icons tint
     */
    fun setLeadingMessageIconTint(@ColorInt drawableTintResColor: Int) {
        // 0 is treated as "no tint", so the previous tint stays in place. A fully transparent
        // colour, whose value is also 0, can therefore never be applied through this method.
        if (drawableTintResColor != 0) {
            ImageViewCompat.setImageTintList(leadingMessageIconView, ColorStateList.valueOf(drawableTintResColor))
        }
    }

    /**
     * Sets the trailing icon for the message
     *
     * @param drawableResId Id of the trailing icon drawable to display
     */
    fun setTrailingMessageIconDrawable(@DrawableRes drawableResId: Int) {
        // A non-zero id is applied as the icon image, and visibility depends solely on whether
        // the id is non-zero.
        if (drawableResId != 0) {
            trailingMessageIconView.setImageResource(drawableResId)
        }
        trailingMessageIconView.setVisibilityVisibleOrGone(drawableResId != 0)

        // The right padding of the text box is set to grid_2x only when the icon ends up hidden.
        // Showing the icon again leaves that padding unchanged.
        if (trailingMessageIconView.visibility == View.GONE) {
            resources.run {
                messageTextBox.setPadding(
                    messageTextBox.paddingLeft,
                    messageTextBox.paddingTop,
                    getDimensionPixelSize(R.dimen.grid_2x),
                    messageTextBox.paddingBottom
                )
            }
        }
    }

    /**
     * Sets the title text for the message
     *
     * @param text Text for the message title
     */
    fun setMessageTitleText(text: String?) {
        messageTitleView.text = text

        // Both null and "" hide the title, so it takes no space in the layout.
        messageTitleView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    /**
     * Sets the description text for the message
     *
     * @param text Text for the message description area
     */
    fun setMessageDescriptionText(text: CharSequence?) {
        messageDescriptionView.text = text

        messageDescriptionView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    /**
     * Converts the provided html to spannable text, as well as make all anchors within the html linkable within the message description
     *
     * @param htmlText Html to display within the message description area
     */
    fun setMessageDescriptionTextHtml(htmlText: String) {
        messageDescriptionView.setInlineLinkHtmlText(htmlText)
        // Visibility follows the raw HTML string, so input that contains only tags still leaves
        // the description visible.
        messageDescriptionView.setVisibilityVisibleOrGone(htmlText.isNotEmpty())
    }

    /**
     * Sets the description text and adds a clickable span around the provided clickable text and triggers the action when the clickable text is clicked
     *
     * @param spannableText  Text to display within the message description area.
     * @param clickableText  Text to to be underlined and and be clickable within the description area, it is important that it exists within the spannableText
     * @param action         This will be passed to the clickableSpanClick of the clickableSpans onClick
     */
    fun setMessageDescriptionTextSpannable(
        spannableText: String,
        clickableText: String,
        action: (view: View) -> Unit
    ) {
        messageDescriptionView.setInlineLinkSpannableText(
            spannableText,
            clickableText,
            action
        )
        // Visibility follows spannableText alone. An empty clickableText does not hide the
        // description.
        messageDescriptionView.setVisibilityVisibleOrGone(spannableText.isNotEmpty())
    }

    /**
     * Set if the message should be dismissible with an x
     *
     * @param dismissible should show an x on the message that will hide it on press.
     */
    fun setMessageDismissible(dismissible: Boolean) {
        trailingMessageIconView.setVisibilityVisibleOrGone(dismissible)

        // The listener is only attached when the message is dismissible. Passing false hides the
        // icon but leaves any earlier listener on it.
        if (dismissible) {
            trailingMessageIconView.setOnClickListener {
                // This hides the whole component, not just the icon, and the message is not
                // notified of the dismissal.
                setVisibilityVisibleOrGone(false)
            }
        }
    }

    /**
     * Set the link button
     *
     * @param text  Text of the link button.
     * @param action This will be passed to the provided onClickFunction of the link button
     */
    fun setLinkButton(text: String?, action: (view: View) -> Unit = {}) {
        messageLinkButton.text = text
        // A null or empty text hides the button, but underline, touch target and the listener are
        // still applied below.
        messageLinkButton.setVisibilityVisibleOrGone(text.isNullOrEmpty().not())
        messageLinkButton.setUnderline()
        messageLinkButton.setAccessibleTouchTarget()

        // This always replaces the current listener, so calling setLinkButton(text) without an
        // action drops any action set earlier.
        setLinkButtonAction(action)
    }

    /**
     * Set the link button onClick action
     *
     * @param action This will be passed to the provided onClickFunction of the link button
     */
    fun setLinkButtonAction(action: (view: View) -> Unit = {}) {
        // Replaces any previous listener. Only one action is ever active at a time.
        messageLinkButton.setOnClickListener { action.invoke(it) }
    }

    /**
     * Sets the content description for the leading icon, which is used for accessibility.
     * A content description should only be set if the leading icon indicates information that the user needs to perceive in some way.
     * If the leading icon does not indicate extra information (status color can be seen without drawable) content description should not be set.
     *
     * @param contentDescription The description to read out loud for accessibility purposes
     */
    fun setLeadingMessageIconContentDescription(contentDescription: String?) {
        // Passing null clears a description set earlier, for example one that came from XML
        // attributes.
        leadingMessageIconView.setContentDescription(contentDescription)
    }

    /**
     * Sets the content description for the trailing icon, which is used for accessibility.
     * A content description should only be set if the trailing icon indicates information that the user needs to perceive in some way.
     * If the trailing icon does not indicate extra information (status color can be seen without drawable) content description should not be set.
     *
     * @param contentDescription The description to read out loud for accessibility purposes
     */
    fun setTrainlingMessageIconContentDescription(contentDescription: String?) {
        trailingMessageIconView.setContentDescription(contentDescription)
    }

    /**
     * Sets the content description for the message title, which is used for accessibility.
     * A content description for the message title only needs to be set to describe information that is not already known from reading the message title.
     * Otherwise, it will be read out twice
     *
     * @param contentDescription The description to read out loud for accessibility purposes
     */
    fun setMessageTitleContentDescription(contentDescription: String?) {
        messageTitleView.setContentDescription(contentDescription)
    }

    /**
     * Sets the content description for the message description, which is used for accessibility.
     * A content description for the message description may only be set if it is hidden for the user (headline "Info" in green message has no visual description but is added for in accessibility context for the user to understand)
     *
     * @param contentDescription The description to read out loud for accessibility purposes
     */
    fun setMessageDescriptionContentDescription(contentDescription: String?) {
        messageDescriptionView.setContentDescription(contentDescription)
    }

    /**
     * Sets the content description for the link button (defaults to the buttons text), which is used for accessibility.
     *
     * @param contentDescription The description to read out loud for accessibility purposes
     */
    fun setMessageLinkButtonContentDescription(contentDescription: String?) {
        messageLinkButton.setContentDescription(contentDescription)
    }

    /**
     * Sets the content description for the whole component.
     * If a content description is not set, the TalkBack will read the content descriptions of each element, which can be fine.
     * However, if TalkBack is set to read the view hierarchy some of the content descriptions might not be read.
     * If a content description exist on the component level, TalkBack will read the provided content description instead of each content description.
     *
     * @param contentDescription The description to read out loud for accessibility purposes
     */
    fun setMessageGroupContentDescription(contentDescription: String?) {
        // This is set on the component itself, so TalkBack reads it instead of the descriptions of
        // the child views.
        setContentDescription(contentDescription)
    }
}
