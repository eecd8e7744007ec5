package wash;

import wash.io.WashingIO;
import wash.simulation.WashingSimulator;

/**
 * Starts the washing machine simulator and prints each program button that is pressed.
 */
public class Main {
    public static void main(String[] args) throws InterruptedException {
        WashingSimulator sim = new WashingSimulator(50);
        WashingIO io = sim.startSimulation();
        while (true) {
            // This blocks until a button is pressed. The Error thrown on a machine failure ends
            // main.
            int program = io.awaitButton();
            System.out.println("program " + program);
        }
    }
}
