/*
 * Builds the app's root Compose content: the auth screen until sign-in, then a navigation host
 * whose graph links home to each feature screen, the party and challenge deep links and the quiz
 * flow. Three launched effects run beside the UI. One stores the application context. One reacts
 * to sign-in by asking for the notification permission and checking for an update. One applies the
 * chosen theme to the launcher icon and syncs it. The last two read the shared appContext field;
 * if it is still null when they run, they return and only run again when their key changes.
 */
package app.baseline.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink

import app.baseline.data.AuthRepository
import app.baseline.data.ServiceLocator
import app.baseline.ui.challenges.ChallengesScreen
import app.baseline.ui.feedback.Motion
import app.baseline.ui.fixit.FixitScreen
import app.baseline.ui.meta.AchievementsScreen
import app.baseline.ui.meta.DailyScreen
import app.baseline.ui.meta.GlobalLeaderboardScreen
import app.baseline.ui.meta.LeaderboardScreen
import app.baseline.ui.meta.LeaderboardsHubScreen
import app.baseline.ui.meta.PlayerStatsScreen
import app.baseline.ui.meta.StatsScreen
import app.baseline.ui.nav.Routes
import app.baseline.ui.onboarding.OnboardingScreen
import app.baseline.ui.party.PartyScreen
import app.baseline.ui.specialist.SpecialistScreen
import app.baseline.ui.store.EmporiumScreen
import app.baseline.ui.themes.LauncherIcon
import app.baseline.ui.themes.ThemePickerScreen
import app.baseline.ui.topics.TopicPickerScreen
import app.baseline.update.UpdateChecker
import app.baseline.update.UpdateInfo

