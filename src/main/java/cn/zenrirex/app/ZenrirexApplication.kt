/*
 * Application subclass that adds no behaviour beyond the platform default.
 */
package cn.zenrirex.app

import android.app.Application

class ZenrirexApplication : Application()
