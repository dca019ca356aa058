/*
 * No-argument callback that calls load on the TopicsViewModel each time it runs.
 */
package app.baseline.ui.topics

internal class OnLoadTopics(
  private val viewModel: TopicsViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.load()
  }
}
