/*
 * Shows one title's full synopsis and meta line, both taken from intent extras, on its own screen;
 * the back button closes it.
 */
package com.belbenix.lpvision

import android.os.Bundle
import android.widget.TextView

class SynopsisFullActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_synopsis_full)

        // Missing extras become empty text; the title's extra key comes from tr, so the sender
        // must use that same resolved string.
        val title = intent.getStringExtra(tr(R.string.l10n_title)) ?: ""
        val synopsis = intent.getStringExtra("SYNOPSIS") ?: ""
        val meta = intent.getStringExtra("META") ?: ""

        findViewById<TextView>(R.id.tv_full_title).text = title
        findViewById<TextView>(R.id.tv_full_meta).text = meta
        findViewById<TextView>(R.id.tv_full_synopsis).text = synopsis

        findViewById<TextView>(R.id.btn_back_synopsis).setOnClickListener { finish() }
    }
}
