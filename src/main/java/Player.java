/**
 * The player's character. Nothing in the project creates one yet, so GameCore.player stays null.
 */
public class Player {

    public int health = 0;

    public int getHealth() {
        return health;
    }
}
