/**
 * 脚本路径动画：sequences[动画][步] = {路径, 重复次数, 动作}，paths[路径] = {dx, dy, ...}。
 */
final class AnimData {
	/**
	 * Steps here use only path indices 0 to 3.
	 */
	public static short[][][] sequences = {
		{{0, 12, 3}, {2, 12, 5}, {1, 12, 3}, {3, 12, 4}},
		{{1, 20, 3}, {0, 20, 3}},
	};

	/**
	 * Rows step 2 units left, right, down, up.
	 */
	public static short[][] paths = {
		{-2, 0, -2, 0},
		{2, 0, 2, 0},
		{0, 2, 0, 2},
		{0, -2, 0, -2},
	};
}
