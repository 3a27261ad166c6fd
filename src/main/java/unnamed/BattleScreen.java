/*
 * Runs one turn-based battle as a scene. Units join through addUnit before onActiveChanged(true),
 * which places them on the position tables and loads art, effect data and music. Each update()
 * frame first works through banner messages, text boxes, scripts and the event log, then picks the
 * actor with the highest action value. That actor's action comes from its skill table, the command
 * menu, auto mode or a flee roll, and moves phase through 1–3 (attack, skill, item) to 4 (settle)
 * and back to 0. processTurn plays the effect steps and applies results, and paint draws
 * everything using the state/tick cues those steps set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗场景。
 */
public final class BattleScreen extends Scene {

	// 画面特效状态及其计时
	private int state, tick;

	// 道具菜单使用的物品种类
	private static final short[] itemKinds = { 0, 1, 2, 3, 4, 5 };

	/**
	 * Parsed with Integer.parseInt to build the backdrop sprite id 2000 + value, so it must hold a
	 * number before activation and while the backdrop is redrawn.
	 */
	public String stageId;

	// 首帧需要载入背景资源
	private boolean backgroundPending = true;

	// A text box was shown on the last frame: it typed into the buffer that keeps the backdrop.
	private boolean textShown;

	// 待显示的脚本消息
	public RingBuffer pendingScripts = new RingBuffer(20);

	// 结算时待显示的消息
	public RingBuffer pendingCommands = new RingBuffer(20);

	// 参战单位
	private RingBuffer units = new RingBuffer(10);
	/**
	 * Count of non-ally units still able to act: addUnit raises it, the recount in update lowers
	 * or raises it as units fall, hide or recover, and a successful flee forces it to 0.
	 */
	private int enemyCount;
	/**
	 * Same count for the isAlly side; both counts feed pickUnitIndex and the confusion roll, so
	 * they must match the living, unhidden units.
	 */
	private int allyCount;

	// 命令菜单各列的内容（主命令/招式/物品/目标）
	private Vector attackList = new Vector(), skillList = new Vector(), itemList = new Vector(),
			escapeList = new Vector();

	// 招式与物品定义列表
	private Vector itemDefs;

	// 菜单行 Y 坐标
	private final short menuY;

	// 命令菜单
	private CommandMenu commandMenu = null;

	/**
	 * Only used to centre the command ring vertically in drawOverlay.
	 */
	private int panelHeight = 52;

	// 站位坐标表
	private int[] enemyPositions = null, allyPositions = null;

	// 当前操作单位
	private Combatant activeUnit;

	// 当前行动单位
	private Combatant currentActor;

	// 是否已逃跑
	private boolean fled;

	// 是否处于结算结束阶段
	private boolean resultPending;

	/**
	 * 0 = choosing, 1 = attack, 2 = skill, 3 = item (the resultKind passed to chooseTargets), 4 =
	 * settling after effects, 5 = a backfire animation set by selectNextActor.
	 */
	private int phase;

	// 当前招式或物品 ID
	private int selectedItemId;

	// 顶部提示消息队列
	private RingBuffer messageQueue = new RingBuffer(30);

	// 底部事件日志
	private RingBuffer eventLog = new RingBuffer(20);

	// 顶部状态文本
	private String banner;

	// 本次行动作用到的单位
	private Vector selectedUnits = new Vector(4);

	// 每个目标的命中结果。0=未命中；1=命中；2、3=暴击
	private int[] actions = new int[4];

	// 战斗结束后恢复的背景音乐
	private String savedMusic;

	// 每名队员各菜单列记住的光标行
	private int[][] damageTable;

	// 背景震动偏移，成对的 x、y
	private static byte[] directionOffsets = new byte[] { -2, -2, 2, -2, -2, 2, 2, -2, 0, 0 };

	// 当前效果段：frameId,direction,x,y,layer 每 5 字节一组
	private byte[] effectScript;

	/**
	 * Origin mode from Strings.getEffectOrigin: 0 anchors effect records to the first target and
	 * offsets the draw layer by that target's layer; anything else uses fixed per-side anchors.
	 */
	private int effectFrame;

	/**
	 * With effectKind 0 and origin 0, effects are placed at the target's position plus its move
	 * target, raised by half its body height.
	 */
	private int effectKind;

	// 顶部消息剩余显示帧数
	private int pendingTicks;

	/**
	 * Frame counter that resetPhase clears; the pointer arrow, HP blink, target marks and the
	 * log's continue arrow all animate from it.
	 */
	private int animTick;

	// 当前效果段序号
	private int effectStep;

	// 命令菜单出现前的等待帧数
	private int selectionCursor;

	// 是否需要在脚本消息结束后重放背景音乐
	private boolean bgmPlaying;

	// 全屏闪烁标志
	private boolean screenFlash;

	// 背景填充色编号
	private int flashColorId;

	// 单位显示模式：0=全部，1=隐藏行动者，2=隐藏行动者一方
	private int viewMode;

	// 0=手动，1=自动战斗，2=自动撤退
	private int autoMode;

	// 全灭后复活事件的进度
	private int turnCounter;

	// 升级事件槽位，-1 表示无
	private int targetSlot = -1;

	// 战斗开始时双方的单位数，用于计算站位
	private int startAllyCount, startEnemyCount;

	// 当前行动动画计时
	private int actionTicks;

	// 主命令文字
	private static String[] menuLabels = null;

	// 已载入的效果资源
	private RingBuffer loadedSpriteIds = new RingBuffer(20);

	/**
	 * Filter handed to GameData.collectSkills whenever the skill list in itemDefs is rebuilt.
	 */
	private short[] skillFilter = new short[] { 26 };

	// 是否绘制命令菜单
	private boolean showCommandMenu = true;

	// 待分配的经验值
	private int pendingExp = 0;

	// 描述文字滚动起始字符
	private int textIndex = 0;

	// 描述文字滚动偏移
	private int textScroll = 0;

	// 描述文字是否静止显示
	private boolean textActive = false;

	/**
	 * Frames since the description text was restarted; it stays still until this reaches 2 * FPS.
	 */
	private int textTimer = 0;

	/**
	 * Top edge of the bottom log panel, set 8 px above menuY in the constructor.
	 */
	private int menuBottom; // 菜单区域顶边

	// 效果资源是否已载入
	private boolean effectPending = false;

	/**
	 * Builds the four-column command menu and the stand-position tables from the screen size,
	 * leaving an 80 px strip on the left for the party panel.
	 */
	public BattleScreen(StoryEngine engine) {
		super(engine);
		// Assigned to the static field on every construction, so the latest instance's labels are
		// the ones shared.
		menuLabels = new String[] { "\u653b\u51fb", "\u62db\u5f0f", "\u7269\u54c1", "\u9003\u8dd1" };
		// Places the first menu row three text lines above the bottom edge with a small margin.
		menuY = (short) (Metrics.SCREEN_H - 3 * Metrics.LINE_HEIGHT - 10 + 2);
		menuBottom = menuY - 8;
		int[][] gridLayout = new int[][] { { 34, 4, 0, 1, 1, 8, menuY, 0 },
				{ Metrics.SCREEN_W - 10 - 18 - 80, 3, 0, 1, 0, 91, menuY, 31 },
				{ Metrics.SCREEN_W - 10 - 18 - 80, 3, 0, 1, 0, 91, menuY, 31 }, { 127, 3, 0, 1, 0, 125, menuY, 0 } };
		commandMenu = new CommandMenu(
				new Vector[] { attackList, skillList, itemList, escapeList }, gridLayout);
		// The ints line up with how update reads selected.kind as the next column: the first row
		// opens the target column 3, the next two rows columns 1 and 2, and the last row has none
		// (-1).
		RandomUtil.fillMenu(attackList, menuLabels, null, new int[] { 3, 1, 2, -1 });
		// Steps are scaled from a 240×220 layout to the area right of the panel; e.g. SCREEN_W 240
		// gives 32 * 160 / 240 = 21 px.
		int enemyStepX = 32 * (Metrics.SCREEN_W - 80) / 240;
		int enemyStepY = 46 * Metrics.SCREEN_H / 220;
		int allyStepX = 28 * (Metrics.SCREEN_W - 80) / 240;
		int allyStepY = 46 * Metrics.SCREEN_H / 220;
		// Each table holds x,y pairs for layouts of one, two and three units, and the block for n
		// units starts at n*n - n: 0 for one, 2 for two, 6 for three, twelve ints in all.
		enemyPositions = new int[] { enemyStepX + 33 - 23 + 80, 194 - enemyStepY - 11,
				33 + enemyStepX * 2 + 80, 194 - enemyStepY * 2,
				113, 194,
				33 + enemyStepX * 2 + 80, 194 - enemyStepY * 2,
				enemyStepX + 33 - 23 + 80, 194 - enemyStepY - 11,
				113, 194 };
		// The isAlly side is placed from enemyPositions and the other side from this table (see
		// onActiveChanged), so the names of the two tables do not match the side they serve.
		allyPositions = new int[] { Metrics.SCREEN_W - 30 - allyStepX + 23, allyStepY + 122 + 10,
				Metrics.SCREEN_W - 30, 122,
				Metrics.SCREEN_W - 30 - allyStepX * 2, 122 + (allyStepY << 1),
				Metrics.SCREEN_W - 30, 122,
				Metrics.SCREEN_W - 30 - allyStepX + 23, allyStepY + 122 + 10,
				Metrics.SCREEN_W - 30 - allyStepX * 2, 122 + (allyStepY << 1) };
	}

