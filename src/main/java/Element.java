/**
 * Abstract base for game elements holding an item id, count, name and kind, leaving tile lookup,
 * use and stock changes to subclasses. The static ITEMS table is indexed by item id, with null
 * slots for unused ids, and create turns a type and id into a populated instance.
 */
abstract class Element
{
	protected short itemId; //物品编号
	
	protected short count;//物品数量
	
	protected String name;//元素名称
	
	protected byte kind;//元素种类
	
	public final short getItemId() { return this.itemId; }
	
	public final String getName() { return this.name; }
	
	public final byte getKind() { return this.kind; }
	
	public final short getCount() { return this.count; }

	/**
	 * 获得某一帧的某一个瓦片(tile)
	 * @parm index - 瓦片号 
	 */
	public abstract short getTile(int index);
	
	/**
	 * 角色使用当前道具
	 * @parm user - 使用道具的角色
	 * @return true -- 已使用
	 * false -- 没有使用者
	 */
	public abstract boolean use(Actor user);

	public abstract int add(int amount);

	public abstract int take(int amount);

	// 道具表: {名称与说明, limits {可用, 可丢弃, 0, 堆叠上限, 图标, 每次用量}, rates, 效果行 {种类, 最小, 最大}}
	// 效果种类: -3 生命, -2 武器1弹药, -1 武器2弹药
	static final Object[] ITEMS = {
		new Object[] {new ItemInfo("药包", "恢复20到30点生命"), new short[] {1, 1, 0, 9, 0, 1}, new short[0], new short[][] {{-3, 20, 30}}},
		new Object[] {new ItemInfo("冲锋枪弹匣", "冲锋枪子弹30发"), new short[] {1, 1, 0, 9, 1, 1}, new short[0], new short[][] {{-2, 30, 30}}},
		new Object[] {new ItemInfo("机枪弹链", "机枪子弹60发"), new short[] {1, 1, 0, 9, 2, 1}, new short[0], new short[][] {{-1, 60, 60}}},
		new Object[] {new ItemInfo("钥匙", "打开机关的钥匙，不能使用也不能丢弃"), new short[] {0, 0, 0, 1, 3, 0}, new short[0], new short[0][]},
		null, null, null, null, null, null, null, null, null, null,
		new Object[] {new ItemInfo("冲锋枪", "换用冲锋枪，按*键装弹"), new short[] {1, 0, 0, 1, 14, 0}, new short[0], new short[0][]},
		new Object[] {new ItemInfo("机枪", "换用机枪，按*键装弹"), new short[] {1, 0, 0, 1, 15, 0}, new short[0], new short[0][]}
	};

	/**
	 * Only type 1 builds anything; type 0 and every other type return null.
	 */
	public static Element create(int elementType, int elementId, int elementParameter)
	{
		if (elementType == 0) { return null; }
		else if (elementType == 1) {
			Object[] array = ITEMS;
			// Ids outside the table or pointing at a null slot are rejected, so ids 4 to 13 yield
			// null while 14 and 15 build an item.
			if (elementId >= array.length || elementId < 0 || array[elementId] == null) { return null; }
			Stats element = new Stats(elementId);
			// The parameter becomes the starting amount through add; the int that add returns is
			// ignored here.
			element.add(elementParameter);
			return element;
		}
		return null;
	}
}
