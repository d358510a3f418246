/*
 * Sends the system search intent to the running activity twice, once plain and once with Polish
 * letters, and compares the sorted titles that the model's own query filter keeps from the whole
 * catalogue.
 */
package pl.calmeto.app

import android.app.SearchManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The system search intent sent to MainActivity opens the results; a query without diacritics finds the same titles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest : AppHarness() {
    private fun searchFor(query: String): List<String> {
        controller!!.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query))
        // Waiting on this exact query, an idle model and the title on screen keeps the second
        // search from reading results left over from the first.
        await("results for $query") { model().screen == "search" && model().query == query && !model().busy && showsPart("Wiadomości 24") }
        // The titles come from the model's filter over every section, not from the screen, so a
        // match anywhere in the catalogue counts.
        return model().catalog.values.flatten().filter(model()::matchesQuery).map { it.displayTitle }.sorted()
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun searchIntentWithoutDiacriticsFindsTheSameTitles() {
        preset("tv")
        launch()
        signIn()
        val plain = searchFor("wiadomosci")
        val polish = searchFor("Wiadomości")
        assertEquals(listOf("Wiadomości 24"), plain)
        // The accented query must keep exactly the same titles as the plain one.
        assertEquals(plain, polish)
    }
}