	/**
	 * Activation loads everything the battle needs and lays out the units; deactivation releases
	 * sprites and clears the battle so the scene can be reused.
	 */
	public final void onActiveChanged(boolean active) {
		if (active) {
			// The music playing before the fight is kept so deactivation can resume it.
			savedMusic = Music.current();
			Music.stop();
		}

		if (active) {
			GameData.sprite(2000 + Integer.parseInt(stageId));
			// effect.bin is read only once; later battles reuse Strings.effectData.
			if (Strings.effectData == null) {
				SaveManager.openResource("/", "effect.bin");
				Strings.loadEffects(SaveManager.data);
				SaveManager.closeResource();
			}
			System.gc();
			// Held until settlement is finished; update lowers busyCount again once the result is
			// settled and the log is empty.
			canvas.busyCount++;
			// Remembered cursor rows, indexed by position in canvas.players and by menu column.
			damageTable = new int[4][5];
			resetPhase(0, 0);
			messageQueue.clear();
			eventLog.clear();
			turnCounter = 0;

			int allyIndex = 0, enemyIndex = 0;
			int viewOffset;
			for (int i = 0; i < units.size; i++) {
				Combatant u = (Combatant) units.peekAt(i);
				if (u.isAlly) {
					// n*n - n picks the block for the current number of units on this side, and
					// each slot adds 2; e.g. with two units, slot 1 reads the pair at 2 + 2 = 4.
					viewOffset = allyCount * allyCount - allyCount + allyIndex * 2;
					u.view.slot = allyIndex;

					// With two units the second is moved to layer 2, leaving layer 1 empty; a lone
					// unit is forced onto layer 1, so it always sits on the middle layer.
					if (allyCount == 2 && allyIndex == 1)
						allyIndex++;
					u.view.layer = allyIndex++;
					if (allyCount == 1)
						u.view.layer = 1;

					u.view.setPosition(enemyPositions[viewOffset], enemyPositions[viewOffset + 1]);
					eventLog.push(u.name + "\u51fa\u73b0");
				} else {
					viewOffset = enemyCount * enemyCount - enemyCount + enemyIndex * 2;
					u.view.slot = enemyIndex;

					if (enemyCount == 2 && enemyIndex == 1)
						enemyIndex++;
					u.view.layer = enemyIndex++;
					if (enemyCount == 1)
						u.view.layer = 1;

					u.view.setPosition(allyPositions[viewOffset], allyPositions[viewOffset + 1]);
				}
				// Resets status timers and fills the action value (stat 10, slot 4) to its total
				// so the first selectNextActor starts from full values.
				u.updateStatusTimers(true);
				u.setStat(10, 4, u.getStatTotal(10), true);
			}
			screenFlash = false;
			// Counts at the start are kept because the live counts drop as units fall, while
			// chooseTargets still needs the layout that was actually used.
			startAllyCount = allyCount;
			startEnemyCount = enemyCount;
			autoMode = 0;
			banner = null;

			itemDefs = new Vector();

			// itemDefs lists items of the kinds in itemKinds followed by every player's skills;
			// menu entries refer into it by refIndex.
			GameData.collectItems(itemKinds, itemDefs);
			for (int i = 0; i < canvas.players.size(); i++) {
				Combatant m = (Combatant) canvas.players.elementAt(i);
				GameData.collectSkills(m.skillIds, itemDefs, skillFilter);
			}
		} else {
			releaseEffectSprites();
			GameData.releaseSprite(2000 + Integer.parseInt(stageId));
			stageId = null;
			System.gc();

			itemDefs.removeAllElements();

			pendingScripts.clear();
			pendingCommands.clear();
			units.clear();
			enemyCount = allyCount = 0;
			fled = false;
			resultPending = false;
			banner = null;
		}

		// Forces the backdrop to be drawn into the buffer again on the next paint.
		backgroundPending = true;
		for (int i = 0; i < units.size; i++) {
			Combatant m = (Combatant) units.peekAt(i);

			if (active) {
				GameData.sprite(m.bodySpriteId);
			} else {
				GameData.releaseSprite(m.bodySpriteId);
				GameData.releaseSprite(3000 + m.bodySpriteId + 20);
			}
			System.gc();

		}
		if (active) {
			// In fights with fightX 1 one track plays; otherwise track 1 starts and bgmPlaying
			// asks update to restart it once the pending scripts are gone.
			if (canvas.fightX == 1) {
				Music.play("2.mid", -1);

				bgmPlaying = false;
			} else {
				Music.play("1.mid", -1);
				bgmPlaying = true;
			}
		} else {
			if (savedMusic != null) {
				Music.play(savedMusic, -1);
			} else {
				Music.stop();
			}
		}
	}

	/**
	 * Also clears activeUnit, so after chooseTargets (which ends here) only currentActor still
	 * names the actor for phases 1–4.
	 */
	private void resetPhase(int newPhase, int itemId) {
		phase = newPhase;
		selectedItemId = itemId;
		activeUnit = null;
		animTick = 0;
	}

	/**
	 * Restarting tick makes the shake in paint begin at its first offset pair.
	 */
	private void setState(int i) {
		state = i;
		tick = 0;
	}

	/**
	 * 添加成员到战斗
	 */
	public final void addUnit(Combatant m) {
		// flags becomes the unit's index in units and works as its id for targets (chooseTargets
		// compares target with flags).
		m.flags = units.size;
		if (m.isAlly)
			allyCount++;
		else
			enemyCount++;
		m.canAct = true;
		m.hidden = false;
		units.push(m);
	}

	/**
	 * 用符合阵营与存活状态的单位填充目标列表
	 */
	private void fillMenu(Vector v, boolean ally, boolean dead) {
		// refIndex is the unit's index in units; dead selects fallen units for revive items;
		// hidden units never appear.
		v.removeAllElements();
		for (int i = 0; i < units.size; i++) {
			Combatant m = (Combatant) units.peekAt(i);
			if (m.isAlly != ally || m.dead != dead || m.hidden)
				continue;

			MenuEntry e = new MenuEntry(m.name, "", 0);
			e.refIndex = i;
			v.addElement(e);
		}
	}

	/**
	 * 随机选择一方的一个存活单位
	 */
	private int pickUnitIndex(boolean ally) {
		// Picks the n-th living, unhidden unit of a side; if the side count does not match the
		// units found, no match is made and the exception below is thrown.
		int n = ally ? allyCount : enemyCount;
		int pick = RandomUtil.next(n), cnt = 0;
		for (int i = 0; i < units.size; i++) {
			Combatant m = (Combatant) units.peekAt(i);
			if (m.isAlly == ally && !m.hidden && !m.dead) {
				if (cnt++ == pick)
					return m.flags;
			}
		}
		throw new RuntimeException();
	}

	/**
	 * Position in canvas.players, used as the row of damageTable; -1 when the unit is not a
	 * player.
	 */
	private int indexOfUnit(Combatant unit) {
		for (int i = 0; i < canvas.players.size(); i++) {
			if (canvas.players.elementAt(i) == unit)
				return i;
		}
		return -1;
	}

