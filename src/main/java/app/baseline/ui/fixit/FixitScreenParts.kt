/*
 * Prebuilt composable lambdas holding the fixit screen's fixed content: a back icon, button
 * labels, two section intros for flagged questions, and the pieces of a remove-from-game dialog.
 * Each is a `val` in a singleton object, so it is created once and handed to callers as a slot
 * argument. The receiver type on each lambda limits where it can be invoked. `RowScope` ones fit
 * row-based content such as button bodies, `LazyItemScope` ones fit lazy list items, and the plain
 * ones fit any slot.
 */
package app.baseline.ui.fixit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.baseline.ui.theme.QuizzieTheme

internal object FixitScreenParts {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Try again")
    }

    /**
     * The `LazyItemScope` receiver means it can be passed as the content of a lazy list `item`,
     * but it can't be called outside one.
     */
    internal val suspectsIntro: @Composable LazyItemScope.() -> Unit = {
        SectionIntro(
            title = "⚠️ Suspected wrong — review",
            body = "Flagged as made-up or wrong, and taken out of play. If it's truly bogus, remove it from the game; if it's salvageable, correct it.",
        )
    }

    internal val mendingIntro: @Composable LazyItemScope.() -> Unit = {
        SectionIntro(
            title = "🔧 Needs mending",
            body = "Flagged as fiddly — a typo, or a little ambiguous. Fix the wording, the answers, or which one's correct, and earn the bounty.",
        )
    }

    internal val removeConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove from the game")
    }

    internal val keepLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Keep it")
    }

    /**
     * The null `contentDescription` makes the icon decorative, so accessibility services skip it.
     * The `tint` comes from the theme's `danger` colour.
     */
    internal val removeDialogIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteForever,
            contentDescription = null,
            tint = QuizzieTheme.colors.danger,
        )
    }

    internal val removeDialogTitle: @Composable () -> Unit = {
        Text(text = "Remove from the game?")
    }

    /**
     * The icon is fixed at 18dp and the 6dp spacer separates it from the text. Inside a `RowScope`
     * these follow in declaration order along the row.
     */
    internal val removeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteForever,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Remove from game")
    }

    internal val questionLabel: @Composable () -> Unit = {
        Text(text = "Question")
    }

    internal val explanationLabel: @Composable () -> Unit = {
        Text(text = "Explanation")
    }
}
