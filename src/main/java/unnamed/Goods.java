/*
 * Item record. A blank item has a typeId and slot of -1, and a typed item is built by copying
 * every field of the matching entry in the GameCanvas.goods template table. copy() duplicates an
 * item field by field, so changing one copy's count or other field leaves the original unchanged.
 * The name and description strings are shared between copies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Goods {
	public short typeId = -1; //物品的类型
	public String name = ""; //物品名
	public String description = "";//描述
	public short attack;
	public byte slot;
	public byte iconFrame;
	public byte tier;
	public byte maxLevel;
	public short hp;
	public short mp;
	public byte element; //属性
        public byte subType; //子类型
        public short cost;   //物价
        public byte count;  //数量
        public short stackLimit = 1;  //合并数量限制

    /**
     * copy() also starts from this constructor and then overwrites both -1 markers.
     */
    public Goods() {
	this.typeId = -1;
        this.slot = -1;
    }

    // 以物品模板表中的一项为原型创建
    public Goods(int typeId) {
        // typeId must be a valid index into GameCanvas.goods; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        Goods template = GameCanvas.goods[typeId];
        this.typeId = template.typeId;
        this.name = template.name;
        this.description = template.description;
        this.slot = template.slot;
        this.attack = template.attack;
        this.iconFrame = template.iconFrame;
        this.tier = template.tier;
        this.maxLevel = template.maxLevel;
        this.hp = template.hp;
        this.mp = template.mp;
        this.element = template.element;
        this.stackLimit = template.stackLimit;
        this.subType = template.subType;
        this.cost = template.cost;
        this.count = template.count;
    }
    public final Goods copy() {
        Goods result = new Goods();
        result.typeId = this.typeId;
        result.name = this.name;
        result.description = this.description;
        result.slot = this.slot;
        result.attack = this.attack;
        result.iconFrame = this.iconFrame;
        result.tier = this.tier;
        result.maxLevel = this.maxLevel;
        result.subType = this.subType;
        result.hp = this.hp;
        result.mp = this.mp;
        result.cost = this.cost;
        result.count = this.count;
        result.element = this.element;
        result.stackLimit = this.stackLimit;
        return result;
    }
    public final void drawIcon(Graphics g, int x, int y) {
        GameCanvas.drawTile(g, this.iconFrame, GameCanvas.loadImage(41), x, y, 0, 0, 14, 16);
    }
}