	/**
	 * 确定行动目标和命中结果，并设置行动者的移动位置。
	 * target 为 -1 表示行动者一方全体，-2 表示对方全体。
	 */
	private void chooseTargets(int resultKind, int target, boolean dead, int itemId, boolean partyScoped) {
		viewMode = 0;
		selectedUnits.removeAllElements();

		ItemData item = GameData.getItem(itemId);
		// Skill and item actions show their name in the banner queue; attacks show nothing.
		switch (resultKind) {
		case 2:
			messageQueue.push(item.name);
			break;
		case 3:
			messageQueue.push(item.name);
			break;
		}
		for (int i = 0; i < units.size; i++) {
			Combatant m = (Combatant) units.peekAt(i);

			// -1 picks everyone on the actor's side, -2 everyone on the other side, and any other
			// value the one unit whose flags matches.
			boolean selected = (target == -1 && activeUnit.isAlly == m.isAlly)
					|| (target == -2 && activeUnit.isAlly != m.isAlly) || target == m.flags
					|| (target == m.flags && partyScoped && activeUnit.isAlly == m.isAlly);

			if (!selected || m.dead != dead || m.hidden)
				continue;

			selectedUnits.addElement(m);

			int idx = selectedUnits.size() - 1;

			if (resultKind == 1) {
				// 普通攻击的命中判定
				int v = m.getStatTotal(12);
				if (resultKind == 1) {
					if (RandomUtil.next(100) > v) {
						// Critical chance is stat 11 of the actor; a crit is stored as 3 for an
						// isAlly actor and 2 otherwise, and processTurn plays a different
						// animation for values of 2 or more.
						if (resultKind == 1 && RandomUtil.next(100) < activeUnit.getStatTotal(11)) {
							// 暴击
							actions[idx] = activeUnit.isAlly ? 3 : 2;
						} else {
							actions[idx] = 1;
						}
					} else {
						// 闪避
						actions[idx] = 0;

						m.view.play(3);
					}

				} else {
					if (item.kind >= 24 && RandomUtil.next(100) <= v) {
						actions[idx] = 0;
					} else {
						actions[idx] = 1;
					}
				}
			} else {
				actions[idx] = 1;
			}
		}
		activeUnit.view.action = resultKind;

		if (resultKind == 1) {
			// 攻击时移动到目标身旁
			int dx = activeUnit.isAlly ? -22 : 22;
			int dy = activeUnit.isAlly ? 22 : -22;

			// An isAlly attacker moves beside its first target. partyScoped means the target is on
			// its own side, so that side's table gives the target's spot; e.g. two units at start
			// and target slot 1 give v = 4 - 2 + 2 = 4.
			Combatant target1 = (Combatant) selectedUnits.elementAt(0);
			int v;
			if (activeUnit.isAlly) {
				if (partyScoped) {
					v = startAllyCount * startAllyCount - startAllyCount + 2 * target1.view.slot;
					activeUnit.view.targetX = enemyPositions[v] - 20;
					activeUnit.view.targetY = enemyPositions[v + 1] + dy;
				} else {
					v = startEnemyCount * startEnemyCount - startEnemyCount + 2 * target1.view.slot;
					activeUnit.view.targetX = allyPositions[v] - 50;
					activeUnit.view.targetY = allyPositions[v + 1] + dx;
				}
			} else {
				// Attackers on the other side stay where they are.
				activeUnit.view.targetX = activeUnit.view.x;
				activeUnit.view.targetY = activeUnit.view.y;
			}
		} else {
			// 施法时在原位稍向前移动
			int dx = activeUnit.isAlly ? 12 : 8;
			int dy = activeUnit.isAlly ? 12 : 8;
			if (activeUnit.isAlly) {
				// A caster steps forward from its own start slot: 12 px for isAlly actors, 8 px
				// for the other side.
				int v = startAllyCount * startAllyCount - startAllyCount + 2 * activeUnit.view.slot;
				activeUnit.view.targetX = enemyPositions[v] + dx;
				activeUnit.view.targetY = enemyPositions[v + 1] + dy;
			} else {
				int v = startEnemyCount * startEnemyCount - startEnemyCount + 2 * activeUnit.view.slot;
				activeUnit.view.targetX = allyPositions[v] - dx;
				activeUnit.view.targetY = allyPositions[v + 1] - dy;
			}
		}

		resetPhase(resultKind, itemId);
	}

