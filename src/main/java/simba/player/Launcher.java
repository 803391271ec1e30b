package simba.player;

import javafx.application.Application;

/**
 * Entry point; launches {@link SimbaPlayer} from a class that does not itself
 * extend {@code Application}.
 */
public final class Launcher {

    public static void main(String[] args) {
        // Hands the command-line arguments to JavaFX, which then creates the SimbaPlayer instance.
        Application.launch(SimbaPlayer.class, args);
    }
}
