/*
 * Holds one player item row as public fields with getters and setters. Equality and hashCode
 * depend only on id. The data string is parsed as JSON each time it is read, and getName builds a
 * special two-line name for one jewel item kind from GameState.jewelConfigs.
 */
package com.by122006.jeweltd.data;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GameState;
import unnamed.HashUtil;

/*    玩家道具表
 */
public class Item {

    //道具ID

    public int id;
    //道具名称
    public String name;
    //英文标识
    public String icon;
    //描述
    public String describe;
    /**
     * itemstyle and itemid together make the style-id key that the hasitem route rule matches, and
     * style 2 with id 0 selects the jewel naming in getName.
     */
    public int itemstyle;
    public int itemid;
    public boolean isused;
    public String userid;
    public String data;
    public int gameid;
    public boolean wear;
    public int color;

    public int getColor() {
        return color;
    }

    public Item setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Parses on every call, so changes to the returned object are not written back to data; text
     * that is not valid JSON gives an empty object.
     */
    public JSONObject getData() {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int hashCode() {
        // Hashes only id, matching equals, so items with the same id collide even when the other
        // fields differ.
        return HashUtil.hash(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires the exact same class, so an instance of a subclass never equals an Item.
        if (obj != null && Item.class == obj.getClass()) {
            final Item other = (Item) obj;
            if (!(id == other.id)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取道具ID
     *
     * @return 道具ID
     */
    public int getId() {
        return id;
    }


    /**
     * 设置道具ID
     *
     * @param id 道具ID
     */
    public void setId(int id) {
        this.id = id;
    }


    /**
     * 获取道具名称
     *
     * @return 道具名称
     */
    public String getName() {
        if (getItemstyle() == 2 && getItemid() == 0) {
            // The jewelid in data selects a jewel config, 0 when it is missing. The name becomes
            // the item name, a newline and the config's smallname, or "?宝石" when smallname is
            // missing. If the config is not valid JSON, the result is "未知宝石" alone, without the
            // item name.
            int point = getData().optInt("jewelid", 0);
            String jewel = "未知宝石";
            try {
                jewel = name + "\n" + new JSONObject(GameState.jewelConfigs.get(point)).optString("smallname", "?宝石");
            } catch (JSONException e) {
            }
            return jewel;
        }
        // Concatenating with an empty string turns a null name into the text "null".
        return name + "";
    }


    /**
     * 设置道具名称
     *
     * @param name 道具名称
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * 获取英文标识
     *
     * @return 英文标识
     */
    public String getIcon() {
        return icon;
    }


    /**
     * 设置英文标识
     *
     * @param icon 英文标识
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }


    /**
     * 获取描述
     *
     * @return 描述
     */
    public String getDescribe() {
        return describe;
    }


    /**
     * 设置描述
     *
     * @param describe 描述
     */
    public void setDescribe(String describe) {
        this.describe = describe;
    }


    public int getItemstyle() {
        return itemstyle;
    }

    public void setItemstyle(int itemstyle) {
        this.itemstyle = itemstyle;
    }

    public int getItemid() {
        return itemid;
    }

    public void setItemid(int itemid) {
        this.itemid = itemid;
    }

    public boolean getIsused() {
        return isused;
    }


    /**
     * Returns this so it can be chained; isUsed below sets the same field but returns nothing.
     */
    public Item setIsused(boolean used) {
        isused = used;
        return this;
    }

    public void isUsed(boolean used) {
        isused = used;
    }

    public boolean isIsused() {
        return isused;
    }

    public boolean isWear() {
        return wear;
    }

    public Item setWear(boolean wear) {
        this.wear = wear;
        return this;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getGameid() {
        return gameid;
    }

    public void setGameid(int gameid) {
        this.gameid = gameid;
    }
}