	/**
	 * Advances the battle by one frame. Each gate returns early, so only one kind of pending work
	 * (banner, text, script, log, result) runs per frame before any turn logic.
	 */
	public final void update() {
		animTick++;

		textTimer++;

		// 自动战斗开关
		if (eventLog.size == 0 && pendingScripts.size == 0) {
			if (Keys.isPressed(8)) {
				Keys.reset();
				autoMode = (autoMode == 0) ? 1 : 0;
				banner = null;
			}
			if (Keys.isPressed(9)) {
				Keys.reset();
				autoMode = (autoMode == 0) ? 2 : 0;
				banner = null;
			}
		}

		// 顶部消息队列（每条显示 10 帧）
		if (messageQueue.size > 0 && pendingTicks == 0) {
			pendingTicks = 10;
			banner = (String) messageQueue.pop();
		}
		if (pendingTicks > 0) {
			if (--pendingTicks == 0)
				banner = null;
			return;
		}

		if (!canvas.isTextFinished())
			return;

		// Scripts wait for the log to be empty and are shown one per frame through the canvas text
		// box.
		if (eventLog.size == 0 && pendingScripts.size > 0) {
			canvas.showMessage(-1, 0, (String) pendingScripts.pop(), null, false);
			return;
		}

		if (bgmPlaying && pendingScripts.size == 0) {
			bgmPlaying = false;
			Music.play("1.mid", -1);
		}

		// 事件日志优先显示，按键一次翻过 3 条
		if (eventLog.size > 0) {
			if (Keys.isPressed(6)) {
				Keys.reset();
				for (int j = 0; j < 3 && eventLog.size > 0; j++)
					eventLog.pop();
			}
			return;
		}

		// After the outcome is settled and read, control goes back to the canvas by lowering
		// busyCount.
		if (resultPending && eventLog.size == 0) {
			canvas.busyCount--;
			return;
		}

		// Runs between actions: recount the sides, then either pick the next actor or handle the
		// end of the battle.
		if (activeUnit == null && phase == 0) {
			// 按死亡、离场状态更新双方可行动数
			for (int i = 0; i < units.size; i++) {
				Combatant u = (Combatant) units.peekAt(i);
				// A dead or hidden unit stops counting; a living, unhidden unit that had stopped
				// counts again. Only isAlly units also toggle their view.
				if (u.canAct && (u.dead || u.hidden)) {
					u.canAct = false;
					if (u.isAlly) {
						u.view.visible = false;
						allyCount--;
					} else {
						enemyCount--;
					}
				}
				if (!u.dead && !u.canAct && !u.hidden) {
					u.canAct = true;
					if (u.isAlly) {
						u.view.visible = true;
						allyCount++;
					} else {
						enemyCount++;
					}
				}
			}

			if (enemyCount > 0 && allyCount > 0) {
				selectNextActor();
				return;
			}

			// 全灭时的复活事件
			boolean intervened = false;
			// When the non-ally side is wiped out (not by fleeing), a revive event can run:
			// turnCounter 1 waits for the canvas to go idle, then grants the revive items,
			// rebuilds itemDefs and uses item 5 as an item action on all fallen units of the first
			// player's side.
			if (enemyCount == 0 && !fled && canvas.fightZ == 1 && SkillRules.isEnabled((byte) 5)
					&& SkillRules.isUnlocked((byte) 5, 0)) {
				if (turnCounter == 0) {
					turnCounter = 1;
					if (!SkillRules.isActive((byte) 5, 0)) {
						int[] fields = { 0 };
						canvas.startCostEvent(5, fields);
					}
					intervened = true;
				} else if (turnCounter == 1) {
					if (canvas.isIdle()) {
						turnCounter = 0;
						if (canvas.costPending || SkillRules.isActive((byte) 5, 0)) {
							// activeUnit must be set here because chooseTargets picks the side for
							// target -1 from it.
							activeUnit = (Combatant) canvas.players.elementAt(0);
							autoMode = 0;
							banner = null;
							for (int gs = 0; gs < Tables.reviveItems.length; gs++) {
								GameData.addItemCount(Tables.reviveItems[gs], Tables.reviveCounts[gs]);
							}
							GameData.collectItems(itemKinds, itemDefs);
							for (int gs = 0; gs < canvas.players.size(); gs++) {
								Combatant m = (Combatant) canvas.players.elementAt(gs);
								GameData.collectSkills(m.skillIds, itemDefs, skillFilter);
							}
							chooseTargets(3, -1, true, 5, false);
							intervened = true;
						}
					} else {
						intervened = true;
					}
				}
			}
			if (intervened)
				return;

			// 战斗结算
			if (resultPending)
				return;
			// Settlement messages are shown one per frame, before experience is applied.
			if (pendingCommands.size > 0) {
				canvas.showMessage(-1, 0, (String) pendingCommands.pop(), null, false);
				return;
			}
			// Experience is applied on a frame after the totals were logged; it is skipped when
			// targetSlot names a level rule that is not active.
			if (pendingExp > 0) {
				if (targetSlot < 0 || SkillRules.isActive((byte) 0, targetSlot)) {
					// 分配经验并检查升级与习得招式
					Vector learned = new Vector();
					for (int i = 0; i < units.size; i++) {
						learned.removeAllElements();
						Combatant m = (Combatant) units.peekAt(i);
						// The loop stops at the first isAlly unit, so only the non-ally units
						// placed before it in units receive experience.
						if (m.isAlly)
							break;
						int[] li = Tables.levelTable[m.templateId - 1];
						// Level cap from the template's table: li[0] + (length - 1) / 8 - 1; e.g.
						// li[0] = 1 and length 33 give 1 + 4 - 1 = 4.
						int statsLen = li[0] + (li.length - 1) / 8;
						int maxLevel = statsLen - 1;
						int lv = m.getStat(0, 0);
						if (lv < maxLevel) {
							m.setStat(1, 4, pendingExp, false);

							// A level-up entry is logged only when experience reaches the
							// threshold and learnSkills reports success; each skill it returns is
							// granted and logged.
							if (m.getStat(1, 4) >= m.getStat(1, 0) && m.learnSkills(lv + 1, learned)) {
								eventLog.push(m.name + "(\u7b49\u7ea7\u63d0\u5347");
								for (int j = 0; j < learned.size(); j++) {
									int sid = ((Integer) learned.elementAt(j)).intValue();
									ItemData skillDef = GameData.getItem(sid);
									canvas.setSkill(m.templateId, true, sid);
									eventLog.push("\u9886\u609f(" + skillDef.name);
								}
							}
						}
					}
				}
				resultPending = true;
				pendingExp = 0;
				return;
			}
			// Chooses the stage command to queue; the queue is cleared first only when the
			// non-ally side was wiped and fightZ is nonzero.
			if (!fled && enemyCount <= 0 && canvas.fightZ != 0) {
				if (!fled && enemyCount == 0) {
					canvas.clearQueue();
					canvas.queueCommands(new String[] { "stage", String.valueOf(0), String.valueOf(2) }, true);
					resultPending = true;
				}
			} else {
				canvas.queueCommands(new String[] { "stage", String.valueOf(4), "0" }, true);
			}
			if (fled) {
				canvas.result = 0;
				eventLog.push("\u9003\u79bb\u6218\u6597");
				resultPending = true;
			} else if (enemyCount > 0) {
				canvas.result = 1;
				eventLog.push(Strings.getText(Strings.victoryText));
				Music.play("3.mid", 1);
				int totalExp = 0, totalGold = 0;
				IntList drops = new IntList(20);
				targetSlot = 0;

				// 统计经验、金钱和掉落
				for (int i = 0; i < units.size; i++) {
					Combatant m = (Combatant) units.peekAt(i);
					if (m.isAlly && !m.hidden) {
						int change = m.getStat(1, 0);
						// Rule 2 or 7 scales experience by its percent amount; e.g. 120 exp at 150
						// gives 180. Rule 2 also doubles the gold below.
						if (SkillRules.isActive((byte) 2, 0)) {
							totalExp += change * SkillRules.amountOf(2, 0) / 100;
						} else if (SkillRules.isActive((byte) 7, 0)) {
							totalExp += change * SkillRules.amountOf(7, 0) / 100;
						} else {
							totalExp += change;
						}
						totalGold += m.getStat(18, 0);
						// sprites holds pairs of item id and percent chance; each pair is rolled
						// once per defeated unit.
						for (int j = 0; m.sprites != null && j < m.sprites.length; j += 2) {
							int p = RandomUtil.next(100);
							if (p < m.sprites[j + 1]) {
								drops.add(m.sprites[j]);
							}
						}
					}
				}
				eventLog.push("\u83b7\u5f97\u7ecf\u9a8c" + totalExp);
				pendingExp = totalExp;

				if (SkillRules.isActive((byte) 2, 0)) {
					totalGold <<= 1;
				}
				boolean needPick = false;
				Vector candidate = new Vector();
				// Scans non-ally units for level caps. A matching rule replaces the cap and stores
				// its slot in targetSlot. The first unit at its cap stops the scan, and needPick
				// is set only if that cap came from a rule. A unit below its cap sets targetSlot
				// back to -1.
				for (int i = 0; i < units.size; i++) {
					candidate.removeAllElements();
					Combatant m = (Combatant) units.peekAt(i);
					if (!m.isAlly) {
						int lv = m.getStat(0, 0);
						int[] li = Tables.levelTable[m.templateId - 1];
						int statsLen = li[0] + (li.length - 1) / 8;
						int maxLevel = statsLen - 1;
						boolean skip = false;
						int si = SkillRules.find(0, -1, lv, 2);
						if (si != -1) {
							maxLevel = SkillRules.amountOf(0, si);
							skip = true;
							targetSlot = si;
						}
						if (lv >= maxLevel) {
							if (skip)
								needPick = true;
							break;
						}
						targetSlot = -1;
					}
				}
				eventLog.push("\u83b7\u5f97\u91d1\u94b1" + totalGold);

				int added = canvas.addMoney(totalGold, true, false);
				for (int j = 0; j < drops.size; j++) {
					ItemData it = GameData.getItem(drops.get(j));
					eventLog.push("\u83b7\u5f97(" + it.name);
					// Items already at 99 are not added; the log says so instead.
					if (it.count >= 99) {
						eventLog.push("\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650");
					} else {
						GameData.addItemCount(it.id, 1);
					}
				}

				// A rule-capped unit starts cost event 0 for that slot; otherwise a successful
				// addMoney (not -1) starts cost event 1 with the gold.
				if (needPick) {
					int[] define = { targetSlot };
					canvas.startCostEvent(0, define);
				} else if (added != -1) {
					int[] define = { 0, totalGold };
					canvas.startCostEvent(1, define);
				}
				// With no experience to apply the result is final now; otherwise the experience
				// branch above finishes it on a later frame.
				if (pendingExp == 0)
					resultPending = true;
			} else {
				canvas.result = 0;
				eventLog.push(Strings.getText(Strings.defeatText));
				resultPending = true;
			}
			currentActor = null;
			return;
		}

		int actionId = 0;
		boolean effectFinished = true;
		showCommandMenu = false;

		// Chooses or plays the action for the current phase; actionId is nonzero only while an
		// effect should play.
		turn: switch (phase) {
		case 0:
			// A confused actor (status 15) attacks a random other living unit; the count excludes
			// itself, and partyScoped marks a target on its own side.
			if (activeUnit != null && activeUnit.isStatusActive(15)) {
				// 混乱：随机攻击任一其他存活单位
				Combatant curr = activeUnit;
				int cnt = 0;
				int csel = RandomUtil.next(allyCount + enemyCount - 1);
				for (int i = 0; i < units.size; i++) {
					Combatant m = (Combatant) units.peekAt(i);
					if (m.flags == curr.flags || m.hidden || m.dead)
						continue;
					if (cnt++ == csel) {

						int target = m.flags;
						int resultKind = 1;

						chooseTargets(resultKind, target, false, 0, m.isAlly == activeUnit.isAlly);
						break turn;
					}
				}
				throw new RuntimeException();
			}
			// isAlly actors act from their skill table. In fights with fightX 1 they first roll
			// stat 13 to leave the battle.
			if (activeUnit != null && activeUnit.isAlly) {
				// 电脑控制单位按招式表行动
				Combatant actor = activeUnit;
				if (canvas.fightX == 1 && RandomUtil.next(100) < actor.getStatTotal(13)) {
					actor.hidden = true;
					messageQueue.push(actor.name + "\u9003\u8d70\u4e86");
					activeUnit = null;
					break;
				}
				short skill;
				// -1 leaves the battle. Any other negative -n picks one of the next n entries and
				// moves the cursor past them; e.g. {0, -2, 7, 9} with cursor 1 uses 7 or 9, and
				// the cursor ends at 0 after the wrap below.
				if ((skill = actor.skillIds[actor.skillCursor]) < 0) {
					if (skill == -1) {
						actor.hidden = true;
						messageQueue.push(actor.name + "\u9003\u8d70\u4e86");
						activeUnit = null;
						break;
					}
					// 负值表示从其后若干项中随机选一个
					int span = -skill;
					int pick = actor.skillCursor + RandomUtil.next(span) + 1;
					actor.skillCursor += span;
					skill = actor.skillIds[pick];
				}
				// Skill 0 is a plain attack on a random non-ally unit; skills are used only when
				// their cost params[2] fits stat 5 and otherwise fall back to that attack.
				int kind = skill == 0 ? 1 : 2;
				int target = pickUnitIndex(false);
				if (kind == 2) {
					ItemData def;
					if ((def = GameData.getItem(skill)).params[2] <= actor.getStat(5, 0)) {
						// Kinds below 22 affect the actor's own side and the rest the other side;
						// even kinds pick one random unit and odd kinds the whole side (-1 or -2).
						if (def.kind < 22) {
							target = def.kind % 2 == 0 ? pickUnitIndex(true) : -1;
						} else {
							target = def.kind % 2 == 0 ? pickUnitIndex(false) : -2;
						}
					} else {
						kind = 1;
					}
				}
				actor.skillCursor = ++actor.skillCursor % actor.skillIds.length;
				activeUnit = actor;
				chooseTargets(kind, target, false, skill, false);
				break;
			}
			// Non-ally actors are driven by the command menu, auto battle or auto retreat.
			if (activeUnit != null && !activeUnit.isAlly) {
				showCommandMenu = true;
				// selectionCursor counts three frames before the menu takes input; drawOverlay
				// also feeds it to the command ring.
				if (selectionCursor >= 3) {
					if (canvas.isTextFinished()) {
						if (autoMode == 0) {
							// 玩家通过命令菜单选择行动
							commandMenu.wrap = commandMenu.cursor == 0;
							int input = commandMenu.status();
							int column = commandMenu.cursor;
							int operation = commandMenu.get(column, (byte) 0);
							int row = commandMenu.get(column, (byte) 1);
							MenuEntry selected = commandMenu.itemAt(column);
							Combatant actor = activeUnit;
							switch (operation) {
							case 0:
								if (input == 2) {
									switch (row) {
									case 0:
										fillMenu(escapeList, true, false);
										break;
									case 1:
										// An actor with no skills sets nextStep to 1 instead of
										// filling a skill list.
										if (activeUnit.skillIds.length < 1) {
											commandMenu.nextStep = 1;
											break;
										}
										RandomUtil.fillSkillEntries(activeUnit.skillIds, itemDefs, skillList, 3);
										for (int i = 0; i < skillList.size(); i++) {
											MenuEntry entry = (MenuEntry) skillList.elementAt(i);
											ItemData def;
											// Skills costing more than the current stat 5 get kind
											// -1, so confirming them shows a message instead of
											// opening targets.
											if ((def = (ItemData) itemDefs.elementAt(entry.refIndex)).params[2]
													> activeUnit.getStat(5, 0)) {
												// 魔法值不足的招式置灰
												entry.kind = -1;
												entry.params[4] = 5693665;
											}
										}
										break;
									case 2:
										RandomUtil.fillOrder(itemKinds, itemDefs, itemList, 3);
										break;
									case 3:
										// A flee roll on stat 13 is possible only when fightX is
										// 1. Success zeroes enemyCount so the end-of-battle branch
										// runs as a flee; the actor's turn ends either way.
										if (canvas.fightX == 1) {
											if (RandomUtil.next(100) < activeUnit.getStatTotal(13)) {
												fled = true;
												enemyCount = 0;
											} else {
												messageQueue.push("\u9003\u8dd1\u5931\u8d25");
											}
											activeUnit = null;
										}
										break;
									}
								}
								break;
							case 1:
							case 2:
								if (input == 2) {
									if (selected != null) {
										if (selected.kind != -1) {
											ItemData def = (ItemData) itemDefs.elementAt(selected.refIndex);
											// Skill kinds are offset by 20 from item kinds, so
											// both use the same rules: kind > 3 targets the isAlly
											// side, kinds 2 and 3 target fallen units, and odd
											// kinds mark the target column as all-targets.
											int kind = operation == 1 ? def.kind - 20 : def.kind;
											fillMenu(escapeList, kind > 3, kind == 2 || kind == 3);
											commandMenu.allTargets[commandMenu.cursor + 1] = def.kind % 2 > 0;
											if (escapeList.size() < 1) {
												commandMenu.nextStep = 1;
											}
										} else {
											canvas.showMessage(-1, 0, "\u9b54\u6cd5\u503c\u4e0d\u8db3", null, true);
										}
									}
								} else if (input == 1) {
									textScroll = 10;
									textIndex = 0;
									textActive = true;
									textTimer = 0;
								}
								break;
							case 3:
								if (input == 2) {
									// The row chosen in the main column tells which action the
									// target finishes: 0 attack, 1 skill (phase 2), 2 item (phase
									// 3).
									int source = commandMenu.get(0, (byte) 1);
									if (source == 0) {
										chooseTargets(1, ((Combatant) units.peekAt(selected.refIndex)).flags, false, 0,
												false);
									} else {
										MenuEntry chosen;
										if (source > 0 && (chosen = commandMenu.itemAt(column - 1)) != null) {
											ItemData def = (ItemData) itemDefs.elementAt(chosen.refIndex);
											int kind = source == 1 ? def.kind - 20 : def.kind;
											int target = ((Combatant) units.peekAt(selected.refIndex)).flags;
											// An odd kind hits the whole side the target is on
											// instead of the chosen unit.
											if (kind % 2 == 1) {
												target = kind > 3 ? -2 : -1;
											}
											chooseTargets(source == 2 ? 3 : 2, target, kind == 2 || kind == 3, def.id,
													false);
										}
									}
								}
								break;
							}
							// 记住每名队员在各列的光标位置
							if (input != 0) {
								int player = indexOfUnit(actor);
								if (input == 2) {
									int next;
									if ((next = selected.kind) < 0) {
										next = 0;
									}
									if (damageTable[player][operation] != row) {
										damageTable[player][operation] = row;
										commandMenu.set(next, 0);
									} else {
										commandMenu.set(next, damageTable[player][next]);
									}
								}
								if (input == 3) {
									damageTable[player][operation] = row;
								}
							}
							break turn;
						}
						// Auto battle attacks the first living isAlly unit in units order; the
						// exception fires only if none exists.
						if (autoMode == 1) {
							// 自动战斗：攻击第一个存活的对手
							int i = 0;
							while (true) {
								if (i >= units.size) {
									throw new RuntimeException();
								}
								Combatant m = (Combatant) units.peekAt(i);
								if (m.isAlly && !m.hidden && !m.dead) {
									chooseTargets(1, m.flags, false, 0, false);
									break;
								}
								i++;
							}
							break turn;
						}
						// Auto retreat: flee rolls happen only when fightX is 1; in other fights
						// the actor just waits.
						if (canvas.fightX == 1) {
							if (RandomUtil.next(100) < activeUnit.getStatTotal(13)) {
								fled = true;
								enemyCount = 0;
							} else {
								messageQueue.push("\u9003\u8dd1\u5931\u8d25");
							}
							activeUnit = null;
						}
					}
					break;
				}
				selectionCursor++;
			}
			break;
		case 1: {
			// The first attack frame sets actionTicks to 1 and rewinds the actor's animation;
			// processTurn counts the wind-up from there.
			if (actionTicks == 0) {
				actionTicks = 1;
				currentActor.view.frame = 0;
			}
			// Crit results (2 or 3) choose the second animation: 12 or 13 for isAlly actors,
			// templateId * 2 or + 1 for others, e.g. template 3 gives 6 or 7.
			boolean hit = actions[0] < 2;
			if (currentActor.isAlly)
				actionId = hit ? 12 : 13;
			else
				actionId = hit ? (currentActor.templateId << 1) : ((currentActor.templateId << 1) + 1);
			break;
		}
		case 2: {
			ItemData itemDef = GameData.getItem(selectedItemId);
			actionId = itemDef.params[1];
			break;
		}
		case 3: {
			ItemData item = GameData.getItem(selectedItemId);
			actionId = item.params[1];
			break;
		}
		// The backfire animation is played to its end. A unit left with HP (stat 3) at 0 or less
		// goes to settlement; otherwise it keeps activeUnit and takes its turn from phase 0.
		case 5:
			activeUnit.view.step();
			if (!activeUnit.view.isPlaying()) {
				if (activeUnit.getStat(3, 0) <= 0) {
					phase = 4;
					break;
				}
				phase = 0;
				selectionCursor = 0;
				showCommandMenu = true;
			}
			break;
		}
		if (actionId != 0) {
			effectFinished = processTurn(true, actionId);
		} else {
			// Outside an effect, the step counter is reset so the next action starts at its first
			// step.
			effectStep = 0;
		}

		// Any target whose view is still animating holds back settlement for this frame.
		for (int i = 0; i < selectedUnits.size(); i++) {
			Combatant m = (Combatant) selectedUnits.elementAt(i);
			if (!m.view.step())
				effectFinished = false;
		}

		// Settles the action: clears the shown HP/MP deltas, marks newly fallen units, queues
		// their message, and returns to choosing.
		if (phase == 4 && effectFinished) {
			// 行动结束，标记倒下的单位
			for (int i = 0; i < units.size; i++) {
				Combatant u = (Combatant) units.peekAt(i);
				u.mpDelta = 0;
				u.hpDelta = 0;
				if (u.getStat(3, 0) <= 0 && !u.dead) {
					u.dead = true;
					u.view.visible = false;
					if (u.isAlly)
						messageQueue.push(u.name + "\u88ab\u6d88\u706d");
					else
						messageQueue.push(u.name + "\u65e0\u6cd5\u6218\u6597");
				}
			}

			setState(0);
			resetPhase(0, 0);
			actionTicks = 0;
		}
	}

