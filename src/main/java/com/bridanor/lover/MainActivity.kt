/*
 * On first creation, picks the address to show and adds a WebFragment carrying it as its "url"
 * argument to the content view. The address comes from the "url" entry of the "URL" preferences
 * or, when none is stored, from fetcher run on the start_url resource off the main thread.
 */
package com.bridanor.lover

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bridanor.lover.analog.WebFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return // the web screen comes back by itself
        lifecycleScope.launch {
            // A stored address wins, so the fetch runs only on a launch with nothing saved.
            val url = getSharedPreferences("URL", Context.MODE_PRIVATE).getString("url", null)
                ?: withContext(Dispatchers.IO) { fetcher(getString(R.string.start_url)) }
            val fragment = WebFragment()
            fragment.arguments = Bundle().apply { putString("url", url) }
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }
}
