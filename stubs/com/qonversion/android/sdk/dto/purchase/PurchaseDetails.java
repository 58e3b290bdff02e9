package com.qonversion.android.sdk.dto.purchase;

/**
 * Stand-in for the Qonversion billing SDK's purchase details, which PurchaseRequest carries; the
 * adapters read none of its fields. Java, so that Moshi can convert it without kotlin-reflect.
 */
public class PurchaseDetails {
}
