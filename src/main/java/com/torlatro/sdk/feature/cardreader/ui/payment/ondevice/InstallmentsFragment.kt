/*
 * Shows the card-reader payment step where the customer picks an account type, a number of
 * installments, or both, and sends that choice back as a view intent. The enter transition is held
 * back in onCreate. onViewCreated binds the views and sizes the collapsing header, and
 * onSelectInstallment later fills the list and releases the transition. onSelectInstallment looks
 * at how the offered options differ and picks one of three builders to turn them into adapter
 * items. The nested Adapter shows those items in a two-column grid and reports the tapped option
 * through its onSelect callback.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.TextView.BufferType
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.isInvisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * View type ids shared by the Item subclasses, the span lookup and onCreateViewHolder; the three
 * sites must agree or an AssertionError is thrown.
 */
private const val FULL_SIZE_BUTTON_VIEW_TYPE = 0
private const val HALF_SIZE_BUTTON_VIEW_TYPE = 1
private const val SECTION_HEADER_VIEW_TYPE = 2

internal class InstallmentsFragment : PaymentFragment() {
    /**
     * Because the companion is itself a () -> InstallmentsFragment, the bare name
     * InstallmentsFragment can be passed wherever such a factory is expected.
     */
    companion object Factory : () -> InstallmentsFragment {
        override fun invoke() = InstallmentsFragment()
    }

    /**
     * Assigned in onViewCreated; onSelectInstallment reads both, so it must run after the view
     * exists or an UninitializedPropertyAccessException is thrown.
     */
    private lateinit var list: RecyclerView
    private lateinit var totalAmount: OttoTotalAmountComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Holds the enter transition until onSelectInstallment has filled the list; after one
        // second it starts anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_installments, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.list = view.findViewById(R.id.listInstallmentsOptions)
        this.totalAmount = view.findViewById(R.id.totalAmount)

        // The resource is read through TypedValue so its value can be taken as a float fraction of
        // the fragment height.
        val value = TypedValue().apply {
            requireContext().resources.getValue(R.integer.guide_line_outer_area_bottom, this, true)
        }

        val guideline = value.float

        val totalHeader: TextView = view.findViewById(R.id.totalHeader)
        val appBarLayout: AppBarLayout = view.findViewById(R.id.appBarLayout)
        val collapsingToolbarLayout: CollapsingToolbarLayout = view.findViewById(R.id.collapsingToolbar)
        val backButton: View = view.findViewById(R.id.backButton)

        // Hide the total header once the app bar has collapsed close to the back button height
        appBarLayout.addOnOffsetChangedListener { _, verticalOffset ->
            val scrollY = appBarLayout.totalScrollRange - abs(verticalOffset.toFloat())

            // scrollY is how much collapsing distance is left: verticalOffset runs from 0
            // (expanded) to -totalScrollRange (collapsed). For example, a range of 600 and an
            // offset of -500 leave 100; with a 100px back button the threshold is 125, so the
            // header is hidden.
            totalHeader.isInvisible = scrollY < backButton.height * 1.25F
        }

        backButton.setOnClickListener {
            viewIntent(ViewIntent.Cancel)
        }

