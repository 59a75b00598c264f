package com.cyririo.android.missions.model.beacon;

import com.cyririo.android.server.ServiceResult;

/**
 * Reports the current Bluetooth state of the system.
 *
 */
public class BluetoothStateEvent extends ServiceResult {

    /**
     * Indexed by State.ordinal(), so this array must keep the same order and length as State.
     */
    private static final String[] stateStrings = {
        "None",
        "Enabled",
        "Disabled",
        "AirplaneMode"
    };

    public enum State {
        None,
        Enabled,
        Disabled,
        AirplaneMode
    }

    private final State state;

    public BluetoothStateEvent(final boolean success, final State state) {
        // The result message is the enum name. A null state throws NullPointerException.
        super(success, state.toString());
        this.state = state;
    }

    public State getState() {
        return state;
    }

    /**
     * Answers with the native string (not the Enum description).
     */
    public static String stringForState(final State state) {
        return stateStrings[state.ordinal()];
    }
}
