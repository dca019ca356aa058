/*
 * No-argument callback that asks the TopicsViewModel to create a topic on each call.
 */
package app.baseline.ui.topics

internal class OnCreateTopic(
  private val viewModel: TopicsViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.createTopic()
  }
}
