package com.quatetix.device2;

/**
 * Digest类表示摘要接口
 */
public interface Digest {

	/**
	 * 返回摘要算法名称
	 * @return 摘要算法名称
	 */
	public String getAlgorithmName();
	
	/**
	 * 返回摘要算法输出长度
	 * @return 摘要算法输出长度
	 */
	public int getDigestSize();
	
	/**
	 * 修改当前摘要运算结构
	 * @param  in 输入字节
	 */
	public void update(byte in);
	
	/**
	 * 修改当前摘要运算结果
	 * @param  in 输入字节数组
	 * @param  inOff 输入字节起点
	 * @param  len 输入字节长度
	 */
	public void update(byte[] in, int inOff, int len);
	
	/**
	 * 完成当前摘要运算 
	 * @param  out 输出缓冲区
	 * @param  outOff 输出缓冲区的起点
	 * @return 输出长度
	 */
	public int doFinal(byte[] out, int outOff); 
	
	/**
	 * 初始化当前摘要，重新开始运算
	 */
	public void reset();
}
