package wash.supervision;

import java.util.Locale;

import wash.simulation.WashingState;
import wash.simulation.WashingState.ErrorType;

/**
 * Watches a washing machine's state: follows the progress of the program that the buttons
 * selected, wears out the heating relay, damages clothes in too hot water and fails the machine
 * when it is driven into danger. The getters are called from the Swing thread and from state
 * listeners, so they are synchronized.
 */
public class WashingSupervisor {

    /**
     * Where the water temperature lies relative to the range of the current washing step.
     */
    public enum TemperatureRange {
        BELOW,
        IN_RANGE,
        ABOVE
    }

    /** One step of a program: timed for a number of minutes, or done once its condition holds. */
    private static class Step {
        final String name;
        final int minutes;
        /** Target temperature of a washing step, 0 for the other steps. */
        final int target;

        Step(String name, int minutes, int target) {
            this.name = name;
            this.minutes = minutes;
            this.target = target;
        }
    }

    /**
     * Steps hold no progress, so programs can share them.
     */
    private static final Step UNLOCK = new Step("UNLOCK", 0, 0);
    private static final Step RINSE = new Step("RINSE", 10, 0);
    private static final Step SPIN = new Step("SPIN", 5, 0);

    /** The steps of programs 0 to 3; the washing steps come first. */
    private static final Step[][] PROGRAMS = {
        {},
        { new Step("WASH 40\u00b0", 30, 40), RINSE, SPIN, UNLOCK },
        { new Step("PREWASH 40\u00b0", 20, 40), new Step("WASH 60\u00b0", 30, 60), RINSE, SPIN, UNLOCK },
        { new Step("DRAIN", 0, 0), UNLOCK }
    };

    /**
     * One shared array, so a view comparing by identity sees no change between READY states.
     */
    private static final String[] READY = { "READY" };

    /** Step names of each program, the same array every time (the view compares them). */
    private static final String[][] STEP_NAMES = new String[PROGRAMS.length][];

    static {
        STEP_NAMES[0] = READY;
        for (int p = 1; p < PROGRAMS.length; p++) {
            STEP_NAMES[p] = new String[PROGRAMS[p].length];
            for (int i = 0; i < PROGRAMS[p].length; i++) {
                STEP_NAMES[p][i] = PROGRAMS[p][i].name;
            }
        }
    }

    private final WashingState state;

    private int program = 0;
    private Step[] steps = PROGRAMS[0];
    private int step = 0;
    /** Simulated seconds that the current step has progressed. */
    private double stepSeconds = 0;
    /** The current step is done; it stays current until the next state change. */
    private boolean stepDone = false;
    /**
     * The first state change counts time since construction.
     */
    private long lastChangeNanos = System.nanoTime();

    /** Simulated seconds done of the timed steps in program 1 or 2, and their total. */
    private double washedSeconds = 0;
    /**
     * Starting at 1 keeps getWashingProgress from dividing by zero before a washing program; it
     * reports 0.
     */
    private double washingSeconds = 1;

    /** Water hotter than this damages the clothes: the program's highest target plus 5. */
    private int clothesLimit = 0;
    private double clothesDamage = 0;
    private boolean relayWornOut = false;
    private boolean drainingAndFilling = false;
    /** The failure reported to the state, or null while the machine works. */
    private String failure = null;

    /**
     * Creates a supervisor and starts watching the given state.
     */
    public WashingSupervisor(WashingState state) {
        this.state = state;
        state.addStateChangeListener(this::onStateChange);
    }

