/*
 * Declares the one method through which Hilt injects an IncomingCallActivity.
 */
package com.example.ppim.ui.call;

public interface IncomingCallActivity_GeneratedInjector {
  void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity);
}
