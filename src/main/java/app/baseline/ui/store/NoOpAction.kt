/*
 * Shared callback that does nothing, for places that require an action.
 */
package app.baseline.ui.store

internal object NoOpAction : () -> Unit { override fun invoke() = Unit }
