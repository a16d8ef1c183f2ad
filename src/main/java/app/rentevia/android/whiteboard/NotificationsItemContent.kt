/*
 * Draws one notification row in a lazy list by index and turns a click on it into a write to one
 * of two shared states. The event at index i goes to EventRow together with a click handler. That
 * handler sets openCr to the event's crId, or, when the event has no crId, sets openReport to its
 * reportId. Whatever reads those states reacts to the new id.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.rentevia.android.core.EventItem

private class NotificationsItemContent(
                  private val items: List<EventItem>,
                  private val openCr: androidx.compose.runtime.MutableState<String?>,
                  private val openReport: androidx.compose.runtime.MutableState<String?>
                ) : @Composable (LazyItemScope, Int) -> Unit {
                  @Composable
                  override fun invoke(scope: LazyItemScope, i: Int) {
                    val event = items[i]
                    // remember(event) keeps the same click lambda until the item changes.
                    EventRow(event, remember(event) {
                      onClick@{
                        val crId = event.crId
                        // crId wins, so an event with both ids only sets openCr, and an event with
                        // neither id changes nothing.
                        if (crId != null) {
                          openCr.value = crId
                          return@onClick
                        }
                        val reportId = event.reportId
                        if (reportId != null) {
                          openReport.value = reportId
                        }
                      }
                    })
                  }
                }
