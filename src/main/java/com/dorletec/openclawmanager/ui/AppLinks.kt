/*
 * Opens fixed web pages and a contact link in whichever app handles ACTION_VIEW. exitApp finishes
 * the current Activity when the user does not agree to the privacy policy.
 */
package com.dorletec.openclawmanager.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

private const val PRIVACY_POLICY_URL = "https://www.dorletec.com/openclaw/privacy.html"
private const val USER_AGREEMENT_URL = "https://www.dorletec.com/openclaw/agreement.html"

/** 打开 QQ 群（与“联系开发者”中的群号一致）。 */
private const val CONTACT_URI = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=123456789&card_type=group&source=qrcode"

fun openPrivacyPolicy(context: Context) = openUri(context, PRIVACY_POLICY_URL)

fun openUserAgreement(context: Context) = openUri(context, USER_AGREEMENT_URL)

fun openContact(context: Context) = openUri(context, CONTACT_URI)

/** 不同意隐私政策时退出：结束当前 Activity。 */
fun exitApp(context: Context) {
    (context as? Activity)?.finish()
}

/**
 * A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. When no app can handle
 * the URI, a short toast is shown instead of letting the exception escape.
 */
private fun openUri(context: Context, uri: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "未找到可以打开的应用", Toast.LENGTH_SHORT).show()
    }
}
