/*
 * Reacts to a query of the virtual stick state: if it is off, asks the flight controller to enable
 * it and lets VirtualStickEnableCallback finish the work; if it is already on, reports the stored
 * code to onWaypointStatus; a failed query shows the error and passes the code to onAircraftEvent.
 */
package com.nortevo.maven.AWM;

import android.util.Log;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class VirtualStickStateCallback implements CommonCallbacks.CompletionCallbackWith<Boolean> {
  final FlightController2 controller;
  /**
   * Carried through unchanged to whichever controller method ends the sequence, on success or
   * failure alike.
   */
  final int code;

  VirtualStickStateCallback(FlightController2 controller, int code) {
    this.controller = controller;
    this.code = code;
  }

  @Override
  public void onSuccess(Boolean enabled) {
    if (!enabled) {
      controller.flightController.setVirtualStickModeEnabled(true, new VirtualStickEnableCallback(this));
    } else {
      Log.v("virtual stick", "Virtual Stick gi\u00e0 attivi.");
      controller.virtualStickEnabled = true;
      controller.onWaypointStatus(code);
    }
  }

  public void onFailure(DJIError e) {
    Log.e("virtual stick", "Errore nel recuperare lo stato del Virtual Stick: " + e.getDescription());
    controller.showMessage(e.getDescription());
    controller.onAircraftEvent(code);
  }
}
