package com.landeto.app.im;

import java.util.Timer;

/**
 * Timer that carries a delayed IM logout; the chat screen cancels it when it comes to the
 * foreground again.
 */
public class LogOutImTimer extends Timer {
}
