/*
 * Loads images by fixed byte ranges from two packed resource files, caches them, and queues and
 * replays 2D draw commands on a Nokia-extended MIDP Graphics. Single images live in an id-indexed
 * cache filled lazily by getCachedImage; grouped images live in mapGroupCache and are addressed by
 * ids of 100 and above. The add methods cull a shape, text, or image region against a 128×128
 * window at TileMap.scrollX/scrollY, write it into one slot of parallel arrays, and record the
 * slot in cmdHistory. drawCommand later replays a slot. A group must be built before any id of 100
 * or more is queued or drawn, because getGroupImage does not load anything itself.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so the image caches and the command queue are a single shared state for
 * the whole program.
 */
public final class SpriteRenderer {

    // 图片组缓存区块大小
    public static final int GROUP_SIZE = 100;

    /**
     * Each id is a case label in readImageData's switch and an index into the 51-slot imageCache.
     * Only 0 to 35 have a byte range, so any other id reads an empty array and fails to decode.
     */
    public static final byte IMAGE_00 = 0;
    public static final byte IMAGE_01 = 1;
    public static final byte IMAGE_02 = 2;
    public static final byte IMAGE_03 = 3;
    public static final byte IMAGE_04 = 4;
    public static final byte IMAGE_05 = 5;
    public static final byte IMAGE_06 = 6;
    public static final byte IMAGE_07 = 7;
    public static final byte IMAGE_08 = 8;
    public static final byte IMAGE_09 = 9;
    public static final byte IMAGE_10 = 10;
    public static final byte IMAGE_11 = 11;
    public static final byte IMAGE_12 = 12;
    public static final byte IMAGE_13 = 13;
    public static final byte IMAGE_14 = 14;
    public static final byte IMAGE_15 = 15;
    public static final byte IMAGE_16 = 16;
    public static final byte IMAGE_17 = 17;
    public static final byte IMAGE_18 = 18;
    public static final byte IMAGE_19 = 19;
    public static final byte IMAGE_20 = 20;
    public static final byte IMAGE_21 = 21;
    public static final byte IMAGE_22 = 22;
    public static final byte IMAGE_23 = 23;
    public static final byte IMAGE_24 = 24;
    public static final byte IMAGE_25 = 25;
    public static final byte IMAGE_26 = 26;
    public static final byte IMAGE_27 = 27;
    public static final byte IMAGE_28 = 28;
    public static final byte IMAGE_29 = 29;
    public static final byte IMAGE_30 = 30;
    public static final byte IMAGE_31 = 31;
    public static final byte IMAGE_32 = 32;
    public static final byte IMAGE_33 = 33;
    public static final byte IMAGE_34 = 34;
    public static final byte IMAGE_35 = 35;

    // 图片锚点常量
    public static final int ANCHOR_LEFT_TOP = Graphics.LEFT | Graphics.TOP;
    /**
     * These two anchors are the only ones isInView accepts. Every other anchor is culled, so add
     * methods queue nothing for it.
     */
    public static final int ANCHOR_LEFT_BOTTOM = Graphics.LEFT | Graphics.BOTTOM;

    // 图片缓存表
    private static Image[] imageCache = new Image[51];

    // 图片组缓存表 (用于分批加载)
    private static Image[][] mapGroupCache = new Image[5][];

    /**
     * 从图片包读取单张图片
     * 
     * @param imageId 图片ID
     * @return Image 加载的图片对象
     */
    public static Image loadImage(byte imageId) {
        // 读取图片数据
        byte[] data = readImageData(imageId);
        // 创建并返回图片
        return Image.createImage(data, 0, data.length);
    }

