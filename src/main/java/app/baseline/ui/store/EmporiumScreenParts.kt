package app.baseline.ui.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared static composable pieces of the Emporium screen: the headline, the back
 * arrow, button labels, empty-list notes and a list spacer.
 */
object EmporiumScreenParts {
    /** Headline title. */
    internal val headline: @Composable () -> Unit = {
        Text(
            text = "The Gilded Emporium",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }

    /** Back arrow icon. */
    internal val backArrow: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /** "Try again" button label. */
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    /** Empty note for the titles list. */
    internal val noTitlesNote: @Composable LazyItemScope.() -> Unit = {
        EmptyNote(
            "Earn titles by unlocking achievements and by levelling up your favourite " +
                "topics — they'll appear here to wear."
        )
    }

    /** Empty note for a list with no entries. */
    internal val emptyListNote: @Composable LazyItemScope.() -> Unit = {
        EmptyNote("Nothing here yet — check back soon.")
    }

    /** Vertical spacer list item. */
    internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /** "Not today" button label. */
    internal val notTodayLabel: @Composable RowScope.() -> Unit = {
        Text("Not today")
    }

    /** "Apply" button label. */
    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text("Apply")
    }
}
