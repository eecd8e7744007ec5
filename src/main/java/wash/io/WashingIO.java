package wash.io;

/**
 * The input and output of a washing machine, as a programmer's controller sees them.
 * {@link wash.simulation.WashingSimulator#startSimulation()} hands one out.
 */
public interface WashingIO {

    /**
     * Turn heat on or off.
     */
    void heat(boolean on);

    /**
     * Turn filling on or off.
     */
    void fill(boolean on);

    /**
     * Turn drainer on or off.
     */
    void drain(boolean on);

    /**
     * Turn lock on or off.
     */
    void lock(boolean locked);

    /**
     * Set spin direction and speed.
     *
     * @param mode 1 = not spinning, 2 = slow clockwise, 3 = slow counter-
     * clockwise, 4 = fast centrifuging
     */
    void setSpinMode(int mode);

    /**
     * Waits for a program button to be pressed. Throws an Error if the
     * machine has failed.
     *
     * @return The number of the button that was pressed
     */
    int awaitButton() throws InterruptedException;

    /**
     * Returns the current water level in the tub.
     *
     * @return The current water level
     */
    double getWaterLevel();

    /**
     * Returns the current water temperature in the tub.
     *
     * @return The current water temperature
     */
    double getTemperature();
}
