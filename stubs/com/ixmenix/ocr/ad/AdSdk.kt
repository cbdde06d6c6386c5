// Stand-in for the ad service, which is not rebuilt here: showBanner puts one plain banner where the ad goes.
package com.ixmenix.ocr.ad

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

object AdNet {
    var adLimit = false
}

object AdSdk {
    fun getInstance() = this

    fun showBanner(activity: Activity?, container: ViewGroup) {
        val banner = TextView(activity)
        banner.text = "广告"
        banner.gravity = Gravity.CENTER
        banner.minHeight = 60
        banner.setTextColor(Color.WHITE)
        banner.setBackgroundColor(Color.DKGRAY)
        container.addView(banner)
    }
}
