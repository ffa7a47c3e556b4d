package app.payment.model

/**
 * Single-text rows, such as the letters of the region index.
 */
class TextModels {
    class TextItem(val text: String)
}
