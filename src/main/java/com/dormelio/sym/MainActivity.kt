package com.dormelio.sym

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager

import com.dormelio.sym.adapter.ViewPagerAdapter
import com.dormelio.sym.service.KillNotificationsService

class MainActivity : BaseActitivy() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val viewPager: ViewPager = findViewById(R.id.viewPager)
        viewPager.adapter = ViewPagerAdapter(supportFragmentManager)

        // The saved page lists the folder once this is allowed.
        checkAndAskPermition(object : CheckPermissionDelegat {
            override fun onAllow() {
            }
        })

        // Lets the app cancel its downloads and notifications when the task is swiped away.
        startService(Intent(this, KillNotificationsService::class.java))
    }
}
