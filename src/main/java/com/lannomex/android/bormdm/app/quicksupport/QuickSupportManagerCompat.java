package com.lannomex.android.bormdm.app.quicksupport;

/**
 * Remote control on Samsung enterprise devices. The Knox remote-injection API is not part of this
 * build, so input is injected the system way (works where the app holds INJECT_EVENTS).
 */
public class QuickSupportManagerCompat extends SystemRemoteController {
}
