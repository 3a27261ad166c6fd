package unnamed;

/**
 * Fixed game tables and texts.
 */
public final class Tables {
    /** The help text. */
    public static final String TITLE = "【操作说明】|方向键:移动、选择|确定键/5键:确认、对话|右软键:返回|左软键:打开菜单|*键:战斗中自动战斗|#键:战斗中自动撤退||【游戏说明】|在大地上行走会遇到敌人,打败敌人可以获得经验、金钱和物品。|与人物对话推进剧情,商店可以买卖物品,存档点可以记录进度。";
    public static final String[] MAIN_ITEMS = {"开始游戏", "继续游戏", "声音设置", "网络设置", "游戏帮助", "更多游戏", "退出游戏"};
    /** The column each main-menu row opens: slots 1, help 2, volume 3, network 4. */
    public static final int[] MAIN_ACTIONS = {-1, 1, 3, 4, 2, -1, -1};
    /** The action each main-menu row runs: 1 new game, 2 continue, 3 sound, 9 help, 10 more games, 11 exit. */
    public static final int[] ACTION_CODES = {1, 2, 3, 0, 9, 10, 11};
    /** The "more games" address. */
    public static final String FEATURE_ID = "http://localhost/more-games";

    /**
     * Per template number less one: the start level, then eight values a level: experience to
     * the next level, then the gains of max HP, max MP, attack, magic, defence, stat 12 and speed.
     */
    public static final int[][] levelTable = {
        {1, 20, 0, 0, 0, 0, 0, 0, 0, 40, 12, 4, 2, 2, 1, 1, 1, 70, 12, 4, 2, 2, 1, 1, 1,
            120, 14, 5, 3, 2, 2, 1, 1, 200, 14, 5, 3, 3, 2, 1, 1},
        {1, 20, 0, 0, 0, 0, 0, 0, 0, 40, 10, 6, 1, 3, 1, 1, 1, 70, 10, 6, 1, 3, 1, 1, 1,
            120, 11, 7, 2, 3, 1, 1, 1, 200, 11, 7, 2, 4, 2, 1, 1},
        {1, 10, 0, 0, 0, 0, 0, 0, 0},
        {1, 10, 0, 0, 0, 0, 0, 0, 0},
        {1, 10, 0, 0, 0, 0, 0, 0, 0},
        {1, 10, 0, 0, 0, 0, 0, 0, 0},
        {1, 10, 0, 0, 0, 0, 0, 0, 0},
        {1, 10, 0, 0, 0, 0, 0, 0, 0},
        {1, 10, 0, 0, 0, 0, 0, 0, 0},
        {1, 10, 0, 0, 0, 0, 0, 0, 0},
        {2, 30, 0, 0, 0, 0, 0, 0, 0},
        {3, 50, 0, 0, 0, 0, 0, 0, 0}};
    /** Per template number: pairs of level and the skill learned at it. */
    public static final short[][] skillLearn = {{}, {2, 202, 3, 203}, {2, 212}, {}, {}, {}, {}, {}, {},
        {}, {}, {}, {}};
    /**
     * Items given when the revive offer is taken: BattleScreen then uses item 5 on the fallen
     * party, so item 5 must be a revive-all item (kind 3).
     */
    public static final int[] reviveItems = {5};
    public static final int[] reviveCounts = {1};
    public static final String[] payTexts = {
        "特别功能:战斗失败时全员复活并补满状态。",
        "解除等级上限后可以继续升级。",
        "开启双倍经验,战斗获得的经验加倍。",
        "支付失败,功能未开启。",
        "购买金钱上限,可以携带更多金钱。",
        "金钱上限已提高。",
        "金钱已达上限,超出部分无法携带。",
        "双倍经验已开启。",
        "解除一级上限。", "解除二级上限。", "解除三级上限。"};
    /** Texts that "say -2" shows by index. */
    public static final String[] lines = {"欢迎来到这个世界。", "小心前方的敌人。"};
    public static final String part = "1";
    public static final boolean altKeys = false;
    public static final boolean limitEnabled = false;
    public static final int limitAmount = 30;

    private Tables() {
    }
}
