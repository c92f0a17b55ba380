/*
 * Blocks until firstLatch and then secondLatch have both counted down, then posts a PostedRefresh
 * to the activity's uiHandler so refreshNeighbors runs there for node. Because await blocks, run
 * must execute on a worker thread. If the thread is interrupted while waiting, it sets the
 * interrupt flag again and never posts the refresh.
 */
package com.nortevo.maven.AWM;

import java.util.concurrent.CountDownLatch;

import mission.TrackNode;

class WaypointMissionPlannerActivity$NeighborRefreshWaiter implements Runnable {
    final WaypointMissionPlannerActivity activity;
    final CountDownLatch firstLatch;
    final CountDownLatch secondLatch;
    final TrackNode node;

    WaypointMissionPlannerActivity$NeighborRefreshWaiter(WaypointMissionPlannerActivity activity, CountDownLatch firstLatch, CountDownLatch secondLatch, TrackNode node) {
        this.activity = activity;
        this.firstLatch = firstLatch;
        this.secondLatch = secondLatch;
        this.node = node;
    }

    @Override
    public void run() {
        try {
            this.firstLatch.await();
            this.secondLatch.await();
            // Both latches released: refresh on the UI thread
            this.activity.uiHandler.post(new WaypointMissionPlannerActivity$NeighborRefreshWaiter$PostedRefresh(this));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
