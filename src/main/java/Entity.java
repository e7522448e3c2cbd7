/**
 * Abstract base for game entities. It holds their shared public state: horizontal position, size,
 * velocity, health, animation frame, timer, direction, spawn point, layer and a raw byte array. It
 * leaves reset and update for each subclass to define. Every field is public and mutable, so other
 * classes read and write the state directly. The two hooks onEvent and onStatus do nothing here
 * and only act where a subclass overrides them.
 */
public abstract class Entity {

    // --------------------------------- 生物类型
    public static final byte ENTITY_TYPE_00 = 0;
    /**
     * Type codes run from 0 to 33 but no constant is defined for 8 or 16. They are plain bytes, so
     * nothing here limits which value a caller uses.
     */
    public static final byte ENTITY_TYPE_01 = 1;
    public static final byte ENTITY_TYPE_02 = 2;
    public static final byte ENTITY_TYPE_03 = 3;
    public static final byte ENTITY_TYPE_04 = 4;
    public static final byte ENTITY_TYPE_05 = 5;
    public static final byte ENTITY_TYPE_06 = 6;
    public static final byte ENTITY_TYPE_07 = 7;
    public static final byte ENTITY_TYPE_09 = 9;
    public static final byte ENTITY_TYPE_10 = 10;
    public static final byte ENTITY_TYPE_11 = 11;
    public static final byte ENTITY_TYPE_12 = 12;
    public static final byte ENTITY_TYPE_13 = 13;
    public static final byte ENTITY_TYPE_14 = 14;
    public static final byte ENTITY_TYPE_15 = 15;
    public static final byte ENTITY_TYPE_17 = 17;
    public static final byte ENTITY_TYPE_18 = 18;
    public static final byte ENTITY_TYPE_19 = 19;
    public static final byte ENTITY_TYPE_20 = 20;
    public static final byte ENTITY_TYPE_21 = 21;
    public static final byte ENTITY_TYPE_22 = 22;
    public static final byte ENTITY_TYPE_23 = 23;
    public static final byte ENTITY_TYPE_24 = 24;
    public static final byte ENTITY_TYPE_25 = 25;
    public static final byte ENTITY_TYPE_26 = 26;
    public static final byte ENTITY_TYPE_27 = 27;
    public static final byte ENTITY_TYPE_28 = 28;
    public static final byte ENTITY_TYPE_29 = 29;
    public static final byte ENTITY_TYPE_30 = 30;
    public static final byte ENTITY_TYPE_31 = 31;
    public static final byte ENTITY_TYPE_32 = 32;
    public static final byte ENTITY_TYPE_33 = 33;

    /**
     * Only active and paused are given explicit initial values. Every other field starts at Java's
     * zero default, and data starts as null, until a subclass or its reset assigns it.
     */
    public boolean active = false; // 进行中
    public short posX; // x 轴位置
    public byte state; // 生物状态
    public short width; // 宽度
    public short height; // 高度
    public short velX; // x 轴速度
    public short velY; // y 轴速度
    public short health; // 生命值
    public short frame; // 动画帧数
    public boolean paused = false; // 是否暂停生物
    public short maxHealth; // 最大生命值
    public short timer; // 定时器
    public boolean onGround; // 是否落地
    public byte direction; // 生物方向
    public int id; // 生物 ID
    public byte[] data; // 生物数据
    public short originX; // 出生点 X 坐标
    public short originY; // 出生点 Y 坐标
    public byte layer; // 层级

    public abstract void reset();

    public abstract void update();

    /**
     * Both hook bodies are empty, so calling onEvent or onStatus on a subclass that does not
     * override them has no effect.
     */
    public void onEvent(int eventType) {

    }

    public void onStatus(byte b) {

    }

}
