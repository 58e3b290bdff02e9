package com.qonversion.android.sdk.dto;

/**
 * Stand-in for the Qonversion billing SDK's device description, which PurchaseRequest carries;
 * the adapters read none of its fields. Java, so that Moshi can convert it without kotlin-reflect.
 */
public class Environment {
}
