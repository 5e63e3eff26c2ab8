abstract class Element
{
	protected short width; //元素的宽度
	
	protected short height;//元素的高度
	
	protected String name;//元素名称
	
	protected byte kind;//元素种类
	
	public final short getWidth() { return this.width; }
	
	public final String getName() { return this.name; }
	
	public final byte getKind() { return this.kind; }
	
	public final short getHeight() { return this.height; }

	/**
	 * 获得某一帧的某一个瓦片(tile)
	 * @parm index - 瓦片号 
	 */
	public abstract short getTile(int index);
	
	/**
	 * 获得某一个英雄对当前元素的碰撞标识
	 * @parm hero - 英雄对象
	 * @return true -- 碰撞
	 * false -- 未碰撞
	 */
	public abstract boolean collidesWith(Actor hero);

	public abstract int getFrameAt(int frame);

	public abstract int getPhase(int index);

	public static Element create(int elementType, int elementId, int elementParameter)
	{
		if (elementType == 0) { return null; }
		else if (elementType == 1) {
			Object[] array = null;
			if (elementId >= array.length || elementId < 0) { return null; }
			Stats element = new Stats(elementId);
			element.getFrameAt(elementParameter);
			return element;
		}
		return null;
	}
}
