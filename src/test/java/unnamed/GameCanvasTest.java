/*
 * Starts the game once in the emulator, then runs ordered tests that share one live session, so
 * each test begins in the screen state, and with the hero, gold and items, that the previous test
 * left. The helpers feed phone key codes to the running canvas and poll its screenState and
 * loading fields with sleeps while the game advances on its own. Tests also set fields such as the
 * hero's offsetX, gold or hp directly, to reach a trigger or a condition without playing there.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import game.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Runs the MIDlet in MicroEmulator's headless host, then drives the game through its own keys and code.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameCanvasTest {

    @BeforeAll
    static void startGame() throws Exception {
        // The README's start: MicroEmulator's Swing host (on the X display that .ci/run starts), which paints as a phone does.
        org.microemu.app.Main.main(new String[]{"--appclassloader", "system", "--resizableDevice", "360", "360", "game.Main"});
        // Polls up to 100 times at 50 ms, about five seconds, for the game to set its core canvas;
        // every helper below reads Main.core.
        for (int i = 0; i < 100 && Main.core == null; i++) {
            Thread.sleep(50);
        }
    }

    // Presses a key (a phone key code) for a few frames, as the player does.
    static void press(int keyCode) throws Exception {
        Main.core.keyPressed(keyCode);
        Thread.sleep(150);
        Main.core.keyReleased(keyCode);
        Thread.sleep(150);
    }

    // Holds a key down for the given time.
    static void hold(int keyCode, int millis) throws Exception {
        Main.core.keyPressed(keyCode);
        Thread.sleep(millis);
        Main.core.keyReleased(keyCode);
        Thread.sleep(100);
    }

    // Presses back (right soft key) until play resumes; toasts take a key first.
    static void backToPlay() throws Exception {
        // At most eight tries, half a second apart, so that a press is not spent before a toast or
        // transition can take it; waitFor then fails the test if play never returned.
        for (int i = 0; i < 8 && Main.core.screenState != 10; i++) {
            Thread.sleep(500);
            press(-7);
        }
        waitFor(10);
    }

    // Waits until the game is in the given state and no transition runs.
    static void waitFor(int state) throws Exception {
        // Up to 200 polls of 50 ms, about ten seconds; reaching the state while loading is still
        // true does not count, so the caller's next key lands after the transition.
        for (int i = 0; i < 200 && (Main.core.screenState != state || Main.core.loading); i++) {
            Thread.sleep(50);
        }
        assertEquals(state, Main.core.screenState);
    }

    @Test
    @Order(1)
    void startsThroughTheTitleScreensToTheMainMenu() throws Exception {
        waitFor(2);
        press(-7);
        waitFor(3);
        press('0');
        waitFor(40);
        // Calling hideNotify directly, as the host does when the canvas is hidden, must set
        // paused.
        Main.core.hideNotify();
        assertTrue(Main.core.paused, "paused when hidden");
        press(-7);
        assertTrue(!Main.core.paused, "the right soft key resumes");
    }

    @Test
    @Order(2)
    void newGameLoadsScene53AndTheHeroWalks() throws Exception {
        press(-5);
        waitFor(10);
        assertEquals(53, GameCanvas.sceneId);
        assertEquals(27, Actor.player.kind);
        int x = Actor.player.offsetX;
        hold(-4, 600);
        assertTrue(Actor.player.offsetX > x, "walked right");
    }

    @Test
    @Order(3)
    void theTriggerRunsItsScriptAndChangesTheScene() throws Exception {
        // Moving the hero straight to x 880 puts him on the trigger; the loop then waits up to two
        // seconds for its dialogue.
        Actor.player.offsetX = 880;
        for (int i = 0; i < 40 && !GameCanvas.talkOn; i++) {
            Thread.sleep(50);
        }
        assertTrue(GameCanvas.talkOn, "the dialogue shows");
        press(-5);
        press(-5);
        press(-5);
        waitFor(10);
        Thread.sleep(500);
        // The trigger's script is expected to have moved to scene 0 and granted 100 gold and two
        // of item 0.
        assertEquals(0, GameCanvas.sceneId);
        assertEquals(100, GameCanvas.gold);
        assertEquals(2, GameCanvas.inventory.findById(0).count);
    }

    @Test
    @Order(4)
    void theShopSellsForGold() throws Exception {
        Actor.player.offsetX = 250;
        Thread.sleep(300);
        press('5');
        waitFor(28);
        press(-5);
        waitFor(32);
        press(-5);
        waitFor(33);
        press(-5);
        waitFor(32);
        // Buying one more item 0 is expected to take all 100 gold from the previous test, raising
        // the count from 2 to 3.
        assertEquals(0, GameCanvas.gold);
        assertEquals(3, GameCanvas.inventory.findById(0).count);
        backToPlay();
    }

    @Test
    @Order(5)
    void thePartyMenuTabsReachEachPageAndBackReturnsToPlay() throws Exception {
        press(-6);
        waitFor(18);
        // From the party menu in state 18, each right press is expected to reach the next page in
        // this order.
        int[] pages = {17, 20, 19, 23, 25};
        for (int page : pages) {
            press(-4);
            waitFor(page);
        }
        press(-7);
        waitFor(18);
        press(-7);
        waitFor(10);
    }

    @Test
    @Order(6)
    void theWeaponPanelBrowsesTheUnlockedWeaponsAndTheBoardOpensFromTheQuestLog() throws Exception {
        press('9');
        // The '9' key is expected to select weapon 1; the down press in state 44 below then steps
        // it to 2.
        assertEquals(1, GameCanvas.weapon, "weapon change");
        press(-6);
        waitFor(18);
        press(-4);
        press(-4);
        waitFor(20);
        press(-5);
        waitFor(22);
        press(-5);
        waitFor(44);
        press(-2);
        assertEquals(2, GameCanvas.weapon);
        press(-7);
        waitFor(10);
        press(-6);
        waitFor(18);
        press(-3);
        press(-3);
        press(-3);
        waitFor(19);
        press(-5);
        waitFor(43);
        press(-7);
        waitFor(10);
    }

    @Test
    @Order(7)
    void gameAGivesTheAngelFormWhichFliesAndGameCCastsItsSkill() throws Exception {
        // MicroEmulator gives GAME_A to key 1, which mapKeyCode reads first as a jump: the mask goes in as the key would.
        java.lang.reflect.Method pressKey = GameCanvas.class.getDeclaredMethod("pressKey", int.class);
        java.lang.reflect.Method releaseKey = GameCanvas.class.getDeclaredMethod("releaseKey", int.class);
        pressKey.setAccessible(true);
        releaseKey.setAccessible(true);
        pressKey.invoke(null, 0x80000);
        Thread.sleep(150);
        releaseKey.invoke(null, 0x80000);
        Thread.sleep(150);
        assertEquals(1, GameCanvas.form, "angel form");
        int y = Actor.player.offsetY;
        hold(-1, 600);
        assertTrue(Actor.player.offsetY < y, "flies up");
        Stats hero = GameCanvas.findGeneralByActorKind(27);
        // Filling MP first makes the drop after the skill measurable, whatever earlier tests
        // spent.
        hero.mp = hero.maxMp;
        press('7');
        assertEquals(35, Actor.player.getAnimation());
        assertTrue(hero.mp < hero.maxMp, "the skill costs MP");
        // Sending the same mask again is expected to return form to 0 once the 1.5 s wait has
        // passed.
        pressKey.invoke(null, 0x80000);
        Thread.sleep(150);
        releaseKey.invoke(null, 0x80000);
        Thread.sleep(1500);
        assertEquals(0, GameCanvas.form);
    }

    @Test
    @Order(8)
    void theBarracksRestHealsThePartyForGold() throws Exception {
        GameCanvas.gold = 500;
        Stats hero = GameCanvas.findGeneralByActorKind(27);
        // The 50 damage gives the rest something to heal; gold goes from the 500 set above to 450,
        // so the rest is expected to cost 50.
        hero.changeHp(-50);
        Actor.player.offsetX = 350;
        Thread.sleep(300);
        press('5');
        waitFor(34);
        press(-2);
        press(-2);
        press(-5);
        waitFor(38);
        press(-5);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(450, GameCanvas.gold);
        backToPlay();
    }

    @Test
    @Order(9)
    void killingTheWalkerGivesExperience() throws Exception {
        Stats hero = GameCanvas.findGeneralByActorKind(27);
        int exp = hero.exp;
        // Places the hero 40 units left of the kind 4 actor (the last one in the cache, if there
        // are several), then walks right briefly to face it.
        for (Actor walker : GameCanvas.actorCache) {
            if (walker.kind == 4) {
                Actor.player.offsetX = walker.offsetX - 40;
            }
        }
        hold(-4, 200);
        // Attacks up to 60 times and stops as soon as exp changes; the kill is expected to give
        // exactly 60.
        for (int i = 0; i < 60 && hero.exp == exp; i++) {
            press(-5);
        }
        assertEquals(exp + 60, hero.exp);
    }

    @Test
    @Order(10)
    void theEventAtX1050EndsInTheTimelineWhoseTrackStartsLater() throws Exception {
        // The event's script takes OK at its pages; then the girl's track, which starts at frame 10, walks her left.
        Actor girl = GameCanvas.getObject(20);
        Actor.player.offsetX = 1050;
        // Polls up to 80 times at 300 ms and presses OK only while no timeline plays, so the keys
        // advance the script's pages and none are sent during the track.
        for (int i = 0; i < 80 && girl.offsetX != 1090; i++) {
            Thread.sleep(300);
            if (!GameCanvas.timelinePlaying) {
                press(-5);
            }
        }
        assertEquals(1090, girl.offsetX);
    }

    @Test
    @Order(11)
    void aRevivePotionFromTheRevivePromptBringsTheHeroBack() throws Exception {
        Stats hero = GameCanvas.findGeneralByActorKind(27);
        hero.hp = 0;
        // Zero hp should bring up state 41, the revive prompt, without any key.
        waitFor(41);
        press(-6);
        waitFor(17);
        // Moves down at most three times until the selected entry has subType 2, the entry this
        // test uses.
        for (int i = 0; i < 3 && GameCanvas.activeList.current().subType != 2; i++) {
            press(-2);
        }
        press(-5);
        waitFor(39);
        press(-5);
        assertEquals(100, hero.hp);
        backToPlay();
    }

    @Test
    @Order(12)
    void savesAndContinuesFromTheTitle() throws Exception {
        GameCanvas.gold = 70;
        Actor.player.offsetX = 150;
        Thread.sleep(300);
        press('5');
        // Up to five OK presses step through the save point's text until the save dialog opens.
        for (int i = 0; i < 5 && !GameCanvas.saveDialogOpen; i++) {
            press(-5);
        }
        assertTrue(GameCanvas.saveDialogOpen, "the save dialog shows");
        press(-5);
        assertTrue(GameCanvas.hasSaveRecord());
        // Clearing gold after saving means the 70 asserted below can only come from the loaded
        // record.
        GameCanvas.gold = 0;
        for (int i = 0; i < 8 && Main.core.screenState != 31; i++) {
            Thread.sleep(300);
            press(-7);
        }
        waitFor(31);
        for (int i = 0; i < 3; i++) {
            press(-2);
        }
        press(-5);
        waitFor(42);
        press(-6);
        waitFor(40);
        press(-2);
        press(-5);
        waitFor(10);
        Thread.sleep(500);
        assertEquals(0, GameCanvas.sceneId);
        assertEquals(70, GameCanvas.gold);
        // Dropping the last digit accepts any position within the same ten: 157 gives 150 and
        // passes, while 160 fails.
        assertEquals(150, Actor.player.offsetX / 10 * 10);
    }

    @Test
    @Order(13)
    void deathOpensTheRevivePromptAndGivingUpEndsTheGame() throws Exception {
        // Zero hp again opens the revive prompt; the right soft key gives up, and OK in state 13
        // leads to state 40.
        GameCanvas.findGeneralByActorKind(27).hp = 0;
        waitFor(41);
        press(-7);
        waitFor(13);
        press(-5);
        waitFor(40);
    }

    @Test
    @Order(14)
    void theEndingShowsAndReturnsToTheTitle() throws Exception {
        // Begins in state 40, where the previous test ended, and OK there leads back to play.
        press(-5);
        waitFor(10);
        Thread.sleep(1500);
        // Moving to x 1290 should start the ending; the loop runs only while play lasts, at most
        // ten polls of 300 ms.
        Actor.player.offsetX = 1290;
        for (int i = 0; i < 10 && Main.core.screenState == 10; i++) {
            Thread.sleep(300);
            if (GameCanvas.captionOn) {  // OK on the narration page only: a key in state 14 ends it
                press(-5);
            }
        }
        waitFor(14);
        press(-5);
        waitFor(40);
    }
}
