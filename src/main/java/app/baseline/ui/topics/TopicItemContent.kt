package app.baseline.ui.topics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.baseline.data.dto.TopicDto

// One row of the topic list: the topic's card, marked when it is the specialist topic.
internal fun topicItemContent(
  items: List<TopicDto>,
  onOpenLeaderboard: (TopicDto) -> Unit,
  state: State<TopicsUiState>,
  chosenTopic: MutableState<TopicDto?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val topic = items[index]
  val isSpecialist = topic.id == state.value.specialistTopicId
  val onChoose = remember(topic) { { chosenTopic.value = topic } }
  val onLeaderboard = remember(onOpenLeaderboard, topic) { { onOpenLeaderboard(topic) } }
  TopicCard(topic, isSpecialist, onChoose, onLeaderboard)
}
