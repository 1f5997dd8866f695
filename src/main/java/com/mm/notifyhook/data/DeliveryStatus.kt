package com.mm.notifyhook.data

/** Where a captured notification stands with the endpoint. */
enum class DeliveryStatus { PENDING, SENT, FAILED }