	/** Releases the effect sprites the last action loaded. */
	private void releaseEffectSprites() {
		// The stack holds the ids pushed by processTurn (effect id + 4000).
		while (loadedSpriteIds.size > 0)
			GameData.releaseSprite(((Integer) loadedSpriteIds.pop()).intValue());
	}

	/**
	 * 播放行动效果的下一段，全部播放完后结算行动。
	 */
	private boolean processTurn(boolean effectFinished, int actionId) {
		// 预先载入本次行动用到的效果资源
		if (effectStep == 0 && !effectPending) {
			// Each step row is 5-byte groups whose first byte is an effect sprite id, kept under
			// id + 4000. effectPending stops this from running again for the same action. Those the
			// last action loaded are released first.
			int actionId2 = actionId;
			releaseEffectSprites();
			int list = Strings.getEffectStepCount(actionId2);
			for (int i = 0; i < list; i++) {
				byte[] row = Strings.getEffectStep(actionId2, i);
				if (row == null)
					continue;
				for (int j = 0; j < row.length; j += 5) {
					byte id = row[j];
					if (!GameData.isSpriteLoaded(id + 4000)) {
						GameData.loadEffectSprite(id);
						loadedSpriteIds.push(new Integer(id + 4000));
					}
				}
			}
			effectPending = true;
		}

		// isAlly attackers wind up before the first step: actionTicks starts at 1, so with delay 7
		// the calls at ticks 2 to 6 wait, five frames.
		int delay = currentActor.isAlly ? 7 : 1;
		if (phase == 1 && ++actionTicks < delay)
			return effectFinished;

		// Past the last step the results are applied: the attack hit with its hit code, skill
		// effects, or the item.
		if (effectStep >= Strings.getEffectStepCount(actionId)) {
			switch (phase) {
			case 1:
				if (actions[0] > 0) {
					Combatant target = (Combatant) selectedUnits.elementAt(0);
					target.applyHit(currentActor, actions[0]);
					target.view.play(5);
				}
				currentActor.view.action = 0;
				break;
			case 2:
				applyItemEffects();
				currentActor.view.action = 7;
				break;
			case 3:
				applyTargetEffects();
				currentActor.view.action = 7;
				break;
			}
			// Clears activeUnit and the item id; clearing effectPending lets the next action
			// preload its sprites again.
			resetPhase(4, 0);
			effectPending = false;
		} else {
			effectFrame = Strings.getEffectOrigin(actionId);
			effectKind = Strings.getEffectKind(actionId);
			effectScript = Strings.getEffectStep(actionId, effectStep);

			// 正值为画面特效，负值为目标的受击动作
			int m = Strings.getEffectCue(actionId, effectStep);
			// Positive cues become a paint state (flash, shake, colour fill or view mode);
			// negative cues make hit targets play reaction -m and dodging targets reaction 4.
			if (m > 0) {
				setState(m);
			}

			if (m < 0) {
				for (int j = 0; j < selectedUnits.size(); j++) {
					Combatant target = (Combatant) selectedUnits.elementAt(j);
					if (actions[j] > 0) {
						target.view.play(-m);
					} else {
						// 闪避
						target.view.play(4);
					}
				}
			}
		}
		// Even the final call returns false; the true result only comes from update once the
		// targets' views stop.
		effectFinished = false;
		effectStep++;
		return effectFinished;
	}

