package fr.welnomex.android

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import fr.welnomex.android.activities.MainActivity
import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.frenchtowns.ui.TownViewHelper
import fr.welnomex.android.personaldata.model.PersonalData
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/** A profile that every check accepts. */
val completeProfile = PersonalData("Marie", "Curie", "07/11/1967", "Varsovie", "36 quai de Béthune", Town("Lyon", "69001", null))

/** Starts the app as its launcher would. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper, giving work on Dispatchers.Default time to post back, until [done]. */
fun idle(done: () -> Boolean = { true }) {
    // 200 rounds of 25 ms give background work about five seconds before the wait fails.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("still waiting")
}

/** Chooses a drawer entry, as a user would, and returns the screen it shows. */
fun MainActivity.open(itemId: Int): Fragment {
    findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
    // Idle so that the navigation started by the drawer has run before the screen is looked up.
    idle()
    return screen()
}

/**
 * The screen shown is the nav host's primary navigation fragment; this throws when there is no
 * host or no screen.
 */
fun MainActivity.screen(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

/** The row a RecyclerView shows at [position], made and bound by its adapter. */
fun RecyclerView.row(position: Int): View {
    @Suppress("UNCHECKED_CAST")
    val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // The row is made and bound directly by the adapter, so it does not depend on the list having
    // been laid out.
    val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}

/** FileProvider keeps its roots for the process, but Robolectric gives each test a new data directory. */
fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()

/** Connects the phone to the Wi-Fi network [ssid], or disconnects it when null. */
fun connectWifi(ssid: String?) {
    val context = RuntimeEnvironment.getApplication()
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID(ssid ?: "<unknown ssid>")
    shadowOf(info).setBSSID(ssid?.let { "02:11:22:33:44:55" })
    shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
}

/** Chooses a department in a town picker's view, once its first one is loaded, and waits for its towns. */
fun View.chooseDepartment(code: String): RecyclerView {
    val towns = findViewById<RecyclerView>(R.id.townRecyclerView)
    idle { towns.adapter != null }
    val departments = findViewById<Spinner>(R.id.departmentSpinner)
    // Spinner entries start with the department code and a colon; first throws if no entry
    // matches.
    departments.setSelection((0 until departments.count).first { departments.getItemAtPosition(it).toString().startsWith("$code:") })
    // Towns load asynchronously, so wait until the first sorted town's zip starts with the chosen
    // code.
    idle { (towns.adapter as TownViewHelper.TownAdapter).towns.sortedTowns.first().zip.startsWith(code) }
    return towns
}
