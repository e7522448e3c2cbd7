/*
 * Runs one stage of play: it holds the tile map, the two characters and several Vectors of int[]
 * records for effects, thrown items, falling objects, debris and knocked enemies. update()
 * resolves collisions for the active character, advances every record list (and the flyers past
 * stage 1), moves both characters and then scrolls the map after the active one. paint() checks
 * for stage end, paints the map, queues stage-specific sprites and items when asked to simulate,
 * then queues the HUD and effects. resetStage() must run with the wanted stage already set before
 * play, since it clears the record lists and loads the level. The effects, fallingObjects and
 * debris lists are static, so they are shared by every instance.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Gameplay screen. Owns the tile map and both characters and routes between them.
 */
public class GameScreen
{

    /**
     * Taken from MainCanvas.instance when the screen is built; endStage writes the result code
     * into it.
     */
    MainCanvas mCanvas;
    /**
     * Built once at 128 by 128; resetStage refills its contents through loadLevel(stage) rather
     * than creating a new map.
     */
    TileMap mMap;
    Player hero;
    Player2 player2;
    short[][] shortTable;
    /**
     * Chooses the level that resetStage loads, which extra objects paint and update handle, the
     * end condition and result code in checkStageEnd, and the HUD badge.
     */
    byte stage = 0;
    /**
     * Selects which character gets keys, collision resolution, the camera and the HUD icon;
     * resetStage sets it back to true.
     */
    boolean playerOneActive = true;
    static Random random = new Random();
    static boolean paused;
    /**
     * Raised once per sign picked up in resolveActor; checkStageEnd needs exactly 6, and drawHud
     * draws one filled marker per count.
     */
    byte signCount = 0;
    /**
     * Each row is passed whole as the frame of image 12 in drawHud, which uses rows 0 to 6; row 7
     * holds 0, 28, 24, 6, the same values drawHud passes by hand for the health strip at full
     * health (6 * 4 = 24).
     */
    byte[][] hudFrames = {
        {0,
            0,
            30,
            27
        },
        {30,
            5,
            30,
            14
        },
        {0,
            35,
            16,
            16
        },
        {18,
            35,
            11,
            12
        },
        {41,
            19,
            19,
            22
        },
        {29,
            38,
            13,
            13
        },
        {30,
            20,
            9,
            9
        },
        {0,
            28,
            24,
            6
        }
    };
    /**
     * Set to 4 by resetStage; checkStageEnd ends the stage with code 1 once it is 0 or less, and
     * drawHud draws the health strip 6 * health pixels wide.
     */
    public byte health;
    public static final byte STATE_ZERO = 0;
    public static final byte STATE_ONE = 1;
    public static final byte STATE_TWO = 2;
    public static final byte STATE_THREE = 3;
    public static final byte STATE_FOUR = 4;
    // Active effects: x, y, current step, effect type, facing (0 right, 1 left).
    public static Vector effects = new Vector();
    // Thrown items: x, y, image, facing, velX, velY, width, height, age.
    Vector thrownItems = new Vector();
    // Falling objects: x, y, kind, direction, velX, velY, width, height, age.
    static Vector fallingObjects = new Vector();
    // Debris: x, y, image, direction, velX, velY, width, height, age.
    public static Vector debris = new Vector();
    // Enemies knocked away: x, y, image, direction, velX, velY, width, height, age.
    Vector knockedEnemies = new Vector();
    /**
     * Row 0 is the frame for every thrown item in drawItems; row 1 is the single frame of effect
     * type 0.
     */
    byte[][] itemFrames = {
        {0,
            0,
            8,
            12
        },
        {8,
            0,
            9,
            10
        }
    };
    /**
     * drawItems uses row 1 for knocked enemies and row 2 for debris and for falling objects whose
     * kind is not 0.
     */
    public static byte[][] enemyFrames = {
        {0,
            0,
            14,
            11
        },
        {0,
            11,
            15,
            12
        },
        {0,
            23,
            5,
            5
        }
    };
    /**
     * Row 0 draws falling objects of kind 0; row 1 is the single frame of effect type 4, shown
     * when such an object lands.
     */
    public static byte[][] fallingFrames = {
        {0,
            0,
            19,
            24
        },
        {20,
            0,
            21,
            20
        }
    };
    /**
     * Short rows for addImageShortCmd: drawStacks takes row 0 or 1 for each segment and row 2 or 3
     * for the base, switching every tick.
     */
    short[][] stackFrames = {
        {0,
            0,
            7,
            19
        },
        {7,
            0,
            7,
            19
        },
        {14,
            0,
            25,
            19
        },
        {40,
            0,
            26,
            19
        }
    };
    public static final short tileSize = (short)6;

