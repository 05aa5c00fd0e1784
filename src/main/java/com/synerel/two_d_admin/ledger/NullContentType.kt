/*
 * Content-type function that returns null for every item it is given.
 */
package com.synerel.two_d_admin.ledger

val NullContentType: (Any) -> Any? = { null }
