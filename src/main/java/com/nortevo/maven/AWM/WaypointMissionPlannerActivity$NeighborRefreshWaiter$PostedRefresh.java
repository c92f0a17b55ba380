/*
 * Runnable holding a NeighborRefreshWaiter; when the posted task runs, it calls refreshNeighbors
 * on that waiter's activity for the waiter's node.
 */
package com.nortevo.maven.AWM;

class WaypointMissionPlannerActivity$NeighborRefreshWaiter$PostedRefresh implements Runnable {
    final WaypointMissionPlannerActivity$NeighborRefreshWaiter waiter;

    WaypointMissionPlannerActivity$NeighborRefreshWaiter$PostedRefresh(WaypointMissionPlannerActivity$NeighborRefreshWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void run() {
        WaypointMissionPlannerActivity$NeighborRefreshWaiter outer = this.waiter;
        outer.activity.refreshNeighbors(outer.node);
    }
}