    /**
     * The characters receive this screen so they can call back into it; the map stays empty until
     * resetStage loads a level.
     */
    public GameScreen()
    {
        mCanvas = MainCanvas.instance;
        mMap = new TileMap(128, 128);
        hero = new Player(this);
        player2 = new Player2(this);
    }

    /**
     * Only the active character is stopped: the hero through stopMoving, the second character
     * through finishAction.
     */
    public void stopHeroes()
    {
        if (playerOneActive)
            hero.stopMoving();
        else
            player2.finishAction();
    }

    /**
     * The switch only has a default case, so every key goes straight to the active character,
     * handleKey for the hero and onKey for the second one.
     */
    public void handleKey(int keyCode)
    {
        switch (keyCode)
        {
        default:
            break;
        }
        if (playerOneActive)
            hero.handleKey(keyCode);
        else
            player2.onKey(keyCode);
    }

    public void paint(Graphics g, boolean simulate)
    {
        // Shifting by the negative scroll puts everything drawn afterwards in world coordinates;
        // drawHud adds scrollX and scrollY back so the HUD stays fixed on screen.
        g.translate(-TileMap.scrollX, -TileMap.scrollY);
        if (MainCanvas.state == MainCanvas.STATE_PLAY)
            checkStageEnd();
        mMap.paint(g);
        // Only in simulate mode are the characters reset and stacks or flyers queued; because
        // drawStacks also runs hit checks on both characters, stack collisions happen only on
        // these paints. Stages 0 to 1 get stacks, 2 to 4 flyers, any other stage neither.
        if (simulate)
        {
            hero.reset();
            player2.reset();
            switch (stage)
            {
            default:
                break;

            case 0: // '\0'
            case 1: // '\001'
                drawStacks();
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                drawFlyers();
                break;
            }
            drawItems();
        }
        drawHud(g, TileMap.scrollX, TileMap.scrollY);
        if (MainCanvas.state == MainCanvas.STATE_PLAY)
            drawEffects(g);
    }

    public void update()
    {
        // Collisions are resolved against positions from the previous update, before items and
        // characters move in this one.
        updateActors();
        updateItems();
        // Flyers only move past stage 1, while paint draws them only for stages 2 to 4.
        if (stage > 1)
            updateFlyers();
        hero.update();
        player2.update();
        // The map is given the active character's width field plus half its velX, its height field
        // and onGround; Java integer division truncates, so velX 8 adds 4 and velX -3 adds -1.
        if (playerOneActive)
            mMap.followPlayer(hero, hero.width + (hero.velX / 2), hero.height, hero.onGround);
        else
            mMap.followPlayer(player2, player2.width + (player2.velX / 2), player2.height, player2.onGround);
    }

    /**
     * Restarts the canvas tick, switches the canvas to state 10 and stores the code cut to a byte;
     * this class passes 0 or 2 for a cleared stage and 1 when health runs out.
     */
    public void endStage(int resultCode)
    {
        MainCanvas.tick = 0;
        MainCanvas.state = 10;
        mCanvas.resultCode = (byte)resultCode;
    }

    /**
     * The success test is made before the health test, so if both hold in the same frame the stage
     * counts as cleared; stages 4 and above never end here.
     */
    public void checkStageEnd()
    {
        switch (stage)
        {
        default:
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        {
            // Success needs the hero in state 9 or 25, the second character in state 9 and all six
            // signs taken.
            if ((hero.state == 9 || hero.state == 25) && player2.state == 9 && signCount == 6)
                endStage(0);
            else
            if (health <= 0)
                endStage(1);
            break;
        }

        case 3: // '\003'
        {
            if ((hero.state == 9 || hero.state == 25) && player2.state == 9 && signCount == 6)
                endStage(2);
            else
            if (health <= 0)
                endStage(1);
            break;
        }
        }
    }

    // Marks walkers touched by the second character while it is in state 10.
    private void freeWalkers()
    {
        // Walkers may be absent from a level; floors, sparks, signs and bushes get no such null
        // check elsewhere.
        if (mMap.walkers == null)
            return;
        // Each walker whose flag in column 3 is still 0 is set to 1 the first time its box (x + 3,
        // 22 by 17) overlaps the second character, so a walker is marked only once.
        if (player2.state == 10)
        {
            int count = mMap.walkers.length;
            for (int i = 0; i < count; i++)
            {
                if (mMap.walkers[i][3] != 0)
                    continue;
                if (SpriteRenderer.rectsOverlap(player2.width, player2.height, player2.velX, player2.velY, mMap.walkers[i][0] + 3, mMap.walkers[i][1], 22, 17))
                    mMap.walkers[i][3] = 1;
            }

        }
    }

