/*
 * Implements the application lifecycle hooks with empty bodies, so create, base-context attach and
 * configuration changes trigger no work here.
 */
package com.welnevia.renralix

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.welnevia.ApplicationListener

class ImplementApplication : ApplicationListener {

    override fun onApplicationCreate(application: Application) {
    }

    override fun onApplicationAttachBaseContext(app: Application, base: Context) {
    }

    override fun onApplicationConfigurationChanged(newConfig: Configuration) {
    }

}
