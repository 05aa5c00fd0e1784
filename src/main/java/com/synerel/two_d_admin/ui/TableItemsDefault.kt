package com.synerel.two_d_admin.ui

// Default content type for the table's lazy list items: none.
internal val TableItemsDefault: (Any?) -> Nothing? = { null }