    /**
     * Bushes come in pairs that belong to block i / 2, at indices 2k and 2k + 1; for i = 5 that is
     * block 2 with bushes 4 and 5. Touching a bush whose flag is 0 sets it to 1 and block column 2
     * to 2; once both bushes of a pair are 1, block column 4 becomes 1 and latches, because the
     * release branch only runs while column 4 is 0.
     */
    private void updateBlocks()
    {
        int count = mMap.bushes.length;
        for (int i = 0; i < count; i++)
        {
            // Both characters are tested here, not just the active one; each bush box is x + 3, 12
            // by 6.
            if (SpriteRenderer.rectsOverlap(hero.width, hero.height, hero.velX, hero.velY, mMap.bushes[i][0] + 3, mMap.bushes[i][1], 12, 6) || SpriteRenderer.rectsOverlap(player2.width, player2.height, player2.velX, player2.velY, mMap.bushes[i][0] + 3, mMap.bushes[i][1], 12, 6))
            {
                // A bush that is already down is skipped, so a character standing on it does not
                // retrigger the block.
                if (mMap.bushes[i][2] != 0)
                    continue;
                mMap.bushes[i][2] = 1;
                mMap.blocks[i / 2][2] = 2;
                if (mMap.bushes[(i / 2) * 2][2] == 1 && mMap.bushes[(i / 2) * 2 + 1][2] == 1)
                    mMap.blocks[i / 2][4] = 1;
            }
            else
            if (mMap.blocks[i / 2][4] == 0)
            {
                // Leaving an unlatched bush lifts it again; when both bushes of the pair are up
                // and the block's column 2 is 3, it goes back to 1.
                mMap.bushes[i][2] = 0;
                if (mMap.bushes[(i / 2) * 2][2] == 0 && mMap.bushes[(i / 2) * 2 + 1][2] == 0 && mMap.blocks[i / 2][2] == 3)
                    mMap.blocks[i / 2][2] = 1;
            }
        }

    }

    // Resolves floors, hazards, collectibles and enemies against the active character.
    private void resolveActor(Entity actor)
    {
        // Only the first overlapping floor (24 by 14) counts: the actor's width field is copied
        // from column 2 when onGround or column 3 otherwise, its height from column 4, and
        // onEvent(1) follows.
        for (int i = 0; i < mMap.floors.length; i++)
        {
            if (!SpriteRenderer.rectsOverlap(actor.width, actor.height, actor.velX, actor.velY, mMap.floors[i][0], mMap.floors[i][1], 24, 14))
                continue;
            actor.width = mMap.floors[i][actor.onGround ? 2 : 3];
            actor.height = mMap.floors[i][4];
            actor.onEvent(1);
            break;
        }

        // Sparks use an 8 by 32 box; the first one touched raises onEvent(1) and the scan stops.
        for (int i = 0; i < mMap.sparks.length; i++)
        {
            if (!SpriteRenderer.rectsOverlap(actor.width, actor.height, actor.velX, actor.velY, mMap.sparks[i][0], mMap.sparks[i][1], 8, 32))
                continue;
            actor.onEvent(1);
            break;
        }

        if (stage == 2 || stage == 3)
        {
            // Fish only count in stages 2 and 3, and their box takes its x from column 4, not
            // column 0.
            for (int i = 0; i < mMap.fish.length; i++)
            {
                if (!SpriteRenderer.rectsOverlap(actor.width, actor.height, actor.velX, actor.velY, mMap.fish[i][4], mMap.fish[i][1], 26, 8))
                    continue;
                actor.onEvent(1);
                break;
            }

        }
        for (int i = 0; i < mMap.signs.length; i++)
        {
            // Signs with a non-zero flag are already taken and are skipped.
            if (mMap.signs[i][2] != 0)
                continue;
            if (SpriteRenderer.rectsOverlap(actor.width, actor.height, actor.velX, actor.velY, mMap.signs[i][0], mMap.signs[i][1], 10, 12))
            {
                // Past stage 3 a sign is marked 2 and shows no effect. At most one sign is taken
                // per update, and signCount must reach 6 for checkStageEnd to succeed.
                if (stage > 3)
                    mMap.signs[i][2] = 2;
                else
                    mMap.signs[i][2] = 1;
                signCount++;
                if (stage <= 3)
                    addEffect(mMap.signs[i][0], mMap.signs[i][1], 2, 0);
                break;
            }
        }

        // Levels without enemies stop here, after floors, hazards and signs have been handled.
        if (mMap.enemies == null)
            return;
        // Taken once before the loop; this stays valid because removing an item returns from the
        // method at once.
        int itemCount = thrownItems.size();
        // Iterate through enemies.
        for (int i = 0; i < mMap.enemies.length; i++)
        {
            if (mMap.enemies[i][3] != 0)
                continue;
            // In state 10, touching a live enemy marks it and sends a knocked-enemy record flying
            // with shape 30, velX -30 when onGround and 30 otherwise, velY -5, size 15 by 11; the
            // break allows one such knock per update.
            if (actor.state == 10 && SpriteRenderer.rectsOverlap(actor.width, actor.height, actor.velX, actor.velY, mMap.enemies[i][0], mMap.enemies[i][1], 15, 12))
            {
                mMap.enemies[i][3] = 1;
                addParticle(mMap.enemies[i][0], mMap.enemies[i][1], 30, actor.onGround, actor.onGround ? -30 : 30, -5, 15, 11, 0, knockedEnemies);
                break;
            }
            // Thrown items are checked newest first; a hit marks the enemy, plays effect type 0 at
            // the item, launches the same knocked record, removes the item and returns, so at most
            // one item hit is handled per update.
            for (int n = itemCount - 1; n >= 0; n--)
            {
                int[] item = (int[])thrownItems.elementAt(n);
                if (SpriteRenderer.rectsOverlap(item[0], item[1], item[6], item[7], mMap.enemies[i][0], mMap.enemies[i][1], 15, 12))
                {
                    mMap.enemies[i][3] = 1;
                    addEffect(item[0], item[1], 0, 0);
                    addParticle(mMap.enemies[i][0], mMap.enemies[i][1], 30, actor.onGround, actor.onGround ? -30 : 30, -5, 15, 11, 0, knockedEnemies);
                    thrownItems.removeElement(item);
                    return;
                }
            }

        }
    }

