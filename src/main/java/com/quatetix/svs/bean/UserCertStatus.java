/*
 * Groups a key type with a list of certificate index units. addIndex appends to whichever list is
 * current, whether it is the default empty list or one supplied by the constructor or setter, so
 * that caller's list is changed too.
 */
package com.quatetix.svs.bean;

import java.util.ArrayList;

/**
 * 用户证书状况结构
 *
 */
public class UserCertStatus {
	
	/**
	 *证书类型
	 */
	private  int keyType = 0;

	/**
	 * 证书索引单元
	 */
	private  ArrayList<Integer> indexs = new ArrayList<Integer>();

	public int getKeyType() {
		return keyType;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public ArrayList<Integer> getIndexs() {
		return indexs;
	}

	public void setIndexs(ArrayList<Integer> indexs) {
		this.indexs = indexs;
	}

	/**
	 * 添加证书单元索引
	 */
	public void addIndex(int index) {
		this.indexs.add(index);
	}
	
	public UserCertStatus(int KeyType, ArrayList<Integer> indexs) {
		this.keyType = KeyType;
		this.indexs = indexs;
	}

	public UserCertStatus() {

	}
}
