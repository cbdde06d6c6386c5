/*
 * Adds HomeFragment to the content view on first creation only, since the FragmentManager restores
 * it after recreation.
 */
package com.ixmenix.ocr

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The launcher: shows HomeFragment. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commit()
    }
}