    /**
     * Only the active character is resolved against map objects, but updateBlocks tests both
     * characters and freeWalkers tests the second one.
     */
    public void updateActors()
    {
        if (playerOneActive)
            resolveActor(hero);
        else
            resolveActor(player2);
        updateBlocks();
        freeWalkers();
    }

    // Queues the HUD sprites: health bar, active character icon, collected signs and stage badge.
    private void drawHud(Graphics g, int ox, int oy)
    {
        // All HUD sprites are placed from ox and oy, the current scroll, so they follow the view;
        // the bar sits on layer 100, under the icon on 101.
        SpriteRenderer.addImageBytesCmd(12, ox, oy + 27, hudFrames[0], 36, (byte)0, 100);
        SpriteRenderer.addImageBytesCmd(12, ox + 30, (oy + 27) - 8, hudFrames[1], 36, (byte)0, 100);
        // The strip is 6 pixels wide per health point: health 4 gives 24, health 2 gives 12, and
        // health 0 gives a zero-width region.
        SpriteRenderer.addImageRegionCmd(12, ox + 30 + 2, ((oy + 27) - 8) - 4, 0, 28, 6 * health, 6, 36, (byte)0, 100);
        // The icon shows which character is active, using hudFrames row 2 for the hero and row 3
        // for the second character at a slightly different offset.
        if (playerOneActive)
            SpriteRenderer.addImageBytesCmd(12, ox + 7, (oy + 27) - 6, hudFrames[2], 36, (byte)0, 101);
        else
            SpriteRenderer.addImageBytesCmd(12, ox + 9, (oy + 27) - 8, hudFrames[3], 36, (byte)0, 101);
        // The right-corner frame sits 19 pixels in from the view's right edge, and the six empty
        // slots step 14 pixels left from it: slot 0 at 33 and slot 5 at 103 pixels in.
        SpriteRenderer.addImageBytesCmd(12, (ox + TileMap.viewWidth) - 19, oy + TileMap.viewHeight, hudFrames[4], 36, (byte)0, 95);
        for (int i = 0; i < 6; i++)
            SpriteRenderer.addImageBytesCmd(12, ((ox + TileMap.viewWidth) - 19) - 14 * (i + 1), oy + TileMap.viewHeight, hudFrames[5], 36, (byte)0, 95);

        // Filled markers sit 2 pixels right of and 2 above each empty slot, on layer 96 so they
        // cover it; only the first signCount slots are filled.
        for (int i = 0; i < signCount; i++)
            SpriteRenderer.addImageBytesCmd(12, ((ox + TileMap.viewWidth) - 19 + 2) - 14 * (i + 1), (oy + TileMap.viewHeight) - 2, hudFrames[6], 36, (byte)0, 96);

        // Image id by stage: 13 for 0 to 1, 14 for 2 to 3, 15 for 4 to 5, and 0 for any other
        // value.
        byte badge = 0;
        switch (stage)
        {
        default:
            break;

        case 0: // '\0'
        case 1: // '\001'
            badge = 13;
            break;

        case 2: // '\002'
        case 3: // '\003'
            badge = 14;
            break;

        case 4: // '\004'
        case 5: // '\005'
            badge = 15;
            break;
        }
        SpriteRenderer.addImageCmd(badge, (ox + TileMap.viewWidth) - 14, (oy + TileMap.viewHeight) - 5, 36, (byte)0, 96);
    }

