package app.baseline.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import app.baseline.ui.nav.Routes
import app.baseline.ui.quiz.QuizScreen
import app.baseline.ui.quiz.QuizViewModel
import app.baseline.ui.quiz.ResultsScreen
import app.baseline.ui.quiz.ReviewScreen
import app.baseline.ui.theme.AppTheme

@Composable
fun App() {
    AppTheme {
        val navController = rememberNavController()
        NavHost(
                navController = navController,
                startDestination = "splash",
                enterTransition = { slideInHorizontally(tween(280)) { it / 4 } + fadeIn(tween(200)) },
                exitTransition = { slideOutHorizontally(tween(280)) { -it / 4 } + fadeOut(tween(180)) },
                popEnterTransition = { slideInHorizontally(tween(280)) { -it / 4 } + fadeIn(tween(200)) },
                popExitTransition = { slideOutHorizontally(tween(280)) { it / 4 } + fadeOut(tween(180)) },
        ) {
            composable("splash") {
                SplashScreen(
                        onNeedsOnboarding = {
                            navController.navigate(Routes.onboarding()) {
                                // Removing splash keeps back from the next screen from returning
                                // to it.
                                popUpTo("splash") { inclusive = true }
                            }
                        },
                        onReady = {
                            navController.navigate("home") { popUpTo("splash") { inclusive = true } }
                        }
                )
            }
            composable(Routes.onboarding()) {
                OnboardingScreen(
                        onFinish = {
                            navController.navigate("home") {
                                // Pops onboarding only up to its own entry; when reached from home
                                // to edit the profile, home stays below and a second home is
                                // pushed on top.
                                popUpTo(Routes.onboarding()) { inclusive = true }
                            }
                        }
                )
            }
            composable("home") {
                HomeScreen(
                        onQuiz = { navController.navigate(Routes.topics()) },
                        onEditProfile = { navController.navigate(Routes.onboarding()) },
                        onProfile = { navController.navigate(Routes.profile()) },
                        onBooks = { navController.navigate(Routes.booksList("26e4db25-d2f6-4d60-af4c-36408a6f80f4")) },
                        onFlashcards = { navController.navigate(Routes.flashcards()) },
                        onStats = { navController.navigate(Routes.stats()) },
                        onAiChat = { navController.navigate(Routes.aiChat()) },
                        onAdmin = { navController.navigate(Routes.admin()) },
                        onPdf = { name, url -> navController.navigate(Routes.pdf(name, url)) },
                        onStudy = { mode -> navController.navigate(Routes.quizFlow(mode = mode)) },
                        onSpeed = { navController.navigate(Routes.quizFlow()) },
                        onAchievements = { navController.navigate(Routes.profile()) },
                        onTopics = { navController.navigate(Routes.topics()) },
                        onPractice = { navController.navigate(Routes.banks()) },
                )
            }
            composable("admin") { AdminScreen(onBack = { navController.popBackStack() }) }

            composable("profile") {
                ProfileScreen(
                        onBack = { navController.popBackStack() },
                        onCaseStudies = { navController.navigate(Routes.topics()) },
                )
            }

            composable("aiChat") { AiChatScreen(onBack = { navController.popBackStack() }) }

            composable("topics") { entry ->
                val vm: app.baseline.ui.home.HomeViewModel = viewModel()
                // Runs once each time this destination enters composition, so topics reload on
                // every visit.
                LaunchedEffect(Unit) { vm.refresh() }
                TopicsScreen(
                        viewModel = vm,
                        onOpenTopic = { topicId, name, _ -> navController.navigate(Routes.quizFlow(topicId = topicId, topicName = name)) },
                        onOpenStudy = { topicId, name, _ -> navController.navigate(Routes.quizFlow(mode = "round", topicId = topicId, topicName = name)) },
                        onOpenPractice = { topicId, name -> navController.navigate(Routes.quizFlow(topicId = topicId, topicName = name)) },
                        onBack = { navController.popBackStack() },
                )
            }
            composable("pdfviewer/{name}/{url}") { entry ->
                val raw = entry.arguments?.getString("url") ?: ""
                // Only slashes and colons are restored here; any other percent-escape in the url
                // stays encoded.
                val decoded = raw.replace("%2F", "/").replace("%3A", ":")
                PdfViewerScreen(
                        fileName = entry.arguments?.getString("name") ?: "Document",
                        pdfUrl = decoded,
                        onBack = { navController.popBackStack() },
                )
            }
            // Falls back to the same category id that home passes when the argument is absent.
            composable("booksList?categoryId={categoryId}") { entry ->
                BooksListScreen(
                        categoryId = entry.arguments?.getString("categoryId") ?: "26e4db25-d2f6-4d60-af4c-36408a6f80f4",
                        onOpenBook = { book ->
                            val u = book.pdfUrl
                            if (u != null) {
                                navController.navigate(Routes.pdf(book.name, u))
                            }
                        },
                        onBack = { navController.popBackStack() },
                )
            }
            composable("banks") {
                FilterScreen(
                        onOpenTopics = { navController.navigate(Routes.topics()) },
                        onOpenPractice = { navController.navigate(Routes.quizFlow()) },
                        onBack = { navController.popBackStack() },
                )
            }
            // This query-style route and the path-style flow graph are separate destinations; the
            // view models below read arguments only from the path-style parent entry.
            composable(
                    route = "quizflow?category={category}&mode={mode}&difficulty={difficulty}&topicId={topicId}&topicName={topicName}",
                    arguments = listOf(
                            navArgument("category") { type = NavType.StringType; nullable = true; defaultValue = null },
                            navArgument("mode") { type = NavType.StringType; defaultValue = "round" },
                            navArgument("difficulty") { type = NavType.StringType; defaultValue = "normal" },
                            navArgument("topicId") { type = NavType.StringType; nullable = true; defaultValue = null },
                            navArgument("topicName") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
            ) {
                // The configuration is fixed, so the route's category, mode, difficulty and topic
                // arguments do not change what this screen evaluates.
                val cfg = EvaluationConfig(
                        isQuiz = true,
                        launchMode = "quiz",
                        direction = "ru_en",
                        allowRetry = true,
                        trackPerformance = true,
                        suspendScheduledTasks = false,
                        evaluationMode = "round",
                )
                EvaluationScreen(
                        configuration = cfg,
                        onComplete = { _, _ ->
                            navController.popBackStack(Routes.home(), inclusive = false)
                        },
                        onBack = { navController.popBackStack() },
                )
            }
            composable("flashcards") {
                FlashcardStudyScreen(
                        setId = null,
                        onComplete = { _, _, _, _ -> },
                        onBack = { navController.popBackStack() },
                )
            }

            composable("stats") {
                ProgressScreen(
                        onBack = { navController.popBackStack() },
                        onDashboard = { navController.navigate("dashboard") },
                )
            }
            composable("dashboard") { DashboardScreen(onBack = { navController.popBackStack() }) }
            quizFlowGraph(navController)
        }
    }
}

private fun NavGraphBuilder.quizFlowGraph(nav: NavHostController) {
    navigation(startDestination = "quiz", route = "quizflow/{topicId}/{mode}/{difficulty}/{topicName}") {
        composable("quiz") { entry ->
            val model = quizFlowViewModel(nav, entry)
            QuizScreen(
                    model,
                    {
                        nav.navigate("results") {
                            // Dropping the quiz screen means back from results cannot re-enter a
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
                        nav.navigate(Routes.topics()) {
                            // Keeps home on the stack and clears everything above it, so back from
                            // topics returns home.
                            popUpTo("home") { inclusive = false }
                        }
                    },
                    { nav.popBackStack("home", inclusive = false) },
            )
        }
        composable("review") { entry ->
            val model = quizFlowViewModel(nav, entry)
            ReviewScreen(model, { nav.popBackStack() })
        }
    }
}

// The quiz, results and review screens share one view model scoped to the parent flow graph entry.
@Composable
private fun quizFlowViewModel(controller: NavHostController, entry: NavBackStackEntry): QuizViewModel {
    // Keyed on the entry so the parent lookup runs once per destination entry; getBackStackEntry
    // throws if the flow graph is not on the back stack.
    val parentEntry = remember(entry) {
        controller.getBackStackEntry("quizflow/{topicId}/{mode}/{difficulty}/{topicName}")
    }
    val arguments = parentEntry.arguments
    // Scoping to the parent entry lets quiz, results and review read the same answers; the factory
    // arguments only matter the first time the model is created.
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
