package com.zalsavel.ui.components.selectcomponent

/**
 * These wrap lambdas in the listener interfaces. A null block still registers a listener whose
 * callbacks do nothing.
 */
fun SelectComponent.setOnMultipleItemsSelectedListener(block: ((selectedOptions: List<SelectOption>) -> Unit)?)
		= setOnMultipleItemsSelectedListener(object : SelectComponent.OnMultipleItemsSelected {
	override fun multipleItemsSelected(selectedOptions: List<SelectOption>) {
		block?.invoke(selectedOptions)
	}
})

fun SelectComponent.setOnOptionsShownListener(block: (() -> Unit)?)
		= setOnOptionsShownListener(object : SelectComponent.OnOptionsShownListener {
	override fun onOptionsShown() {
		block?.invoke()
	}
})

fun SelectComponent.setOnSingleItemClickedListener(block: ((option: SelectOption, position: Int) -> Unit)?)
		= setOnSingleItemClickedListener(object : SelectComponent.OnSingleItemClicked {
	override fun singleItemClicked(option: SelectOption, position: Int) {
		block?.invoke(option, position)
	}
})