    /**
     * Clears every record list, including the static ones, before loading, so nothing from the
     * previous stage carries over; stage must already hold the new value because it is read by
     * loadLevel and both characters.
     */
    public void resetStage()
    {
        thrownItems.removeAllElements();
        fallingObjects.removeAllElements();
        debris.removeAllElements();
        knockedEnemies.removeAllElements();
        effects.removeAllElements();
        signCount = 0;
        playerOneActive = true;
        health = 4;
        mMap.loadLevel(stage);
        hero.setStage(stage);
        player2.setLevel(stage);
    }

    // Draws one step of every active effect and drops effects that have played through.
    public void drawEffects(Graphics g)
    {
        // size() is read on each pass because finished effects are removed inside the loop; the
        // i-- after a removal keeps the next effect from being skipped.
        for (int i = 0; i < effects.size(); i++)
        {
            int[] effect = (int[])effects.elementAt(i);
            byte[][] frames = null;
            byte[] frameOrder = null;
            byte[] dySteps = null;
            byte[] dxRight = null;
            byte[] dxLeft = null;
            short image = -1;
            switch (effect[3])
            {
            // Type 0 is a single step of itemFrames row 1 from image 21, used when a thrown item
            // ends or hits an enemy.
            case 0: // '\0'
                frames = itemFrames;
                frameOrder = new byte[] {
                    1
                };
                dySteps = new byte[] {
                    0
                };
                dxRight = new byte[] {
                    0
                };
                dxLeft = new byte[] {
                    0
                };
                image = 21;
                break;

            // Type 1 runs two steps; when facing right the second step moves the effect 3 pixels
            // right, when facing left it stays put.
            case 1: // '\001'
                frames = (new byte[][] {
                    {
                        0,
                        0,
                        20,
                        20
                    },
                    {
                        20,
                        0,
                        14,
                        20
                    }
                });
                frameOrder = new byte[] {
                    0, 1
                };
                dySteps = new byte[] {
                    0, 0
                };
                dxRight = new byte[] {
                    0, 3
                };
                dxLeft = new byte[] {
                    0, 0
                };
                image = 29;
                break;

            // Type 2, made when a sign is taken, alternates its two frames for four steps without
            // moving.
            case 2: // '\002'
                frames = (new byte[][] {
                    {
                        0,
                        0,
                        7,
                        10
                    },
                    {
                        7,
                        0,
                        7,
                        10
                    }
                });
                frameOrder = new byte[] {
                    0, 1, 0, 1
                };
                dySteps = new byte[] {
                    0, 0, 0, 0
                };
                dxRight = new byte[] {
                    0, 0, 0, 0
                };
                dxLeft = new byte[] {
                    0, 0, 0, 0
                };
                image = 9;
                break;

            // Type 3 is one still 24 by 24 frame from image 2.
            case 3: // '\003'
                frames = (new byte[][] {
                    {
                        0,
                        0,
                        24,
                        24
                    }
                });
                frameOrder = new byte[] {
                    0
                };
                dySteps = new byte[] {
                    0
                };
                dxRight = new byte[] {
                    0
                };
                dxLeft = new byte[] {
                    0
                };
                image = 2;
                break;

            // Type 4 is one step of fallingFrames row 1, added when a falling object of kind 0
            // lands.
            case 4: // '\004'
                frames = fallingFrames;
                frameOrder = new byte[] {
                    1
                };
                dySteps = new byte[] {
                    0
                };
                dxRight = new byte[] {
                    0
                };
                dxLeft = new byte[] {
                    0
                };
                image = 0;
                break;
            }
            // The dx and dy for the current step are added into the record itself, so offsets
            // accumulate; for type 1 facing right x grows by 0 then 3. Facing 1 sets the mirror
            // flag; 0x20 | 4 equals 36, the value the other draw calls pass.
            SpriteRenderer.addImageBytesCmd(image, effect[0] += effect[4] == 0 ? dxRight[effect[2]] : dxLeft[effect[2]], effect[1] += dySteps[effect[2]], frames[frameOrder[effect[2]]], 0x20 | 4, effect[4] == 0 ? (byte)0 : (byte)1, 50);
            effect[2]++;
            // An effect lives for exactly frameOrder.length paints: one for types 0, 3 and 4, two
            // for type 1, four for type 2.
            if (effect[2] == frameOrder.length)
            {
                effects.removeElementAt(i);
                i--;
            }
        }

    }

