/*
 * Builds the nested quiz flow: a parent route with four path arguments holding quiz, results and
 * review destinations, each getting the same QuizViewModel from the parent back stack entry, so
 * answers and scores carry across screens. Navigation callbacks passed to each screen decide what
 * stays on the back stack.
 */
package app.baseline.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation

import app.baseline.ui.nav.Routes
import app.baseline.ui.quiz.QuizScreen
import app.baseline.ui.quiz.QuizViewModel
import app.baseline.ui.quiz.ResultsScreen
import app.baseline.ui.quiz.ReviewScreen
import app.baseline.ui.theme.AppTheme

/**
 * The whole app under the active theme: the sign-in gate and the nav graph of every screen,
 * built in AppContent.
 */
@Composable
fun App() {
    AppTheme(AppContent.getContent())
}

internal fun NavGraphBuilder.quizFlowGraph(nav: NavHostController) {
    // The helper below looks up the parent entry by this exact route string, so both must change
    // together.
    navigation(startDestination = "quiz", route = "quizflow/{topicId}/{mode}/{difficulty}/{topicName}") {
        composable("quiz") { entry ->
            val model = quizFlowViewModel(nav, entry)
            QuizScreen(
                    model,
                    {
                        nav.navigate("results") {
                            // Removing quiz inclusively means Back from results cannot reopen a
                            // finished quiz.
                            popUpTo("quiz") { inclusive = true }
                        }
                    },
                    { nav.popBackStack("home", inclusive = false) },
            )
        }
        composable("results") { entry ->
            val model = quizFlowViewModel(nav, entry)
            ResultsScreen(
                    model,
                    { nav.navigate("review") },
                    {
                        // Clears everything above home, keeping home, before opening topics, so
                        // Back from topics lands on home.
                        nav.navigate(Routes.topics()) {
                            popUpTo("home") { inclusive = false }
                        }
                    },
                    { nav.popBackStack("home", inclusive = false) },
            )
        }
        composable("review") { entry ->
            val model = quizFlowViewModel(nav, entry)
            // Pops review, returning to the results still on the stack.
            ReviewScreen(model, { nav.popBackStack() })
        }
    }
}

// The quiz, results and review screens share one view model scoped to the parent flow graph entry.
@Composable
private fun quizFlowViewModel(controller: NavHostController, entry: NavBackStackEntry): QuizViewModel {
    // Keyed on entry, so the lookup reruns only when the destination entry changes.
    val parentEntry = remember(entry) {
        controller.getBackStackEntry("quizflow/{topicId}/{mode}/{difficulty}/{topicName}")
    }
    val arguments = parentEntry.arguments
    // The factory runs only when the parent entry has no view model yet; missing arguments fall
    // back to "", "round" and "normal".
    return viewModel(
            viewModelStoreOwner = parentEntry,
            factory = QuizViewModel.factory(
                    arguments?.getString("topicId") ?: "",
                    arguments?.getString("mode") ?: "round",
                    arguments?.getString("difficulty") ?: "normal",
                    arguments?.getString("topicName") ?: "",
            ),
    )
}
