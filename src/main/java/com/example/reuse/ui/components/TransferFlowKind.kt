/*
 * Two-value enum that tells a listing upload apart from a price offer flow.
 */
package com.example.reuse.ui.components

enum class TransferFlowKind {
    ListingUpload,
    PriceOffer,
}
