/*
 * Timer task that, on each run, asks the flight controller to save the drone's last position.
 */
package com.nortevo.maven.AWM;

import java.util.TimerTask;

class ElapsedTimerTask extends TimerTask {
  final FlightController2 controller;

  ElapsedTimerTask(FlightController2 controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    controller.saveDronePosition();
  }
}
