/*
 * Runs a small script interpreter and the per-frame loop of the game. Commands are string arrays
 * held in scriptStack. queueCommands adds them, and runScript executes them until a command has to
 * wait for something on screen. update calls runScript again only once busyCount, delayTicks and
 * the text box allow it. busyCount and lockCount are shared counters: TextBox, PoemScroller,
 * MapStage and the cost prompt raise them while they are showing and lower them when done, and a
 * positive lockCount deactivates the map. update and paint forward each frame to the five screen
 * controllers. An active SMS payment dialog takes over both methods, and startCostEvent drives a
 * phase-by-phase prompt sequence in update.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StoryEngine {
	public SmsDialog smsDialog = null;
	/**
	 * While true, update and paint serve only the payment dialog and return before any script,
	 * controller, text box or poem work.
	 */
	public boolean smsMode = false;
	public Sound host;
	/**
	 * Number of waits in progress (text box, fades, pans, popups, cost prompt). update copies
	 * "greater than zero" into textShown, which keeps runScript from running.
	 */
	public int busyCount;
	/**
	 * Frames left before the script may resume. The delay and fight commands set it, and update
	 * counts it down by one per frame.
	 */
	private int delayTicks;
	/**
	 * Raised alongside busyCount by waits that should also stop the map. update deactivates
	 * sceneMap once while this is positive and reactivates it once it is back to zero.
	 */
	public int lockCount;
	/**
	 * Remembers whether update has already deactivated sceneMap, so setActive is called only on a
	 * change of lockCount state.
	 */
	private boolean frozen;
	/**
	 * Blocks runScript for the rest of the frame. It is recomputed at the start of update and also
	 * set by showMessage, so a message raised inside update stops the script on that same frame.
	 */
	private boolean textShown;
	/**
	 * Active party as Combatant objects, searched by id with findPlayer. Heroes moved out by
	 * fplayer go to benchedPlayers and can come back with jplayer.
	 */
	public Vector players = new Vector();
	public Vector benchedPlayers = new Vector();
	/**
	 * Player sprite image id, already including the 1000 offset that splayer adds.
	 */
	public int playerImageId;
	/**
	 * Name of the player animation last set by sanimation. It is only recorded when the animation
	 * lookup succeeds.
	 */
	public String animationName = "4*2*3";
	/**
	 * Movement speed level of sprite 0, recorded by cspeed when the target is sprite 0.
	 */
	public byte speed = 2;
	public int money;
	public Vector missions = new Vector();
	/**
	 * Flat list of Integer groups of four: marker id, image id, x, y. updateMarkers and loadScene
	 * step through it four entries at a time.
	 */
	public Vector markers = new Vector();
	/**
	 * Result of the last random command, readable in conditions as "random".
	 */
	public int randomRoll;
	public boolean noFight;
	public boolean paidFlag;
	public boolean nfOpen = false;
	public int smsSent;
	public int smsSpent;
	public int smsRetries;
	public int smsTotal;
	public int smsStage;
	public int choice;
	public int fightX;
	public int result;
	public int fightZ;
	/**
	 * Set once a sprite action starts, so further calls to runSpriteAction do nothing until update
	 * clears it just before running the script again.
	 */
	private boolean logPending;
	/**
	 * Ten script-filled slots. caction stores split arrays here and cserial stores RingBuffers;
	 * csprite, saction and sserial read them back by index. Slot 0 is cleared on every scene and
	 * controller load.
	 */
	private Object[] serialSlots = new Object[10];
	/**
	 * Holds pending script commands as String arrays. Every pop is cast to String[], so only
	 * command arrays may be pushed.
	 */
	private RingBuffer scriptStack = new RingBuffer(256);
	/**
	 * Set by every command other than "end" or a failed "if". checkTrigger clears it before
	 * running and reads it afterwards to report whether the trigger did anything.
	 */
	private boolean scriptJumped;
	/**
	 * Reused one-element wrapper, so a single command can go through the same push loop as a list
	 * of commands.
	 */
	private Object[] argBuffer = new Object[1];
	private SettingsScreen worldController;
	private GameMenuScreen itemController;
	private BattleScreen fightSystem;
	private ShopScreen shopSystem;
	public MapStage sceneMap;
	/**
	 * Screen controllers indexed as loadController and the script's stage command expect: 0
	 * settings, 1 menu, 2 shop, 3 battle, 4 map.
	 */
	private Scene[] controllers;
	/**
	 * Index into controllers of the screen in front, or -1 before the first loadController call.
	 */
	public int activeController = -1;
	private ConditionParser ifParser = new ConditionParser(this);
	public int imageMapId = -1;
	public String soundName = null;
	public int soundLoop = 0;
	public boolean hasIntro = false;
	/**
	 * One-shot request from startIntro to paint the controllers once more even while hasIntro
	 * hides them.
	 */
	private boolean redraw = false;
	private TextBox textBox;
	private PoemScroller poemScroller = new PoemScroller(this);
	/**
	 * Current step of the cost-prompt sequence run by update. 0 means idle, 1 to 7 are prompt
	 * steps, and any other value releases the prompt's busy and lock counts.
	 */
	private int fightPhase = 0;
	private int fightBranch = -1;
	private int[] fightParams = null;
	public boolean costPending = false;
	public int verifyValue;
	public int lastValue;
	/**
	 * Running total of successful payment amounts, shared across instances. It is loaded by
	 * loadLimit, compared with Tables.limitAmount in startSms, and saved by saveLimit.
	 */
	private static int limitValue = 0;
	/**
	 * Number of backup records ("limit0", "limit1", ...) that loadLimit reads and saveLimit writes
	 * alongside the main "limit" record.
	 */
	private static int limitCount = 2;

	/**
	 * Builds every subsystem while the busy icon is shown. The only command queued is "init", so
	 * the heavy data loading happens on the first update rather than here.
	 */
	public StoryEngine(Sound sound) {
		this.host = sound;
		this.setBusy(true);
		Draw.init();
		SaveManager.openStore("member");
		int stored = SaveManager.readInt("verify");
		// A stored value of 9999 is the store's reading for an absent record and is replaced with
		// 0.
		this.verifyValue = stored != 9999 ? stored : 0;
		stored = SaveManager.readInt("last");
		this.lastValue = stored != 9999 ? stored : 0;
		loadLimit();
		SaveManager.bind(this);
		ScreenEffects.setCanvas(this);
		this.textBox = new TextBox(this);
		this.worldController = new SettingsScreen(this);
		this.itemController = new GameMenuScreen(this);
		this.shopSystem = new ShopScreen(this);
		this.fightSystem = new BattleScreen(this);
		this.sceneMap = new MapStage(this);
		// The order here fixes the controller indices used by loadController, startFight (3) and
		// startShop (2).
		this.controllers = new Scene[5];
		this.controllers[0] = this.worldController;
		this.controllers[1] = this.itemController;
		this.controllers[2] = this.shopSystem;
		this.controllers[3] = this.fightSystem;
		this.controllers[4] = this.sceneMap;
		this.scriptStack.clear();
		this.scriptStack.push(new String[]{"init"});
		SaveManager.selectSlot(0);
		this.smsDialog = new SmsDialog(this);
		this.setBusy(false);
	}

	/**
	 * Sets the host's busy icon to 1 while busy is true and to 0 otherwise.
	 */
	private void setBusy(boolean busy) {
		if(busy) {
			this.host.setBusyIcon(((byte) 1));
			return;
		}
		this.host.setBusyIcon(((byte) 0));
	}

	public final void exit() {
		this.host.exit();
	}

	/**
	 * Adds commands and returns true, or returns false for null or empty input, which lets callers
	 * pass a missing script unchecked. With after set and entries already waiting, those entries
	 * are popped out, the new commands are pushed, and the popped entries are pushed back in the
	 * order they came out. This changes where the new commands sit relative to the waiting ones
	 * compared with a plain push.
	 */
	public final boolean queueCommands(Object[] cmds,boolean after) {
		if(cmds != null && cmds.length >= 1) {
			// a single command is wrapped so that it is pushed as one entry
			if((cmds instanceof String[])) {
				this.argBuffer[0] = cmds;
				cmds = this.argBuffer;
			}

			// The popped entries are later cast to String[], so this path relies on the stack
			// holding only command arrays.
			Object[] pending = null;
			if(after && this.scriptStack.size > 0) {
				pending = new Object[this.scriptStack.size];
				for(int index = 0; index < pending.length; index++) {
					pending[index] = this.scriptStack.pop();
				}
			}

			for(int index = 0; index < cmds.length; index++) {
				this.scriptStack.push(cmds[index]);
			}

			if(pending != null) {
				for(int index = 0; index < pending.length; index++) {
					this.scriptStack.push(((String[]) pending[index]));
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Linear search by Combatant id. Returns the index of the first match, or -1.
	 */
	private static int findPlayer(Vector vector,int id) {
		for(int index = 0; index < vector.size(); index++) {
			if(((Combatant) vector.elementAt(index)).id == id) {
				return index;
			}
		}

		return -1;
	}

	// Executes queued script commands until one of them has to wait.
	private void runScript() {
		// Each pass pops one command. A command that must wait returns and leaves the rest of the
		// stack for a later update. Instant commands continue, so many of them can run in one
		// frame.
		commands: while(this.scriptStack.size >= 1) {
			String[] cmd = ((String[]) this.scriptStack.pop());
			// Evaluates the condition in cmd[1] with an operator-precedence parser. The parser's
			// two stacks are reset here, and '#' is pushed as the bottom marker that the
			// end-of-input check looks for.
			if(cmd[0].equals("if")) {
				int depth = 1;
				ConditionParser parser = this.ifParser;
				String expression = cmd[1];
				parser.expression = expression;
				parser.pos = 0;
				parser.end = expression.length() - 1;
				parser.values.top = 0;
				parser.operators.top = 0;
				parser.operators.push('#');

				while(true) {
					int passed;
					// At the end of the text with only '#' left on the operator stack, the top
					// value decides the branch: any positive value passes.
					if(parser.pos > parser.end && parser.operators.peek() == 35) {
						passed = parser.values.pop() > 0 ? 1 : 0;
					}
					else {
						char symbol = parser.pos <= parser.end ? parser.expression.charAt(parser.pos) : '#';
						int column;
						// A character that is not in the parser's symbol set starts an operand.
						// Its identifier characters are scanned, and the operand's value is pushed
						// as an integer, with flags as 1 or 0.
						if((column = parser.symbols.indexOf(symbol)) < 0) {
							int start = parser.pos;
							// skip over the operand's identifier characters
							for(char ch = parser.expression.charAt(parser.pos); parser.pos <= parser.end && (ch >= 'a' && ch <= 'z'
									|| ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
									|| ch == '[' || ch == ']' || ch == ',') && ++parser.pos <= parser.end; ch = parser.expression.charAt(parser.pos)) {
							}

							String text = parser.expression;
							int stop = parser.pos;
							int at = start;
							int value;
							operand: {
								// Operands are recognised by prefix, in this order. An unknown
								// name throws a RuntimeException, so a condition typo stops the
								// game instead of evaluating to false.
								if(text.charAt(at) <= '9' && text.charAt(at) >= '0') {
									value = SaveManager.parseInt(text, at, stop);
								}
								else if(text.indexOf("event[", at) == at) {
									at += 6;
									value = Strings.isEventSet(SaveManager.parseInt(text, at, text.indexOf(93, at))) ? 1 : 0;
								}
								else if(text.indexOf("item[", at) == at) {
									at += 5;
									int close = text.indexOf(93, at);
									int comma = text.indexOf(",", at);
									value = GameData.hasItem(SaveManager.parseInt(text, at, comma), SaveManager.parseInt(text, comma + 1, close)) ? 1 : 0;
								}
								else if(text.indexOf("choice", at) == at) {
									value = parser.engine.choice;
								}
								else if(text.indexOf("result", at) == at) {
									value = parser.engine.result;
								}
								else if(text.indexOf("money", at) == at) {
									value = parser.engine.money;
								}
								else if(text.indexOf("random", at) == at) {
									value = parser.engine.randomRoll;
								}
								else if(text.indexOf("x[", at) == at) {
									at += 2;
									int spriteId = SaveManager.parseInt(text, at, text.indexOf(93, at));
									value = parser.engine.sceneMap.getSprite(spriteId).tileX;
								}
								else if(text.indexOf("y[", at) == at) {
									at += 2;
									int spriteId = SaveManager.parseInt(text, at, text.indexOf(93, at));
									value = parser.engine.sceneMap.getSprite(spriteId).tileY;
								}
								else if(text.indexOf("verify", at) == at) {
									value = parser.engine.verifyValue;
								}
								else if(text.indexOf("last", at) == at) {
									value = parser.engine.lastValue;
								}
								else if(text.indexOf("part", at) == at) {
									value = Integer.parseInt(Tables.part);
								}
								else if(text.indexOf("ml", at) == at) {
									// Highest value of stat (0,0) across the party. It starts at
									// 0, so an empty party yields 0.
									int highest = 0;
									for(int index = 0; index < parser.engine.players.size(); index++) {
										Combatant hero;
										if((hero = (Combatant) parser.engine.players.elementAt(index)).getStat(0, 0) > highest) {
											highest = hero.getStat(0, 0);
										}
									}
									value = highest;
								}
								else if(text.indexOf("minl", at) == at) {
									// Lowest value of stat (0,0). The "lowest == 0" test lets the
									// first hero seed the minimum, and an empty party yields 0.
									int lowest = 0;
									for(int index = 0; index < parser.engine.players.size(); index++) {
										Combatant hero;
										if((hero = (Combatant) parser.engine.players.elementAt(index)).getStat(0, 0) <= lowest || lowest == 0) {
											lowest = hero.getStat(0, 0);
										}
									}
									value = lowest;
								}
								else if(text.indexOf("pay", at) == at) {
									value = parser.engine.smsDialog.pending ? 1 : 0;
								}
								else if(text.indexOf("al", at) == at) {
									// Passes if any hero reaches one below the top level that
									// levelUp would compute for a table of this length. For
									// example, with first entry 1 and 81 entries, the threshold is
									// 1 + 10 - 2 = 9.
									int threshold = Tables.levelTable[0][0] + Tables.levelTable[0].length / 8 - 2;
									for(int index = 0; index < parser.engine.players.size(); index++) {
										Combatant hero;
										if((hero = (Combatant) parser.engine.players.elementAt(index)).getStat(0, 0) >= threshold) {
											value = 1;
											break operand;
										}
									}
									value = 0;
								}
								else if(text.indexOf("cost[", at) == at) {
									at += 5;
									value = SkillRules.canAfford((byte) SaveManager.parseInt(text, at, text.indexOf(93, at)), 0) ? 1 : 0;
								}
								else {
									if(text.indexOf("ftrigger[", at) != at) {
										throw new RuntimeException();
									}
									at += 9;
									value = SkillRules.isTriggered((byte) SaveManager.parseInt(text, at, text.indexOf(93, at)), 0) ? 1 : 0;
								}
							}
							parser.values.push(value);
							continue;
						}

						// The table cell for the operator on top and the incoming symbol chooses
						// the step. 60 pushes the incoming operator, 61 drops the top operator (as
						// for a matched pair), 62 reduces, and 69 makes the whole condition fail.
						switch(parser.table[parser.symbols.indexOf(parser.operators.peek())][column]) {
							case 60:
								parser.operators.push(symbol);
								parser.pos++;
								continue;
							case 61: {
								parser.operators.pop();
								parser.pos++;
								continue;
							}
							case 62: {
								int op = parser.operators.pop();
								int right = 0;
								// '!' is unary, so it pops only one value. Every other operator
								// pops a right value and then a left one.
								if(op != 33) {
									right = parser.values.pop();
								}
								int left = parser.values.pop();
								// Results are 1 or 0. '&' needs both sides positive, and '|' needs
								// either side positive: left 0 with right 5 gives 0 for '&' and 1
								// for '|'.
								switch(op) {
									case 33:
										left = left > 0 ? 0 : 1;
										break;
									case 38:
										left = left > 0 && right > 0 ? 1 : 0;
										break;
									case 60:
										left = left < right ? 1 : 0;
										break;
									case 61:
										left = left == right ? 1 : 0;
										break;
									case 62:
										left = left > right ? 1 : 0;
										break;
									case 124:
										left = left <= 0 && right <= 0 ? 0 : 1;
										break;
									default:
										break;
								}
								parser.values.push(left);
								continue;
							}
							case 69:
								passed = 0;
								break;
							default:
								continue;
						}
					}

					// A failed condition pops commands until the matching "end". Nested "if"
					// entries raise depth and each "end" lowers it, so the matching "end" is
					// consumed as well.
					if(passed == 0) {
						// skip to the matching "end"
						String[] skipped;
						do {
							if((skipped = (String[]) this.scriptStack.pop())[0].equals("if")) {
								depth++;
							}
							if(skipped[0].equals("end")) {
								depth--;
							}
						} while(skipped != null && depth != 0);
						continue commands;
					}
					// A passed "if" leaves the loop and falls through the command chain without
					// matching any name. This sets scriptJumped and ends at the generic continue
					// near the bottom.
					break;
				}
			}

			if(cmd[0].equals("end")) {
				continue;
			}

			// Every command that reaches this line counts as script activity for checkTrigger,
			// even if no later name matches it.
			this.scriptJumped = true;
			if(cmd[0].equals("halt")) {
				this.scriptStack.clear();
				return;
			}

			// Text commands return so the script waits. update does not resume it until the text
			// box closes and busyCount drops.
			if(cmd[0].equals("say")) {
				this.showMessage(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), cmd[3], null, false);
				return;
			}

			if(cmd[0].equals("choose")) {
				this.showMessage(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), cmd[3], cmd[4], false);
				return;
			}

			if(cmd[0].equals("info")) {
				this.showMessage(-1, 0, cmd[1], null, true);
				return;
			}

			if(cmd[0].equals("fight")) {
				this.startFight(cmd);
				return;
			}

			if(cmd[0].equals("trigger")) {
				// Queues the event's script without waiting. A null script from the lookup makes
				// queueCommands return false and nothing is added.
				this.queueCommands(Strings.getEventScript(Integer.parseInt(cmd[1])), false);
				continue;
			}

			if(cmd[0].equals("item")) {
				int itemId = Integer.parseInt(cmd[1]);
				int amount = Integer.parseInt(cmd[2]);
				ItemData item;
				// Item stacks are capped at 99. With 95 held and 10 given, only 4 are added and
				// the bag-full notice is shown, but the script keeps running.
				if((item = GameData.getItem(itemId)).count + amount > 99) {
					amount = 99 - item.count;
					this.showMessage(-1, 0, Strings.getText(Strings.bagFull), null, true);
				}

				GameData.addItemCount(itemId, amount);
				continue;
			}

			if(cmd[0].equals("money")) {
				int amount = Integer.parseInt(cmd[1]);
				if(cmd.length >= 2) {
					this.addMoney(amount, false, false);
				}
				else {
					this.addMoney(amount, true, false);
				}

				// Money never goes below zero after a script change: a larger deduction leaves 0.
				if(this.money < 0) {
					this.money = 0;
				}

				continue;
			}

			if(cmd[0].equals("backward")) {
				this.sceneMap.getSprite(0).reversed = true;
				return;
			}

			if(cmd[0].equals("map")) {
				MapStage map = this.sceneMap;
				int layer = Integer.parseInt(cmd[1]);
				int column = Integer.parseInt(cmd[2]);
				int row = Integer.parseInt(cmd[3]);
				int tile = Integer.parseInt(cmd[4]);
				byte[] cells;
				switch(layer) {
					case 0:
						cells = map.layerBase;
						if(tile > 0) {
							// On the base layer, a positive tile is also drawn straight into the
							// map buffer, one 16-pixel cell in from the origin. Column 2 lands at
							// originX + 48.
							int drawX = map.originX + (column + 1 << 4);
							int drawY = map.originY + (row + 1 << 4);
							Draw.drawTile(map.mapBuffer, drawX, drawY, tile);
						}
						break;
					case 1:
						cells = map.layerMiddle;
						break;
					default:
						cells = map.layerTop;
						break;
				}

				// The cell index is row-major: row 3, column 4 on a map 20 wide is index 64.
				cells[row * map.width + column] = (byte) tile;
				map.dirty = true;
				continue;
			}

			if(cmd[0].equals("random")) {
				this.randomRoll = RandomUtil.next(Integer.parseInt(cmd[1]));
				continue;
			}

			if(cmd[0].equals("caction")) {
				this.serialSlots[Integer.parseInt(cmd[1])] = SaveManager.split(cmd[2], '/', ',');
				continue;
			}

			if(cmd[0].equals("saction")) {
				this.sceneMap.getSprite(Integer.parseInt(cmd[1])).actions = ((Object[]) this.serialSlots[Integer.parseInt(cmd[2])]);
				return;
			}

			if(cmd[0].equals("cserial")) {
				this.serialSlots[Integer.parseInt(cmd[1])] = new RingBuffer(SaveManager.split(cmd[2], '/', ','));
				continue;
			}

			if(cmd[0].equals("sserial")) {
				this.sceneMap.getSprite(Integer.parseInt(cmd[1])).setSerial(((RingBuffer) this.serialSlots[Integer.parseInt(cmd[2])]));
				return;
			}

			if(cmd[0].equals("dserial")) {
				for(int index = 0; index < this.serialSlots.length; ++index) {
					this.serialSlots[index] = null;
				}

				System.gc();
				continue;
			}

			if(cmd[0].equals("scenter")) {
				this.sceneMap.focus = this.sceneMap.getSprite(Integer.parseInt(cmd[1]));
				continue;
			}

			if(cmd[0].equals("pcenter")) {
				int tileX = Integer.parseInt(cmd[1]);
				int tileY = Integer.parseInt(cmd[2]);
				int panSpeed = Integer.parseInt(cmd[3]);
				MapStage map = this.sceneMap;
				// Converts tile coordinates to a pixel pan target. Tile (3, 2) becomes x 59, y 48.
				// The pan only starts if none is running, and its busyCount increment holds the
				// script until MapStage releases it.
				int targetY = (tileY << 4) + 16;
				int targetX = (tileX << 4) + 11;
				if(!map.panning) {
					map.panX = targetX;
					map.panY = targetY;
					map.panSpeed = panSpeed;
					map.focus = null;
					map.panning = true;
					map.engine.busyCount++;
				}
				return;
			}

			if(cmd[0].equals("csprite")) {
				// Any length other than 17 builds a "still" sprite with the "1*1*1" animation and
				// only an id, position, image and trigger area. The 17-entry form takes every
				// property, plus a serial and an action list from serialSlots.
				if(cmd.length != 17) {
					Anchor sprite = new Anchor(Integer.parseInt(cmd[1]), "", Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]), ((byte) 0), ((byte) 0), ((byte) 0), ((byte) 1), Strings.getAnimation("1*1*1"), 1000 + Integer.parseInt(cmd[4]), Strings.getBehavior("still"), null, ((byte) 0), null);
					sprite.attachMap(this.sceneMap.width, this.sceneMap.height, this.sceneMap.layerTop);
					sprite.areaWidth = ((short) Integer.parseInt(cmd[5]));
					sprite.areaHeight = ((short) Integer.parseInt(cmd[6]));
					this.sceneMap.addSprite(sprite);
					continue;
				}

				Anchor sprite = new Anchor(Integer.parseInt(cmd[1]), cmd[2], Integer.parseInt(cmd[3]), Integer.parseInt(cmd[4]), ((byte) Integer.parseInt(cmd[5])), ((byte) Integer.parseInt(cmd[6])), ((byte) Integer.parseInt(cmd[7])), ((byte) Integer.parseInt(cmd[8])), Strings.getAnimation(cmd[9]), 1000 + Integer.parseInt(cmd[10]), Strings.getBehavior(cmd[11]), ((RingBuffer) this.serialSlots[Integer.parseInt(cmd[12])]), ((byte) Integer.parseInt(cmd[13])), ((Object[]) this.serialSlots[Integer.parseInt(cmd[14])]));
				sprite.attachMap(this.sceneMap.width, this.sceneMap.height, this.sceneMap.layerTop);
				this.sceneMap.addSprite(sprite);
				continue;
			}

			if(cmd[0].equals("dsprite")) {
				MapStage map = this.sceneMap;
				Anchor sprite;
				if((sprite = map.getSprite(Integer.parseInt(cmd[1]))) != null) {
					sprite.dispose();
					map.sprites.removeElementAt(map.sprites.indexOf(sprite));
				}

				continue;
			}

			if(cmd[0].equals("control")) {
				this.sceneMap.getSprite(Integer.parseInt(cmd[1])).setBehavior(Strings.getBehavior(cmd[2]));
				if(cmd[2].equals("manual")) {
					this.sceneMap.getSprite(Integer.parseInt(cmd[1])).manual = true;
					continue;
				}

				this.sceneMap.getSprite(Integer.parseInt(cmd[1])).manual = false;
				continue;
			}

			if(cmd[0].equals("msprite")) {
				int spriteId = Integer.parseInt(cmd[1]);
				int tileX = Integer.parseInt(cmd[2]);
				int tileY = Integer.parseInt(cmd[3]);
				byte direction = (byte) Integer.parseInt(cmd[4]);
				this.sceneMap.getSprite(spriteId).moveTo(tileX, tileY, direction);
				continue;
			}

			if(cmd[0].equals("aplayer")) {
				int heroId = Integer.parseInt(cmd[1]);
				// A hero is added only if they are neither in the party nor on the bench, so
				// repeating the command does not duplicate them.
				if(StoryEngine.findPlayer(this.players, heroId) < 0 && StoryEngine.findPlayer(this.benchedPlayers, heroId) < 0) {
					this.players.addElement(new Combatant(heroId, false));
				}

				continue;
			}

			if(cmd[0].equals("dplayer")) {
				int heroId = Integer.parseInt(cmd[1]);
				int index;
				if((index = StoryEngine.findPlayer(this.players, heroId)) >= 0) {
					this.players.removeElementAt(index);
				}

				continue;
			}

			if(cmd[0].equals("fplayer")) {
				int heroId = Integer.parseInt(cmd[1]);
				int index;
				if((index = StoryEngine.findPlayer(this.players, heroId)) >= 0) {
					// Moves the same Combatant object to the bench, keeping its stats for a later
					// jplayer.
					this.benchedPlayers.addElement(this.players.elementAt(index));
					this.players.removeElementAt(index);
				}

				continue;
			}

			if(cmd[0].equals("jplayer")) {
				int heroId = Integer.parseInt(cmd[1]);
				int index;
				if((index = StoryEngine.findPlayer(this.benchedPlayers, heroId)) >= 0) {
					this.players.addElement(this.benchedPlayers.elementAt(index));
					this.benchedPlayers.removeElementAt(index);
				}

				continue;
			}

			if(cmd[0].equals("sanimation")) {
				Animation animation;
				if((animation = Strings.getAnimation(cmd[1])) != null) {
					this.sceneMap.getSprite(0).setAnimation(animation);
					this.animationName = cmd[1];
				}

				continue;
			}

			if(cmd[0].equals("splayer")) {
				this.playerImageId = 1000 + Integer.parseInt(cmd[1]);
				Anchor player;
				if((player = this.sceneMap.getSprite(0)) != null) {
					player.imageId = this.playerImageId;
				}

				continue;
			}

			if(cmd[0].equals("aspeed")) {
				int spriteId = Integer.parseInt(cmd[1]);
				byte level = (byte) Integer.parseInt(cmd[2]);
				Anchor sprite = this.sceneMap.getSprite(spriteId);
				sprite.animSpeed = Speeds.animSpeeds[level];
				continue;
			}

			if(cmd[0].equals("cspeed")) {
				int spriteId = Integer.parseInt(cmd[1]);
				byte level = (byte) Integer.parseInt(cmd[2]);
				// Sprite 0's level is also remembered in speed, so it is available after the
				// sprite itself is rebuilt.
				if(spriteId == 0) {
					this.speed = level;
				}

				Anchor sprite = this.sceneMap.getSprite(spriteId);
				sprite.moveSpeed = Speeds.moveSpeeds[level];
				continue;
			}

			if(cmd[0].equals("state")) {
				this.setPlayerLimits(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
				continue;
			}

			if(cmd[0].equals("stage")) {
				this.loadController(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
				continue;
			}

			if(cmd[0].equals("scene")) {
				this.loadScene(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]),
						Integer.parseInt(cmd[4]));
				continue;
			}

			if(cmd[0].equals("black")) {
				// The whole command array becomes the popup's lines, including the command name
				// and timer at the front. The wait ends when ScreenEffects lowers the counts.
				ScreenEffects.popupTimer = Integer.parseInt(cmd[1]);
				ScreenEffects.popupLines = cmd;
				++this.busyCount;
				++this.lockCount;
				return;
			}

			if(cmd[0].equals("shop")) {
				this.startShop(cmd);
				return;
			}

			if(cmd[0].equals("magic")) {
				this.setSkill(Integer.parseInt(cmd[2]), cmd[1].equals("1"), Integer.parseInt(cmd[3]));
				continue;
			}

			if(cmd[0].equals("equip")) {
				int index;
				if((index = StoryEngine.findPlayer(this.players, Integer.parseInt(cmd[1]))) != -1) {
					Combatant hero = ((Combatant) this.players.elementAt(index));
					ItemData item = GameData.getItem(Integer.parseInt(cmd[2]));
					// With a fourth entry other than "1", the buff is removed, but only if this
					// exact item is in the slot for its kind. Otherwise the item's buff is
					// applied.
					if(cmd.length >= 4 && !cmd[3].equals("1")) {
						if(hero.equipSlots[item.kind - 10] == item.id) {
							hero.applyBuff(item, false);
						}

						continue;
					}

					hero.applyBuff(item, true);
				}

				continue;
			}

			if(cmd[0].equals("psound")) {
				this.soundName = cmd[1];
				this.soundLoop = Integer.parseInt(cmd[2]);
				Music.play(this.soundName, this.soundLoop);
				continue;
			}

			if(cmd[0].equals("ssound")) {
				Music.stop();
				continue;
			}

			if(cmd[0].equals("csound")) {
				Music.setVolume(Integer.parseInt(cmd[1]));
				continue;
			}

			// Fades hold both counters and return. "in" sets the wipe back to 0 without waiting.
			if(cmd[0].equals("fadeout")) {
				++this.busyCount;
				++this.lockCount;
				ScreenEffects.wipeProgress = 1;
				return;
			}

			if(cmd[0].equals("fadein")) {
				++this.busyCount;
				++this.lockCount;
				ScreenEffects.wipeProgress = -1;
				return;
			}

			if(cmd[0].equals("in")) {
				ScreenEffects.wipeProgress = 0;
				continue;
			}

			if(cmd[0].equals("mark")) {
				this.updateMarkers(cmd);
				continue;
			}

			if(cmd[0].equals("delay")) {
				// Returns at once. update counts the ticks down and resumes the script at zero.
				this.delayTicks = Integer.parseInt(cmd[1]);
				return;
			}

			if(cmd[0].equals("show")) {
				this.sceneMap.getSprite(Integer.parseInt(cmd[1])).visible = cmd[2].equals("1");
				continue;
			}

			if(cmd[0].equals("flash")) {
				ScreenEffects.flashRed = Integer.parseInt(cmd[1]);
				ScreenEffects.flashGreen = Integer.parseInt(cmd[2]);
				ScreenEffects.flashBlue = Integer.parseInt(cmd[3]);
				ScreenEffects.flashTimer = Integer.parseInt(cmd[4]);
				continue;
			}

			if(cmd[0].equals("film")) {
				ScreenEffects.letterboxOn = cmd[1].equals("1");
				continue;
			}

			if(cmd[0].equals("movie")) {
				ScreenEffects.shakeUp = cmd[1].equals("1");
				continue;
			}

			// These three names are matched with endsWith, so any command ending in "levelup",
			// "paycall" or "push" reaches them, and they must stay after the exact-name checks.
			if(cmd[0].endsWith("levelup")) {
				this.levelUp(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]), cmd[4].equals("1"));
				return;
			}

			if(cmd[0].endsWith("paycall")) {
				int branch = Integer.parseInt(cmd[1]);
				int param = Integer.parseInt(cmd[2]);
				this.startCostEvent(branch, new int[]{param});
				return;
			}

			if(cmd[0].endsWith("push")) {
				Anchor player = this.sceneMap.getSprite(0);
				Anchor target;
				// Moves the target one tile away from the player along the axis where they differ,
				// checking x before y. A player at (2,5) pushes a target at (4,5) to (5,5), if
				// SaveManager.canMoveTo allows it.
				int toX = (target = this.sceneMap.getSprite(Integer.parseInt(cmd[1]))).tileX;
				int toY = target.tileY;
				if(player.tileX < toX) {
					toX++;
				}
				else if(player.tileX > toX) {
					toX--;
				}
				else if(player.tileY < toY) {
					toY++;
				}
				else if(player.tileY > toY) {
					toY--;
				}

				if(SaveManager.canMoveTo(target, toX, toY)) {
					target.moveTo(toX, toY, target.direction);
				}

				continue;
			}

			if(cmd[0].equals("mask")) {
				// A radius of 0 turns the highlight off. Any other radius turns it on with that
				// size.
				ScreenEffects.highlightOn = (ScreenEffects.highlightRadius = Integer.parseInt(cmd[1])) != 0;
				continue;
			}

			if(cmd[0].equals("image")) {
				if(cmd.length == 1) {
					if(ScreenEffects.popupImageId >= 0) {
						GameData.releaseSprite(ScreenEffects.popupImageId);
						ScreenEffects.popupImageId = -1;
					}

					continue;
				}

				if(ScreenEffects.popupImageId >= 0) {
					GameData.releaseSprite(ScreenEffects.popupImageId);
				}

				ScreenEffects.popupImageId = 1000 + Integer.parseInt(cmd[1]);
				ScreenEffects.popupOffsetX = Integer.parseInt(cmd[2]);
				ScreenEffects.popupOffsetY = Integer.parseInt(cmd[3]);
				// With six entries, the picture slides toward the target at popupSpeed per axis;
				// otherwise it stays where it is placed.
				if(cmd.length == 6) {
					ScreenEffects.popupTargetX = Integer.parseInt(cmd[4]);
					ScreenEffects.popupTargetY = Integer.parseInt(cmd[5]);
					if(ScreenEffects.popupTargetX != ScreenEffects.popupOffsetX) {
						ScreenEffects.popupSpeedX = ScreenEffects.popupTargetX > ScreenEffects.popupOffsetX ? ScreenEffects.popupSpeed : -ScreenEffects.popupSpeed;
					}

					if(ScreenEffects.popupTargetY != ScreenEffects.popupOffsetY) {
						ScreenEffects.popupSpeedY = ScreenEffects.popupTargetY > ScreenEffects.popupOffsetY ? ScreenEffects.popupSpeed : -ScreenEffects.popupSpeed;
					}

					continue;
				}

				ScreenEffects.popupTargetX = ScreenEffects.popupOffsetX;
				ScreenEffects.popupTargetY = ScreenEffects.popupOffsetY;
				ScreenEffects.popupSpeedX = 0;
				ScreenEffects.popupSpeedY = 0;
				continue;
			}

			if(cmd[0].equals("imagemap")) {
				if(cmd.length > 1) {
					// With an argument, only the id (offset by 2000) is recorded. Without one, a
					// recorded image is released and memory is collected.
					this.imageMapId = 2000 + Integer.parseInt(cmd[1]);
					continue;
				}

				if(this.imageMapId > 0) {
					GameData.releaseSprite(this.imageMapId);
					this.imageMapId = -1;
					System.gc();
				}

				continue;
			}

			if(cmd[0].equals("payment")) {
				this.startSms(Integer.parseInt(cmd[1]) == 1, Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]));
				return;
			}

			if(cmd[0].equals("amission")) {
				this.addMission(cmd);
				continue;
			}

			if(cmd[0].equals("smission")) {
				int missionId = Integer.parseInt(cmd[1]);
				int state = Integer.parseInt(cmd[2]);
				for(int index = 0; index < this.missions.size(); index++) {
					LogEntry entry;
					if((entry = (LogEntry) this.missions.elementAt(index)).id == missionId) {
						entry.state = state;
					}
				}

				continue;
			}

			if(cmd[0].equals("text")) {
				StoryEngine.setBackdrop(cmd);
				continue;
			}

			if(cmd[0].equals("cost")) {
				int costId = Integer.parseInt(cmd[1]);
				// This branch has no continue, so it falls through the later checks and reaches
				// the generic continue, and the script goes on without waiting for the result
				// message.
				if(cmd.length <= 2) {
					this.showCostResult(costId, 0);
				}
				else {
					this.showCostResult(costId, Integer.parseInt(cmd[2]));
				}
			}

			if(cmd[0].equals("asave")) {
				String message;
				// SaveManager.save returns null on success, and a fixed text is then shown. Any
				// returned string is shown as the message instead.
				if((message = SaveManager.save(SaveManager.currentSlot(), null)) == null) {
					message = "存档成功";
				}

				this.showMessage(-1, 0, message, null, true);
				return;
			}

			if(cmd[0].equals("nofight")) {
				this.noFight = true;
			}

			if(cmd[0].equals("poem")) {
				int delay = Integer.parseInt(cmd[1]);
				// Every entry after the delay is one poem column. Their lengths are kept in order
				// and the text is joined into one buffer that the scroller walks one character at
				// a time.
				int lines = cmd.length - 2;
				PoemScroller poem = this.poemScroller;
				poem.lineCount = 0;
				poem.lineLengths = new int[lines];
				poem.delay = delay;
				poem.text = new StringBuffer();
				poem.line = 0;
				poem.charIndex = 0;
				poem.charInLine = 0;
				poem.finished = false;
				for(int index = 2; index < cmd.length; index++) {
					PoemScroller scroller = this.poemScroller;
					String line = cmd[index];
					scroller.lineLengths[scroller.lineCount] = line.length();
					scroller.lineCount++;
					scroller.text.append(line);
				}

				this.poemScroller.start();
				return;
			}

			if(cmd[0].equals("spro")) {
				this.applyStat(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]),
						cmd[4].equals("1"));
			}

			if(cmd[0].equals("reset")) {
				this.host.reset();
				return;
			}

			if(!cmd[0].equals("init")) {
				if(cmd[0].equals("nfopen")) {
					// "1" sets paidFlag. Any other value clears it, and if nfOpen was on, it also
					// turns nfOpen off and queues splayer to restore the player image from
					// playerImageId.
					if(cmd[1].equals("1")) {
						this.paidFlag = true;
					}
					else {
						this.paidFlag = false;
						if(this.nfOpen) {
							this.nfOpen = false;
							this.queueCommands(new String[]{"splayer", String.valueOf(this.playerImageId - 1000)}, true);
						}
					}
				}

				if(cmd[0].equals("ftrigger")) {
					SkillRules.setTrigger(((byte) Integer.parseInt(cmd[1])), 0, cmd[2].equals("1"));
				}

				if(cmd[0].equals("prepay")) {
					SmsBilling.prepare(Integer.parseInt(cmd[1]), false);
				}

				continue;
			}

			// Only "init" reaches this line, because every other unmatched name continues above.
			// It registers the shared animations and behaviours by name, then loads the three data
			// files one at a time, collecting garbage after each.
			this.setBusy(true);
			Strings.register("1*1*1", new Animation("1*1*1"));
			Strings.register("1*1*2", new Animation("1*1*2"));
			Strings.register("4*1*1", new Animation("4*1*1"));
			Strings.register("4*2*2", new Animation("4*2*2"));
			Strings.register("4*2*3", new Animation("4*2*3"));
			Strings.register("1*1*3", new Animation("1*1*3"));
			Strings.register("2*2*3", new Animation("2*2*3"));
			Strings.register("still", new Behavior(this));
			Strings.register("manual", new ManualBehavior(this));
			Strings.register("auto", new AutoBehavior(this));
			Strings.register("serial", new SerialBehavior(this));
			SaveManager.openResource("/", "event.bin");
			Strings.loadEvents(SaveManager.data);
			SaveManager.closeResource();
			System.gc();
			SaveManager.openResource("/", "property.bin");
			GameData.loadProperties(SaveManager.data);
			SaveManager.closeResource();
			System.gc();
			SaveManager.openResource("/", "item.bin");
			GameData.loadItems(SaveManager.data);
			SaveManager.closeResource();
			System.gc();
			this.setBusy(false);
			// On the first start anywhere, the settings screen opens in mode 0 and the static flag
			// is set. Later inits (for example after a reset) open it in mode 1.
			if(!Sound.started) {
				this.loadController(0, 0);
				Sound.started = true;
				return;
			}

			this.loadController(0, 1);
			break;
		}
	}

	/**
	 * With text lines after the command name, the lines become the backdrop text and textWidth
	 * grows to the widest line's pixel width. textWidth is never lowered here except when the
	 * lines are cleared, so a narrower later text keeps the old width.
	 */
	private static void setBackdrop(String[] lines) {
		if(lines.length > 1) {
			ScreenEffects.textLines = lines;
			for(int index = 1; index < lines.length; index++) {
				String line = lines[index];
				int width = 0;
				for(int pos = 0; pos < line.length(); ++pos) {
					width += Draw.charWidth(line.charAt(pos), false);
				}

				if(width > ScreenEffects.textWidth) {
					ScreenEffects.textWidth = width;
				}
			}
			return;
		}

		ScreenEffects.textLines = null;
		ScreenEffects.textWidth = 0;
	}

	/**
	 * Keeps missions ordered by descending id. An existing id has its state and text replaced;
	 * otherwise the entry goes before the first smaller id. Ids [9,5,2] plus 4 become [9,5,4,2].
	 */
	private void addMission(String[] data) {
		LogEntry newEntry = new LogEntry(Integer.parseInt(data[1]), data[2]);
		int index;
		for(index = 0; index < this.missions.size(); ++index) {
			LogEntry entry = ((LogEntry) this.missions.elementAt(index));
			if(newEntry.id == entry.id) {
				entry.state = newEntry.state;
				entry.text = newEntry.text;
				break;
			}

			if(newEntry.id > entry.id) {
				this.missions.insertElementAt(newEntry, index);
				break;
			}
		}
		// The loop reaches the end only when no entry matched or was smaller, which includes an
		// empty list, so the new entry is appended.
		if(index == this.missions.size()){
			this.missions.addElement(newEntry);
		}
	}

	/**
	 * Five entries add a marker as four Integers. Any other length removes the first group whose
	 * id matches, or does nothing if none matches.
	 */
	private void updateMarkers(String[] data) {
		int markerId = Integer.parseInt(data[1]);
		if(data.length == 5) {
			int imageId = Integer.parseInt(data[2]);
			int markerX = Integer.parseInt(data[3]);
			int markerY = Integer.parseInt(data[4]);
			this.markers.addElement(new Integer(markerId));
			this.markers.addElement(new Integer(imageId));
			this.markers.addElement(new Integer(markerX));
			this.markers.addElement(new Integer(markerY));
			return;
		}

		// each marker takes four entries
		for(int index = 0; index < this.markers.size(); index += 4) {
			if(((Integer) this.markers.elementAt(index)).intValue() == markerId) {
				for(int count = 0; count < 4; count++) {
					this.markers.removeElementAt(index);
				}

				return;
			}
		}
	}

	/**
	 * SkillRules.apply returning 1 counts as success. Every other result shows the failure text.
	 */
	private void showCostResult(int sid,int slot) {
		if(SkillRules.apply(((byte) sid), slot) != 1) {
			this.showMessage(-1, 0, Strings.getText(Strings.costFailed), null, true);
			return;
		}

		this.showMessage(-1, 0, Strings.getText(Strings.costDone), null, true);
	}

	/**
	 * A target of 0 changes every party member; any other id changes only the first matching hero
	 * and then stops. broadcast adds the value; otherwise the value replaces the stat.
	 */
	private void applyStat(int target,int stat,int value,boolean broadcast) {
		for(int index = 0; index < this.players.size(); ++index) {
			Combatant player = (Combatant) this.players.elementAt(index);
			if(target == 0 || player.id == target) {
				int curval = player.getStat(stat, 0);
				if(broadcast) {
					curval += value;
				}
				else {
					curval = value;
				}

				// A negative result becomes 0, except for stats 3 and 5 on a living hero, which
				// stop at 1. Health 10 with -15 added ends at 1.
				if(curval < 0) {
					if(stat != 3 && stat != 5 || player.dead) {
						curval = 0;
					}
					else {
						curval = 1;
					}
				}
				player.setStat(stat, 0, curval, true);
				if(stat != 3 && stat != 5) {
					// Recomputes column 3 as the sum of columns 0 and 1 scaled by column 2
					// percent. (20 + 5) at 120 gives 30.
					player.stats[stat][3] = (player.stats[stat][0] + player.stats[stat][1]) *
							player.stats[stat][2] / 100;
				}
				if(target != 0) {
					break;
				}
			}
		}
	}

	/**
	 * Fills in the dialog and turns on smsMode, which lets update send the messages one per frame.
	 * If the cap is enabled and the saved total has reached Tables.limitAmount, it instead ends at
	 * once through finishSms(false) and the dialog never opens.
	 */
	private void startSms(boolean addToBalance,int amount,int fee) {
		SmsBilling.prepare(amount, false);
		this.smsDialog.addToVerify = addToBalance;
		this.smsDialog.pending = true;
		this.smsDialog.amount = amount;
		this.smsDialog.code = fee;
		if(Tables.limitEnabled && StoryEngine.limitValue >= Tables.limitAmount) {
			this.finishSms(false);
			this.smsMode = false;
			return;
		}

		this.smsMode = true;
		SmsDialog dialog = this.smsDialog;
		dialog.total = SmsBilling.messageCount();
		dialog.header = "本次需要发送" + dialog.total + "条短信";
		dialog.current = 1;
		dialog.message = dialog.header + "|短信发送中...";
		dialog.finished = false;
		dialog.recordFailed = false;
		dialog.sent = 0;
		dialog.failed = false;
	}

	/**
	 * Closes a payment. While a payment is pending, addToVerify raises and saves verifyValue by
	 * the amount whether or not the sending succeeded. Only success adds the amount to limitValue
	 * and saves it.
	 */
	public final void finishSms(boolean success) {
		if(this.smsDialog.pending) {
			if(this.smsDialog.addToVerify) {
				this.verifyValue += this.smsDialog.amount;
				SaveManager.writeInt(this.verifyValue, "verify", true);
			}

			if(success) {
				this.showMessage(-1, 0, Strings.getText(Strings.paySuccess), null, true);
				StoryEngine.limitValue += this.smsDialog.amount;
				StoryEngine.saveLimit();
				return;
			}

			this.showMessage(-1, 0, Tables.payTexts[3], null, true);
			return;
		}

		this.showMessage(-1, 0, Strings.getText(Strings.payUnavailable), null, true);
	}

	/**
	 * Learning is skipped if the hero already has the skill or has no empty (0) slot left.
	 * Forgetting zeroes the slot holding the skill. Either way, a hero not in the party is
	 * ignored.
	 */
	public final void setSkill(int heroId,boolean learn,int skillId) {
		int index;
		if((index = StoryEngine.findPlayer(this.players, heroId)) == -1) {
			return;
		}

		Combatant hero = (Combatant) this.players.elementAt(index);
		if(learn) {
			if(StoryEngine.findSkill(hero.skillIds, skillId) >= 0) {
				return;
			}

			int slot;
			// findSkill with 0 finds the first empty slot.
			if((slot = StoryEngine.findSkill(hero.skillIds, 0)) >= 0) {
				hero.skillIds[slot] = (short) skillId;
				ItemData skill;
				// Kind 26 skills apply their bonuses immediately. Effects come as (stat, value)
				// pairs, and each touched stat's column 3 is recomputed.
				if((skill = GameData.getItem(skillId)).kind == 26) {
					// passive skill: apply its stat bonuses
					for(int pos = 0; skill.effects != null && pos < skill.effects.length; pos += 2) {
						short stat = skill.effects[pos];
						hero.setStat(stat, 0, skill.effects[pos + 1], false);
						int[] values;
						(values = hero.stats[stat])[3] = (values[0] + values[1]) * values[2] / 100;
					}
				}
			}
			return;
		}

		int slot;
		if((slot = StoryEngine.findSkill(hero.skillIds, skillId)) >= 0) {
			hero.skillIds[slot] = 0;
		}
	}

	private static int findSkill(short[] skills,int skillId) {
		for(int index = 0; index < skills.length; index++) {
			if(skills[index] == skillId) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Puts the party and then the listed enemies into the battle screen. An optional last field is
	 * split on '&' and '@': its first group goes to pendingScripts and any second group to
	 * pendingCommands.
	 */
	private void startFight(String[] cmd) {
		this.fightX = Integer.parseInt(cmd[1]);
		this.fightZ = Integer.parseInt(cmd[2]);
		this.fightSystem.stageId = cmd[3];
		for(int index = 0; index < this.players.size(); index++) {
			this.fightSystem.addUnit((Combatant) this.players.elementAt(index));
		}

		int enemyCount = Integer.parseInt(cmd[4]);
		for(int index = 0; index < enemyCount; index++) {
			this.fightSystem.addUnit(new Combatant(Integer.parseInt(cmd[index + 5]), true));
		}

		// Enemy ids occupy cmd[5] to cmd[4 + enemyCount], so the optional field sits right after
		// them.
		if(cmd.length > enemyCount + 5) {
			Object[] parts;
			String[] winCommands = (String[]) (parts = SaveManager.split(cmd[enemyCount + 5], '&', '@'))[0];
			for(int index = 0; index < winCommands.length; index++) {
				this.fightSystem.pendingScripts.push(winCommands[index]);
			}

			if(parts.length > 1) {
				String[] loseCommands = (String[]) parts[1];
				for(int index = 0; index < loseCommands.length; index++) {
					this.fightSystem.pendingCommands.push(loseCommands[index]);
				}
			}
		}

		// The script waits Metrics.FPS ticks while the battle screen takes over as controller 3.
		this.delayTicks = Metrics.FPS;
		this.loadController(3, 0);
	}

	/**
	 * Mode 0 sets buy mode with a unit count from cmd[2] and item ids from cmd[3] onward. Any
	 * other mode clears buy mode and sets the unit count to 1 without touching the item list.
	 */
	private void startShop(String[] cmd) {
		if(Integer.parseInt(cmd[1]) == 0) {
			this.shopSystem.buyMode = true;
			this.shopSystem.unitCount = Integer.parseInt(cmd[2]);
			int[] goods = new int[cmd.length - 3];
			for(int index = 3; index < cmd.length; index++) {
				goods[index - 3] = Integer.parseInt(cmd[index]);
			}

			this.shopSystem.itemIds = goods;
		}
		else {
			this.shopSystem.buyMode = false;
			this.shopSystem.unitCount = 1;
		}

		this.loadController(2, 0);
	}

	/**
	 * A value of 0 or more sets health or mana directly, and setting health also clears the dead
	 * flag. -1 refills from stat (2,3) or (4,3). Other negative values leave the stat alone.
	 */
	private void setPlayerLimits(int health,int mana) {
		for(int index = 0; index < this.players.size(); index++) {
			Combatant hero = (Combatant) this.players.elementAt(index);
			if(health >= 0) {
				hero.setStat(3, 0, health, true);
				if(health >= 0) {
					hero.dead = false;
				}
				else {
					hero.dead = true;
				}
			}

			if(health == -1) {
				hero.setStat(3, 0, hero.getStat(2, 3), true);
				hero.dead = false;
			}

			if(mana >= 0) {
				hero.setStat(5, 0, mana, true);
			}

			if(mana == -1) {
				hero.setStat(5, 0, hero.getStat(4, 3), true);
			}
		}
	}

	/**
	 * Tears down the current scene before loading the next. It releases marker images (id + 3000),
	 * drops queued commands, sprites, overlays, triggers and layers, then collects garbage so the
	 * old data is freed first.
	 */
	public final void loadScene(int sceneId,int startX,int startY,int direction) {
		this.setBusy(true);
		this.serialSlots[0] = null;
		for(int index = 0; index < this.markers.size(); index += 4) {
			GameData.releaseSprite(((Integer) this.markers.elementAt(index + 1)).intValue() + 3000);
		}

		this.markers.removeAllElements();
		this.scriptStack.clear();
		MapStage map;
		(map = this.sceneMap).sprites.removeAllElements();
		map.overlays.removeAllElements();
		map.triggers = null;
		map.startScript = null;
		map.layerBase = null;
		map.layerMiddle = null;
		map.layerTop = null;
		System.gc();
		SaveManager.openResource("/scene/", sceneId + ".sce");
		this.sceneMap.load(SaveManager.data, sceneId, startX, startY, direction);
		this.frozen = false;
		if(this.sceneMap.startScript != null) {
			this.queueCommands(this.sceneMap.startScript, true);
		}

		SaveManager.closeResource();
		System.gc();
		Keys.reset();
		// Starts the entry wipe and resets per-scene flags: encounters are allowed again and
		// paidFlag is set.
		ScreenEffects.wipeProgress = 64;
		this.noFight = false;
		this.paidFlag = true;
		this.markers.removeAllElements();
		this.setBusy(false);
	}

	/**
	 * Shows the busy icon only for heavy controllers. The old controller is deactivated with the
	 * new mode before the new one is activated, and keys are reset so a press is not carried into
	 * the new screen.
	 */
	public final void loadController(int index,int mode) {
		this.setBusy(this.controllers[index].heavy);
		this.serialSlots[0] = null;
		if(this.activeController != -1) {
			this.controllers[this.activeController].setActive(false, mode);
		}

		this.controllers[index].mode = mode;
		this.controllers[index].setActive(true, mode);
		this.activeController = index;
		Keys.reset();
		this.setBusy(false);
	}

	/**
	 * speakerId 0 or more names a map sprite as the speaker, and -1 shows no name. With -2, text
	 * is an index into Tables.lines. Only the first "[$]" is replaced by the billing price text.
	 */
	public final void showMessage(int speakerId,int portrait,String text,String options,boolean info) {
		String speaker = speakerId >= 0 ? this.sceneMap.getSprite(speakerId).name : null;
		if(speakerId == -2) {
			text = Tables.lines[Integer.parseInt(text)];
		}

		// "[$]" is replaced by the billing price text
		int marker;
		if((marker = text.indexOf("[$]")) != -1) {
			String head = text.substring(0, marker);
			String tail = text.substring(marker + 3);
			text = head + SmsBilling.priceText() + tail;
		}

		this.textBox.show(speaker, portrait, text, options, info);
		this.textShown = true;
	}

	/**
	 * Starts at most one sprite action per script run, and only for a sprite with a non-empty
	 * action list.
	 */
	public final void runSpriteAction(int spriteId,int action) {
		if(!this.logPending) {
			this.logPending = true;
			Anchor sprite;
			if((sprite = this.sceneMap.getSprite(spriteId)).actions != null && sprite.actions.length > 0) {
				sprite.startAction((byte) action);
			}
		}
	}

	public final void resetEncounter() {
		this.sceneMap.resetEncounter();
	}

	/**
	 * Finds the first trigger zone containing the tile and runs its script immediately rather than
	 * waiting for update. Returns true if any command ran other than "end" or a failed "if".
	 */
	public final boolean checkTrigger(int tileX,int tileY) {
		MapStage map = this.sceneMap;
		Object[] script;
		search: {
			if(map.triggers != null) {
				for(int index = 0; index < map.triggers.length; index++) {
					TriggerZone zone = (TriggerZone) map.triggers[index];
					Object[] found;
					int cellIndex = 0;
					while(true) {
						if(cellIndex >= zone.cells.length) {
							found = null;
							break;
						}

						short[] cell;
						if((cell = (short[]) zone.cells[cellIndex])[0] == tileX && cell[1] == tileY) {
							found = zone.script;
							break;
						}

						cellIndex++;
					}

					if(found != null) {
						script = found;
						break search;
					}
				}
			}

			script = null;
		}

		// Even with no trigger found, runScript still runs, so already-queued commands can make
		// this return true.
		this.queueCommands(script, false);
		this.scriptJumped = false;
		this.runScript();
		if(this.scriptJumped) {
			return true;
		}

		return false;
	}

	/**
	 * Counts down encounterSteps each call, and only when no block flag is set and the map has an
	 * encounter table. Once the count drops below zero, it resets it and queues a generated fight
	 * command.
	 */
	public final void checkEncounter() {
		MapStage map;
		if(!this.noFight && !this.nfOpen && (map = this.sceneMap).encounterTable != null && map.encounterSteps-- < 0) {
			map.resetEncounter();
			int enemyCount = 1;
			int roll;
			// Party size from one roll r: below 29 gives one enemy, 29 to 68 gives two, 69 and up
			// gives three.
			if((roll = RandomUtil.next(100)) >= 29) {
				enemyCount = 2;
			}

			if(roll >= 69) {
				enemyCount = 3;
			}

			String[] fight;
			(fight = new String[enemyCount + 5])[0] = "fight";
			fight[1] = "1";
			fight[2] = "1";
			short scene;
			if((scene = map.getSprite(0).fightScene) == 0) {
				fight[3] = String.valueOf(map.encounterTable[0]);
			}
			else {
				fight[3] = String.valueOf(scene);
			}

			fight[4] = String.valueOf(enemyCount);
			byte[] rates = map.encounterRates[enemyCount - 1];
			// Picks each enemy with the cumulative rates for this party size, reading every fourth
			// table entry. Rates {30,50,20} with a pick of 45 choose index 1, which is table entry
			// 5.
			for(int enemy = 0; enemy < enemyCount; enemy++) {
				int pick = RandomUtil.next(100);
				int sum = 0;
				for(int index = 0; index < rates.length; index++) {
					sum += rates[index];
					if(pick <= sum) {
						fight[enemy + 5] = String.valueOf(map.encounterTable[(index << 2) + 1]);
						break;
					}
				}
			}

			Keys.reset();
			map.engine.queueCommands(fight, false);
		}
	}

	/**
	 * Runs one frame in this order: countdown, payment dialog (exclusive), cost prompt, script,
	 * map freeze, controllers, text box, poem.
	 */
	public final void update() {
		this.textShown = this.busyCount > 0;
		if(this.delayTicks > 0) {
			this.delayTicks--;
		}

		// send returning 1 or 3 counts one message sent, and 3 also marks the record as failed. 0
		// or 2 stops sending and shows the retry text. Once SmsBilling reports completion, the
		// success text is shown and any key closes the dialog.
		if(this.smsMode) {
			SmsDialog dialog;
			if((dialog = this.smsDialog).finished) {
				if(Keys.lastKey() != -1) {
					dialog.close();
				}

				return;
			}

			if(!dialog.failed) {
				if(SmsBilling.isComplete()) {
					dialog.message = "|\u53d1\u9001\u6210\u529f!|\u672c\u6b21\u5171\u6210\u529f\u53d1\u9001\u77ed\u4fe1"
							+ dialog.sent + "\u6761.";
					dialog.scroll = 0;
					dialog.finished = true;
					return;
				}

				int stop = 0;
				int status;
				if((status = SmsBilling.send(dialog.code)) != 0 && status != 2) {
					if(status == 1) {
						dialog.current++;
						dialog.sent++;
						dialog.recordFailed = false;
					}
					else if(status == 3) {
						dialog.current++;
						dialog.sent++;
						dialog.recordFailed = true;
					}
				}
				else {
					stop = 1;
				}

				if(stop != 0) {
					dialog.failed = true;
					dialog.message = "|(\u53d1\u9001\u5931\u8d25!)|\u672c\u6b21\u6210\u529f\u53d1\u9001\u77ed\u4fe1"
							+ dialog.sent + "\u6761,\u8fd8\u9700\u8981\u53d1\u9001" + (dialog.total - dialog.sent)
							+ "\u6761.|" + dialog.retryLabel + "\u91cd\u8bd5," + dialog.quitLabel
							+ "\u9000\u51fa";
					dialog.message = dialog.message
							+ "|\uff08\u518d\u6b21\u53d1\u9001\u5c06\u6263\u9664\u672c\u6b21\u5df2\u7ecf\u6210\u529f\u53d1\u9001\u7684\u91d1\u989d.\uff09";
					if(dialog.recordFailed) {
						dialog.message = dialog.message
								+ "|\uff08\u7531\u4e8e\u786c\u4ef6\u539f\u56e0, \u60a8\u7684\u53d1\u9001\u91d1\u989d\u8bb0\u5f55\u5931\u8d25,\u9000\u51fa\u6e38\u620f\u540e\u53d1\u9001\u91d1\u989d\u5c06\u6e05\u7a7a,\u4e3a\u907f\u514d\u4e0d\u4e0d\u8981\u7684\u635f\u5931, \u8bf7\u786e\u4fdd\u5728\u9000\u51fa\u672c\u6b21\u6e38\u620f\u524d\u5b8c\u6210\u53d1\u9001.\uff09";
					}

					return;
				}

				return;
			}

			// After a failure, keys 2 and 3 scroll, key 0 retries and the back key closes. repeat
			// counts frames held so that paint scrolls once it passes 3.
			if(Keys.isPressed(2) && dialog.repeat == 0) {
				dialog.scrollDir = 1;
				dialog.repeat = 3;
			}
			else if(Keys.isPressed(3) && dialog.repeat == 0) {
				dialog.scrollDir = -1;
				dialog.repeat = 3;
			}
			else if(Keys.isPressed(0)) {
				dialog.failed = false;
				dialog.message = "|\u5df2\u7ecf\u53d1\u9001\u77ed\u4fe1" + dialog.sent + "\u6761," + "\u9700\u8865\u53d1"
						+ (dialog.total - dialog.sent) + "\u6761." + "|\u77ed\u4fe1\u53d1\u9001\u4e2d...";
				Keys.reset();
			}
			else if(Keys.isPressed(dialog.backKey)) {
				dialog.close();
				Keys.reset();
			}
			else {
				dialog.scrollDir = 0;
			}

			if(dialog.scrollDir != 0) {
				dialog.repeat++;
				dialog.cooldown = 2;
				return;
			}

			dialog.repeat = 0;
			return;
		}

		// Advances one prompt step each time the text box is closed. Branches 0 and 1 go through
		// phases 1 to 7, while branches 4 and 5 go from phase 1 to 4. A step that does not show
		// text ends at 9 and is released on the next step.
		if(this.fightPhase > 0 && this.isTextFinished()) {
			switch(this.fightPhase) {
				case 1:
					switch(this.fightBranch) {
						case 0:
							this.showMessage(-1, 0, Strings.getText(Strings.offerPrefix) + SkillRules.amountOf(0, this.fightParams[0])
									+ Strings.getText(Strings.offerSuffix), null, false);
							this.fightPhase = 2;
							break;
						case 1:
							this.showMessage(-1, 0, Tables.payTexts[6], null, false);
							this.fightPhase = 2;
							break;
						case 4:
							this.showMessage(-1, 0, Tables.payTexts[2], null, false);
							this.fightPhase = 4;
							break;
						case 5:
							this.showMessage(-1, 0, Tables.payTexts[0], null, false);
							this.fightPhase = 4;
							break;
						default:
							this.fightPhase = 9;
							break;
					}
					break;
				case 2:
					switch(this.fightBranch) {
						case 0:
							this.showMessage(-1, 0, Strings.getText(Strings.promptUnlock), Strings.getText(Strings.choiceYesNo), false);
							this.fightPhase = 3;
							break;
						case 1:
							this.showMessage(-1, 0, Strings.getText(Strings.promptPurchase), Strings.getText(Strings.choiceYesNo), false);
							this.fightPhase = 3;
							break;
						default:
							this.fightPhase = 9;
							break;
					}
					break;
				// choice is the selected option index set when the text box closes, so 0 is the
				// first option. Anything else ends the sequence.
				case 3:
					if(this.choice == 0) {
						switch(this.fightBranch) {
							case 0:
								if(Tables.altKeys) {
									this.showMessage(-1, 0, Tables.payTexts[8 + this.fightParams[0]], null, false);
								}
								else {
									this.showMessage(-1, 0, Tables.payTexts[1], null, false);
								}
								this.fightPhase = 4;
								break;
							case 1:
								this.showMessage(-1, 0, Tables.payTexts[4], null, false);
								this.fightPhase = 4;
								break;
							default:
								this.fightPhase = 9;
								break;
						}
						break;
					}
					this.fightPhase = 9;
					break;
				case 4:
					switch(this.fightBranch) {
						case 0:
							this.showMessage(-1, 0, Strings.getText(Strings.promptUnlock), Strings.getText(Strings.choiceYesNo), false);
							this.fightPhase = 5;
							break;
						case 1:
							this.showMessage(-1, 0, Strings.getText(Strings.promptPurchase), Strings.getText(Strings.choiceYesNo), false);
							this.fightPhase = 5;
							break;
						case 4:
							this.showMessage(-1, 0, Strings.getText(Strings.promptPurchase), Strings.getText(Strings.choiceYesNo), false);
							this.fightPhase = 5;
							break;
						case 5:
							this.showMessage(-1, 0, Strings.getText(Strings.promptSpecial), Strings.getText(Strings.choiceYesNo), false);
							this.fightPhase = 5;
							break;
						default:
							break;
					}
					break;
				// Accepting starts a payment with amount 2 and a billing code chosen by branch.
				// While the dialog is open, update returns early, so phase 6 runs only after it
				// closes.
				case 5:
					if(this.choice == 0) {
						int code = 0;
						switch(this.fightBranch) {
							case 0:
								code = 11;
								break;
							case 1:
								code = 17;
								break;
							case 4:
								code = 3;
								break;
							case 5:
								code = 2;
								break;
							default:
								break;
						}
						this.startSms(false, 2, code);
						this.fightPhase = 6;
						break;
					}
					this.fightPhase = 9;
					break;
				// A dialog that closed with its payment still pending moves on to phase 7.
				// Otherwise the sequence ends.
				case 6:
					if(this.smsDialog.pending) {
						this.fightPhase = 7;
						break;
					}
					this.fightPhase = 9;
					break;
				// Applies the purchase for the branch. Branch 1 also returns fightParams[1] to
				// money, the excess that addMoney held back. Outcomes 2 and 3 add an error
				// message.
				case 7: {
					byte outcome = 1;
					switch(this.fightBranch) {
						case 0:
							this.showMessage(-1, 0, Strings.getText(Strings.unlockPrefix) + SkillRules.amountOf(0, this.fightParams[0])
									+ Strings.getText(Strings.unlockSuffix), null, false);
							outcome = SkillRules.apply((byte) 0, this.fightParams[0]);
							if(this.fightParams.length > 1) {
								this.levelUp(0, this.fightParams[1], this.fightParams[2], this.fightParams[3] == 1);
							}
							break;
						case 1:
							outcome = SkillRules.apply((byte) 1, this.fightParams[0]);
							this.showMessage(-1, 0, Tables.payTexts[5], null, false);
							if(this.fightParams.length > 1) {
								this.money += this.fightParams[1];
							}
							break;
						case 4:
							this.showMessage(-1, 0, Tables.payTexts[7], null, false);
							outcome = SkillRules.apply((byte) 4, this.fightParams[0]);
							break;
						case 5:
							this.costPending = true;
							break;
						default:
							break;
					}
					if(outcome == 2) {
						this.showMessage(-1, 0, "\u5f00\u542f\u529f\u80fd\u5931\u8d25!", null, false);
					}
					else if(outcome == 3) {
						this.showMessage(-1, 0, "\u4fdd\u5b58\u5931\u8d25,\u8bf7\u624b\u52a8\u5b58\u6863.", null, false);
					}
					this.fightPhase = 9;
					break;
				}
				// Releases the busy and lock counts taken in startCostEvent and returns to idle.
				default:
					this.busyCount--;
					this.lockCount--;
					this.fightPhase = 0;
					break;
			}
		}

		// The script runs only when nothing holds busyCount, no message was raised this frame and
		// the delay has expired.
		if(!this.textShown && this.delayTicks == 0 && this.scriptStack.size > 0) {
			this.logPending = false;
			this.runScript();
		}

		if(this.lockCount > 0 && !this.frozen) {
			this.sceneMap.setActive(false);
			this.frozen = true;
		}

		if(this.lockCount == 0 && this.frozen) {
			this.sceneMap.setActive(true);
			this.frozen = false;
		}

		for(int index = 0; index < this.controllers.length; index++) {
			if(this.controllers[index] != null && this.controllers[index].active) {
				this.controllers[index].update();
			}
		}

		TextBox box;
		if((box = this.textBox).visible) {
			int close = 0;
			if(box.autoClose) {
				// An auto-closing box stays open for FPS * 16 / 10 frames, which is 16 frames at
				// 10 FPS.
				if(++box.timer > (Metrics.FPS << 4) / 10) {
					close = 1;
				}
			}
			else if(!box.typing) {
				// Key 6 advances text, or key 0 for a box with options when Tables.altKeys is set.
				// Pressing on the last page closes the box; otherwise typing restarts on a cleared
				// page.
				int key = 6;
				if(box.options != null && Tables.altKeys) {
					key = 0;
				}

				if(Keys.isPressed(key)) {
					box.typing = true;
					if(box.charIndex + 1 >= box.textLength) {
						close = 1;
					}
					else {
						box.cursorX = 0;
						box.cursorY = 0;
						box.linesShown = 0;
					}
					box.buffered = false;
					Keys.reset();
				}

				if(box.options != null) {
					if(Keys.isPressed(4)) {
						if(--box.selected < 0) {
							box.selected = 0;
						}
						Keys.reset();
					}

					if(Keys.isPressed(5)) {
						if(++box.selected >= box.optionList.size()) {
							box.selected = box.optionList.size() - 1;
						}
						Keys.reset();
					}
				}
			}

			if(close != 0) {
				if(box.options != null) {
					box.engine.choice = box.selected;
				}
				box.visible = false;
				box.engine.busyCount--;
				box.engine.lockCount--;
			}

			box.frame++;
		}

		PoemScroller poem;
		// A finished poem stays on screen for 30 * FPS ticks when it has no delay, or 2 * FPS
		// ticks otherwise, before releasing its counts.
		if((poem = this.poemScroller).active) {
			poem.ticks++;
			if(poem.finished) {
				// A non-zero delay is the number of ticks between characters. When a column's last
				// character is reached, drawing moves one column spacing left and back to the top.
				if(poem.delay == 0 && poem.ticks > Metrics.FPS * 30 || poem.delay != 0 && poem.ticks > Metrics.FPS << 1) {
					poem.active = false;
					poem.text = null;
					poem.lineLengths = null;
					poem.engine.busyCount--;
					poem.engine.lockCount--;
					poem.engine.hasIntro = false;
				}
				return;
			}

			if(poem.ticks >= poem.delay) {
				// the poem is written in columns from right to left
				if(poem.charInLine >= poem.lineLengths[poem.line] - 1) {
					poem.charInLine = 0;
					poem.drawX -= PoemScroller.columnSpacing;
					poem.drawY = poem.startY;
					poem.line++;
				}
				else {
					poem.charInLine++;
					poem.drawY += PoemScroller.rowSpacing;
				}

				if(++poem.charIndex >= poem.text.length()) {
					poem.finished = true;
					return;
				}

				poem.ticks = 0;
				poem.dirty = true;
			}
		}
	}

	/**
	 * The payment dialog replaces all other drawing. Otherwise controllers and effects are drawn
	 * first, then the text box, the poem and the popup on top.
	 */
	public final void paint(Graphics graphics) {
		if(this.smsMode) {
			SmsDialog dialog = this.smsDialog;
			graphics.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
			Painter.fillPanel(graphics, 4, 2, Metrics.SCREEN_W - 8, Metrics.SCREEN_H - 4, 0);
			int textHeight = Draw.drawText(dialog.message, dialog.layout[2], -dialog.scroll, dialog.viewHeight, graphics, dialog.layout[0], dialog.layout[1], Metrics.FONT);
			// Scrolls one step per held repeat cycle and clamps between viewHeight - textHeight
			// and 0, so the text never scrolls past its ends.
			if(dialog.repeat > 3) {
				dialog.scroll += dialog.scrollDir;
				if(dialog.scroll < dialog.viewHeight - textHeight) {
					dialog.scroll = dialog.viewHeight - textHeight;
				}

				if(dialog.scroll > 0) {
					dialog.scroll = 0;
				}

				dialog.repeat = 1;
			}

			graphics.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
			graphics.setColor(6710886);
			graphics.fillRect(Metrics.SCREEN_W - 6, 3, 3, dialog.layout[3]);
			graphics.setColor(11184810);
			// The scroll bar is proportional. With scroll -50, track 100 and text height 400, the
			// bar starts 12 pixels down. A bar ending within 2 pixels of the track end is
			// stretched to meet it.
			int barTop = -dialog.scroll * dialog.layout[3] / textHeight;
			int barHeight = dialog.viewHeight * dialog.layout[3] / textHeight;
			if(Math.abs(barTop + barHeight - dialog.layout[3]) < 2) {
				barHeight = dialog.layout[3] - barTop;
			}

			graphics.fillRect(Metrics.SCREEN_W - 6, barTop + 2, 3, barHeight);
			Painter.drawBorder(graphics, 4, 2, Metrics.SCREEN_W - 8, Metrics.SCREEN_H - 4, 0);
			if(dialog.cooldown > 0) {
				dialog.cooldown--;
			}

			graphics.setColor(1516802);
			graphics.fillRect(3, dialog.lineY, Metrics.SCREEN_W - 6, 1);
			graphics.setColor(14014546);
			graphics.fillRect(3, dialog.lineY + 1, Metrics.SCREEN_W - 6, 1);
			graphics.setColor(1516802);
			graphics.fillRect(3, dialog.lineY + 2, Metrics.SCREEN_W - 6, 1);
			if(dialog.failed) {
				// The two soft-key labels trade sides when Metrics.SWAP_SOFT_KEYS is set.
				if(!Metrics.SWAP_SOFT_KEYS) {
					Draw.drawText("(\u9000\u51fa)", 0, 0, 1, graphics, dialog.layout[0], dialog.lineY + 7, Metrics.FONT);
					Draw.drawText("(\u91cd\u8bd5)", 0, 0, 1, graphics, dialog.layout[0] + dialog.layout[2] - 2 * Metrics.CHAR_W, dialog.lineY + 7, Metrics.FONT);
					return;
				}

				Draw.drawText("(\u91cd\u8bd5)", 0, 0, 1, graphics, dialog.layout[0], dialog.lineY + 7, Metrics.FONT);
				Draw.drawText("(\u9000\u51fa)", 0, 0, 1, graphics, dialog.layout[0] + dialog.layout[2] - 2 * Metrics.CHAR_W, dialog.lineY + 7, Metrics.FONT);
				return;
			}

			if(dialog.finished) {
				Draw.drawText("(\u4efb\u610f\u952e\u8fd4\u56de)", 0, 0, 1, graphics, (Metrics.SCREEN_W - 5 * Metrics.CHAR_W) / 2, dialog.lineY + 7, Metrics.FONT);
			}

			return;
		}

		// While the intro poem is up, the controllers are not repainted, except once after
		// startIntro requests a redraw.
		if(!this.hasIntro || this.redraw) {
			if(this.redraw) {
				this.redraw = false;
			}

			for(int index = 0; index < this.controllers.length; index++) {
				if(this.controllers[index] != null && this.controllers[index].active) {
					this.controllers[index].paint(graphics);
				}
			}

			ScreenEffects.paintEffects(graphics);
		}

		TextBox box = this.textBox;
		if(box.visible) {
			Graphics buffer = Draw.bufferGraphics;
			// The off-screen buffer is cleared once per page. The input handler clears buffered
			// when a new page starts.
			if(!box.buffered) {
				Draw.clearRect(buffer, 0, 0, Draw.bufferWidth, Draw.bufferHeight);
				box.buffered = true;
			}

			graphics.setClip(0, 0, Metrics.SCREEN_W, Metrics.SCREEN_H);
			// Portrait ids up to 10 are drawn at the left edge, higher ids at the right edge,
			// above the box.
			if(box.portrait > 0) {
				Sprite face = GameData.sprite(3000 + box.portrait);
				face.draw(graphics, box.portrait <= 10 ? 0 : Metrics.SCREEN_W - face.width(), box.boxY - face.height() + 1);
			}

			graphics.setColor(Draw.textColor);
			// Auto-closing boxes redraw all their text every frame. Other boxes type one character
			// per frame into the buffer and copy the buffer.
			if(box.autoClose) {
				Draw.clearRect(graphics, box.boxX + 3, box.boxY + 3, box.boxWidth - 6, box.boxHeight - 6);
				Draw.drawText(box.text, box.lineWidth, 0, box.visibleLines, graphics, box.textX, box.textY, Metrics.FONT);
				Painter.drawBorder(graphics, box.boxX, box.boxY, box.boxWidth, box.boxHeight, 1);
			}
			else {
				if(box.typing) {
					// draws the next visible character into the buffer
					typing: for(int index = box.charIndex; index < box.textLength; index++) {
						char ch;
						// A quote mark is skipped, '(' and ')' switch between the highlight and
						// normal colour, and '|' pushes the cursor a full line width so the next
						// character wraps.
						switch(ch = box.text.charAt(index)) {
							case '"':
								break;
							case '(':
								box.color = Draw.highlightColor;
								break;
							case ')':
								box.color = Draw.textColor;
								break;
							case '|':
								box.cursorX += box.lineWidth;
								break;
							default:
								// Each page holds two lines. The wrap that would start a third
								// line stops typing, leaving charIndex on that character for the
								// next page.
								if(box.cursorX + Metrics.CHAR_W > box.lineWidth) {
									if(++box.linesShown >= 2) {
										box.charIndex = index;
										box.typing = false;
										break typing;
									}

									box.cursorX = 0;
									box.cursorY += Metrics.LINE_HEIGHT;
								}

								buffer.setColor(box.color);
								if(!Draw.drawSymbol(ch, buffer, box.cursorX + 20 - 5, box.cursorY + 8 - 5, Metrics.FONT)) {
									Draw.drawChar(buffer, ch, box.cursorX + 20 - 5, box.cursorY + 8 - 5, Metrics.FONT);
								}

								box.cursorX += Draw.charWidth(ch, true);
								box.charIndex = index;
								break typing;
						}
					}
				}

				// Moves past the drawn character, or ends typing at the last one.
				if(box.typing) {
					if(box.charIndex < box.textLength - 1) {
						box.charIndex++;
					}
					else {
						box.typing = false;
					}
				}

				Draw.copyBuffer(graphics, box.boxX, box.boxY, box.boxX, box.boxY, box.boxWidth, box.boxHeight);
				// Options are laid out in one row below the last text line, 8 pixels apart. The
				// selected one has a cursor that shifts by frame / 5 % 4.
				if(!box.typing && box.options != null) {
					int optionY = box.textY + box.cursorY + Metrics.LINE_HEIGHT;
					int optionX = box.textX;
					for(int index = 0; index < box.optionList.size(); index++) {
						String option;
						int width = Draw.textWidth(option = (String) box.optionList.elementAt(index));
						if(index == box.selected) {
							graphics.setColor(5693665);
							Draw.drawString(graphics, option, optionX + 4, optionY, Metrics.FONT);
							Sprite cursor;
							(cursor = GameData.sprite(GameData.SPR_OPTION))
									.draw(graphics, optionX + 4 - cursor.width() + box.frame / 5 % 4, optionY + (Metrics.FONT_H + 2 - cursor.height()) / 2);
						}
						else {
							graphics.setColor(Draw.textColor);
							Draw.drawString(graphics, option, optionX + 4, optionY, Metrics.FONT);
						}

						optionX += width + 8;
					}
				}

				Painter.drawBorder(graphics, box.boxX, box.boxY, box.boxWidth, box.boxHeight, 0);
				if(!box.autoClose && !box.typing && box.options == null) {
					Sprite arrow;
					(arrow = GameData.sprite(GameData.SPR_MORE)).draw(graphics, (Metrics.SCREEN_W - arrow.width()) / 2, Metrics.SCREEN_H - arrow.height() + box.frame % 4);
				}
			}
		}

		PoemScroller poem = this.poemScroller;
		if(poem.active) {
			// Draws only the newest character. If it lies off screen, dirty stays set and nothing
			// is drawn.
			if(poem.dirty && !poem.finished) {
				char ch = poem.text.charAt(poem.charIndex);
				if(poem.drawY + Metrics.FONT_H < Metrics.SCREEN_H && poem.drawX + Metrics.FONT_W > 0) {
					graphics.setColor(Draw.textColor);
					Draw.drawChar(graphics, ch, poem.drawX, poem.drawY, true);
					poem.dirty = false;
				}
			}
			else if(poem.dirty && poem.delay == 0) {
				// A poem without delay is redrawn in full, walking the same columns as update.
				int line = 0;
				int drawX = poem.startX;
				int drawY = poem.startY;
				int inLine = 0;
				for(int index = 0; index < poem.charIndex; index++) {
					if(drawY + Metrics.FONT_H < Metrics.SCREEN_H && drawX + Metrics.FONT_W > 0) {
						char ch = poem.text.charAt(index);
						graphics.setColor(Draw.textColor);
						Draw.drawChar(graphics, ch, drawX, drawY, true);
						inLine++;
						if(inLine >= poem.lineLengths[line]) {
							line++;
							drawY = poem.startY;
							drawX -= PoemScroller.columnSpacing;
							inLine = 0;
						}
						else {
							drawY += PoemScroller.rowSpacing;
						}
					}
				}

				poem.dirty = false;
			}
		}

		ScreenEffects.paintPopup(graphics);
	}

	/**
	 * Mode 0 adds amount levels and mode 1 sets level amount; both are capped at the hero's top
	 * level. Mode 1 returns if that is no gain. Any other mode targets level 0. Skills for the
	 * target level are learned, and announcements are queued as say commands.
	 */
	private void levelUp(int mode,int amount,int heroId,boolean announce) {
		Combatant hero = null;
		for(int index = 0; index < this.players.size(); index++) {
			Combatant candidate;
			if((candidate = (Combatant) this.players.elementAt(index)).id == heroId) {
				hero = candidate;
				break;
			}
		}

		if(hero == null) {
			return;
		}

		int level = hero.getStat(0, 0);
		int targetLevel = 0;
		int gained = 0;
		int[] table;
		// Top level comes from the hero's table: first entry plus (length - 1) / 8, minus 1. With
		// a first entry of 1 and 81 entries, that is 10.
		int maxLevel = (table = Tables.levelTable[hero.id - 1])[0] + (table.length - 1) / 8 - 1;
		switch(mode) {
			case 0: {
				int wanted;
				// For example, level 8 plus 5 would be 13, so it is capped at 10 and gained is 2.
				gained = (targetLevel = (wanted = amount + level) >= maxLevel ? maxLevel : wanted) - level;
				break;
			}
			case 1: {
				int wanted;
				if((gained = (wanted = amount >= maxLevel ? maxLevel : amount) - level) <= 0) {
					return;
				}
				targetLevel = wanted;
				break;
			}
			default:
				break;
		}

		if(targetLevel <= maxLevel) {
			Vector learned = new Vector();
			hero.learnSkills(targetLevel, learned);
			for(int index = 0; index < learned.size(); index++) {
				this.setSkill(hero.id, true, ((Integer) learned.elementAt(index)).intValue());
			}

			if(announce && gained > 0) {
				StringBuffer buffer;
				(buffer = new StringBuffer()).append(hero.name).append("(\u7b49\u7ea7\u63d0\u5347").append(gained)
						.append("\u7ea7)|");
				for(int index = 0; index < learned.size(); index++) {
					ItemData skill = GameData.getItem(((Integer) learned.elementAt(index)).intValue());
					buffer.append("\u9886\u609f").append(skill.name).append(")|");
				}

				this.queueCommands(new String[]{"say", "-1", "0", buffer.toString()}, true);
			}
		}

		// Announces reaching the top level whenever the target is at the cap, even if no levels
		// were gained.
		if(targetLevel >= maxLevel && announce) {
			this.queueCommands(new String[]{"say", "-1", "0",
					hero.name + "\u5df2\u7ecf\u5347\u7ea7\u5230\u6ee1\u7ea7"},
					true);
		}
	}

	/**
	 * Adds money and returns the matching rule index, or -1. When updateBalance is set, the amount
	 * is positive and rule 1 finds a match for the new total, money is set to that rule's amount
	 * instead. The surplus is offered back through startCostEvent if showDialog is set. At 900
	 * plus 200 with a rule amount of 999, money becomes 999 and the surplus is 101.
	 */
	public final int addMoney(int amount,boolean updateBalance,boolean showDialog) {
		int current = this.money;
		int found = -1;
		int total = current + amount;
		if(updateBalance && amount > 0 && SkillRules.isEnabled((byte) 1) && (found = SkillRules.find(1, -1, total, 2)) != -1) {
			int kept = SkillRules.amountOf(1, found);
			if(showDialog) {
				this.startCostEvent(1, new int[]{found, total - kept});
			}

			total = kept;
		}

		this.money = total;
		return found;
	}

	/**
	 * Returns true once the text box is hidden, which is what gates each cost-prompt step.
	 */
	public final boolean isTextFinished() {
		if(!this.textBox.visible) {
			return true;
		}

		return false;
	}

	/**
	 * Restarts the stored poem. A poem without delay is marked finished with all characters shown,
	 * so paint draws it whole. redraw lets the controllers paint underneath once.
	 */
	public final void startIntro() {
		if(this.hasIntro) {
			this.sceneMap.dirty = true;
			PoemScroller poem = this.poemScroller;
			poem.line = 0;
			poem.charInLine = 0;
			poem.ticks = 0;
			poem.active = true;
			poem.drawX = poem.startX;
			poem.drawY = poem.startY;
			poem.dirty = true;
			if(poem.delay == 0) {
				poem.charIndex = poem.text.length();
				poem.finished = true;
			}
			else {
				poem.charIndex = 0;
			}

			this.redraw = true;
		}
	}

	public final void clearQueue() {
		this.scriptStack.clear();
	}

	/**
	 * True when no cost-prompt sequence is running.
	 */
	public final boolean isIdle() {
		if(this.fightPhase <= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Starts the prompt sequence at phase 1 and holds busyCount and lockCount until its final
	 * step. params[0] is the rule index, and branch 1 also uses params[1] as money to restore.
	 */
	public final void startCostEvent(int branch,int[] params) {
		this.fightPhase = 1;
		this.fightBranch = branch;
		this.fightParams = params;
		this.costPending = false;
		SmsBilling.prepare(2, true);
		++this.busyCount;
		++this.lockCount;
	}

	/**
	 * Reads the main record and, if it reads as 9999, tries the backups in order until one does
	 * not. A value found only in a backup is written back to every record. If all read 9999, the
	 * total starts at 0.
	 */
	private void loadLimit() {
		int value;
		int migrate;
		// fall back to the backup records when the main one is missing
		if((migrate = (value = SaveManager.readInt("limit")) == 9999 ? 1 : 0) != 0) {
			// The loop body is empty: the condition itself reads each backup and stops at the
			// first value other than 9999.
			for(int index = 0; index < StoryEngine.limitCount && (value = SaveManager.readInt("limit" + index)) == 9999; index++) {
			}
		}

		System.out.println(value);
		if(value == 9999) {
			StoryEngine.limitValue = 0;
			return;
		}

		StoryEngine.limitValue = value;
		if(migrate != 0) {
			StoryEngine.saveLimit();
		}
	}

	/**
	 * Writes the main record and then the backups, and returns once two backup writes have
	 * succeeded. With limitCount 2, both must succeed for it to return early, and failed writes
	 * are simply passed over.
	 */
	private static void saveLimit() {
		SaveManager.writeInt(StoryEngine.limitValue, "limit", true);
		int written = 0;
		for(int index = 0; index < StoryEngine.limitCount; index++) {
			boolean saved;
			if((saved = SaveManager.writeInt(StoryEngine.limitValue, "limit" + index, true)) && written == 0) {
				written = 1;
			}
			else if(saved) {
				return;
			}
		}
	}
}
