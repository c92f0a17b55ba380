/*
 * Timer task that calls refreshUi on each run, on the java.util.Timer's background thread.
 */
package com.nortevo.maven.AWM;

import java.util.TimerTask;

class ActionTimerTask extends TimerTask {
  final FlightController2 controller;

  ActionTimerTask(FlightController2 controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    controller.refreshUi();
  }
}