	/**
	 * 选出行动值最高的单位行动；都为 0 时为所有单位重新充满行动值。
	 */
	private void selectNextActor() {
		Combatant actor;
		do {
			actor = (Combatant) units.peekAt(0);
			for (int i = 1; i < units.size; i++) {
				Combatant m = (Combatant) units.peekAt(i);
				if (m.dead || m.hidden)
					continue;
				if (m.getStat(10, 4) > actor.getStat(10, 4) || actor.dead || actor.hidden) {
					actor = m;
				}
			}
			// When the best value is 0, every unit is refilled to its total, its status timers are
			// ticked, and the scan repeats.
			if (actor.getStat(10, 4) == 0) {
				for (int i = 0; i < units.size; i++) {
					Combatant m = (Combatant) units.peekAt(i);
					m.setStat(10, 4, m.getStatTotal(10), true);
					m.updateStatusTimers(false);
				}
				actor = null;
			}
		} while (actor == null);

		// The chosen actor's value is spent so it waits for the next refill.
		actor.setStat(10, 4, 0, true);

		if (actor.isAlly) {
			try {
				// Short pause before isAlly actors move so their turn is visible.
				Thread.sleep(300L);
			} catch (Exception e) {
			}
			activeUnit = actor;
			// Status 14 on an unfrozen actor triggers applyBackfire and phase 5 instead of a
			// normal turn.
			if (activeUnit.isStatusActive(14) && !activeUnit.view.frozen) {
				activeUnit.applyBackfire(14);
				phase = 5;
			}
		} else {
			activeUnit = actor;
			// 恢复该队员上次的菜单光标
			commandMenu.reset();
			// Menu starts on the first column at the row this player last used.
			commandMenu.set(0, damageTable[indexOfUnit(activeUnit)][0]);

			if (activeUnit.isStatusActive(14) && !activeUnit.view.frozen) {
				activeUnit.applyBackfire(14);
				phase = 5;
			}
		}
		// Restarts the three-frame delay before the command menu takes input.
		selectionCursor = 0;
		currentActor = actor;
	}

	/**
	 * 对命中的目标施加招式效果，并扣除行动者的魔法值。
	 */
	private void applyItemEffects() {
		// Only targets with a hit result get the skill; the cost params[2] is taken from the
		// actor's stat 5 once, however many targets there are.
		ItemData item = GameData.getItem(selectedItemId);
		for (int i = 0; i < selectedUnits.size(); i++) {
			Combatant target = (Combatant) selectedUnits.elementAt(i);
			if (actions[i] > 0) {
				target.applySkill(currentActor, item);
				target.view.play(5);
			}
		}
		currentActor.setStat(5, 0, -item.params[2], false);
	}

	/**
	 * 对目标使用物品，并减少一个持有量。
	 */
	private void applyTargetEffects() {
		// Every selected target gets the item, but only one is taken from the stock per use.
		ItemData item = GameData.getItem(selectedItemId);
		for (int i = 0; i < selectedUnits.size(); i++) {
			Combatant target = (Combatant) selectedUnits.elementAt(i);
			target.applyItem(item);
			target.view.play(5);
		}
		GameData.addItemCount(item.id, -1);
	}

