package pl.calmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Phone layout: a top bar with the brand, search and voice buttons, a content area
// that switches on the current screen, and a bottom navigation bar.
@Composable
fun MobileBrowser(model: TvModel, voice: () -> Unit) {
    // Any screen other than home and browse highlights "more", so sources, guide, settings and the
    // like all light up the last tab. In browse, the tab id is the section name, which matches the
    // ids built below.
    val currentTab = when (model.screen) {
        "home" -> "home"
        "browse" -> model.section.name
        else -> "more"
    }
    // The content column applies the Scaffold padding so it sits between the top bar and the
    // navigation bar.
    Scaffold(
        topBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Top))
                    .height(48.dp)
                    .padding(horizontal = 12.dp)
                    .testTag("browser-top-bar"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Brand doubles as the way home.
                Box(Modifier.weight(1f)) {
                    // The weighted Box takes all the spare width, which keeps the search and mic
                    // buttons at the right edge.
                    JankesBrand(
                        modifier = Modifier
                            .clickable(onClickLabel = "Przejdź na Start") { model.home() }
                            .testTag("brand-home")
                    )
                }
                IconButton(
                    onClick = { model.search("") },
                    modifier = Modifier.testTag("mobile-search")
                ) {
                    Icon(Icons.Filled.Search, null, tint = MaterialTheme.colorScheme.primary)
                }
                IconButton(onClick = voice) {
                    Icon(Icons.Filled.Mic, null, tint = MaterialTheme.colorScheme.primary)
                }
            }
        },
        bottomBar = {
            Column {
                HorizontalDivider(color = cinemaHairline)
                // Zero tonal elevation lets the container show cinemaChrome as given. The divider
                // above draws the line between content and the bar.
                NavigationBar(
                    containerColor = cinemaChrome,
                    tonalElevation = 0.dp
                ) {
                    // Section tabs use Section.name as their id, so Section.valueOf in onClick
                    // maps them back. "home" and "more" are matched first in onClick because
                    // valueOf would throw for them.
                    val items = listOf(
                        Triple("home", "Start", Icons.Filled.Home),
                        Triple(Section.LIVE.name, "Kanały", Icons.Filled.Tv),
                        Triple(Section.MOVIES.name, "Filmy", Icons.Filled.Movie),
                        Triple(Section.SERIES.name, "Seriale", Icons.Filled.LiveTv),
                        Triple("more", "Więcej", Icons.Filled.Menu)
                    )
                    items.forEach { (id, label, icon) ->
                        NavigationBarItem(
                            selected = currentTab == id,
                            onClick = {
                                when (id) {
                                    "home" -> model.home()
                                    "more" -> model.more()
                                    else -> model.browseSection(Section.valueOf(id))
                                }
                            },
                            icon = { Icon(icon, label) },
                            label = { Text(label, fontSize = 10.sp) }
                        )
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // One bar covers both general work and the account check, so it stays up until both
            // flags are false.
            if (model.busy || model.checkingAccount)
                LinearProgressIndicator(Modifier.fillMaxWidth())
            if (model.message.isNotBlank()) Row(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    model.message,
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontSize = 12.sp
                )
                // Clearing the message to an empty string hides the whole banner, since it only
                // shows for non-blank text.
                IconButton(onClick = { model.message = "" }) {
                    Icon(
                        Icons.Filled.Close,
                        null,
                        tint = MaterialTheme.colorScheme.onErrorContainer
                    )
                }
            }
            // Any screen name not listed here falls through to the browse branch at the end.
            when (model.screen) {
                "sources" -> SourcesScreen(model)
                "channel-manager" -> ChannelManager(model)
                "programme-search" -> ProgrammeSearchScreen(model)
                "home" -> HomeContent(model)
                "more" -> MoreScreen(model)
                "guide" -> GuideScreen(model)
                "recordings", "downloads" -> SavedMediaScreen(model, model.screen == "recordings")
                "reminders" -> Column(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                ) {
                    // Back always returns to "more", whichever screen opened the reminders.
                    PageBack("Przypomnienia") { model.screen = "more" }
                    RemindersScreen(model)
                }
                "settings" -> SettingsScreen(model)
                // Browse sections: pick a source first, then show the catalog.
                else -> if (model.source == null) SourcesScreen(model) else MobileCatalog(model, voice)
            }
        }
    }
}
