import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the main menu ends the MIDlet, so the game of this JVM is over. */
public class ExitTest {
    @Test
    public void exitFromTheMenuEndsTheMidlet() {
        GameCanvas game = MenuTest.menu();
        MenuTest.choose(game, 5);
        ended();
    }

    /** Waits for Game.exit to have told the host that the MIDlet is destroyed. */
    static void ended() {
        GameHost.waitFor("the MIDlet to end", 3000, () -> Game.instance == null);
    }
}
