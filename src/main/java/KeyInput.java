/**
 * 按键输入状态
 */
public final class KeyInput {
	// 上一帧被按住的键值 位掩码保存
	private static int prevKeys;
	
	// 本帧新按下的键值 位掩码保存
	private static int newKeys;
	
	// 6 帧内再次按下相同键时的键值 位掩码保存
	private static int repeatKeys;
	
	// 等待再次按下的键值 位掩码保存
	private static int candidateKeys;
	
	// 自上次记录等待键值以来的帧计数
	private static int holdFrames;

	// 当前被按住的键值 位掩码
	public static int keyBits;

	// 重复输入队列
	private static int[] keyQueue = new int[6];
	/**
	 * Position of the next queued mask; while it is 0 the queue is idle and slot 0 is never read,
	 * and after slot 5 it wraps back to 0.
	 */
	private static int queueHead;
	
	// 复位所有相关标记
	public static void reset() {
		prevKeys = 0;
		newKeys = 0;
		repeatKeys = 0;
		// keyBits is cleared too, so a key still held is ignored until keyBits is set again.
		keyBits = 0;
		candidateKeys = 0;
		holdFrames = 0;
		
		for (int i = 0; i < keyQueue.length; i++) {
			keyQueue[i] = 0;
		}
		queueHead = 0;
	}
	
	/**
	 * 获得键值状态
	 */
	public static void pollKeys() {
		// 重复输入队列是否有输入
		int current;
		if (queueHead == 0) {
			current = keyBits;
		} else {
			current = keyQueue[queueHead];
			queueHead = (queueHead + 1) % keyQueue.length;
		}

		// 计算新被按住的键值
		newKeys = current & ~prevKeys;
		// newKeys keeps only keys that went down since the last poll: previous 0b0011 and current
		// 0b0110 give 0b0100.
		prevKeys = current;
		
		// 累加帧计数
		holdFrames += 1;
		
		// 判断是否有新键（被按住）
		if (newKeys != 0) {
			// 6 帧内再次按下与等待键值相同的键，则记为连按
			if (!(candidateKeys == 0 || holdFrames >= 6 || candidateKeys != newKeys)) {
				// A repeat needs the same set newly pressed within 6 polls of becoming the
				// candidate: pressed, released, then pressed again at holdFrames 3 sets repeatKeys
				// and clears the candidate, so a third tap starts a new candidate.
				repeatKeys = newKeys;
				candidateKeys = 0;
			} else {
				// 记录新的等待键值并重新计数
				holdFrames = 0;
				repeatKeys = 0;
				candidateKeys = newKeys;
			}
		} else if (repeatKeys != 0) {
			// repeatKeys lasts one poll; the next poll clears it here or in the branch above.
			repeatKeys = 0;
		}
	}
	
	/**
	 * 判断某个按键是否正在被按住
	 */
	public static boolean isHeld(int keyMask) {
		// Reads the mask latched by the last pollKeys, not the live keyBits.
		if ((prevKeys & keyMask) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 判断是否有新按下的键
	 */
	public static boolean hasNewKeys() {
		if (newKeys != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 判断某个按键是否被连按
	 */
	public static boolean isDoubleTapped(int keyMask) {
		if ((repeatKeys & keyMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断某个按键是否被按下
	 * @param keyMask 为 0 时，没有新按下的键即返回 true
	 */
	public static boolean isPressed(int keyMask) {
		if (keyMask == 0 && newKeys == 0) {
			return true;
		} else {
			if ((newKeys & keyMask) != 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * 将按键码转换为自定义键值掩码
	 */
	public static int keyToMask(int keyCode) {
		// Several key codes share one mask, such as 1 and 50, so callers test masks rather than
		// codes; unlisted codes give 0.
		switch (keyCode) {
			case -1:
				return 32768;
			case 1:
			case 50:
				return 1;
			case 2:
			case 52:
				return 4;
			case 5:
			case 54:
				return 8;
			case 6:
			case 56:
				return 2;
			case 20:
			case 53:
				return 16384;
			case 21:
				return 4096;
			case 22:
				return 8192;
			case 35:
				return 2048;
			case 42:
				return 1024;
			case 48:
				return 16;
			case 49:
				return 32;
			case 51:
				return 64;
			case 55:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}
}
