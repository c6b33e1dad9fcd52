// Stand-in for the host's app configuration; the app's core only hands it on.
package platform

object AppConfig
