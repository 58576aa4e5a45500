package app.tether.ui

import android.app.Activity

/** The main screen. */
class MainActivity : Activity()
