/*
 * Robolectric unit tests of the small pieces the screens rest on. Typed preferences and the
 * file-backed property delegate are checked with round trips, the entities through their sort
 * order and map form, and DeviceUtil against shadowed device and package state. Number formatting,
 * Config equality and the view model's counters are checked directly. Every test starts from
 * AppStateReset, and ctx is the Robolectric application; only the battery settings test builds an
 * activity.
 */
package com.example.mivanor

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
import com.example.mivanor.helper.DeviceUtil
import com.example.mivanor.helper.HisSet
import com.example.mivanor.helper.SerializerHelper
import com.example.mivanor.helper.SharedPreferenceUtil
import com.example.mivanor.net.DataEntity
import com.example.mivanor.net.DataEntityTimeDescending
import com.example.mivanor.net.GetNetworkPeersReqEntity
import com.example.mivanor.ui.MainViewModel
import com.example.mivanor.ui.console.formatSpeed
import mivanor.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.FileNotFoundException
import java.util.Locale

/** The helpers, entities and small rules the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * This class has no other rule, so no order is given.
     */
    @get:Rule
    val reset = AppStateReset()

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun sharedPreferencesKeepEachTypeAndObjectsAsJson() {
        val prefs = SharedPreferenceUtil.getInstance()
        // Each type gets its own key; get returns the type of its default, so every read passes a
        // default of the type written, e.g. 0L for the Long.
        prefs.put("i", 7); prefs.put("l", 8L); prefs.put("f", 1.5f); prefs.put("b", true); prefs.put("s", "x")
        // Objects are stored as JSON and read back by the class of the default passed to get.
        prefs.put("e", DataEntity("u1", "Net", 3))
        assertEquals(listOf(7, 8L, 1.5f, true, "x"),
            listOf(prefs.get("i", 0), prefs.get("l", 0L), prefs.get("f", 0f), prefs.get("b", false), prefs.get("s", "")))
        assertEquals(DataEntity("u1", "Net", 3), prefs.get("e", DataEntity()))
        // A missing key returns the given default object as it is.
        assertEquals(DataEntity("d"), prefs.get("missing", DataEntity("d")))
        prefs.remove("i")
        assertFalse(prefs.contains("i"))
        assertTrue(prefs.contains("s"))
        // clear removes every key, not only the ones written in this test.
        prefs.clear()
        assertFalse(prefs.contains("s"))
    }

    @Test
    fun serializerHelperStoresOneEntityPerClassAndFailsBeforeTheFirstWrite() {
        // Separate Holder instances share the stored value, so the storage is per entity class,
        // not per instance.
        class Holder { var entity: DataEntity by SerializerHelper(ctx, DataEntity::class) }
        // Reading before any write throws FileNotFoundException instead of returning a default.
        assertThrows(FileNotFoundException::class.java) { Holder().entity }
        Holder().entity = DataEntity("u2", "Lab", 9)
        assertEquals(DataEntity("u2", "Lab", 9), Holder().entity)
    }

    @Test
    fun entitiesSerialiseSortAndMap() {
        val a = DataEntity("a", "A", 1)
        val b = DataEntity("b", "B", 2)
        // A serialize and deserialize round trip keeps both entries, and an empty string gives an
        // empty set.
        assertEquals(setOf(a, b), HisSet.deserializeSet(HisSet.serializeSet(setOf(a, b))))
        assertTrue(HisSet.deserializeSet("").isEmpty())
        // Descending by the third field: b with 2 comes before a with 1.
        assertEquals(listOf(b, a), listOf(a, b).sortedWith(DataEntityTimeDescending))
        // toMap includes every field, so unset ones such as offset and name appear as empty
        // strings.
        assertEquals(mapOf("status" to "online", "limit" to "254", "offset" to "", "name" to ""),
            GetNetworkPeersReqEntity(status = "online", limit = "254").toMap())
    }

    @Test
    fun deviceUtilReadsTheAppAndDevice() {
        // The version code and version name are read from the app's package.
        assertEquals("20250319", DeviceUtil.getAppVersion(ctx))
        assertEquals("1.0.3", DeviceUtil.getAppVersionName(ctx))
        // With no name set, getName joins the manufacturer and model with a space; setName then
        // overrides it.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, DeviceUtil.getName())
        DeviceUtil.setName("my-phone")
        assertEquals("my-phone", DeviceUtil.getName())
        // The MAC address must be six uppercase hex pairs joined by colons.
        assertTrue(DeviceUtil.getMacAddress().matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        // By default the app is not exempt; once the shadow power manager marks the package, the
        // check returns true.
        assertFalse(DeviceUtil.isBatteryOptimizationIgnored(ctx))
        shadowOf(ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(ctx.packageName, true)
        assertTrue(DeviceUtil.isBatteryOptimizationIgnored(ctx))
    }

    @Test
    fun batterySettingsOpenTheVendorScreenOrFallBackToTheSystemOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = shadowOf(activity)
        // A vendor brand makes handleBatteryOptimization start that vendor's power app first.
        ShadowBuild.setBrand("Xiaomi")
        DeviceUtil.handleBatteryOptimization(activity)
        assertEquals("com.miui.powerkeeper", app.nextStartedActivity.component?.packageName)
        // Where the vendor's screen is not installed, the system's battery settings open instead.
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(settings)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(settings, IntentFilter(ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // checkActivities makes startActivity throw for intents that no registered activity
        // handles. The vendor intent then fails, and the system action, registered just above with
        // a default category, is started instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        DeviceUtil.handleBatteryOptimization(activity)
        assertEquals(ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun formatSpeedUsesBytesKilobytesAndMegabytes() {
        // The locale is fixed to US so the decimal separator is a dot.
        Locale.setDefault(Locale.US)
        // Values below 1024 stay in bytes with no decimals; 1536/1024 gives 1.50 KB/s, and
        // 2097152/1024/1024 gives 2.00 MB/s.
        assertEquals("512 B/s", formatSpeed(512))
        assertEquals("1.50 KB/s", formatSpeed(1536))
        assertEquals("2.00 MB/s", formatSpeed(2097152))
    }

    @Test
    fun configComparesByItsFields() {
        // Each Config differs only in its key, so equality, hashCode and toString are checked
        // against that one field.
        val make = { key: String -> Config().apply { privateKey = key; peers = "[]"; tunFileDescriptor = 4 } }
        assertEquals(make("k"), make("k"))
        assertEquals(make("k").hashCode(), make("k").hashCode())
        assertNotEquals(make("k"), make("other"))
        assertTrue(make("k").toString().contains("PrivateKey:k,"))
    }

    @Test
    fun viewModelCounters() {
        val model = MainViewModel()
        // Two increments take count to 2, and a single toggle leaves isEnabled true.
        model.incrementCount(); model.incrementCount()
        model.toggleEnabled()
        assertEquals(2, model.count.value)
        assertEquals(true, model.isEnabled.value)
    }
}
