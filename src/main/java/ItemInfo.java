/**
 * Mutable holder for an item's name, description, level and icon path. Name and description come
 * from the constructor, level starts at 1, and the icon path stays null until set.
 */
public final class ItemInfo {
  private String name = "";
  private String description = "";
  private int level = 1;
  private String iconPath;
  ItemInfo(String name, String description) {this.name = name; this.description = description;}
  public final String getName() {return name;}
  public final void setName(String name) {this.name = name;}

  public final String getDescription() {return description;}
  public final void setDescription(String description) {this.description = description;}

  public final int getLevel() {return level;}
  public final void setLevel(int level) {this.level = level;}
  public final String getIconPath() {
    return iconPath;
  }

  public final void setIconPath(String iconPath) {
    this.iconPath = iconPath;
  }
}
