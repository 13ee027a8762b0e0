/*
 * Holds one process-wide set of logged-in socket connections to the devices on a blocking queue.
 * initialize opens and logs in poolSize connections per device. execute takes a connection off the
 * queue, so each connection serves one request at a time, and always puts it back. A failed
 * connection is closed and returned with a null socket, then reopened and logged in on its next
 * use. Before initialize the queue is empty and execute fails.
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.socket.bean.HSMInfo;
import com.quatetix.device2.socket.bean.ReqLogin;
import com.quatetix.device2.socket.bean.Request;
import com.quatetix.device2.socket.bean.Response;
import com.quatetix.svs.SVSException;
import com.quatetix.util.ParseUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 加密机连接池
 * 
 */
public class HSMPool {
	// 日志记录
	private static Logger logger = GlobalData.log;
	// 连接池实例
	private static HSMPool pool = new HSMPool();
	// 空闲连接
	private LinkedBlockingQueue<Connection> idle = new LinkedBlockingQueue<Connection>();
	// 连接超时（毫秒）
	private int connectTimeout;
	// 服务超时（毫秒）
	private int serviceTimeout;

	/**
	 * 获得连接池实例
	 * 
	 * @return 连接池
	 */
	public static HSMPool getPool() {
		return pool;
	}

	/**
	 * 初始化连接池，为每台加密机建立并登录poolSize个连接
	 * 
	 * @param poolSize
	 *            每台加密机的连接数
	 * @param servers
	 *            加密机列表
	 * @param connectTimeout
	 *            连接超时（秒）
	 * @param serviceTimeout
	 *            服务超时（秒）
	 * @throws SVSException
	 *             连接或登录失败
	 */
	public synchronized void initialize(int poolSize, List<HSMInfo> servers, int connectTimeout, int serviceTimeout)
			throws SVSException {
		for (Connection conn : idle) {
			conn.close();
		}
		idle.clear();
		// Configured in seconds, stored in milliseconds: 30 becomes 30000.
		this.connectTimeout = connectTimeout * 1000;
		this.serviceTimeout = serviceTimeout * 1000;
		for (HSMInfo server : servers) {
			for (int i = 0; i < poolSize; i++) {
				Connection conn = new Connection(server);
				try {
					conn.open();
				} catch (IOException e) {
					// The first device that cannot be reached aborts initialization, leaving
					// connections opened so far in the queue; a login error code instead surfaces
					// as the SVSException thrown by open.
					throw new SVSException("连接加密机失败 " + server.getIp() + ":" + server.getPort() + ": " + e.getMessage(), e);
				}
				idle.add(conn);
			}
		}
	}

	/**
	 * 发送请求并获得响应
	 * 
	 * @param request
	 *            请求
	 * @return 响应（错误码由调用者检查）
	 * @throws SVSException
	 *             通信失败
	 */
	public Response execute(Request request) throws SVSException {
		Connection conn;
		try {
			// Waits up to the service timeout for a free connection; the same value is also the
			// socket read timeout.
			conn = idle.poll(serviceTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new SVSException("等待加密机连接被中断", e);
		}
		if (conn == null) {
			throw new SVSException("没有可用的加密机连接");
		}
		try {
			if (conn.socket == null) {
				conn.open();
			}
			Response response = conn.send(request);
			// A task number that differs from the request's is treated like an I/O failure, so the
			// connection is closed.
			if (response.getTaskSN() != request.getnTaskSN()) {
				throw new IOException("响应任务号不一致");
			}
			return response;
		} catch (IOException e) {
			logger.log(Level.WARNING, "加密机通信失败", e);
			conn.close();
			throw new SVSException("加密机通信失败: " + e.getMessage(), e);
		} finally {
			// Runs on success and failure alike, so the pool keeps its size; a closed connection
			// comes back with a null socket.
			idle.add(conn);
		}
	}

	/**
	 * 一个加密机连接
	 */
	private class Connection {
		private HSMInfo server;
		private Socket socket = null;
		private DataInputStream in;
		private OutputStream out;

		Connection(HSMInfo server) {
			this.server = server;
		}

		// 建立连接并登录
		void open() throws IOException, SVSException {
			socket = new Socket();
			socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), connectTimeout);
			socket.setSoTimeout(serviceTimeout);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			// Login is the first exchange on every new socket. Element 2 of the parsed 12-byte
			// header is its error code, and a non-zero code closes the socket and throws with that
			// code.
			ReqLogin login = new ReqLogin();
			login.setConnectPwd(server.getConnectPwd().getBytes());
			out.write(login.encode());
			out.flush();
			byte[] header = new byte[12];
			in.readFully(header);
			int errorCode = ParseUtil.parseResponseHeader(header)[2];
			if (errorCode != SwError.SDR_OK) {
				close();
				throw new SVSException(SwError.toErrorInfo(errorCode), errorCode);
			}
		}

		// 发送请求，读取12字节响应头及其后的数据
		Response send(Request request) throws IOException {
			out.write(request.encode());
			out.flush();
			byte[] header = new byte[12];
			in.readFully(header);
			// Element 0 of the parsed header is the total packet length including the header, so
			// the header is copied in and only length minus 12 more bytes are read.
			byte[] packet = new byte[ParseUtil.parseResponseHeader(header)[0]];
			System.arraycopy(header, 0, packet, 0, 12);
			in.readFully(packet, 12, packet.length - 12);
			return new Response(packet);
		}

		void close() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
			// Clearing the socket marks the connection for reopening; close errors are ignored.
			socket = null;
		}
	}
}
