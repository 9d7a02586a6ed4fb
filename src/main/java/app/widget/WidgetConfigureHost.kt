package app.widget

/**
 * Marks the activities that host a widget configure fragment (BaseWidgetActivity subclasses).
 */
interface WidgetConfigureHost
