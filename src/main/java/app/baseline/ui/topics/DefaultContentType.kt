/*
 * Content-type function that yields null for every item, of any type.
 */
package app.baseline.ui.topics

public object DefaultContentType : Function1<Any?, Nothing?> {
  public override operator fun invoke(item: Any?): Nothing? = null
}
