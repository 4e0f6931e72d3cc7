/**
 * 游戏监听
 */
public interface GameListener {
    /**
     * 基础计时
     */
    long BASE_TIMER = 80;
    /**
     * 屏幕宽度
     */
    int SCREEN_WIDTH = 240;
    /**
     * 屏幕高度
     */
    int SCREEN_HEIGHT = 320;
    /**
     * 瓦片大小
     */
    int TILE_SIZE = 8;
    /**
     * 数字按键
     */
    byte KEY_0 = '0';
    /**
     * KEY_1 to KEY_9 hold digit character codes, so each equals KEY_0 plus its digit: KEY_5 is '0'
     * + 5 = 53.
     */
    byte KEY_1 = '1';
    byte KEY_2 = '2';
    byte KEY_3 = '3';
    byte KEY_4 = '4';
    byte KEY_5 = '5';
    byte KEY_6 = '6';
    byte KEY_7 = '7';
    byte KEY_8 = '8';
    byte KEY_9 = '9';
    /**
     * 方位按键
     */
    byte KEY_UP = -1;
    /**
     * The direction and fire codes are negative, so none can equal a positive digit key code; they
     * step down by one from KEY_UP.
     */
    byte KEY_DOWN = -2;
    byte KEY_LEFT = -3;
    byte KEY_RIGHT = -4;
    byte KEY_FIRE = -5;
    /**
     * 软键
     */
    byte KEY_SOFT_LEFT = -6;
    /**
     * The soft keys continue that sequence after KEY_FIRE's -5.
     */
    byte KEY_SOFT_RIGHT = -7;
    /**
     * 类型编号
     */
    byte TYPE_0 = 0;
    /**
     * Each type number equals its suffix, so TYPE_n is simply n.
     */
    byte TYPE_1 = 1;
    byte TYPE_2 = 2;
    byte TYPE_3 = 3;
    byte TYPE_4 = 4;
    byte TYPE_5 = 5;
    byte TYPE_6 = 6;
    byte TYPE_7 = 7;
    byte TYPE_8 = 8;
    byte TYPE_9 = 9;
    byte TYPE_10 = 10;
    byte TYPE_11 = 11;
    byte TYPE_12 = 12;
    byte TYPE_13 = 13;
    byte TYPE_14 = 14;
    byte TYPE_15 = 15;
    byte TYPE_16 = 16;
    byte TYPE_17 = 17;
    byte TYPE_18 = 18;
    /**
     * TYPE_19 is the largest, giving twenty contiguous values, 0 to 19.
     */
    byte TYPE_19 = 19;
}
