/*
 * Completion handler for a stop-recording request: a null error is logged as success at debug
 * level, any other error has its description logged at error level, and nothing else follows
 * either way.
 */
package com.nortevo.maven.AWM;

import android.util.Log;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class StopRecordingCallback implements CommonCallbacks.CompletionCallback {
  final FlightController2 controller;

  StopRecordingCallback(FlightController2 controller) {
    this.controller = controller;
  }

  @Override
  public void onResult(DJIError err) {
    if (err == null) {
      Log.d("missionexecutor", "Registrazione fermata con successo!!");
    } else {
      Log.e("missionexecutor", "Errore durante l'arresto della registrazione: " + err.getDescription());
    }
  }
}