object AppContent {
  /**
   * Kept as one lambda in a field, so every getContent call hands back the same instance.
   */
  private val content: @Composable () -> Unit = {
      val authRepo = ServiceLocator.authRepository
      val context = LocalContext.current
      val isLoggedIn = remember { mutableStateOf(authRepo.isLoggedIn()) }
      val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
      LaunchedEffect(Unit) {
        appInitialEffect(context)
      }
      val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
      LaunchedEffect(isLoggedIn.value) {
        // Keyed on the sign-in flag, so it runs again on each sign-in and sign-out; after a
        // sign-out it stops at the isLoggedIn check.
        signedInEffect(notifPermLauncher, isLoggedIn, updateInfo)
      }
      val themeIdState = ServiceLocator.settingsStore.themeId.collectAsState(null)
      LaunchedEffect(themeIdState.value) {
        themeEffect(themeIdState, isLoggedIn)
      }
      if (!isLoggedIn.value) {
        // The callback flips the flag, which swaps this branch for the nav host and restarts the
        // keyed sign-in effect.
        AuthScreen({ isLoggedIn.value = true })
      } else {
        // Created only inside the signed-in branch, so a sign-out drops this controller and its
        // back stack; the next sign-in starts again at "home".
        val navController = rememberNavController()
        // Null when the context is not a ComponentActivity; then no new-intent listener is
        // registered and only the NavHost's own deep-link handling applies.
        val activity = context as? ComponentActivity
        // Forward intents delivered to the running activity (deep links) to the nav controller.
        DisposableEffect(navController, activity) {
          val listener = Consumer<Intent> { intent -> navController.handleDeepLink(intent) }
          activity?.addOnNewIntentListener(listener)
          onDispose {
            // Removing the same listener instance on dispose stops the activity from keeping an
            // old controller after sign-out or a key change.
            activity?.removeOnNewIntentListener(listener)
          }
        }
        NavHost(
            navController,
            "home",
            enterTransition = { Motion.navEnter },
            exitTransition = { Motion.navExit },
            popEnterTransition = { Motion.navPopEnter },
            popExitTransition = { Motion.navPopExit },
        ) {
            // The NavHost builder receiver is passed on, so every route is registered on this
            // host.
            buildNavGraph(navController, authRepo, context, updateInfo, isLoggedIn, this)
        }
      }
  }
  private fun buildNavGraph(
    navController: NavHostController,
    authRepo: AuthRepository,
    context: Context,
    updateInfo: MutableState<UpdateInfo?>,
    isLoggedIn: MutableState<Boolean>,
    navGraphBuilder: NavGraphBuilder,
  ): Unit {
    // The update callback does nothing while updateInfo is null, that is, until signedInEffect has
    // stored a check result.
    navGraphBuilder.composable("home") {
        HomeScreen(authRepo.displayName, updateInfo.value, { updateInfo.value?.let { UpdateChecker.downloadAndInstall(context, it) } }, { navController.navigate("settings") }, { navController.navigate(Routes.topics("round")) }, { navController.navigate(Routes.topics("endless")) }, { navController.navigate("onboarding") { launchSingleTop = true } }, { navController.navigate("achievements") }, { navController.navigate("stats") }, { navController.navigate("daily") }, { navController.navigate("emporium") }, { navController.navigate("fixit") }, { navController.navigate("challenges") }, { navController.navigate("leaderboards") }, { navController.navigate(Routes.party()) })
    }
    navGraphBuilder.composable(
        "party?code={code}",
        arguments = listOf(navArgument("code") {
            type = NavType.StringType
            defaultValue = ""
        }),
        deepLinks = listOf(navDeepLink { uriPattern = "quizzie://party/{code}" }),
    ) { backStackEntry ->
        val prefill = backStackEntry.arguments?.getString("code")?.takeIf { it.isNotBlank() }
        // Pops back to home and keeps home on the stack, however many screens the party flow
        // opened.
        PartyScreen(prefill, { navController.popBackStack("home", false) })
    }
    navGraphBuilder.composable("emporium") {
        EmporiumScreen({ navController.popBackStack() })
    }
    navGraphBuilder.composable("fixit") {
        FixitScreen({ navController.popBackStack() })
    }
    navGraphBuilder.composable("challenges", deepLinks = listOf(navDeepLink { uriPattern = "quizzie://challenge" })) {
        // A played challenge reuses the quiz flow, with the challenge id in the id slot and mode
        // "challenge_play".
        ChallengesScreen({ navController.popBackStack() }, { challengeId -> navController.navigate(Routes.quizFlow(challengeId, "challenge_play", "specialist", "Duel")) }, { navController.navigate("leaderboardGlobal") })
    }
    navGraphBuilder.composable("leaderboards") {
        LeaderboardsHubScreen({ navController.popBackStack() }, { navController.navigate("leaderboardGlobal") }, { id, name -> navController.navigate(Routes.leaderboard(id, name)) })
    }
    navGraphBuilder.composable("player/{userId}") {
        // A missing userId becomes "". A topic duel packs three values into one id joined by "|":
        // user "u1", topic "t9" and difficulty "hard" give "u1|t9|hard".
        PlayerStatsScreen(it.arguments?.getString("userId").orEmpty(), { navController.popBackStack() }, { id, specialistName -> navController.navigate(Routes.quizFlow(id, "challenge_create", "specialist", "Duel \u00b7 " + specialistName)) }, { id, topicId, topicName, difficulty -> navController.navigate(Routes.quizFlow(id + "|" + topicId + "|" + difficulty, "challenge_create", "normal", "Duel \u00b7 " + topicName)) })
    }
    navGraphBuilder.composable("onboarding") {
        OnboardingScreen({ navController.popBackStack("home", false) })
    }
    navGraphBuilder.composable("specialist") {
        SpecialistScreen({ navController.popBackStack() })
    }
    navGraphBuilder.composable("achievements") {
        AchievementsScreen({ navController.popBackStack() })
    }
    navGraphBuilder.composable("stats") {
        StatsScreen({ navController.popBackStack() }, { navController.navigate("leaderboardGlobal") })
    }
    navGraphBuilder.composable("leaderboardGlobal") {
        GlobalLeaderboardScreen({ navController.popBackStack() }, { userId -> navController.navigate(Routes.playerStats(userId)) })
    }
    navGraphBuilder.composable("leaderboard/{topicId}/{topicName}") {
        LeaderboardScreen(it.arguments?.getString("topicId").orEmpty(), it.arguments?.getString("topicName").orEmpty(), { navController.popBackStack() }, { userId -> navController.navigate(Routes.playerStats(userId)) })
    }
    navGraphBuilder.composable("daily") {
        DailyScreen({ navController.popBackStack() }, { navController.navigate(Routes.quizFlow("daily", "daily", "normal", "Daily Challenge")) })
    }
    navGraphBuilder.composable("settings") {
        // The sign-out callback only clears the flag; the root content then shows AuthScreen and
        // drops this nav host.
        SettingsScreen({ navController.popBackStack() }, { isLoggedIn.value = false }, { navController.navigate("themes") }, { navController.navigate("specialist") }, { navController.navigate("fixit") })
    }
    navGraphBuilder.composable("themes") {
        ThemePickerScreen({ navController.popBackStack() })
    }
    navGraphBuilder.composable(
        "topics?mode={mode}",
        arguments = listOf(navArgument("mode") {
            type = NavType.StringType
            // The mode defaults to "round" here and again in the fallback below, so a missing
            // argument yields "round" either way.
            defaultValue = "round"
        }),
    ) {
        TopicPickerScreen({ navController.popBackStack() }, { topic, mode, difficulty -> navController.navigate(Routes.quizFlow(topic.id, mode, difficulty, topic.name)) }, { topic -> navController.navigate(Routes.leaderboard(topic.id, topic.name)) }, it.arguments?.getString("mode") ?: "round")
    }
    // The quiz flow routes that Routes.quizFlow targets are registered on the same builder.
    navGraphBuilder.quizFlowGraph(navController)
    return Unit
  }

  /** The application context, kept by appInitialEffect for the effects that follow it. */
  private var appContext: Context? = null

  private fun appInitialEffect(context: Context) {
    // The application context outlives the activity, so keeping it in this object field does not
    // hold on to the activity.
    appContext = context.applicationContext
  }

  /** Once signed in: ask for the notification permission where it is needed, then check for an update. */
  private suspend fun signedInEffect(
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isLoggedIn: MutableState<Boolean>,
    updateInfo: MutableState<UpdateInfo?>,
  ) {
    // Returns without work if the initial effect has not yet stored the context.
    val context = appContext ?: return
    if (!isLoggedIn.value) return
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
    // request. The launcher's result callback is empty, so a refusal changes nothing here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // The check's result replaces updateInfo, which the home screen reads for its update prompt
    // and install action.
    updateInfo.value = UpdateChecker.check(context)
  }

  /** The launcher icon follows the worn theme, and the server keeps a copy of it. */
  private suspend fun themeEffect(themeIdState: State<String?>, isLoggedIn: MutableState<Boolean>) {
    val themeId = themeIdState.value ?: return
    // The icon follows the theme even when signed out; only the server sync below needs a
    // signed-in user.
    appContext?.let { LauncherIcon.apply(it, themeId) }
    if (isLoggedIn.value) ServiceLocator.profileRepository.syncTheme(themeId)
  }

  /**
   * Hands out the shared content lambda for the host to set as its UI.
   */
  internal fun getContent(): @Composable () -> Unit {
    return content
  }
}
