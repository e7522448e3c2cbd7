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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_1 = 49;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    static Object game() throws Exception { return Phone.game(); }
    static Object hero() throws Exception { return Phone.get(game(), "hero"); }
    static Object monkey() throws Exception { return Phone.get(game(), "player2"); }
    static Object map() throws Exception { return Phone.get(game(), "mMap"); }
    static short[][] rows(String name) throws Exception { return (short[][]) Phone.get(map(), name); }
    static int num(Object o, String f) throws Exception { return Phone.num(o, f); }
    static int health() throws Exception { return num(game(), "health"); }

    static void setState(int s) throws Exception { Phone.call(Phone.type("MainCanvas"), "setState", (byte) s); }

    /** Loads a stage the way the game does (loading state) and waits for play. */
    static void play(int stage) throws Exception {
        Phone.set("GameMIDlet", "sleepMillis", (short) 20);
        Phone.set(game(), "shortLength", (byte) stage);
        setState(1);
        Phone.waitFor(() -> Phone.state() == 7);
        Phone.frames(2);
    }

    static void place(Object actor, int x, int y) throws Exception {
        Phone.set(actor, "width", (short) x);
        Phone.set(actor, "height", (short) y);
    }

    static void hold(int key, int frames) throws Exception {
        Phone.press(key);
        Phone.frames(frames);
        Phone.release(key);
        Phone.frames(1);
    }

    static void until(Phone.Check c) throws Exception { Phone.waitFor(c); }

    @Test
    public void a01_start_splashesThenTitleThenMenu() throws Exception {
        Phone.waitFor(() -> Phone.state() == -1);
        assertTrue(num(Phone.canvas(), "tick") >= 0);
        Phone.waitFor(() -> Phone.state() == 0);
        assertTrue((Integer) Phone.get("GameMIDlet", "frameCount") >= 38);
        Phone.tap(53);
        assertEquals(2, Phone.state());
    }

    @Test
    public void a02_mainMenu_wrapsAndLightsArrows() throws Exception {
        setState(2);
        Phone.press(LEFT);
        Phone.frames(1);
        assertEquals(3, Phone.get("MainCanvas", "tick"));
        assertTrue((Boolean) Phone.get(Phone.canvas(), "upPressed"));
        Phone.release(LEFT);
        Phone.frames(1);
        assertFalse((Boolean) Phone.get(Phone.canvas(), "upPressed"));
        Phone.tap(RIGHT);
        assertEquals(0, Phone.get("MainCanvas", "tick"));
        Phone.tap(RIGHT);
        Phone.tap(FIRE);
        assertEquals(5, Phone.state());
    }

    @Test
    public void a03_help_pagesAndReturnsToOpener() throws Exception {
        setState(2);
        Phone.set("MainCanvas", "tick", 1);
        Phone.tap(SOFT_LEFT);
        assertEquals(5, Phone.state());
        for (int i = 0; i < 7; i++) Phone.tap(RIGHT);
        assertEquals(5, Phone.get("MainCanvas", "tick"));
        Phone.tap(LEFT);
        assertEquals(4, Phone.get("MainCanvas", "tick"));
        Phone.tap(SOFT_RIGHT);
        assertEquals(2, Phone.state());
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
        Phone.tap(FIRE);
        assertEquals(1, Phone.state());
        Phone.waitFor(() -> Phone.state() == 14);
        assertEquals(4, health());
        assertTrue(Phone.get(map(), "tileData") != null);
        Phone.waitFor(() -> Phone.state() == 16);
        Phone.waitFor(() -> Phone.state() == 7);
        assertTrue(num(hero(), "width") > 30);
        assertTrue(num(monkey(), "width") > 0);
        assertEquals(9, num(hero(), "state"));
    }

    @Test
    public void a07_princess_walksJumpsShieldsThrowsAndSwitches() throws Exception {
        play(0);
        Object h = hero();
        int x = num(h, "width");
        hold(RIGHT, 4);
        assertTrue(num(h, "width") > x);
        Phone.tap(UP);
        Phone.frames(2);
        assertTrue(num(h, "height") < 245);
        until(() -> num(h, "state") == 9);
        Phone.tap(56);
        assertEquals(25, num(h, "state"));
        Phone.tap(56);
        assertEquals(9, num(h, "state"));
        // throw under enemy 4 (1208,173): the item rises into it and knocks it away
        place(h, 1205, 245);
        Phone.frames(8);
        Phone.tap(53);
        Vector items = (Vector) Phone.get(game(), "shortTable2");
        Phone.tap(53);
        assertTrue(items.size() <= 1);
        Phone.frames(8);
        assertEquals(1, rows("enemies")[4][3]);
        Phone.tap(KEY_1);
        assertFalse((Boolean) Phone.get(game(), "playerOneActive"));
    }

    @Test
    public void a08_monkey_climbsDigsAttacksAndHandsBack() throws Exception {
        play(0);
        Phone.tap(KEY_1);
        Object m = monkey();
        place(m, 295, 245);
        Phone.frames(2);
        Phone.press(UP);
        Phone.frames(20);
        assertEquals(19, num(m, "state"));
        assertTrue(num(m, "height") < 230);
        Phone.release(UP);
        Phone.frames(1);
        assertEquals(33, num(m, "state"));
        Phone.tap(DOWN);
        until(() -> num(m, "state") == 9);
        Phone.tap(KEY_1);
        assertTrue((Boolean) Phone.get(game(), "playerOneActive"));

        play(2);
        Phone.tap(KEY_1);
        byte[] tiles = (byte[]) Phone.get(map(), "tileData");
        place(m, 1040, 317);
        Phone.frames(2);
        hold(RIGHT, 6);
        assertEquals(3, tiles[44 * 17 + 12]);
        place(m, 1085, 317);
        Phone.frames(2);
        Phone.tap(DOWN);
        Phone.frames(4);
        assertEquals(3, tiles[45 * 17 + 13]);
        // the attack frees walker 0, whose lift starts
        place(m, 140, 293);
        Phone.frames(2);
        Phone.tap(53);
        Phone.frames(6);
        assertEquals(1, rows("flyers")[0][5]);
    }
}
