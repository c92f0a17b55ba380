/*
 * Stand-in for the drone SDK's dji.common.remotecontroller.AircraftMapping (signatures of
 * dji-sdk-provided 4.16.4): what each of the four stick channels moves.
 */
package dji.common.remotecontroller;

public class AircraftMapping {
    public AircraftStickMapping leftVertical;
    public AircraftStickMapping leftHorizontal;
    public AircraftStickMapping rightVertical;
    public AircraftStickMapping rightHorizontal;

    public AircraftMapping(AircraftStickMapping leftVertical, AircraftStickMapping leftHorizontal,
                           AircraftStickMapping rightVertical, AircraftStickMapping rightHorizontal) {
        this.leftVertical = leftVertical;
        this.leftHorizontal = leftHorizontal;
        this.rightVertical = rightVertical;
        this.rightHorizontal = rightHorizontal;
    }
}
