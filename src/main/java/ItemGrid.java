/*
 * Keeps a paged grid of items with a selection cursor: setItems sizes it to whole pages,
 * handleInput moves the cursor from KeyInput and scrolls a row at a time, and draw renders the
 * visible page through MenuScreen.drawListItem. topIndex is the first index shown and only ever
 * moves in steps of columns.
 */
import javax.microedition.lcdui.Graphics;

final class ItemGrid {
	private int slotId;
	private Object[] items;
	private int selected;
	private int topIndex;
	private int[][] cellPositions;
	private int columns;
	private int rows;
	private int count;
	public boolean showEmpty;
	
	public boolean useCount;

	public boolean allowHorizontal;
	public boolean allowVertical;
	
	public ItemGrid(int slotId) {
		this.slotId = slotId;
	}
	
	public final void setItems(Object[] items, int[][] cellPositions, int columns, int rows) {
		this.items = items;
		this.cellPositions = cellPositions;
		this.columns = columns;
		this.rows = rows;
		int pageSize;
		// count rounds items up to whole pages with at least one page: with 3x2 cells, 7 items
		// give 6 then 12, 6 items give 6, and 0 items give 6.
		this.count = this.items.length / (pageSize = columns * rows) * pageSize;
		if (this.items.length % pageSize > 0 || this.count == 0) {
			this.count += pageSize;
		}
		
		// Keeps an earlier selection inside the new size when the list shrinks.
		if (this.selected >= this.count) {
			this.selected = this.count - 1;
		}
	}
	
	public final int getSelected() {
		return this.selected;
	}
	
	public final Object getSelectedItem() {
		// Padding cells beyond the real items yield null.
		if (this.selected >= 0 && this.selected < this.items.length) {
			return this.items[this.selected];
		} else {
			return null;
		}
	}
	
	public final void draw(Graphics g) {
		for (int i = this.topIndex; i < this.topIndex + this.columns * this.rows; ++i) {
			// Padding cells are drawn only when showEmpty is set, with a null item; cellPositions
			// is indexed by position on the page, so it needs columns*rows entries.
			if (i < this.items.length && this.items[i] != null || this.showEmpty) {
				Object item = null;
				if (i < this.items.length) {
					item = this.items[i];
				}

				MenuScreen.drawListItem(g, this.slotId, this.selected == i, this.cellPositions[i - this.topIndex], item);
			}
		}
	}
	
	public final int handleInput() {
		// useCount lets the cursor enter padding cells up to count instead of stopping at the last
		// real item.
		int limit = this.useCount ? this.count : this.items.length;
		if (this.allowHorizontal) {
			if (KeyInput.isPressed(4)) {
				// Each handled key clears all KeyInput state, so one press moves the cursor once.
				KeyInput.reset();
				--this.selected;
				if (this.selected < 0) {
					this.selected = 0;
				}
			} else if (KeyInput.isPressed(8)) {
				KeyInput.reset();
				++this.selected;
				if (this.selected >= limit) {
					this.selected = limit - 1;
				}
			}
		}
		
		if (this.allowVertical) {
			if (KeyInput.isPressed(1)) {
				KeyInput.reset();
				if (this.selected - this.columns >= 0) {
					this.selected -= this.columns;
				} else {
					// Up from the first row wraps to the last index, and down from the last row
					// wraps to 0.
					this.selected = limit - 1;
				}
			} else if (KeyInput.isPressed(2)) {
				KeyInput.reset();
				if (this.selected + this.columns < limit) {
					this.selected += this.columns;
				} else {
					this.selected = 0;
				}
			}
		}
		
		int pageSize;
		// Scrolls by at most one row per call.
		if (this.selected < this.topIndex) {
			this.topIndex -= this.columns;
		} else if (this.selected >= this.topIndex + (pageSize = this.columns * this.rows)) {
			this.topIndex += this.columns;
		}
		
		// Returns -1 or -2 for a new press in the respective mask and 0 otherwise; since any move
		// already reset KeyInput, these fire only on a call that handled no movement.
		if (KeyInput.isPressed(20608)) {
			KeyInput.reset();
			return -1;
		} else if (KeyInput.isPressed(40960)) {
			KeyInput.reset();
			return -2;
		} else {
			return 0;
		}
	}
}
