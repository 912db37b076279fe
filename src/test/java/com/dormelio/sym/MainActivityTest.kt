/*
 * Starts MainActivity as the launcher would, without granting the storage permission. It then
 * checks the pages the activity shows, the permission it asks for and the service it starts.
 */
package com.dormelio.sym

import android.Manifest
import android.support.v4.view.ViewPager
import com.dormelio.sym.adapter.ViewPagerAdapter
import com.dormelio.sym.fragment.SavedFragment
import com.dormelio.sym.fragment.SearchMediaFragment
import com.dormelio.sym.service.KillNotificationsService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsSearchAndSavedPagesAsksPermissionAndStartsService() {
        // Built directly rather than through TestSupport.launch, so the permission request is left
        // unanswered.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val viewPager: ViewPager = activity.findViewById(R.id.viewPager)
        assertEquals(ViewPagerAdapter.SEARCH_FRAGMENT_POS, viewPager.currentItem)
        val pages = activity.supportFragmentManager.fragments
        // single fails if the search page is missing or present twice.
        val search = pages.single { it is SearchMediaFragment }.view!!
        for (id in listOf(R.id.cardPast, R.id.edtPastLink, R.id.switchAutoDownload, R.id.cardInsta, R.id.cardIGTV, R.id.llAds)) {
            assertNotNull(search.findViewById(id))
        }
        val saved = pages.single { it is SavedFragment }.view!!
        assertNotNull(saved.findViewById(R.id.recyclerSavedList))

        // Only WRITE_EXTERNAL_STORAGE is asked for, in one request.
        assertArrayEquals(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        // nextStartedService gives the earliest started service not yet read, so
        // KillNotificationsService must be the first one started.
        assertEquals(
            KillNotificationsService::class.java.name,
            shadowOf(activity.application).nextStartedService.component!!.className
        )
    }
}
