package com.zalsavel.ui.components.modal

/**
 * How a modal shows: as a sheet from the bottom of the screen, or as a centred dialog.
 */
enum class ModalTypes {
    MODAL_BOTTOM_SHEET,
    MODAL_DIALOG,
}
