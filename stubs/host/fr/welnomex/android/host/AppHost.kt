// The app's start under Robolectric, its host here (there is no device):
//   mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
// launches MainActivity as Android would, opens each drawer entry in turn and writes each screen,
// drawn with Robolectric's native graphics, to target/screens/<entry>.png.
package fr.welnomex.android.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.google.android.material.navigation.NavigationView
import fr.welnomex.android.R
import fr.welnomex.android.open
import fr.welnomex.android.startApp
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppHost {
    @Test
    fun start() {
        val activity = startApp()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val screens = File("target/screens").apply { mkdirs() }
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            activity.open(item.itemId)
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val name = activity.resources.getResourceEntryName(item.itemId)
            File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote ${File(screens, "$name.png")}: ${item.title}")
        }
    }
}
