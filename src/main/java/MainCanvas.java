/*
 * Runs the game's screens as a state machine kept in the static state and tick fields: paint
 * dispatches on state to a draw method that mostly queues commands into SpriteRenderer, then
 * flushSprites sorts that queue by layer and draws it, and keyPressed dispatches on the same state
 * to move cursors or change screens. setState resets tick and records previousState, so each
 * screen starts its animation or cursor at 0 and help and credits can return to the screen that
 * opened them. tick is a frame counter in animated screens and the cursor row in menus. Play
 * itself is handed to GameScreen through update, paint and handleKey.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas {
    /**
     * Both are the screen edge length in pixels; the drawing code below writes 128 and its half,
     * 64, directly.
     */
    public static final int SCREEN_SIZE = 128;
    public static final int SCREEN_DIM = 128;
    
    /**
     * Font.getFont takes face, style and size; face 0 and style 0 give the system plain font, and
     * sizes 8, 0 and 16 select small, medium and large. paint and drawTextBox set smallFont.
     */
    protected static final Font smallFont = Font.getFont(0, 0, 8);
    protected static final Font defaultFont = Font.getFont(0, 0, 0);
    protected static final Font largeFont = Font.getFont(0, 0, 16);
    
    /**
     * Raw key codes as keyPressed receives them for the directions, the centre key and the two
     * soft keys; they are compared directly, not through getGameAction.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_SOFT_LEFT = -6;
    
    /**
     * Character codes of the number keys, so keyPressed(DIGIT_0) matches what pressing 0 reports;
     * drawSplash sends DIGIT_0 to move on, and DIGIT_5 confirms in the level-end box.
     */
    public static final byte DIGIT_0 = '0';
    public static final byte DIGIT_1 = '1';
    public static final byte DIGIT_2 = '2';
    public static final byte DIGIT_3 = '3';
    public static final byte DIGIT_4 = '4';
    public static final byte DIGIT_5 = '5';
    public static final byte DIGIT_6 = '6';
    public static final byte DIGIT_7 = '7';
    public static final byte DIGIT_8 = '8';
    public static final byte DIGIT_9 = '9';
    
    protected static final byte STATE_SPLASH_ONE = -2;
    protected static final byte STATE_SPLASH_TWO = -1; // 闪屏
    protected static final byte STATE_TITLE = 0;
    protected static final byte STATE_STAGE_LOADING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_SUB_MENU = 3; // 游戏中暂停
    protected static final byte STATE_ABOUT = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_CREDITS = 6;
    protected static final byte STATE_PLAY = 7;
    protected static final byte STATE_GAME_OVER = 8;
    protected static final byte STATE_PAUSE = 9;
    protected static final byte STATE_LEVEL_END = 10;
    protected static final byte STATE_TEXT = 11;
    protected static final byte STATE_LOADING = 12;
    protected static final byte STATE_RESULT = 13;
    protected static final byte STATE_SLIDE_IN = 14;
    protected static final byte STATE_TRANSITION = 15;
    protected static final byte STATE_STAGE_START = 16;
    protected static final byte STATE_ENDING = 18; // 结束页

    /**
     * Starts in STATE_SPLASH_ONE, the first splash screen.
     */
    static byte state = STATE_SPLASH_ONE;
    /**
     * State before the last setState; help and credits go back to it when closed, so help opened
     * from the pause menu returns to the pause menu.
     */
    static byte previousState = STATE_SPLASH_ONE;
    /**
     * Reset to 0 by setState. Animated screens count frames in it; menus use it as the cursor row,
     * so the menu draws index arrays with it and keyPressed wraps it inside each menu's item
     * count.
     */
    static int tick = 0;
    static int counter = 0;
    /**
     * When set, leaving pause goes to STATE_LOADING instead of back to play.
     */
    static boolean hasSave = false;
    static boolean loaded = false;
    static boolean running = true;
    GameScreen game;
    static MainCanvas instance;
    /**
     * Labels picked through the itemOrder arrays of drawMainMenu and drawSubMenu.
     */
    String[] menuItems = new String[] { "开始游戏", "游戏关于", "游戏帮助",
            "退出游戏", "继续游戏", "返回游戏", "返回菜单" };
    /**
     * Index of the first 16-character line shown in the level-end box; each confirm press moves it
     * down one line.
     */
    byte textPage;
    /**
     * Chooses the level-end message: 0 and 2 advance the stage when the box closes, 1 repeats it;
     * any other value leaves pageLines as it was.
     */
    byte resultCode;
    String[] pageLines;
    /**
     * Set once the last line has been confirmed; drawTextBox then plays the closing animation and
     * clears it.
     */
    boolean textDone = false;
    byte scrollOffset;

    public MainCanvas() {
        instance = this;
        // The one GameScreen is created here and kept across stages; drawLoading calls its
        // resetStage for each stage.
        this.game = new GameScreen();
    }

    /**
     * Each state change made here restarts tick at 0. The switch from STATE_PLAY to STATE_PAUSE on
     * needResume in paint does not go through here, so it keeps tick and previousState.
     */
    public static void setState(byte newState) {
        tick = 0;
        previousState = state;
        state = newState;
    }

    private void drawTitle() {
        // Queues the whole title image at the map scroll offset, anchored top-left, on layer 0, so
        // the main menu's band, label and arrows on higher layers draw over it.
        SpriteRenderer.addImageCmd(22, TileMap.scrollX, TileMap.scrollY, 20, (byte)0, 0);
    }

    private void drawMainMenu(Graphics graphics) {
        // Maps the cursor to a label: cursor 0 shows index 0, 1 shows index 2, 2 shows index 1 and
        // 3 shows index 3, matching keyPressed where cursor 1 opens help and cursor 2 opens
        // credits.
        byte[] itemOrder = { 0, 2, 1, 3 };
        // Source cells of image 23 as x, y, width, height: the top row holds the released left and
        // right arrows, the bottom row the pressed ones.
        short[][] arrowRegions = { { 0, 0, 7, 8 }, { 7, 0, 7, 8 },
                { 0, 8, 7, 8 }, { 7, 8, 7, 8 } };
        drawTitle();

        int i = 84;

        // A filled band 128 by 23 pixels at y 84, then its outline, both on layer 20; the current
        // label is centred 4 pixels below the band's top.
        SpriteRenderer.addFillPrimitive((byte) 1, 0, i, 128, 23, true, 20, 9014524, 1);
        SpriteRenderer.addFillPrimitive((byte) 1, 0, i, 128, 23, false, 20, 16777215, 1);
        SpriteRenderer.addText((byte) 4, this.menuItems[itemOrder[tick]], 64, i + 4,
                0x10 | 1, 1193046, 3);
        
        // The left arrow shows its pressed frame while leftPressed is set, which KEY_LEFT sets. The
        // right arrow follows rightPressed the same way.
        SpriteRenderer.addImageShortCmd(23, 26, i + 15,
        arrowRegions[this.leftPressed ? 2 : 0], 4 | 0x20, (byte)0, 101);
        SpriteRenderer.addImageShortCmd(23, 96, i + 15,
                        arrowRegions[this.rightPressed ? 3 : 1],
                        4 | 0x20, (byte)0, 101);
    }

    private void drawSubMenu(Graphics graphics, int originX, int originY) {
        // 显示游戏暂停时的菜单
        byte[] itemOrder = { 5, 2, 6 };
        // Rows are 20 pixels apart from 24 above the centre, at 40, 60 and 80 past the origin; the
        // indicator sits at 44 plus 20 per cursor step, so it stays level with the selected row.
        for (int i = 0; i < 3; i++) {
            SpriteRenderer.addText((byte) 4, this.menuItems[itemOrder[i]], originX + 128 / 2, originY
                    + 64 - 24 + 20 * i, 0x10 | 1, 1193046, 1);
        }
        // 指示条
        SpriteRenderer.addImageCmd(25, originX + 64 - 40, originY + 64 - 20
                + 20 * tick, 20, (byte)0, 100);
    }

    public void clearScreen(Graphics graphics, int color) {
        // Fills one screen at the TileMap scroll offset, which covers the visible area when paint
        // has translated graphics by the negative scroll.
        graphics.setColor(color);
        graphics.fillRect(0 + TileMap.scrollX, 0 + TileMap.scrollY, 128, 128);
    }
    
    private void drawSplash(Graphics graphics, int splashId) {
        Image image = null;
        // Only the two splash states pick an image; any other id leaves image null.
        switch (splashId) {
        case STATE_SPLASH_ONE:
            image = SpriteRenderer.getCachedImage((byte)19);
            break;
        case STATE_SPLASH_TWO:
            image = SpriteRenderer.getCachedImage((byte)27);
            break;
        }
        
        // Frames 1 to 19 draw the image centred on a cleared screen; on frame 20 a synthetic key
        // press advances just as a real key would, since the splash branches of keyPressed ignore
        // the key code.
        tick++;
        if (tick < 20) {
            clearScreen(graphics, 16777215);
            graphics.drawImage(image, 128 / 2, 128 / 2, 3);
        } else {
            keyPressed(DIGIT_0); // 发送一个按键
        }
    }

    protected void paint(Graphics graphics) {
        // Most branches only queue commands, and the single flushSprites call at the end draws
        // them.
        graphics.setFont(smallFont);
        switch (state) {
            case STATE_SPLASH_ONE:
                drawSplash(graphics, STATE_SPLASH_ONE);
                break;
            case STATE_SPLASH_TWO:
                drawSplash(graphics, STATE_SPLASH_TWO);
                break;
            case STATE_TITLE:
                drawTitle();
                break;
            case STATE_STAGE_LOADING:
                clearScreen(graphics, 0);
                drawLoading();
                break;
            case STATE_MAIN_MENU:
                clearScreen(graphics, 0);
                drawMainMenu(graphics);
                break;
            case STATE_SUB_MENU:
                // These states draw in map coordinates: translating by the negative scroll puts
                // the scroll offset at the screen's top left.
                graphics.translate(-TileMap.scrollX, -TileMap.scrollY);
                clearScreen(graphics, 0);
                drawSubMenu(graphics, this.game.mMap.scrollX + 0, this.game.mMap.scrollY + 0);
                break;
            case STATE_HELP:
                graphics.translate(-TileMap.scrollX, -TileMap.scrollY);
                clearScreen(graphics, 0);
                drawHelp(graphics);
                break;
            case STATE_GAME_OVER:
                clearScreen(graphics, 0);
                drawGameOverMenu();
                break;
            case STATE_PAUSE:
                graphics.translate(-TileMap.scrollX, -TileMap.scrollY);
                // Drawn straight to graphics rather than queued; reaching this branch also ends a
                // resume started by showNotify.
                SpriteRenderer.drawOutlinedText(graphics, "暂停", this.game.mMap.scrollX + 64, this.game.mMap.scrollY + 64, 0x10 | 0x1, 0);
                needResume = false;
                break;
            case STATE_ENDING:
                clearScreen(graphics, 0);
                drawEnding();
                break;
            case STATE_CREDITS:
                clearScreen(graphics, 0);
                drawCredits(graphics);
                break;
            case STATE_SLIDE_IN:
                this.game.paint(graphics, false);
                drawSlideIn(graphics);
                break;
            case STATE_PLAY:
                // In this class GameScreen.update runs only in this branch, so the world stays
                // still in pause, the menus and the other screens.
                this.game.update();
                this.game.paint(graphics, true);
                // Assigned directly rather than through setState, so tick and previousState are
                // kept; showNotify sets needResume so that one play frame is drawn before pause
                // returns.
                if (this.needResume) state = STATE_PAUSE;
                break;
            case STATE_LEVEL_END:
                this.game.paint(graphics, true);
                drawTextBox(graphics, TileMap.scrollX, TileMap.scrollY - 5);
                break;
            case STATE_TRANSITION:
                drawTransition(graphics);
                break;
            case STATE_STAGE_START:
                updateLevel(graphics);
                break;
            default:
                break;
        }
        
        flushSprites(graphics);
    }

    private void updateLevel(Graphics graphics) {
        switch (this.game.stage) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Stages 0 to 3 keep both characters airborne and in status 1 each frame until the
                // hero's width passes 30; then play starts with both unpaused in status 9. Other
                // stage values skip this, but the update, camera and paint below still run.
                this.game.hero.onGround = false;
                this.game.player2.onGround = false;
                if (this.game.hero.state != 1) {
                    this.game.hero.onStatus((byte)1);
                    this.game.player2.onStatus((byte)1);
                }
                if (this.game.hero.width > 30) {
                    setState(STATE_PLAY);
                    this.game.hero.paused = false;
                    this.game.hero.onStatus((byte)9);
                    this.game.player2.paused = false;
                    this.game.player2.onStatus((byte)9);
                }
            break;
        }
        this.game.hero.update();
        this.game.player2.update();
        // Horizontal scroll is held at 0 while the vertical scroll is kept.
        this.game.mMap.setCamera(0, this.game.mMap.scrollY);
        this.game.paint(graphics, true);
    }

    private void drawGameOverMenu() {
        // Resets the camera so the fixed coordinates below are screen coordinates.
        this.game.mMap.setCamera(0, 0);
        SpriteRenderer.addText((byte) 4, "继续游戏", 64,40, 17, 1193046, 1);
        SpriteRenderer.addText((byte) 4, "回主菜单", 64, 60, 17, 1193046, 1);
        SpriteRenderer.addText((byte) 4, "退出游戏", 64, 80, 17, 1193046, 1);
        // Indicator from image 25 at x 14 and y 46 plus 20 per cursor step: cursor 0 at 46, 1 at
        // 66, 2 at 86, beside the options at 40, 60 and 80.
        SpriteRenderer.addImageRegionCmd(25, 14,
                        46 + tick * 20, 0, 0, 11, 21, 20, (byte)0, 0);
    }

    private void drawLoading() {
        // setState leaves tick at 0, so the first frame queues nothing, the second queues the
        // loading text, and the third runs the blocking resetStage while that text is the last
        // frame shown, then preloads image 12 and starts the slide-in. The return skips the
        // increment because setState has just reset tick.
        if (tick == 1) {
            SpriteRenderer.addText((byte) 4, "载入中...", TileMap.scrollX + 64, TileMap.scrollY + 64, 17, 2241348, 200);
        } else if (tick > 1) {
            this.game.resetStage();
            SpriteRenderer.getCachedImage((byte)12);
            setState(STATE_SLIDE_IN);
            return;
        }
    tick++;
    }

    private void drawEnding() {
        // The text drops 5 pixels per frame and stays at y 64 from frame 13 on; after frame 25 the
        // main menu returns and the image caches are reset.
        tick++;
        if (tick > 25) {
            setState(STATE_MAIN_MENU);
            SpriteRenderer.resetImageCaches();
        } else {
            SpriteRenderer.addText((byte) 4, "游戏结束", 64, Math.min(tick * 5, 64), 17, 1193046, 0);
        }
    }

    private void drawTextBox(Graphics graphics, int x, int y) {
        graphics.setFont(smallFont);
        // Four phases follow from textDone and tick: opening (tick 0 to 3), showing text, closing
        // (tick 0 to 3 again after the last confirm), and leaving for STATE_TRANSITION.
        if (!this.textDone) {
            if (tick >= 4) {
                drawFrame(graphics, x, y + 128 - 8 - 32, 127, 40);
                switch (this.resultCode) {
                    case 0:
                        this.pageLines = new String[]{"任务完成!"};
                    break;
                    case 1:
                        this.pageLines = new String[]{"重新试试吧"};
                    break;
                    case 2:
                        this.pageLines = new String[]{"全部完成!"};
                    break;
                }
                // two lines of 16 characters per page
                for (int i = this.textPage; i < 2 + this.textPage; i++) {
                    if (i >= (this.pageLines[0].toCharArray().length + 15) / 16 - 1) {
                        SpriteRenderer.addText((byte) 4, this.pageLines[0].substring(i * 16), x + 64,
                                y + 128 - 36 + 19 * (i - this.textPage), 0x10 | 1, 16777215, 103);
                        break;
                    }
                    SpriteRenderer.addText((byte) 4, this.pageLines[0].substring(i * 16, i * 16 + 16),
                                               x + 64,
                                               y + 128 - 36 + 19 * (i - this.textPage),
                                               0x10 | 1, 16777215, 103);
                }
            } else {
                // The frame grows upward from its bottom edge: tick 0 gives height 0 at y plus
                // 120, tick 3 gives height 30 at y plus 96, and the full box from tick 4 is 40
                // high at y plus 88.
                drawFrame(graphics, x, y + 128 - 8 - 8 * tick, 127, tick * 10);
                // Each new box starts on its first line.
                this.textPage = 0; this.scrollOffset = 0;
            }
        } else if (tick < 4) {
            // The closing mirror: tick 0 draws height 40 at y plus 88, tick 3 height 10 at y plus
            // 103.
            drawFrame(graphics, x, y + 128 - 20 - 5 * (4 - tick), 127,
                     (4 - tick) * 10);
        } else {
            // Result 1 repeats the current stage. Otherwise the stage goes up by one, to at most
            // 4, which drawTransition treats as the end of the game.
            if (resultCode == 1) {
                setState(STATE_TRANSITION);
            } else {
                switch (this.game.stage) {
                    case 0:
                        this.game.stage = 1;
                        break;
                    case 1:
                        this.game.stage = 2;
                        break;
                    case 2:
                        this.game.stage = 3;
                        break;
                    case 3:
                        this.game.stage = 4;
                        break;
                }
                setState(STATE_TRANSITION);
            }
            // Cleared so the next level-end box opens from the start.
            this.textDone = false;
        }
        // Past 100, tick drops to 5 instead of growing on; 5 still passes the tick > 4 test
        // keyPressed needs to accept a confirm. After a setState in this call it leaves tick at 1,
        // so the transition starts at its second frame.
        tick = tick > 100 ? 5 : tick + 1;
    }

    private void drawTransition(Graphics graphics) {
        this.game.mMap.setCamera(0, 0);
        if (tick < 24) {
            // Bars grow inward from both edges by 4 pixels per frame on layer 200: at tick 16 each
            // is 64 wide and they meet in the middle, and later frames keep the screen covered.
            SpriteRenderer.addFillPrimitive((byte) 1, 0, 0, tick * 4, 128, true, 4 | 0x10, 0, 200);
            SpriteRenderer.addFillPrimitive((byte) 1, 128 - tick * 4, 0, tick * 4, 128, true, 4 | 0x10, 0, 200);
            tick++;
            return;
        }
        // Once covered, the next screen is chosen in order: stage 4 ends the game, no health left
        // goes to game over, and anything else loads the current stage.
        if (this.game.stage == 4) {
            setState(STATE_ENDING);
            return;
        }
        if (this.game.health <= 0) {
            setState(STATE_GAME_OVER);
            return;
        }
        setState(STATE_STAGE_LOADING);
    }

    /**
     * The reverse of drawTransition: the bars pull back from the centre by 4 px per frame, then the
     * entry sequence in STATE_STAGE_START starts.
     */
    private void drawSlideIn(Graphics graphics) {
        if (tick < 24) {
            // Each bar is 64 - (tick - 1) * 4 wide: 64 at tick 1, 4 at tick 16 and 0 at tick 17,
            // the right one starting where the left one ends; at tick 24 STATE_STAGE_START begins.
            SpriteRenderer.addFillPrimitive((byte) 1, this.game.mMap.scrollX, this.game.mMap.scrollY, 64 - (tick - 1) * 4, 128,
                    true, 4 | 0x10,  0, 200);
            SpriteRenderer.addFillPrimitive((byte) 1, this.game.mMap.scrollX + 64 + (tick - 1) * 4, this.game.mMap.scrollY,
                    64 - (tick - 1) * 4, 128, true, 4 | 0x10,  0, 201);
        } else {
            setState(STATE_STAGE_START);
        }
        tick++;
    }

    private void drawCredits(Graphics graphics) {
        // Lines start 20 pixels apart below the bottom edge and rise 2 pixels per frame. With 7
        // lines the loop restarts after tick 144, when the last line is at y -40, above the
        // screen.
        for (int i = 0; i < aboutLines.length; i++) {
            SpriteRenderer.addText((byte) 4, aboutLines[i], 64, 
                                       128 - tick * 2 + i * 20,
                                       0x10 | 1, 1193046, 1);
        }
        tick++;
        if (tick > (128 + aboutLines.length * 20) / 2 + 10) tick = 0;
    }

    private void drawHelp(Graphics graphics) {
        int j = 5;
        // Five lines per page; 30 help lines make 6 pages. helpPages is computed only here, so
        // keyPressed's limit for KEY_RIGHT comes from the latest paint.
        this.helpPages = (helpLines.length - 1) / j + 1;
        // A cursor outside 0 to helpPages - 1 wraps to the other end: with 6 pages, -1 becomes 5
        // and 6 becomes 0.
        if ((tick >= this.helpPages) || (tick < 0)) {
            tick = (tick + this.helpPages) % this.helpPages;
        }
        int k = tick * j;
        SpriteRenderer.addText((byte) 4, "帮助", 65 + TileMap.scrollX, 5 + TileMap.scrollY, 17, 15790335, 111);
        for (int i = 0; (i < j) && (k + i < helpLines.length); i++) {
            SpriteRenderer.addText((byte) 4, helpLines[(k + i)], TileMap.scrollX + 128 / 2, 25
                    + i * 18 + TileMap.scrollY, 17, 15790335, 111);
        }
        // The page arrows meet at the centre: << is anchored by its right edge at x 63, >> by its
        // left edge at x 65, and each is left out on the first or last page.
        if (tick != 0) SpriteRenderer.addText((byte) 4, "<<", 63 + TileMap.scrollX, 110 + TileMap.scrollY, 24, 15790335, 111);
        if (tick != this.helpPages - 1) SpriteRenderer.addText((byte) 4, ">>", 65 + TileMap.scrollX, 110 + TileMap.scrollY, 20,
                        15790335, 111);
    }

    public void keyPressed(int keyCode) {
        switch (state) {
            // Any key, including the DIGIT_0 that drawSplash sends, frees the current splash image
            // and preloads the next screen's image before switching.
            case STATE_SPLASH_ONE:
                SpriteRenderer.clearCachedImage(19);
                SpriteRenderer.getCachedImage((byte)27);
                setState(STATE_SPLASH_TWO);
                break;
            case STATE_SPLASH_TWO:
                SpriteRenderer.clearCachedImage(27);
                SpriteRenderer.getCachedImage((byte)22);
                setState(STATE_TITLE);
                break;
            case STATE_TITLE:
                setState(STATE_MAIN_MENU);
                break;
            case STATE_MAIN_MENU:
                switch (keyCode) {
                    // Left and right wrap the cursor over 0 to 3 and set the arrow flags that
                    // keyReleased clears.
                    case KEY_LEFT:
                        this.leftPressed = true;
                        if (tick > 0) tick--;
                        else tick = 3;
                        break;
                    case KEY_RIGHT:
                        this.rightPressed = true;
                        if (tick < 3) tick++;
                        else tick = 0;
                        break;
                    // KEY_FIRE or KEY_SOFT_LEFT confirms the item under the cursor.
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                        switch (tick) {
                            case 0:
                                // Frees the title image before loading stage 0.
                                SpriteRenderer.clearCachedImage(22);
                                this.game.stage = 0;
                                setState(STATE_STAGE_LOADING);
                            break;
                            case 1:
                                setState(STATE_HELP);
                                tick = 0;
                            break;
                            case 2:
                                setState(STATE_CREDITS);
                            break;
                            case 3:
                                GameMIDlet.exitApp();
                            break;
                        }
                    break;
                }
                break;
            case STATE_SUB_MENU:
                switch (keyCode) {
                    // Up and down wrap over the three rows; confirm resumes play, opens help,
                    // which returns here through previousState, or goes to the main menu with the
                    // camera and image caches reset.
                    case KEY_UP:
                        if (tick > 0) tick--;
                        else tick = 2;
                        break;
                    case KEY_DOWN:
                        if (tick < 2) tick++;
                        else tick = 0;
                        break;
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                        switch (tick) {
                            case 0:
                                setState(STATE_PLAY);
                                break;
                            case 1:
                                setState(STATE_HELP);
                                tick = 0;
                            break;
                            case 2:
                                setState(STATE_MAIN_MENU);
                                this.game.mMap.setCamera(0, 0);
                                SpriteRenderer.resetImageCaches();
                            break;
                        }
                        break;
                    }
                break;
            case STATE_GAME_OVER:
                switch (keyCode) {
                    // Confirm on cursor 0 goes back through loading with stage unchanged, so the
                    // same stage is rebuilt; down and up wrap over 0 to 2.
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        switch (tick) {
                            case 0:
                                setState(STATE_STAGE_LOADING);
                            break;
                            case 1:
                                setState(STATE_MAIN_MENU);
                                SpriteRenderer.resetImageCaches();
                            break;
                            case 2:
                                GameMIDlet.exitApp();
                        }
                        break;
                    case KEY_DOWN:
                        tick = tick + 1 >= 3 ? 0 : tick + 1;
                        break;
                    case KEY_UP:
                        tick = tick - 1 <= -1 ? 2 : tick - 1;
                        break;
                }
                break;
            case STATE_PAUSE:
                // Only KEY_SOFT_RIGHT leaves pause.
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    if (!hasSave) setState(STATE_PLAY);
                    else setState(STATE_LOADING);
                }
                break;
            case STATE_HELP:
                // Left and right page without wrapping. KEY_SOFT_LEFT or KEY_SOFT_RIGHT returns to the
                // state that opened help, with its cursor back at 0.
                switch (keyCode) {
                    case KEY_LEFT:
                    if (tick > 0) tick--; break;
                    case KEY_RIGHT:
                    // helpPages is set by drawHelp, so before help's first paint it is 0 and
                    // KEY_RIGHT does nothing.
                    if (tick < this.helpPages - 1) tick++; break;
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_RIGHT:
                        tick = 0;
                        setState(previousState);
                    break;
                }
                break;
            case STATE_CREDITS:
                switch (keyCode) {
                    // Going back through setState puts the cursor of the previous menu at 0.
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                    break;
                }
                break;
            case STATE_PLAY:
                // GameScreen gets every key first, including the soft keys that then leave play.
                this.game.handleKey(keyCode);
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                        setState(STATE_SUB_MENU);
                    break;
                    case KEY_SOFT_RIGHT:
                    setState(STATE_PAUSE);
                }
                break;
            case STATE_LEVEL_END:
                switch (keyCode) {
                    case DIGIT_5:
                    case KEY_FIRE:
                        // A confirm counts only once tick is above 4, after the box has fully
                        // opened. Each press scrolls one line until textPage reaches the last line
                        // index; the next press sets textDone and restarts tick for the closing
                        // animation.
                        if ((!this.textDone) && (tick > 4)) {
                            if (this.textPage < (this.pageLines[0].toCharArray().length + 15) / 16 - 1) {
                                this.textPage++;
                            } else {
                                this.textDone = true;
                                tick = 0;
                            }
                        }
                    break;
                }
                break;
        }
    }

    /**
     * Set by KEY_LEFT or KEY_RIGHT in the main menu and cleared on any key release there;
     * drawMainMenu picks the pressed arrow cell from them.
     */
    boolean leftPressed = false;
    boolean rightPressed = false;
    
    public void keyReleased(int keyCode) {
    if (state == STATE_PLAY) {
        // Releasing any key during play stops both characters.
        this.game.stopHeroes();
    } else if (state == STATE_MAIN_MENU) {
        leftPressed = false;
        rightPressed = false;
    }
    }

    public void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        // An outline, an inner outline one pixel in and a filled body two pixels in, on layers 100
        // to 102 so they stack in that order; the text box puts its lines on layer 103 above them.
        SpriteRenderer.addRoundPrimitive((byte) 0, x, y, width, height, 3, 3, false, 4 | 0x10, 16777215, 100);
        SpriteRenderer.addRoundPrimitive((byte) 0, x + 1, y + 1, width - 2, height - 2, 3, 3, false, 4 | 0x10, 9079434, 101);
        SpriteRenderer.addRoundPrimitive((byte) 0, x + 2, y + 2, width - 3, height - 3, 3, 3,  true, 4 | 0x10, 1199984, 102);
    }

    // draws the queued commands in layer order, then empties the queue
    private void flushSprites(Graphics graphics) {
        // Sorting reorders only the index list cmdHistory; commands are drawn through those
        // indices, and zeroing cmdCount makes each paint start with an empty queue.
        sortSprites();
        for (int i = 0; i < SpriteRenderer.cmdCount; i++) {
            SpriteRenderer.drawCommand(graphics, SpriteRenderer.cmdHistory[i]);
        }
        SpriteRenderer.cmdCount = 0;
    }

    // insertion sort of the queued command indices by their layer
    private void sortSprites() {
        // Strict comparisons keep commands of equal layer in queue order, so within a layer the
        // later call draws on top. Commands queued with layers 20, 1, 3 end up drawn in the order
        // 1, 3, 20.
        for (int i = 1; i < SpriteRenderer.cmdCount; i++) {
            if (SpriteRenderer.cmdLayer[SpriteRenderer.cmdHistory[i]] < SpriteRenderer.cmdLayer[SpriteRenderer.cmdHistory[(i - 1)]]) {
                int j = SpriteRenderer.cmdHistory[i];
                int k = i - 1;
                do {
                    SpriteRenderer.cmdHistory[(k + 1)] = SpriteRenderer.cmdHistory[k];
                    k--; } while ((k >= 0) && (SpriteRenderer.cmdLayer[j] < SpriteRenderer.cmdLayer[SpriteRenderer.cmdHistory[k]]));
                SpriteRenderer.cmdHistory[(k + 1)] = j;
            }
        }
    }
    
    /**
     * Set by showNotify and cleared by the STATE_PAUSE branch of paint.
     */
    boolean needResume = false;

    public void showNotify() {
        // Coming back while paused, play runs for one paint so the scene is updated and drawn, and
        // that paint sees needResume and sets STATE_PAUSE again; the user still resumes with
        // KEY_SOFT_RIGHT.
        if (state == STATE_PAUSE) {
            setState(STATE_PLAY);
            this.needResume = true;
            repaint();
        }
    }

    public void hideNotify() {
        // Hiding the canvas during play pauses it.
        if (state == STATE_PLAY) setState(STATE_PAUSE);
    }
    
    private static final String[] aboutLines = 
    {
        "关   于", 
        "发行：示例游戏工作室", 
        "网址:www.publisher.example", 
        "客服电话:", 
        "000-00000000", 
        "客服邮箱:", 
        "help@publisher.example" 
    };
    
    /**
     * Shown five lines per page by drawHelp, so changing the number of lines changes helpPages.
     */
    static final String[] helpLines =
    {
        "游戏描述",
        "拉迪雅公主和她心爱",
        "的小猴子拉比在一次",
        "航行中意外的来到了",
        "一个陌生的孤岛,她",
        "们究竟能不能依靠自",
        "的智慧,走出孤岛呢",
        "",
        "按键说明",
        "数字键1：切换角色",       
        "数字键2或方向键上:",
        "上跳",
        "数字键4或方向键左：",
        "左移",
        "数字键5或中间键:",
        "攻击与确认",
        "数字键6或方向键右：",
        "右移",
        "数字键8或方向键下:",
        "举起/放下 盾牌",
        "左功能键：",
        "呼出菜单和确认",
        "右功能键：暂停",
        "按方向键 左/右/下",
        "小猴子可将该方向的",
        "土块刨开",
        "按方向键 上",
        "小猴子可爬树",
        "每关需集齐6个过关",
        "道具才能过关."
    };
    /**
     * Page count computed by drawHelp and read by keyPressed.
     */
    private int helpPages;
}