    /**
     * 从图片包读取图片数据
     * 
     * @param imageId 图片ID
     * @return byte[] 图片数据字节数组
     */
    public static byte[] readImageData(byte imageId) {
        // Calling getResourceAsStream on String's class with a leading slash resolves the path
        // from the classpath root. Each call opens a fresh stream and skips from the start of the
        // file, so reading one entry costs a skip over every entry before it.
        InputStream is = "".getClass().getResourceAsStream("/imgPackage.dat");

        // Each case's start equals the previous start plus its length, so the entries lie back to
        // back. For example, IMAGE_00 covers 0 to 252 and IMAGE_01 therefore starts at 0 + 253 =
        // 253.
        int start = 0;
        int length = 0;
        byte[] data = null;

        // An id with no case leaves length 0 and yields an empty array. If a call inside the try
        // throws, the exception is printed. The array is allocated before skip, so it comes back
        // possibly unfilled.
        try {
            // 根据索引确定图片在包中的位置
            switch (imageId) {
                case IMAGE_00: // index 0
                    start = 0;
                    length = 253;
                    break;
                case IMAGE_01: // index 1
                    start = 253;
                    length = 305;
                    break;
                case IMAGE_02: // index 2
                    start = 558;
                    length = 250;
                    break;
                case IMAGE_03: // index 3
                    start = 808;
                    length = 280;
                    break;
                case IMAGE_04: // index 4
                    start = 1088;
                    length = 198;
                    break;
                case IMAGE_05: // index 5
                    start = 1286;
                    length = 942;
                    break;
                case IMAGE_06: // index 6
                    start = 2228;
                    length = 335;
                    break;
                case IMAGE_07: // index 7
                    start = 2563;
                    length = 178;
                    break;
                case IMAGE_08: // index 8
                    start = 2741;
                    length = 530;
                    break;
                case IMAGE_09: // index 9
                    start = 3271;
                    length = 144;
                    break;
                case IMAGE_10: // index 10
                    start = 3415;
                    length = 217;
                    break;
                case IMAGE_11: // index 11
                    start = 3632;
                    length = 245;
                    break;
                case IMAGE_12: // index 12
                    start = 3877;
                    length = 498;
                    break;
                case IMAGE_13: // index 13
                    start = 4375;
                    length = 157;
                    break;
                case IMAGE_14: // index 14
                    start = 4532;
                    length = 152;
                    break;
                case IMAGE_15: // index 15
                    start = 4684;
                    length = 152;
                    break;
                case IMAGE_16: // index 16
                    start = 4836;
                    length = 144;
                    break;
                case IMAGE_17: // index 17
                    start = 4980;
                    length = 360;
                    break;
                case IMAGE_18: // index 18
                    start = 5340;
                    length = 790;
                    break;
                case IMAGE_19: // index 19
                    start = 6130;
                    length = 762;
                    break;
                case IMAGE_20: // index 20
                    start = 6892;
                    length = 230;
                    break;
                case IMAGE_21: // index 21
                    start = 7122;
                    length = 169;
                    break;
                case IMAGE_22: // index 22
                    start = 7291;
                    length = 5221;
                    break;
                case IMAGE_23: // index 23
                    start = 12512;
                    length = 163;
                    break;
                case IMAGE_24: // index 24
                    start = 12675;
                    length = 1187;
                    break;
                case IMAGE_25: // index 25
                    start = 13862;
                    length = 120;
                    break;
                case IMAGE_26: // index 26
                    start = 13982;
                    length = 368;
                    break;
                case IMAGE_27: // index 27
                    start = 14350;
                    length = 1393;
                    break;
                case IMAGE_28: // index 28
                    start = 15743;
                    length = 261;
                    break;
                case IMAGE_29: // index 29
                    start = 16004;
                    length = 197;
                    break;
                case IMAGE_30: // index 30
                    start = 16201;
                    length = 208;
                    break;
                case IMAGE_31: // index 31
                    start = 16409;
                    length = 198;
                    break;
                case IMAGE_32: // index 32
                    start = 16607;
                    length = 160;
                    break;
                case IMAGE_33: // index 33
                    start = 16767;
                    length = 413;
                    break;
                case IMAGE_34: // index 34
                    start = 17180;
                    length = 135;
                    break;
                case IMAGE_35: // index 35
                    start = 17315;
                    length = 175;
                    break;
            }

            // 读取指定位置的图片数据
            data = new byte[length];
            // readFully loops until the whole array is filled. If the file ends before start +
            // length bytes, it throws EOFException, which the catch below prints.
            DataInputStream in = new DataInputStream(is);
            // The skip has to come before readFully so that the read begins at the entry's offset
            // and not at the start of the package.
            in.skipBytes(start);
            in.readFully(data);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The array is allocated before any stream call can throw, so the caller gets a non-null
        // array of the expected length even when the read failed.
        return data;
    }

    /**
     * 使用缓存加载图片
     * 
     * @param imageId 图片ID
     * @return Image 缓存的图片对象
     */
    public static Image getCachedImage(byte imageId) {
        // Loading is lazy. A failed load stores null, so the next call tries the package again. An
        // id outside 0 to 50, including any negative byte, throws ArrayIndexOutOfBoundsException
        // on this lookup.
        Image cached = imageCache[imageId];
        if (cached == null) {
            imageCache[imageId] = loadImageSafe(imageId);
            cached = imageCache[imageId];
        }
        return cached;
    }

    /**
     * Ids split by GROUP_SIZE: for example 215 gives group 2 and slot 15. A group that was never
     * built makes this throw NullPointerException. A slot past the group's length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Image getGroupImage(int index) {
        int groupIndex = index / GROUP_SIZE;
        int imageIndex = index % GROUP_SIZE;
        return mapGroupCache[groupIndex][imageIndex];
    }

    /**
     * 从地图包读取图片数据
     * 
     * @param imageId 图片ID
     * @return byte[] 图片数据字节数组
     */
    public static byte[] readMapData(byte imageId) {
        // Same read pattern as readImageData, but from mapPackage.dat with 22 entries keyed 0 to
        // 21. Those keys are the positions of names in MAP_NAME_TABLE.
        InputStream is = "".getClass().getResourceAsStream("/mapPackage.dat");

        // The offsets chain the same way: slot 0 spans 167 bytes, so slot 1 starts at 167, and
        // slot 2 starts at 167 + 142 = 309.
        int start = 0;
        int length = 0;
        byte[] data = null;

        try {
            // 根据索引确定图片在包中的位置
            switch (imageId) {
                case MAP_SLOT_0: // index 0
                    start = 0;
                    length = 167;
                    break;
                case MAP_SLOT_1: // index 1
                    start = 167;
                    length = 142;
                    break;
                case MAP_SLOT_2: // index 2
                    start = 309;
                    length = 254;
                    break;
                case MAP_SLOT_3: // index 3
                    start = 563;
                    length = 212;
                    break;
                // From here the labels are plain literals, but the chain continues: 563 + 212 =
                // 775.
                case 4:
                    start = 775;
                    length = 222;
                    break;
                case 5:
                    start = 997;
                    length = 200;
                    break;
                case 6:
                    start = 1197;
                    length = 214;
                    break;
                case 7:
                    start = 1411;
                    length = 200;
                    break;
                case 8:
                    start = 1611;
                    length = 239;
                    break;
                case 9:
                    start = 1850;
                    length = 209;
                    break;
                case 10:
                    start = 2059;
                    length = 161;
                    break;
                case 11:
                    start = 2220;
                    length = 145;
                    break;
                case 12:
                    start = 2365;
                    length = 137;
                    break;
                case 13:
                    start = 2502;
                    length = 150;
                    break;
                case 14:
                    start = 2652;
                    length = 133;
                    break;
                case 15:
                    start = 2785;
                    length = 213;
                    break;
                case 16:
                    start = 2998;
                    length = 200;
                    break;
                case 17:
                    start = 3198;
                    length = 151;
                    break;
                case 18:
                    start = 3349;
                    length = 219;
                    break;
                case 19:
                    start = 3568;
                    length = 129;
                    break;
                case 20:
                    start = 3697;
                    length = 270;
                    break;
                case 21:
                    start = 3967;
                    length = 203;
                    break;
            }

            // 读取指定位置的图片数据
            data = new byte[length];
            DataInputStream in = new DataInputStream(is);
            in.skipBytes(start);
            in.readFully(data);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An unmatched id leaves length 0 and returns an empty array, which Image.createImage in
        // loadMapImage cannot decode.
        return data;
    }

    /**
     * 从地图包加载单张图片
     * 
     * @param imageId 图片ID
     * @return Image 加载的图片对象
     */
    public static Image loadMapImage(byte imageId) {
        // 读取图片数据
        byte[] data = readMapData(imageId);
        // 创建并返回图片
        return Image.createImage(data, 0, data.length);
    }

    /**
     * 加载地图包图片组
     * 
     * @param imageNames 图片名数组
     * @param groupIndex 组索引 (0-4)
     */
    public static Image[] loadMapGroup(String[] imageNames, int groupIndex) {
        // 清空之前的组缓存
        mapGroupCache[groupIndex] = null;

        // 创建新的组缓存
        mapGroupCache[groupIndex] = new Image[imageNames.length];

        // 遍历组中的每个图片名
        for (int i = 0; i < imageNames.length; i++) {
            // 从表中查找对应的图片ID
            for (byte imageId = 0; imageId < MAP_NAME_TABLE.length; imageId++) {
                // Names are matched by string equality against the whole table. For example, "10"
                // is at position 2, so readMapData reads 254 bytes from offset 309. A name missing
                // from the table leaves its slot null, and queuing that slot later makes getWidth
                // in addImageCmd throw NullPointerException.
                if (imageNames[i].equals(MAP_NAME_TABLE[imageId])) {
                    // 加载图片并存入缓存
                    mapGroupCache[groupIndex][i] = loadMapImage(imageId);
                }
            }
        }

        // The loaded images are reachable only through mapGroupCache and getGroupImage; the return
        // value is always null.
        return null;
    }

    /**
     * MIDP gives a mutable image of this size that starts filled with white pixels.
     */
    public static Image createBlankImage(int width, int height) { return Image.createImage(width, height); }

    // 安全加载图片，处理异常
    public static Image loadImageSafe(byte index) {
        // Any exception from reading or decoding is printed and turned into null, so
        // getCachedImage stores null instead of propagating the error.
        try {
            return loadImage(index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cuts sub-images out of one cached source image into group groupIndex. Each regions row is
     * read as {x, y, width, height}. After the loop, clearCachedImage drops the source image from
     * imageCache. That must come last, because every iteration fetches the source again through
     * getCachedImage.
     */
    public static void buildImageGroup(byte index, short[][] regions, int groupIndex) {
        // Assigning a new array discards whatever the group held before.
        mapGroupCache[groupIndex] = new Image[regions.length];

        // Each canvas is made with ARGB 0, so it starts transparent. The source is drawn at (-x,
        // -y), so the region's corner lands at the canvas origin; for a row {32, 16, 16, 16},
        // source pixels 32 to 47 by 16 to 31 fill the 16×16 canvas. Image.createImage(image) then
        // stores an immutable copy in place of the mutable canvas.
        for (int i = 0; i < regions.length; i++) {
            // 创建合成画布
            mapGroupCache[groupIndex][i] = DirectUtils.createImage(regions[i][2], regions[i][3], 0);

            // 绘制源图片的指定区域到合成画布
            mapGroupCache[groupIndex][i].getGraphics().drawImage(getCachedImage(index), 
                -regions[i][0], // X 轴偏移
                -regions[i][1],// Y轴偏移
                Graphics.LEFT | Graphics.TOP);

            // 转换为不可修改的图片
            mapGroupCache[groupIndex][i] = Image.createImage(mapGroupCache[groupIndex][i]);
        }

        // 加载完成后清理原始图片的缓存
        clearCachedImage(index);
    }

    /**
     * After this, the next getCachedImage for the same id reloads the image from the package.
     */
    public static void clearCachedImage(int index) { 
        imageCache[index] = null; 
    }

    // 清空所有图片缓存
    public static void resetImageCaches() {
        // 释放 imageCache 数组
        imageCache = null;
        // 重新实例化
        imageCache = new Image[51];
        // 释放 mapGroupCache 二维数组
        mapGroupCache = null;
        // 重新实例化
        mapGroupCache = new Image[5][];
    }

    /**
     * 绘制文本
     * 白色直接绘制，其他颜色时上半部分用亮色、下半部分用暗色绘制
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color) {
        // 白色
        if (color == 0xffffff) {
            // The white branch leaves the current clip untouched and draws once.
            g.setColor(color);
            g.drawString(text, x, y, anchor);
        } else {
            // 其他
            // 先按整行裁剪用亮色绘制，再从 y + 8 起裁剪用暗色覆盖下半部分
            g.setClip(TileMap.scrollX, y, 128, 20);
            // The first pass is clipped to a band 20 pixels tall starting at y and 128 wide from
            // scrollX.
            g.setColor(0xffb415);
            g.drawString(text, x, y, anchor);
            // The second pass starts its clip 8 rows lower, so it repaints only the lower part of
            // the glyphs. The top 8 rows keep the first color.
            g.setClip(TileMap.scrollX, y + 8, 128, 20);
            g.setColor(0xd98000);
            g.drawString(text, x, y, anchor);
            // The clip is restored to the 128×128 window that drawImageAligned also restores, not
            // to whatever clip the caller had before.
            g.setClip(TileMap.scrollX, TileMap.scrollY, 128, 128);
        }
    }

    // 绘制命令队列
    public static final int COMMAND_QUEUE_SIZE = 70;
    /**
     * Next slot to write. advanceCmdIndex wraps it from 69 back to 0, so the 71st command in a row
     * overwrites slot 0.
     */
    static int cmdIndex = 0; // 命令索引
    /**
     * The first cmdCount entries list slot indices in the order they were queued. These are the
     * values drawCommand takes as its index.
     */
    public static int[] cmdHistory = new int[COMMAND_QUEUE_SIZE]; // 已加入的命令索引
    public static short cmdCount = 0;
    /**
     * The arrays are parallel: index i across all of them forms one command. Each add method
     * writes only the fields its kind reads, so other fields in a reused slot keep values from
     * earlier commands.
     */
    static short[] cmdSrcX = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdSrcY = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdSrcW = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdSrcH = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdX = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdY = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdWidth = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdHeight = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdCornerW = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdCornerH = new short[COMMAND_QUEUE_SIZE];
    /**
     * Every add method stores a level here, but drawCommand does not read it.
     */
    static short[] cmdLayer = new short[COMMAND_QUEUE_SIZE];
    static short[] cmdImageId = new short[COMMAND_QUEUE_SIZE];
    static int[] cmdAnchor = new int[COMMAND_QUEUE_SIZE];
    static byte[] cmdTransform = new byte[COMMAND_QUEUE_SIZE];
    static boolean[] cmdFilled = new boolean[COMMAND_QUEUE_SIZE];
    static int[] cmdColor = new int[COMMAND_QUEUE_SIZE];
    static String[] cmdText = new String[COMMAND_QUEUE_SIZE];
    /**
     * Selects the branch in drawCommand. addText stores whatever type it is given, and only
     * OP_TEXT is drawn as text.
     */
    static byte[] cmdOpcode = new byte[COMMAND_QUEUE_SIZE];
    /**
     * OP_ROUND_RECT and OP_ARC also read cmdCornerW and cmdCornerH, which only addRoundPrimitive
     * writes.
     */
    public static final byte OP_ROUND_RECT = 0; // 圆角矩形
    public static final byte OP_RECT = 1; // 矩形
    public static final byte OP_ARC = 2; // 圆弧
    public static final byte OP_LINE = 3; // 线段
    public static final byte OP_TEXT = 4; // 文本
    public static final byte OP_SPRITE = 5; // 图片

    // 绘制层级常量
    public static final byte LEVEL_15 = 15;
    /**
     * Values 0 to 15 that callers pass as level. They end up only in cmdLayer.
     */
    public static final byte LEVEL_14 = 14;
    public static final byte LEVEL_13 = 13;
    public static final byte LEVEL_12 = 12;
    public static final byte LEVEL_11 = 11;
    public static final byte LEVEL_10 = 10;
    public static final byte LEVEL_09 = 9;
    public static final byte LEVEL_08 = 8;
    public static final byte LEVEL_07 = 7;
    public static final byte LEVEL_06 = 6;
    public static final byte LEVEL_05 = 5;
    public static final byte LEVEL_04 = 4;
    public static final byte LEVEL_03 = 3;
    public static final byte LEVEL_02 = 2;
    public static final byte LEVEL_01 = 1;
    public static final byte LEVEL_00 = 0;

    /**
     * 地图包图片名称表
     */
    public static final String[] MAP_NAME_TABLE = { "0", // index 0
            "1", // index 1
            "10", // index 2
            "11", // index 3
            "12", // index 4
            "13", // index 5
            "14", // index 6
            "15", // index 7
            "16", // index 8
            "17", // index 9
            "18", // index 10
            "19", // index 11
            "2", // index 12
            "20", // index 13
            "3", // index 14
            "37", // index 15
            "4", // index 16
            "5", // index 17
            "6", // index 18
            "7", // index 19
            "8", // index 20
            "9", // index 21

    };

    /**
     * Named labels for the first four readMapData cases; cases 4 to 21 use literals.
     */
    public static final byte MAP_SLOT_0 = 0;
    public static final byte MAP_SLOT_1 = 1;
    public static final byte MAP_SLOT_2 = 2;
    public static final byte MAP_SLOT_3 = 3;

    /**
     * Piece values 0 to 21 match the 22 positions of MAP_NAME_TABLE.
     */
    public static final byte MAP_PIECE_00 = 0;
    public static final byte MAP_PIECE_01 = 1;
    public static final byte MAP_PIECE_02 = 2;
    public static final byte MAP_PIECE_03 = 3;
    public static final byte MAP_PIECE_04 = 4;
    public static final byte MAP_PIECE_05 = 5;
    public static final byte MAP_PIECE_06 = 6;
    public static final byte MAP_PIECE_07 = 7;
    public static final byte MAP_PIECE_08 = 8;
    public static final byte MAP_PIECE_09 = 9;
    public static final byte MAP_PIECE_10 = 10;
    public static final byte MAP_PIECE_11 = 11;
    public static final byte MAP_PIECE_12 = 12;
    public static final byte MAP_PIECE_13 = 13;
    public static final byte MAP_PIECE_14 = 14;
    public static final byte MAP_PIECE_15 = 15;
    public static final byte MAP_PIECE_16 = 16;
    public static final byte MAP_PIECE_17 = 17;
    public static final byte MAP_PIECE_18 = 18;
    public static final byte MAP_PIECE_19 = 19;
    public static final byte MAP_PIECE_20 = 20;
    public static final byte MAP_PIECE_21 = 21;

    /**
     * 将带圆角参数的图形命令加入队列
     * 
     * @param type 命令类型
     * @param x X 坐标
     * @param y Y 坐标
     * @param w 宽度
     * @param h 高度
     * @param cornerW 圆角宽度（圆弧时为起始角度）
     * @param cornerH 圆角高度（圆弧时为角度跨度）
     * @param filled 是否填充
     * @param anchor 锚点方式
     * @param color 颜色
     * @param level 绘制层级
     */
    public static void addRoundPrimitive(byte type, int x, int y, int w, int h, int cornerW, int cornerH, boolean filled, int anchor, int color, int level) {
        // 避免不必要的绘制
        if (isInView(x, y, w, h, anchor)) {
            // 命令类型
            cmdOpcode[cmdIndex] = type;
            // 记录坐标参数
            cmdX[cmdIndex] = (short) x;
            // Every value is narrowed to short, so anything outside -32768 to 32767 wraps instead
            // of failing.
            cmdY[cmdIndex] = (short) y;
            // 记录尺寸信息
            cmdWidth[cmdIndex] = (short) w;
            cmdHeight[cmdIndex] = (short) h;
            // 圆角参数设置
            cmdCornerW[cmdIndex] = (short) cornerW;
            // For OP_ARC, drawCommand passes these two values to fillArc or drawArc as the start
            // angle and the arc angle, in degrees.
            cmdCornerH[cmdIndex] = (short) cornerH;
            cmdFilled[cmdIndex] = filled;
            // 设置锚点位置
            cmdAnchor[cmdIndex] = anchor;
            // 存储颜色属性
            cmdColor[cmdIndex] = color;
            // 记录绘制层级
            cmdLayer[cmdIndex] = (short) level;
            // The slot is recorded and the index advanced only after every field is written, so a
            // culled call leaves the queue unchanged.
            advanceCmdIndex();
        }
    }

    /**
     * This method writes no corner values. If it is used with OP_ROUND_RECT or OP_ARC, those draws
     * take whatever corners the slot last held.
     */
    public static void addFillPrimitive(byte type, int x, int y, int w, int h, boolean filled, int anchor, int color, int level) {
        if (isInView(x, y, w, h, anchor)) {
            cmdOpcode[cmdIndex] = type;
            cmdX[cmdIndex] = (short) x;
            cmdY[cmdIndex] = (short) y;
            cmdWidth[cmdIndex] = (short) w;
            cmdHeight[cmdIndex] = (short) h;
            cmdAnchor[cmdIndex] = anchor;
            cmdColor[cmdIndex] = color;
            cmdFilled[cmdIndex] = filled;
            cmdLayer[cmdIndex] = (short) level;
            advanceCmdIndex();
        }
    }

    /**
     * This method does not write cmdFilled. An OP_RECT queued here is drawn filled or outlined
     * according to the value the slot held from an earlier command.
     */
    public static void addRectPrimitive(byte type, int x, int y, int w, int h, int anchor, int color, int level) {
        if (isInView(x, y, w, h, anchor)) {
            // 类型
            cmdOpcode[cmdIndex] = type;
            // 设置X坐标
            cmdX[cmdIndex] = (short) x;
            // 设置Y坐标
            cmdY[cmdIndex] = (short) y;
            // 宽度
            cmdWidth[cmdIndex] = (short) w;
            // 高度
            cmdHeight[cmdIndex] = (short) h;
            // 设置锚点对齐方式
            cmdAnchor[cmdIndex] = anchor;
            // 存储颜色属性
            cmdColor[cmdIndex] = color;
            // 存储绘制层级
            cmdLayer[cmdIndex] = (short) level;
            // 前进到下一个命令槽
            advanceCmdIndex();
        }
    }

    /**
     * 加入整张图片的绘制命令
     * 
     * @param imageId 图片ID，当ID大于等于100时，使用图片组缓存中的图片
     * @param x 绘制位置 X 轴
     * @param y 绘制位置 Y 轴
     * @param anchor 锚点方式
     * @param transform 图片翻转方式
     * @param level 绘制层级
     */
    public static void addImageCmd(int imageId, int x, int y, int anchor, byte transform, int level) {
        // The image is fetched before culling because its size is needed for the test. Queuing an
        // off-screen image therefore still loads it into imageCache, and a null image throws
        // NullPointerException at getWidth.
        Image image;

        // 根据ID范围获取对应图片
        if (imageId >= 100) {
            // 从图片组缓存获取图片
            image = getGroupImage(imageId);
        } else {
            // 使用图片表获取图片
            image = getCachedImage((byte) imageId);
        }

        // 源区域为整张图片
        int w = image.getWidth();
        int h = image.getHeight();

        if (isInView(x, y, w, h, anchor)) {
            // 设置图片ID
            cmdImageId[cmdIndex] = (short) imageId;
            // 设置绘制位置
            cmdX[cmdIndex] = (short) x;
            cmdY[cmdIndex] = (short) y;
            // The source region is the whole image, starting at (0, 0).
            cmdSrcX[cmdIndex] = 0;
            cmdSrcY[cmdIndex] = 0;
            cmdSrcW[cmdIndex] = (short) w;
            cmdSrcH[cmdIndex] = (short) h;
            // 设置锚点位置
            cmdAnchor[cmdIndex] = anchor;
            // 设置图片变换方式
            cmdTransform[cmdIndex] = transform;
            // 记录绘制层级
            cmdLayer[cmdIndex] = (short) level;
            // 类型为图片
            cmdOpcode[cmdIndex] = OP_SPRITE;
            // 前进到下一个命令索引
            advanceCmdIndex();
        }
    }

    /**
     * The caller supplies the source rectangle, so no image is fetched here. The image is only
     * loaded when drawImageAligned draws the slot.
     */
    public static void addImageRegionCmd(int imageId, int x, int y, int srcX, int srcY, int srcW, int srcH, int anchor, byte transform, int level) {
        if (isInView(x, y, srcW, srcH, anchor)) {
            cmdImageId[cmdIndex] = (short) imageId;
            cmdX[cmdIndex] = (short) x;
            cmdY[cmdIndex] = (short) y;
            cmdSrcX[cmdIndex] = (short) srcX;
            cmdSrcY[cmdIndex] = (short) srcY;
            cmdSrcW[cmdIndex] = (short) srcW;
            cmdSrcH[cmdIndex] = (short) srcH;
            cmdAnchor[cmdIndex] = anchor;
            cmdTransform[cmdIndex] = transform;
            cmdLayer[cmdIndex] = (short) level;
            cmdOpcode[cmdIndex] = OP_SPRITE;
            advanceCmdIndex();
        }
    }

    public static void addImageBytesCmd(int imageId, int x, int y, byte[] imageIndex, int anchor, byte transform, int level) {
        // The region is read as {x, y, width, height}. Byte entries limit each value to -128 to
        // 127.
        if (isInView(x, y, imageIndex[2], imageIndex[3], anchor)) {
            // 设置图片ID
            cmdImageId[cmdIndex] = (short) imageId;
            // 设置绘制位置
            cmdX[cmdIndex] = (short) x;
            cmdY[cmdIndex] = (short) y;
            // 设置源图片区域为指定区域
            cmdSrcX[cmdIndex] = (short) imageIndex[0];
            cmdSrcY[cmdIndex] = (short) imageIndex[1];
            cmdSrcW[cmdIndex] = (short) imageIndex[2];
            cmdSrcH[cmdIndex] = (short) imageIndex[3];
            // 设置锚点位置
            cmdAnchor[cmdIndex] = anchor;
            // 设置图片变换方式
            cmdTransform[cmdIndex] = transform;
            // 记录绘制层级
            cmdLayer[cmdIndex] = (short) level;
            // 设置类型为图片
            cmdOpcode[cmdIndex] = OP_SPRITE;
            // 前进到下一个命令索引
            advanceCmdIndex();
        }
    }

    /**
     * This overload takes short entries and stores them without a cast.
     */
    public static void addImageShortCmd(int imageId, int x, int y, short[] imageIndex, int anchor, byte transform, int level) {
        if (isInView(x, y, imageIndex[2], imageIndex[3], anchor)) {
            // 设置图片ID
            cmdImageId[cmdIndex] = (short) imageId;
            // 设置绘制位置
            cmdX[cmdIndex] = (short) x;
            cmdY[cmdIndex] = (short) y;
            // 设置源图片区域为指定区域
            cmdSrcX[cmdIndex] = imageIndex[0];
            cmdSrcY[cmdIndex] = imageIndex[1];
            cmdSrcW[cmdIndex] = imageIndex[2];
            cmdSrcH[cmdIndex] = imageIndex[3];
            // 设置锚点位置
            cmdAnchor[cmdIndex] = anchor;
            // 设置图片变换方式
            cmdTransform[cmdIndex] = transform;
            // 记录绘制层级
            cmdLayer[cmdIndex] = (short) level;
            // 设置类型为图片
            cmdOpcode[cmdIndex] = OP_SPRITE;
            // 前进到下一个命令索引
            advanceCmdIndex();
        }
    }

    /**
     * This overload narrows int entries to short, so values outside the short range wrap.
     */
    public static void addImageIntCmd(int imageId, int x, int y, int[] imageIndex, int anchor, byte transform, int level) {
        if (isInView(x, y, imageIndex[2], imageIndex[3], anchor)) {
            // 设置图片ID
            cmdImageId[cmdIndex] = (short) imageId;
            // 设置绘制位置
            cmdX[cmdIndex] = (short) x;
            cmdY[cmdIndex] = (short) y;
            // 设置源图片区域为指定区域
            cmdSrcX[cmdIndex] = (short) imageIndex[0];
            cmdSrcY[cmdIndex] = (short) imageIndex[1];
            cmdSrcW[cmdIndex] = (short) imageIndex[2];
            cmdSrcH[cmdIndex] = (short) imageIndex[3];
            // 设置锚点位置
            cmdAnchor[cmdIndex] = anchor;
            // 设置图片变换方式
            cmdTransform[cmdIndex] = transform;
            // 记录绘制层级
            cmdLayer[cmdIndex] = (short) level;
            // 设置类型为图片
            cmdOpcode[cmdIndex] = OP_SPRITE;
            // 前进到下一个命令索引
            advanceCmdIndex();
        }
    }

    /**
     * 将文本命令加入队列
     * 
     * @param type 类型
     * @param text 要绘制的文本内容
     * @param x 文本绘制的X坐标位置
     * @param y 文本绘制的Y坐标位置
     * @param anchor 文本的锚点位置（对齐方式）
     * @param color 文本颜色，0xffffff 时直接绘制白色，否则使用上下两色绘制
     * @param level 绘制层级
     */
    public static void addText(byte type, String text, int x, int y, int anchor, int color, int level) {
        // 要绘制的文本内容
        cmdText[cmdIndex] = text;
        // 设置当前命令的类型
        cmdOpcode[cmdIndex] = type;
        // 设置文本绘制的X坐标位置
        cmdX[cmdIndex] = (short) x;
        // 设置文本绘制的Y坐标位置
        cmdY[cmdIndex] = (short) y;
        // 设置文本的锚点位置，用于确定文本的对齐方式
        cmdAnchor[cmdIndex] = anchor;
        // 设置文本的前景色
        cmdColor[cmdIndex] = color;
        // 记录文本的绘制层次，用于确定文本与其他元素的叠放关系
        cmdLayer[cmdIndex] = (short) level;
        // Text never goes through isInView, so it is queued whatever its position and counts
        // against the 70 slots like any other command.
        advanceCmdIndex();
    }

    /**
     * 前进到下一个命令槽 记录命令
     */
    private static void advanceCmdIndex() {
        // 记录命令索引
        cmdHistory[cmdCount++] = cmdIndex;
        // 移动到下一个槽位
        cmdIndex++;
        // 达到队列最大容量时循环到起始位置
        if (cmdIndex == COMMAND_QUEUE_SIZE)
            cmdIndex = 0;
    }

    /**
     * 绘制命令
     * 
     * @param g 图形对象
     * @param i 要绘制的命令索引
     */
    public static void drawCommand(Graphics g, int i) {
        // An opcode outside 0 to 5 matches no case and draws nothing.
        switch (cmdOpcode[i]) {
        case OP_ROUND_RECT: // 圆角矩形
            // With any anchor other than LEFT|TOP, y is taken as the bottom edge. For example, y
            // 100 with height 20 gives a top of 80.
            int roundTop = cmdY[i];

            if (cmdAnchor[i] != ANCHOR_LEFT_TOP) { // 锚点不是左上角时 y 为底边
                roundTop = cmdY[i] - cmdHeight[i];
            }
            g.setColor(cmdColor[i]);

            if (cmdFilled[i]) {
                // 填充圆角矩形到画布
                g.fillRoundRect(cmdX[i], roundTop, cmdWidth[i], cmdHeight[i], cmdCornerW[i], cmdCornerH[i]);
            } else {
                // 绘制圆角矩形的描边到画布
                g.drawRoundRect(cmdX[i], roundTop, cmdWidth[i], cmdHeight[i], cmdCornerW[i], cmdCornerH[i]);
            }
            break;
        case OP_RECT: // 矩形
            int rectTop = cmdY[i];

            if (cmdAnchor[i] != ANCHOR_LEFT_TOP) { // 锚点不是左上角时 y 为底边
                rectTop = cmdY[i] - cmdHeight[i];
            }
            g.setColor(cmdColor[i]);

            if (cmdFilled[i]) {
                // 填充矩形到画布
                g.fillRect(cmdX[i], rectTop, cmdWidth[i], cmdHeight[i]);
            } else {
                g.drawRect(cmdX[i], rectTop, cmdWidth[i], cmdHeight[i]);
            }
            break;
        // The arc branch uses the same bottom-edge rule as the two rectangle branches above it.
        case OP_ARC: // 圆弧
            // 计算弧的Y坐标（考虑锚点）
            int arcTop = cmdY[i];
            // 如果锚点不是左上角，则调整Y坐标
            if (cmdAnchor[i] != (Graphics.LEFT | Graphics.TOP)) {
                // y 为底边
                arcTop = cmdY[i] - cmdHeight[i];
            }
            // 设置绘制颜色
            g.setColor(cmdColor[i]);
            // 根据是否填充选择不同的绘制方式
            if (cmdFilled[i]) {
                // 填充弧形到画布
                g.fillArc(cmdX[i], arcTop, cmdWidth[i], cmdHeight[i], cmdCornerW[i], cmdCornerH[i]);
            } else {
                // 绘制弧形到画布
                g.drawArc(cmdX[i], arcTop, cmdWidth[i], cmdHeight[i], cmdCornerW[i], cmdCornerH[i]);
            }
            break;
        // For a line, the width and height fields hold the second endpoint's coordinates, not a
        // size. The anchor is ignored.
        case OP_LINE: // 线段
            // 设置线段颜色
            g.setColor(cmdColor[i]);
            // 绘制线段
            g.drawLine(cmdX[i], cmdY[i], cmdWidth[i], cmdHeight[i]);
            break;
        case OP_TEXT: // 文本
            // The text branch passes the stored color through unchanged, so 0xffffff draws plain
            // white and any other value draws the two-color style.
            drawOutlinedText(g, cmdText[i], cmdX[i], cmdY[i], cmdAnchor[i], cmdColor[i]);
            break;
        case OP_SPRITE: // 图片
            // The sprite branch only forwards the slot; image lookup, flipping and clipping all
            // happen in drawImageAligned.
            drawImageAligned(g, cmdImageId[i], cmdX[i], cmdY[i], cmdSrcX[i], cmdSrcY[i], cmdSrcW[i], cmdSrcH[i], cmdAnchor[i], cmdTransform[i]);
            break;
        }
    }

    /**
     * 绘制对齐的图片
     * 
     * @param g 图形上下文
     * @param imageId 图片ID
     * @param x 基准显示位置X坐标
     * @param y 基准显示位置Y坐标
     * @param imageX 图片源数据的左上角X坐标
     * @param imageY 图片源数据的左上角Y坐标
     * @param imageW 图片源数据的宽度
     * @param imageH 图片源数据的高度
     * @param anchor 锚点位置，决定图片相对于基准坐标的对齐方式
     * @param orientation 图片方向，用于图片的翻转操作
     */
    public static void drawImageAligned(Graphics g, int imageId, int x, int y, int imageX, int imageY, int imageW, int imageH, int anchor, int orientation) {
        // The id rule is the same as in addImageCmd: 100 and above read a group slot, lower ids
        // read imageCache and load it on a miss.
        Image image;

        // 根据ID范围获取对应图片
        if (imageId >= 100) {
            // 从图片组缓存获取图片
            image = getGroupImage(imageId);
        } else {
            // 使用图片表获取图片
            image = getCachedImage((byte) imageId);
        }

        // 翻转方式，翻转时同时换算源区域坐标
        int direct = 0;

        // When the image is flipped, the source rectangle is mirrored so the same region stays
        // selected. For example, with width 64, imageX 16 and imageW 16, horizontal flipping gives
        // imageX = 64 - 32 = 32. An orientation other than 1 to 3 draws unflipped.
        switch (orientation) {
        case 1:
            direct = DirectGraphics.FLIP_HORIZONTAL;
            imageX = image.getWidth() - (imageX + imageW);
            break;
        case 2:
            direct = DirectGraphics.FLIP_VERTICAL;
            imageY = image.getHeight() - (imageY + imageH);
            break;
        case 3:
            direct = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
            imageX = image.getWidth() - (imageX + imageW);
            imageY = image.getHeight() - (imageY + imageH);
            break;
        }

        // 获取扩展图形对象以支持翻转绘制
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Each case clips to the destination rectangle and draws the whole image offset so the
        // source region's corner sits at the clip corner. Only the region shows. With an unlisted
        // anchor nothing is drawn, but the clip below is still reset.
        switch (anchor) {
        case Graphics.VCENTER | Graphics.HCENTER:
            // Halving is done with an unsigned shift. For example, with x 64 and imageW 16 the
            // clip starts at 56; with imageX 32 the image is drawn at 64 - 32 - 8 = 24, which puts
            // source pixel 32 at screen 56.
            g.setClip(x - (imageW >>> 1), y - (imageH >>> 1), imageW, imageH);
            dg.drawImage(image, 
                x - imageX - (imageW >>> 1), // X轴偏移
                y - imageY - (imageH >>> 1), // Y轴偏移
                Graphics.TOP | Graphics.LEFT, direct);
            break;
        case Graphics.TOP | Graphics.HCENTER: // 顶部居中对齐
            g.setClip(x - (imageW >>> 1), y, imageW, imageH);
            dg.drawImage(image, 
                x - imageX - (imageW >>> 1), // X轴偏移
                y - imageY, // Y轴偏移
                Graphics.TOP | Graphics.LEFT, direct);
            break;
        case Graphics.LEFT | Graphics.TOP: // 左上角对齐
            g.setClip(x, y, imageW, imageH);
            dg.drawImage(image, 
                x - imageX, // X轴偏移
                y - imageY, // Y轴偏移
                Graphics.TOP | Graphics.LEFT, direct);
            break;
        case Graphics.LEFT | Graphics.BOTTOM: // 左下角对齐
            // Here y is the bottom edge, so both the clip and the image are moved up by imageH.
            g.setClip(x, y - imageH, imageW, imageH);
            dg.drawImage(image, 
                x - imageX, // X轴偏移
                y - imageY - imageH, // Y轴偏移
                Graphics.TOP | Graphics.LEFT, direct);
            break;
        }

        // 恢复屏幕裁剪区域
        g.setClip(TileMap.scrollX, TileMap.scrollY, 128, 128);
    }

    /**
     * 判断给定区域是否在可视区域内
     * 
     * @param x 区域的X坐标
     * @param y 区域的Y坐标
     * @param w 区域的宽度
     * @param h 区域的高度
     * @param anchor 锚点位置，决定区域相对于坐标的对齐方式
     * @return boolean 如果区域在可视区域内返回true，否则返回false
     */
    public static final boolean isInView(int x, int y, int w, int h, int anchor) {
        // Coordinates are made relative to the scroll position and tested against the 128-pixel
        // window. Any anchor other than the two cases returns false.
        switch (anchor) {
        case Graphics.LEFT | Graphics.TOP:
            // Partial overlap counts as visible. For example, with scrollX 0, x -10 and w 16, -10
            // > -16 passes. x 128 fails because the bound is strict.
            if ((x - TileMap.scrollX) > (-w) && (x - TileMap.scrollX) < 128
             && (y - TileMap.scrollY) > (-h) && (y - TileMap.scrollY) < 128) {
                return true;
            }
            break;
        case Graphics.LEFT | Graphics.BOTTOM:
            // The test runs on the bottom edge. It passes from just below the window's top up to h
            // rows past its bottom. For example, with h 16, a relative y of 140 passes because 140
            // < 144, and the top edge at 124 is on screen.
            if ((x - TileMap.scrollX) > (-w) && (x - TileMap.scrollX) < 128
             && (y - TileMap.scrollY) > 0    && (y - TileMap.scrollY) < 128 + h) {
                return true;
            }
            break;
        }

        return false;
    }

    /**
     * 判断两个矩形是否重叠，坐标为左下角
     * 
     * @param x1 第一个矩形左边的X坐标
     * @param y1 第一个矩形底边的Y坐标
     * @param w1 第一个矩形的宽度
     * @param h1 第一个矩形的高度
     * @param x2 第二个矩形左边的X坐标
     * @param y2 第二个矩形底边的Y坐标
     * @param w2 第二个矩形的宽度
     * @param h2 第二个矩形的高度
     * @return boolean 如果两个矩形重叠返回true，否则返回false
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // 换算为顶边坐标
        y1 = y1 - h1;
        // The comparisons use <=, so rectangles that only touch at an edge count as overlapping.
        // For example, {0, 10, 5, 10} has top 0 and {5, 20, 5, 5} has top 15: the x test passes,
        // but 15 <= 10 fails, so the result is false.
        y2 = y2 - h2;
        // 判断两个矩形是否存在重叠区域
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    public static boolean isBitSet(short value, byte index) {
        // Shift binds tighter than the bitwise and. For example, value 6 (binary 110) with index 1
        // gives 6 >> 1 = 3, and 3 & 1 = 1, so the result is true.
        return (value >> index & 1) == 1;
    }

}
