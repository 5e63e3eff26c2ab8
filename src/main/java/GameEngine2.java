/*
 * Runs the game canvas on one worker thread. The thread shows a splash, loads shared data from the
 * "gd" resource, then repeats update and repaint about every 71 ms. gameState chooses the phase: 2
 * is the menu, 3 waits for MathUtil's transition before loading level 0 and any saved data, and 4
 * is play. During play, tick steps the actors, scene tracks, bullets in Params, effects and
 * camera. paint queues actors, bullets and effects into MapView, which draws them. resumeRoute
 * interprets actor scripts; it stops on timed commands and records where to resume.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画面：主循环、关卡、角色列表与脚本。
 */
public final class GameEngine2 extends Canvas implements Runnable {
	private static GameEngine2 instance;
	private static Thread loop;
	private static byte gameState = 0;
	private static int menuIndex;
	private static boolean levelPending;
	private static byte[] saved;
	/**
	 * Key bits that the six touch areas set; entry i belongs to area i + 2 of frame group 66048.
	 */
	private static final int[] touchMasks = {1, 2, 4, 8, 16384, 4096};
	/**
	 * Bits set by the last touch, so that a release clears exactly those bits.
	 */
	private static int touchedKeys;

	public static Turret player;
	public static Actor[] actors;
	/**
	 * Ids of registered actors in registration order; actorCount of them are valid, and actors
	 * itself is indexed by id.
	 */
	public static short[] actorIds;
	public static int actorCount;
	public static TileMap[] animations;
	public static short[] classKinds;
	public static short[] classFlags;
	public static short[] classTypes;
	public static short[] variables;
	public static Actor focusActor;
	public static Actor selected;
	public static int selectIndex = -1;

	/**
	 * tracks[s][k] is the byte track that actor trackActors[s][k] plays in scene s.
	 */
	public static byte[][][] tracks;
	private static byte[][] trackActors;
	/**
	 * -1 means no scene is playing; trackTime counts ticks since the scene started.
	 */
	public static int sceneIndex = -1;
	public static short trackTime;

	/**
	 * Set when resumeRoute stops on a timed command: the offset after that command's operands, and
	 * the command itself.
	 */
	public static int routeResumeOffset;
	public static int routePauseCommand;
	private static boolean routeDone = true;
	private static String[] texts;
	private static String sayText;
	private static Actor talker;

	public static boolean paused, talking, scriptActive, transitioning;
	public static int rewardItemId;
	public static String rewardItemName;

	public static int spriteCount;
	public static MapView currentMap;
	public static int markerAnimIndex;
	public static short effectAnimIndex;
	private static Sprite hudPanel;

	private static final String[] menuLabels = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f"};

	public GameEngine2() {
		instance = this;
		gameState = 0;
		player = null;
		actors = null;
		setFullScreenMode(true);
	}