	/**
	 * 绘制当前效果段中属于指定层的帧。
	 */
	private void drawEffects(Graphics g, int layer) {
		if (effectScript == null)
			return;
		for (int i = effectScript.length / 5 - 1; i >= 0; i--) {
			if (effectScript[i * 5 + 4] != layer)
				continue;

			Combatant target = (Combatant) selectedUnits.elementAt(0);
			int x = effectScript[i * 5 + 2];
			int y = effectScript[i * 5 + 3] + 6;
			// Kind 0 with origin 0 adds both the target's position and its move target, raised by
			// half the body height. Other kinds use the move target if set, else the position, or
			// fixed anchors per side when origin is not 0.
			if (effectKind == 0) {
				Sprite body = GameData.sprite(target.bodySpriteId);
				if (effectFrame == 0) {
					x += target.view.x + target.view.targetX;
					y += target.view.y + target.view.targetY - body.height() / 2;
				}
			} else {
				if (effectFrame == 0) {
					if (target.view.targetX == 0 && target.view.targetY == 0) {
						x += target.view.x;
						y += target.view.y;
					} else {
						x += target.view.targetX;
						y += target.view.targetY;
					}
				} else {
					if (target.isAlly) {
						x += 200;
						y += 112;
					} else {
						x += Metrics.SCREEN_W - 120;
						y += 120;
					}
				}
			}

			Sprite sprite;
			if ((sprite = GameData.loadEffectSprite(effectScript[i * 5])) == null)
				continue;
			sprite.draw(g, effectScript[i * 5 + 1], x, y);
		}
	}

	/**
	 * 绘制指定层的单位；allies 为 false 时只绘制状态层。
	 */
	private void drawUnits(Graphics g, int layer, boolean allies) {
		for (int i = units.size - 1; i >= 0; i--) {
			Combatant m = (Combatant) units.peekAt(i);
			// viewMode 1 hides the current actor and 2 or more its whole side.
			if (m.view.layer != layer || (viewMode >= 2 && currentActor.isAlly == m.isAlly)
					|| (viewMode == 1 && m == currentActor)) {
				continue;
			}

			if (m.isAlly && allies) {
				m.view.paint(g);
			} else if (!m.isAlly && allies) {
				m.view.paint(g);

				// 当前操作单位头顶的指示箭头
				if (m == activeUnit && phase == 0) {
					Sprite arrow = GameData.sprite(GameData.SPR_POINTER);
					// The arrow cycles four frames, changing every 4 ticks; e.g. animTick 13 gives
					// frame 3.
					int frame = animTick / 4 % 4;
					int w = arrow.width() / 2;
					arrow.draw(g, frame, m.view.x + m.view.offsetX - w,
							m.view.y - m.view.offsetY - arrow.height() + 2);
				}
			}
		}

		for (int i = units.size - 1; i >= 0; i--) {
			Combatant m = (Combatant) units.peekAt(i);
			if ((viewMode >= 2 && currentActor.isAlly == m.isAlly) || (viewMode == 1 && m == currentActor))
				continue;
			m.view.paintStatus(g);
		}
	}

	/**
	 * 绘制战场背景
	 */
	private void drawBackground(Graphics g, int x, int y) {
		// 背景图画入缓冲一次，文本框用过缓冲后再画一次
		if (backgroundPending) {
			Sprite background = GameData.sprite(2000 + Integer.parseInt(stageId));
			if (background != null) {
				// The text box keeps the buffer shifted to its own place; the backdrop goes in unshifted.
				Graphics buffer = Draw.bufferGraphics;
				int shiftX = buffer.getTranslateX(), shiftY = buffer.getTranslateY();
				buffer.translate(-shiftX, -shiftY);
				Draw.clearRect(Draw.bufferGraphics, 0, 0, Draw.bufferWidth, Draw.bufferHeight);
				background.draw(Draw.bufferGraphics, x + 80, y);
				buffer.translate(shiftX, shiftY);

				GameData.releaseSprite(2000 + Integer.parseInt(stageId));
				System.gc();
			}
			backgroundPending = false;
		}

		g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
		Draw.copyBuffer(g, 80, 0, 80, 0, Metrics.SCREEN_W - 80, Metrics.SCREEN_H);
	}

	/**
	 * 绘制生命条。
	 */
	private static void drawBar(Graphics g, int cur, int max, int x, int y) {
		// cur and max are already in pixels; the bar is drawn at fixed x 81/82 whatever x is.
		g.setColor(3606022);
		g.drawRect(81, y - 1, max + 1, 3); // 边框
		g.setColor(10032652);
		g.fillRect(82, y, max, 2); // 底色
		g.setColor(15255650);
		g.fillRect(82, y, cur, 2); // 当前值
	}