    /**
     * Static so code without a screen reference can add effects; each new effect starts at step 0.
     */
    public static void addEffect(int x, int y, int type, int facing)
    {
        effects.addElement((new int[] {
            x, y, 0, type, facing
        }));
    }

    // Advances thrown items, falling objects, debris and knocked-away enemies.
    public void updateItems()
    {
        byte[] dySteps;
        byte[] dxSteps;
        int i;
        // An item reaching age 6 turns into effect type 0 and is removed, so one added at age 0
        // moves six times; x follows -5, 5, 5, -5 by age % 4, which sums to 0 over ages 0 to 5,
        // while y adds velY each step.
        for (i = thrownItems.size() - 1; i >= 0; i--)
        {
            int[] item = (int[])thrownItems.elementAt(i);
            if (item[8] == 6)
            {
                addEffect(item[0], item[1], 0, 0);
                thrownItems.removeElement(item);
                continue;
            }
            dxSteps = (new byte[] {
                -5, 5, 5, -5
            });
            item[0] += dxSteps[item[8] % 4];
            item[1] += item[5];
            item[8]++;
        }

        // For the first three ages x moves by direction times 0, 5, 5 and y by 0, -5, 5, a short
        // hop; direction -1 gives x changes 0, -5, -5. After that only y moves, by velY.
        for (i = fallingObjects.size() - 1; i >= 0; i--)
        {
            int[] item = (int[])fallingObjects.elementAt(i);
            dxSteps = new byte[] {
                0, 5, 5
            };
            dySteps = new byte[] {
                0, -5, 5
            };
            if (item[8] < dxSteps.length)
            {
                item[0] += item[3] * dxSteps[item[8]];
                item[1] += dySteps[item[8]];
            }
            else
            {
                item[1] += item[5];
            }
            // Outcomes are tested in order and only the first applies: a side hit against the hero
            // through the map, a hit on the hero, a bump on the second character, then landing on
            // a non-clear tile. Kind 0 leaves effect type 4, other kinds leave debris.
            if (mMap.checkSideHit(item[0], item[1], item[6], item[7], hero))
            {
                switch (item[2])
                {
                case 0: // '\0'
                    addEffect(item[0], mMap.hitY, 4, 0);
                    break;

                default:
                    addParticle(item[0], mMap.hitY, 30, true, 0, 10, 5, 5, 0, debris);
                    break;
                }
                fallingObjects.removeElement(item);
            }
            else
            if (checkHit(item[0], item[1], item[6], item[7], hero))
            {
                fallingObjects.removeElement(item);
            }
            else
            if (bumpActor(item[0], item[1], item[6], item[7], player2))
            {
                fallingObjects.removeElement(item);
            }
            else
            if (!mMap.isClearAt(item[0], item[1]))
            {
                switch (item[2])
                {
                case 0: // '\0'
                    // The landing y is snapped to the top of the tile row minus 1; with tileHeight
                    // 6 and y 40 that gives 36 - 1 = 35.
                    addEffect(item[0], (item[1] / mMap.tileHeight) * mMap.tileHeight - 1, 4, 0);
                    break;

                default:
                    addParticle(item[0], (item[1] / mMap.tileHeight) * mMap.tileHeight - 1, 30, true, 0, 10, 5, 5, 0, debris);
                    break;
                }
                fallingObjects.removeElement(item);
            }
            item[8]++;
        }

        for (i = debris.size() - 1; i >= 0; i--)
        {
            int[] item = (int[])debris.elementAt(i);
            // Debris is dropped as soon as its point is no longer clear, before it moves this
            // update.
            if (!mMap.isClearAt(item[0], item[1]))
            {
                debris.removeElement(item);
                continue;
            }
            // Debris hops like a falling object but with horizontal steps of 3 instead of 5.
            dxSteps = (new byte[] {
                0, 3, 3
            });
            dySteps = (new byte[] {
                0, -5, 5
            });
            if (item[8] < dxSteps.length)
            {
                item[0] += item[3] * dxSteps[item[8]];
                item[1] += dySteps[item[8]];
            }
            else
            {
                item[1] += item[5];
            }
            item[8]++;
        }

        for (i = knockedEnemies.size() - 1; i >= 0; i--)
        {
            int[] item = (int[])knockedEnemies.elementAt(i);
            // A knocked enemy is dropped once its x leaves the view horizontally.
            if (item[0] < mMap.scrollX || item[0] > mMap.scrollX + mMap.viewWidth)
            {
                knockedEnemies.removeElement(item);
                continue;
            }
            // velX here is the ±30 given in resolveActor, so a knocked enemy leaves the view
            // within a few updates.
            item[0] += item[4];
            item[1] += item[5];
        }
    }

