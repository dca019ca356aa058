package app.baseline.ui.quiz

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.baseline.data.ServiceLocator

/**
 * Factory that builds a [QuizViewModel] for the given quiz parameters, taking the
 * repository from the [ServiceLocator].
 */
class QuizViewModelFactory(
    private val topicId: String,
    private val mode: String,
    private val difficulty: String,
    private val topicName: String,
) : ViewModelProvider.Factory {

    /**
     * The cast is unchecked: whatever class is requested, a QuizViewModel is returned.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        QuizViewModel(
            ServiceLocator.quizRepository, topicId, mode, difficulty, topicName,
        ) as T
}
