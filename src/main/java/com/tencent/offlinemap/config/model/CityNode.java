/*
 * Models one node in a city tree. Each node keeps its child list, a parent link, display and file
 * data, and download sizes. Two nodes are equal when their codes match and their keys match
 * ignoring case. Setting the state to 0 also resets the downloaded byte count.
 */
package com.tencent.offlinemap.config.model;

import java.util.ArrayList;

/**
 * <p>城市节点</p>
 *<br>
 */
public class CityNode {
    public VersionTriple location;
    public int width;
    public int height;
    public int level;
	public String name;
	public String key;
	public String desc;
	public String pinyin;
	public String dirPath;
	public int code;
	public int size;
	public int status;
	public CityNode parent;
	public boolean selected;
	public int count;
	public int depth;
	public boolean visible;
	/**
	 * 当前节点包含的子节点
	 */
	private ArrayList<CityNode> children;
	/**
	 * 节点状态
	 */
	private int state;

	public long totalSize;
	public long downloadedSize;

	public String md5;
	public String path;
	public String fileName;
	public String title;

	/**
	 * @param code 节点的标示
	 * @param name 节点的名字
	 * @param key 节点的键
	 * @param dir 节点的目录
	 */
	public CityNode(int code, String name, String key, String dir) {
		super();
		this.code = code;
		this.name = name;
		this.key = key;
		this.dirPath = dir;
		// Starting with an empty list lets hasChildren and addChild work without null checks.
		children = new ArrayList<CityNode>();
		state = 0;
	}

	public CityNode(int code, String name, String key, String dir, String desc) {
		this(code, name, key, dir);
		this.desc = desc;
	}

	public CityNode(int code, String name, String key, String dir, String desc, int size) {
		this(code, name, key, dir, desc);
		this.size = size;
	}

	public int getState() {
		return state;
	}

	/**
	 * Setting state 0 clears downloadedSize, so a node that goes back to state 0 reports no
	 * downloaded bytes.
	 */
	public void setState(int state) {
		this.state = state;
		// 状态为0时清空已下载大小
		if (this.state == 0) {
			this.downloadedSize = 0;
		}
	}

	public boolean hasChildren() {
		return !this.children.isEmpty();
	}

	public void addChild(CityNode child) {
		this.children.add(child);
	}

	/**
	 * Returns the internal list itself, so changes made through it change this node's children.
	 */
	public ArrayList<CityNode> getChildren() {
		return this.children;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof CityNode) {
			CityNode temp = (CityNode) o;
			// key must be non-null on this node, and hashCode also depends on it.
			return this.code == temp.code && this.key.equalsIgnoreCase(temp.key);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return code + key.hashCode()+31;
	}

	/**
	 * Just holds three version numbers; it has no comparison logic.
	 */
	public static class VersionTriple {
        public VersionTriple(int major2, int minor2, int revision2) {
            major = major2;
            minor = minor2;
            revision = revision2;
        }
        public int major;
        public int minor;
        public int revision;
    }
}
