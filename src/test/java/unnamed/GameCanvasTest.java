package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import game.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs the MIDlet in MicroEmulator's headless host, then drives the game through its own code.
class GameCanvasTest {

    @BeforeAll
    static void startGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "game.Main"});
        for (int i = 0; i < 100 && Main.core == null; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void startsTheGameAndEvaluatesGeneralFormulas() throws Exception {
        assertNotNull(Main.core);
        Stats hero = new Stats();
        hero.level = 3;
        hero.effectName = hero.description = hero.skillName = hero.spriteName = hero.icon = "0";
        hero.extraA = hero.extraB = hero.extraC = hero.tip = hero.detail = "0";
        hero.description = "100+20*level";
        hero.spriteName = "(level+1)*50/2";
        GameCanvas.applyStats(hero);
        assertEquals(160, hero.maxHp);
        assertEquals(160, hero.hp);
        assertEquals(100, hero.expToNext);
        hero.detail = "level+";
        assertThrows(GameException.class, () -> GameCanvas.applyStats(hero));
    }
}