        // Posted so view.height is measured; before layout it is 0. For example, a fraction of 0.4
        // and a height of 2000 give an 800px toolbar.
        view.post {
            collapsingToolbarLayout.updateLayoutParams {
                height = (view.height * guideline).toInt()
            }
            collapsingToolbarLayout.requestLayout()
        }
    }

    @Suppress("LongMethod")
    override fun onSelectInstallment(state: State.SelectInstallment) {
        // These two distinct counts pick the layout. Mixed card types with mixed counts give both
        // sections, one card type with mixed counts gives installments only, and mixed card types
        // with one count give accounts only. A single option or an empty list makes both false and
        // reaches the AssertionError.
        val hasDifferentAccounts = state.options.map { it.cardType }.distinct().size > 1
        val hasInstallments = state.options.map { it.installments }.distinct().size > 1

        val items = when {
            // This branch needs both a Debit and a Credit option with installments == 1, or first
            // throws NoSuchElementException.
            hasDifferentAccounts && hasInstallments -> onSelectAccountAndInstallments(state.info, state.options)
            !hasDifferentAccounts && hasInstallments -> onSelectInstallments(state.info, state.options)
            hasDifferentAccounts && !hasInstallments -> onSelectAccount(state.options)
            else -> throw AssertionError("Not supported state")
        }

        totalAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))

        // A new adapter replaces any earlier one, so a repeated state rebuilds the whole list
        // rather than updating it.
        val adapter = Adapter(
            context = requireContext(),
            items = items,
            onSelect = { info ->
                viewIntent(ViewIntent.SelectInstallment(info))
            }
        )

        // The layout manager comes from the adapter because its span lookup reads that adapter's
        // view types.
        list.layoutManager = adapter.layoutManager
        list.adapter = adapter

        // Ends the postponement started in onCreate.
        startPostponedEnterTransition()
    }

    @Suppress("LongMethod")
    private fun onSelectAccountAndInstallments(info: TransactionInfo, options: List<InstallmentOption>): List<Adapter.Item> {
        val items = mutableListOf<Adapter.Item>()

        items.add(Adapter.Item.SectionHeader(text = getString(R.string.one_installment)))

        items.add(
            Adapter.Item.FullSizeButton(
                text = getString(R.string.account_type_selection_debit),
                option = options.first { it.cardType == CardType.Debit && it.installments == 1 }
            )
        )

        items.add(
            Adapter.Item.FullSizeButton(
                text = getString(R.string.account_type_selection_credit),
                option = options.first { it.cardType == CardType.Credit && it.installments == 1 }
            )
        )

        items.add(Adapter.Item.SectionHeader(text = getString(R.string.installments_title)))

        items += options
            .filter { it.installments > 1 }
            .map {
                // Each label shows the per-installment amount, the total divided by the count. The
                // colour span starts after the prefix: for 3 installments the prefix "3 x " has
                // length 4, so it covers index 4 to the end.
                val value = formatCurrency(info.currency, info.amount / it.installments)
                val name = "${it.installments} x "
                val text = name + value
                val spannableText = SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))

                spannableText.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textAction)),
                    name.length,
                    text.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

                Adapter.Item.HalfSizeButton(
                    text = spannableText,
                    option = it,
                    textType = BufferType.SPANNABLE
                )
            }

        return items
    }

    /**
     * Builds one header and full-width buttons for the first Debit and the first Credit option; a
     * missing card type makes first throw.
     */
    private fun onSelectAccount(options: List<InstallmentOption>): List<Adapter.Item> {
        val items = mutableListOf<Adapter.Item>()

        items.add(Adapter.Item.SectionHeader(text = getString(R.string.one_installment)))

        items.add(
            Adapter.Item.FullSizeButton(
                text = getString(R.string.account_type_selection_debit),
                option = options.first { it.cardType == CardType.Debit }
            )
        )

        items.add(
            Adapter.Item.FullSizeButton(
                text = getString(R.string.account_type_selection_credit),
                option = options.first { it.cardType == CardType.Credit }
            )
        )

        return items
    }

    @Suppress("LongMethod")
    private fun onSelectInstallments(info: TransactionInfo, options: List<InstallmentOption>): List<Adapter.Item> {
        val items = mutableListOf<Adapter.Item>()

        items.add(
            Adapter.Item.FullSizeButton(
                text = getString(R.string.one_installment),
                option = options.first { it.installments == 1 }
            )
        )

        items.add(Adapter.Item.SectionHeader(text = getString(R.string.installments_title)))

        items += options
            .filter { it.installments > 1 }
            .map {
                val value = formatCurrency(info.currency, info.amount / it.installments)
                val name = "${it.installments} x "
                val text = name + value
                val spannableText = SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))

                spannableText.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textAction)),
                    name.length,
                    text.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

                Adapter.Item.HalfSizeButton(
                    text = spannableText,
                    option = it,
                    textType = BufferType.SPANNABLE
                )
            }

        return items
    }

    /**
     * The maximum size is clamped to at least min + 1, because uniform auto-size needs max above
     * min. Sizes step by 1sp. With min 12 and max 20, a target of 30 gives 20 and a target of 10
     * gives 13.
     */
    @Suppress("MagicNumber")
    private fun TextView.setAutoSizeText(
        min: Float,
        max: Float,
        target: Float
    ) = TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
        this,
        min.toInt(),
        target.toInt().coerceIn(min.toInt() + 1, max.toInt()),
        1,
        TypedValue.COMPLEX_UNIT_SP
    )

    /**
     * Shows a fixed list of items; onSelect receives the InstallmentOption behind whichever button
     * is tapped.
     */
    class Adapter(
        val context: Context,
        val items: List<Item>,
        val onSelect: (InstallmentOption) -> Unit
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        // Two columns. Full-size buttons and headers span both, and half-size buttons span one, so
        // consecutive half-size buttons share a row.
        val layoutManager: RecyclerView.LayoutManager = GridLayoutManager(context, 2)
            .apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int) =
                        when (val viewType = getItemViewType(position)) {
                            FULL_SIZE_BUTTON_VIEW_TYPE, SECTION_HEADER_VIEW_TYPE -> 2
                            HALF_SIZE_BUTTON_VIEW_TYPE -> 1
                            else -> throw AssertionError("Unknown viewType $viewType")
                        }
                }
            }

        // Each subtype fixes its viewType, which getItemViewType returns directly.
        sealed class Item(val viewType: Int) {
            class FullSizeButton(
                val option: InstallmentOption,
                val text: CharSequence,
                val textType: BufferType = BufferType.NORMAL
            ) : Item(FULL_SIZE_BUTTON_VIEW_TYPE)

            class HalfSizeButton(
                val option: InstallmentOption,
                val text: CharSequence,
                val textType: BufferType = BufferType.NORMAL
            ) : Item(HALF_SIZE_BUTTON_VIEW_TYPE)

            class SectionHeader(
                val text: CharSequence,
                val textType: BufferType = BufferType.NORMAL
            ) : Item(SECTION_HEADER_VIEW_TYPE)
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = items[position].viewType

        // Both button kinds share one layout, and their width differs only through the span size.
        // With a null parent, the layout root's own layout params are not applied.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(
                View.inflate(
                    context,
                    when (viewType) {
                        FULL_SIZE_BUTTON_VIEW_TYPE, HALF_SIZE_BUTTON_VIEW_TYPE -> R.layout.payment_item_installment_option
                        SECTION_HEADER_VIEW_TYPE -> R.layout.payment_item_installment_header
                        else -> throw AssertionError("Unknown viewType $viewType")
                    },
                    null
                )
            )

        // The when over the sealed Item covers every subtype, so no else branch is needed.
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            when (item) {
                is Item.FullSizeButton -> holder.content.onButton(item.text, item.textType, item.option)
                is Item.HalfSizeButton -> holder.content.onButton(item.text, item.textType, item.option)
                is Item.SectionHeader -> holder.content.onHeader(item.text, item.textType)
            }
        }

        // The listener is set on every bind and replaces any previous one, so a recycled row
        // reports the option it now shows.
        fun TextView.onButton(text: CharSequence, textType: BufferType, option: InstallmentOption) {
            setOnClickListener { onSelect(option) }

            setText(text, textType)
        }

        // Headers set no listener; because they use their own view type, they never receive a
        // recycled button view that still has one.
        fun TextView.onHeader(text: CharSequence, textType: BufferType) {
            setText(text, textType)
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Both item layouts must contain a TextView with the id content, since binding uses it
             * for every row.
             */
            val content = view.findViewById<TextView>(R.id.content)
        }
    }
}
