/*
 * Stand-in for the drone SDK's dji.common.remotecontroller.AircraftStickMapping (signatures of
 * dji-sdk-provided 4.16.4): the axis one stick channel moves, and whether it moves it reversed.
 */
package dji.common.remotecontroller;

public class AircraftStickMapping {
    private AircraftStickMappingTarget mappingTarget;
    private boolean reversed;

    private AircraftStickMapping() {
    }

    public AircraftStickMappingTarget getMappingTarget() {
        return mappingTarget;
    }

    public boolean isReversed() {
        return reversed;
    }

    public static final class Builder {
        private final AircraftStickMapping mapping = new AircraftStickMapping();

        public Builder mappingTarget(AircraftStickMappingTarget target) {
            mapping.mappingTarget = target;
            return this;
        }

        public Builder isReversed(boolean reversed) {
            mapping.reversed = reversed;
            return this;
        }

        public AircraftStickMapping build() {
            return mapping;
        }
    }
}
