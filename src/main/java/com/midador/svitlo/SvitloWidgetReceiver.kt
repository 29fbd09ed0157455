/*
 * Supplies SvitloWidget as the app widget this Glance receiver updates and renders.
 */
package com.midador.svitlo

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class SvitloWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SvitloWidget()
}
