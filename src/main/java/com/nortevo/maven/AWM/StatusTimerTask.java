/*
 * Timer task whose every run only calls scheduleStageUpdate on the flight controller, keeping no
 * state.
 */
package com.nortevo.maven.AWM;

import java.util.TimerTask;

class StatusTimerTask extends TimerTask {
  final FlightController2 controller;

  StatusTimerTask(FlightController2 controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    controller.scheduleStageUpdate();
  }
}
