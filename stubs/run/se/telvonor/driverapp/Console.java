// The Dart side's part, as a console (the Flutter app is not in this tree): starts MainActivity under Robolectric
// with the stand-ins, reads lines `CHANNEL METHOD {json arguments}` from standard input, sends each as a method call
// on channel driverapp.flutter.io/CHANNEL and prints each reply as it arrives, and the screen on top where it changed.
// The lines `tap TEXT` and `back` stand in for the driver's finger on that screen.
package se.telvonor.driverapp;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class Console {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(ConsoleSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads behind
    }
}