    private synchronized void onStateChange() {
        long now = System.nanoTime();
        // Real time is scaled to simulated time: at speed 50, 0.2 s gives 10 s.
        double seconds = state.speed * (now - lastChangeNanos) / 1e9;
        lastChangeNanos = now;
        // Once failed, nothing more is tracked. Failures are checked before any progress.
        if (failure != null || checkFailures()) {
            return;
        }
        boolean both = state.bothDrainingAndFilling();
        // The warning is given only when the machine starts doing both, not at every change.
        if (both && !drainingAndFilling) {
            state.warn("Draining and filling at the same time");
        }
        drainingAndFilling = both;

        int selected = state.getCurrentProgram();
        if (selected != program) {
            program = selected;
            // An unknown number runs no steps and keeps its number; getCurrentProgram shows READY.
            steps = selected < PROGRAMS.length ? PROGRAMS[selected] : PROGRAMS[0];
            if (selected == 1 || selected == 2) {
                washedSeconds = 0;
                // Program 1 gives 2700 s and a limit of 45; program 2 gives 3900 s and a limit of
                // 65. UNLOCK's target of 0 only adds 5.
                washingSeconds = 0;
                clothesLimit = 0;
                for (Step s : steps) {
                    washingSeconds += 60 * s.minutes;
                    clothesLimit = Math.max(clothesLimit, s.target + 5);
                }
                // Damage and relay wear carry over through programs 0 and 3.
                clothesDamage = 0;
                relayWornOut = false;
            }
            enterStep(0);
            // The first step starts counting at the next change.
            return;
        }
        if (program == 1 || program == 2) {
            checkClothes();
        }
        if (step >= steps.length) {
            return;
        }
        // A done step shows 100% until the next change moves it on.
        if (stepDone) {
            enterStep(step + 1);
            return;
        }
        Step current = steps[step];
        if (current.target > 0) {
            checkRelay();
        }
        // Time counts only while the condition holds; the step pauses, not restarts, when it
        // fails.
        if (conditionHolds(current)) {
            if (current.minutes == 0) {
                stepDone = true;
            } else {
                // Capping keeps a long gap from overshooting: with 10 s left, a 30 s gap adds 10.
                double gained = Math.min(seconds, 60 * current.minutes - stepSeconds);
                stepSeconds += gained;
                washedSeconds += gained;
                stepDone = stepSeconds >= 60 * current.minutes;
                if (stepDone) {
                    // The timed steps done add up to whole seconds; the running sum can fall short.
                    washedSeconds = Math.round(washedSeconds);
                }
            }
        }
    }

    /** Makes the given step current; a washing step starts measuring the relay anew. */
    private void enterStep(int index) {
        step = index;
        stepSeconds = 0;
        stepDone = false;
        // index may equal steps.length once all steps are done.
        if (step < steps.length && steps[step].target > 0) {
            // This runs the listeners again, this one included, once the fields above are set.
            state.resetRelay();
        }
    }

    private boolean conditionHolds(Step current) {
        // Washing steps match no case and fall to default.
        switch (current.name) {
        case "RINSE":
            return state.isLocked() && state.isAboutHalfFull() && state.isNotHeating()
                    && state.isSpinningSlowly() && state.isChangingSpinDirectionEveryMinute();
        case "SPIN":
            return state.isLocked() && state.isSpinningFast() && state.isPracticallyEmpty();
        case "DRAIN":
            return state.isPracticallyEmpty();
        case "UNLOCK":
            return state.allActuatorsIdle() && state.isUnlocked() && state.isPracticallyEmpty();
        default:
            return state.isLocked() && state.isAboutHalfFull()
                    && temperatureRange() == TemperatureRange.IN_RANGE
                    && state.isSpinningSlowly() && state.isChangingSpinDirectionEveryMinute();
        }
    }

    /** Fails the machine at the first dangerous condition found; true if it did. */
    private boolean checkFailures() {
        // The order decides which failure is reported when several hold.
        if (state.isOverflowing()) {
            fail("OVERFLOW", "water level rose above the machine while filling", ErrorType.OVERFLOW);
        } else if (state.getTemperature() > WashingState.OVERHEAT_TEMP) {
            fail("OVERHEAT", "heating with no water in the barrel", ErrorType.OVERHEAT);
        } else if (state.isCentrifugingWithWater()) {
            fail("MECHANICAL DAMAGE", "centrifuging with water in the barrel", ErrorType.MECHANICAL);
        } else if (state.isUnlockedWithWater()) {
            fail("DOOR UNLOCKED", "door unlocked with water in the barrel", ErrorType.DANGER);
        } else if (state.isUnlockedWithSpinningBarrel()) {
            fail("DOOR UNLOCKED", "door unlocked with the barrel spinning", ErrorType.DANGER);
        }
        return failure != null;
    }

    private void fail(String shortName, String explanation, ErrorType type) {
        failure = shortName + " (" + explanation + ")";
        state.fail(shortName, explanation, type);
    }

    /** Switching the heater on more often than once a minute wears the relay out. */
    private void checkRelay() {
        int interval = state.getRelayInterval();
        // Negative intervals are ignored. Wear is reported once until a washing program starts
        // again.
        if (!relayWornOut && interval >= 0 && interval < 60) {
            relayWornOut = true;
            state.setRelayDamaged();
            state.warn("Heater switched on every " + interval + " seconds -- relay worn out!");
        }
    }