    /**
     * Every list is drawn newest first; thrown items, debris and falling objects share layer 25,
     * knocked enemies draw on 100, above the characters' layer range used elsewhere here.
     */
    public void drawItems()
    {
        for (int i = thrownItems.size() - 1; i >= 0; i--)
        {
            int[] item = (int[])thrownItems.elementAt(i);
            SpriteRenderer.addImageBytesCmd(item[2], item[0], item[1], itemFrames[0], 36, item[3] == 1 ? (byte)0 : (byte)1, 25);
        }

        for (int i = fallingObjects.size() - 1; i >= 0; i--)
        {
            int[] item = (int[])fallingObjects.elementAt(i);
            // Kind 0 draws fallingFrames row 0 unmirrored; any other kind draws enemyFrames row 2,
            // mirrored unless direction is 1, with the kind value used as the image id.
            switch (item[2])
            {
            case 0: // '\0'
                SpriteRenderer.addImageBytesCmd(item[2], item[0], item[1], fallingFrames[0], 36, (byte)0, 25);
                break;

            default:
                SpriteRenderer.addImageBytesCmd(item[2], item[0], item[1], enemyFrames[2], 36, item[3] == 1 ? (byte)0 : (byte)1, 25);
                break;
            }
        }

        for (int i = debris.size() - 1; i >= 0; i--)
        {
            int[] item = (int[])debris.elementAt(i);
            SpriteRenderer.addImageBytesCmd(item[2], item[0], item[1], enemyFrames[2], 36, item[3] == 1 ? (byte)0 : (byte)1, 25);
        }

        for (int i = knockedEnemies.size() - 1; i >= 0; i--)
        {
            int[] item = (int[])knockedEnemies.elementAt(i);
            SpriteRenderer.addImageBytesCmd(item[2], item[0], item[1], enemyFrames[1], 36, item[3] == 1 ? (byte)0 : (byte)1, 100);
        }

    }

    /**
     * Builds the nine-slot record used by the item lists: x, y, shape, direction, velX, velY,
     * width, height, age. facingLeft true stores direction -1, false stores 1; resolveActor passes
     * the actor's onGround flag here.
     */
    public static void addParticle(int x, int y, int shape, boolean facingLeft, int velX, int velY, int w, int h, int age, Vector target)
    {
        int[] particle = new int[9];
        particle[0] = x;
        particle[1] = y;
        particle[2] = shape;
        particle[3] = facingLeft ? -1 : 1;
        particle[4] = velX;
        particle[5] = velY;
        particle[6] = w;
        particle[7] = h;
        particle[8] = age;
        target.addElement(particle);
    }

    // Draws each stack, cut at mMap.hitY when it meets the hero, and checks both characters against it.
    public void drawStacks()
    {
        // The frame alternates each tick between stackFrames rows 0/1 for the segments and rows
        // 2/3 for the base.
        int frame = GameMIDlet.frameCount % 2;
        // Levels without stacks stop here; the frame is chosen first but not used in that case.
        if (mMap.clouds == null)
            return;
        for (int i = 0; i < mMap.clouds.length; i++)
        {
            int segments = 0;
            // Column 2 holds the segment count; segments are 19 pixels tall, starting 13 below the
            // stack's top.
            int bottom = mMap.clouds[i][2];
            // When the hero hits the column, the drawn length is cut at hitY: top 100 and hitY 150
            // give (150 - 100 + 6) / 19 = 2 segments, with the base at 150. Otherwise all segments
            // show and the base snaps to the grid: top 100 and 3 segments give 170, and with
            // tileHeight 6 that is 168 + 5 = 173.
            if (mMap.checkSideHit(mMap.clouds[i][0] + 3, mMap.clouds[i][1] + 13 + 19 * (bottom - 1), 7, 19 * bottom, hero))
            {
                segments = (mMap.hitY - mMap.clouds[i][1] + 6) / 19;
                bottom = mMap.hitY;
                SpriteRenderer.addImageShortCmd(26, mMap.clouds[i][0] + 3 - 9, bottom, stackFrames[frame + 2], 36, (byte)0, 26);
            }
            else
            {
                segments = bottom;
                bottom = (mMap.clouds[i][1] + 13 + 19 * segments) / mMap.tileHeight * mMap.tileHeight + 5;
                SpriteRenderer.addImageShortCmd(26, mMap.clouds[i][0] + 3 - 9, bottom, stackFrames[frame + 2], 36, (byte)0, 26);
            }
            for (int s = 0; s < segments; s++)
                SpriteRenderer.addImageShortCmd(26, mMap.clouds[i][0] + 3, mMap.clouds[i][1] + 13 + 19 * s, stackFrames[frame], 36, (byte)0, 25);

            // Both characters are tested against a 7-wide column of height bottom minus top, the
            // second through bumpActor, the hero through checkHit with its reduced box in the 23
            // to 30 states.
            bumpActor(mMap.clouds[i][0] + 3, bottom, 7, bottom - mMap.clouds[i][1], player2);
            checkHit(mMap.clouds[i][0] + 3, bottom, 7, bottom - mMap.clouds[i][1], hero);
        }

    }

