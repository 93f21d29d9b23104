/*
 * Top-level helpers that adapt IAsyncResult-style operations to lambdas and turn links in HTML
 * shown by a TextView into callbacks. They also open web pages and the store listing through
 * ACTION_VIEW intents. JvmName fixes the Java class name under which Java callers reach these
 * functions.
 */
@file:JvmName("V5ConfKt")

package com.lenovo.leos.cloud.sync.row.v5

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil

/**
 * Lets a lambda receive the result of an operation that expects an IAsyncResult, by wrapping the
 * lambda in an anonymous implementation.
 */
fun <T> callIAsyncFun(asyncFun:(IAsyncResult<T>)->Unit, asyncResult:(T)->Unit) {
    asyncFun(object : IAsyncResult<T> {
        override fun onResult(result: T) {
            asyncResult(result)
        }
    })
}

/*
 *  Replaces the URLSpan with a ClickableSpan that passes the span's URL to onClick.
 */
private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan, onClick: (String)->Unit) {
    // Start, end and flags are read before the span is removed, so the replacement covers the same
    // text range with the same span behaviour.
    val start = strBuilder.getSpanStart(span);
    val end = strBuilder.getSpanEnd(span);
    val flags = strBuilder.getSpanFlags(span);
    val clickable = object : ClickableSpan() {
        override fun onClick(view: View) {
            onClick(span.getURL())
        }
    }
    strBuilder.setSpan(clickable, start, end, flags);
    strBuilder.removeSpan(span);
}

fun TextView.onClickLinkInHtml(html:String, onClick:(String)->Unit) {
    val sequence = Html.fromHtml(html)
    val strBuilder = SpannableStringBuilder(sequence)
    // Collects each URLSpan that the HTML anchors produced; each one is replaced so that a tap
    // passes its URL to onClick instead of opening it.
    val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
    for (span in urls) {
        makeLinkClickable(strBuilder, span, onClick);
    }
    // Without LinkMovementMethod the TextView does not dispatch taps to the ClickableSpans.
    this.movementMethod = LinkMovementMethod.getInstance()
    this.setText(strBuilder)
}

/**
 * Form for Java callers that takes an IAsyncResult instead of a Kotlin lambda.
 */
fun onClickLinkInHtml(text: TextView, html:String, onClick: IAsyncResult<String>) {
    text.onClickLinkInHtml(html) { onClick.onResult(it) }
}

fun TextView.onClickLinkInHtml(resId: Int, onClick:(String)->Unit) {
    val text = ApplicationUtil.getAppContext().getString(resId)
    this.onClickLinkInHtml(text, onClick)
}

fun openWebPage(ctx: Context, url: String) {
    try {
        val webpage = Uri.parse(url)
        val myIntent = Intent(Intent.ACTION_VIEW, webpage)
        ctx.startActivity(myIntent)
    } catch ( e:ActivityNotFoundException) {
        e.printStackTrace()
    }
}

fun openPrivacyPolicy(ctx: Context) {
    openWebPage(ctx, "https://help.vendor.example/hc/apps/settings/index.php?type=privacy-product")
}

fun openGPMarket(ctx: Context) {
    val uri = Uri.parse("market://details?id=com.lenovo.leos.cloud.sync.row")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // Restricts the intent to the store package; FLAG_ACTIVITY_NEW_TASK lets the activity start
    // from a context that is not an Activity.
    intent.setPackage("com.android.vending")
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(intent)
}
