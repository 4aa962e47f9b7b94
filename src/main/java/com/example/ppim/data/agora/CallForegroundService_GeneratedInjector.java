/*
 * Declares the one method through which a CallForegroundService receives its injected members.
 */
package com.example.ppim.data.agora;

public interface CallForegroundService_GeneratedInjector {
  void injectCallForegroundService(CallForegroundService callForegroundService);
}