    /**
     * The hit rectangle comes first and the actor's width, height, velX and velY fields second,
     * the reverse of the order resolveActor uses; states 7 and 17 are never bumped.
     */
    public boolean bumpActor(int hitX, int hitY, int hitW, int hitH, Entity actor)
    {
        if (SpriteRenderer.rectsOverlap(hitX, hitY, hitW, hitH, actor.width, actor.height, actor.velX, actor.velY) && actor.state != 7 && actor.state != 17)
        {
            actor.onEvent(1);
            return true;
        } else
        {
            return false;
        }
    }

    // In states 23-30 the actor's box is shortened by 10; states 7 and 17 are never hit otherwise.
    public boolean checkHit(int hitX, int hitY, int hitW, int hitH, Entity actor)
    {
        // This branch returns before the state 7 and 17 test, so those states are only exempt
        // outside the listed ones.
        if (actor.state == 25 || actor.state == 23 || actor.state == 24 || actor.state == 26 || actor.state == 28 || actor.state == 30)
        {
            if (SpriteRenderer.rectsOverlap(hitX, hitY, hitW, hitH, actor.width, actor.height, actor.velX, actor.velY - 10))
            {
                actor.onEvent(1);
                return true;
            } else
            {
                return false;
            }
        }
        if (actor.state == 7 || actor.state == 17)
            return false;
        if (SpriteRenderer.rectsOverlap(hitX, hitY, hitW, hitH, actor.width, actor.height, actor.velX, actor.velY))
        {
            actor.onEvent(1);
            return true;
        } else
        {
            return false;
        }
    }

    // Draws the flyers (image 3) for stages 2-4.
    public void drawFlyers()
    {
        // Every flyer is drawn on layer 15, including those whose active flag in column 5 is 0.
        for (int i = 0; i < mMap.flyers.length; i++)
            SpriteRenderer.addImageCmd(3, mMap.flyers[i][0], mMap.flyers[i][1], 36, (byte)0, 15);

    }

    // Moves each active flyer in the direction probed from the map.
    public void updateFlyers()
    {
        // Per flyer, column 5 is the active flag, 2 the current direction, 6 the next direction
        // returned by probeTile, and 3 and 4 the x and y steps; inactive flyers neither move nor
        // probe.
        for (int i = 0; i < mMap.flyers.length; i++)
        {
            if (mMap.flyers[i][5] == 0)
                continue;
            mMap.flyers[i][2] = mMap.flyers[i][6];
            mMap.flyers[i][6] = (short)mMap.probeTile(mMap.flyers[i][0] + 18, mMap.flyers[i][1] - 1, (byte)mMap.flyers[i][2]);
            switch (mMap.flyers[i][2])
            {
            // A probe result of -1 turns the flyer to direction 2 but leaves both steps at 0 for
            // this update.
            case -1:
                mMap.flyers[i][2] = 2;
                mMap.flyers[i][3] = 0;
                mMap.flyers[i][4] = 0;
                break;

            case 0: // '\0'
                mMap.flyers[i][3] = 6;
                mMap.flyers[i][4] = 0;
                break;

            case 1: // '\001'
                mMap.flyers[i][3] = -6;
                mMap.flyers[i][4] = 0;
                break;

            case 2: // '\002'
                mMap.flyers[i][3] = 0;
                mMap.flyers[i][4] = -6;
                break;

            case 3: // '\003'
                mMap.flyers[i][3] = 0;
                mMap.flyers[i][4] = 6;
                break;
            }
            // When the next direction differs from the current one, the step on the current axis
            // is replaced by the map's probeDx or probeDy; a flyer moving in direction 0 at 6
            // takes probeDx instead when the probe returns 2.
            if (mMap.flyers[i][2] != mMap.flyers[i][6])
                if (mMap.flyers[i][2] == 0 || mMap.flyers[i][2] == 1)
                    mMap.flyers[i][3] = (short)mMap.probeDx;
                else
                    mMap.flyers[i][4] = (short)mMap.probeDy;
            mMap.flyers[i][0] += mMap.flyers[i][3];
            mMap.flyers[i][1] += mMap.flyers[i][4];
        }

    }
}
