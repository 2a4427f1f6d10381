/**
 * A cutscene over gameplay. Nothing in the project plays one yet, so GameCore.cinematic stays null.
 */
public class Cinematic {

    public boolean skippable = false;
    public boolean running = false;

    public boolean isRunning() {
        return running;
    }
}
