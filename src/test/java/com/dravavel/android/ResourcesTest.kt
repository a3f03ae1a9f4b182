/*
 * Reads public.xml as text, takes each pinned type and name by regex, and finds its id in R by
 * reflection for Resources to name back.
 */
package com.dravavel.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /** Every resource public.xml pins resolves, under R.java's number, to its own name. */
    @Test
    fun pinnedIdsMatchRJava() {
        val resources = RuntimeEnvironment.getApplication().resources
        val pinned = Regex("""<public type="(\w+)" name="(\w+)"""")
            .findAll(File("src/main/res/values/public.xml").readText()).toList()
        // A floor on matches, so a regex that stops matching cannot pass with nothing checked.
        assertTrue(pinned.size > 20)
        for (match in pinned) {
            val (type, name) = match.destructured
            // Type string loads R$string; getInt(null) reads its static field.
            val id = Class.forName("com.dravavel.android.R$$type").getField(name).getInt(null)
            assertEquals("$type/$name", "${resources.getResourceTypeName(id)}/${resources.getResourceEntryName(id)}")
        }
    }
}
