/*
 * Carries one user certificate: its raw bytes (normally DER), the container name and a key-usage
 * code. The constructors and setters store the given array reference directly, with no copy. The
 * no-argument form leaves both references null and the usage at 0.
 */
package com.quatetix.svs.bean;

/**
 * 用户证书使用结构
 *
 */
public class UserCert {
	private  byte[] certificate;//证书明文数据（一般为二进制Der证书数据）
	private  String containerName;//证书容器名
	private  int keyUsage=0;//证书用途
	
	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
	
	public int getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(int keyUsage) {
		this.keyUsage = keyUsage;
	}

	public UserCert(byte[] certificate, String containerName,int keyUsage) {
		this.certificate = certificate;
		this.containerName = containerName;
		this.keyUsage=keyUsage;
	}

	public UserCert() {
		this.certificate = null;
		this.containerName = null;
		this.keyUsage=0;
	}
}
