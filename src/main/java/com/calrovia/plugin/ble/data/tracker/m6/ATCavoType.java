/*
 * Lists exercise types, each with the integer code used on the wire. Codes run from 0 to 27 with
 * no gaps. getDataType maps a received code back to its constant.
 */
package com.calrovia.plugin.ble.data.tracker.m6;

public enum ATCavoType {

    Run(0),
    Climb(1),
    Football(2),
    Cycle(3),
    Rope(4),
    RunOutDoor(5),
    RideOutDoor(6),
    WalkOutDoor(7),
    RunInDoor(8),
    HIIT(9),
    Plank(10),
    Walk(11),
    Pranayama(12),
    Yoga(13),
    Hiking(14),
    Spinning(15),
    Rowing(16),
    Stepper(17),
    Elliptical(18),
    Basketball(19),
    Tennis(20),
    Badminton(21),
    Baseball(22),
    Rugby(23),
    Pingpong(24),
    Skiing(25),
    Cricket(26),
    BodyBuilding(27);
    private int category;


    ATCavoType(int category) {
        this.category = category;
    }

    public int getValue() {
        return category;
    }
    /**
     * Looks up the code with a linear scan over values().
     */
    public static ATCavoType getDataType(int value) {
        for(ATCavoType type : ATCavoType.values()) {
            if(type.getValue() == value) {
                return type;
            }
        }
        // Any code with no match, such as 28 or -1, falls back to Run, so callers cannot tell an
        // unknown code from a real code 0.
        return Run;
    }
}
