/*
 * String callback that hands each new topic name unchanged to the view model.
 */
package app.baseline.ui.topics

internal class OnNewTopicNameChange(
  private val viewModel: TopicsViewModel,
) : (String) -> Unit {
  override fun invoke(name: String) {
    viewModel.onNewTopicNameChange(name)
  }
}