	/**
	 * Draws the parts tied to the command menu: the command ring for item 0, the scrolling
	 * description for skill and item columns, and target marks and HP bars for the target column.
	 */
	public final boolean drawOverlay(Graphics g, int p2) {
		int column = commandMenu.cursor;
		int operation = commandMenu.get(column, (byte) 0);
		commandMenu.rowGap = 2;
		commandMenu.hPad = 5;
		commandMenu.vPad = 5;

		if (p2 == 0) {
			int offset = commandMenu.get(0, (byte) 1);
			Painter.drawCommandRing(g, selectionCursor, offset, (Metrics.SCREEN_W - 80 - 104) / 2 + 80,
					(Metrics.SCREEN_H - panelHeight - 111) / 2);
			return true;
		}

		if (operation == 2 || operation == 1) {
			Painter.fillPanel(g, 82, menuY - 2, Metrics.SCREEN_W - 83, Metrics.SCREEN_H, 0);
			MenuEntry e = commandMenu.itemAt(p2);
			if (e == null)
				return false;
			ItemData ssd = (ItemData) itemDefs.elementAt(e.refIndex);
			if (ssd != null) {
				Painter.drawTitleBar(g, 81, 0, Metrics.SCREEN_W - 81);

				// 描述先静止显示一段时间，然后滚动
				int textY = 1 + (20 - Metrics.FONT_H - 2) / 2;

				if (textActive) {
					Draw.drawText(ssd.description, Metrics.SCREEN_W - 80 - 16, 0, 1, g, 90, textY,
							Metrics.FONT);

					// The text stays still for two seconds of frames, then scrolls.
					if (textTimer >= (Metrics.FPS << 1))
						textActive = false;
				} else {
					// Every 5 ticks the text either moves its start one character (when the offset
					// is at 10) or slides left by CHAR_W + 3 until it reaches 10. Past the last
					// character it restarts from the right edge; e.g. CHAR_W 12 slides 15 px per
					// step.
					if (textTimer % 5 == 0) {
						if (textScroll == 10) {
							if (++textIndex >= ssd.description.length()) {
								textIndex = 0;
								textScroll = Metrics.SCREEN_W - 80 - 16 - Metrics.CHAR_W - 3;
							}
						} else {
							textScroll -= Metrics.CHAR_W + 3;
							if (textScroll <= 10) {
								textScroll = 10;
							}
						}
					}
					Draw.drawScrollingText(ssd.description, Metrics.SCREEN_W - 80 - 6 - textScroll, textIndex, 0, 1,
							g, textScroll + 80, textY, Metrics.FONT);
				}
			}

			return false;
		} else if (operation == 3) {
			MenuEntry e = commandMenu.itemAt(column);
			Combatant m = (Combatant) units.peekAt(e.refIndex);
			if (m == null)
				return false;
			// 标出被选中的目标
			int offset = commandMenu.get(column, (byte) 1);
			for (int i = 0; i < escapeList.size(); i++) {
				Sprite s;
				if (m.isAlly) {
					s = GameData.sprite(GameData.SPR_MARK_ENEMY);
				} else {
					s = GameData.sprite(GameData.SPR_MARK_HERO);
				}
				MenuEntry e2 = (MenuEntry) escapeList.elementAt(i);
				Combatant m2 = (Combatant) units.peekAt(e2.refIndex);
				// Marks every listed unit when the column targets all, otherwise only the row
				// under the cursor; marks beside isAlly units animate their frame, others move
				// sideways.
				if (commandMenu.allTargets[column] || i == offset) {
					Sprite sm = GameData.sprite(m2.bodySpriteId);
					int shift = m.isAlly ? 0 : animTick / 2 % 4;
					s.draw(g, m.isAlly ? animTick / 3 % 4 : 0,
							m.isAlly ? m2.view.x + shift : m2.view.x - 10 - s.width() - shift,
							m2.view.y - sm.height() / 2);
				}
			}
			g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);

			if (m.isAlly) {
				boolean all = commandMenu.allTargets[p2];
				String name = all ? "\u5168\u4f53\u6cd5\u672f" : m.name;
				Vector v = commandMenu.getItems(p2);
				int sq = Draw.textWidth("\u4e00\u4e8c\u4e09\u56db\u4e94") + 6;
				int barY = Metrics.LINE_HEIGHT + 4;

				Painter.drawTitleBar(g, 82, 1, sq - 3);

				Draw.drawText(name, 0, 0, 0, g, 85, 2, Metrics.FONT);

				if (all) {
					for (int i = 0; i < v.size(); i++) {
						MenuEntry entry = (MenuEntry) v.elementAt(i);
						Combatant enem = (Combatant) units.peekAt(entry.refIndex);
						int max = enem.getStat(2, 3);
						int cur = enem.getStat(3, 0);
						// Bars are scaled to width sq - 1; e.g. 50 of 200 HP with width 60 gives
						// 15 px.
						drawBar(g, cur * (sq - 1) / max, sq - 1, 82, barY + 1 + i * 5);
					}
				} else {
					int max = m.getStat(2, 3);
					int cur = m.getStat(3, 0);
					drawBar(g, cur * (sq - 1) / max, sq - 1, 82, barY + 1);
				}
				g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
			}
			return true;
		}
		return false;
	}

	public final boolean handleKey(int key) {
		// Reports true only when key equals the current menu column.
		if (commandMenu.cursor != key)
			return false;

		return true;
	}

	/**
	 * Applies paint-side states first, then draws backdrop, units and effects by layer, the party
	 * panel, banner, log, menu and one-frame flashes.
	 */
	public final void paint(Graphics g) {
		// 切换全屏闪烁
		if (state == 7 || state == 10 || state == 8 || state == 9) {
			screenFlash = !screenFlash;
			flashColorId = state;
			setState(0);
		}
		if (state == 11 || state == 12) {
			viewMode = (viewMode > 0) ? 0 : (state == 11) ? 1 : 2;
			setState(0);
		}

		// Once a text box is gone, its paper and text leave the buffer for the backdrop again.
		if (textShown && canvas.isTextFinished())
			backgroundPending = true;
		// Tracks whether a text box was open on this frame so its closing can be noticed on the
		// next.
		textShown = !canvas.isTextFinished();
		g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
		switch (flashColorId) {
		case 7:
			g.setColor(0x000000);
			break;
		case 8:
			g.setColor(0xFFFFFF);
			break;
		case 9:
			g.setColor(0xFF0000);
			break;
		case 10:
			g.setColor(0x0000FF);
			break;

		}
		g.fillRect(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
		if (!screenFlash) {
			// 状态 2 时背景按偏移表震动
			if (state == 2) {
				if ((tick << 1) >= directionOffsets.length) {
					setState(0);
				} else {
					drawBackground(g, directionOffsets[tick << 1], directionOffsets[(tick << 1) + 1]);
				}

			}
			if (state != 2)
				drawBackground(g, 0, 0);
		}

		// 分层绘制单位与效果
		for (int layer = 0; layer < 4; layer++) {
			drawUnits(g, layer - 1, true);
			drawUnits(g, layer - 1, false);

			if (phase != 0) {
				Combatant target1 = (Combatant) selectedUnits.elementAt(0);
				if (effectFrame == 0) {
					drawEffects(g, layer - target1.view.layer);
				} else {
					drawEffects(g, layer);
				}
			}
		}

		g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);

		// 左侧队员状态栏
		Painter.fillPanel(g, 0, 0, 82, Metrics.SCREEN_H, 0);

		int sY = 25;
		Sprite digitSprite = GameData.sprite(GameData.SPR_DIGITS);
		Sprite barSprite = GameData.sprite(GameData.SPR_GAUGE);
		for (int i = 0; i < canvas.players.size(); i++) {
			Combatant target1 = (Combatant) canvas.players.elementAt(i);

			int hp = target1.getStat(3, 0), maxHp = target1.getStat(2, 3);
			// 头像
			Sprite sMem = GameData.sprite(3000 + target1.id + 20);

			sMem.draw(g, 7 + ((barSprite.width() - sMem.width()) / 2) + 2, sY);
			barSprite.draw(g, 0, 7, sY + 45);
			barSprite.draw(g, 1, 7, sY + 45 + barSprite.height());
			if (hp > 0) {
				// 生命低于 30% 时闪烁
				int pc = hp * 100 / maxHp;
				if (pc < 30 && animTick / 4 % 2 == 1) {
					Painter.drawHpBarBlink(target1, g, 19, sY + 45 + 2, 50, 4);
				} else {
					Painter.drawStatBar(target1, true, g, 19, sY + 45 + 2, 50, 4);
				}
			}
			// The digit count right-aligns the number at x 65; e.g. 345 HP gives 3 digits.
			int nlen = hp / 1000 > 0 ? 4 : hp / 100 > 0 ? 3 : hp / 10 > 0 ? 2 : 1;
			Painter.drawStatNumber(target1, true, true, g, digitSprite, 65 - digitSprite.width() * nlen, sY + 45 - 5);

			int mp21 = target1.getStat(5, 0);

			Painter.drawStatBar(target1, false, g, 19, sY + 45 + barSprite.height() + 2, 50, 4);

			nlen = mp21 / 1000 > 0 ? 4 : mp21 / 100 > 0 ? 3 : mp21 / 10 > 0 ? 2 : 1;
			Painter.drawStatNumber(target1, false, true, g, digitSprite, 65 - digitSprite.width() * nlen,
					sY + 45 + barSprite.height() - 3);
			sY += 62;
		}
		Painter.drawBorder(g, 0, 0, 82, Metrics.SCREEN_H, 2);
		g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);

		// Auto modes replace any banner text each frame while they are on.
		if (autoMode == 1)
			banner = "\u81ea\u52a8\u6218\u6597";
		else if (autoMode == 2)
			banner = "\u81ea\u52a8\u64a4\u9000";
		if (banner != null) {
			Painter.drawTitleBar(g, 81, 0, Metrics.SCREEN_W - 81);
			Draw.drawText(banner, Metrics.SCREEN_W - 88, 0, 1, g,
					(Metrics.SCREEN_W - 2 - 80 - Draw.textWidth(banner)) / 2 + 80,
					1 + (20 - Metrics.FONT_H - 2) / 2, Metrics.FONT);
		}
		// 底部事件日志，最多显示 3 行
		if (eventLog.size > 0) {
			Painter.fillPanel(g, 81, menuBottom, Metrics.SCREEN_W + 81, Metrics.SCREEN_H - menuBottom, 0);

			g.setColor(Draw.textColor);
			for (int i = 0; i < 3 && i < eventLog.size; i++) {
				String message = (String) eventLog.peekAt(i);

				Draw.drawText(message, Metrics.SCREEN_W - 80 - 40, 0, 1, g, 100,
						menuBottom + 8 + i * Metrics.LINE_HEIGHT, Metrics.FONT);
			}

			Painter.drawBorder(g, 81, menuBottom, Metrics.SCREEN_W - 81, Metrics.SCREEN_H - menuBottom, 2);
			// 继续箭头
			Sprite f2 = GameData.sprite(GameData.SPR_MORE);
			f2.draw(g, (Metrics.SCREEN_W - 80) / 2 - 5 + 80, Metrics.SCREEN_H - 12 + animTick % 4);
		}
		// The menu is drawn only for a non-ally actor in manual mode, while update allows it.
		if (activeUnit != null && !activeUnit.isAlly && autoMode == 0 && showCommandMenu) {
			commandMenu.paint(this, g);
		}

		// 全屏单色闪光
		boolean flash = false;
		int flashColor = 0;
		// States 3–6 flash the whole screen for one frame, then reset the state.
		switch (state) {
		case 3:
			flash = true;
			flashColor = 0;
			break;
		case 4:
			flash = true;
			flashColor = 0xFFFFFF;
			break;
		case 5:
			flash = true;
			flashColor = 0xFF0000;
			break;
		case 6:
			flash = true;
			flashColor = 0x0000FF;
			break;
		}
		if (flash) {
			g.setColor(flashColor);
			g.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
			g.fillRect(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
			setState(0);
		}
		// tick advances once per paint, which paces the shake table.
		tick++;

		Painter.drawFooter(g, Metrics.SCREEN_H);

	}
}