	protected final void showNotify() {
		// Only one loop thread is started; shutdown sets loop to null, which ends the while test
		// in run.
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public final void run() {
		Display display = Display.getDisplay(CMIDlet.instance);
		GameCanvas splash = new GameCanvas();
		splash.setFullScreenMode(true);
		display.setCurrent(splash);
		// splash.run is called on this thread, so the loading below waits until it returns.
		splash.run();
		loadData();
		MenuScreen.loadFrames();
		MenuScreen.loadImages();
		display.setCurrent(this);
		// actors is still null here, so the save inside setGameState returns at once.
		setGameState((byte) 2);
		while (loop == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			try {
				update();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			// Example: a frame that took 30 ms sleeps 41 ms; one that took 70 ms or more still
			// sleeps the 5 ms floor.
			long wait = 71 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	public static DataInputStream openResource(String name) {
		return new DataInputStream(GameEngine2.class.getResourceAsStream("/" + name));
	}

	private static void loadData() {
		try {
			// Layout: sprite count, marker and effect animation indices, class count with three
			// shorts per class, then the animation count and the animations. On failure the stack
			// trace is printed and later fields stay unset.
			DataInputStream in = openResource("gd");
			spriteCount = in.readShort();
			markerAnimIndex = in.readShort();
			effectAnimIndex = in.readShort();
			int count = in.readShort();
			classKinds = new short[count];
			classFlags = new short[count];
			classTypes = new short[count];
			for (int i = 0; i < count; i++) {
				classKinds[i] = in.readShort();
				classFlags[i] = in.readShort();
				classTypes[i] = in.readShort();
			}
			animations = new TileMap[in.readShort()];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = TileMap.read(in);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 读取关卡的角色、脚本、镜头轨道与对白 */
	private static void loadLevel(int level) {
		// The sprite array is shared with TileMap before the map loads, so both see the same
		// entries.
		MapView.sprites = new ImageStrip[spriteCount];
		TileMap.setSprites(MapView.sprites);
		MapView.clearAll();
		currentMap = MapView.loadLevel(level);
		Params.clear();
		Effects.clear();
		focusActor = null;
		selected = null;
		sceneIndex = -1;
		talking = false;
		scriptActive = false;
		try {
			DataInputStream in = openResource("level" + level);
			// Layout: variable count; actor count; per actor its short row, track index and routes
			// (byte count, each route short-length-prefixed); then scenes of (actor id byte, short
			// length, bytes) entries; then UTF texts.
			variables = new short[in.readShort()];
			int count = in.readShort();
			actors = new Actor[count];
			actorIds = new short[count];
			actorCount = 0;
			short[][] rows = new short[count][];
			short[] trackIndex = new short[count];
			byte[][][] routes = new byte[count][][];
			for (int i = 0; i < count; i++) {
				rows[i] = new short[in.readShort()];
				for (int j = 0; j < rows[i].length; j++) {
					rows[i][j] = in.readShort();
				}
				trackIndex[i] = in.readShort();
				routes[i] = new byte[in.readByte()][];
				for (int j = 0; j < routes[i].length; j++) {
					routes[i][j] = new byte[in.readShort()];
					in.readFully(routes[i][j]);
				}
			}
			tracks = new byte[in.readShort()][][];
			trackActors = new byte[tracks.length][];
			for (int i = 0; i < tracks.length; i++) {
				tracks[i] = new byte[in.readShort()][];
				trackActors[i] = new byte[tracks[i].length];
				for (int j = 0; j < tracks[i].length; j++) {
					trackActors[i][j] = in.readByte();
					tracks[i][j] = new byte[in.readShort()];
					in.readFully(tracks[i][j]);
				}
			}
			texts = new String[in.readShort()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = in.readUTF();
			}
			in.close();
			for (int i = 0; i < count; i++) {
				// rows[i][0] is the class index: classKinds picks the Java type, and bit 0 of
				// classFlags gives draw priority 0, otherwise 1.
				Actor actor = createActor(classKinds[rows[i][0]]);
				actor.pathData = routes[i].length > 0 ? routes[i] : null;
				actor.animIndex = trackIndex[i];
				actor.priority = (short) ((classFlags[rows[i][0]] & 1) != 0 ? 0 : 1);
				actor.init(rows[i]);
				actor.updateHitBox();
				// The last kind-0 actor becomes player; the setup below calls player, so a level
				// needs one.
				if (actor instanceof Turret) {
					player = (Turret) actor;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Camera and Agent are sized to the map only after every actor is created.
		Camera.resetView();
		Camera.setLevelSize(MapView.getPixelWidth(), MapView.getPixelHeight());
		Camera.setActive(null, false);
		Agent.setLevelSize(MapView.getPixelWidth(), MapView.getPixelHeight());
		Agent.loadState(null);
		Turret.boxTop = null;
		player.setWeaponType(Turret.curWeaponClass);
		Camera.follow(player, true);
		MenuScreen.initPanels();
		hudPanel = new Sprite(0, 65536, MenuScreen.getFrameGroup(131072)[2]);
	}

	private static Actor createActor(int kind) {
		// Kinds 0 to 11 each pick a class; any other kind gives ActionButton(1).
		switch (kind) {
			case 0: return new Turret();
			case 1: return new HunterUnit();
			case 2: return new MageUnit();
			case 3: return new KnightUnit();
			case 4: return new GuardUnit();
			case 5: return new ArcherUnit();
			case 6: return new IdleState();
			case 7: return new Agent();
			case 8: return new Camera();
			case 9: return new WatchTrigger();
			case 10: return new FocusItem();
			case 11: return new ActionButton(0);
			default: return new ActionButton(1);
		}
	}

	public static void registerActor(Actor actor) {
		// The id comes from state[1] and must be below actors.length. Only the first registration
		// of an id adds it to actorIds; a later one replaces the object without a duplicate entry.
		int id = actor.state[1];
		if (actors[id] == null) {
			actorIds[actorCount++] = (short) id;
		}
		actors[id] = actor;
	}

	public static Actor getActor(int id) {
		// Out-of-range ids, and any call while no level is loaded, give null.
		if (actors == null || id < 0 || id >= actors.length) {
			return null;
		}
		return actors[id];
	}

	public static short toShort(byte hi, byte lo) {
		// lo is masked so its sign bit does not spread; for example hi 1 and lo -1 (0xFF) give
		// 0x01FF = 511.
		return (short) ((hi << 8) | (lo & 255));
	}

	public static void setGameState(byte state) {
		// A request to resume play while the player has flag 256 goes to the menu instead.
		if (state == 4 && player != null && player.hasFlag(256)) {
			state = 2;
		}
		// The save runs before actors is cleared, so leaving for the menu stores the level's
		// progress.
		if (state == 2) {
			save();
		}
		gameState = state;
		paused = false;
		KeyInput.reset();
		if (state == 2) {
			menuIndex = 0;
			// With actors null, paint fills black and save does nothing.
			player = null;
			actors = null;
		}
	}

	private static void startLevel(boolean newGame) {
		// A new game resets inventory, ammo and weapon and drops any save. Continue needs record 1
		// of "save"; without it nothing happens.
		if (newGame) {
			Turret.clearInventory();
			Turret.resetAmmo();
			Turret.curWeaponClass = 0;
			saved = null;
		} else if ((saved = RecordStoreHelper.readRecord("save", true, 1, JMIDlet.engine)) == null) {
			return;
		}
		// State 3 defers loading until MathUtil reports the transition stopped.
		levelPending = true;
		MathUtil.setRotationMode((byte) 1);
		gameState = 3;
	}

	private static void update() {
		KeyInput.pollKeys();
		transitioning = !MathUtil.isStopped();
		switch (gameState) {
			case 2:
				if (KeyInput.isPressed(1)) {
					// The menu wraps: with three labels, up from 0 gives (0 + 2) % 3 = 2.
					menuIndex = (menuIndex + menuLabels.length - 1) % menuLabels.length;
				} else if (KeyInput.isPressed(2)) {
					menuIndex = (menuIndex + 1) % menuLabels.length;
				} else if (KeyInput.isPressed(20480)) {
					KeyInput.reset();
					// Index 0 starts a new game, 1 continues, and 2 calls
					// GameCanvas.launchWebsite.
					if (menuIndex < 2) {
						startLevel(menuIndex == 0);
					} else {
						GameCanvas.launchWebsite();
					}
				}
				return;
			case 3:
				if (!transitioning && levelPending) {
					levelPending = false;
					loadLevel(0);
					// load runs after loadLevel, because it writes into the actors just created.
					load();
					MathUtil.setRotationMode((byte) -1);
					gameState = 4;
				}
				return;
			case 4:
				// While a MenuScreen state is active it consumes the frame.
				if (MenuScreen.updateState() != -1) {
					return;
				}
				// After the dialog closes, the actor that opened it stops waiting.
				if (talker != null && !talking) {
					talker.waiting = false;
					talker = null;
				}
				if (player.hasFlag(256)) {
					MenuScreen.pushState(7);
					return;
				}
				// While text is shown, only key mask 16512 closes it, and nothing ticks.
				if (talking) {
					if (KeyInput.isPressed(16512)) {
						KeyInput.reset();
						talking = false;
					}
					return;
				}
				MenuScreen.handleInput();
				if (paused) {
					return;
				}
				if (KeyInput.isPressed(8192)) {
					KeyInput.reset();
					MenuScreen.pushState(4);
					return;
				}
				tick();
				return;
			default:
				return;
		}
	}

	private static void tick() {
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[actorIds[i]];
			// Only actors with flag 8 are stepped.
			if (actor.hasFlag(8)) {
				actor.tick();
				actor.updateFrame();
				actor.updateHitBox();
			}
		}
		if (sceneIndex >= 0) {
			boolean playing = false;
			// Every actor of the scene whose animIndex is still non-negative follows its track.
			// The scene ends on the first tick where none does.
			for (int i = 0; i < tracks[sceneIndex].length; i++) {
				Actor actor = actors[trackActors[sceneIndex][i]];
				if (actor.animIndex >= 0) {
					actor.followTrack();
					playing = true;
				}
			}
			trackTime++;
			if (!playing) {
				sceneIndex = -1;
			}
		}
		Params.update();
		Effects.update();
		Camera.update(false);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 640, 360);
		switch (gameState) {
			case 2:
				fillScreen(g, 0);
				g.setColor(0xffffff);
				g.drawString("\u4e3b\u83dc\u5355", 320, 60, Graphics.TOP | Graphics.HCENTER);
				for (int i = 0; i < menuLabels.length; i++) {
					g.setColor(i == menuIndex ? 0xff0000 : 0xffffff);
					g.drawString(menuLabels[i], 320, 150 + i * 40, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 3:
			case 4:
				// actors is null between the menu and the end of loadLevel.
				if (actors == null) {
					fillScreen(g, 0);
					break;
				}
				MapView.resetEffectList();
				for (int i = 0; i < actorCount; i++) {
					Actor actor = actors[actorIds[i]];
					// Type 0 marks actors by id; Params queues type 2 and Effects type 3, each by
					// slot.
					MapView.addEffect(actor.state[1], (byte) 0, actor.state[8], actor.state[9], actor.priority);
				}
				Params.queue();
				Effects.queue();
				MapView.updateView(Camera.getX2(), Camera.getY2(), false);
				MapView.drawView(g, Camera.getX2(), Camera.getY2());
				hudPanel.draw(g);
				MenuScreen.drawBackground(g);
				if (talking) {
					MenuScreen.drawPanel(g, (byte) 0);
					g.setColor(0xffffff);
					MathUtil.drawWrappedTextInRect(g, sayText, 0, MenuScreen.getPanelRects((byte) 0)[1]);
				}
				MenuScreen.drawStates(g);
				break;
			default:
				fillScreen(g, 0);
		}
		// The rings are drawn last, over every state.
		MathUtil.drawRotatingRings(g);
	}

	public static void onPlayerHit() {
		Display.getDisplay(CMIDlet.instance).vibrate(200);
	}

	protected final void keyPressed(int keyCode) {
		// keyBits is a bit mask: a press ORs in the key's bit, and a release clears it.
		KeyInput.keyBits |= KeyInput.keyToMask(translate(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		KeyInput.keyBits &= ~KeyInput.keyToMask(translate(keyCode));
	}

	/** 触摸：虚拟键盘(上、下、左、右、确定)与菜单区域，区域在界面数据 66048 的 2-7 号 */
	protected final void pointerPressed(int x, int y) {
		int[][] areas = MenuScreen.getFrameGroup(66048);
		for (int i = 0; i < touchMasks.length; i++) {
			// When several areas contain the point, touchedKeys keeps only the last one's bit,
			// although keyBits gets all of them.
			if (MathUtil.pointInRect(x, y, areas[i + 2])) {
				touchedKeys = touchMasks[i];
				KeyInput.keyBits |= touchedKeys;
			}
		}
	}

	protected final void pointerReleased(int x, int y) {
		KeyInput.keyBits &= ~touchedKeys;
		touchedKeys = 0;
	}

	/** 存档：关卡、变量与每个角色 */
	private static void save() {
		// Nothing is saved without a level, or while the player has flag 256.
		if (actors == null || player.hasFlag(256)) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: the variables, then each actor's own data in actorIds order. load reads in
			// the same order, relying on level 0 giving the same actor list.
			MathUtil.writeShorts(variables, out);
			for (int i = 0; i < actorCount; i++) {
				actors[actorIds[i]].save(out);
			}
			RecordStoreHelper.appendRecord("save", true, bytes.toByteArray(), JMIDlet.engine);
			// Record 1 is the one startLevel reads back.
			RecordStoreHelper.writeRecord("save", true, 1, bytes.toByteArray(), JMIDlet.engine);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void load() {
		if (saved == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
			variables = MathUtil.readShorts(in);
			for (int i = 0; i < actorCount; i++) {
				actors[actorIds[i]].load(in);
			}
			// 推着、爬着的箱子不在存档里：主角站回原地，箱子放手；站在箱子上的重新以箱顶为界
			if (player.state[3] == 14 || player.state[3] == 15) {
				player.setState((short) 0);
			}
			for (int i = 0; i < actorCount; i++) {
				Actor box = actors[actorIds[i]];
				if (box instanceof GuardUnit && box.state[3] == 1) {
					if (player.state[4] > 0) {
						Turret.boxTop = new short[4];
						MathUtil.copyOffsetRect(box.hitBox, Turret.boxTop, box.getX(), box.getY());
					} else {
						box.setState((short) 0);
					}
				}
			}
			player.setWeaponType(Turret.curWeaponClass);
			Camera.follow(player, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared so the same data is not applied again.
		saved = null;
	}

	/** 把 MIDP 的方向、确定与软键转换为 KeyInput 使用的键码 */
	private int translate(int keyCode) {
		// Positive codes pass through. Codes -6 and -7 map to 21 and 22, and -8 maps to -1. Other
		// negative codes go through their game action, and unknown ones give 0.
		if (keyCode > 0) {
			return keyCode;
		}
		switch (keyCode) {
			case -6: return 21;
			case -7: return 22;
			case -8: return -1;
		}
		switch (getGameAction(keyCode)) {
			case UP: return 1;
			case DOWN: return 6;
			case LEFT: return 2;
			case RIGHT: return 5;
			case FIRE: return 20;
			default: return 0;
		}
	}

	// ---- 脚本 ----

	public static int findRouteIndex(Actor actor) {
		// The first route whose condition holds wins. Byte 0 is a variable index (negative means
		// always) and byte 1 the required value; for example, {3, 1, ...} is chosen when
		// variables[3] == 1.
		if (actor.pathData == null) {
			return -1;
		}
		for (int i = 0; i < actor.pathData.length; i++) {
			byte[] route = actor.pathData[i];
			if (route[0] < 0 || variables[route[0]] == route[1]) {
				return i;
			}
		}
		return -1;
	}

	public static void runRoute(Actor actor, byte[] route) {
		// Offset 2 skips the two condition bytes read by findRouteIndex.
		resumeRoute(actor, route, 2, 2);
	}

	public static boolean isRouteDone() {
		return routeDone;
	}

	/** 从 offset 处执行脚本命令，遇到需要时间的命令时暂停 */
	public static void resumeRoute(Actor self, byte[] route, int offset, int pausedCommand) {
		routeDone = true;
		int i = offset;
		while (i < route.length) {
			int command = route[i++];
			Actor actor = null;
			// Commands 2-4, 6-10, 16, 17 and 19 take an actor id byte right after the opcode;
			// every other operand is read after that byte.
			if (command >= 2 && command <= 10 && command != 5 || command == 16 || command == 17 || command == 19) {
				actor = getActor(route[i++]);
			}
			boolean pause = false;
			switch (command) {
				case 1:
					variables[route[i]] = route[i + 1];
					i += 2;
					break;
				case 2:
					// x and y are each two bytes joined by toShort, followed by one more byte;
					// bytes 0x01 and 0x2C give 300.
					actor.moveTo(toShort(route[i], route[i + 1]), toShort(route[i + 2], route[i + 3]), route[i + 4], self);
					i += 5;
					pause = true;
					break;
				case 3:
					actor.attachTo(self, route[i], route[i + 1], true);
					i += 2;
					pause = true;
					break;
				case 4:
					actor.startLinkedAnim(self, route[i], route[i + 1], route[i + 2]);
					i += 3;
					pause = true;
					break;
				case 5:
					// The camera stops following before the pan starts from self.
					Camera.follow(null, false);
					Camera.startPan(self, toShort(route[i], route[i + 1]), toShort(route[i + 2], route[i + 3]), route[i + 4]);
					i += 5;
					pause = true;
					break;
				case 6:
					Camera.follow(actor, false);
					break;
				case 7:
					actor.setState(route[i++]);
					break;
				case 8:
					actor.setDirection(route[i++]);
					break;
				case 9:
					actor.setPos(toShort(route[i], route[i + 1]), toShort(route[i + 2], route[i + 3]));
					i += 4;
					break;
				case 10:
					// Value 1 clears flag 256 and sets bits 8 and 16; any other value clears bits
					// 8 and 16.
					if (route[i++] == 1) {
						actor.clearFlag(256);
						actor.setFlag(24);
					} else {
						actor.clearFlag(24);
					}
					break;
				case 11:
					currentMap.setLayerCell(route[i], route[i + 1], route[i + 2], route[i + 3]);
					i += 4;
					break;
				case 12:
					Turret.addItem(0, route[i], route[i + 1]);
					i += 2;
					talker = self;
					pause = true;
					break;
				case 13:
					sayText = texts[route[i++]];
					talker = self;
					talking = true;
					pause = true;
					break;
				case 14:
					self.waitFrames = route[i++];
					pause = true;
					break;
				case 15:
					sceneIndex = route[i++];
					trackTime = 0;
					// Each track's actor gets its track index as animIndex, which tick then plays.
					for (int t = 0; t < tracks[sceneIndex].length; t++) {
						actors[trackActors[sceneIndex][t]].animIndex = t;
					}
					break;
				case 16:
					((Agent) actor).addWatchedActor(getActor(route[i++]));
					break;
				case 17:
					Camera.setActive((Camera) actor, false);
					break;
				case 18:
					player.setWeaponType(route[i++]);
					break;
				case 19:
					((HunterUnit) actor).setPartner(player);
					break;
				default:
					// Any other opcode, including 0, ends the route.
					i = route.length;
			}
			// A pause records the offset after the operands, so the caller can continue with
			// resumeRoute(self, route, routeResumeOffset, routePauseCommand).
			if (pause) {
				routeDone = false;
				routeResumeOffset = i;
				routePauseCommand = command;
				break;
			}
		}
		// scriptActive is true only when the route stopped partway.
		scriptActive = !routeDone;
	}

	// ---- 绘制工具 ----

	public static void fillScreen(Graphics g, int color) {
		MathUtil.fillScreen(g, 0, color);
	}

	public static void pushClip(Graphics g, int x, int y, int w, int h, boolean intersect) {
		ClipHelper.pushClip(g, x, y, w, h, intersect);
	}

	public static void popClip(Graphics g) {
		ClipHelper.popClip(g);
	}

	public static void applyClip(Graphics g, int[] rect) {
		// The rectangle is read from indices 1 to 4 as x, y, width and height.
		ClipHelper.pushClip(g, rect[1], rect[2], rect[3], rect[4], false);
	}

	public static void restoreClip(Graphics g) {
		ClipHelper.popClip(g);
	}

	public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int dx, int dy, int anchor, int transform) {
		if (image != null) {
			// MIDP's drawRegion takes the transform before the destination, so the arguments are
			// reordered here; a null image draws nothing.
			g.drawRegion(image, x, y, w, h, transform, dx, dy, anchor);
		}
	}

	public static void startGame() {
		Display.getDisplay(CMIDlet.instance).setCurrent(instance);
	}

	public static void shutdown() {
		// Progress is saved only during play. Clearing loop ends run after its current frame.
		if (gameState == 4) {
			save();
		}
		loop = null;
	}
}
