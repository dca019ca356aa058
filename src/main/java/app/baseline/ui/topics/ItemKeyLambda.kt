/*
 * Adapts a per-item key function to a per-index one; an index outside items throws.
 */
package app.baseline.ui.topics

public class ItemKeyLambda(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(items[index])
}
