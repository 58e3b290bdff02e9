// Stand-in for the Qonversion billing SDK's product type.
package com.qonversion.android.sdk.dto

enum class QProductType { Subscription, InApp }
