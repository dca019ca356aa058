/*
 * Adapts a per-item content-type function to a per-index one by reading items[index] first.
 */
package app.baseline.ui.topics

public class ItemContentTypeLambda(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
