/*
 * Public order record for the host: the id, the status name and optional info.
 */
package com.taptap.payment.api.bean

data class Order(val id: String, val status: String, val info: String?)
