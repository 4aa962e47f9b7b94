/*
 * Exposes the view model's acceptLifecycleEventVersion as a (String?, Long) -> Boolean function
 * value.
 */
package com.example.ppim.ui.viewmodel

internal class AcceptLifecycleEventVersionReference(
  private val viewModel: DynamicPostViewModel,
) : (String?, Long) -> Boolean {
  override fun invoke(id: String?, version: Long): Boolean = viewModel.acceptLifecycleEventVersion(id, version)
}
