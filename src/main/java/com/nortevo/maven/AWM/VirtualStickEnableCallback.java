/*
 * Second step after VirtualStickStateCallback: finishes the attempt to turn virtual stick mode on,
 * reaching the controller and code through the state callback it was built with.
 */
package com.nortevo.maven.AWM;

import android.util.Log;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

class VirtualStickEnableCallback implements CommonCallbacks.CompletionCallback {
  final VirtualStickStateCallback stateCallback;

  VirtualStickEnableCallback(VirtualStickStateCallback stateCallback) {
    this.stateCallback = stateCallback;
  }

  @Override
  public void onResult(DJIError err) {
    // A null error means enabling worked; virtualStickEnabled is set before onWaypointStatus runs,
    // so that handler already sees the flag on, while any error is shown and the code goes to
    // onAircraftEvent instead.
    if (err == null) {
      stateCallback.controller.virtualStickEnabled = true;
      Log.v("virtual stick", "enableVirtualStick : success");
      stateCallback.controller.onWaypointStatus(stateCallback.code);
    } else {
      Log.e("virtual stick", "Errore nell'abilitare il Virtual Stick: " + err.getDescription());
      stateCallback.controller.showMessage(err.getDescription());
      stateCallback.controller.onAircraftEvent(stateCallback.code);
    }
  }
}
