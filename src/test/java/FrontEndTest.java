import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class FrontEndTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void musicPromptLogoAndMenu() {
        GameCanvas g = Game.canvas;
        g.screenState = 18;
        Game.press(-7);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(17, Game.state());
        Game.waitFor("main menu", () -> Game.state() == 1);
    }
}
