/*
 * Renders a section heading as a text view whose minimum height and text appearance follow a size
 * type. Construction reads the styled attributes into a holder first. It then applies the holder's
 * type through the property setter, followed by horizontal padding, text color, vertical centering
 * and the accessibility heading flag.
 */
package com.zalsavel.ui.components.sectionheader

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.torlatro.sdk.R

class OttoSectionHeaderComponent @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

  private lateinit var componentAttributes: OttoSectionHeaderComponentAttributes

  /**
   * The initializer stores DEFAULT without running the setter, so styling is first applied when
   * initUI assigns the XML type; any later assignment restyles the view at once.
   */
  var sectionHeaderType: SectionHeaderTypes = SectionHeaderTypes.DEFAULT
    set(value) {
      when (value) {
        SectionHeaderTypes.SMALL -> {
          minimumHeight = resources.getDimensionPixelSize(R.dimen.grid_6x)
          TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Otto_LargeBold)
        }
        SectionHeaderTypes.DEFAULT -> {
          minimumHeight = resources.getDimensionPixelSize(R.dimen.grid_7x)
          TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Otto_Title2)
        }
      }
      field = value
    }

  init {
    // Must run before initUI, which reads the lateinit componentAttributes.
    initAttributes(attrs)
    initUI()
  }

  private fun initAttributes(attrs: AttributeSet?) {
    val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoSectionHeaderComponent)
    componentAttributes = OttoSectionHeaderComponentAttributes(typedArray)
  }

  private fun initUI() {
    sectionHeaderType = componentAttributes.sectionHeaderTypes
    // Runs after the type is applied, so this text color is set after the text appearance.
    setDefaultAttributes()
    setAccessibilityHeading()
  }

  private fun setAccessibilityHeading() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      isAccessibilityHeading = true
    } else {
      ViewCompat.setAccessibilityHeading(this, true)
    }
  }

  private fun setDefaultAttributes() {
    val padding = resources.getDimensionPixelSize(R.dimen.grid_2x)
    setPadding(padding, 0, padding, 0)
    setTextColor(ResourcesCompat.getColor(resources, R.color.textDefault, context.theme))
    gravity = Gravity.CENTER_VERTICAL
  }
}
