// Stand-in for the platform's language services widget item: one row of the status bar widget.
package com.intellij.platform.lang.lsWidget

abstract class LanguageServiceWidgetItem {
  abstract val widgetActionText: String
}
