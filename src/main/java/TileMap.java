/*
 * Holds one level's world: a grid of tile bytes stored column by column, a flag word per tile
 * image, hard-coded arrays of scenery and animated objects, and a camera whose scroll and view
 * size are static and so shared by every instance. loadLevel must run first. It drops the old
 * arrays, then reads tile names and flags, then the grid, and then fills the level's object
 * arrays. Each paint call steps the animations and queues draw commands with SpriteRenderer, so
 * animation speed follows the paint rate. The collision and camera methods read the same grid and
 * scroll, and report extra results through fields such as standY, landY, hitY and the probe
 * values.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	static final int ZERO = 0;
	/**
	 * View size in pixels, set by the constructor. Because these are static, the last TileMap
	 * built sets them for all instances.
	 */
	static int viewWidth;
	static int viewHeight;
	/**
	 * Tile size in pixels, read from the map file as signed bytes. Every pixel-to-cell conversion
	 * divides by these, so a map must be loaded before any query.
	 */
	byte tileWidth;
	byte tileHeight;
	/**
	 * Map size in tiles: [0] is columns and [1] is rows. Cell (col,row) sits at
	 * col*mapSize[1]+row.
	 */
	int[] mapSize = new int[2];
	/**
	 * One flag word per tile image index. breakTileAt, probeTile, isClimbableAt, isFreeAt, isAirAt
	 * and isClearAt read bits 1, 2, 3, 11, 12 and 13 respectively.
	 */
	short[] tileFlags;
	String[] tileNames;
	/**
	 * Camera top-left in map pixels. loadLevel, setCamera, centerCamera and followPlayer write it,
	 * and the drawing code here reads it.
	 */
	static int scrollX;
	static int scrollY;
	static final byte PAN_STEP = 60;
	short landY;
	short hitY;
	/**
	 * One signed byte per cell: -1 is empty, the low six bits give the tile image index, and bits
	 * 6-7 give the frame.
	 */
	byte[] tileData;
	byte level;
	byte spare;
	static Image[] images;
	/**
	 * One short[] per object, with x and y in map pixels first; the later slots hold the state and
	 * counters that the update methods below use. Each array is null until a level that uses it
	 * sets it.
	 */
	short[][] hills;
	short[][] bushes;
	short[][] trees;
	short[][] grassTiles;
	short[][] blocks;
	short[][] clouds;
	short[][] enemies;
	short[][] signs;
	short[][] floors;
	short[][] sparks;
	short[][] flyers;
	short[][] lamps;
	short[][] walkers;
	short[][] grasses;
	short[][] rocks;
	short[][] fish;
	short[][] coins;
	short[][] bats;
	short timer;
	short[][] playerFrames = new short[][] { { 0, 0, 29, 45 }, { 29, 0, 16, 28 }, { 29, 29, 16, 28 }, { 11, 45, 6, 8 }, { 20, 45, 9, 12 } };

	/**
	 * Nulls every per-level array and clears SpriteRenderer's image caches. tileNames, tileFlags
	 * and mapSize are kept and get overwritten by the next load.
	 */
	public void releaseLevelData() {
		tileData = null;
		hills = null;
		bushes = null;
		trees = null;
		grassTiles = null;
		blocks = null;
		clouds = null;
		enemies = null;
		signs = null;
		floors = null;
		sparks = null;
		flyers = null;
		lamps = null;
		walkers = null;
		grasses = null;
		rocks = null;
		fish = null;
		coins = null;
		bats = null;
		SpriteRenderer.resetImageCaches();
	}

	public TileMap(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		setCamera(0, 0);
	}

	public static void setCamera(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	/**
	 * Release comes first; then, per level, the tile names, the sprite group built from them, the
	 * grid, the object arrays and the start scroll are set, in that order. A level outside 0-3
	 * only gets the release, so tileData stays null and paint draws nothing.
	 */
	public void loadLevel(int lvl) {
		level = (byte) lvl;
		releaseLevelData();
		switch (level) {
		case 0: {
			timer = 0;
			scrollX = 0;
			scrollY = 145;
			loadTileNames("map0_tiles.dat");
			SpriteRenderer.loadMapGroup(tileNames, 1);
			loadMapData("map0.dat");
			// An empty array rather than null. Levels 0 and 1 set no flyers, fish, lamps, grasses
			// or rocks, and paintLevel reads none of these for those levels.
			walkers = new short[0][];
			signs = new short[][] { { 302, 108, 0 }, { 655, 143, 0 }, { 752, 66, 0 }, { 1210, 125, 0 }, { 1496, 113, 0 }, { 1806, 31, 0 } };
			floors = new short[][] { { 1368, 288, 1392, 1344, 240 }, { 912, 288, 936, 864, 264 }, { 888, 288, 936, 864, 264 } };
			sparks = new short[][] { { 907, 287, 0, 0 }, { 1377, 287, 0, 0 } };
			enemies = new short[][] { { 290, 150, 0, 0, 0 }, { 768, 197, 5, 0, 0 }, { 725, 101, 10, 0, 1 }, { 649, 197, 0, 0, 0 }, { 1208, 173, 5, 0, 0 }, { 1474, 173, 10, 0, 0 }, { 1827, 173, 0, 0, 0 }, { 1785, 101, 5, 0, 0 } };
			bushes = new short[][] { { 360, 245, 0 }, { 496, 245, 0 }, { 1553, 245, 0 }, { 1677, 245, 0 }, { 814, 269, 0 }, { 937, 269, 0 } };
			blocks = new short[][] { { 436, 221, 0, 4, 0 }, { 1609, 245, 0, 4, 0 }, { 851, 270, 0, 4, 0 } };
			clouds = new short[][] { { 221, 114, 7 }, { 1061, 137, 5 }, { 1157, 137, 5 }, { 1517, 162, 4 }, { 1709, 161, 4 } };
			hills = new short[][] { { 56, 240 }, { 1100, 240 }, { 1558, 240 } };
			trees = new short[][] { { 286, 126 }, { 597, 171 }, { 718, 99 }, { 1198, 149 }, { 1461, 148 }, { 1773, 55 } };
			grassTiles = new short[][] { { 0, 240 }, { 13, 240 }, { 26, 240 }, { 39, 240 }, { 52, 240 }, { 65, 240 }, { 78, 240 }, { 91, 240 }, { 104, 240 }, { 117, 240 }, { 130, 240 }, { 143, 240 }, { 156, 240 }, { 1082, 240 }, { 1095, 240 }, { 1069, 240 }, { 1108, 240 }, { 1121, 240 }, { 1134, 240 }, { 1147, 240 }, { 1160, 240 }, { 1173, 240 }, { 1521, 240 }, { 1534, 240 }, { 1547, 240 }, { 1560, 240 }, { 1573, 240 }, { 1586, 240 }, { 1599, 240 }, { 1612, 240 }, { 1625, 240 }, { 1638, 240 }, { 1651, 240 }, { 1664, 240 }, { 1677, 240 }, { 1690, 240 } };
			// The results are discarded; these calls are made only for their effect inside
			// SpriteRenderer during loading.
			SpriteRenderer.getCachedImage((byte) 11);
            SpriteRenderer.getCachedImage((byte)31);
            SpriteRenderer.getCachedImage((byte)18);
            SpriteRenderer.getCachedImage((byte)30);
            SpriteRenderer.getCachedImage((byte)26);
            SpriteRenderer.getCachedImage((byte)34);
            SpriteRenderer.getCachedImage((byte)13);
            SpriteRenderer.getCachedImage((byte)29);
			break;
		}
		
		case 1: {
			timer = 0;
			scrollX = 0;
			scrollY = 265;
			loadTileNames("map1_tiles.dat");
			SpriteRenderer.loadMapGroup(tileNames, 1);
			loadMapData("map1.dat");
			walkers = new short[0][];
			signs = new short[][] { { 341, 217, 0 }, { 583, 55, 0 }, { 1542, 126, 0 }, { 2047, 50, 0 }, { 2334, 29, 0 }, { 1734, 140, 0 } };
			floors = new short[][] { { 432, 408, 480, 408, 360 }, { 456, 408, 480, 408, 360 }, { 912, 408, 960, 888, 312 }, { 936, 408, 960, 888, 312 }, { 1416, 408, 1464, 1394, 360 }, { 1440, 408, 1464, 1394, 360 } };
			sparks = new short[][] { { 453, 408, 0, 0 }, { 1437, 408, 0, 0 } };
			enemies = new short[][] { { 310, 270, 0, 0, 1 }, { 610, 126, 5, 0, 0 }, { 1318, 270, 10, 0, 1 }, { 1318, 126, 0, 0, 1 }, { 1510, 270, 5, 0, 1 }, { 1570, 174, 10, 0, 0 }, { 1607, 270, 0, 0, 1 }, { 1701, 318, 5, 0, 1 }, { 1762, 198, 10, 0, 0 }, { 2014, 102, 0, 0, 1 }, { 2290, 102, 5, 0, 0 }, { 2363, 102, 10, 0, 0 } };
			bushes = new short[][] { { 485, 365, 0 }, { 595, 222, 0 }, { 990, 317, 0 }, { 1176, 365, 0 }, { 1974, 365, 0 }, { 2020, 245, 0 }, { 2179, 317, 0 }, { 2283, 198, 0 } };
			blocks = new short[][] { { 534, 369, 0, 4, 0 }, { 1133, 369, 0, 4, 0 }, { 2037, 369, 0, 4, 0 }, { 2247, 344, 0, 4, 0 } };
			clouds = new short[][] { { 1062, 259, 5 }, { 1254, 259, 5 }, { 1902, 283, 4 } };
			hills = new short[][] { { 42, 360 }, { 1077, 360 }, { 2436, 360 } };
			trees = new short[][] { { 308, 245 }, { 550, 81 }, { 645, 128 }, { 1317, 102 }, { 1509, 152 }, { 1604, 179 }, { 1700, 156 }, { 2013, 78 }, { 2228, 82 }, { 2301, 52 } };
			grassTiles = new short[][] { { 0, 360 }, { 13, 360 }, { 26, 360 }, { 39, 360 }, { 52, 360 }, { 65, 360 }, { 78, 360 }, { 91, 360 }, { 104, 360 }, { 117, 360 }, { 1044, 360 }, { 1057, 360 }, { 1070, 360 }, { 1083, 360 }, { 1096, 360 }, { 1109, 360 }, { 1122, 360 }, { 1135, 360 }, { 1148, 360 }, { 2409, 360 }, { 2422, 360 }, { 2435, 360 }, { 2448, 360 }, { 2461, 360 }, { 2474, 360 }, { 2487, 360 }, { 2500, 360 }, { 2513, 360 } };
			SpriteRenderer.getCachedImage((byte) 11);
            SpriteRenderer.getCachedImage((byte)31);
            SpriteRenderer.getCachedImage((byte)18);
            SpriteRenderer.getCachedImage((byte)30);
            SpriteRenderer.getCachedImage((byte)26);
            SpriteRenderer.getCachedImage((byte)34);
            SpriteRenderer.getCachedImage((byte)13);
            SpriteRenderer.getCachedImage((byte)29);
			break;
		}
		case 2: {
			scrollX = 0;
			scrollY = 217;
			loadTileNames("map2_tiles.dat");
			SpriteRenderer.loadMapGroup(tileNames, 1);
			loadMapData("map2.dat");
			// Flyer i is paired with walker i, because updateWalkers sets flyers[i][5] when walker
			// i finishes. Both levels give the two arrays equal lengths: six here, five in level
			// 3.
			flyers = new short[][] { { 184, 306, 2, 0, 0, 0, 2 }, { 434, 136, 2, 0, 0, 0, 2 }, { 472, 136, 2, 0, 0, 0, 2 }, { 826, 134, 2, 0, 0, 0, 2 }, { 1432, 185, 2, 0, 0, 0, 2 }, { 1646, 185, 2, 0, 0, 0, 2 } };
			walkers = new short[][] { { 139, 290, 0, 0 }, { 417, 170, 0, 0 }, { 732, 146, 0, 0 }, { 1085, 98, 0, 0 }, { 1400, 195, 0, 0 }, { 1602, 124, 0, 0 } };
			// Slot 4 is the fish's moving x and starts equal to its home x in slot 0. updateFish
			// moves slot 4 and later restores it from slot 0.
			fish = new short[][] { { 1183, 247, 0, 0, 1183 }, { 566, 253, 0, 0, 566 }, { 973, 98, 0, 0, 973 } };
			signs = new short[][] { { 15, 75, 0 }, { 763, 147, 0 }, { 929, 339, 0 }, { 1398, 339, 0 }, { 1818, 74, 0 }, { 1241, 170, 0 } };
			sparks = new short[][] { { 252, 365, 0, 0 }, { 980, 362, 0, 0 } };
			floors = new short[][] { { 216, 360, 347, 173, 288 }, { 240, 360, 347, 173, 288 }, { 264, 360, 347, 173, 288 }, { 288, 360, 347, 173, 288 }, { 960, 360, 1012, 936, 336 }, { 984, 360, 1012, 936, 336 }, { 1464, 360, 1417, 1417, 192 }, { 1488, 360, 1417, 1417, 192 }, { 1512, 360, 1560, 1560, 192 }, { 1536, 360, 1560, 1560, 192 }, { 1560, 360, 1560, 1560, 192 }, { 1584, 360, 1560, 1560, 192 }, { 1608, 360, 1560, 1560, 192 }, { 1632, 360, 1638, 1638, 192 }, { 1656, 360, 1638, 1638, 192 }, { 1680, 360, 1638, 1638, 192 }, { 1704, 360, 1638, 1638, 192 }, { 1728, 360, 1638, 1638, 192 }, { 1752, 360, 1832, 1832, 192 }, { 1776, 360, 1832, 1832, 192 }, { 1799, 360, 1832, 1832, 192 }, { 1823, 360, 1832, 1832, 192 }, { 1847, 360, 1832, 1832, 192 }, { 1871, 360, 1832, 1832, 192 } };
			bushes = new short[][] { { 535, 291, 0 }, { 594, 291, 0 }, { 812, 339, 0 }, { 822, 243, 0 }, { 1142, 290, 0 }, { 1191, 339, 0 } };
			blocks = new short[][] { { 505, 290, 0, 4, 0 }, { 888, 338, 0, 4, 0 }, { 1229, 265, 0, 4, 0 } };
			lamps = new short[][] { { 46, 258 }, { 422, 280 }, { 752, 232 }, { 238, 63 }, { 1137, 63 }, { 1852, 65 } };
			grasses = new short[][] { { 3, 314 }, { 551, 290 }, { 758, 338 }, { 1189, 290 }, { 1888, 147 }, { 1207, 171 }, { 1207, 147 }, { 1188, 171 }, { 24, 314 }, { 573, 290 }, { 864, 242 } };
			rocks = new short[][] { { 395, 315 }, { 79, 316 }, { 686, 290 }, { 452, 147 }, { 1029, 317 }, { 1109, 291 }, { 1323, 266 }, { 1871, 196 } };
			SpriteRenderer.getCachedImage((byte) 11);
            SpriteRenderer.getCachedImage((byte)31);
            SpriteRenderer.getCachedImage((byte)3);
            SpriteRenderer.getCachedImage((byte)29);
            SpriteRenderer.getCachedImage((byte)28);
            SpriteRenderer.getCachedImage((byte)34);
            SpriteRenderer.getCachedImage((byte)14);
            SpriteRenderer.getCachedImage((byte)17);
            SpriteRenderer.getCachedImage((byte)16);
            SpriteRenderer.getCachedImage((byte)1);
            SpriteRenderer.getCachedImage((byte)7);
            SpriteRenderer.getCachedImage((byte)4);
			break;
		}
		case 3: {
			scrollX = 0;
			scrollY = 217;
			loadTileNames("map3_tiles.dat");
			SpriteRenderer.loadMapGroup(tileNames, 1);
			loadMapData("map3.dat");
			flyers = new short[][] { { 580, 170, 2, 0, 0, 0, 2 }, { 987, 170, 2, 0, 0, 0, 2 }, { 1286, 170, 2, 0, 0, 0, 2 }, { 1716, 284, 2, 0, 0, 0, 2 }, { 927, 337, 2, 0, 0, 0, 2 } };
			walkers = new short[][] { { 605, 170, 0, 0 }, { 656, 170, 0, 0 }, { 1255, 170, 0, 0 }, { 1708, 290, 0, 0 }, { 920, 335, 0, 0 } };
			fish = new short[][] { { 835, 265, 0, 0, 835 }, { 1288, 238, 0, 0, 1288 }, { 1723, 233, 0, 0, 1723 } };
			signs = new short[][] { { 63, 76, 0 }, { 553, 340, 0 }, { 1038, 171, 0 }, { 1261, 340, 0 }, { 1518, 95, 0 }, { 1895, 196, 0 } };
			sparks = new short[][] { { 1005, 360, 0, 0 } };
			floors = new short[][] { { 960, 360, 920, 920, 340 }, { 984, 360, 920, 920, 340 }, { 1008, 360, 920, 920, 340 }, { 1032, 360, 1100, 1100, 340 }, { 1056, 360, 1100, 1100, 340 }, { 1752, 360, 1713, 1713, 288 }, { 1776, 360, 1713, 1713, 288 }, { 1800, 360, 1713, 1713, 288 }, { 1824, 360, 1879, 1879, 190 } };
			bushes = new short[][] { { 480, 219, 0 }, { 529, 241, 0 }, { 792, 337, 0 }, { 911, 267, 0 }, { 1565, 194, 0 }, { 1607, 243, 0 } };
			blocks = new short[][] { { 418, 220, 0, 4, 0 }, { 859, 340, 0, 4, 0 }, { 1511, 196, 0, 4, 0 } };
			lamps = new short[][] { { 24, 255 }, { 262, 208 }, { 307, 65 }, { 643, 257 }, { 890, 65 }, { 1133, 113 }, { 1467, 258 }, { 1492, 65 }, { 1754, 138 } };
			grasses = new short[][] { { 57, 315 }, { 38, 315 }, { 47, 292 }, { 198, 121 }, { 220, 122 }, { 382, 338 }, { 858, 266 }, { 1206, 170 }, { 1206, 146 }, { 1583, 217 } };
			rocks = new short[][] { { 86, 316 }, { 626, 340 }, { 1274, 339 }, { 1465, 316 }, { 1635, 292 }, { 1261, 265 }, { 570, 290 }, { 241, 289 } };
			SpriteRenderer.getCachedImage((byte) 11);
            SpriteRenderer.getCachedImage((byte)31);
            SpriteRenderer.getCachedImage((byte)3);
            SpriteRenderer.getCachedImage((byte)29);
            SpriteRenderer.getCachedImage((byte)28);
            SpriteRenderer.getCachedImage((byte)34);
            SpriteRenderer.getCachedImage((byte)14);
            SpriteRenderer.getCachedImage((byte)17);
            SpriteRenderer.getCachedImage((byte)16);
            SpriteRenderer.getCachedImage((byte)1);
            SpriteRenderer.getCachedImage((byte)7);
            SpriteRenderer.getCachedImage((byte)4);
			break;
		}
		}
	}

	/**
	 * Levels 0-1 and 2-3 share a layout, and each case reads only the arrays its loadLevel case
	 * fills. Any other level draws nothing.
	 */
	public void paintLevel(Graphics g) {
		switch (level) {
		case 0:
		case 1: {
			g.setColor(8767743);
			g.fillRect(scrollX, scrollY, viewWidth, viewHeight);
			drawPairedSprites((byte) 33, grassTiles, 5, false, (byte) 0);
			drawPairedSprites((byte) 8, hills, 6, false, (byte) 0);
			drawPairedSprites((byte) 18, trees, 10, false, (byte) 0);
			drawPairedSprites((byte) 32, clouds, 10, false, (byte) 0);
			// The floor transform changes every two frames: frameCount 0-1 gives 0, and 2-3 gives
			// 1.
			drawPairedSprites((byte) 34, floors, 50, false, GameMIDlet.frameCount % 4 < 2 ? (byte) 0 : (byte) 1);
			drawStillSprites((byte) 13, signs, 11);
			updateEnemies((byte) 30, enemies, 25);
			drawBushes((byte) 16, bushes, 15);
			updateBlocks();
			updateSparks();
			break;
		}
		case 2:
		case 3: {
			g.setColor(6626205);
			g.fillRect(scrollX, scrollY, viewWidth, viewHeight);
			drawPairedSprites((byte) 4, grasses, 10, false, (byte) 0);
			drawPairedSprites((byte) 7, rocks, 10, false, (byte) 0);
			drawLamps();
			updateWalkers();
			drawPairedSprites((byte) 34, floors, 50, false, GameMIDlet.frameCount % 4 < 2 ? (byte) 0 : (byte) 1);
			drawStillSprites((byte) 14, signs, 11);
			drawBushes((byte) 16, bushes, 15);
			updateFish();
			updateBlocks();
			updateSparks();
			break;
		}
		}
	}

	/**
	 * Slot 2 is each bat's tick counter; the sprite alternates between two frames each frame.
	 */
	public void updateBats() {
		byte[][] batFrames = new byte[][] { { 0, 0, 17, 17 }, { 17, 0, 17, 17 } };
		for (int i = 0; i < bats.length; ++i) {
			// The wrap happens before the move, so the counter runs 0-39: 20 steps of -3, then 20
			// of +3, a 60-pixel sweep that ends where it began.
			if (bats[i][2] == 40) {
				bats[i][2] = 0;
			}
			// fly left for 20 ticks, then right for 20 ticks
			if (bats[i][2] < 20) {
				bats[i][0] -= 3;
			} else if (bats[i][2] < 40) {
				bats[i][0] += 3;
			}
			SpriteRenderer.addImageBytesCmd(20, bats[i][0], bats[i][1], batFrames[GameMIDlet.frameCount % 2], 36, (byte) 1, 11);
			++bats[i][2];
		}
	}

	/**
	 * Slot 2 counts calls. Every 20th call resets it and, if the coin is in view, spawns a
	 * particle at the coin; the coin itself is drawn on every call.
	 */
	public void updateCoins() {
		for (int i = 0; i < coins.length; ++i) {
			if (++coins[i][2] == 20) {
				coins[i][2] = 0;
				if (SpriteRenderer.isInView(coins[i][0], coins[i][1], 50, 50, 36)) {
					GameScreen.addParticle(coins[i][0], coins[i][1], 0, false, 0, 10, 19, 24, 0, GameScreen.fallingObjects);
				}
			}
			SpriteRenderer.addImageCmd(35, coins[i][0], coins[i][1], 36, (byte) 1, 11);
		}
	}

	/**
	 * pos is the cell at the camera's top-left, and each further column adds mapSize[1]. Two extra
	 * columns and rows cover partly visible cells at the edges.
	 */
	public void drawTiles() {
		// Example: with 24-pixel tiles, 15 rows and scroll (100, 50), the camera is at column 4,
		// row 2, so pos = 4*15+2 = 62.
		int pos = scrollX / tileWidth * mapSize[1] + scrollY / tileHeight;
		int numCols = viewWidth / tileWidth + 2;
		int numRows = viewHeight / tileHeight + 2;
		for (int cx = 0; cx < numCols; ++cx) {
			// The row walk is bounded only by the array length, so x and y are recomputed from i
			// to place each cell at its own map position.
			for (int i = pos + cx * mapSize[1]; i < pos + cx * mapSize[1] + numRows; ++i) {
				if (i < tileData.length && i >= 0) {
					if (tileData[i] == -1) {
						continue;
					}
					int index = tileIndex(tileData[i]);
					int x = i / mapSize[1] * tileWidth;
					int y = i % mapSize[1] * tileHeight;
					byte frame = 0;
					switch (tileType(tileData[i])) {
					case 0: {
						frame = 0;
						break;
					}
					case 1: {
						frame = 1;
						break;
					}
					case 2: {
						frame = 2;
						break;
					}
					case 3: {
						frame = 3;
						break;
					}
					}
					// Tile images are numbered from 100: index 5 draws image 105, and the type
					// bits pick the frame.
					SpriteRenderer.addImageRegionCmd(100 + index, x, y, 0, 0, tileWidth, tileHeight, 20, frame, 8);
				}
			}
		}
	}

	public void paint(Graphics g) {
		paintLevel(g);
		if (tileData != null) {
			drawTiles();
		}
	}

	/**
	 * Puts (x, y) 45 pixels from the left edge and 100 from the top, then clamps to the map.
	 * Example: x 30 gives -15, which is raised to 0. The upper clamp runs last, so a map narrower
	 * than the view leaves a negative scroll.
	 */
	public void centerCamera(int x, int y) {
		scrollX = (short) (x - HORIZ_MARGIN);
		scrollX = (short) Math.max(scrollX, 0);
		scrollX = (short) Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
		scrollY = (short) (y - VERT_MARGIN);
		scrollY = (short) Math.max(scrollY, 0);
		scrollY = (short) Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
	}

	/**
	 * The camera moves at most PAN_STEP per call on each axis and is then clamped. Horizontal
	 * tracking runs only while the player is active or in state 9 or 25; vertical tracking always
	 * runs.
	 */
	public void followPlayer(Entity player, int centerX, int centerY, boolean rightToLeft) {
		if ((player.active) || (player.state == 9) || (player.state == 25)) {
			if (rightToLeft) {
				// Right-to-left keeps the player viewWidth-45 pixels from the left edge; otherwise
				// the distance is 45. Within PAN_STEP of the target the camera snaps to it.
				// Example: left-to-right with scrollX 0 and centerX 200 is 155 off the target, so
				// scrollX becomes 60.
				if (Math.abs(centerX - (scrollX + viewWidth - HORIZ_MARGIN)) <= PAN_STEP) {
					scrollX = centerX - (viewWidth - HORIZ_MARGIN);
				} else {
					if (centerX - scrollX < viewWidth - HORIZ_MARGIN) {
						scrollX -= PAN_STEP;
					}
					if (centerX - scrollX > viewWidth - HORIZ_MARGIN) {
						scrollX += PAN_STEP;
					}
				}
			} else if (Math.abs(centerX - (scrollX + HORIZ_MARGIN)) <= PAN_STEP) {
				scrollX = centerX - HORIZ_MARGIN;
			} else {
				if (centerX - scrollX > HORIZ_MARGIN) {
					scrollX += PAN_STEP;
				}
				if (centerX - scrollX < HORIZ_MARGIN) {
					scrollX -= PAN_STEP;
				}
			}
			scrollX = (short) Math.max(scrollX, 0);
			scrollX = (short) Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
		}
		// The vertical target is centerY-100. Example: scrollY 0 and centerY 250 is 150 off, so
		// scrollY becomes 60; the next call gives 120, and the call after snaps to 150.
		if (Math.abs(scrollY - centerY) > VERT_MARGIN) {
			if (Math.abs(centerY - scrollY - VERT_MARGIN) >= PAN_STEP) {
				scrollY += PAN_STEP;
			} else {
				scrollY = (short) (centerY - VERT_MARGIN);
			}
		}
		// This block sees the scroll already changed by the block above. Example: scrollY 200 with
		// centerY 250 is 50 off the target, so it snaps to 150.
		if (Math.abs(scrollY - centerY) < VERT_MARGIN) {
			if (Math.abs(centerY - scrollY - VERT_MARGIN) >= PAN_STEP) {
				scrollY -= PAN_STEP;
			} else {
				scrollY = (short) (centerY - VERT_MARGIN);
			}
		}
		scrollY = (short) Math.max(scrollY, 0);
		scrollY = (short) Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
	}

	/**
	 * True for empty or off-map cells, or for a tile with flag bit 11. It reads tileData directly,
	 * so a map must be loaded.
	 */
	public boolean isFreeAt(int x, int y) {
		return ((tileIdAt(x, y) == -1) || SpriteRenderer.isBitSet(tileFlags[tileIndex(tileIdAt(x, y))], (byte) 11));
	}
	public static short standY;
	public static short standX;

	/**
	 * Shifts the caller's box by each lift's slots 3 and 4 and tests it against a 36x10 box placed
	 * at the lift's x and 12 above its y. The first hit in array order sets standY and standX.
	 */
	public boolean checkFloorHit(int x, int y, int w, int h, short[][] lifts) {
		if (lifts == null) {
			return false;
		}
		for (int i = 0; i < lifts.length; ++i) {
			if (SpriteRenderer.rectsOverlap(x + lifts[i][3], y + lifts[i][4], w, h, lifts[i][0], lifts[i][1] - 12, 36, 10)) {
				// The lift box starts 12 above the lift's y and standY is one above that: lift
				// y 288 gives standY 275.
				standY = (short) (lifts[i][1] - 13);
				standX = lifts[i][3];
				return true;
			}
		}
		return false;
	}

	/**
	 * The hero's width, height-39 and velX fields give the x, y and width of a one-pixel-tall box.
	 * A hero height of 300 gives a box at y 261 and landY 260.
	 */
	public boolean checkHeadHit(int x, int y, int w, int h, Entity hero) {
		// Only a hero in state 25 (shield raised); landY is one above the box's y argument.
		if ((hero.state == 25) && SpriteRenderer.rectsOverlap(x, y, w, h, hero.width, hero.height - 39, hero.velX, 1)) {
			landY = (short) (hero.height - 40);
			return true;
		}
		return false;
	}

	public boolean checkSideHit(int x, int y, int w, int h, Entity hero) {
		// Only a hero in states 23-26, 28 or 30 (shield raised) is hit from the side.
		if (((hero.state != 25) && (hero.state != 23) && (hero.state != 24) && (hero.state != 26) && (hero.state != 28) && (hero.state != 30)) || !SpriteRenderer.rectsOverlap(x, y, w, h, hero.width, hero.height - hero.velY + 10, hero.velX, 10)) {
			return false;
		}
		// hitY is ten above the box tested: height 300 and velY 20 give a box at y 290 and hitY
		// 280.
		hitY = (short) (hero.height - hero.velY);
		return true;
	}

	/**
	 * Only the first overlapping block moves the actor's posX. A null blocks array gives false.
	 */
	public boolean checkBlockHit(Entity actor, int boxX, int boxY, int boxWidth, int boxHeight) {
		if (blocks != null) {
			for (int i = 0; i < blocks.length; ++i) {
				// Blocks with slot 4 set to 1, or in state 3 once updateBlocks has shrunk them
				// away, are skipped. Example: with the block at x 436, a box at x 430 of width 20
				// gets posX 416, and a box at x 440 gets posX 450.
				if ((blocks[i][4] != 1) && (blocks[i][2] != 3) && SpriteRenderer.rectsOverlap(boxX, boxY, boxWidth, boxHeight, blocks[i][0], blocks[i][1], 14, 58)) {
					if (boxX < blocks[i][0]) {
						// The actor is pushed out on the side it overlaps from: flush with the
						// block's left edge, or just past its 14-pixel width.
						actor.posX = (short) (blocks[i][0] - boxWidth);
					} else {
						actor.posX = (short) (blocks[i][0] + 14);
					}
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Empty cells, off-map points and an unloaded map give false.
	 */
	public boolean isClimbableAt(int x, int y) {
		if ((tileData != null) && (tileIdAt(x, y) != -1)) {
			return SpriteRenderer.isBitSet(tileFlags[tileIndex(tileIdAt(x, y))], (byte) 3);
		}
		return false;
	}

	/**
	 * Empty cells, off-map points and an unloaded map all count as clear; isAirAt follows the same
	 * pattern with bit 12.
	 */
	public boolean isClearAt(int x, int y) {
		if (tileData == null) {
			return true;
		}
		return (tileIdAt(x, y) == -1) || SpriteRenderer.isBitSet(tileFlags[tileIndex(tileIdAt(x, y))], (byte) 13);
	}
	public static int probeX;
	public static int probeY;
	int probeDx;
	int probeDy;

	/**
	 * When the tile has flag bit 2, the result is picked from its type and the direction (0-3); a
	 * direction outside 0-3 returns -1. probeDx and probeDy record how far a case moved probeX and
	 * probeY from their defaults of x-18 and y+1. Without bit 2 the direction comes back
	 * unchanged, except that 3 becomes 2. A map must be loaded.
	 */
	public byte probeTile(int x, int y, byte entityDirection) {
		probeX = x - 18;
		probeY = y + 1;
		probeDx = 0;
		probeDy = 0;
		byte tileId = tileIdAt(x, y);
		if (SpriteRenderer.isBitSet(tileFlags[tileIndex(tileId)], (byte) 2)) {
			switch (tileType(tileId)) {
			case 0: {
				switch (entityDirection) {
				case 0: {
					return 0;
				}
				case 1: {
					// Example: with tile width 24 and x 110, the tile edge is 96, so probeX is 82
					// and probeDx = 82-(110-18) = -10.
					probeX = x / tileWidth * tileWidth - 14;
					probeDx = probeX - x + 18;
					return 3;
				}
				case 2: {
					// Example: with tile height 24 and y 100, the tile top is 96, so probeY is 114
					// and probeDy = 114-(100+1) = 13.
					probeY = y / tileHeight * tileHeight + 18;
					probeDy = probeY - y - 1;
					return 0;
				}
				case 3: {
					return 3;
				}
				}
				break;
			}
			case 1: {
				switch (entityDirection) {
				case 0: {
					probeX = x / tileWidth * tileWidth + 2;
					probeDx = probeX - x + 18;
					return 3;
				}
				case 1: {
					return 1;
				}
				case 2: {
					probeY = y / tileHeight * tileHeight + 18;
					probeDy = probeY - y - 1;
					return 1;
				}
				case 3: {
					return 3;
				}
				}
				break;
			}
			case 2: {
				switch (entityDirection) {
				case 0: {
					return 0;
				}
				case 1: {
					probeX = x / tileWidth * tileWidth - 13;
					probeDx = probeX - x + 18;
					return 2;
				}
				case 2: {
					return 2;
				}
				case 3: {
					probeY = y / tileHeight * tileHeight + 18;
					probeDy = probeY - y - 1;
					return 0;
				}
				}
				break;
			}
			case 3: {
				switch (entityDirection) {
				case 0: {
					probeX = x / tileWidth * tileWidth + 2;
					probeDx = probeX - x + 18;
					return 2;
				}
				case 1: {
					return 1;
				}
				case 2: {
					return 2;
				}
				case 3: {
					probeY = y / tileHeight * tileHeight + 18;
					probeDy = probeY - y - 1;
					return 1;
				}
				}
				break;
			}
			default: {
				return -1;
			}
			}
			return -1;
		}
		if (entityDirection == 3) {
			return 2;
		}
		return entityDirection;
	}

	public boolean isAirAt(int x, int y) {
		if (tileData == null) {
			return true;
		}
		return (tileIdAt(x, y) == -1) || SpriteRenderer.isBitSet(tileFlags[tileIndex(tileIdAt(x, y))], (byte) 12);
	}

	/**
	 * Needs flag bit 1. Levels 2 and 3 overwrite the cell with id 3, while other levels leave the
	 * grid unchanged; every level still adds an effect at the tile's left edge, 24 below its top,
	 * and returns true.
	 */
	public boolean breakTileAt(int x, int y) {
		if ((tileData != null) && (tileIdAt(x, y) != -1)) {
			if (SpriteRenderer.isBitSet(tileFlags[tileIndex(tileIdAt(x, y))], (byte) 1)) {
				int index = x / tileWidth * mapSize[1] + y / tileHeight;
				switch (level) {
				case 2:
				case 3: {
					tileData[index] = 3;
					break;
				}
				}
				GameScreen.addEffect(x / tileWidth * tileWidth, y / tileHeight * tileHeight + 24, 3, 0);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Any index outside the array reads as -1. Division truncates toward zero, so with 24-pixel
	 * tiles an x from -23 to -1 lands in column 0. A y past the last row runs into the next
	 * column's cells.
	 */
	private byte tileIdAt(int x, int y) {
		int index = x / tileWidth * mapSize[1] + y / tileHeight;
		if ((index < 0) || (index >= tileData.length)) {
			return -1;
		}
		return tileData[index];
	}

	// bits 6-7 of a tile id
	public static int tileType(int tileId) {
		// & binds after >>. A sign-extended byte still gives the right bits: id -59 shifts to -1,
		// and -1 & 3 is 3.
		return tileId >> 6 & 3;
	}

	// low six bits of a tile id
	public static int tileIndex(int tileId) {
		return tileId & 63;
	}

	static int unsignedByte(byte b) {
		int unsigned = b;
		if (b < 0) {
			unsigned += 256;
		}
		return unsigned;
	}

	/**
	 * Parallax strip: the copies scroll at speed percent of the camera, and there are enough of
	 * them to span the view.
	 */
	public static void drawRepeatingStrip(int imageId, int y, int speed, int anchor) {
		int imgW = SpriteRenderer.getCachedImage((byte) imageId).getWidth();
		int imgH = SpriteRenderer.getCachedImage((byte) imageId).getHeight();
		int copies = viewWidth / imgW + 2;
		// Example: scrollX 500, speed 50 and width 100 start ox at 250, and the loop steps it to
		// 450, the first copy that reaches the view. Then viewWidth/100+2 copies are queued.
		int ox;
		// parallax offset, advanced to the first copy that reaches the view
		for (ox = scrollX * speed * 10 / 1000; (scrollX - ox) >= imgW; ox += imgW) {
		}
		for (int i = 0; i < copies; ++i) {
			SpriteRenderer.addImageRegionCmd(imageId, ox + i * imgW, y, 0, 0, imgW, imgH, 20, (byte) 0, anchor);
		}
	}

	/**
	 * Only entries with slot 2 at zero are drawn. Counts here and in the loops below are cast to
	 * byte, so arrays above 127 entries would wrap.
	 */
	public void drawStillSprites(byte imageId, short[][] sprites, int anchor) {
		byte spriteCount = (byte) sprites.length;
		for (int i = 0; i < spriteCount; ++i) {
			if (sprites[i][2] == ZERO) {
				SpriteRenderer.addImageCmd(imageId, sprites[i][0], sprites[i][1], 36, (byte) 0, anchor);
			}
		}
	}

	/**
	 * Slot 2 at 0 draws springFrames[0]. At 1 it draws springFrames[2] 26 lower. At 2 it draws
	 * springFrames[1] 14 lower for a single call, then becomes 1.
	 */
	public void drawAnimatedSprites(byte imageId, short[][] sprites, int anchor) {
		byte spriteCount = (byte) sprites.length;
		for (int i = 0; i < spriteCount; ++i) {
			switch (sprites[i][2]) {
			case 0: {
				SpriteRenderer.addImageBytesCmd(imageId, sprites[i][0], sprites[i][1], springFrames[0], 36, (byte) 0, anchor);
				break;
			}
			case 1: {
				SpriteRenderer.addImageBytesCmd(imageId, sprites[i][0], sprites[i][1] + 26, springFrames[2], 36, (byte) 0, anchor);
				break;
			}
			case 2: {
				SpriteRenderer.addImageBytesCmd(imageId, sprites[i][0], sprites[i][1] + 14, springFrames[1], 36, (byte) 0, anchor);
				sprites[i][2] = 1;
				break;
			}
			}
		}
	}

	/**
	 * With doubleDraw, a second copy is queued one image width to the right with transform 1; the
	 * image width is cast to byte.
	 */
	public void drawPairedSprites(byte imageId, short[][] sprites, int anchor, boolean doubleDraw, byte transform) {
		byte spriteCount = (byte) sprites.length;
		byte imgW = (byte) SpriteRenderer.getCachedImage(imageId).getWidth();
		for (int i = 0; i < spriteCount; ++i) {
			SpriteRenderer.addImageCmd(imageId, sprites[i][0], sprites[i][1], 36, transform, anchor);
			if (doubleDraw) {
				SpriteRenderer.addImageCmd(imageId, sprites[i][0] + imgW, sprites[i][1], 36, (byte) 1, anchor);
			}
		}
	}

	/**
	 * Only walkers in state 1 (slot 3) advance; slot 2 is the frame. Example: at x 139, frame 1
	 * draws at 139, frame 2 at 136, and the next call holds frame 2 and sets state 3.
	 */
	public void updateWalkers() {
		byte count = (byte) walkers.length;
		final byte[] frameSequence = new byte[] { 0, 1, 2 };
		final byte[] stepOffsets = new byte[] { 0, 0, -3 };
		for (int i = 0; i < count; ++i) {
			switch (walkers[i][3]) {
			case 1: {
				if (++walkers[i][2] == frameSequence.length) {
					--walkers[i][2];
					walkers[i][3] = 3;
					// Needs flyer i for walker i. Levels 0 and 1 have no flyers but also no
					// walkers.
					flyers[i][5] = 1;
				} else {
					walkers[i][0] += stepOffsets[walkers[i][2]];
				}
				break;
			}
			}
			drawWalker(walkers[i][0], walkers[i][1], frameSequence[walkers[i][2]], false);
		}
	}

	/**
	 * Example: frame 0's third part draws walkerFrames[4] at (x+10, y-9), or at (x+4, y-9) when
	 * mirrored.
	 */
	private void drawWalker(int x, int y, int frame, boolean mirrored) {
		// five bytes per part: frame, x offset, y offset, mirrored x offset, unused
		byte[] partData = null;
		switch (frame) {
		case 0: {
			partData = new byte[] { 0, 0, 0, 10, 0, 2, 12, 0, 0, 0, 4, 10, -9, 4, 0 };
			break;
		}
		case 1: {
			partData = new byte[] { 0, 0, 0, 10, 0, 2, 12, 0, 0, 0, 5, 6, -12, 13, 0 };
			break;
		}
		case 2: {
			partData = new byte[] { 1, 3, 0, 10, 0, 2, 15, 0, 0, 0, 3, 0, -9, 17, 0 };
			break;
		}
		}
		int partIdx = 0;
		while (partIdx < partData.length) {
			int partType = partData[partIdx];
			// Each part's first byte picks a row of walkerFrames; mirrored takes the fourth byte as
			// the x offset. frame must be 0-2, or partData stays null.
			SpriteRenderer.addImageBytesCmd(28, x + partData[partIdx + (mirrored ? 3 : 1)], y + partData[partIdx + 2], walkerFrames[partType], 36, (byte) 0, 10);
			partIdx += 5;
		}
	}

	/**
	 * Slot 2 is the state and slot 3 the height in 14-pixel steps. State 0 draws the full image.
	 * State 1 grows the height until it holds at 4 and goes back to state 0. State 2 shrinks it.
	 * State 3 draws nothing.
	 */
	public void updateBlocks() {
		byte count = (byte) blocks.length;
		for (int i = 0; i < count; ++i) {
			switch (blocks[i][2]) {
			case 0: {
				SpriteRenderer.addImageCmd(31, blocks[i][0], blocks[i][1], 36, (byte) 0, 15);
				break;
			}
			case 1: {
				SpriteRenderer.addImageRegionCmd(31, blocks[i][0], blocks[i][1], 0, 0, 14, 14 * blocks[i][3], 36, (byte) 0, 15);
				if (++blocks[i][3] > 4) {
					blocks[i][2] = 0;
					blocks[i][3] = 4;
				}
				break;
			}
			case 2: {
				// Starting from height 4, the shrink draws 56, 42, 28, 14 and 0 pixels over five
				// calls, then sets state 3.
				SpriteRenderer.addImageRegionCmd(31, blocks[i][0], blocks[i][1], 0, 0, 14, 14 * blocks[i][3], 36, (byte) 0, 15);
				if (--blocks[i][3] < 0) {
					blocks[i][2] = 3;
					blocks[i][3] = 0;
				}
				break;
			}
			}
		}
	}

	/**
	 * A spark waits in state 0 while slot 3 counts 21 calls, then hops for 13 calls in state 1.
	 */
	public void updateSparks() {
		byte onScreenCount = (byte) sparks.length;
		for (int i = 0; i < onScreenCount; ++i) {
			switch (sparks[i][2]) {
			case 0: {
				if (++sparks[i][3] > 20) {
					sparks[i][2] = 1;
					sparks[i][3] = 0;
				}
				break;
			}
			case 1: {
				// The hop rises 50 pixels, drifts -2 then +2 in x, and falls 50, so it ends where
				// it started.
				byte[] frameSeq = new byte[] { 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2 };
				byte[] velXSeq = new byte[] { 0, 0, 0, 0, 0, 0, -2, 0, 2, 0, 0, 0, 0 };
				byte[] velYSeq = new byte[] { 0, -10, -10, -10, -10, -10, 0, 0, 10, 10, 10, 10, 10 };
				sparks[i][0] += velXSeq[sparks[i][3]];
				sparks[i][1] += velYSeq[sparks[i][3]];
				SpriteRenderer.addImageBytesCmd(11, sparks[i][0], sparks[i][1], sparkFrames[frameSeq[sparks[i][3]]], 36, (byte) 0, 15);
				switch (sparks[i][3]) {
				case 0: {
					// Steps 0 and 12 add an effect 6 left of the spark and 14 above the map's
					// bottom edge, or 24 higher on level 5.
					GameScreen.addEffect(sparks[i][0] - 6, mapSize[1] * tileHeight - 14 + (level == 5 ? -24 : 0), 1, 0);
					break;
				}
				case 12: {
					GameScreen.addEffect(sparks[i][0] - 6, mapSize[1] * tileHeight - 14 + (level == 5 ? -24 : 0), 1, 0);
					break;
				}
				}
				if (++sparks[i][3] == frameSeq.length) {
					sparks[i][2] = 0;
					sparks[i][3] = 0;
				}
				break;
			}
			}
		}
	}
	/**
	 * State 0 counts slot 2 up to 200. State 2 waits until the moving x in slot 4 is 200-300
	 * pixels right of the camera. State 1 swims left 10 pixels per call.
	 */
	private void updateFish() {
		byte count = (byte) fish.length;
		for (int i = 0; i < count; ++i) {
			switch (fish[i][3]) {
			case 0: {
				if (++fish[i][2] == 200) {
					fish[i][3] = 2;
				}
				break;
			}
			case 1: {
				byte frame = (byte) (GameMIDlet.frameCount % 2);
				// The x is decreased before drawing. The frame alternates each frame, and the
				// second frame sits 9 lower.
				SpriteRenderer.addImageBytesCmd(1, fish[i][4] -= 10, fish[i][1] + (frame == 0 ? 0 : 9), fishFrames[frame], 36, (byte) 0, 30);
				// The reset reads the home x in slot 0 against the range from 100 left to 300
				// right of scrollX. It then restarts the counter and the moving x.
				if ((fish[i][0] < scrollX - 100) || (fish[i][0] > scrollX + 300)) {
					fish[i][3] = 0;
					fish[i][2] = 0;
					fish[i][4] = fish[i][0];
				}
				break;
			}
			case 2: {
				if (((fish[i][4] - scrollX) > 200) && ((fish[i][4] - scrollX) < 300)) {
					fish[i][3] = 1;
				}
				break;
			}
			}
		}
	}

	public void drawBushes(byte imageId, short[][] bushes, int anchor) {
		byte count = (byte) bushes.length;
		for (int i = 0; i < count; ++i) {
			SpriteRenderer.addImageBytesCmd(imageId, bushes[i][0], bushes[i][1], bushFrames[bushes[i][2]], 36, (byte) 0, anchor);
		}
	}

	/**
	 * The top part is drawn 24 above y. The part below it is 1 pixel further right and swaps
	 * frames every three frames: frameCount 0-2 gives 0, and 3-5 gives 1.
	 */
	public void drawLamps() {
		byte lampCount = (byte) lamps.length;
		int lampState = GameMIDlet.frameCount % 6 / 3;
		for (int i = 0; i < lampCount; ++i) {
			SpriteRenderer.addImageBytesCmd(17, lamps[i][0], lamps[i][1] - 24, lampFrames[2], 36, (byte) 0, 30);
			SpriteRenderer.addImageBytesCmd(17, lamps[i][0] + 1, lamps[i][1], lampFrames[lampState], 36, (byte) 0, 30);
		}
	}

	/**
	 * Slot 2 is a 25-call counter. Below 20 the frame alternates; at 20 a particle fires, if the
	 * enemy is in view, 14 right or 5 left of x depending on slot 4. An enemy starting at 10 fires
	 * on its 10th call, then every 25 calls. Entries with slot 3 at 1 are skipped.
	 */
	public void updateEnemies(byte imageId, short[][] enemies, int anchor) {
		byte spriteCount = (byte) enemies.length;
		for (int i = 0; i < spriteCount; ++i) {
			if (enemies[i][3] == 1) {
				continue;
			}
			int orientation = enemies[i][4] == 0 ? 0 : 1;
			if (enemies[i][2] < 20) {
				SpriteRenderer.addImageBytesCmd(imageId, enemies[i][0], enemies[i][1], GameScreen.enemyFrames[enemies[i][2] % 2], 36, (byte) orientation, anchor);
			} else {
				SpriteRenderer.addImageBytesCmd(imageId, enemies[i][0], enemies[i][1], GameScreen.enemyFrames[0], 36, (byte) orientation, anchor);
			}
			if (++enemies[i][2] == 20) {
				if (SpriteRenderer.isInView(enemies[i][0], enemies[i][1], 20, 20, 36)) {
					GameScreen.addParticle(enemies[i][0] + (enemies[i][4] == 0 ? 14 : -5), enemies[i][1] - 9, 30, enemies[i][4] != 0, 0, 10, 5, 5, 0, GameScreen.fallingObjects);
				}
			} else if (enemies[i][2] == 25) {
				enemies[i][2] = 0;
			}
		}
	}
	/**
	 * The header holds the column and row counts as unsigned bytes, then the tile width and height
	 * as signed bytes; columns*rows tile bytes follow. An IOException is printed and keeps
	 * whatever was read, and close is attempted in every case.
	 */
	private void loadMapData(String filename) {
		DataInputStream s = new DataInputStream(getClass().getResourceAsStream(filename));
		try {
			mapSize[0] = unsignedByte(s.readByte());
			mapSize[1] = unsignedByte(s.readByte());
			tileWidth = s.readByte();
			tileHeight = s.readByte();
			tileData = new byte[mapSize[0] * mapSize[1]];
			s.readFully(tileData);
		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException io) {
			}
		}
	}

	/**
	 * Reads a short count, then, for each tile, a length byte, that many name bytes decoded with
	 * the default charset, and a short flag word. Any exception is swallowed, leaving the
	 * remaining entries null or zero.
	 */
	private void loadTileNames(String filename) {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(filename));
		try {
			short numTiles = stream.readShort();
			tileNames = new String[numTiles];
			tileFlags = new short[numTiles];
			for (int i = 0; i < numTiles; ++i) {
				byte[] nameBuff = new byte[stream.readByte()];
				stream.readFully(nameBuff);
				tileNames[i] = new String(nameBuff);
				tileFlags[i] = stream.readShort();
			}
		} catch (Exception e) {
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	public static final int HORIZ_MARGIN = 45;
	public static final int VERT_MARGIN = 100;

	byte[][] springFrames = new byte[][] { { 0, 0, 21, 4 }, { 0, 5, 21, 18 }, { 0, 23, 21, 30 } };
	byte[][] walkerFrames = new byte[][] { { 0, 0, 12, 12 }, { 12, 0, 12, 12 }, { 0, 12, 10, 8 }, { 10, 12, 8, 8 }, { 18, 12, 8, 8 }, { 24, 3, 3, 9 } };
	byte[][] sparkFrames = new byte[][] { { 0, 12, 12, 16 }, { 2, 0, 16, 12 }, { 12, 12, 12, 16 } };
	byte[][] fishFrames = new byte[][] { { 0, 0, 28, 19 }, { 0, 19, 27, 17 } };
	byte[][] bushFrames = new byte[][] { { 0, 0, 18, 6 }, { 0, 6, 18, 3 } };
	/**
	 * The lower frames are 24 high, matching the 24-pixel offset drawLamps uses for the top part.
	 */
	byte[][] lampFrames = new byte[][] { { 0, 0, 17, 24 }, { 17, 0, 17, 24 }, { 34, 0, 15, 19 } };
}
