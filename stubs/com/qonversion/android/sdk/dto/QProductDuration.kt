// Stand-in for the Qonversion billing SDK's subscription period.
package com.qonversion.android.sdk.dto

enum class QProductDuration { Weekly, Monthly, Annual }