    /** Water hotter than the clothes' limit damages them, the more the hotter it gets. */
    private void checkClothes() {
        if (state.waterHotterThan(clothesLimit)) {
            // Halfway from the limit to OVERHEAT_TEMP gives 0.5. Damage only rises, capped at 1.
            double excess = (state.getTemperature() - clothesLimit)
                    / (WashingState.OVERHEAT_TEMP - clothesLimit);
            clothesDamage = Math.max(clothesDamage, Math.min(1, excess));
        }
    }

    /**
     * Returns the step names of the current program (READY before any program and for program
     * 0), the same array for as long as that program runs.
     */
    public synchronized String[] getCurrentProgram() {
        return program < STEP_NAMES.length ? STEP_NAMES[program] : READY;
    }

    /**
     * Returns the index of the current step, or the number of steps once all are done.
     */
    public synchronized int getCurrentStep() {
        return step;
    }

    /**
     * Returns the progress within the current step, 0 to 100, or -1 once the machine has failed.
     */
    public synchronized int getProgressWithinStep() {
        if (failure != null) {
            return -1;
        }
        // Program 0 has no steps.
        if (steps.length == 0) {
            return 0;
        }
        if (step >= steps.length || stepDone) {
            return 100;
        }
        int minutes = steps[step].minutes;
        // 15 of 30 minutes gives 50. Untimed steps show 0 until done.
        return minutes == 0 ? 0 : (int) (100 * stepSeconds / (60 * minutes));
    }

    /**
     * Returns the number of washing steps, which come first, in the current program.
     */
    public synchronized int getNbrWashingStepsInCurrentProgram() {
        int n = 0;
        // This relies on washing steps coming first.
        while (n < steps.length && steps[n].target > 0) {
            n++;
        }
        return n;
    }

    /**
     * Returns how much of the washing of program 1 or 2 is done, 0 to 100. The value stays
     * through programs 0 and 3.
     */
    public synchronized int getWashingProgress() {
        // Truncated: 1350 of 2700 s gives 50.
        return (int) (100 * washedSeconds / washingSeconds);
    }

    /**
     * Returns where the temperature lies relative to the range of the current washing step:
     * above its target, within 2 degrees below it, or below that. Outside washing steps, BELOW.
     */
    public synchronized TemperatureRange temperatureRange() {
        // Target 0 marks a non-washing step.
        if (step >= steps.length || steps[step].target == 0) {
            return TemperatureRange.BELOW;
        }
        double temp = state.getTemperature();
        int target = steps[step].target;
        if (temp > target) {
            return TemperatureRange.ABOVE;
        }
        // With target 40: 38.5 and 40 are IN_RANGE, 38 is BELOW, and 40.1 is ABOVE.
        return temp > target - 2 ? TemperatureRange.IN_RANGE : TemperatureRange.BELOW;
    }

    /**
     * Returns how damaged the clothes are by too hot water, 0 (not at all) to 1.
     */
    public synchronized double clothesDamage() {
        return clothesDamage;
    }

    /**
     * Returns a report, several lines long, of the program, the machine and its failure, if any.
     */
    public synchronized String getStatusReport() {
        String[] names = getCurrentProgram();
        String stepText = step < names.length
                ? names[step] + " (" + getProgressWithinStep() + "%)" : "all steps done";
        // Locale.US keeps a decimal point. The step number is 1-based and stops at the count once
        // all are done.
        return String.format(Locale.US,
                "program %d, step %d of %d: %s%n"
                + "elapsed time %s%n"
                + "temperature %.1f\u00b0C, water level %.2f%n"
                + "heat %s, fill %s, drain %s, lock %s%n"
                + "spin mode %d%n"
                + "relay interval %d s%n"
                + "clothes damage %.0f%%%n"
                + "error: %s",
                program, Math.min(step + 1, names.length), names.length, stepText,
                state.getElapsedTime(),
                state.getTemperature(), state.getWaterLevel(),
                onOff(state.isHeating()), onOff(state.isFilling()), onOff(state.isDraining()),
                onOff(state.isLocked()),
                state.getSpinMode(),
                state.getRelayInterval(),
                100 * clothesDamage,
                failure == null ? "none" : failure);
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }
}
