/*
 * Wraps an Android Configuration as an event object.
 */
package app.main

import android.content.res.Configuration

class ConfigurationChangeEvent(val config: Configuration)
