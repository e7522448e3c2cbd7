/*
 * Drives the running game as a phone user would and checks its internal state. Helpers send keys
 * through Phone and read or write the game's fields by reflection, using the names the game uses,
 * such as hero, player2 and mMap. All tests share one emulator started in boot, so NAME_ASCENDING
 * order matters: a01 must see the first boot's splash states, and z05 runs last because it ends
 * the MIDlet. Most tests set up their own screen or stage through setState, play or pausedIn
 * rather than trusting what the previous test left. Actors are positioned by writing x into their
 * width field and y into height.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of ../shared/JOBS.md, through the game as MicroEmulator runs it: keys go in
 * through the emulator's display, results are read from the game's own state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * The negative codes are the key codes these tests send for the arrows, fire and the two soft
     * keys. KEY_1 is MIDP's KEY_NUM1; the bare 53 and 56 used below are KEY_NUM5 and KEY_NUM8.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_1 = 49;

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once for the whole class, so every test shares the same game and its static state
        // carries over from one test to the next.
        Phone.start();
    }

    static Object game() throws Exception { return Phone.game(); }
    static Object hero() throws Exception { return Phone.get(game(), "hero"); }
    static Object monkey() throws Exception { return Phone.get(game(), "player2"); }
    static Object map() throws Exception { return Phone.get(game(), "mMap"); }
    /**
     * The map's own arrays are returned, not copies made here, so a test's writes change the
     * running game and later reads see the game's updates.
     */
    static short[][] rows(String name) throws Exception { return (short[][]) Phone.get(map(), name); }
    static int health() throws Exception { return Phone.num(game(), "health"); }

    /**
     * The state goes in as a byte. Method.invoke widens it if the parameter is wider, but it would
     * not narrow an Integer.
     */
    static void setState(int s) throws Exception { Phone.call(Phone.type("MainCanvas"), "setState", (byte) s); }

    /** Loads a stage the way the game does (loading state) and waits for play. */
    static void play(int stage) throws Exception {
        // Boxed as a Short because Field.set widens but never narrows, so an Integer would be
        // refused by a short field.
        Phone.set("GameMIDlet", "sleepMillis", (short) 20);
        Phone.set(game(), "stage", (byte) stage);
        // State 1 is the game's loading state. Waiting for 7 and then two more frames means the
        // first frames of play have run before the caller acts.
        setState(1);
        Phone.waitFor(() -> Phone.state() == 7);
        Phone.frames(2);
    }

    static void place(Object actor, int x, int y) throws Exception {
        Phone.set(actor, "width", (short) x);
        Phone.set(actor, "height", (short) y);
    }

    /**
     * The final frame after release lets the game see the key go up before the next step starts.
     */
    static void hold(int key, int frames) throws Exception {
        Phone.press(key);
        Phone.frames(frames);
        Phone.release(key);
        Phone.frames(1);
    }

    @Test
    public void a01_start_splashesThenTitleThenMenu() throws Exception {
        // Passes only as the first test after boot, while the splash states -1 and then 0 are
        // still ahead.
        Phone.waitFor(() -> Phone.state() == -1);
        assertTrue(Phone.num(Phone.canvas(), "tick") >= 0);
        Phone.waitFor(() -> Phone.state() == 0);
        assertTrue((Integer) Phone.get("GameMIDlet", "frameCount") >= 38);
        // KEY_NUM5 leaves the title for state 2, the main menu.
        Phone.tap(53);
        assertEquals(2, Phone.state());
    }

    @Test
    public void a02_mainMenu_wrapsAndLightsArrows() throws Exception {
        setState(2);
        // The menu index is MainCanvas.tick, which starts at 0 here. LEFT wraps it from 0 to 3,
        // and RIGHT from 3 back to 0. Then one more RIGHT selects 1 and FIRE opens help (state 5),
        // the same entry that a03 selects by setting tick to 1.
        Phone.press(LEFT);
        Phone.frames(1);
        assertEquals(3, Phone.get("MainCanvas", "tick"));
        // leftPressed stays true only while the key is held, which is what the lit arrow is drawn
        // from.
        assertTrue((Boolean) Phone.get(Phone.canvas(), "leftPressed"));
        Phone.release(LEFT);
        Phone.frames(1);
        assertFalse((Boolean) Phone.get(Phone.canvas(), "leftPressed"));
        Phone.tap(RIGHT);
        assertEquals(0, Phone.get("MainCanvas", "tick"));
        Phone.tap(RIGHT);
        Phone.tap(FIRE);
        assertEquals(5, Phone.state());
    }

    @Test
    public void a03_help_pagesAndReturnsToOpener() throws Exception {
        setState(2);
        // SOFT_LEFT on the main menu opens help (state 5). Inside help, tick counts pages.
        Phone.set("MainCanvas", "tick", 1);
        Phone.tap(SOFT_LEFT);
        assertEquals(5, Phone.state());
        // Seven RIGHT taps leave the page at 5, so paging stops at the last page instead of
        // wrapping.
        for (int i = 0; i < 7; i++) Phone.tap(RIGHT);
        assertEquals(5, Phone.get("MainCanvas", "tick"));
        Phone.tap(LEFT);
        assertEquals(4, Phone.get("MainCanvas", "tick"));
        Phone.tap(SOFT_RIGHT);
        assertEquals(2, Phone.state());
        // From play, SOFT_LEFT opens the in-game menu (state 3). DOWN moves from entry 0 to entry
        // 1, help, and leaving help returns to state 3 instead of the main menu.
        play(0);
        Phone.tap(SOFT_LEFT);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        assertEquals(5, Phone.state());
        Phone.tap(SOFT_LEFT);
        assertEquals(3, Phone.state());
    }

    @Test
    public void a04_about_scrollsAndReturns() throws Exception {
        setState(2);
        // Entry 2 of the main menu is about (state 6). Its tick keeps rising each frame, and from
        // 144 two frames bring it back under 10, so the scroll starts over.
        Phone.set("MainCanvas", "tick", 2);
        Phone.tap(FIRE);
        assertEquals(6, Phone.state());
        int t = (Integer) Phone.get("MainCanvas", "tick");
        Phone.frames(3);
        assertTrue((Integer) Phone.get("MainCanvas", "tick") > t);
        Phone.set("MainCanvas", "tick", 144);
        Phone.frames(2);
        assertTrue((Integer) Phone.get("MainCanvas", "tick") < 10);
        Phone.tap(SOFT_RIGHT);
        assertEquals(2, Phone.state());
    }

    @Test
    public void a06_startGame_loadsLevelAndWalksIn() throws Exception {
        Phone.set("GameMIDlet", "sleepMillis", (short) 20);
        setState(2);
        // Entry 0 starts a game. The expected path is loading (1), then 14 with health 4 and the
        // map's tiles loaded, then 16, then play (7) with the hero walked in past x 30 and in
        // state 9.
        Phone.tap(FIRE);
        assertEquals(1, Phone.state());
        Phone.waitFor(() -> Phone.state() == 14);
        assertEquals(4, health());
        assertTrue(Phone.get(map(), "tileData") != null);
        Phone.waitFor(() -> Phone.state() == 16);
        Phone.waitFor(() -> Phone.state() == 7);
        assertTrue(Phone.num(hero(), "width") > 30);
        assertTrue(Phone.num(monkey(), "width") > 0);
        assertEquals(9, Phone.num(hero(), "state"));
    }

    @Test
    public void a07_princess_walksJumpsShieldsThrowsAndSwitches() throws Exception {
        play(0);
        Object h = hero();
        int x = Phone.num(h, "width");
        // Holding RIGHT for four frames must move her right. UP must lift her above y 245, where
        // she starts on stage 0's ground, and she is back in state 9 once she lands.
        hold(RIGHT, 4);
        assertTrue(Phone.num(h, "width") > x);
        Phone.tap(UP);
        Phone.frames(2);
        assertTrue(Phone.num(h, "height") < 245);
        Phone.waitFor(() -> Phone.num(h, "state") == 9);
        // KEY_NUM8 toggles the shield: state 25 while raised, 9 once lowered.
        Phone.tap(56);
        assertEquals(25, Phone.num(h, "state"));
        Phone.tap(56);
        assertEquals(9, Phone.num(h, "state"));
        // throw under enemy 4 (1208,173): the item rises into it and knocks it away
        place(h, 1205, 245);
        Phone.frames(8);
        Phone.tap(53);
        // This is the game's live Vector, so the check below sees the item added by the first tap.
        // A second tap while that item is still out must not add another.
        Vector items = (Vector) Phone.get(game(), "thrownItems");
        Phone.tap(53);
        assertTrue(items.size() <= 1);
        Phone.frames(8);
        assertEquals(1, rows("enemies")[4][3]);
        // KEY_1 hands control to the monkey, which clears playerOneActive.
        Phone.tap(KEY_1);
        assertFalse((Boolean) Phone.get(game(), "playerOneActive"));
    }

    @Test
    public void a08_monkey_climbsDigsAttacksAndHandsBack() throws Exception {
        play(0);
        Phone.tap(KEY_1);
        Object m = monkey();
        // Under the climbable spot at 295, holding UP for 20 frames must put the monkey in state
        // 19 above y 230. Letting go leaves it in state 33, still off the ground, until DOWN
        // brings it back to 9.
        place(m, 295, 245);
        Phone.frames(2);
        Phone.press(UP);
        Phone.frames(20);
        assertEquals(19, Phone.num(m, "state"));
        assertTrue(Phone.num(m, "height") < 230);
        Phone.release(UP);
        Phone.frames(1);
        assertEquals(33, Phone.num(m, "state"));
        Phone.tap(DOWN);
        Phone.waitFor(() -> Phone.num(m, "state") == 9);
        Phone.tap(KEY_1);
        assertTrue((Boolean) Phone.get(game(), "playerOneActive"));

        play(2);
        Phone.tap(KEY_1);
        // Read once, before the digging, and expected to stay the map's live array, so the two
        // checks below see the tiles the monkey breaks. Tile 3 is the broken, passable tile that
        // b2 also checks.
        byte[] tiles = (byte[]) Phone.get(map(), "tileData");
        place(m, 1040, 317);
        Phone.frames(2);
        hold(RIGHT, 6);
        assertEquals(3, tiles[44 * 17 + 12]);
        // Between the two checks the monkey moves from x 1040 to 1085, and the first index of
        // tileData steps from 44 to 45.
        place(m, 1085, 317);
        Phone.frames(2);
        Phone.tap(DOWN);
        Phone.frames(4);
        assertEquals(3, tiles[45 * 17 + 13]);
        // the attack frees walker 0, whose lift starts
        place(m, 140, 293);
        Phone.waitFor(() -> Phone.num(m, "state") == 9);
        // KEY_NUM5 is the monkey's attack once it stands idle (state 9) at 140,293.
        Phone.tap(53);
        Phone.frames(6);
        assertEquals(1, rows("flyers")[0][5]);
    }

    /** Widths of the health bar (image 12, source row 28) in the draw commands of the last frames. */
    static java.util.Set<Integer> barWidths() throws Exception {
        short[] ids = (short[]) Phone.get("SpriteRenderer", "cmdImageId");
        short[] srcY = (short[]) Phone.get("SpriteRenderer", "cmdSrcY");
        short[] srcW = (short[]) Phone.get("SpriteRenderer", "cmdSrcW");
        java.util.Set<Integer> widths = new java.util.HashSet<Integer>();
        // Only draws of image 12 taken from source row 28 count as the bar, and the width of each
        // is collected. Health 4 drawing 24 and health 2 drawing 12 means 6 pixels per point of
        // health.
        for (int i = 0; i < ids.length; i++) if (ids[i] == 12 && srcY[i] == 28) widths.add((int) srcW[i]);
        return widths;
    }

    @Test
    public void a09_cameraFollowsAndHudShowsHealth() throws Exception {
        play(0);
        place(hero(), 600, 245);
        // With the hero at x 600 the camera must scroll past 500 yet stay below 600.
        Phone.waitFor(() -> (Integer) Phone.get("TileMap", "scrollX") > 500);
        assertTrue((Integer) Phone.get("TileMap", "scrollX") < 600);
        Phone.frames(3);
        assertEquals(java.util.Collections.singleton(24), barWidths());
        Phone.set(game(), "health", (byte) 2);
        // Polled rather than asserted at once, because the set must settle to the single width 12
        // once health is 2.
        Phone.waitFor(() -> barWidths().equals(java.util.Collections.singleton(12)));
    }

    @Test
    public void a10_levelObjects_signsPitsWaterfallsBushesShotsLifts() throws Exception {
        play(0);
        Object h = hero(), m = monkey();
        // Standing at the sign at 300,120 counts it once: signCount goes to 1 and the sign's own
        // row records it.
        place(h, 300, 120);
        Phone.frames(2);
        assertEquals(1, Phone.num(game(), "signCount"));
        assertEquals(1, rows("signs")[0][2]);
        // a pit hurts and puts her back at its edge
        place(h, 1370, 255);
        Phone.frames(3);
        // She is put back at one edge of the pit or the other, x 1344 or 1392, and loses one of
        // her 4 health.
        Phone.waitFor(() -> Phone.num(h, "width") == 1344 || Phone.num(h, "width") == 1392);
        assertEquals(3, health());
        // the raised shield stops the waterfall the monkey stands under
        Phone.waitFor(() -> Phone.num(h, "state") == 9 && Phone.num(h, "cooldown") == 0);
        Phone.tap(56);
        assertEquals(25, Phone.num(h, "state"));
        // The hero stands at 1055 and the monkey under the waterfall at 1062. Health stays 3 for
        // 12 frames while the shield is up, and it drops once KEY_NUM8 lowers it.
        place(h, 1055, 245);
        place(m, 1062, 245);
        Phone.frames(12);
        assertEquals(3, health());
        Phone.tap(56);
        Phone.frames(12);
        assertTrue(health() < 3);
        // both bushes of a pair latch their gate open
        play(0);
        // The hero at 350 opens blocks[0][2] to 3, and the monkey at 495 sets blocks[0][4] to 1.
        // Moving her away to 250 must leave 3 in place, so the gate stays latched. b1 shows that
        // either value lets a body through.
        place(h, 350, 245);
        Phone.frames(8);
        assertEquals(3, rows("blocks")[0][2]);
        place(m, 495, 245);
        Phone.frames(2);
        assertEquals(1, rows("blocks")[0][4]);
        place(h, 250, 245);
        Phone.frames(2);
        assertEquals(3, rows("blocks")[0][2]);
        // an enemy's falling shot hurts
        place(h, 305, 245);
        Phone.frames(2);
        // Copied into a local so the lambda can use it.
        int before = health();
        Phone.waitFor(() -> health() < before);
        play(2);
        // a fish waits out its 200 ticks at its start, then swims by once the camera nears it
        short[][] fish = rows("fish");
        // Before the camera nears it, the fish's counter in [1][2] rises every frame while [1][4]
        // stays at its start [1][0]. Setting 199 leaves one tick of the 200, and moving the hero
        // to 370 brings the camera close, after which [1][3] becomes 1 and [1][4] moves below the
        // start.
        int waited = fish[1][2];
        Phone.frames(3);
        assertTrue(fish[1][2] > waited + 1 && fish[1][4] == fish[1][0]);
        fish[1][2] = 199;
        place(h, 370, 317);
        Phone.waitFor(() -> fish[1][3] == 1 && fish[1][4] < fish[1][0]);
        // a freed walker's lift carries the character standing on it
        short[][] walkers = rows("walkers"), flyers = rows("flyers");
        // Freeing walker 0 directly starts its lift. The wait ends once the lift is at y 282 and
        // [0][3] is positive.
        walkers[0][3] = 1;
        Phone.frames(6);
        Phone.waitFor(() -> flyers[0][1] == 282 && flyers[0][3] > 0);
        // Standing 13 above the lift's y, 10 in from its x, she must be carried more than 15 right
        // in 5 frames while her y stays on the lift.
        place(h, flyers[0][0] + 10, flyers[0][1] - 13);
        int x0 = Phone.num(h, "width");
        Phone.frames(5);
        assertTrue(Phone.num(h, "width") > x0 + 15);
        assertEquals(flyers[0][1] - 13, Phone.num(h, "height"));
    }

    @Test
    public void a11_inGameMenu_resumesAndLeaves() throws Exception {
        play(0);
        Phone.tap(SOFT_LEFT);
        assertEquals(3, Phone.state());
        // The in-game menu has three entries: UP wraps from 0 to 2, and DOWN from 2 back to 0,
        // which resumes play. Entry 2 goes back to the main menu and resets TileMap.scrollY to 0.
        Phone.tap(UP);
        assertEquals(2, Phone.get("MainCanvas", "tick"));
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        assertEquals(7, Phone.state());
        Phone.tap(SOFT_LEFT);
        Phone.tap(UP);
        Phone.tap(FIRE);
        assertEquals(2, Phone.state());
        assertEquals(0, Phone.get("TileMap", "scrollY"));
    }

    @Test
    public void a12_pause_byKeyAndByHiding() throws Exception {
        play(0);
        // SOFT_RIGHT toggles pause (state 9). FIRE is ignored while paused.
        Phone.tap(SOFT_RIGHT);
        assertEquals(9, Phone.state());
        Phone.tap(FIRE);
        assertEquals(9, Phone.state());
        Phone.tap(SOFT_RIGHT);
        assertEquals(7, Phone.state());
        // Hiding the canvas pauses play, and showing it again leaves the game paused for the
        // player to resume.
        Phone.call(Phone.canvas(), "hideNotify");
        assertEquals(9, Phone.state());
        Phone.call(Phone.canvas(), "showNotify");
        Phone.frames(3);
        assertEquals(9, Phone.state());
    }

    static void clearStage() throws Exception {
        // Six signs end the stage once both characters are idle, as b4 shows. The result text
        // takes a key only after its tick passes 5, and KEY_NUM5 then closes it.
        Phone.set(game(), "signCount", (byte) 6);
        Phone.waitFor(() -> Phone.state() == 10);
        Phone.waitFor(() -> (Integer) Phone.get("MainCanvas", "tick") > 5);
        Phone.tap(53);
    }

    @Test
    public void a13_stageCleared_nextStagesThenEnding() throws Exception {
        play(0);
        // Clearing stages 0, 1 and 2 gives resultCode 0 and moves on to the next stage. Clearing
        // stage 3 gives resultCode 2, then state 18, the ending, and finally the main menu.
        for (int stage = 0; stage < 3; stage++) {
            clearStage();
            assertEquals(0, Phone.num(Phone.canvas(), "resultCode"));
            int next = stage + 1;
            Phone.waitFor(() -> Phone.state() == 7 && Phone.num(game(), "stage") == next);
        }
        clearStage();
        assertEquals(2, Phone.num(Phone.canvas(), "resultCode"));
        Phone.waitFor(() -> Phone.state() == 18);
        Phone.waitFor(() -> Phone.state() == 2);
    }

    @Test
    public void a14_stageFailed_gameOverMenuContinues() throws Exception {
        play(1);
        // Health 0 fails the stage with resultCode 1. After the text, state 8 is the game-over
        // menu, and DOWN then UP return to its first entry, which restarts stage 1 with health
        // back at 4.
        Phone.set(game(), "health", (byte) 0);
        Phone.waitFor(() -> Phone.state() == 10);
        assertEquals(1, Phone.num(Phone.canvas(), "resultCode"));
        Phone.waitFor(() -> (Integer) Phone.get("MainCanvas", "tick") > 5);
        Phone.tap(53);
        Phone.waitFor(() -> Phone.state() == 8);
        Phone.tap(DOWN);
        Phone.tap(UP);
        Phone.tap(FIRE);
        Phone.waitFor(() -> Phone.state() == 7);
        assertEquals(1, Phone.num(game(), "stage"));
        assertEquals(4, health());
    }

    static Object sr() throws Exception { return Phone.type("SpriteRenderer"); }

    static boolean overlap(int... r) throws Exception {
        // Two rectangles of four ints each. In the checks below, an edge shared at 10 still counts
        // as overlap, while 11 does not.
        return (Boolean) Phone.call(sr(), "rectsOverlap", r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
    }

    /** Play paused, so only the calls below move the game. */
    static void pausedIn(int stage) throws Exception {
        play(stage);
        // Paused, the game loop leaves the fields alone, so the direct calls and writes below
        // decide every result.
        Phone.tap(SOFT_RIGHT);
        assertEquals(9, Phone.state());
    }

    @Test
    public void b1_collision_overlapShieldAndGates() throws Exception {
        assertTrue(overlap(0, 10, 10, 10, 10, 10, 5, 5));
        assertFalse(overlap(0, 10, 10, 10, 11, 10, 5, 5));
        assertFalse(overlap(0, 10, 10, 10, 0, 30, 5, 9));
        pausedIn(0);
        Object h = hero();
        place(h, 100, 245);
        // With the shield up (state 25), a hit at 105,215 misses her body but lands on the shield,
        // and checkSideHit records y 208 in hitY. While hurt (17) nothing hits her, and when idle
        // (9) only her body is hit.
        Phone.call(h, "setFrameData", 0);
        Phone.set(h, "state", (byte) 25);
        assertFalse((Boolean) Phone.call(game(), "checkHit", 105, 215, 5, 5, h));
        assertTrue((Boolean) Phone.call(map(), "checkSideHit", 105, 215, 5, 5, h));
        assertEquals(208, Phone.num(map(), "hitY"));
        Phone.set(h, "state", (byte) 17);
        assertFalse((Boolean) Phone.call(game(), "checkHit", 105, 215, 5, 5, h));
        Phone.set(h, "state", (byte) 9);
        assertTrue((Boolean) Phone.call(game(), "checkHit", 105, 215, 5, 5, h));
        assertFalse((Boolean) Phone.call(map(), "checkSideHit", 105, 215, 5, 5, h));
        short[][] blocks = rows("blocks");
        // Gate 0 closed pushes her out along posX: coming at 430 she ends at 417, and at 445 she
        // ends at 450. Either blocks[0][2] = 3 or blocks[0][4] = 1 alone opens the gate.
        assertTrue((Boolean) Phone.call(map(), "checkBlockHit", h, 430, 221, 19, 37));
        assertEquals(417, Phone.num(h, "posX"));
        assertTrue((Boolean) Phone.call(map(), "checkBlockHit", h, 445, 221, 19, 37));
        assertEquals(450, Phone.num(h, "posX"));
        blocks[0][2] = 3;
        assertFalse((Boolean) Phone.call(map(), "checkBlockHit", h, 430, 221, 19, 37));
        blocks[0][2] = 0;
        blocks[0][4] = 1;
        assertFalse((Boolean) Phone.call(map(), "checkBlockHit", h, 430, 221, 19, 37));
    }

    /**
     * Calls one of the map's (x, y) tile tests by name.
     */
    static boolean at(String test, int x, int y) throws Exception { return (Boolean) Phone.call(map(), test, x, y); }

    @Test
    public void b2_tiles_flagsBreakingAndLiftTurns() throws Exception {
        pausedIn(2);
        for (String t : new String[] { "isAirAt", "isClearAt", "isFreeAt", "isClimbableAt" }) {
            // Each of the four tile tests is false on the ground at 5,320 and true in the
            // climbable column at 5,125.
            assertFalse(t, at(t, 5, 320));          // ground
            assertTrue(t, at(t, 5, 125));           // climbable column
        }
        assertTrue(at("isClearAt", 730, 60));       // empty sky
        assertFalse(at("isClimbableAt", 730, 60));
        assertFalse(at("breakTileAt", 5, 320));
        // The first call turns the breakable tile into tile 3 and returns true, after which all
        // three passability tests hold there.
        assertTrue(at("breakTileAt", 1060, 300));   // breakable becomes tile 3, passable
        assertTrue(at("isAirAt", 1060, 300) && at("isClearAt", 1060, 300) && at("isFreeAt", 1060, 300));
        // lift turns: rail row 11 of lift 0, turn tiles at columns 8 and 13
        assertEquals((byte) 0, Phone.call(map(), "probeTile", 200, 270, (byte) 2));
        assertEquals((byte) 3, Phone.call(map(), "probeTile", 200, 270, (byte) 1));
        assertEquals((byte) 3, Phone.call(map(), "probeTile", 320, 270, (byte) 0));
        assertEquals((byte) 1, Phone.call(map(), "probeTile", 320, 270, (byte) 2));
        assertEquals((byte) 2, Phone.call(map(), "probeTile", 250, 270, (byte) 3));
        assertEquals((byte) 0, Phone.call(map(), "probeTile", 250, 270, (byte) 0));
        pausedIn(0);
        assertFalse(at("breakTileAt", 5, 250));     // levels 0 and 1 have nothing to break
    }

    @Test
    public void b3_damage_cooldownAndFloor() throws Exception {
        pausedIn(0);
        for (Object a : new Object[] { hero(), monkey() }) {
            // The same checks run for both characters, with health reset to 2 before each.
            Phone.set(game(), "health", (byte) 2);
            // Two hits in a row take only one point, because the first leaves the character in
            // state 17, hurt.
            Phone.call(a, "onEvent", 1);
            Phone.call(a, "onEvent", 1);
            assertEquals(1, health());
            assertEquals(17, Phone.num(a, "state"));
            // The hero's guard is cooldown and the monkey's is hurtTimer. Clearing it lets event 3
            // land, and from 1 health must end exactly at 0, not below. hero() returns the same
            // object each time, so == tells the two apart.
            Phone.set(a, a == hero() ? "cooldown" : "hurtTimer", (byte) 0);
            Phone.call(a, "onEvent", 3);
            assertEquals(0, health());
        }
    }

    @Test
    public void b4_stageEnd_needsSixSignsAndBothIdle() throws Exception {
        pausedIn(0);
        Object h = hero(), m = monkey();
        Phone.set(game(), "signCount", (byte) 6);
        // checkStageEnd moves on only with six signs and both characters in state 9. Hero state 5,
        // or hero 25 with monkey 19, must leave the game paused.
        Phone.set(h, "state", (byte) 5);
        Phone.call(game(), "checkStageEnd");
        assertEquals(9, Phone.state());
        Phone.set(h, "state", (byte) 25);
        Phone.set(m, "state", (byte) 19);
        Phone.call(game(), "checkStageEnd");
        assertEquals(9, Phone.state());
        Phone.set(m, "state", (byte) 9);
        Phone.call(game(), "checkStageEnd");
        assertEquals(10, Phone.state());
        assertEquals(0, Phone.num(Phone.canvas(), "resultCode"));
        // the text box takes no key until it is open, then one key closes it
        Phone.tap(53);
        assertFalse((Boolean) Phone.get(Phone.canvas(), "textDone"));
        Phone.waitFor(() -> (Integer) Phone.get("MainCanvas", "tick") > 5);
        Phone.tap(53);
        assertTrue((Boolean) Phone.get(Phone.canvas(), "textDone"));
    }

    @Test
    public void z05_exit_fromMainMenuEndsTheMidlet() throws Exception {
        // Earlier tests can leave the game mid-flow, so this first waits for play or the main
        // menu.
        Phone.waitFor(() -> Phone.state() == 7 || Phone.state() == 2);
        setState(2);
        Phone.frames(2);
        assertEquals(2, Phone.state());
        // Main menu entry 3 exits, which clears GameMIDlet.instance. No test can use the game
        // after this one, which is why its name sorts last.
        Phone.set("MainCanvas", "tick", 3);
        Phone.tap(FIRE);
        assertEquals(null, Phone.get("GameMIDlet", "instance"));
    }
}
