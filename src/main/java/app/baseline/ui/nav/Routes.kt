package app.baseline.ui.nav

import android.net.Uri

object Routes {
    const val ONBOARDING = "onboarding"
    const val HOME = "home"
    /**
     * The braces mark a navigation argument; the query form makes mode optional when the route is
     * matched.
     */
    const val TOPICS = "topics?mode={mode}"
    const val DAILY = "daily"
    const val SPECIALIST = "specialist"
    const val LEADERBOARDS_HUB = "leaderboards"
    const val THEMES = "themes"
    const val SETTINGS = "settings"
    const val STATS = "stats"
    const val QUIZ_PLAY = "quiz"
    const val QUIZ_REVIEW = "review"
    const val QUIZ_RESULTS = "results"
    /**
     * userId is inserted unencoded by playerStats, so it must not contain a slash.
     */
    const val PLAYER_STATS = "player/{userId}"
    const val ACHIEVEMENTS = "achievements"
    const val EMPORIUM = "emporium"

    // Quiz flow for a chosen topic, mode and difficulty.
    const val QUIZ_FLOW = "quizflow/{topicId}/{mode}/{difficulty}/{topicName}"

    // Per-topic leaderboard and the no-args global board.
    const val LEADERBOARD = "leaderboard/{topicId}/{topicName}"
    const val LEADERBOARD_GLOBAL = "leaderboardGlobal"

    const val FIXIT = "fixit"

    // PARTY takes an optional share code; PARTY_DEEP_LINK is the `quizzie://party/<code>` join link.
    const val PARTY = "party?code={code}"
    const val PARTY_DEEP_LINK = "quizzie://party/{code}"

    const val CHALLENGES = "challenges"
    const val CHALLENGE_DEEP_LINK = "quizzie://challenge"

    /** `mode` is the game-mode pre-selection; defaults to {@code "round"}. */
    fun topics(mode: String = "round"): String = "topics?mode=$mode"

    /** Leaderboard for a single topic; the topic name is URI-encoded. */
    fun leaderboard(topicId: String, topicName: String): String {
        // Encoding keeps slashes or question marks in the name from splitting the path into extra
        // segments.
        val safe = Uri.encode(topicName)
        return "leaderboard/$topicId/$safe"
    }

    /** Stats page of the given player. */
    fun playerStats(userId: String): String = "player/$userId"

    /** `code` is the party's join code; null opens the party screen without one. */
    fun party(code: String? = null): String =
        if (code != null) "party?code=$code" else "party?code="

    /** Quiz flow route for a topic; the topic name is URI-encoded. */
    fun quizFlow(topicId: String, mode: String, difficulty: String, topicName: String): String {
        // Only the name is encoded; topicId, mode and difficulty go in as given and must be
        // path-safe.
        val safeName = Uri.encode(topicName)
        return "quizflow/$topicId/$mode/$difficulty/$safeName"
    }
}
